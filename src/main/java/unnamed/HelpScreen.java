/*
 * Scrollable text panel with soft-key buttons, used for help pages, a version and support page,
 * registration prompts, and yes/no or plain message dialogs. Each constructor sets the button
 * labels and action codes, then feeds paragraphs to wrapText, which splits them into display lines
 * through addLine. Each line's style and pixel offset are packed into one int in lineStyles. After
 * all text is added, a constructor may pull contentBottom up so more fits on screen. paint draws
 * from firstLine down until the area is full, moveUp and moveDown shift firstLine one line at a
 * time, and handleCommand routes the register, buy, exit and dismiss codes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends SoftKeyPanel {
	private String[] lines = new String[128];
	// top byte holds the line style, low 24 bits hold the line's y offset
	private int[] lineStyles = new int[lines.length];
	
	/**
	 * Number of filled entries in lines and lineStyles.
	 */
	private int lineCount=0;
	/**
	 * Running y offset in pixels for the next added line; once construction ends it is the total
	 * text height that scrolling is measured against.
	 */
	private int contentHeight=0;
	/**
	 * Index of the top visible line; scrolling moves it one line at a time, so each step's pixel
	 * size depends on that line's font height.
	 */
	private int firstLine=0;
	/**
	 * Indent for bullet and continuation lines: twice the width of the bullet character in the
	 * default font.
	 */
	private int bulletWidth=Font.getDefaultFont().charWidth('\u2022')*2;
	/**
	 * Kept for handleCommand, where mode 4 makes the exit confirmation send 304, which drops the
	 * game before exiting.
	 */
	private int mode;
	
	/**
	 * Maps the style held in a line's top byte to a font: style 0 is large plain, styles 1 and 2
	 * are bold medium, styles 7 and 8 are small plain, and every other style uses the default
	 * font. Callers pass either the masked top byte or values such as 8<<24, which are the same
	 * numbers.
	 */
	private Font getFontForStyle(int fontStyle) {
		Font f;
		switch(fontStyle) {
			case 0: f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE); break;
			case 16777216:
			case 33554432: f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM); break;
			case 117440512:
			case 134217728: f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); break;		
			default: f = Font.getDefaultFont();
		}
		return f;
	}
	
	public final synchronized void paint(Graphics g) {
		super.paint(g);

		// Pixel offset of the first visible line; every line is placed relative to it.
		int top = lineStyles[firstLine] & 0x00FFFFFF;
		// Height available for text between contentBottom and contentLimit.
		int max = contentLimit - contentBottom;

		// Offsets only grow with the index, so the loop stops at the first line that starts below
		// the visible area.
		for(int i=firstLine; i < lineCount; i++)
			if (((lineStyles[i] & 0x00FFFFFF) - top) < max)
				drawLine(g, i);
			else
				break;

			
		// The scrollbar is shown only when the text is taller than the area, and it receives pixel
		// values: total height, scrolled offset and visible height.
		if (contentHeight > max) {
			drawScrollbar(g, contentHeight, top, max);
		}		
	}
	
	/**
	 * Draws one line at contentBottom plus its offset from the first visible line; a line whose
	 * font height would cross contentLimit is skipped even when its top fits.
	 */
	private void drawLine(Graphics g, int i) {
		int style = lineStyles[i] & 0xFF000000;
		Font f = getFontForStyle(style);
		int y = contentBottom + (lineStyles[i] & 0x00FFFFFF) - (lineStyles[firstLine] & 0x00FFFFFF);
		if (y + f.getHeight() > contentLimit) return;

		// Styles 4 and 8 are drawn green and all others white.
		g.setColor( ((style == 0x04000000) || (style == 0x08000000)) ? 0x0000FF00 : 0x00FFFFFF);
		g.setFont(f);
		int x=0;
				
		// Styles 0, 1, 7 and 8 are centred; style 5 draws a bullet and then falls through to style
		// 6's indent; other styles start just past the margin.
		switch(style) {
			case 0x00000000:
			case 0x08000000:
			case 0x01000000:
			case 0x07000000: x = (display.getWidth() - f.stringWidth(lines[i])) / 2; break;
			// bullet line: draw the bullet, then indent like a continuation line
			case 0x05000000: g.drawString("\u2022",  margin+1, y, 0);
			case 0x06000000: x = margin + bulletWidth; break;
			default : x = margin + 1;
		}
		g.drawString(lines[i], x, y, 0);
	}
	
	
	/**
	 * Appends a line with its style and y offset and returns the offset for the next line, which
	 * is y plus the font height. y shares the int with the style byte, so it must stay below
	 * 16777216 to leave that byte intact.
	 */
	private int addLine(String s, int style, int y, Font f) {
		// When the arrays are full they double in size (128 to 256 and so on) and the old entries
		// are copied, so existing indices stay valid.
		if (lineCount == lines.length) {
			String[] oldLines = lines;
			int[] oldStyles = lineStyles;
			
			lines = new String[oldLines.length*2];
			lineStyles = new int[lines.length];
			for(int i=0; i < oldLines.length; i++) {
				lines[i] = oldLines[i];
				lineStyles[i] = oldStyles[i];
			}
		}
		
		lines[lineCount] = s;
		lineStyles[lineCount++] = style | y;
		
		return y + f.getHeight();
	}
	
	/**
	 * Adds a gap of half a default-font line without adding a line, so it only moves the offsets
	 * of lines added later.
	 */
	private void addSpacing() {
		contentHeight += Font.getDefaultFont().getHeight()/2;
	}

	/**
	 * Splits text into lines that fit the screen width, appends each through addLine and advances
	 * contentHeight. breakPos is the length, counted from start, of the longest prefix that ends
	 * at a space and still fits. For example, with one-pixel characters and width 5, "aa bb cc"
	 * gives "aa", "bb", "cc": the space at index 5 does not fit (5 is not below 5), so "aa" is
	 * emitted and start moves to 3.
	 */
	private void wrapText(final String text, int fontStyle) {
		Font f = getFontForStyle(fontStyle);
		// Usable width leaves the margins on both sides plus 5 pixels, and bullet lines also lose
		// most of the bullet indent.
		int width = display.getWidth() - 2*margin - 5;
		if (fontStyle == 0x05000000)
			width -= bulletWidth - 1;
			
		int strWidth = f.stringWidth(text);

		// Text narrower than width becomes a single line.
		if (strWidth >= width) {
			int breakPos = 0;
			int start = 0;

			int end = 0;
			while (end < text.length()) {
				switch(text.charAt(end)) {
					// A newline first flushes the part up to breakPos if the pending text is too
					// wide, then emits the rest as its own line; an empty segment adds no line.
					case '\n':	// force line break
						if (f.substringWidth(text, start, end - start) > width) {
							if (breakPos > 0) {
								contentHeight = addLine(text.substring(start, start + breakPos), fontStyle, contentHeight, f);
								// After the first line of a bullet paragraph, later lines use
								// style 6, which keeps the indent but has no bullet.
								if (fontStyle == 0x05000000) fontStyle=0x06000000;
								start += breakPos+1;
								breakPos = 0;
							}
						}
						if (end - start > 0) {
							contentHeight = addLine(text.substring(start, start + (end - start)), fontStyle, contentHeight, f);
							if (fontStyle == 0x05000000) fontStyle=0x06000000;
						}
						start = end+1; breakPos = 0;
						break;
						
					// A space that still fits extends the candidate break. Otherwise the line ends
					// at the last fitting space, and the word just passed becomes the new
					// candidate.
					case ' ':	if (f.substringWidth(text, start, end - start) < width) {
									breakPos = end - start;
								} else 
									if (breakPos > 0) {
										contentHeight = addLine(text.substring(start, start + breakPos), fontStyle, contentHeight, f);
										if (fontStyle == 0x05000000) fontStyle=0x06000000;
										start += breakPos+1;
										breakPos = end - start;
									} else {	// breakPos = 0, line is too long
										// With no earlier space that fits, the whole run up to
										// this space is emitted as one line even though it is
										// wider than width.
										contentHeight = addLine(text.substring(start, start + (end - start)), fontStyle, contentHeight, f);
										if (fontStyle == 0x05000000) fontStyle=0x06000000;
										start = end+1; breakPos = 0;
									}
				}
				end++;
			} // end scan text
			// For leftover text after the scan: if it is too wide, it is split once at the last
			// fitting space, and then the remainder is emitted.
			if (start < end) {
				if ((f.substringWidth(text, start, end - start) >= width) && (breakPos > 0)) {
					contentHeight = addLine(text.substring(start, start + breakPos), fontStyle, contentHeight, f);
					if (fontStyle == 0x05000000) fontStyle=0x06000000;
					start += breakPos+1; 
				}
				contentHeight = addLine(text.substring(start, start + (end - start)), fontStyle, contentHeight, f);
			}
		} else {
			contentHeight = addLine(text, fontStyle, contentHeight, f);
		}

	}
	
	/**
	 * Builds a fixed page chosen by mode: 0 is version and support details, 1 is card-movement
	 * help, 2 is a registration prompt, 3 is an unregistered notice and 4 is a trial-expired
	 * notice. Done (4096) is the default on all three keys; modes 2 to 4 replace these with
	 * Register (300), Buy (301) and Cancel, Done or Exit.
	 */
	public HelpScreen(GameView display, Screen parent, int mode) {
		super(display, parent);

		this.mode = mode;
		this.centerLabel = "Done";
		this.centerAction = 4096;
		rightAction = leftAction = 4096;
		
		switch (mode) {
			case 0: {
				Font f = getFontForStyle(8<<24);
				int maxWidth = display.getWidth() - 2*margin;
				// If the full address does not fit at small size, shorter address forms are used;
				// the second address goes through the same width test.
				boolean shortURL = f.stringWidth("http://support.cardgames.example") > maxWidth;
				
				wrapText("Version 1.0", 7<<24);
				wrapText("© 2004-2007, Example Games Ltd.", 7<<24);
				wrapText((shortURL ? "www.cardgames.example" : "http://www.cardgames.example"), 8<<24);
				wrapText("Support Knowledge Base", 7<<24);
				if (shortURL) {
					wrapText((f.stringWidth("www.cardgames.example/support") > maxWidth) ? "support.cardgames.example" : "www.cardgames.example/support" , 8<<24);
				} else {
					wrapText((f.stringWidth("http://www.cardgames.example/support") > maxWidth) ? "www.cardgames.example/support" : "http://www.cardgames.example/support" , 8<<24);
				}
				
				// The credit line is added only if it fits without scrolling.
				if (contentHeight + getFontForStyle(7<<24).getHeight() <= contentLimit - contentBottom)
					wrapText("Developed by: John Sample", 7<<24);
				// If the content still overflows, the text area is moved up so that its top sits
				// contentHeight above contentLimit.
				if (contentHeight > (contentLimit - contentBottom)) 
					contentBottom = (contentLimit - contentHeight);
			} break;
			case 1:
				wrapText("How to select and move the cards", 0);
				addSpacing();

				wrapText("How to select the pile of cards", 1 << 24);
				wrapText("To select the pile of cards", 3 << 24);
				wrapText("move the joystick to the upper card in the pile and press. All cards below including the upper one will be selected", 5 << 24);
				wrapText("or", 3 << 24);
				wrapText("move and press joystick to the cards one by one beginning from the lowest card in the pile", 5 << 24);
				addSpacing();

				wrapText("How to move cards using the numbered keypad", 0);
				addSpacing();
				wrapText("To select the cards press the key with number wich corresponds to the card number on the screen", 5 << 24);
				wrapText("To move the selected card press the key with number wich corresponds to the desired position number on the screen", 5 << 24);
				wrapText("To deselect the cards press the key with number wich corresponds to the selected card number on the screen", 5 << 24);
				wrapText("Note:", 4 << 24);
				wrapText("If the cards positions are not numbered on your device screen, mark the checkbox Show key tips in the menu Options>Settings>Game Style.", 3 << 24);
				addSpacing();
				wrapText("In several solitaires you need to use keypad and joystick for card movement at once.", 3 << 24);
				addSpacing();

				wrapText("How to move the cards using the joystick", 0);
				addSpacing();
				wrapText("First way", 3 << 24);
				wrapText("To select the cards move the joystick to the card and press it", 5 << 24);
				wrapText("To move the selected card move the joystick to the desired card position and press it", 5 << 24);
				wrapText("To deselect the cards move the joystick to the selected card and press it", 5 << 24);
				wrapText("If the card can not be moved to chosen position it will be deselected.", 3 << 24);
				addSpacing();
				wrapText("Second way", 3 << 24);
				wrapText("To quickly move the card move the joystick to the card and press it twice", 5 << 24);
				wrapText("If there are several available positions for card moving and you want the card to be moved to another position just move the joystick to the card and press it twice again", 3 << 24);
				wrapText("If there are not any available positions to move the chosen card, the card will not move and will be deselected", 3 << 24);


				wrapText("Note", 4 << 24);
				wrapText("To enable the prompts for all available card movements for current game position choose Menu>Help menu>Available Moves", 3 << 24);

				break;
			case 2:
				wrapText("If you have already purchased the product press Register.", 3 << 24);
				addSpacing();
				wrapText("To get the Registration Code press Buy (Internet connection is required).", 3 << 24);
				leftLabel = "Register";
				leftAction = 300;
				centerLabel = "Buy";
				centerAction = 301;
				rightLabel = "Cancel";
				rightAction = 4096;
				break;
			case 3: {
				wrapText("This is unregistered copy of the program.", 2 << 24);
				addSpacing();
				wrapText("To buy the registration code choose Buy.", 3 << 24);
				addSpacing();
				centerLabel = "Buy";
				centerAction = 301;
				wrapText("Choose Register to register the program.", 3 << 24);
				leftLabel = "Register";
				leftAction = 300;
				rightLabel = "Done";
				rightAction = 302;
				break;
			}
			case 4: {
				wrapText("Trial period has expired.", 2 << 24);
				addSpacing();
				wrapText("To buy the program choose Buy.", 3 << 24);
				addSpacing();
				centerLabel = "Buy";
				centerAction = 301;
				wrapText("To register the program choose Register.", 3 << 24);
				leftLabel = "Register";
				leftAction = 300;
				rightLabel = "Exit";
				rightAction = 4097;
				break;
			}
		}
		
		// Raises the top of the text area to fit as much as possible, but not above margin; past
		// that point the text scrolls. For instance, with contentLimit 300, contentBottom 40 and
		// contentHeight 280, contentBottom becomes 20, provided margin is at most 20.
		if (contentHeight > (contentLimit - contentBottom)) {
			contentBottom = (contentLimit - contentHeight);
			if (contentBottom < margin) contentBottom = margin;
		}
	}

	/**
	 * Rules page for the game, built like the fixed pages above; no mode is given, so mode stays
	 * 0.
	 */
	public HelpScreen(GameView display, Screen parent) {
		super(display, parent);

		this.centerLabel = "Done";
		this.centerAction = 4096;
		rightAction = leftAction = 4096;

		wrapText("Calvenex", 0);
		addSpacing();

		wrapText("Purpose of the game", 1 << 24);		
		wrapText("To move all the cards to the foundations.", 3 << 24);
		addSpacing();

		wrapText("Rules", 1 << 24);
		addSpacing();

		wrapText("4 foundation piles (top right)", 2 << 24);
		wrapText("Build up by suit sequence from Ace to King.", 5 << 24);
		wrapText("Spaces may be filled only with Aces.", 5 << 24);
		addSpacing();

		wrapText("7 tableau piles", 2 << 24);
		wrapText("Build down in descending sequence and alternating color.", 5 << 24);
		wrapText("The topmost card is available for playing on the foundation piles.", 5 << 24);
		wrapText("The topmost card or an entire built unit of cards can be moved to the other tableau piles.", 5 << 24);
		wrapText("Move groups of cards if they are in sequence.", 5 << 24);
		wrapText("Spaces may be filled only with Kings.", 5 << 24);
		addSpacing();

		wrapText("Stock (top left)", 2 << 24);
		wrapText("Turn up 3 cards at a time from the stock to the waste.", 5 << 24);
		wrapText("Unlimited redeals.", 5 << 24);
		
		addSpacing();
		wrapText("Waste (next to stock)", 2 << 24);
		wrapText("Top card available for play.", 5 << 24);

		if (contentHeight > (contentLimit - contentBottom)) {
			contentBottom = (contentLimit - contentHeight);
			if (contentBottom < margin) contentBottom = margin;
		}
	}
	
	/**
	 * Yes/No dialog: the caller's action codes go to the left and right keys, and no centre label
	 * or action is set here.
	 */
	public HelpScreen(GameView display, Screen parent, String text, int yesAction, int noAction) {
		super(display, parent);

		leftLabel = "Yes";
		this.leftAction = yesAction;
		rightLabel = "No";
		this.rightAction = noAction;
		
		wrapText(text, 3 << 24);
	}
	
	/**
	 * Message with Done on all three keys, each sending the caller's action code.
	 */
	public HelpScreen(GameView display, Screen parent, String text, int doneAction) {
		super(display, parent);

		this.centerLabel = "Done";
		this.centerAction = doneAction;
		rightAction = leftAction = doneAction;
		
		wrapText(text, 3 << 24);
	}
	
	/**
	 * Plain message dismissed with the default action 4096, as used for the No connection screen.
	 */
	public HelpScreen(GameView display, Screen parent, String text) {
		super(display, parent);

		this.centerLabel = "Done";
		this.centerAction = 4096;
		rightAction = leftAction = 4096;
		
		wrapText(text, 3 << 24);
	}

	/**
	 * Scrolls back one line and does nothing at the top.
	 */
	public final void moveUp() {
		if (firstLine > 0) {
			firstLine--;
			display.repaintScreen();
		}
	}

	/**
	 * Scrolls forward one line only while the bottom of the view (top plus visible height) is
	 * still above the end of the text.
	 */
	public final void moveDown() {
		int max = contentLimit - contentBottom;
		int top = lineStyles[firstLine] & 0x00FFFFFF;
		if ((top + max) < contentHeight) {
			firstLine++;
			display.repaintScreen();
		}
	}

	/**
	 * Action codes: 300 opens registration, 301 asks the platform to open the purchase page, 302
	 * and 4100 pass 4100 to the parent, 303 and 304 exit after a confirmed request, and 305
	 * returns to this screen.
	 */
	public final void handleCommand(int action) {
		switch (action) {
			case 300:
				display.setScreen(new RegistrationScreen(display, this));
				return;
			case 301:
				try {
					// true means the MIDlet has to exit before the page can be opened
					if (display.midlet.platformRequest("http://pda.cardgames.example/go?FS0Z")) {
						// Yes exits, and in mode 4 (trial expired) the game is dropped first; No
						// (305) returns here.
						display.showDialogWithOptions(this, "The MIDlet suite MUST first exit before the content can be fetched. Do you want exit MIDlet?", (mode == 4) ? 304 : 303, 305);
					}
					return;
				} catch (Exception e) { 
					display.setScreen(new HelpScreen(display, this, "No connection."));
					return;
				}
			case 302:
			case 4100:
				parentScreen.handleCommand(4100);
				return;
			case 303:
				break;
			case 304:
				display.game = null;
				break;
			case 305:
				display.setScreen(this);
				return;
			// 4097 drops the game and then falls into default, so the superclass still handles it.
			case 4097:
				display.game = null;
			default:
				super.handleCommand(action);
				return;
		}
		// Reached only by 303 and 304.
		display.midlet.exitMIDlet();
	}
}
