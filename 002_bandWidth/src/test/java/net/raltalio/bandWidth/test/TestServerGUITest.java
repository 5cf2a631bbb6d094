/*
 * Drives the server window through its Swing components. main opens the window, and the
 * displayable frame is taken as the one under test. Fields are filled and buttons clicked on the
 * event thread, and then the served file is fetched over HTTP and compared byte for byte.
 */
package net.raltalio.bandWidth.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs a display: run under Xvfb.
 */
public class TestServerGUITest {

	private TestServerGUI gui;
	private File file;

	@Before
	public void open() throws Exception {
		file = TestServerTest.tempFile(20000);
		TestServerGUI.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			// getFrames also returns windows disposed by earlier tests, so only a displayable one
			// is taken.
			if (f instanceof TestServerGUI && f.isDisplayable()) {gui = (TestServerGUI) f;}
		}
	}

	@After
	public void close() {
		gui.dispose();
	}

	/** The path, bandwidth and port fields, in the window's order. */
	private JTextField field(int index) {
		return components(JTextField.class).get(index);
	}

	private AbstractButton button(String text) {
		for (AbstractButton b : components(AbstractButton.class)) {
			if (b.getText().equals(text)) {return b;}
		}
		throw new AssertionError(text);
	}

	/**
	 * Walks just two levels: each child of the content pane is cast to Container, and only that
	 * child's own children are matched.
	 */
	private <T> List<T> components(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component panel : gui.getContentPane().getComponents()) {
			for (Component c : ((Container) panel).getComponents()) {
				if (type.isInstance(c)) {found.add(type.cast(c));}
			}
		}
		return found;
	}

	private void run(String bandWidth, String unit) throws Exception {
		int port = TestServerTest.freePort();
		// invokeAndWait runs the edits on the event thread and returns only after the click on
		// "run server" has been handled.
		SwingUtilities.invokeAndWait(() -> {
			field(0).setText(file.getPath());
			field(1).setText(bandWidth);
			field(2).setText("" + port);
			button(unit).doClick();
			button("run server").doClick();
		});
		// get retries its connect while the server starts listening.
		assertArrayEquals(Files.readAllBytes(file.toPath()), TestServerTest.get(port));
	}

	@Test
	public void runServerServesTheFileAtTheTypedRate() throws Exception {
		run("8", "Mbps");
		// 8 typed with Mbps is expected to become 8000000 bps.
		assertEquals(8000000, gui.ts.getBandWidth(), 0);
	}

	@Test
	public void bandWidthNotANumberFallsBackToTheRateInForceInBps() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			field(1).setText("800");
			button("apply").doClick();
		});
		// "abc" with Kbps is expected to leave the rate applied just before, 800000 bps, and to
		// show it back in bps.
		run("abc", "Kbps");
		assertEquals("800000.0", field(1).getText());
		assertTrue(button("bps").isSelected());
		assertEquals(800000, gui.ts.getBandWidth(), 0);
	}
}
