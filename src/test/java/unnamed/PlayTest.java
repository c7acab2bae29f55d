/*
 * Drives the game screen through Phone's key presses on a fixed deal, one fresh start per test.
 * The tests cover the stock and waste, moves by number keys and by joystick, undo, autoplay,
 * Collect all, bookmarks, Available moves and the help pages. Each test checks pile sizes and top
 * cards, since the known deal fixes which moves are legal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.UP;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.GameDataWriter.CLUBS;
import static unnamed.GameDataWriter.DIAMONDS;
import static unnamed.GameDataWriter.FOUNDATIONS;
import static unnamed.GameDataWriter.HEARTS;
import static unnamed.GameDataWriter.SPADES;
import static unnamed.GameDataWriter.TABLEAU;
import static unnamed.GameDataWriter.WASTE;
import static unnamed.GameDataWriter.card;
import static unnamed.Phone.digit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game screen's jobs, on a deal of the test's own. */
public class PlayTest {
    // Keys: 1 the stock, 2 the waste, 3 to 9 the tableau piles, 0 the foundations.
    static final int STOCK_KEY = digit(1), FOUNDATION_KEY = digit(0);

    Phone phone;

    @Before
    public void dealOwnGame() throws InterruptedException {
        // startGame closes the first notice and waits for a shuffled deal; deal then restarts on
        // the fixed deck below.
        phone = Phone.startGame();
        // Tableau tops 9H, 10S, 9C, 8D, KS, 8C, JD; the stock turns up QC QD 3C, then QH 4H AS.
        phone.deal(new int[] {card(HEARTS, 9), card(SPADES, 10), card(CLUBS, 9), card(DIAMONDS, 8),
            card(SPADES, 13), card(CLUBS, 8), card(DIAMONDS, 11)},
            card(CLUBS, 12), card(DIAMONDS, 12), card(CLUBS, 3), card(HEARTS, 12), card(HEARTS, 4), card(SPADES, 1));
    }

    @After
    public void exit() throws InterruptedException {
        phone.exit();
    }

    /**
     * Pile 0 maps to key 3 and pile 6 to key 9.
     */
    static int tableauKey(int pile) {
        return digit(pile + 3);
    }

    Cell tableau(int pile) {
        return phone.pile(TABLEAU, pile);
    }

    /**
     * Also used by DemoTest; a face-down top fails even when its suit and rank match.
     */
    static void assertTop(Cell pile, int suit, int rank) {
        assertEquals(rank, pile.tail.rank);
        assertEquals(suit, pile.tail.suit);
        assertTrue(pile.tail.faceUp);
    }

    @Test
    public void stockDealsThreeAndTakesTheWasteBackWhenEmpty() {
        Cell waste = phone.pile(WASTE, 0);
        FrameBlock stock = phone.game().board;
        phone.press(STOCK_KEY);
        // 24 cards are left after the tableau takes 28, so one deal leaves 21, and the 3 of clubs,
        // dealt last, lies on top.
        assertEquals(21, stock.pile.size);
        assertEquals(3, waste.size);
        assertTop(waste, CLUBS, 3);
        // Seven more deals of 3 use up the other 21; autoplay may take cards off the waste
        // meanwhile, so its size is read rather than assumed.
        for (int i = 0; i < 7; i++) {
            phone.press(STOCK_KEY);
        }
        assertEquals(0, stock.pile.size);
        int onWaste = waste.size;
        // A press on the empty stock turns the whole waste back into the stock face down, and the
        // next press deals 3 from it again.
        phone.press(STOCK_KEY);
        assertEquals(0, waste.size);
        assertEquals(onWaste, stock.pile.size);
        for (Card c = stock.pile.head; c != null; c = c.nextCard) {
            assertFalse(c.faceUp);
        }
        phone.press(STOCK_KEY);
        assertEquals(onWaste - 3, stock.pile.size);
    }

    @Test
    public void numberKeysMoveALegalCardAndRefuseAnIllegalOne() {
        // The 9 of hearts is pile 0's only card, so moving it onto the 10 of spades empties pile
        // 0.
        phone.press(tableauKey(0), tableauKey(1));
        assertEquals(0, tableau(0).size);
        assertTop(tableau(1), HEARTS, 9);

        // The 9 of clubs cannot go onto the 9 of hearts, so both piles stay as they were.
        phone.press(tableauKey(2), tableauKey(1));
        assertEquals(3, tableau(2).size);
        assertTop(tableau(2), CLUBS, 9);
        assertTop(tableau(1), HEARTS, 9);

        // The waste takes no card: the selection on the built pile ends and nothing moves.
        phone.press(tableauKey(1), digit(2));
        assertFalse(tableau(1).tail.highlighted);
        assertEquals(0, phone.pile(WASTE, 0).size);
    }

    @Test
    public void aRunMovesOntoATableauPileAndUncoversTheCardBelow() {
        // Pile 1 holds its 2 dealt cards plus the 9 of hearts and the 8 of clubs.
        phone.press(tableauKey(0), tableauKey(1), tableauKey(5), tableauKey(1));
        assertEquals(4, tableau(1).size);
        // The 3-card run from the 10 of spades goes onto the Jack of diamonds: pile 6 grows from 7
        // to 10 with the 10 at index 7, and pile 1 turns up its last card.
        phone.press(tableauKey(1), tableauKey(6));
        assertEquals(1, tableau(1).size);
        assertTrue(tableau(1).tail.faceUp);
        assertEquals(10, tableau(6).size);
        assertTop(tableau(6), CLUBS, 8);
        assertEquals(10, tableau(6).cardAt(7).rank);
    }

