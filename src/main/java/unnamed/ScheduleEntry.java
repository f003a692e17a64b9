package unnamed;

/**
 * One listener of an EntryScheduler: it fires every maxCount-th run, until delay ms after the
 * engine's start (-1: never expires).
 */
final class ScheduleEntry {
	private final RecorderListener listener;
	private final int maxCount;
	private final int delay;
	private int count;

	ScheduleEntry(EntryScheduler s, RecorderListener l, int maxCount, int delay) {
		this.listener = l;
		this.maxCount = maxCount;
		this.delay = delay;
	}

	static RecorderListener getListener(ScheduleEntry e) {
		return e.listener;
	}

	static int getCount(ScheduleEntry e) {
		return e.count;
	}

	static void setCount(ScheduleEntry e, int c) {
		e.count = c;
	}

	static int getMaxCount(ScheduleEntry e) {
		return e.maxCount;
	}

	static int getDelay(ScheduleEntry e) {
		return e.delay;
	}
}
