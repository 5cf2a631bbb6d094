/*
 * Writes a ByteBuffer to a SocketChannel in chunks paced by a BandWidthController, then returns
 * how long the caller should wait before the next call.
 */
package net.raltalio.bandWidth;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SocketChannelWriter {
	private SocketChannel channel;
	private BandWidthController bandWidthController;
	public SocketChannelWriter(SocketChannel channel, double bandWidth) {
		super();
		this.channel = channel;
		bandWidthController = new BandWidthController();
		bandWidthController.setBandWidth(bandWidth);
	}
	public double getBandWidth() {
		return bandWidthController.getBandWidth();
	}
	public void setBandWidth(double bandWidth) {
		bandWidthController.setBandWidth(bandWidth);
	}

	public long write(ByteBuffer buffer) throws IOException {
		int writtenSize=0;
		int size = buffer.remaining();
		SizeAndInterval si = bandWidthController.preWrite(buffer.capacity());
		try {
			// Nothing is sent, but postWrite still runs so preWrite and postWrite stay paired.
			if(si.getSizeInByte() == 0) {
				bandWidthController.postWrite(0);
			}else if(si.getSizeInByte() >= size || si.getSizeInByte() == -1) {

				writtenSize = channel.write(buffer);
				bandWidthController.postWrite(writtenSize);

			}else{
				// The limit is narrowed to position plus the planned size so the channel writes at
				// most that chunk, then the old limit is restored.
				int limit = buffer.limit();
				buffer.limit(buffer.position() + si.getSizeInByte());

				writtenSize = channel.write(buffer);
				bandWidthController.postWrite(writtenSize);
				buffer.limit(limit);
			}
		} catch (AsymmetricalCallException e) {
			throw new IOException(e);
		}
		// Milliseconds to wait, as chosen by the controller.
		return si.getIntervalInMils();
	}
}
