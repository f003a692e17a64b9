package unnamed;

/**
 * Engine that does nothing.
 */

public final class EmptyHandler extends Engine
{

	/**
	 * Constructor - meant for internal use. 
	 */
	protected EmptyHandler() {
		state = 0;
		setState(0);
	}
	
	/**
	 * Methods state changes. See Engine.onResume().
	 */
	protected final void onResume() {
		// not implemented
	}
	
	/**
	 * Methods state changes. See Engine.onPause().
	 */
	protected final void onPause() {
		// not implemented
	}
	
}
