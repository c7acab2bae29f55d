package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/*
 * Base screen with a dynamic area, optional scrollable table of content, and soft key panel. */
public class SoftKeyPanel extends Screen {

    /* Parent screen. */
    public Screen parentScreen;

    /* Current logo image. */
    private int imageIndex = 0;

    /* Image animation speed. */
    private int frameDelay = 1;

    /* Image animation direction. */
    private boolean forward = true;

    /* Logo top Y-coordinate. */
    public final int barY;

    /* Top Y-coordinates of main content and button panel. */ 
    public int contentBottom, contentLimit, softKeyTop;

    /* Side margin. */
    public int margin;

    /* Height of soft key strip. */
    public int softKeyHeight;

    /* Soft key labels. */
    public String leftLabel, rightLabel, centerLabel;

    /* Soft key actions. */
    public int leftAction, rightAction, centerAction;

    /**
     * Builds the geometry from the logo image height, so the logo must already be loaded in the
     * view; barY is the top of the logo, contentBottom sits 50 pixels below it.
     */
    public SoftKeyPanel(GameView display, Screen parent) {
        super(display);
        parentScreen = parent;

        // Default key actions and labels.
        leftAction = centerAction = rightAction = -1;
        // A negative action means no key action; handleCommand drops negative commands instead of
        // forwarding them.
        leftLabel = centerLabel = rightLabel = null;

        // Create paint areas.  
        barY = display.getHeight() - display.logoImage .getHeight();
        contentBottom = barY + 50;
        margin = 3;
        // The soft key strip is one default-font line plus 2 pixels, leaving 1 pixel above and
        // below the labels.
        softKeyHeight = Font.getDefaultFont().getHeight() + 2;
        softKeyTop = display.getHeight() - softKeyHeight;
        // Content stops one margin above the soft key strip, so the scroll bar frame and content
        // fill never overlap the labels.
        contentLimit = softKeyTop - margin;
    }

    /**
     * Frame 0 is already part of the base logo image, so only frames 1 to 3 are drawn over it.
     */
    @Override
    public synchronized void paint(Graphics g) {
        // Fill upper area background.
        g.drawImage(display.logoImage, 0, barY, 0);

        // Draw logo.
        if (imageIndex != 0) {
            g.drawImage(display.logoFrames[imageIndex], 0, barY, 0);
        }

        // Fill screen background.
        if (display.logoBaseImage != null) {
            // Fill content area from logo base image.
            g.drawRegion(display.logoBaseImage, margin, contentBottom - barY, display.getWidth() - 2 * margin, contentLimit - contentBottom, Sprite.TRANS_NONE, margin, contentBottom, 0);

            // Fill bottom soft key panel from logo base image.
            g.drawRegion(display.logoBaseImage, 0, softKeyTop - barY, display.getWidth(), display.getHeight() - softKeyTop, Sprite.TRANS_NONE, 0, softKeyTop, 0);
        }
        else {
            // Without a base image, the same two regions are shaded instead, keeping the content
            // area and soft key strip the same size either way.
            display.fillShaded(g, margin, contentBottom, display.getWidth() - 2 * margin, contentLimit - contentBottom);
            display.fillShaded(g, 0, softKeyTop, display.getWidth(), display.getHeight() - softKeyTop);        
        }

        Font softKeyFont = Font.getDefaultFont();

        // Paint optional soft key labels.
        g.setFont(softKeyFont);
        g.setColor(0xffffff);

        if (leftLabel != null) {
            g.drawString(leftLabel, 1, softKeyTop + 1, 0);
        }
        if (rightLabel != null) {
            // Right-aligned with a 1 pixel gap, measured with the same font that is set on the
            // graphics context.
            g.drawString(rightLabel, display.getWidth() - softKeyFont.stringWidth(rightLabel) - 1, softKeyTop + 1, 0);
        }
        if (centerLabel != null) {
            // Centered using integer division; an odd leftover pixel goes to the right side.
            g.drawString(centerLabel, (display.getWidth() - softKeyFont.stringWidth(centerLabel)) / 2, softKeyTop + 1, 0);
        }
    }

    /**
     * 4096 and 4097 are handled here; any other non-negative value goes to the parent, so
     * parentScreen must not be null for such commands.
     */
    @Override
    public void handleCommand(int cmd) {
        // Perform command action.
        switch (cmd) {
            // Back to parent screen
            case 4096: {
                display.setScreen(parentScreen);
                break;
            }

            // Exit midlet
            case 4097: {
                display.midlet.exitMIDlet();
                break;
            }

            // Forward command to parent screen.
            default: {
                if (cmd >= 0) {
                    parentScreen.handleCommand(cmd);
                }
                break;
            }
        }
    }


