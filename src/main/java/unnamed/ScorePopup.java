/*
 * Draws a number in white for 40 ticks after show, timed against GameScene's tick. paint must be
 * called every frame, and once the window has passed it hides the popup until the next show.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders short-lived score popup text above an object.
 */
public final class ScorePopup {
    private int startTick;
    private int originX;
    private int originY;
    private int value;

    /**
     * Starts showing the popup.
     *
     * @param value score value to display
     * @param x     object X
     * @param y     object Y
     */
    public final void show(int value, int x, int y) {
        startTick = GameScene.getTick();
        originX = x;
        originY = y;
        this.value = value;
    }

    /**
     * Renders the popup while its visibility window is active.
     *
     * @param g        graphics context
     * @param prefix text drawn before the value
     */
    public final void paint(Graphics g, String prefix) {
        // startTick 0 means hidden, so a popup shown at tick 0 never draws.
        if (startTick > 0) {
            if (startTick + 40 > GameScene.getTick()) {
                g.setColor(0xFFFFFF);
                // Anchor 20 is TOP | LEFT.
                g.drawString(prefix + value, originX, originY, 20);
            } else {
                startTick = 0;
            }
        }
    }

    ScorePopup() {
    }
}
