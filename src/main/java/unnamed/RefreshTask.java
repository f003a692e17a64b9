/*
 * Timer task that shows AppState's screen on the owner's display, then asks the owner to repaint.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	
	private final AppState	owner;
	
	RefreshTask(AppState owner) {
		this.owner = owner;
	}
	
	public final void run() {
		AppState.getDisplay(owner).setCurrent(AppState.getScreen());
		owner.repaint();
	}
	
}
