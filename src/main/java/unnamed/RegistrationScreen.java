/*
 * Lets the user type a ten-digit code after a fixed 11-character prefix and checks it when Accept
 * is pressed. Digits sit in an array where -1 marks an empty slot. Key presses, onChange and
 * cursor moves keep the filled slots as an unbroken run from index 0, and paint relies on this
 * when it stops at the first empty slot. animate blinks the cursor underline. handleCommand checks
 * the code through GameView.powMod and, on success, passes both halves to setSeed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Registration screen functionality
 */
public final class RegistrationScreen extends SoftKeyPanel
{
	/**
	 * Entered digits 0 to 9 in order, with -1 meaning empty.
	 */
	private int[] digits = new int[10];
	private int digitWidth = Font.getDefaultFont().charWidth('8');
	
	/**
	 * Slot the next digit is written to; it never moves past the first empty slot.
	 */
	private int cursor = 0;
	/**
	 * Calls to animate left before the cursor toggles; it is reset to 5 whenever the cursor moves,
	 * so the cursor shows at once.
	 */
	private int blinkCounter = 5;
	private boolean cursorVisible = true;
	
	public Font inputFont = Font.getDefaultFont();
	public int marginX = 2;
	
	public RegistrationScreen(GameView argDisplay, Screen argParentScreen)
	{
		super(argDisplay, argParentScreen);
		centerAction = -1;
		leftLabel = "Accept";
		leftAction = 400;
		rightLabel = "Cancel";
		rightAction = 4096;
		
		// Prepare input array
		for (int i = 0; i < digits.length; i++) digits[i] = -1;
		
		int headerWidth = ((Displayable) display).getWidth() - 2 * margin - marginX;
		
		// Sizing uses a full-length line, with the prefix and all ten digits.
		String inputSample = "KLNDKEJAVA-0000000000";
		// If the input sample is too wide, use a smaller input font
		if (inputFont.stringWidth(inputSample) > headerWidth)
		{
			inputFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			int inputWidth;
			if ((inputWidth = inputFont.stringWidth(inputSample)) > headerWidth)
			{
				// If even the small input string is too wide, center it and drop the margin
				marginX = (inputWidth < ((Displayable) display).getWidth() ? (((Displayable) display).getWidth() - inputWidth) / 2 : 0);
				margin = 0;
			}
		}
	}
	
