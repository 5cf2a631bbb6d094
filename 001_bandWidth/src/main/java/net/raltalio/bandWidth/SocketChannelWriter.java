/*
 * Writes a ByteBuffer to a SocketChannel under a bit-rate limit. Each call asks the controller for
 * a byte quota, writes at most that many bytes, and reports the written count back. Bytes past the
 * quota stay in the buffer for a later call.
 */
package net.raltalio.bandWidth;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SocketChannelWriter {
	
	private final SocketChannel channel;
	private final BandWidthController bandWidthController;
	
	public SocketChannelWriter(final SocketChannel channel, final double bandWidth) {
		super();
		this.channel = channel;
		
		this.bandWidthController = new BandWidthController();
		this.bandWidthController.setBandWidth(bandWidth);
	}

	public double getBandWidth() {
		return this.bandWidthController.getBandWidth();
	}

	public void setBandWidth(final double bandWidth) {
		this.bandWidthController.setBandWidth(bandWidth);
	}
	
	// returns the interval in milliseconds to wait before the next write
	public long write(ByteBuffer buffer) throws IOException {
		int writtenSize = 0;
		final int size = buffer.remaining();
		final SizeAndInterval si = this.bandWidthController.preWrite(buffer.capacity());
		try {
			if (si.getSizeInByte() == 0) {
				// Even with nothing written, postWrite keeps the history paired with preWrite.
				this.bandWidthController.postWrite(0);
			} else if (si.getSizeInByte() < size && si.getSizeInByte() != -1) {
				final int limit = buffer.limit();
				// Example: position 10 and quota 1000 give limit 1010, so at most 1000 bytes go
				// out.
				buffer.limit(buffer.position() + si.getSizeInByte());
				writtenSize = this.channel.write(buffer);
				this.bandWidthController.postWrite(writtenSize);
				// Restores the limit so the unsent remainder is still readable.
				buffer.limit(limit);
			} else {
				// Reached when there is no limit (-1) or the quota covers everything remaining.
				writtenSize = this.channel.write(buffer);
				this.bandWidthController.postWrite(writtenSize);
			}
		} catch (AsymmetricalCallException e) {
			throw new IOException(e);
		}
		
		return si.getIntervalInMils();
	}

}
