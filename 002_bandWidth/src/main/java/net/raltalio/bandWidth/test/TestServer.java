/*
 * A thread that accepts one connection and reads one request. If the request starts with GET, it
 * streams the chosen file back behind a minimal HTTP header, pacing the body through
 * SocketChannelWriter. The semaphore guards the writer between the send loop and setBandWidth
 * calls coming from another thread. A rate set before run is kept in the field, and run passes it
 * to the writer it creates.
 */
package net.raltalio.bandWidth.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.FileTypeMap;

import net.raltalio.bandWidth.SocketChannelWriter;

public class TestServer extends Thread{
	private int port;
	private double bandWidth;
	private SocketChannelWriter scw;
	private ServerSocketChannel server;
	private File file;
	private Semaphore semaphore = new Semaphore(1, false);
	/**
	 * Capacity of the single buffer used for the request, the header and every file chunk.
	 */
	private static int BUFSIZE = 1024 * 1024;

	public TestServer() {
		super();
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public double getBandWidth() {
		// Before run() creates scw, the rate in force is the one stored by setBandWidth.
		if(scw == null) {return bandWidth;}
		return scw.getBandWidth();
	}
	public void setFile(File file) {
		this.file = file;
	}
	public void setBandWidth(double bandWidth) {
		try {
			semaphore.acquire();
			scw.setBandWidth(bandWidth);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			// Before run creates scw, the call on null ends up here, and run later reads this
			// field.
			this.bandWidth = bandWidth;
		} finally {
			semaphore.release();
		}


	}
	@Override
	public void run() {
		try {
			server = ServerSocketChannel.open();
			InetSocketAddress isa = new InetSocketAddress(InetAddress.getLocalHost(),port);

			server.socket().bind(isa);
			System.out.println("待ち受け開始");
			SocketChannel sc = server.accept();

			System.out.println("接続受付");

			scw = new SocketChannelWriter(sc, bandWidth );
			ByteBuffer buf = ByteBuffer.allocate(BUFSIZE);

			buf.clear();

			sc.read(buf);
			buf.flip();
			CharsetDecoder dec = Charset.forName("utf-8").newDecoder();

			Pattern p = Pattern.compile("GET.+",Pattern.DOTALL);
			Matcher m = p.matcher(dec.decode(buf));
			// The whole decoded request must start with GET followed by at least one more
			// character; anything else ends the thread without a reply.
			if(! m.matches()) {return;}

			buf.clear();
			FileChannel fc = new FileInputStream(file).getChannel();


			String mime = FileTypeMap.getDefaultFileTypeMap().getContentType(file);
			System.out.println(mime);

			String head = "HTTP/1.1  200  OK\n";
			head +=	"content-length: " + file.length()	+ "\n";
			head +=	"content-type: " + mime	+ "\n\n";

			buf.put(head.getBytes());
			buf.flip();

			sc.write(buf);
			buf.clear();
			int size = 0;
			// The loop keeps going until the file reports end of stream and compact has left no
			// unsent bytes in the buffer.
			while (size != -1 || buf.position() != 0){
				size  = fc.read(buf);
				buf.flip();

				long interval;
				semaphore.acquire();
				interval=scw.write(buf);
				semaphore.release();

				// Bytes the writer left unsent move to the front, so the next read appends after
				// them.
				buf.compact();

				sleep(interval);
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


}
