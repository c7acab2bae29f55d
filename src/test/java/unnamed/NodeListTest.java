/*
 * Checks NodeList, a doubly linked list of cards. Every check walks the list both ways, so a
 * broken nextCard or previousCard link fails as surely as a wrong size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NodeListTest {

    /**
     * Gives each card its own object, so assertSame tells the cards apart.
     */
    private static Card[] cards(int n) {
        Card[] c = new Card[n];
        for (int i = 0; i < n; i++) {
            c[i] = new Card(i % 4, i + 1);
        }
        return c;
    }

    /** Walks the list forward and back (size cards) and checks it holds exactly the expected cards. */
    private static void assertOrder(NodeList list, Card... expected) {
        assertEquals(expected.length, list.size);
        Card c = list.head;
        for (int i = 0; i < expected.length; i++, c = c.nextCard) {
            assertSame(expected[i], c);
        }
        // The card after the last expected one must be null, so a list with extra linked cards
        // fails.
        assertNull(c);
        c = list.tail;
        for (int i = expected.length - 1; i >= 0; i--, c = c.previousCard) {
            assertSame(expected[i], c);
        }
    }

    @Test
    public void splitAtTakesCardsFromTheEnd() {
        Card[] c = cards(5);
        NodeList list = new NodeList(c);
        // The argument counts cards taken from the end: 2 takes c3 and c4, 0 takes none, and 3
        // empties a 3-card list.
        assertOrder(list.splitAt(2), c[3], c[4]);
        assertOrder(list, c[0], c[1], c[2]);
        assertOrder(list.splitAt(0));
        assertOrder(list, c[0], c[1], c[2]);
        assertOrder(list.splitAt(3), c[0], c[1], c[2]);
        assertOrder(list);
    }

    @Test
    public void insertAtBothEndsAndInside() {
        Card[] c = cards(4);
        NodeList list = new NodeList(new Card[] {c[1]});
        list.insertAt(c[0], 0);
        // An index past the end appends: 9 puts c3 after c1, and then index 2 fits c2 between
        // them.
        list.insertAt(c[3], 9);
        list.insertAt(c[2], 2);
        assertOrder(list, c[0], c[1], c[2], c[3]);
    }

    @Test
    public void removeAtBothEndsAndInside() {
        Card[] c = cards(5);
        NodeList list = new NodeList(c);
        assertSame(c[0], list.removeAt(0));
        assertSame(c[4], list.removeAt(3));
        assertSame(c[2], list.removeAt(1));
        // After three removals two cards are left, so index 2 equals the size: it yields null and
        // changes nothing.
        assertNull(list.removeAt(2));
        assertOrder(list, c[1], c[3]);
        assertSame(c[3], list.removeLast());
        assertSame(c[1], list.removeAt(0));
        assertOrder(list);
    }

    @Test
    public void appendAllOntoAnEmptyList() {
        Card[] c = cards(3);
        NodeList list = new NodeList();
        list.appendAll(new NodeList(c));
        assertOrder(list, c);
        // An empty list appended to a full one leaves its cards and links unchanged.
        list.appendAll(new NodeList());
        assertOrder(list, c);
    }
}
