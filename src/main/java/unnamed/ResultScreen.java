/*
 * Shows either a win message with New and Exit, or a plain statistics view with Clear and Done,
 * followed by win, loss and total counts read from the GameView. The constructor picks fonts that
 * fit the screen width and lifts contentBottom so the block ends at or above contentLimit; paint
 * lays out the title and stats from those values. handleCommand ignores input until the deadline,
 * then clears statistics after confirmation, goes back, exits or starts a new game.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game results screen
 */
public final class ResultScreen extends SoftKeyPanel
{
	private String title;
	private String message;
	
	// Earliest time in millis at which commands are accepted
	private long deadline = 0L; 
	
	private Font titleFont;
	private Font statsFont;
	
	public ResultScreen(
			GameView argMainScreen,
			Screen argParentScreen,
			boolean won)
	{
		super(argMainScreen, argParentScreen);
		
		if (won)
		{
			title = "Congratulations!!!";
			message = "You have won!";
			leftLabel = "New";
			leftAction = centerAction = 4098;
			rightLabel = "Exit";
			rightAction = 4097;
			// Commands that arrive in the first 500 ms after a win are dropped by handleCommand.
			deadline = System.currentTimeMillis() + 500; 
		}
		else
		{
			title = "Calvenex";
			message = null;
			leftLabel = "Clear";
			leftAction = 100;
			rightLabel = "Done";
			rightAction = centerAction = 4096;
			deadline = System.currentTimeMillis();
		}
			
		final int headerWidth = display.getWidth() - 2 * margin;
		
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		
		int titleWidth;
		// If the title string is too large, decrease its font size
		if ((titleWidth = titleFont.stringWidth(title)) > headerWidth)
		{
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			if ((titleWidth = titleFont.stringWidth(title)) > headerWidth)
			{
				titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				if ((titleWidth = titleFont.stringWidth(title)) > headerWidth)
				{
					titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					if ((titleWidth = titleFont.stringWidth(title)) > headerWidth)
					{
						titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					}
				}
			}
		}

		statsFont = Font.getDefaultFont();
		// A sample value must fit in half the width, because values start at the screen centre.
		if (statsFont.stringWidth("999 (99.99%)") > headerWidth / 2)
		{
			statsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		
		// Check if content height is too large
		int contentHeight = titleFont.getHeight();
		// A win also draws the message line in the title font; three stats rows and 2 pixels
		// follow.
		if (message != null) contentHeight *= 2;
		contentHeight += statsFont.getHeight() * 3 + 2;
		if (contentBottom + contentHeight > contentLimit)
		{
			contentBottom = contentLimit - contentHeight;
		}
	}
	
	public final synchronized void paint(Graphics g)
	{
		super.paint(g);
		
		g.setColor(0xFFFFFF);
		g.setFont(titleFont);
		
		int y = contentBottom + 1;
		int height = titleFont.getHeight();
		
		g.drawString(title, (display.getWidth() - titleFont.stringWidth(title)) / 2, y, Graphics.LEFT | Graphics.TOP);
		y += height;
		
		if (message != null)
		{
			g.drawString(message, (display.getWidth() - titleFont.stringWidth(message)) / 2, y, Graphics.LEFT | Graphics.TOP);
			y += height;
		}

		g.setFont(statsFont);
		height = statsFont.getHeight();
		// Centres the three stats rows between the end of the titles and contentLimit: with y 40,
		// limit 140 and rows 12 high, y becomes (40+140-36)/2 = 72, leaving 32 pixels above and 32
		// below.
		y = (y + contentLimit - 3 * height) / 2;
		int labelX = display.getWidth() / 2 - 2 * statsFont.getHeight() - statsFont.stringWidth("Losses");
		// Keep the labels clear of the left margin
		if (labelX < margin) labelX = margin + 2;
		int valueX = display.getWidth() / 2;
		// If the labels would reach the centre, values start 4 pixels after the width of "Losses"
		// instead.
		if (labelX + statsFont.stringWidth("Losses") >= valueX) valueX = labelX + statsFont.stringWidth("Losses") + 4;
		
		int wins = display.wins;
		int losses = display.losses;
		int total = wins + losses;
		
		// percent and fraction are assigned inside the Wins string and then reused for Losses.
		int percent = 0;
		int fraction = 0;
		
		g.drawString("Wins", labelX, y, Graphics.LEFT | Graphics.TOP);
		// The percentage is the integer percent plus a two-digit fraction from getPercentFraction.
		// For 2 wins out of 3, this gives 66 and 66, shown as "66.66%".
		g.drawString(total > 0 ? 
				Integer.toString(wins) + " (" + Integer.toString(
						percent = 100 * wins / total) + "." + 
						(ResultScreen.getPercentFraction(total, wins) < 10 ? "0" : "") +
						Integer.toString(fraction = ResultScreen.getPercentFraction(total, wins)) + "%)" :
							"0",
				valueX, y, Graphics.LEFT | Graphics.TOP);

		y += height;
		
		g.drawString("Losses", labelX, y, Graphics.LEFT | Graphics.TOP);
		// The loss share is the complement, so both lines add to 100.00%. With a nonzero fraction
		// it borrows one, so 2 wins of 3 show 66.66% and 1 loss shows 33.34%; with no fraction it
		// is 100 minus percent.
		g.drawString(total > 0 ? 
				Integer.toString(losses) + " (" + Integer.toString(
						fraction > 0 ? 99 - percent : 100 - percent) + "." + 
						((fraction > 0 ? 100 - fraction : 0) < 10 ? "0" : "") +
						Integer.toString(fraction > 0 ? 100 - fraction : 0) + "%)" :
							"0",
				valueX, y, Graphics.LEFT | Graphics.TOP);

		y += height;
		
		g.drawString("Total", labelX, y, Graphics.LEFT | Graphics.TOP);
		g.drawString(Integer.toString(total), valueX, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void handleCommand(int command)
	{
		if (System.currentTimeMillis() < deadline) return;
		
		// Commands not listed below are ignored.
		switch (command)
		{
			case 100:
				display.showDialogWithOptions(this, "Are you sure you want to clear statistics?", 101, 4096);
				break;
				
			case 101:
				// Setting this screen again redraws the zeroed counts before the settings are
				// saved.
				display.losses = display.wins = 0;
				display.setScreen(this);
				display.saveSettings(false);
				break;
				
			case 4096: // Back
				display.setScreen(parentScreen);
				break;
				
			case 4097: // Exit
				display.midlet.exitMIDlet();
				break;
				
			case 4098: // New game
				// With no valid seed check and difficulty at most 0, a help screen is shown
				// instead of a new game; otherwise the case falls through to 4100.
				if (display.seedCheck == 0 || GameView.powMod(display.seed) != display.seedCheck)
				{
					if (display.difficulty <= 0)
					{
						display.setScreen(new HelpScreen(display, this, 4));
						break;
					}
				}
				// Else continue processing command 4100
			case 4100: // Dismiss 
				display.setScreen(display.game);
				display.game.newGame(true);
				break;
		}
	}
	
	private static int getPercentFraction(int total, int v)
	{
		// Gives the two hundredths digits of v/total as a percent, truncated; total must be
		// positive, which paint checks first. For 2 of 3: 200 % 3 = 2, and 2*100/3 = 66.
		return 100 * v % total * 100 / total;
	}
}
