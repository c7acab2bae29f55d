/*
 * Drives the whole midlet through Phone, with key presses and menu choices, then checks the piles,
 * screens and counters in the view. The layout helper turns every pile and the stock into one
 * string, so deals can be compared across restarts and new games. Tests that must outlast an exit
 * start through startKeepingRecords, whose record stores live in files. startGameKeepingRecords
 * first deletes those files, giving a fresh install. Such a test exits and starts again, then
 * checks what the new start read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;
import static unnamed.Phone.digit;

import java.io.File;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import Calvenex.GameMidlet;

/** Starting, restarting and leaving the game; the deals, counts and choices that outlast a start. */
public class StartTest {

    /** Every pile's cards, top last, with a mark for the face-down ones; then the stock. */
    static String layout(CalvenexScreen game) {
        // Each card is written as its suit, a dot and its rank, with a leading ~ when face down.
        // Each pile ends with "| ", so two layouts are equal only if every pile holds the same
        // cards, in the same order and facing.
        StringBuilder s = new StringBuilder();
        for (Frame frame : game.frames) {
            for (Cell pile : frame.piles) {
                for (Card c = pile.head; c != null; c = c.nextCard) {
                    s.append(c.faceUp ? "" : "~").append(c.suit).append('.').append(c.rank).append(' ');
                }
                s.append("| ");
            }
        }
        // Stock cards get no facing mark.
        for (Card c = game.board.pile.head; c != null; c = c.nextCard) {
            s.append(c.suit).append('.').append(c.rank).append(' ');
        }
        return s.toString();
    }

    @Test
    public void showsTheUnregisteredNoticeThenDoneDealsTheGame() throws InterruptedException {
        Phone phone = Phone.start();
        // The first screen after start is the notice; its labels name the soft keys.
        SoftKeyPanel notice = (SoftKeyPanel) phone.screen();
        assertEquals("Register", notice.leftLabel);
        assertEquals("Done", notice.rightLabel);

        // The right soft key answers Done.
        phone.press(SOFT_RIGHT);
        phone.waitDealt();
        CalvenexScreen game = phone.game();
        // 24 stock cards plus the 28 counted below make 52.
        assertEquals(24, game.board.pile.size);
        int dealt = 0;
        for (Cell pile : game.frames[GameDataWriter.FOUNDATIONS].piles) {
            dealt += pile.size;
        }
        for (Cell pile : game.frames[GameDataWriter.TABLEAU].piles) {
            dealt += pile.size;
            for (Card c = pile.head; c != null; c = c.nextCard) {
                // Only the tail of each tableau pile may be face up.
                assertEquals(c == pile.tail, c.faceUp);
            }
        }
        assertEquals(28, dealt);
        // A fresh start uses difficulty 2.
        assertEquals(2, phone.view.difficulty);
        phone.exit();
    }

