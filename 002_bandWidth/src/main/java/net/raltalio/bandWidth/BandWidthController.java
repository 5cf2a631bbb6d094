/*
 * Paces socket writes toward a target rate in bits per second. A caller asks preWrite for a
 * SizeAndInterval (bytes to send, milliseconds to wait), performs the write, then reports the byte
 * count to postWrite. The two calls must alternate, because each one appends to its own list
 * (timestamps or sizes) and postWrite checks that the lists stay the same length. The recent rate
 * is measured over the newest entries, and setBandWidth clears all history, with a rate of 0
 * turning pacing off.
 */
package net.raltalio.bandWidth;

import java.util.LinkedList;
import java.util.ListIterator;

class BandWidthController {
	/**
	 * Cycle length in milliseconds, used as the normal wait between writes.
	 */
	private static final long defaultCycle = 100;
	private static final int min_cycle = 10;
	private static final int defaultAdjust = 10;
	/**
	 * Number of newest entries that getCurrentBps averages over.
	 */
	private static final int defaultSpeedCount = 70;

	private double bandWidth = 0.0;
	private int bytePerCycle = 0;
	private long cycle;
	private long startTime;
	private long sentSize;
	/**
	 * Consecutive writes that sent exactly the planned size; postWrite resets it on any other
	 * count.
	 */
	private int wellSentCount;
	private long maySentSize;
	private long totalSpeed;
	private int adjustmentCount = defaultAdjust;
	private LinkedList<Integer> sizeList;
	private int speedCount = defaultSpeedCount;
	private LinkedList<Long> timeList = new LinkedList<Long>();

	public BandWidthController() {
		sizeList = new LinkedList<Integer>();
		cycle = defaultCycle;
		setBytePerCycle();
	}


	private SizeAndInterval calculationSizeForWrite(int bufferReminingSize) {
		// A size of -1 tells the writer to send everything at once, with no wait.
		if(bandWidth == 0.0) {return new SizeAndInterval(-1,0);}
		if(timeList.isEmpty()) {
			return new SizeAndInterval(bytePerCycle, cycle);
		}
		double currentBps = getCurrentBps();

		System.err.println();
		System.err.println("bandwidth(bps): "+bandWidth);
		System.err.println("currentBps(bps): "+currentBps);
		System.err.println("bandwidth(Kbps): "+bandWidth/1000);
		System.err.println("currentBps(Kbps): "+currentBps/1000);
		System.err.println("bandwidth(Mbps): "+bandWidth/1000/1000);
		System.err.println("currentBps(Mbps): "+currentBps/1000/1000);
		System.err.println("wellsent: "+wellSentCount);
		System.err.println("totalspeed: "+totalSpeed);

		// Over the target, so nothing is sent this time and the caller waits a full cycle.
		if(currentBps > bandWidth) {
			return new SizeAndInterval(0, cycle);
		}

		if(bufferReminingSize >= bytePerCycle) {
			if(wellSentCount >= adjustmentCount) {
				wellSentCount = 0;
				// After adjustmentCount full writes in a row, a long-run average below the target
				// skips the wait once so the sender can catch up.
				if(totalSpeed / bandWidth < 1) {return new SizeAndInterval(bytePerCycle, 0);}
			}
			return new SizeAndInterval(bytePerCycle,cycle);
		} else {
			long calculatedInterval;
			// The wait is scaled to the smaller buffer. With cycle 100, bytePerCycle 10000 and
			// 2500 bytes left, the wait is 25 ms, and it never drops below min_cycle.
			calculatedInterval = (long) (cycle * (bufferReminingSize / (double)bytePerCycle ));
			return new SizeAndInterval(bytePerCycle, Math.max(calculatedInterval, min_cycle));
		}
	}

	public double getBandWidth() {
		return bandWidth;
	}

	private double getCurrentBps() {
		// The window is the newest speedCount entries, and both lists have equal length here
		// because preWrite calls this before adding its timestamp. Example: 87500 bytes since a
		// start 700 ms ago gives 87500*8/0.7 = 1000000 bps.
		int firstIndex = Math.max(sizeList.size()-speedCount, 0);
		ListIterator<Integer> li = sizeList.listIterator(firstIndex);
		int sizeInByte=0;
		while(li.hasNext()) {
			sizeInByte += li.next();
		}

		long startTime = timeList.get(firstIndex);
		long currentTime = System.currentTimeMillis();
		System.err.println("real interval: "+(timeList.getLast()-currentTime));

		long intervalInMillis = currentTime - startTime;
		assert(intervalInMillis >= 0);
		intervalInMillis = Math.max(1, intervalInMillis);

		double intervalInSecond = intervalInMillis / 1000.0;
		return sizeInByte * 8 / intervalInSecond;

	}
	public SizeAndInterval preWrite(int bufferReminingSize) {
		SizeAndInterval si = calculationSizeForWrite(bufferReminingSize);
		timeList.add(System.currentTimeMillis());
		if(timeList.size() == 1) {
			startTime = timeList.get(0);
		}

		System.err.println(si);
		maySentSize = si.getSizeInByte();
		return si;
	}
	public long getCycle() {
		return cycle;
	}
	public void postWrite(int writtenSize) throws AsymmetricalCallException {
		sentSize += writtenSize;
		if(timeList.size() > 0) {
			// Whole seconds by integer division, so totalSpeed stays unchanged until a full second
			// has passed since the first timestamp.
			long elapsedTime = (timeList.getLast() - startTime) / 1000;
			if(elapsedTime > 0) {
				totalSpeed = sentSize * 8 / elapsedTime;
			}
		}
		if(writtenSize == maySentSize) {
			this.wellSentCount++;
		} else {
			wellSentCount = 0;
		}

		sizeList.add(writtenSize);
		// Once more than 100 entries build up, the oldest 20 are dropped from both lists, which
		// keeps the measuring window bounded.
		if(timeList.size()>100) {
			for(int i=0;i<20;i++) {
				timeList.remove();
				sizeList.remove();
			}
		}
		if(sizeList.size() != timeList.size()) {
			throw new AsymmetricalCallException("preWrite and postWrite called asymmetric.");
		}

	}
	public void setBandWidth(double bandWidth) {
		this.bandWidth = bandWidth;
		sentSize = 0;
		sizeList.clear();
		timeList.clear();
		setBytePerCycle();
	}
private void setBytePerCycle()	{
		// Example: 800000 bps with a 100 ms cycle gives 800000/1000*100/8 = 10000 bytes per cycle.
		bytePerCycle = (int)(bandWidth / 1000 * cycle / 8);
	}
	public void setCycle(long cycle) {
		this.cycle = cycle;
		setBytePerCycle();
	}
	public long getTotalSpeed() {return totalSpeed;}
}
