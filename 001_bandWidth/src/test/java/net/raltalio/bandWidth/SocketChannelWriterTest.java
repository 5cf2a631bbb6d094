/*
 * Checks the writer over a real loopback connection that is opened before each test and closed
 * after it. It checks that a write sends one cycle's worth of bytes and returns the wait in ms. It
 * also checks that a new or zero bandwidth changes how much goes out, and that postWrite throws
 * when no preWrite came first.
 */
package net.raltalio.bandWidth;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Also run by 002's build against 002's own classes.
 */
public class SocketChannelWriterTest {

	private ServerSocketChannel server;
	private SocketChannel channel;
	/**
	 * The accepted server end is never read; it is kept only so that it can be closed after each
	 * test.
	 */
	private SocketChannel peer;

	@Before
	public void connect() throws IOException {
		this.server = ServerSocketChannel.open();
		this.server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		this.channel = SocketChannel.open(this.server.getLocalAddress());
		this.peer = this.server.accept();
	}

	@After
	public void close() throws IOException {
		this.channel.close();
		this.peer.close();
		this.server.close();
	}

	@Test
	public void writeSendsOneCycleAtTheLimitAndAllWithoutIt() throws IOException {
		final SocketChannelWriter writer = new SocketChannelWriter(this.channel, 80000);
		final ByteBuffer buffer = ByteBuffer.allocate(5000);

		// 80000 / 1000 * 100 / 8 = 1000 bytes, then wait the 100 ms cycle
		assertEquals(100, writer.write(buffer));
		assertEquals(1000, buffer.position());
		// at once again: the recent rate is over the limit
		assertEquals(100, writer.write(buffer));
		assertEquals(1000, buffer.position());

		// a new limit forgets the old history
		writer.setBandWidth(160000);
		// At 160000 bps a cycle holds 160000 / 1000 * 100 / 8 = 2000 bytes, so the position moves
		// from 1000 to 3000.
		writer.write(buffer);
		assertEquals(3000, buffer.position());

		writer.setBandWidth(0);
		// A bandwidth of 0 lifts the limit: the remaining 4000 bytes go out in one call, and the
		// returned wait is 0.
		assertEquals(0, writer.write(buffer));
		assertEquals(5000, buffer.position());
	}

	@Test(expected = AsymmetricalCallException.class)
	public void postWriteWithoutPreWriteThrows() throws AsymmetricalCallException {
		// postWrite on a fresh controller, with no preWrite before it.
		new BandWidthController().postWrite(0);
	}
}
