package unnamed;

final class ScheduleEntry {
	ScheduleEntry(EntryScheduler s, RecorderListener l, int maxCount, int delay) {}
	static RecorderListener getListener(ScheduleEntry e) { return null; }
	static int getCount(ScheduleEntry e) { return 0; }
	static void setCount(ScheduleEntry e, int c) {}
	static int getMaxCount(ScheduleEntry e) { return 1; }
	static int getDelay(ScheduleEntry e) { return -1; }
}
