/*
 * Splash screen that paints a logo on black with a progress bar at three quarters of the screen
 * height, filled one step per advance call up to five steps.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    private int step = 0;
    private int maxSteps = 5;
    private int screenHeight, screenWidth;
    private int trackWidth, stepWidth;
    private int logoY;

    private Image logo;

    public SplashCanvas(final int version) {
        screenHeight = this.getHeight();
        screenWidth = this.getWidth();
        trackWidth = screenWidth - 40;
        // Each step fills an equal share of the bar, width minus 40 over five; a 240 pixel screen
        // gives 200 / 5 = 40 pixels per step.
        stepWidth = trackWidth / maxSteps;
        logoY = screenWidth / 10;

        try {
            // Screens narrower than 200 pixels get the small logo; if loading fails, logo stays
            // null and paint draws no logo.
            if (screenWidth < 200) {
                logo = Image.createImage("/icons/bravazo_logo_small.png");
            } else {
                logo = Image.createImage("/icons/bravazo_logo.png");
            }
        } catch (Exception e) {
            logo = null;
        }
    }

    public final void advance() {
        // Calls after the fifth step change nothing and trigger no repaint.
        if (step >= maxSteps) {
            return;
        }

        step++;
        repaint();
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (logo != null) {
            g.drawImage(logo, screenWidth / 2, logoY, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(0xFFFFFF);
        g.drawRect(20, 3 * screenHeight / 4, screenWidth - 41, 10);
        g.fillRect(20, 3 * screenHeight / 4, stepWidth * step, 10);
    }
}