    /* Set active key actions before screen goes on display. */
    @Override
    public final synchronized void activate() {
        // Key actions are pushed to the view on every activation, so changes to the action fields
        // made after activate take effect only when the screen is activated again.
        display.setKeyActions(leftAction, centerAction, rightAction);

        // Start animation timer.
        display.startTimer(100);
    }


    /* Complete actions before screen goes off display. */
    @Override
    public final synchronized void cancel() {
        // Stops the animation timer started by activate; animate also checks currentScreen, in
        // case a tick arrives late.
        display.stopTimer();
    }


    /* Perform animation on screen. */
    @Override
    synchronized public void animate() {
        // Decrement animation timer.
        frameDelay--;

        // Draw current logo frame.
        if (frameDelay > 0 || display.currentScreen != this) {
            // Skips the tick while the frame delay is still running, and never draws while another
            // screen is on display.
            return;
        }

        Graphics g = display.getCanvasGraphics();
        // When the logo frame reaches into the content area, only the strip above contentBottom
        // and the left margin are flushed, so the content painted below is not overwritten.
        if (contentBottom <= barY + display.logoFrames[imageIndex].getHeight()) {
            // Flush image top.
            g.drawRegion(display.logoFrames[imageIndex], 0, - barY, display.logoFrames[imageIndex].getWidth(), contentBottom, Sprite.TRANS_NONE, 0, 0, 0);
            display.flushGraphics(0, 0, display.logoFrames[imageIndex].getWidth(), contentBottom);

            // Flush image sidebar.
            g.drawRegion(display.logoFrames[imageIndex], 0, - barY, margin, display.logoFrames[imageIndex].getHeight() + barY, Sprite.TRANS_NONE, 0, 0, 0);
            display.flushGraphics(0, 0, margin, display.logoFrames[imageIndex].getHeight() + barY);
        }
        else {
            // Flush image.
            g.drawImage(display.logoFrames[imageIndex], 0, barY, 0);
            // Flushes only the rectangle that holds the logo frame, not the whole screen.
            display.flushGraphics(0, 0, display.logoFrames[imageIndex].getWidth(), display.logoFrames[imageIndex].getHeight() + barY);
        }

        // Animate in zig-zag mode from Frame #0 through #3 and vice versa.
        if (forward) {
            // Bounces at frame 3 and goes back to 2, so the sequence is 0,1,2,3,2,1,0,1 and no
            // frame is repeated at the turning points.
            if (imageIndex == 3) {
                forward = false;
                imageIndex = 2;
            }
            else {
                imageIndex++;
            }
        }
        else {
            if (imageIndex == 0) {
                forward = true;
                imageIndex = 1;
            }
            else {
                imageIndex--;
            }
        }

        // Set correct image display period (1..2 animation ticks).
        frameDelay = (imageIndex & 1) + 1;
    }


    /* Draw content area scroll bar.
     * contentHeight = total height of content
     * contentOffset = vertical content scrolling offset
     * areaHeight = vertical size of content area. */
    public final void drawScrollbar(Graphics g, int contentHeight, int contentOffset, int areaHeight) {
        // Draw scroll bar frame.
        int barWidth = 4;
        // The bar sits inside the right margin; with a 240 pixel width and a 3 pixel margin, x is
        // 233.
        int x = display.getWidth() - margin - barWidth;
        int sideHeight = contentLimit - contentBottom - 2;
        g.setColor(0xffffff);
        g.drawRect(x, contentBottom, barWidth, contentLimit - contentBottom);

        // Draw scroll bar.
        int barBegin = contentBottom + sideHeight * contentOffset / contentHeight;
        int barEnd = barBegin + sideHeight * areaHeight / contentHeight;
        // The bar end is clamped so a view larger than the remaining content does not draw past
        // the frame.
        if (barEnd > contentLimit) {
            barEnd = contentLimit;
        }
        g.setColor(0xe0e0e0);
        // Pre-incrementing x draws two adjacent lines inside the 4 pixel frame, leaving the frame
        // border visible.
        g.drawLine(++x, barBegin, x, barEnd);
        g.drawLine(++x, barBegin, x, barEnd);
    }

    /* Draw overlay. */
    public final void drawOverlay() {
        // Repaints the base screen straight to the canvas and puts the clock image in the screen
        // center, then flushes everything at once.
        Graphics g = display.getCanvasGraphics();
        paint(g);
        g.drawImage(display.clockImage, (display.getWidth() - display.clockImage.getWidth()) / 2, (display.getHeight() - display.clockImage.getHeight()) / 2, 0);
        display.flushGraphics();
    }
}
