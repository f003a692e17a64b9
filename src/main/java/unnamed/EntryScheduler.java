/*
 * Timer task that, on each run, lets the engine do its pending work and then notifies listeners,
 * each held once in a ScheduleEntry. In engine state 2 with a current point, entries get position
 * updates on a counted period; while the state differs from the reported one, every listener hears
 * of the engine change. A scheduler built from another shares its entry list.
 */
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

	private EntryScheduler(Engine host, EntryScheduler other, byte unused) {
		this.host = host;
		this.entries = other.entries;
	}

	private int indexOf(RecorderListener listener) {
		int i;
		// Scans from the end; -1 means the listener is absent.
		for (i = this.entries.size() - 1; i >= 0 && ScheduleEntry.getListener(
				(ScheduleEntry) this.entries.elementAt(i)) != listener; --i) {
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
			if (this.host.state == 2 && this.host.currentPoint != null) {
				// With a max count of 3, counts go 1, 2, 0, so the listener is called every third
				// run.
				ScheduleEntry.setCount(entry, (1 + ScheduleEntry.getCount(entry)) % ScheduleEntry.getMaxCount(entry));
				// A delay of -1 never expires; otherwise the entry expires once more than delay
				// milliseconds have passed since the host's start time.
				expired = now - this.host.startMillis > ScheduleEntry.getDelay(entry)
						&& ScheduleEntry.getDelay(entry) != -1;
				if (ScheduleEntry.getCount(entry) == 0 && !expired) {
					try {
						ScheduleEntry.getListener(entry).onPositionUpdate(this.host.currentPoint);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// While the state is not yet reported, every entry gets the current engine on each run.
			// Its exceptions are discarded.
			if (this.host.state != this.host.reportedState) {
				try {
					ScheduleEntry.getListener(entry).onEngineStateChanged(Engine.current);
				} catch (Exception ignored) {
				}
			}
		}

		if (this.host.state != this.host.reportedState) {
			// Calling setState with the current state after the loop lets every entry see the
			// change first.
			this.host.setState(this.host.state);
		}

	}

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
		if (scheduler.indexOf(listener) == -1) {
			scheduler.entries.addElement(new ScheduleEntry(scheduler, listener, fixedPeriod == 0 ? 1 : fixedPeriod, fixedDelay));
		}
	}

	static void removeEntry(EntryScheduler scheduler, RecorderListener listener) {
		int index;
		if ((index = scheduler.indexOf(listener)) != -1) {
			scheduler.entries.removeElementAt(index);
		}

	}

	static void tick(EntryScheduler scheduler) {
		scheduler.processEntries();
	}
}
