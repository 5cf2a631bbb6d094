import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import net.raltalio.bandWidth.SocketChannelWriter;

/**
 * Sends 5000 bytes over a loopback connection at the bandwidth in bps given as the first argument,
 * waiting the interval each write returns; 0 sends everything at once.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		final ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		final SocketChannel channel = SocketChannel.open(server.getLocalAddress());
		server.accept();

		// The first argument is required and must parse as a double; it is taken in bps.
		final SocketChannelWriter writer = new SocketChannelWriter(channel, Double.parseDouble(args[0]));
		final ByteBuffer buffer = ByteBuffer.allocate(5000);
		while (buffer.hasRemaining()) {
			final int before = buffer.position();
			final long interval = writer.write(buffer);
			System.out.println("sent " + (buffer.position() - before) + " bytes, waiting " + interval + " ms");
			// Writing again before this wait sends nothing while the recent rate is over the
			// limit.
			Thread.sleep(interval);
		}
	}
}
