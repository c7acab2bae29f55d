/*
 * Runs the game as a MIDlet: startApp builds one GameView and shows it only on a screen 128 pixels
 * wide and 140 to 160 high, otherwise an incompatibility form. Pausing, destroying or exiting
 * saves the view's settings and drops it, so the next startApp builds a new view.
 */
package Calvenex;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;
import unnamed.IncompatibleDeviceForm;

public class GameMidlet extends MIDlet
{
	public GameView view = null;

	public Display getDisplay()
	{
		return Display.getDisplay(this);
	}

	public void exitMIDlet()
	{
		if (view != null)
		{
			view.saveSettings(true);
			view = null;
		}
		getDisplay().setCurrent(null);
		notifyDestroyed();
	}

	public void startApp()
	{
		int width = 0, height = 0;
		try
		{
			// Ensure that we already have a game
			if (view == null) view = new GameView(this);

			width = view.getWidth();
			height = view.getHeight();

			// Check if the screen has acceptable dimensions
			if (width != 128 || (height > 160 || height < 140))
			{
				getDisplay().setCurrent(new IncompatibleDeviceForm(this, width, height));
			}
			else
			{
				getDisplay().setCurrent(view);
			}
		}
		catch (IOException e)
		{
			// If the try block throws IOException, the MIDlet ends instead of showing any screen.
			view = null;
			notifyDestroyed();
		}
	}

	public void pauseApp()
	{
		if (view != null)
		{
			view.saveSettings(true);
			getDisplay().setCurrent(null);
			view = null;
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (view != null)
		{
			view.saveSettings(true);
			getDisplay().setCurrent(null);
			view = null;
		}
	}
}