	public final synchronized void paint(Graphics g)
	{
		super.paint(g);
		
		final int headerWidth = ((Displayable) display).getWidth() - 2 * margin - marginX;
		
		Font mainFont = Font.getDefaultFont();
		if (mainFont.stringWidth("Enter register code:") > headerWidth)
		{
			mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		
		g.setFont(mainFont);
		g.setColor(0xFFFFFF);

		int y = contentBottom + 2;
		int x = margin + marginX;
		
		g.drawString("Enter register code:", x, y, Graphics.LEFT | Graphics.TOP);
		y += 2 + mainFont.getHeight();
		
		Font inputFont = this.inputFont;
		g.setFont(this.inputFont);
		
		String registrationCode = "KLNDKEJAVA-";
		// Appends digits up to the first empty slot, which the unbroken run makes equal to all
		// entered digits.
		for (int i = 0; i < digits.length && digits[i] >= 0; i++)
		{
			registrationCode += (char)('0' + digits[i]);
		}
		g.drawString(registrationCode, x, y, Graphics.LEFT | Graphics.TOP);

		g.setColor(0xA0A0A0);
		g.setStrokeStyle(Graphics.DOTTED);
		y += inputFont.getHeight();
		g.drawLine(x, y, ((Displayable) display).getWidth() - margin - marginX, y);
		
		g.setStrokeStyle(Graphics.SOLID);

		if (cursorVisible)
		{
			g.setColor(0xFFFFFF);
			// Places the cursor after the 11 prefix characters plus the digits before it, so
			// cursor 3 measures the prefix plus "123". The underline is two pixels thick and one
			// digit wide, drawn over the dotted line.
			int cursorX = x + inputFont.stringWidth(registrationCode.substring(0, 11 + cursor));
			g.drawLine(cursorX, y, cursorX + digitWidth - 1, y);
			g.drawLine(cursorX, y - 1, cursorX + digitWidth - 1, y - 1);
		}
	}
	
	public final synchronized void animate()
	{
		// Six calls pass between toggles (5 down to -1), and a call that toggles repaints and
		// skips super.animate.
		blinkCounter--;
		if (blinkCounter < 0)
		{
			cursorVisible = !cursorVisible;
			blinkCounter = 5;
			display.repaintScreen();
			return;
		}
		super.animate();
	}
	
	// Key press processing
	public final void onKeyAction(int action)
	{
		switch (action)
		{
			case Canvas.KEY_NUM0: digits[cursor] = 0; break;
			case Canvas.KEY_NUM1: digits[cursor] = 1; break;
			case Canvas.KEY_NUM2: digits[cursor] = 2; break;
			case Canvas.KEY_NUM3: digits[cursor] = 3; break;
			case Canvas.KEY_NUM4: digits[cursor] = 4; break;
			case Canvas.KEY_NUM5: digits[cursor] = 5; break;
			case Canvas.KEY_NUM6: digits[cursor] = 6; break;
			case Canvas.KEY_NUM7: digits[cursor] = 7; break;
			case Canvas.KEY_NUM8: digits[cursor] = 8; break;
			case Canvas.KEY_NUM9: digits[cursor] = 9; break;
			// Keys other than digits leave the screen untouched.
			default: return;
		}
		// On the last slot the cursor stays put, so a further digit overwrites it.
		if (cursor < digits.length - 1)
		{
			cursor++;
			blinkCounter = 5;
			cursorVisible = true;
		}
		display.repaintScreen();
	}
	
	public final void onChange()
	{
		// On an empty slot this acts as backspace: it steps back and clears the previous digit,
		// and does nothing at slot 0. On a filled slot it deletes that digit and shifts later ones
		// left, so 1,2,3 with cursor 1 becomes 1,3.
		if (digits[cursor] == -1)
		{
			if (cursor == 0) return;
			digits[--cursor] = -1;
		}
		else
		{
			for (int i = cursor + 1; i < digits.length; i++)
				digits[i-1] = digits[i];
			digits[digits.length - 1] = -1;
		}
		
		display.repaintScreen();
	}
	
	// Default cursor move processing
	public final void moveLeft()
	{
		if (cursor > 0)
		{
			cursor--;
			blinkCounter = 5;
			cursorVisible = true;
			display.repaintScreen();
		}
	}

	public final void moveRight()
	{
		// Requiring a filled current slot keeps the cursor from moving beyond the first empty
		// slot.
		if (cursor < digits.length - 1 && digits[cursor] >= 0)
		{
			cursor++;
			blinkCounter = 5;
			cursorVisible = true;
			display.repaintScreen();
		}
	}
	
	// Command processing
	public final void handleCommand(int command)
	{
		switch (command)
		{
			case 400:
				// Read and check registration code
				int sum = 0;
				int prod = 0;
				boolean valid = true;
				for (int i = 0; i < 5; i++)
				{
					if (digits[i] < 0)
					{
						valid = false;
						break;
					}
					sum = sum * 10 + digits[i];
				}
				if (valid)
				{
					for (int i = 5; i < digits.length; i++)
					{
						if (digits[i] < 0)
						{
							valid = false;
							break;
						}
						prod = prod * 10 + digits[i];
					}
				}
				sum %= 62749;
				
				// The code is accepted only when all ten digits are present, the reduced first
				// part is nonzero and it equals GameView.powMod of the second part.
				if (valid && sum != 0 && GameView.powMod(prod) == sum)
				{
					display.setSeed(prod, sum);
					display.setScreen(new HelpScreen(
							display,
							parentScreen,
							"You have successfully registered the game!\n" +
							"Thank you for registering!",
							4100));
				}
				else
				{
					display.showDialog(
							this, 
							"The Registration Code is incorrect, please check it once more.");
				}
				break;
				
			default:
				// Other commands, including Cancel's 4096, go to the panel's default handling.
				super.handleCommand(command);
		}
	}
}
