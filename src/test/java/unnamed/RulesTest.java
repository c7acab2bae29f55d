package unnamed;

import static org.junit.Assert.assertFalse;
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
    static CalvenexScreen game;

    @BeforeClass
    public static void startGame() throws InterruptedException {
        phone = Phone.startGame();
        game = phone.game();
    }

    @AfterClass
    public static void exit() throws InterruptedException {
        phone.exit();
    }

    @Before
    public void clearTable() {
        for (Cell pile : game.allCards) {
            pile.clear();
        }
        game.board.cellList.clear();
    }

    static Card card(int suit, int rank) {
        Card c = game.board.cells[(rank - 1) * 4 + suit];
        c.faceUp = true;
        return c;
    }

    static Cell lay(int frame, int index, Card... cards) {
        Cell pile = phone.pile(frame, index);
        for (Card c : cards) {
            pile.addLast(c);
        }
        return pile;
    }

    /** Whether target takes the top count cards of source. */
    static boolean takes(Cell target, Cell source, int count) {
        return target.canFocusFrom(source, count, source.nodeAt(source.size - count));
    }

    @Test
    public void tableauBuildsDownInAlternatingColour() {
        Cell target = lay(TABLEAU, 0, card(SPADES, 10));
        assertTrue(takes(target, lay(TABLEAU, 1, card(HEARTS, 9)), 1));
        assertTrue(takes(target, lay(TABLEAU, 2, card(DIAMONDS, 9)), 1));
        assertFalse(takes(target, lay(TABLEAU, 3, card(CLUBS, 9)), 1));
        assertFalse(takes(target, lay(TABLEAU, 4, card(HEARTS, 8)), 1));
        assertFalse(takes(target, lay(TABLEAU, 5, card(HEARTS, 11)), 1));
    }

    @Test
    public void anEmptyTableauPileTakesOnlyAKing() {
        Cell empty = phone.pile(TABLEAU, 0);
        assertTrue(takes(empty, lay(TABLEAU, 1, card(HEARTS, 13)), 1));
        assertFalse(takes(empty, lay(TABLEAU, 2, card(HEARTS, 12)), 1));
    }

    @Test
    public void foundationsBuildUpBySuitFromAnAce() {
        Cell empty = phone.pile(FOUNDATIONS, 0);
        assertTrue(takes(empty, lay(TABLEAU, 0, card(CLUBS, 1)), 1));
        assertFalse(takes(empty, lay(TABLEAU, 1, card(CLUBS, 2)), 1));

        Cell started = lay(FOUNDATIONS, 1, card(SPADES, 1));
        assertTrue(takes(started, lay(TABLEAU, 2, card(SPADES, 2)), 1));
        assertFalse(takes(started, lay(TABLEAU, 3, card(HEARTS, 2)), 1));
        assertFalse(takes(started, lay(TABLEAU, 4, card(SPADES, 3)), 1));
        // A foundation takes one card at a time.
        assertFalse(takes(started, lay(TABLEAU, 2, card(HEARTS, 1)), 2));
        // Ranks do not wrap from King to Ace.
        assertFalse(takes(lay(FOUNDATIONS, 2, card(DIAMONDS, 13)), lay(TABLEAU, 5, card(DIAMONDS, 1)), 1));
    }

    @Test
    public void runsMoveOnlyWhenBuiltAndFaceUp() {
        Cell run = lay(TABLEAU, 0, card(SPADES, 13), card(SPADES, 10), card(HEARTS, 9), card(CLUBS, 8));
        assertTrue(run.isValidMove(1, 3));
        assertTrue(takes(lay(TABLEAU, 1, card(DIAMONDS, 11)), run, 3));
        assertFalse(takes(lay(TABLEAU, 2, card(CLUBS, 11)), run, 3));
        assertFalse(run.isValidMove(0, 4));
        assertFalse(run.isValidMove(1, 2));

        run.nodeAt(1).faceUp = false;
        assertFalse(run.isValidMove(1, 3));
        assertTrue(run.isValidMove(2, 2));
    }

    @Test
    public void onlyTheWastesTopCardPlaysAndNothingLeavesAFoundation() {
        Cell waste = lay(WASTE, 0, card(HEARTS, 5), card(CLUBS, 4));
        assertTrue(waste.isValidMove(1, 1));
        assertFalse(waste.isValidMove(0, 1));
        assertFalse(lay(FOUNDATIONS, 0, card(HEARTS, 1)).isValidMove(0, 1));
    }
}
