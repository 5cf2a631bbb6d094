/*
 * Checks the wait that preWrite reports, both when a write asks for less than a full cycle and
 * when earlier full writes stayed under the rate.
 */
package net.raltalio.bandWidth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BandWidthControllerTest {

	@Test
	public void partlyFilledBufferShrinksTheIntervalInProportion() throws AsymmetricalCallException {
		final BandWidthController c = new BandWidthController();
		// 1250 bytes per 100 ms cycle
		c.setBandWidth(100000);
		c.preWrite(1250);
		c.postWrite(0);

		// 500 of the cycle's 1250 bytes is 40%, so the 100 ms cycle shrinks to 40 ms.
		assertEquals(40, c.preWrite(500).getIntervalInMils());
		c.postWrite(0);
		assertEquals(10, c.preWrite(50).getIntervalInMils());
	}

	@Test
	public void tenFullWritesUnderTheLimitEarnOneWriteWithoutWait() throws Exception {
		final BandWidthController c = new BandWidthController();
		c.setBandWidth(100000);
		c.setCycle(10);
		for (int i = 0; i < 10; i++) {
			final SizeAndInterval si = c.preWrite(1000);
			assertEquals(10, si.getIntervalInMils());
			c.postWrite(si.getSizeInByte());
			// Sleeping 25 ms between writes keeps the recent rate below the limit, which the final
			// call expects to reward with no wait.
			Thread.sleep(25);
		}
		assertEquals(0, c.preWrite(1000).getIntervalInMils());
	}
}
