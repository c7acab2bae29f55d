package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Background picker. */
public final class BackgroundPicker
        extends SoftKeyPanel {

    /* Background thumbnails. */
    private Image[] thumbnails;

    /* Grid parameters. */
    private int gridX, gridY, cellWidth, cellHeight, padding, columns, rows;

    /* Selection index. */
    private int selectedIndex;

    /* Type of picker. TRUE for background, FALSE for card back. */
    private boolean fromBackgrounds;

    /* Construct background picker. */
    public BackgroundPicker(GameView display, Screen parent, boolean backgroundPicker) {
        // The center key confirms the choice; command 400 is handled in handleCommand here.
        super(display, parent);

        // Selection is done with middle key pressed.
        fromBackgrounds = backgroundPicker;
        centerLabel = "Done";
        centerAction = 400;

        // Construct thumbnail array (first element reserved for gradient).
        if (backgroundPicker) {
            // Mark current background.
            selectedIndex = display.backgroundStyle;

            // The background grid is a fixed 3x3 with 9 slots, and slot 0 holds the generated
            // gradient.
            columns = 3;
            rows = 3;
            padding = 4;
            cellWidth = (display.getWidth() - 2 * margin) / columns;
            cellHeight = (this.contentLimit - contentBottom) / rows;
            // Cells are kept no taller than they are wide, so thumbnails are never taller than
            // wide.
            if (cellHeight > cellWidth) {
                cellHeight = cellWidth;
            }
            // Allocate background texture array.
            thumbnails = new Image[9];
            int width = cellWidth - padding * 2;
            int height = cellHeight - padding * 2;

            // Add glossy background gradient.
            thumbnails[0] = Image.createImage(width, height);
            GameView.fillGradient(thumbnails[0]);

            // Load standard background images and cache array of thumbnails.
            for (int i = 1; i < 9; i++) {
                try {
                    thumbnails[i] = Image.createImage(width, height);
                    // The wallpaper is tiled over the whole thumbnail; partial tiles at the edges
                    // are clipped by the image size.
                    Image wallpaper = Image.createImage("/image/background" + Integer.toString(i) + ".jpg");

                    // Draw background tile pattern to the screen buffer.
                    Graphics g = thumbnails[i].getGraphics();
                    for (int y = 0; y < height; y += wallpaper.getHeight()) {
                        for (int x = 0; x < width; x += wallpaper.getWidth()) {
                            g.drawImage(wallpaper, x, y, 0);
                        }
                    }
                }
                catch (IOException e) {
                    // No action due to wrong resource file name.
                }
            }
        }
        else {
            // Mark current card back.
            selectedIndex = display.backgroundIndex;

            // Allocate card / back texture array.
            thumbnails = new Image[8];

            // Load card back images.
            for (int i = 0; i < 8; i++) {
                try {
                    thumbnails[i] = Image.createImage("/image/back" + Integer.toString(i) + ".png");
                }
                catch (IOException e) {
                    // No actions due to wrong resource file name.
                }
            }

            // Create grid.
            padding = 4;
            // Card-back cells are sized from the first back image, so every back is expected to
            // have that size, and image 0 must load.
            cellWidth = thumbnails[0].getWidth() + padding * 2;
            cellHeight = thumbnails[0].getHeight() + padding * 2;
            columns = 4;
            // Rounds up to whole rows: 8 backs in 4 columns give 2 rows.
            rows = (thumbnails.length + columns - 1) / columns;
        }

        // Controlled grid offset.
        gridX = (display.getWidth() - columns * cellWidth) / 2;
        // Centers the grid both ways; the vertical center is the midpoint between contentBottom
        // and contentLimit.
        gridY = (contentLimit + contentBottom - rows * cellHeight) / 2;
    }

    /* Paint card background selection. */
    @Override
    public final synchronized void paint(Graphics g) {
        // Paint base screen.
        super.paint(g);

        // Draw thumbnails.
        int x, y = gridY + padding;
        // Draws every cell of rows*columns, so the thumbnail array must fill the grid completely.
        for (int i = 0, v = 0; v < rows; v++, y += cellHeight) {
            for (x = gridX + padding, i = v * columns; i < columns * (v + 1); i++, x += cellWidth) {
                // Draw current thumbnail.
                g.drawImage(thumbnails[i], x, y, 0);
            }
        }

        // Draw current selection.
        x = gridX + selectedIndex % columns * cellWidth;
        // The selection frame is two nested rectangles, giving a 2 pixel white border inside the
        // cell.
        y = gridY + selectedIndex / columns * cellHeight;
        g.setColor(0xffffff);
        g.drawRect(x, y, cellWidth - 1, cellHeight - 1);
        g.drawRect(x + 1, y + 1, cellWidth - 3, cellHeight - 3);
    }

    /* Handle commands. */
    public final void handleCommand(int cmd) {
        // Perform command action.
        if (cmd == 400) {
            if (fromBackgrounds) {
                // Set selected background style.
                display.setBackground(selectedIndex);
            }
            else {
                // Set back image.
                super.display.backgroundIndex = selectedIndex;
                // A card-back choice also replaces the shared back image used by every Card.
                Card.backImage = thumbnails[selectedIndex];
            }
            // Back to parent screen.
            super.display.setScreen(super.parentScreen);
            // Settings are saved after the screen switch, so the choice persists.
            display.saveSettings(false);
        }
    }

    public final void moveLeft() {
        // Wraps around inside the same row: moving left from column 0 goes to the last column.
        if (selectedIndex % columns == 0) {
            selectedIndex += columns - 1;
        }
        else {
            selectedIndex--;
        }
        super.display.repaintScreen();
    }

    public final void moveRight() {
        // Moving right from the last column wraps back to column 0 of the same row.
        if (selectedIndex % columns == columns - 1) {
            selectedIndex -= columns - 1;
        }
        else {
            selectedIndex++;
        }
        super.display.repaintScreen();
    }

    public final void moveUp() {
        if (selectedIndex / columns == 0) {
            // Moving up from the top row goes to the same column in the bottom row.
            selectedIndex = selectedIndex % columns + columns * (rows - 1);
        }
        else {
            selectedIndex -= columns;
        }
        super.display.repaintScreen();

    }

    public final void moveDown() {
        if (selectedIndex / columns == rows - 1) {
            // Moving down from the bottom row wraps to the same column in row 0.
            selectedIndex %= columns;
        }
        else {
            selectedIndex += columns;
        }
        super.display.repaintScreen();
    }
}
