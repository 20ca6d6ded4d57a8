/* Stand-in for the DIF framework, written from the ComQuest callers: measures elapsed time. */
package pt.bratevex.utils.common;

public class Chronometer {

	private long start = System.nanoTime();
	private long end = -1;

	public void start() {
		start = System.nanoTime();
		end = -1;
	}

	public void end() {
		end = System.nanoTime();
	}

	/** "hh:mm:ss.mmm" from start to end (or to now while running). */
	public String getTimePassedAsFormattedString() {
		long millis = ((end < 0 ? System.nanoTime() : end) - start) / 1000000;
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}
}
