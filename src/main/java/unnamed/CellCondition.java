/*
 * Reads one placement condition from the game's primary bit stream and then tests candidate moves
 * against it. The constructor reads a 3-bit kind, and the kind decides which of the other fields
 * are read, so the field order must match the stream. The kind also decides whether a RuleSet is
 * built. matches resolves a target pile through cellFor and applies the kind's test. limit and
 * isLimited expose the size cap that a kind-1 "less than" condition places on the pile it resolves
 * to.
 */
package unnamed;

public final class CellCondition {
    private Solitaire game;
    private int kind;
    private int mode;
    private int arg;
    private int count;
    private int compare;
    private int value;
    private boolean fromTail;
    private int frameIndex;
    private RuleSet rule;

    public CellCondition(Solitaire game) {
        this.game = game;
        BitStream reader = game.gameState.primaryData;
        // Kind 2 tests only the board's pile, so it reads no frame index. Kind 6 reads a frame but
        // no pile selector. Mode 1 takes the pile index from the caller, so it reads no arg.
        kind = reader.readBits(3);

        if (kind != 2) {
            frameIndex = reader.readBits(game.frameBits);
            if (kind != 6) {
                mode = reader.readBits(2);
                if (mode != 1) {
                    arg = reader.readTree(4, 10);
                } else {
                    arg = 0;
                }
            } else {
                mode = 0;
                arg = 0;
            }
        } else {
            mode = 0;
            arg = 0;
        }

        switch (kind) {
        case 0:
            fromTail = reader.readBool();
            count = reader.readBounded(1, 6);
            break;
        case 1:
        case 2:
            compare = reader.readBounded(1, 2);
            // A false flag gives value 0; otherwise the tree value is shifted up by one.
            value = reader.readBool() ? reader.readTree(4, 13) + 1 : 0;
            // Kinds 1 and 2 return here without a RuleSet, and so do kinds 5 to 7 through the
            // default branch.
            return;
        case 3:
        case 4:
            break;
        default:
            return;
        }

        // only position and column checks use a mask
        rule = new RuleSet(game);
    }

    /**
     * Maps a caller's pile index to a pile of this condition's frame. Mode 0 picks pile arg
     * directly, mode 1 uses the index itself, and modes 2 and 3 offset it by arg. For example,
     * mode 3 with arg 2 and index 5 gives pile 3. Null comes back when the frame is missing or the
     * result falls outside 0..pileCount-1.
     */
    private Cell cellFor(int index) {
        Cell result = null;
        Frame target = game.frames[frameIndex];

        if (target != null) {
            int resolved;
            switch (mode) {
            case 1:
                resolved = index;
                break;
            case 2:
                resolved = index + arg;
                break;
            case 3:
                resolved = index - arg;
                break;
            default:
                resolved = arg;
            }

            if (resolved >= 0 && resolved < target.pileCount) {
                result = target.piles[resolved];
            }
        }

        return result;
    }

    /**
     * Kinds 0, 1, 3, 4 and 5 pass whenever cellFor finds no pile. An unmatched kind or compare
     * code leaves the result false.
     */
    public final boolean matches(int cardBit, int pileIndex, Frame source) {
        boolean result = false;
        Frame frame = game.frames[frameIndex];
        NodeList checked;

        switch (kind) {
        case 0: // card at specific position
            if ((checked = cellFor(pileIndex)) == null) {
                result = true;
            } else if (count < checked.size) {
                Card card;
                if (fromTail) {
                    card = checked.tail;
                    for (int i = 0; i < count; i++) {
                        card = card.previousCard;
                    }
                } else {
                    card = checked.head;
                    for (int i = 0; i < count; i++) {
                        card = card.nextCard;
                    }
                }

                int pattern = card.cardBit;
                pattern &= rule.getAltMask(cardBit);
                // The pattern matches only if both bit fields selected by these two constants keep
                // a nonzero bit.
                if ((pattern & 983040) != 0 && (pattern & 16383) != 0) {
                    result = true;
                }
            }
            break;
        case 1: // group size comparison
            if ((checked = cellFor(pileIndex)) == null) {
                result = true;
            } else {
                // Compare 0 tests equality, 1 tests strictly below value and 2 tests strictly
                // above.
                switch (compare) {
                case 0:
                    result = checked.size == value;
                    break;
                case 1:
                    result = checked.size < value;
                    break;
                case 2:
                    result = checked.size > value;
                }
            }
            break;
        case 2: // board card list size comparison
            switch (compare) {
            case 0:
                result = game.board.pile.size == value;
                break;
            case 1:
                result = game.board.pile.size < value;
                break;
            case 2:
                result = game.board.pile.size > value;
            }
            break;
        case 3: // any card in column matches
            if ((checked = cellFor(pileIndex)) == null) {
                result = true;
            } else {
                Card walk = checked.head;
                for (int i = 0; i < checked.size; i++) {
                    int combined = rule.getMask(walk.cardBit) & cardBit;
                    if ((combined & 983040) != 0 && (combined & 16383) != 0) {
                        result = true;
                        break;
                    }
                    walk = walk.nextCard;
                }
            }
            break;
        case 4: // each card in column fits the one before it
            if ((checked = cellFor(pileIndex)) == null) {
                result = true;
            } else {
                // Columns of zero or one card pass trivially.
                result = true;
                if (checked.size > 1) {
                    Card card = checked.head;
                    int filter = rule.getMask(card.cardBit);
                    for (int i = 1; i < checked.size; i++) {
                        card = card.nextCard;
                        int current = card.cardBit;
                        // Each card's bits must be a subset of the mask derived from the card
                        // before it, and the mask then advances to the current card.
                        if ((filter & current) != current) {
                            result = false;
                            break;
                        }
                        filter = rule.getMask(current);
                    }
                }
            }
            break;
        case 5: // column must be empty or top card face-up
            result = (checked = cellFor(pileIndex)) == null ? true
                    : checked.size == 0 || checked.tail.faceUp;
            break;
        case 6: // source must be this group, or either group is unset
            result = (source == frame || frame == null || source == null);
            break;
        }

        return result;
    }

    /**
     * Returns value only for a kind-1 strict "less than" condition whose resolved pile is this
     * one; otherwise the board's total card count acts as no limit. For example, value 4 caps the
     * pile at 4.
     */
    public final int limit(Cell pile) {
        int result = game.board.cards.length;
        if ((kind == 1) && (pile == cellFor(pile.index))
                && (compare == 1)) {
            result = value;
        }
        return result;
    }

    public final boolean isLimited(Cell target) {
        return ((kind == 1) && (target == cellFor(target.index))
                && (compare == 1));
    }
}
