package com.galnovan.idtv;

/**
 * Lets a caller set the clock instead of the reflective SystemClock path.
 */
public interface ClockSetting {
	/**
	 * 
	 * @param timeMills
	 * @return if the operation success.
	 */
	public boolean setCurrentTimeMillis(long timeMills);
}
