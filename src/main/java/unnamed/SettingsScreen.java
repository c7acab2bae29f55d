/*
 * Selectable list with optional icons, used either as a menu whose rows carry action codes for the
 * parent screen or, with type -1, as a checkbox page for game options. layout fits the font and
 * row height to the screen and decides how many rows show. paint draws rows from topIndex, and
 * moveUp, moveDown and the digit keys move selected while keeping it visible. Select (202)
 * forwards the row's action to the parent; on the checkbox page, Change (203) toggles a row and
 * Done (204) writes all choices back to the display and saves them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingsScreen extends SoftKeyPanel {
	private String[] labels;
	/**
	 * Indexed by row like labels; a negative action marks a row as disabled, grayed out and
	 * ignored by Select.
	 */
	private int[] actions = null;
	private Image[] icons = null;

	private int selected = 0;
	private int topIndex = 0;
	/**
	 * Number of rows that fit in the content area at rowHeight.
	 */
	private int visibleRows;
	private int rowHeight;
	private int iconWidth = 0;
	
	/**
	 * Whether rows get a digit prefix and digit keys select them; layout sets it when there are at
	 * most 10 rows.
	 */
	private boolean numbered;
	private Image checkedIcon;
	private Image uncheckedIcon;
	private Font font = Font.getDefaultFont();
	
	private static final String[] DEFAULT_LABELS = {
		"Show game name",
		"Show key tips", 
		"Autoplay",
		"Animate card deal",
		"Animate moves",
		"Deadend message"
	};
	
	/**
	 * Checkbox state for each DEFAULT_LABELS row, filled only for type -1.
	 */
	private boolean[] checked;
	
	/**
	 * Menu form: rows and action codes come from the caller, and actions needs an entry for every
	 * label.
	 */
	public SettingsScreen(GameView display, Screen parent, String[] labels, int[] actions) {
		super(display, parent);

		this.labels = labels;
		this.actions = actions;

		leftLabel = "Select";
		rightLabel = "Cancel";
		centerAction = 202;
		leftAction = 202;
		rightAction = 4096;
				
		layout();
	}

	public SettingsScreen(GameView display, Screen parent, int type) {
		super(display, parent);

		switch (type) {
			case -1:
				leftLabel = "Change";
				centerLabel = null;
				leftAction = 203;
				centerAction = 203;
				rightLabel = "Done";
				rightAction = 204;

				// If an image fails to load, the icon stays null and those rows are drawn without
				// one.
				try {
					checkedIcon = Image.createImage("/image/check.png");
					uncheckedIcon = Image.createImage("/image/uncheck.png");
				} catch (IOException ioex) {}

				labels = DEFAULT_LABELS;
				icons = new Image[labels.length];

				checked = new boolean[labels.length];
				// Entries 0 and 3 are stored inverted relative to their display fields.
				checked[0] = !display.hideGameName;
				checked[1] = display.showKeyTips;
				checked[2] = display.autoplay;
				checked[3] = !display.dealAtOnce;
				checked[4] = display.animateMoves;
				checked[5] = display.deadendMessage;

				actions = new int[labels.length];
				for(int i=0; i < labels.length; i++) {
					icons[i] = checked[i] ? checkedIcon : uncheckedIcon;
					actions[i] = 203;
				}
				// Games without key slots disable the key tips row: action -1 grays it out and
				// blocks toggling.
				if (!display.game.hasKeySlots()) {
					actions[1] = -1;
					checked[1] = false;
					icons[1] = uncheckedIcon;
				}

				break;
		}
		
		layout();
		// The checkbox page skips digit numbering, although layout has already reserved width for
		// it.
		if (type == -1) numbered = false;
	}

	/**
	 * Computes the icon column width, the font and the row height, then the number of visible
	 * rows. The font steps down from default to medium to small until the longest label fits,
	 * including a "9 " prefix when rows are numbered.
	 */
	private void layout() {
		iconWidth = 0;
		rowHeight = 0;

		numbered = (labels.length <= 10);
		if (icons != null)
			for(int i=0; i < icons.length; i++)
				if (icons[i] != null) {
					if (iconWidth < icons[i].getWidth())  iconWidth = icons[i].getWidth();
					if (rowHeight < icons[i].getHeight()) rowHeight = icons[i].getHeight();
				}

		String longestStr = labels[0];
		int longestStrWidth = font.stringWidth(longestStr);
		for(int i=1; i < labels.length; i++) {
			int width = font.stringWidth(labels[i]);
			if (width > longestStrWidth) {
				longestStrWidth = width;
				longestStr = labels[i];
			}
		}

		if (numbered) {
			longestStr = "9 "+longestStr;
			longestStrWidth = font.stringWidth(longestStr);
		}

		// Room for text after the margins, the icon column and a font-height allowance.
		int width = display.getWidth() - 2*margin - iconWidth - font.getHeight();
		if (longestStrWidth > width) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			if (font.stringWidth(longestStr) > width) {
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				longestStrWidth = font.stringWidth(longestStr);
			}
		}

		int fontHeight = font.getHeight() + 2;
		if (rowHeight < fontHeight) rowHeight = fontHeight;		

		visibleRows = (contentLimit - contentBottom)/rowHeight;
		// If not all rows fit, dropping the 2-pixel padding is tried. For example, an area of 100
		// with rowHeight 17 gives 5 rows; with 6 labels, 100/15 is 6, so rows shrink to 15 pixels.
		if (visibleRows < labels.length) {
			int rows = (contentLimit - contentBottom)/(rowHeight - 2);
			if (rows >= labels.length) {
				visibleRows = rows;
				rowHeight -= 2;
			}
		}

		// Keeps selected roughly centred when it would be off screen, clamped so the last page is
		// full.
		if (selected >= visibleRows) {
			topIndex = selected - visibleRows/2;
			if (topIndex + visibleRows > labels.length) topIndex = labels.length - visibleRows;
		}
	}

	public final synchronized void paint(Graphics g) {
		super.paint(g);

		for(int i=topIndex; (i < labels.length) && (i - topIndex < visibleRows); i++)
			drawRow(g, i);

		if (visibleRows < labels.length)
			drawScrollbar(g, labels.length, topIndex, visibleRows);
	}
	
	private void drawRow(Graphics g, int index) {
		g.setFont(font);

		// Corner radius of the highlight is half the row height.
		int r = rowHeight/2;
		int y = contentBottom + (index-topIndex)*rowHeight;
		int x = margin + ((iconWidth > 0) ? 4 + iconWidth : 2);
		int width = display.getWidth() - x - margin - 2;
		if (visibleRows < labels.length) width -= 4;

		if (index == selected) {
			g.setColor(0x00FFFFFF);
			g.fillRoundRect(x, y, width, rowHeight, r, r);

			// Disabled rows are gray; the selected row uses black text on a white highlight.
			g.setColor(((actions != null) && (actions[index] < 0)) ? 0x00808080 : 0x00000000);
		} else {
			g.setColor(((actions != null) && (actions[index] < 0)) ? 0x00808080 : 0x00FFFFFF);
		}

		// Row 10 is labelled 0 to match the 0 key; text is indented by half a row inside the
		// highlight and centred vertically.
		g.drawString(numbered ? Integer.toString((index+1)%10)+" "+labels[index]:labels[index], x+rowHeight/2, y + (rowHeight - font.getHeight())/2, 0);

		if ((icons != null) && (icons[index] != null))
			g.drawImage(icons[index], margin + (iconWidth - icons[index].getWidth())/2, y + (rowHeight - icons[index].getHeight())/2, 0);
	}
	
	/**
	 * Digits 1 to 9 select rows 0 to 8 and 0 selects row 9; a digit past the last row does
	 * nothing. A valid digit also runs centerAction, so the row is chosen at once.
	 */
	public final void onKeyAction(int keyCode) {
		if (numbered) {
			int old = selected;			
			switch (keyCode) {
				case '1': selected = 0; break;
				case '2': if (labels.length >= 2) selected = 1; else return;
					break;
				case '3': if (labels.length >= 3) selected = 2; else return;
					break;
				case '4': if (labels.length >= 4) selected = 3; else return;
					break;
				case '5': if (labels.length >= 5) selected = 4; else return;
					break;
				case '6': if (labels.length >= 6) selected = 5; else return;
					break;
				case '7': if (labels.length >= 7) selected = 6; else return;
					break;
				case '8': if (labels.length >= 8) selected = 7; else return;
					break;
				case '9': if (labels.length >= 9) selected = 8; else return;
					break;
				case '0': if (labels.length >= 10) selected = 9; else return;
					break;
				default: return;
			}
			
			if (old != selected) {
				if (selected < topIndex)
					topIndex = selected;
				else if (selected >= topIndex + visibleRows)
					topIndex = selected - visibleRows + 1;
				
				display.repaintScreen(); 
			}
			
			handleCommand(centerAction);
		}
	}

	/**
	 * Wraps from the first row to the last, then scrolls only as far as needed to keep the row
	 * visible.
	 */
	public final void moveUp() {
		selected = (selected == 0) ? (labels.length - 1) : selected - 1;

		if (selected < topIndex)
			topIndex = selected;
		else if (selected >= topIndex + visibleRows)
			topIndex = selected - visibleRows + 1;

		display.repaintScreen(); 
	}

	public final void moveDown() {
		// Wraps from the last row back to the first.
		selected = (selected == (labels.length-1)) ? 0 : selected + 1;

		if (selected < topIndex)
			topIndex = selected;
		else if (selected >= topIndex + visibleRows)
			topIndex = selected - visibleRows + 1;

		display.repaintScreen(); 
	}

	public final void handleCommand(int action) {
		switch (action) {
			// 25 and 26 draw the overlay, then fall into default and go to the superclass.
			case 25:
			case 26:
				drawOverlay();
			default:
				super.handleCommand(action);
				break;
			case 202:
				if ((actions != null) && (actions[selected] >= 0)) {
					drawOverlay();
					parentScreen.handleCommand(actions[selected]);
				}
				break;
			case 203:
				// Only rows whose action is 203 toggle, so a disabled key tips row stays off.
				if (actions[selected] == 203) {
					checked[selected] = ! checked[selected];
					icons[selected] = checked[selected] ? checkedIcon : uncheckedIcon; 
					display.repaintScreen();
				}
				break;
			case 204:

				// Key tips are written only when the game has key slots. Changing the game-name
				// option restarts the game before the screen returns to it and saves the settings.
				if (display.game.hasKeySlots()) display.showKeyTips = checked[1];
				display.autoplay = checked[2];
				display.dealAtOnce = !checked[3];
				display.animateMoves = checked[4];
				display.deadendMessage = checked[5];
				
				if (display.hideGameName != (!checked[0])) {
					display.hideGameName = !checked[0];
					display.restartGame();
				}
				
				display.setScreen(display.game);
				display.saveSettings(false);
					
				break;
			case 4097:
				display.midlet.exitMIDlet();
				break;
		}
	}
}
