package unnamed;

/**
 * The PC sync session's worker, started by PendingQueue.startWorker.
 */
final class WorkerThread extends Thread {
	private final int session = ReportSender.getInstance().session;

	public final void run() {
		ReportSender.getInstance().serve(session);
	}
}
