package unnamed;

/**
 * Receives the positions and the state changes of the position engine.
 */
public interface RecorderListener {
	void onPositionUpdate(GeoPoint point);

	void onEngineStateChanged(Engine engine);
}