    @Test
    public void aCallDuringTheSplashKeepsOneLoaderAndItsNotice() throws Exception {
        // The call hides the view while the splash still loads, then the view is shown again.
        final Object before = MIDletBridge.getCurrentMIDlet();
        // Polls every 20 ms for a midlet other than the one current before this test. It waits
        // until that midlet's view is shown with no current screen, which is the loading splash.
        // It then covers the view with a form, waits until the view is hidden, and shows the view
        // again.
        Thread call = new Thread(() -> {
            try {
                while (true) {
                    Object m = MIDletBridge.getCurrentMIDlet();
                    GameView view = m != before && m instanceof GameMidlet ? ((GameMidlet) m).view : null;
                    if (view != null && view.isShown() && view.currentScreen == null) {
                        Display display = ((GameMidlet) m).getDisplay();
                        display.setCurrent(new Form("Call"));
                        while (view.isShown()) {
                            Thread.sleep(20);
                        }
                        display.setCurrent(view);
                        return;
                    }
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
            }
        });
        // As a daemon the thread cannot keep the JVM alive if the splash is never seen. join waits
        // at most 5 seconds.
        call.setDaemon(true);
        call.start();
        Phone phone = Phone.start();
        call.join(5000);
        Screen notice = phone.screen();
        assertTrue(notice instanceof SoftKeyPanel);
        // After 3 seconds the same notice is still current, so no second load replaced it.
        Thread.sleep(3000);
        assertSame(notice, phone.screen());
        phone.exit();
    }

    @Test
    public void anotherScreenSizeShowsTheIncompatibleDeviceForm() throws InterruptedException {
        // The other starts use 128 by 160; at 176 by 220 the midlet shows the incompatible-device
        // form and creates no view.
        Phone phone = Phone.start("memory", 176, 220);
        assertTrue(phone.midlet.getDisplay().getCurrent() instanceof IncompatibleDeviceForm);
        assertNull(phone.midlet.view);
        phone.midlet.exitMIDlet();
    }

    @Test
    public void restartGivesTheSameDeal() throws InterruptedException {
        Phone phone = Phone.startGame();
        String first = layout(phone.game());
        // Dealing once from the stock changes the layout first. An equal layout after Restart
        // therefore shows the deal was laid out again, not merely left as it was.
        phone.press(digit(1));
        phone.menu(1, 2);
        // The left soft key confirms the restart.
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
        // Removing the emulator's record directory makes this start a fresh install, with no saved
        // game, counts or trial state.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = startKeepingRecords();
        phone.press(SOFT_RIGHT);
        phone.waitDealt();
        return phone;
    }

    static void delete(File f) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because a directory must be empty before it can be deleted.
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
        // Six deals put 18 cards on the waste: a pile of 16 or more takes the long count.
        for (int i = 0; i < 6; i++) {
            phone.press(digit(1));
        }
        // Captured just before exit, so it is the state the exit saves.
        String played = layout(phone.game());
        phone.exit();

        phone = startKeepingRecords();
        // A start with a saved game goes straight to the game, with no notice first.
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
        // Cleared so the hand-laid position carries no recorded moves from the deal.
        phone.game().moveHistory.reset();
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 1; rank <= 13; rank++) {
                // Foundation piles are indexed by suit. Only suit 3 rank 13 goes to tableau pile 0
                // instead, so 51 cards lie on the foundations.
                Cell pile = suit == 3 && rank == 13 ? phone.pile(GameDataWriter.TABLEAU, 0) : phone.pile(GameDataWriter.FOUNDATIONS, suit);
                pile.addLast(phone.card(suit, rank));
            }
        }
        phone.exit();

        phone = startKeepingRecords();
        assertFalse(phone.game().isWon());
        // Moving that King from tableau pile 0 to the foundation completes the game. On a fresh
        // install the win count goes from 0 to 1.
        phone.press(PlayTest.tableauKey(0), PlayTest.FOUNDATION_KEY);
        assertTrue(phone.game().isWon());
        assertTrue(phone.screen() instanceof ResultScreen);
        assertEquals(1, phone.view.wins);
        phone.exit();
    }

    @Test
    public void aKeyThatThrowsShowsTheErrorFormWhoseExitEndsTheMidlet() throws InterruptedException {
        Phone phone = Phone.startGame();
        // With the cursor image gone, the next key makes the game throw a NullPointerException.
        // The image is restored in finally because the field is static and other tests still draw
        // the cursor.
        javax.microedition.lcdui.Image cursor = Solitaire.cursorImage;
        Solitaire.cursorImage = null;
        try {
            phone.press(Phone.RIGHT);
        } finally {
            Solitaire.cursorImage = cursor;
        }
        DisplayAccess access = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
        // The form is awaited rather than checked once, since it replaces the game only after the
        // key has been handled.
        phone.waitFor("the error form", () -> access.getCurrent() instanceof ErrorForm);
        Form form = (Form) access.getCurrent();
        assertEquals("Error!", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("java.lang.NullPointerException"));

        // The phone offers the form's commands and delivers one only to a registered listener.
        Command exit = ((CommandUI) access.getCurrentUI().getCommandsUI().elementAt(0)).getCommand();
        assertEquals("Exit", exit.getLabel());
        access.commandAction(exit, form);
        phone.waitEnded();
        // Once the midlet has ended, it holds no view.
        assertNull(phone.midlet.view);
    }

    @Test
    public void newGameAsksThenDealsAnotherAndCountsALoss() throws Exception {
        Phone phone = Phone.startGame();
        String first = layout(phone.game());
        // Menu 1, item 1 asks whether to start a new game. The right soft key declines, so the
        // deal and the loss count stay as they were.
        phone.menu(1, 1);
        assertEquals("Do You want to start new game?", phone.text());
        phone.press(SOFT_RIGHT);
        assertSame(phone.game(), phone.screen());
        assertEquals(first, layout(phone.game()));
        assertEquals(0, phone.view.losses);

        // Accepting deals a different layout and counts the abandoned game as one loss.
        phone.newGame();
        phone.waitDealt();
        assertNotEquals(first, layout(phone.game()));
        assertEquals(1, phone.view.losses);
        phone.exit();
    }

    @Test
    public void statisticsClearAsksThenZeroesAndSavesTheCounts() throws Exception {
        Phone phone = startGameKeepingRecords();
        // As if two games were won; the New game that follows counts a loss and saves both.
        phone.view.wins = 2;
        phone.newGame();
        phone.waitDealt();
        // Menu 1, item 3 opens statistics. There the left soft key asks to clear, and the right
        // one declines and returns to the same statistics screen with the counts unchanged.
        phone.menu(1, 3);
        ResultScreen statistics = (ResultScreen) phone.screen();
        phone.press(SOFT_LEFT);
        assertEquals("Are you sure you want to clear statistics?", phone.text());
        phone.press(SOFT_RIGHT);
        assertSame(statistics, phone.screen());
        assertEquals(2, phone.view.wins);
        assertEquals(1, phone.view.losses);

        // Clear, then confirm; both counts become 0 while the statistics screen stays.
        phone.press(SOFT_LEFT, SOFT_LEFT);
        assertSame(statistics, phone.screen());
        assertEquals(0, phone.view.wins);
        assertEquals(0, phone.view.losses);
        // The phone loses power: no save at exit, so the next start shows what Clear saved.
        phone.midlet.view = null;
        phone.exit();
        phone = startKeepingRecords();
        assertEquals(0, phone.view.wins);
        assertEquals(0, phone.view.losses);
        phone.exit();
    }

    @Test
    public void gameStyleLaysTheGameOutAgainAndLastsAcrossStarts() throws InterruptedException {
        Phone phone = startGameKeepingRecords();
        CalvenexScreen before = phone.game();
        String cards = layout(before);
        // Tableau pile 0's screen position, to show that hiding the game name moves the piles up.
        int top = phone.pile(GameDataWriter.TABLEAU, 0).screenY;
        // Game style: Change the first row, "Show game name", then Done.
        phone.menu(3, 1);
        phone.press(SOFT_LEFT, SOFT_RIGHT);
        assertTrue(phone.view.hideGameName);
        // The style change builds a new game screen yet keeps every card where it was.
        assertNotSame(before, phone.game());
        assertSame(phone.game(), phone.screen());
        assertEquals(cards, layout(phone.game()));
        assertTrue(phone.pile(GameDataWriter.TABLEAU, 0).screenY < top);
        phone.exit();

        phone = startKeepingRecords();
        assertTrue(phone.view.hideGameName);
        assertEquals(cards, layout(phone.game()));
        phone.exit();
    }

    /**
     * The top-left ARGB pixel, used as a cheap fingerprint to tell one loaded image from another.
     */
    static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    static void assertInUse(Phone phone, int back, int background) throws IOException {
        assertEquals(back, phone.view.backgroundIndex);
        // The card back in use must match the resource named by the chosen index, as must the
        // background below.
        assertEquals(pixel(Image.createImage("/image/back" + back + ".png")), pixel(Card.backImage));
        assertEquals(background, phone.view.backgroundStyle);
        assertEquals(pixel(Image.createImage("/image/background" + background + ".jpg")), pixel(phone.view.backgroundImage));
    }

    @Test
    public void chosenCardBackAndBackgroundAreUsedAndLastAcrossStarts() throws Exception {
        Phone phone = startGameKeepingRecords();
        // Card back: 4 columns from back 0, left wraps to 3, down to 7.
        phone.menu(3, 2);
        phone.press(LEFT, DOWN, FIRE);
        // Background: 3 columns from the gradient 0, up wraps to 6, right to 7.
        phone.menu(3, 3);
        phone.press(UP, RIGHT, FIRE);
        assertSame(phone.game(), phone.screen());
        // Both choices end at index 7.
        assertInUse(phone, 7, 7);
        phone.exit();

        phone = startKeepingRecords();
        assertInUse(phone, 7, 7);
        phone.exit();
    }

    @Test
    public void registerTakesDigitsAndRefusesACodeThatDoesNotMatch() throws Exception {
        Phone phone = Phone.startGame();
        // Menu, Register: its page offers Register and Buy.
        phone.press(SOFT_LEFT, digit(5));
        Screen page = phone.screen();
        // Buy asks the host to open the shop page; MicroEmulator answers false.
        phone.press(FIRE);
        assertSame(page, phone.screen());
        phone.press(SOFT_LEFT);
        RegistrationScreen registration = (RegistrationScreen) phone.screen();
        // The private digits array is read once, then inspected after the later presses.
        int[] digits = (int[]) Phone.field(registration, "digits");

        // 1 2 3, two steps left onto the 2, and C deletes it.
        phone.press(digit(1), digit(2), digit(3), LEFT, LEFT, 'C');
        // The 2 is gone, the 3 moved to its slot, and -1 marks the empty third slot.
        assertEquals(1, digits[0]);
        assertEquals(3, digits[1]);
        assertEquals(-1, digits[2]);
        phone.press(SOFT_LEFT);
        assertEquals("The Registration Code is incorrect, please check it once more.", phone.text());
        // FIRE dismisses the message and returns to the same registration screen.
        phone.press(FIRE);
        assertSame(registration, phone.screen());

        // The cursor stands on the 3: nine more digits fill all ten.
        for (int i = 0; i < 9; i++) {
            phone.press(digit(1));
        }
        assertEquals(1, digits[9]);
        phone.press(SOFT_LEFT);
        assertEquals("The Registration Code is incorrect, please check it once more.", phone.text());
        // Refused codes leave seed and seedCheck at 2.
        assertEquals(2, phone.view.seed);
        assertEquals(2, phone.view.seedCheck);
        phone.exit();
    }

    @Test
    public void aFreshInstallHasThreeDealsThenTheTrialExpires() throws Exception {
        Phone phone = startGameKeepingRecords();
        // The start already dealt game 1; these two New games make three deals.
        for (int deal = 2; deal <= 3; deal++) {
            phone.newGame();
            phone.waitDealt();
        }
        // A fourth New game shows the expiry notice instead of dealing.
        phone.newGame();
        SoftKeyPanel expired = (SoftKeyPanel) phone.screen();
        assertTrue(phone.text().startsWith("Trial period has expired."));
        assertEquals("Register", expired.leftLabel);
        assertEquals("Buy", expired.centerLabel);
        assertEquals("Exit", expired.rightLabel);
        // The right soft key here is Exit and ends the midlet.
        phone.press(SOFT_RIGHT);
        phone.waitEnded();

        // The expiry is stored, so the next start shows it again at once.
        phone = startKeepingRecords();
        assertTrue(phone.text().startsWith("Trial period has expired."));
        phone.exit();
        // The expired records are removed so later starts begin without them.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }
}
