/*
 * Shows a warning form when the game cannot run on the device. It clears the MIDlet's game view,
 * shows a message with a web link and the screen size, and handles its own commands. Exit ends the
 * MIDlet, and "Go to" asks the platform to open the same link.
 */
package unnamed;

import Calvenex.GameMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/*
 * Restricted device alert form. */
public final class IncompatibleDeviceForm extends Form implements CommandListener {

    /* Form commands. */
    private Command exitCommand = new Command("Exit", Command.BACK, 1);
    private Command webCommand = new Command("Go to", Command.ITEM, 1);

    /* Reference to parent MIDlet. */
    public GameMidlet midlet;

    /* Complete creation of incompatible device form. */
    public IncompatibleDeviceForm(GameMidlet parent, int width, int height) {
        super("Warning!");
        // The reference is stored before any command can arrive, because commandAction uses it for
        // both actions.
        midlet = parent;

        // Dispose game instance.
        midlet.view = null;

        // Add commands and listener.
        addCommand(exitCommand);
        addCommand(webCommand);
        setCommandListener(this);

        // Append message string.
        append(new StringItem("This program is incompatible with your device. To get a compatible program version, plese visit:", "http://www.vendor.example", Item.HYPERLINK));

        // Append description of device screen resolution.
        StringItem info = new StringItem("", "Screen resolution of your device is " + Integer.toString(width) + "x" + Integer.toString(height) + ".");
        // Starts the resolution text on a new line below the hyperlink item.
        info.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
        append(info);
    }

    /* Perform command action. */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == exitCommand) {
            midlet.exitMIDlet();
        }
        else if (cmd == webCommand) {
            try {
                // If the platform cannot open the link, the ConnectionNotFoundException is caught
                // and the form stays on screen.
                midlet.platformRequest("http://www.vendor.example");
            }
            catch (ConnectionNotFoundException e) {
            }
        }
    }
}
