/*
 * Counts completed steps against a total that grows as work is discovered, and estimates the time
 * left from the average interval between recordProgress calls.
 */
package com.selvomex.readyapp.loggerreader.action;

import java.util.Date;

public class ProgressTracker {
	private int total;
	private int count;
	private Long lastTime;
	long totalElapsed = 0;
	int samples = 0;
	public Date startDate;
	public Date finishedAt;

	public int getCount() {
		return count;
	}
	
	public void addTotal(int numTotal) {
		total += numTotal;
	}

	/**
	 * The first call only starts the clock; each later call adds the interval since the previous
	 * call as one sample. Example: calls at 0, 500 and 1500 ms give 2 samples over 1500 ms.
	 */
	public void recordProgress(int numRegisters) {
		count += numRegisters;
		if (lastTime == null) {
			lastTime = currentTimeMillis();
		} else {
			long time = currentTimeMillis();
			totalElapsed += (time - lastTime);
			samples++;
			lastTime = time;
		}
	}

	protected long currentTimeMillis() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Returns 0 once count reaches total, and null while no rate is known yet.
	 */
	public Long estimateTimeLeft() {
		long millisLeft;
		double x = total - count;
		if (x <= 0) {
			millisLeft = 0;
		} else {
			double r = getRate();
			if (r <= 0)
				return null;
			millisLeft = Math.round(x / getRate());
		}
		return millisLeft;
	}

	/**
	 * With total still 0 this yields NaN (count 0) or Infinity rather than a value in range.
	 */
	public double getPercent() {
		return 100.0 * (double) count / (double) total;
	}

	/**
	 * Samples per second: the example above gives 2 × 1000 / 1500 ≈ 1.33.
	 */
	public double getRate() {
		if (samples > 0)
			return samples * (1000.0/ Double.valueOf(totalElapsed));
		else
			return 0;
	}

	public int getTotal() {
		return total;
	}
	
	public void advance() {
		recordProgress(1);		
	}

}
