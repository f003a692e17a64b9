package unnamed;

final class GpsReaderTask implements Runnable {
	GpsReaderTask(BaseScreen source) {}
	public final void run() {}
}
