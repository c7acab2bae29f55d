/*
 * Checks which moves the engine allows by laying cards by hand and asking the piles directly. One
 * Phone is started for the whole class, and the table is cleared before each test. Each test
 * builds its piles with lay and asks takes or canTake whether a move is legal. One test instead
 * presses keys and checks the board and the screen that result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDataWriter.CLUBS;
import static unnamed.GameDataWriter.DIAMONDS;
import static unnamed.GameDataWriter.FOUNDATIONS;
import static unnamed.GameDataWriter.HEARTS;
import static unnamed.GameDataWriter.SPADES;
import static unnamed.GameDataWriter.TABLEAU;
import static unnamed.GameDataWriter.WASTE;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Calvenex rules that the data file gives the engine, checked on piles laid by hand. */
public class RulesTest {
    static Phone phone;

    @BeforeClass
    public static void startGame() throws InterruptedException {
        phone = Phone.startGame();
    }

    @AfterClass
    public static void exit() throws InterruptedException {
        phone.exit();
    }

    @Before
    public void clearTable() {
        // Because the phone is shared, cards laid by an earlier test would otherwise still lie on
        // the piles.
        phone.clearTable();
    }

    /**
     * Cards are appended in argument order, so the last argument ends on top. The pile is returned
     * so it can serve at once as a target or a source.
     */
    static Cell lay(int frame, int index, Card... cards) {
        Cell pile = phone.pile(frame, index);
        for (Card c : cards) {
            pile.addLast(c);
        }
        return pile;
    }

    /** Whether target takes the top count cards of source. */
    static boolean takes(Cell target, Cell source, int count) {
        // The card passed is the lowest of the moved ones. With four cards laid and count 3 it is
        // cardAt(1).
        return target.canDrop(source, count, source.cardAt(source.size - count));
    }

    @Test
    public void tableauBuildsDownInAlternatingColour() {
        Cell target = lay(TABLEAU, 0, phone.card(SPADES, 10));
        assertTrue(takes(target, lay(TABLEAU, 1, phone.card(HEARTS, 9)), 1));
        assertTrue(takes(target, lay(TABLEAU, 2, phone.card(DIAMONDS, 9)), 1));
        // Clubs 9 is black like the Spades 10, so the colours do not alternate.
        assertFalse(takes(target, lay(TABLEAU, 3, phone.card(CLUBS, 9)), 1));
        // Two ranks below the 10 is refused, and so is one rank above on the next line.
        assertFalse(takes(target, lay(TABLEAU, 4, phone.card(HEARTS, 8)), 1));
        assertFalse(takes(target, lay(TABLEAU, 5, phone.card(HEARTS, 11)), 1));
    }

    @Test
    public void anEmptyTableauPileTakesOnlyAKing() {
        Cell empty = phone.pile(TABLEAU, 0);
        assertTrue(takes(empty, lay(TABLEAU, 1, phone.card(HEARTS, 13)), 1));
        assertFalse(takes(empty, lay(TABLEAU, 2, phone.card(HEARTS, 12)), 1));
    }

    @Test
    public void foundationsBuildUpBySuitFromAnAce() {
        Cell empty = phone.pile(FOUNDATIONS, 0);
        assertTrue(takes(empty, lay(TABLEAU, 0, phone.card(CLUBS, 1)), 1));
        assertFalse(takes(empty, lay(TABLEAU, 1, phone.card(CLUBS, 2)), 1));

        Cell started = lay(FOUNDATIONS, 1, phone.card(SPADES, 1));
        assertTrue(takes(started, lay(TABLEAU, 2, phone.card(SPADES, 2)), 1));
        assertFalse(takes(started, lay(TABLEAU, 3, phone.card(HEARTS, 2)), 1));
        assertFalse(takes(started, lay(TABLEAU, 4, phone.card(SPADES, 3)), 1));
        // A foundation takes one card at a time.
        assertFalse(takes(started, lay(TABLEAU, 2, phone.card(HEARTS, 1)), 2));
        // Ranks do not wrap from King to Ace.
        assertFalse(takes(lay(FOUNDATIONS, 2, phone.card(DIAMONDS, 13)), lay(TABLEAU, 5, phone.card(DIAMONDS, 1)), 1));
    }

    @Test
    public void runsMoveOnlyWhenBuiltAndFaceUp() {
        // The run is King and 10 of spades, 9 of hearts, 8 of clubs. From index 1 the three cards
        // descend in alternating colour, so they move onto the red Jack but not the black one.
        // From index 0 the King-to-10 step is not built. A count of 2 from index 1 stops short of
        // the top card.
        Cell run = lay(TABLEAU, 0, phone.card(SPADES, 13), phone.card(SPADES, 10), phone.card(HEARTS, 9), phone.card(CLUBS, 8));
        assertTrue(run.canTake(1, 3));
        assertTrue(takes(lay(TABLEAU, 1, phone.card(DIAMONDS, 11)), run, 3));
        assertFalse(takes(lay(TABLEAU, 2, phone.card(CLUBS, 11)), run, 3));
        assertFalse(run.canTake(0, 4));
        assertFalse(run.canTake(1, 2));

        // Turning the 10 face down blocks the run that starts on it, while the face-up 9 and 8
        // above it still move.
        run.cardAt(1).faceUp = false;
        assertFalse(run.canTake(1, 3));
        assertTrue(run.canTake(2, 2));
    }

    @Test
    public void theStocksLastCardDealtAloneStillCountsAsAMove() {
        // Four stock cards deal as three, then the Ace alone: only that Ace plays.
        for (Card c : new Card[] {phone.card(CLUBS, 1), phone.card(DIAMONDS, 10), phone.card(CLUBS, 9), phone.card(DIAMONDS, 8)}) {
            // The four cards go into the stock in the order shown.
            phone.game().board.pile.addLast(c);
        }
        lay(TABLEAU, 0, phone.card(SPADES, 5));
        lay(WASTE, 0, phone.card(HEARTS, 4));
        // Waste onto tableau pile 0 empties the waste; no "No moves left" may follow.
        phone.press(Phone.digit(2), Phone.digit(3));
        // Two cards means the 5 of spades with the Hearts 4 now on it.
        assertEquals(2, phone.pile(TABLEAU, 0).size);
        // The game is still the current screen, so no message replaced it.
        assertSame(phone.game(), phone.screen());
    }

    @Test
    public void onlyTheWastesTopCardPlaysAndNothingLeavesAFoundation() {
        Cell waste = lay(WASTE, 0, phone.card(HEARTS, 5), phone.card(CLUBS, 4));
        // The Clubs 4 is on top, so only the card at index 1 may be taken.
        assertTrue(waste.canTake(1, 1));
        assertFalse(waste.canTake(0, 1));
        // Even the only card of a foundation is refused.
        assertFalse(lay(FOUNDATIONS, 0, phone.card(HEARTS, 1)).canTake(0, 1));
    }
}
