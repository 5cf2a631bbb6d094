/*
 * Throttles writes to a bit rate by deciding, before each write, how many bytes may go out now and
 * how long to wait before the next write. Each preWrite stores a timestamp and each postWrite
 * stores the byte count actually written. These two lists form paired history, so every preWrite
 * must be followed by exactly one postWrite. The current rate is averaged over the newest paired
 * entries. A rate above the limit yields a quota of zero. Changing the bandwidth or cycle
 * recomputes the per-cycle quota.
 */
package net.raltalio.bandWidth;

import java.util.LinkedList;
import java.util.ListIterator;

class BandWidthController {

	private static final long defaultCycleInMils = 100;
	private static final int speedCount = 70;

	private long cycle;
	private int bytePerCycle = 0;
	private double bandWidth = 0;

	/**
	 * Entry i is the size written after the preWrite whose time is timeList entry i.
	 */
	private final LinkedList<Integer> sizeList;
	private final LinkedList<Long> timeList = new LinkedList<Long>();

	public BandWidthController() {
		super();
		this.sizeList = new LinkedList<Integer>();
		this.cycle = defaultCycleInMils;
		this.setBytePerCycle();
	}

	private SizeAndInterval calculationSizeForWrite(int bufferSize) {
		// a bandwidth of 0 means unlimited, signalled by a size of -1
		if (this.bandWidth == 0) {
			return new SizeAndInterval(-1, 0);
		}
		// With no history there is no rate to measure yet, so the full per-cycle quota is allowed.
		if (this.timeList.isEmpty()) {
			return new SizeAndInterval(this.bytePerCycle, this.cycle);
		}
		double currentBps = this.getCurrentBps();
		if (currentBps > this.bandWidth) {
			// Over the limit: nothing may be sent this cycle, only the wait interval.
			return new SizeAndInterval(0, this.cycle);
		} else {
			return new SizeAndInterval(this.bytePerCycle, this.cycle);
		}
	}

	// bits per second over the last speedCount writes
	private double getCurrentBps() {
		int firstIndex = Math.max(this.sizeList.size() - speedCount, 0);
		ListIterator<Integer> li = this.sizeList.listIterator(firstIndex);

		int sizeInByte = 0;
		while (li.hasNext()) {
			sizeInByte += li.next();
		}

		// Time of the oldest write in the window, taken before the new preWrite time is added.
		final long startTime = this.timeList.get(firstIndex);
		final long currentTime = System.currentTimeMillis();
		long intervalInMillis = currentTime - startTime;
		// Clamped to 1 ms so two writes in the same millisecond do not divide by zero.
		intervalInMillis = Math.max(1, intervalInMillis);

		double intervalInSecond = intervalInMillis / 1000.0;

		// Example: 7000 bytes over 500 ms gives 7000 * 8 / 0.5 = 112000 bits per second.
		return sizeInByte * 8 / intervalInSecond;
	}

	public SizeAndInterval preWrite(int bufferSize) {
		final SizeAndInterval si = this.calculationSizeForWrite(bufferSize);
		// Added after the rate check, so this write's own time is not in its own measurement.
		this.timeList.add(System.currentTimeMillis());
		return si;
	}

	public void postWrite(int writtenSize) throws AsymmetricalCallException {
		this.sizeList.add(writtenSize);
		// Trimming removes equal counts from both lists, so it cannot break the size check below.
		this.removeListItems();
		if (this.sizeList.size() != this.timeList.size()) {
			throw new AsymmetricalCallException("preWrite and postWrite called asymmetric.");
		}
	}

	private void removeListItems() {
		// Once more than 100 entries build up, the oldest 20 pairs are dropped, which still leaves
		// more than speedCount.
		if (this.timeList.size() > speedCount + 30) {
			for (int i = 0; i < 20; i++) {
				this.timeList.remove();
				this.sizeList.remove();
			}
		}
	}

	private void setBytePerCycle() {
		// Example: 80000 bits per second with a 100 ms cycle gives 80000 / 1000 * 100 / 8 = 1000
		// bytes per cycle.
		this.bytePerCycle = (int) ((this.bandWidth / 1000.0 * this.cycle) / 8.0);
	}

	public long getCycle() {
		return this.cycle;
	}

	public void setCycle(long cycle) {
		this.cycle = cycle;
		this.setBytePerCycle();
	}

	public double getBandWidth() {
		return this.bandWidth;
	}

	public void setBandWidth(double bandWidth) {
		this.bandWidth = bandWidth;
		// Old history reflects the previous limit, so it is discarded.
		this.sizeList.clear();
		this.timeList.clear();
		this.setBytePerCycle();
	}

}
