package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.digit;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** Starting, restarting and leaving the game. */
public class StartTest {

    /** Every pile's cards, top last, with a mark for the face-down ones; then the stock. */
    static String layout(CalvenexScreen game) {
        StringBuilder s = new StringBuilder();
        for (Frame frame : game.columns) {
            for (Cell pile : frame.blocks) {
                for (Card c = pile.head; c != null; c = c.nextCard) {
                    s.append(c.faceUp ? "" : "~").append(c.suit).append('.').append(c.rank).append(' ');
                }
                s.append("| ");
            }
        }
        for (Card c = game.board.cellList.head; c != null; c = c.nextCard) {
            s.append(c.suit).append('.').append(c.rank).append(' ');
        }
        return s.toString();
    }

    @Test
    public void showsTheUnregisteredNoticeThenDoneDealsTheGame() throws InterruptedException {
        Phone phone = Phone.start();
        SoftKeyPanel notice = (SoftKeyPanel) phone.screen();
        assertEquals("Register", notice.leftLabel);
        assertEquals("Done", notice.rightLabel);

        phone.press(SOFT_RIGHT);
        phone.waitDealt();
        CalvenexScreen game = phone.game();
        assertEquals(24, game.board.cellList.size);
        int dealt = 0;
        for (Cell pile : game.columns[GameDataWriter.FOUNDATIONS].blocks) {
            dealt += pile.size;
        }
        for (Cell pile : game.columns[GameDataWriter.TABLEAU].blocks) {
            dealt += pile.size;
            for (Card c = pile.head; c != null; c = c.nextCard) {
                assertEquals(c == pile.tail, c.faceUp);
            }
        }
        assertEquals(28, dealt);
        assertEquals(2, phone.view.difficulty);
        phone.exit();
    }

    @Test
    public void anotherScreenSizeShowsTheIncompatibleDeviceForm() throws InterruptedException {
        Phone phone = Phone.start("memory", 176, 220);
        assertTrue(phone.midlet.getDisplay().getCurrent() instanceof IncompatibleDeviceForm);
        assertNull(phone.midlet.game);
        phone.midlet.exitMIDlet();
    }

    @Test
    public void restartGivesTheSameDeal() throws InterruptedException {
        Phone phone = Phone.startGame();
        String first = layout(phone.game());
        phone.press(digit(1));
        phone.menu(1, 2);
        phone.press(Phone.SOFT_LEFT);
        phone.waitDealt();
        assertEquals(first, layout(phone.game()));
        phone.exit();
    }

    /** Record stores kept in files under user.home, which the build points at target/. */
    static Phone startKeepingRecords() throws InterruptedException {
        return Phone.start("file", 128, 160);
    }

    /** A fresh install whose record stores outlive its exit, with its game dealt. */
    static Phone startGameKeepingRecords() throws InterruptedException {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = startKeepingRecords();
        phone.press(SOFT_RIGHT);
        phone.waitDealt();
        return phone;
    }

    static void delete(File f) {
        File[] inside = f.listFiles();
        if (inside != null) {
            for (File g : inside) {
                delete(g);
            }
        }
        f.delete();
    }

    @Test
    public void exitSavesTheGameAndANewStartRestoresIt() throws InterruptedException {
        Phone phone = startGameKeepingRecords();
        phone.press(digit(1));
        String played = layout(phone.game());
        phone.exit();

        phone = startKeepingRecords();
        assertSame(phone.game(), phone.screen());
        assertEquals(played, layout(phone.game()));
        assertEquals(2, phone.view.difficulty);
        phone.exit();
    }

    @Test
    public void theWinningMoveIsDetectedAndCounted() throws InterruptedException {
        Phone phone = startGameKeepingRecords();
        // Every card on the foundations but the King of diamonds, which lies on tableau pile 0:
        // the program saves this game at exit.
        phone.clearTable();
        phone.game().moveHistory.reset();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) {
                Cell pile = suit == 3 && rank == 13 ? phone.pile(GameDataWriter.TABLEAU, 0) : phone.pile(GameDataWriter.FOUNDATIONS, suit);
                pile.addLast(phone.card(suit, rank));
            }
        }
        phone.exit();

        phone = startKeepingRecords();
        assertFalse(phone.game().isWon());
        phone.press(PlayTest.tableauKey(0), PlayTest.FOUNDATION_KEY);
        assertTrue(phone.game().isWon());
        assertTrue(phone.screen() instanceof ResultScreen);
        assertEquals(1, phone.view.wins);
        phone.exit();
    }

    @Test
    public void aKeyThatThrowsShowsTheErrorFormWhoseExitEndsTheMidlet() throws InterruptedException {
        Phone phone = Phone.startGame();
        MIDlet midlet = phone.midlet;
        javax.microedition.lcdui.Image cursor = Solitaire.tileImage;
        Solitaire.tileImage = null;
        try {
            phone.press(Phone.RIGHT);
        } finally {
            Solitaire.tileImage = cursor;
        }
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        phone.waitFor("the error form", () -> access.getCurrent() instanceof ErrorForm);
        Form form = (Form) access.getCurrent();
        assertEquals("Error!", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("java.lang.NullPointerException"));

        // The phone offers the form's commands and delivers one only to a registered listener.
        Command exit = ((CommandUI) access.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals("Exit", exit.getLabel());
        access.commandAction(exit, form);
        phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNull(phone.midlet.game);
    }
}
