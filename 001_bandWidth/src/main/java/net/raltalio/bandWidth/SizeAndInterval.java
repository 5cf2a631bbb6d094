/*
 * Holds one write decision: bytes allowed now and milliseconds to wait afterwards. A size of -1
 * means no limit, and 0 means send nothing this cycle.
 */
package net.raltalio.bandWidth;

class SizeAndInterval {
	
	private int sizeInByte;
	private long intervalInMils;
	
	public SizeAndInterval(int size, long interval) {
		super();
		this.setSizeInByte(size);
		this.setIntervalInMils(interval);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("size: ").append(this.sizeInByte).append(" interval: ").append(this.intervalInMils).toString();
	}
	
	public int getSizeInByte() {
		return this.sizeInByte;
	}
	
	public long getIntervalInMils() {
		return this.intervalInMils;
	}

	public void setSizeInByte(int sizeInByte) {
		this.sizeInByte = sizeInByte;
	}

	public void setIntervalInMils(long intervalInMils) {
		this.intervalInMils = intervalInMils;
	}
	
}
