/*
 * Static FIFO queues of strings and Integers, plus a worker thread and a shared lock. Strings are
 * filled from an IndexList's names and ints one at a time; the pop methods take from the front and
 * throw when empty. joinWorker waits for the worker and then sets both queues to null.
 */
package unnamed;

import java.util.Vector;

public final class PendingQueue {
	private PendingQueue() {
	}

	private static final Integer lock = new Integer(0);
	private static boolean waiting;
	private static Vector intQueue = new Vector();
	private static Vector stringQueue = new Vector();
	private static int startSize = -1;
	private static Thread worker;

	public static void enqueueAll(IndexList list) {
		for (int i = 0; i < list.names.length; ++i) {
			stringQueue.addElement(list.names[i]);
		}
	}

	public static boolean isIntQueueEmpty() {
    return intQueue.isEmpty();
	}

	public static String popString() {
		try {
			if (stringQueue.size() == 0) {
				// This Exception is checked, so rethrow passes it out of this undeclared method
				// unchanged.
				throw new Exception("FIFO is empty");
			}

			String value = (String) stringQueue.firstElement();
			stringQueue.removeElementAt(0);
			return value;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static void pushInt(int value) {
		intQueue.addElement(new Integer(value));
	}

	public static int popInt() {
		try {
			if (intQueue.size() == 0) {
				throw new Exception("FIFO is empty");
			}

			int value = ((Integer) intQueue.firstElement()).intValue();
			intQueue.removeElementAt(0);
			return value;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static void wakeWaiters() {
		// Notifies only when markWaiting has set the flag, then clears it.
		if (waiting) {
			synchronized (lock) {
				lock.notifyAll();
			}

			waiting = false;
		}

	}

	public static void startWorker() {
		ListenerRegistry.prepare();
		// Returns without starting the worker when the listener registry reports ready after
		// preparing.
		if (ListenerRegistry.isReady()) {
			return;
		}

		// Records the int queue size at start; getStartSize reports it until joinWorker resets it
		// to -1.
		startSize = intQueue.size();
		worker = new WorkerThread();
		worker.start();
	}

	public static void joinWorker() {
		try {
			worker.join();
		} catch (InterruptedException interruptedException) {
			return;
		} finally {
			waiting = false;
			intQueue = null;
			stringQueue = null;
			startSize = -1;
		}
	}

	static int getStartSize() {
		return startSize;
	}

	static Integer getLock() {
		return lock;
	}

	static boolean markWaiting(boolean val) {
		waiting = true;
		return true;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
