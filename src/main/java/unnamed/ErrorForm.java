/*
 * Shows an error message in a form titled "Error!" whose one Exit command asks the midlet to exit;
 * the form listens for its own commands.
 */
package unnamed;

import Calvenex.GameMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class ErrorForm extends Form implements CommandListener {
	public GameMidlet midlet;
	private Command exitCommand = new Command("Exit", Command.BACK, 1);
	
	public ErrorForm(GameMidlet midlet, String errorMessage) {
		super("Error!");
		this.midlet = midlet;
		this.addCommand(this.exitCommand);
		this.setCommandListener(this);
		this.append(errorMessage);
	}
	
	/**
	 * Only the form's own Exit command is acted on; any other command is ignored.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == this.exitCommand) {
			midlet.exitMIDlet();
		}
	}
}