    @Test
    public void joystickAndFireMoveACard() {
        // After the deal the cursor stands on the first pile that has a move: tableau pile 0.
        assertSame(tableau(0), phone.game().cursorPile);
        // Fire picks up pile 0, Right takes the cursor to pile 1 and Fire drops the 9 of hearts
        // there.
        phone.press(FIRE, RIGHT, FIRE);
        assertEquals(0, tableau(0).size);
        assertTop(tableau(1), HEARTS, 9);
    }

    @Test
    public void undoTakesBackTheLastMove() {
        phone.press(tableauKey(0), tableauKey(1));
        // Soft right is Undo here and puts the 9 of hearts back on pile 0.
        phone.press(SOFT_RIGHT);
        assertEquals(1, tableau(0).size);
        assertTop(tableau(0), HEARTS, 9);
        assertEquals(2, tableau(1).size);
        assertTop(tableau(1), SPADES, 10);
    }

    @Test
    public void autoplayMovesAnAceToAFoundation() {
        // The second deal turns up the Ace of spades last; autoplay moves it to foundation 0,
        // uncovering the 4 of hearts.
        phone.press(STOCK_KEY, STOCK_KEY);
        assertTop(phone.pile(FOUNDATIONS, 0), SPADES, 1);
        assertTop(phone.pile(WASTE, 0), HEARTS, 4);
    }

    @Test
    public void collectAllMovesWhatAutoplayLeft() {
        // Options menu, Game style: row 3 is Autoplay; Change, then Done.
        phone.menu(3, 1);
        phone.press(DOWN, DOWN, SOFT_LEFT, SOFT_RIGHT);
        assertFalse(phone.view.autoplay);
        phone.press(STOCK_KEY, STOCK_KEY);
        // With autoplay off the Ace of spades stays on top of the waste.
        assertTop(phone.pile(WASTE, 0), SPADES, 1);

        // Game menu, row 1 moves the Ace that autoplay would have moved, and the game screen stays
        // shown.
        phone.menu(2, 1);
        assertSame(phone.game(), phone.screen());
        assertTop(phone.pile(FOUNDATIONS, 0), SPADES, 1);
        assertTop(phone.pile(WASTE, 0), HEARTS, 4);
    }

    @Test
    public void backToBookmarkUndoesEveryMoveSinceTheBookmark() {
        phone.press(STOCK_KEY);
        phone.menu(2, 2);
        // After the bookmark the 9 of hearts goes onto the 10 of spades and the 8 of diamonds onto
        // the 9 of clubs.
        phone.press(tableauKey(0), tableauKey(1), tableauKey(3), tableauKey(2));
        assertEquals(4, tableau(2).size);
        // Going back restores the dealt sizes 1 to 4, but the waste keeps the 3 cards dealt before
        // the bookmark.
        phone.menu(2, 3);
        assertEquals(1, tableau(0).size);
        assertEquals(2, tableau(1).size);
        assertEquals(3, tableau(2).size);
        assertEquals(4, tableau(3).size);
        assertEquals(3, phone.pile(WASTE, 0).size);
    }

    @Test
    public void availableMovesMarksTheCardsThatCanMove() {
        // Help menu, row 4: Available moves.
        phone.menu(4, 4);
        CalvenexScreen game = phone.game();
        assertSame(game, phone.screen());
        assertEquals("Available Moves", game.title);
        // Piles 0 and 3 have moves (9 of hearts to 10 of spades, 8 of diamonds to 9 of clubs),
        // while the King of spades on pile 4 has nowhere to go.
        assertTrue(tableau(0).tail.highlighted);
        assertTrue(tableau(3).tail.highlighted);
        assertFalse(tableau(4).tail.highlighted);
        // Soft right ends the marking and restores the usual title.
        phone.press(SOFT_RIGHT);
        assertEquals("Calvenex", game.title);
        assertFalse(tableau(0).tail.highlighted);
    }

    @Test
    public void helpPagesOpenOverTheGameScrollAndCloseWithDone() throws Exception {
        // Help menu rows: 1 Rules and 3 Card moving are longer than the screen, 5 About is not.
        int[] rows = {1, 3, 5};
        // Lines Down scrolls on each page: one on a page longer than the screen, none on the About
        // page.
        int[] scrolled = {1, 1, 0};
        for (int i = 0; i < rows.length; i++) {
            phone.menu(4, rows[i]);
            HelpScreen page = (HelpScreen) phone.screen();
            assertSame(phone.game(), page.parentScreen);
            phone.press(DOWN);
            assertEquals(scrolled[i], Phone.field(page, "firstLine"));
            phone.press(UP);
            assertEquals(0, Phone.field(page, "firstLine"));
            // Fire closes the page back to the game, so the loop can open the next row from there.
            phone.press(FIRE);
            assertSame(phone.game(), phone.screen());
        }
    }
}
