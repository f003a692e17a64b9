/*
 * Timer task that repaints its MessageAlert on each run, so the Timer schedule controls how often
 * the alert redraws.
 */
package unnamed;

import java.util.TimerTask;

final class RepaintTask extends TimerTask
{
    private final MessageAlert owner;
    
    private RepaintTask(final MessageAlert owner, final byte b) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.repaint();
    }
    
    RepaintTask(final MessageAlert owner) {
        this(owner, (byte)0);
    }
}
