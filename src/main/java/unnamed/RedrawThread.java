/*
 * One-shot thread that paints the AppState canvas through AppState's static paint helper with the
 * flag true, requests a repaint, then interrupts itself; started tells callers the run has begun.
 */
package unnamed;

final class RedrawThread extends Thread
{
    public boolean started;
    private final AppState canvas;
    
    private RedrawThread(final AppState canvas, final byte b) {
        this.canvas = canvas;
    }
    
    @Override
    public final void run() {
        // Set before painting.
        this.started = true;
        AppState.paint(this.canvas, AppState.getGraphics(this.canvas), true);
        this.canvas.repaint();
        this.interrupt();
    }
    
    RedrawThread(final AppState canvas) {
        this(canvas, (byte)0);
    }
}
