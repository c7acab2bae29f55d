/*
 * Holds a doubly linked sequence of Card objects through their previousCard and nextCard links,
 * tracking head, tail and size. The list relinks the cards it is given rather than copying them,
 * so adding a card overwrites links it had in another list. Besides insertion and removal, it can
 * split off the last cards as a new list, write cards as suit and rank records, and rebuild itself
 * by pulling matching cards out of a deck's list. It can also paint the cards and compute their
 * bounding rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class NodeList {
    public Card head;
    public Card tail;
    public int size;

    public NodeList() {
        tail = null;
        head = null;
        size = 0;
    }

    public NodeList(Card[] initial) {
        tail = null;
        head = null;
        size = 0;

        for (int i = 0; i < initial.length; i++) {
            addLast(initial[i]);
        }
    }

    public final void clear() {
        tail = null;
        head = null;
        size = 0;
    }

    public final void addLast(Card card) {
        if (size == 0) {
            head = card;
        } else {
            tail.nextCard = card;
        }

        card.previousCard = tail;
        card.nextCard = null;
        tail = card;
        size++;
    }

    /**
     * The other list's own fields are left unchanged, so it still refers to the cards now linked
     * into this list.
     */
    public final void appendAll(NodeList other) {
        if (other.size > 0) {
            if (size == 0) {
                head = other.head;
                head.previousCard = null;
            } else {
                tail.nextCard = other.head;
            }

            other.head.previousCard = tail;
            other.tail.nextCard = null;
            tail = other.tail;
            size += other.size;
        }
    }

    /**
     * An index at or past size appends, and an index at or below 0 prepends. Otherwise the walk
     * stops on the card at index-1. For example, index 2 inserts after the second card.
     */
    public final void insertAt(Card card, int index) {
        if (index >= size) {
            addLast(card);
        } else {
            if (index <= 0) {
                card.nextCard = head;
                head.previousCard = card;
                head = card;
            } else {
                Card before = head;
                for (int i = 1; i < index; i++) {
                    before = before.nextCard;
                }

                card.previousCard = before;
                card.nextCard = before.nextCard;
                card.nextCard.previousCard = card;
                before.nextCard = card;
            }

            size++;
        }
    }

    /**
     * An index outside 0..size-1 returns null and leaves the list unchanged.
     */
    public final Card removeAt(int index) {
        Card removed = null;

        if (index >= 0 && index < size) {
            if (index == 0) {
                removed = head;
                if (size <= 1) {
                    head = null;
                    tail = null;
                } else {
                    head = head.nextCard;
                    head.previousCard = null;
                }
            } else if (index == size - 1) {
                removed = tail;
                tail = tail.previousCard;
                tail.nextCard = null;
            } else {
                removed = head;
                for (int i = 0; i < index; i++) {
                    removed = removed.nextCard;
                }

                removed.previousCard.nextCard = removed.nextCard;
                removed.nextCard.previousCard = removed.previousCard;
            }

            size--;
        }

        return removed;
    }

    /**
     * Returns null on an empty list, because tail is null then.
     */
    public final Card removeLast() {
        Card removed = tail;

        switch (size) {
        case 0:
            break;
        case 1:
            head = null;
            tail = null;
            size = 0;
            break;
        default:
            tail = tail.previousCard;
            tail.nextCard = null;
            size--;
        }

        return removed;
    }

    /**
     * Moves the last splitIndex cards into a new list and returns it. Any count at or above size
     * moves everything, and 0 or less returns an empty list. For example, size 5 with split 2
     * walks back one card from the tail, which leaves three cards here.
     */
    public final NodeList splitAt(int splitIndex) {
        NodeList tail = new NodeList();
        if (splitIndex >= size) {
            tail.size = size;
            tail.head = head;
            tail.tail = this.tail;
            this.head = null;
            this.tail = null;
            size = 0;
        } else if (splitIndex > 0) {
            tail.size = splitIndex;
            tail.head = this.tail;
            tail.tail = this.tail;

            for (int i = 1; i < splitIndex; i++) {
                tail.head = tail.head.previousCard;
            }

            this.tail = tail.head.previousCard;
            this.tail.nextCard = null;
            size -= splitIndex;
        }

        return tail;
    }

    /**
     * Callers must pass an index below size; the walk follows nextCard without checks.
     */
    public final Card cardAt(int index) {
        Card card = head;
        for (int i = 0; i < index; i++) {
            card = card.nextCard;
        }
        return card;
    }

    public final void save(BitStream writer) {
        // After the count, each card takes 8 bits: two flags, a 2-bit suit and a 4-bit rank.
        writer.writeBounded(size, 5, 10);
        Card card = head;
        for (int i = 0; i < size; i++) {
            writer.writeBit(card.faceUp);
            writer.writeBit(card.selected);
            writer.writeBits(card.suit, 2);
            writer.writeBits(card.rank, 4);
            card = card.nextCard;
        }
    }

    // moves the saved cards, in order, out of the deck's list into this one
    public final boolean load(BitStream reader, FrameBlock deck) {
        // save writes the count with writeBounded, whose encoding readTree reads.
        int count = reader.readTree(5, 10);
        for (int n = 0; n < count; n++) {
            boolean faceUp = reader.readBool();
            boolean selected = reader.readBool();
            int suit = reader.readBits(2);
            int rank = reader.readBits(4);
            Card card = deck.pile.tail;
            int i;
            for (i = deck.pile.size - 1; i >= 0; i--) {
                if (card.rank == rank && card.suit == suit) {
                    card.faceUp = faceUp;
                    card.selected = selected;
                    addLast(deck.pile.removeAt(i));
                    break;
                }

                card = card.previousCard;
            }

            if (i < 0) {
                return false;
            }
        }

        return true;
    }

    public final void paint(Graphics graphics) {
        Card card = head;
        for (int i = 0; i < size; i++) {
            // Cards whose layout is -1 are skipped.
            if (card.layout != -1) {
                card.draw(graphics);
            }

            card = card.nextCard;
        }
    }

    /**
     * Sets the rectangle to cover every card's 16-by-22 tile at its draw position. An empty list
     * leaves the rectangle untouched.
     */
    public final void drawTiles(Rect rect) {
        if (size > 0) {
            rect.set(head.drawX, head.drawY, 16, 22);
            Card card = head.nextCard;
            for (int i = 1; i < size; i++) {
                rect.include(card.drawX, card.drawY, 16, 22);
                card = card.nextCard;
            }
        }

    }
}
