package unnamed;

final class WorkerThread extends Thread {
	public final void run() {}
}
