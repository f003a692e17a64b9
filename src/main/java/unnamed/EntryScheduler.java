package unnamed;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

public final class EntryScheduler extends TimerTask {
	private Vector entries;
	private final Engine host;

	private EntryScheduler(Engine host, byte unused) {
		this.host = host;
		this.entries = new Vector();
	}

	/**
	 * Shares the other scheduler's entry list, so adds and removes show in both.
	 */
	private EntryScheduler(Engine host, EntryScheduler other, byte unused) {
		this.host = host;
		this.entries = other.entries;
	}

	/**
	 * Searches from the end by identity. Returns -1 when the listener is absent.
	 */
	private int indexOf(RecorderListener listener) {
		int i;
		ScheduleEntry scheduleEntry;
		for (i = this.entries.size() - 1; i >= 0 && ScheduleEntry.getListener(
				scheduleEntry = (ScheduleEntry) this.entries.elementAt(i)) != listener; --i) {
		}

		return i;
	}

	private void processEntries() {
		if (this.entries.isEmpty()) {
			return;
		}

		long now = System.currentTimeMillis();
		Enumeration elements = this.entries.elements();

		boolean expired;
		while (elements.hasMoreElements()) {
			ScheduleEntry entry = (ScheduleEntry) elements.nextElement();
			if (this.host.state == 2 && this.host.argument != null) {
				// The count cycles through 0 to maxCount-1, and the listener fires only when it
				// wraps to 0. For example, maxCount 3 fires every third run.
				ScheduleEntry.setCount(entry, (1 + ScheduleEntry.getCount(entry)) % ScheduleEntry.getMaxCount(entry));
				// A delay of -1 never expires.
				expired = now - this.host.startMillis > ScheduleEntry.getDelay(entry)
						&& ScheduleEntry.getDelay(entry) != -1;
				if (ScheduleEntry.getCount(entry) == 0 && !expired) {
					try {
						ScheduleEntry.getListener(entry).onPositionUpdate(this.host.argument);
					} catch (Exception e) {
						Exception caught = e;
						e.printStackTrace();
					}
				}
			}

			// While the host is not idle, every entry gets tickEvent on each run. Its exceptions
			// are discarded.
			if (this.host.state != this.host.idleState) {
				try {
					ScheduleEntry.getListener(entry).onEngineStateChanged(Engine.tickEvent);
				} catch (Exception ignored) {
				}
			}
		}

		// Reapplies the current state once, after all entries.
		if (this.host.state != this.host.idleState) {
			this.host.setState(this.host.state);
		}

	}

	/**
	 * Pending host work runs before the entries are processed.
	 */
	public final void run() {
		this.host.runPending();
		this.processEntries();
	}

	EntryScheduler(Engine host) {
		this(host, (byte) 0);
	}

	EntryScheduler(Engine host, EntryScheduler other) {
		this(host, other, (byte) 0);
	}

	static void addEntry(EntryScheduler scheduler, RecorderListener listener, int period, int delay) {
		// The requested period and delay are not used; fixed values apply.
		int fixedDelay = -1;
		int fixedPeriod = 1;
		RecorderListener l = listener;
		EntryScheduler s = scheduler;
		// A listener already present is not added twice.
		if (scheduler.indexOf(l) == -1) {
			s.entries.addElement(new ScheduleEntry(s, l, fixedPeriod == 0 ? 1 : fixedPeriod, fixedDelay));
		}
	}

	static void removeEntry(EntryScheduler scheduler, RecorderListener listener) {
		RecorderListener l = listener;
		EntryScheduler s = scheduler;
		int index;
		if ((index = scheduler.indexOf(l)) != -1) {
			s.entries.removeElementAt(index);
		}

	}

	static void tick(EntryScheduler scheduler) {
		scheduler.processEntries();
	}
}
