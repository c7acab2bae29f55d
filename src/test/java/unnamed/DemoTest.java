/*
 * Plays the demo from the Help menu on a fresh game and checks the table the script leaves behind.
 * It also checks that leaving the demo returns to the same game screen with its layout unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDataWriter.CLUBS;
import static unnamed.GameDataWriter.DIAMONDS;
import static unnamed.GameDataWriter.FOUNDATIONS;
import static unnamed.GameDataWriter.HEARTS;
import static unnamed.GameDataWriter.SPADES;
import static unnamed.GameDataWriter.TABLEAU;
import static unnamed.GameDataWriter.WASTE;
import static unnamed.GameDataWriter.card;
import static unnamed.PlayTest.assertTop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Help menu, Show demo: the script of the data file's secondary stream. */
public class DemoTest {
    Phone phone;
    String game;
    CalvenexDemoScreen demo;

    @Before
    public void showDemo() throws InterruptedException {
        phone = Phone.startGame();
        game = StartTest.layout(phone.game());
        phone.menu(4, 2);
        demo = (CalvenexDemoScreen) phone.screen();
    }

    @After
    public void exit() throws InterruptedException {
        phone.exit();
    }

    Cell pile(int frame, int index) {
        return demo.frames[frame].piles[index];
    }

    @Test
    public void theScriptPlaysToTheEnd() throws Exception {
        // The stock deal is the script's last action before END, so three cards on the waste mean
        // every move has played.
        phone.waitFor("the stock deal", () -> pile(WASTE, 0).size == 3);
        synchronized (demo) {
            assertEquals("The demo is completed.", Phone.field(demo, "message"));
        }
        assertTop(pile(FOUNDATIONS, 0), HEARTS, 1);
        Cell run = pile(TABLEAU, 4);
        // Tableau pile 4 was dealt 5 cards with the Jack of diamonds on top; the 3-card run from
        // the 10 of spades lands above it, making 8, with the Jack at index 4 and the 10 at 5.
        assertEquals(8, run.size);
        assertTop(run, CLUBS, 8);
        assertEquals(card(SPADES, 10), nameOf(run.cardAt(5)));
        assertEquals(card(DIAMONDS, 11), nameOf(run.cardAt(4)));
        for (int p = 0; p < 4; p++) {
            assertTrue(pile(TABLEAU, p).size == 0 || pile(TABLEAU, p).tail.faceUp);
        }
        // Pile 0 held only the Ace, and pile 1 keeps the one card dealt below the 10 of spades.
        assertEquals(0, pile(TABLEAU, 0).size);
        assertEquals(1, pile(TABLEAU, 1).size);
        // 52 cards less the 28 dealt to the tableau leaves 24, and the stock deal takes 3.
        assertEquals(21, demo.board.pile.size);
    }

    /**
     * Packs suit and rank as GameDataWriter.card does, e.g. the 10 of spades is 0 << 4 | 10 = 10,
     * so cards compare with the script's numbers.
     */
    static int nameOf(Card c) {
        return c.suit << 4 | c.rank;
    }

    @Test
    public void backLeavesTheDemoAndReturnsToTheGameUnchanged() throws InterruptedException {
        phone.waitFor("the first move", () -> pile(FOUNDATIONS, 0).size == 1);
        phone.press(Phone.SOFT_RIGHT);
        assertSame(phone.game(), phone.screen());
        // The layout string taken before the demo must match, so the demo played on its own piles.
        assertEquals(game, StartTest.layout(phone.game()));
    }
}
