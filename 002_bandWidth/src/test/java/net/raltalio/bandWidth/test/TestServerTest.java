/*
 * Tests the file server over real sockets. Helpers write a random file, pick a free port, connect
 * with retries, check the response header and read the body by its content-length. The tests cover
 * file content and a minimum duration at a rate, a rate change during a transfer, and a non-GET
 * request that gets no answer.
 */
package net.raltalio.bandWidth.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class TestServerTest {

	static File tempFile(int size) throws IOException {
		File file = File.createTempFile("served", ".bin");
		file.deleteOnExit();
		byte[] bytes = new byte[size];
		// Seeding with the size gives the same bytes on every run.
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Binding port 0 lets the system choose a port, which is freed again for the server to bind.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Sends the request once the server listens on InetAddress.getLocalHost(). */
	static Socket send(int port, String request) throws Exception {
		// Up to 51 attempts 100 ms apart, about 5 s, since the server thread may not be listening
		// yet.
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket(InetAddress.getLocalHost(), port);
				// A 30 s read timeout turns a stalled server into a failure instead of a hang.
				s.setSoTimeout(30000);
				s.getOutputStream().write(request.getBytes());
				return s;
			} catch (ConnectException e) {
				if (i == 50) {throw e;}
				Thread.sleep(100);
			}
		}
	}

	/** Reads the header up to its blank line and returns its content-length. */
	static int readHeader(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		// Reads one byte at a time, so none of the body is consumed; the header must end its lines
		// with "\n" alone.
		while (!head.toString().endsWith("\n\n")) {
			head.append((char) in.read());
		}
		assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1  200  OK\n"));
		assertTrue(head.toString(), head.toString().contains("content-type: application/octet-stream\n"));
		Matcher m = Pattern.compile("content-length: (\\d+)\n").matcher(head);
		assertTrue(head.toString(), m.find());
		return Integer.parseInt(m.group(1));
	}

	static byte[] get(int port) throws Exception {
		try (Socket s = send(port, "GET / HTTP/1.1\r\n\r\n")) {
			InputStream in = s.getInputStream();
			// Reads exactly the content-length bytes that the header announced.
			return in.readNBytes(readHeader(in));
		}
	}

	private static TestServer start(File file, double bandWidth) throws IOException {
		TestServer ts = new TestServer();
		ts.setPort(freePort());
		ts.setFile(file);
		ts.setBandWidth(bandWidth);
		ts.start();
		return ts;
	}

	@Test
	public void servesTheFileAtTheStoredRate() throws Exception {
		File file = tempFile(50000);
		// 10000 bytes a 100 ms cycle: nominally 500 ms
		TestServer ts = start(file, 800000);
		long begin = System.currentTimeMillis();
		assertArrayEquals(Files.readAllBytes(file.toPath()), get(ts.getPort()));
		// 250 ms is half the nominal time, which leaves room for timing slack.
		assertTrue(System.currentTimeMillis() - begin >= 250);
	}

	@Test
	public void setBandWidthTakesEffectDuringTheTransfer() throws Exception {
		File file = tempFile(50000);
		// 100 bytes a 100 ms cycle: nominally 50 s
		TestServer ts = start(file, 8000);
		long begin = System.currentTimeMillis();
		try (Socket s = send(ts.getPort(), "GET / HTTP/1.1\r\n\r\n")) {
			InputStream in = s.getInputStream();
			assertEquals(50000, readHeader(in));
			in.readNBytes(100);
			// 80000000 bps is 1000000 bytes a cycle, so the rest arrives well inside the 20 s
			// bound instead of taking the nominal 50 s.
			ts.setBandWidth(80000000);
			assertEquals(49900, in.readNBytes(49900).length);
		}
		assertTrue(System.currentTimeMillis() - begin < 20000);
	}

	@Test(expected = SocketTimeoutException.class)
	public void requestNotStartingWithGetGetsNoAnswer() throws Exception {
		TestServer ts = start(tempFile(100), 0);
		try (Socket s = send(ts.getPort(), "POST / HTTP/1.1\r\n\r\n")) {
			// TestServer is a thread, and it is expected to end within 5 s after the POST.
			ts.join(5000);
			assertFalse(ts.isAlive());
			s.setSoTimeout(300);
			// The socket stays open but silent, so this read is expected to time out after 300 ms
			// rather than return data or end of stream.
			s.getInputStream().read();
		}
	}
}
