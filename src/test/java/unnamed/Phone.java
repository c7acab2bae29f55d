package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Calvenex.GameMidlet;

/**
 * Starts the real GameMidlet in MicroEmulator, in this JVM, and presses its keys through
 * GameView.keyPressed as the phone does.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final GameMidlet midlet;
    final GameView view;

    private Phone(GameMidlet midlet) {
        this.midlet = midlet;
        this.view = midlet.view;
    }

    /** A fresh install (record stores in memory) on a 128x160 screen, at its first screen. */
    static Phone start() throws InterruptedException {
        return start("memory", 128, 160);
    }

    /** rms is "memory", or "file" to keep the record stores of earlier starts. */
    static Phone start(String rms, int width, int height) throws InterruptedException {
        // Remembered so that a MIDlet left from an earlier start is not taken for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        final String[] args = {"--usesystemclassloader", "--quiet", "--rms", rms,
            "--resizableDevice", Integer.toString(width), Integer.toString(height), "Calvenex.GameMidlet"};
        // Headless.main runs on its own thread so that this one can poll for the MIDlet.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }).start();
        // Polls every 50 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != before && m instanceof GameMidlet) {
                GameMidlet midlet = (GameMidlet) m;
                // On an incompatible device no view is built. The phone is returned anyway, with
                // the form on display.
                if (midlet.view == null && midlet.getDisplay().getCurrent() instanceof IncompatibleDeviceForm) {
                    return new Phone(midlet);
                }
                if (midlet.view != null && midlet.view.currentScreen != null) {
                    // setScreen holds the view until the screen has set its keys.
                    synchronized (midlet.view) {
                        return new Phone(midlet);
                    }
                }
            }
        }
        throw new AssertionError("GameMidlet did not start");
    }

    /** Starts fresh, closes the unregistered notice with Done and waits for the deal. */
    static Phone startGame() throws InterruptedException {
        Phone phone = start();
        // The notice's Done is the right soft key.
        phone.press(SOFT_RIGHT);
        phone.waitDealt();
        return phone;
    }

    CalvenexScreen game() {
        return view.game;
    }

    Screen screen() {
        return view.currentScreen;
    }

    void press(int... keys) {
        for (int key : keys) {
            // Keys go straight to keyPressed on the calling thread, one after another.
            view.keyPressed(key);
        }
    }

    static int digit(int n) {
        // MIDP numbers KEY_NUM0 to KEY_NUM9 consecutively, so digit(7) is the 7 key.
        return Canvas.KEY_NUM0 + n;
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits 30 seconds at most, checking every 20 ms. The assertion names what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void waitDealt() throws InterruptedException {
        waitFor("the deal", () -> !game().dealing);
        // The timer's last animate step, which ends the turn, holds the game screen.
        synchronized (game()) {
            // A shuffled deal with no move at all ends in "No moves left"; No keeps it.
            if (screen() != game()) {
                press(SOFT_RIGHT);
            }
        }
    }

    /** Menu, a submenu row and an entry row, as the numbered menus take them. */
    void menu(int submenu, int entry) {
        // The left soft key opens the menu.
        press(SOFT_LEFT, digit(submenu), digit(entry));
    }

    /** Game menu, New game, then Yes. */
    void newGame() {
        menu(1, 1);
        // The left soft key answers Yes.
        press(SOFT_LEFT);
    }

    /** A private field of a screen, as the screen shows it. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared by the runtime class itself, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The text of the page or dialog on screen, its wrapped lines joined by spaces. */
    String text() throws ReflectiveOperationException {
        StringBuilder text = new StringBuilder();
        for (String line : (String[]) field(screen(), "lines")) {
            if (line != null) {
                text.append(text.length() > 0 ? " " : "").append(line);
            }
        }
        return text.toString();
    }

    /**
     * Restarts with a deal of its own: tableau pile p gets tops[p] face up, the stock's top cards
     * are stockTop (first dealt first), and the other cards fill in from King down to Ace, so the
     * Aces lie at the bottom of the stock.
     */
    void deal(int[] tops, int... stockTop) throws InterruptedException {
        int[] deck = GameDataWriter.deck(tops, stockTop);
        // The game's own deck array is overwritten in place. Card codes reach 61, so they fit in a
        // byte.
        byte[] order = game().board.deck;
        for (int i = 0; i < order.length; i++) {
            order[i] = (byte) deck[i];
        }
        // Game menu, row 2, then Yes: deals again from the overwritten order.
        menu(1, 2);
        press(SOFT_LEFT);
        waitDealt();
    }

    Cell pile(int frame, int index) {
        return game().frames[frame].piles[index];
    }

    /** Empties every pile and the stock, for piles laid by hand. */
    void clearTable() {
        for (Cell pile : game().allPiles) {
            pile.clear();
        }
        game().board.pile.clear();
    }

    /** The card of that suit and rank, turned face up. */
    Card card(int suit, int rank) {
        // Cards lie by rank, then suit: the Ace of spades is 0 and the King of diamonds 51.
        Card c = game().board.cards[(rank - 1) * 4 + suit];
        c.faceUp = true;
        return c;
    }

    /** Waits until the phone has ended this MIDlet and shows its launcher. */
    void waitEnded() throws InterruptedException {
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    void exit() throws InterruptedException {
        midlet.exitMIDlet();
        Thread.sleep(200);
    }
}
