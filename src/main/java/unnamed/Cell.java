/*
 * Holds one pile of cards and applies its frame's rules to it. At construction it reads per-pile
 * deal settings from the game state's bit stream. It then deals cards from the board's stock pile,
 * places each card inside bounds, and answers move questions. canTake decides whether cards may be
 * picked up at a position, and canDrop decides whether a block may land here. Both work with card
 * masks whose bits 0 to 13 are ranks and bits 16 to 19 are suits. collectOne, computeSpan and
 * canSpan combine these checks across every frame to find automatic moves. reset must run before a
 * new deal, since deal and dealStep return at once while done is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A pile of cards on the board. Its Frame gives the rules for dealing,
 * laying out and moving cards; NodeList holds the cards from head to tail.
 */
public final class Cell extends NodeList {

    /**
     * Reads from the shared stream in a fixed order: start suit and rank, then the deal count,
     * then the face-down table, each only when the frame calls for it. Reordering the reads would
     * shift every value read after them.
     */
    public Cell(int cellIndex, Frame frame) {
        this.frame = frame;
        index = cellIndex;
        BitStream s = frame.context.gameState.primaryData;
        if (frame.hasStartCard) {
            // Two bits give 0..3 for the initial suit; takeStartCard compares it against Card.suit.
            startSuit = s.readBits(2);
            // Four bits give 0..15 for the initial rank; takeStartCard compares it against
            // Card.rank.
            startRank = s.readBits(4);
        } else {
            // Without a start card both are zero, so takeStartCard would look for the rank-0 card
            // of suit 0.
            startSuit = 0;
            startRank = 0;
        }
        // With deal type 1 each pile carries its own deal count, read as a bounded value between
        // 4 and 13; otherwise every pile shares the frame's count.
        dealCount = frame.dealType == 1 ? s.readBounded(4, 13) : frame.dealCount;
        // Mode 4 gives each cell its own face-down ranges from the stream; other modes share the
        // frame's table, which is only consulted by isDealtFaceUp in modes 3 and 4.
        faceDownRanges = frame.faceUpType == 4 ? new IndexTable(s) : frame.faceDownRanges;
    }

    /** Empties the pile and resets its state */
    public final void reset() {
        // Removes every card through NodeList so the pile can be dealt again from empty.
        clear();
        expanded = false;
        // A zero emptyAcceptMask leaves the pile accepting nothing; otherwise every rank and suit bit
        // is set so the first updateAcceptMask call sees a difference.
        acceptMask = frame.emptyAcceptMask == 0 ? 0 : 999423; // 999423 = 0xF3FFF, all rank bits (0x3FFF) and suit bits (0xF0000)
        // Clearing done is what lets deal and dealStep run again, since both return at once while
        // it is set.
        done = false;
    }

    /** Moves the stock card matching this pile's initial rank and suit onto this pile, face up */
    public final void takeStartCard() {
        // Walks the stock from head to tail, keeping the index i in step with c because removeAt
        // takes a position, not a card. Only the first match moves; with no match the pile stays
        // unchanged.
        Card c = frame.context.board.pile.head;
        for (int i = 0; i < frame.context.board.pile.size; i++) {
            if (c.rank == startRank && c.suit == startSuit) {
                c.faceUp = true;
                addLast(frame.context.board.pile.removeAt(i));
                return;
            }
            c = c.nextCard;
        }
    }

    /** Whether the card dealt at position j lies face up, by the frame's faceUpType */
    private boolean isDealtFaceUp(int j) {
        switch (frame.faceUpType) {
            case 0: return true;
            // Mode 1 leaves only the last of dealCount cards face up, e.g. with dealCount 7 only
            // position 6.
            case 1: return j == dealCount - 1;
            case 2: return false;
            // A position is face down when it falls in any range [indices[m], indices[m] +
            // lengths[m]); for example index 2 with length 3 covers positions 2, 3 and 4.
            case 3: case 4: {
                for (int m = 0; m < faceDownRanges.count; m++)
                    if (j >= faceDownRanges.indices[m] && j < faceDownRanges.indices[m] + faceDownRanges.lengths[m])
                        return false;
                return true;
            }
            // Unknown modes deal face up, like mode 0.
            default: return true;
        }
    }

    /** Marks dealing done; in mode 1 the top card is turned face up */
    private void endDeal() {
        // Only mode 1 flips the top card here, and only if dealing stopped before position
        // dealCount - 1 was reached face up.
        if (size > 0 && !tail.faceUp && frame.faceUpType == 1) {
            tail.faceUp = true;
            // Marks the screen for repaint, since a card changed face without moving.
            frame.context.dirty = true;
        }
        done = true;
    }

    /** Deals cards from the stock pile onto this pile; returns true when dealing is done */
    public final boolean deal(boolean instant) {
        // A disabled frame counts as dealt at once, so a caller looping until deal returns true
        // still finishes.
        if (!frame.isEnabled()) { done = true; return done; }
        if (done) return done;

        switch (frame.dealType) {
            case 1:
            case 0:
                // Deal types 0 and 1 fill the pile up to dealCount; they differ only in where
                // dealCount came from in the constructor.
                if (size < dealCount && frame.context.board.pile.size != 0) {
                    // With dealsInTurn each call deals at most one card, so every pile gets one
                    // card per round; otherwise this call fills the pile completely.
                    if (frame.context.dealsInTurn) {
                        // Instant takes the card straight from the stock; otherwise moveCard
                        // deals it, and the face-up rule is checked against size before the card
                        // arrives.
                        if (instant) {
                            addLast(frame.context.board.pile.removeLast());
                            // After addLast the new card sits at position size - 1, which is why
                            // the index here is one less than in the moveCard branch.
                            tail.faceUp = isDealtFaceUp(size - 1);
                        } else {
                            frame.context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                        }
                        // Dealing also ends below dealCount when the stock runs out, through the
                        // outer else on a later call.
                        if (size >= dealCount) endDeal();
                    } else {
                        // Stops at dealCount or when the stock empties, whichever comes first, and
                        // then always ends the deal.
                        while (size < dealCount && frame.context.board.pile.size > 0) {
                            if (instant) {
                                addLast(frame.context.board.pile.removeLast());
                                tail.faceUp = isDealtFaceUp(size - 1);
                            } else {
                                frame.context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                            }
                        }
                        endDeal();
                    }
                } else {
                    endDeal();
                }
                break;

            // Deal type 2 has no fixed count; the number of cards depends on the order of cards in
            // the stock and on dealRule.
            case 2: {
                // false: the next card is dealt through moveCard instead of taken directly
                boolean takeDirect = true;

                // With dealEnd 2 one card is always dealt first, regardless of the mask test
                // below.
                if (frame.context.board.pile.size > 0 && frame.dealEnd == 2) {
                    if (instant) {
                        addLast(frame.context.board.pile.removeLast());
                        tail.faceUp = isDealtFaceUp(size - 1);
                    } else {
                        takeDirect = false;
                    }
                }

                int accumMask = 0;
                // Keeps dealing while the stock's top card is not fully covered by the mask
                // derived from the previous card, then deals one last card by the dealEnd rule.
                while (true) {
                    // A pending moveCard is done at the top of the loop, and then the mask test is
                    // repeated against the new stock top.
                    if (!takeDirect) {
                        frame.context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                        takeDirect = true;
                        continue;
                    }
                    if (frame.context.board.pile.size > 0) {
                        // The first pass asks for the mask of 0; after that the mask comes from
                        // the bits of the last card dealt.
                        int cardBit = frame.dealRule.getMask(accumMask);
                        int topCard = frame.context.board.pile.tail.cardBit;
                        // A stock top whose bits are not all inside the mask is dealt and the loop
                        // repeats; a covered top card ends the run.
                        if ((cardBit & topCard) != topCard) {
                            accumMask = topCard;
                            if (instant) {
                                addLast(frame.context.board.pile.removeLast());
                                tail.faceUp = isDealtFaceUp(size - 1);
                            } else {
                                takeDirect = false;
                            }
                            continue;
                        }
                    }
                    if (frame.context.board.pile.size > 0) {
                        // Any dealEnd other than 0 and 1 leaves the covered card in the stock.
                        switch (frame.dealEnd) {
                            case 0:
                                if (instant) {
                                    addLast(frame.context.board.pile.removeLast());
                                    tail.faceUp = isDealtFaceUp(size - 1);
                                } else {
                                    frame.context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                                }
                                break;
                            case 1:
                                if (instant) {
                                    // dealEnd 1 puts the closing card at the bottom of the pile
                                    // instead of on top.
                                    insertAt(frame.context.board.pile.removeLast(), 0);
                                    head.faceUp = isDealtFaceUp(0);
                                } else {
                                    frame.context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                                    // moveCard puts the card on top, and it is then moved from
                                    // tail to head; the dirty flag repaints the reordered pile.
                                    insertAt(removeLast(), 0);
                                    frame.context.dirty = true;
                                }
                                break;
                        }
                    }
                    break;
                }
                endDeal();
                break;
            }
        }
        return done;
    }

    /** Deals one card per call; returns true when dealing is done */
    public final boolean dealStep() {
        // Same rules as deal, but exactly one card moves per call so the deal can be animated.
        Solitaire context = frame.context;
        if (!frame.isEnabled()) { done = true; return done; }
        if (done) return done;

        // Follows the same deal-type split as deal, but every branch moves at most one card
        // through moveCard.
        switch (frame.dealType) {
            case 1:
            case 0:
                if (size < dealCount && context.board.pile.size != 0) {
                    // The deal ends once dealCount is reached, or on a later call when the stock
                    // is empty.
                    context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                    if (size >= dealCount)
                        endDeal();
                } else {
                    endDeal();
                }
                break;

            case 2:
                if (context.board.pile.size > 0) {
                    // The first card under dealEnd 2 is dealt without the mask test.
                    if (size == 0 && frame.dealEnd == 2) {
                        context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                    } else {
                        int topCard = context.board.pile.tail.cardBit;
                        // Only the fixed mask from 0 is used here, unlike deal, which chains it
                        // from the previous card.
                        if ((frame.dealRule.getMask(0) & topCard) == topCard) {
                            // A covered stock top ends the deal; under dealEnd 0 or 1 it is dealt
                            // first, and with any other value it stays in the stock.
                            switch (frame.dealEnd) {
                                case 0:
                                    context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                                    break;
                                case 1:
                                    context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                                    insertAt(removeLast(), 0);
                                    // Moving the card from top to bottom changes positions that
                                    // moveCard did not draw, so everything is repainted.
                                    context.repaintAll();
                                    break;
                            }
                            endDeal();
                        } else {
                            // An uncovered card is dealt and the pile stays not done, so the next
                            // call tests the new stock top.
                            context.moveCard(null, 1, this, size, isDealtFaceUp(size));
                        }
                    }
                } else {
                    endDeal();
                }
                break;
        }
        return done;
    }

    /**
     * Places every card from screenX/screenY onward by growth direction; returns, and keeps in
     * expanded, whether a multi-line layout wrapped the cards or spread a stackStyle-1 stack,
     * so a caller can tell the pile is shown expanded. A single-line layout returns false.
     */
    public final boolean layout(boolean multiLine) {
        expanded = false;
        int rowDx, rowDy, maxPerRow;
        int layoutVal;
        // Each growth direction sets the first card's anchor, the step between fanned cards (10
        // pixels vertically, 8 horizontally), how many cards fit along the bounds, and the layout
        // code given to fanned cards: 1 down, 2 up, 3 right, 4 left.
        switch (frame.growth) {
            case 0: /* GROW_DOWN */
                screenY = bounds.top;
                switch (frame.alignment) {
                    // Alignment 1 puts the 16-pixel-wide card against the right edge, alignment 2
                    // centres it, and any other value uses the left edge.
                    case 1: screenX = bounds.right - 16; break;
                    case 2: screenX = bounds.left + (bounds.getWidth() - 16) / 2; break;
                    default: screenX = bounds.left; break;
                }
                rowDx = 0; rowDy = 10;
                // The first card takes 22 pixels and each further card 10; for example a height of
                // 100 gives 1 + 78 / 10 = 8 cards.
                maxPerRow = 1 + (bounds.getHeight() - 22) / 10;
                layoutVal = 1;
                break;
            case 1: /* GROW_UP */
                screenY = bounds.bottom - 22;
                switch (frame.alignment) {
                    case 1: screenX = bounds.right - 16; break;
                    case 2: screenX = bounds.left + (bounds.getWidth() - 16) / 2; break;
                    default: screenX = bounds.left; break;
                }
                rowDx = 0; rowDy = -10;
                maxPerRow = 1 + (bounds.getHeight() - 22) / 10;
                layoutVal = 2;
                break;
            case 2: /* GROW_RIGHT */
                screenX = bounds.left;
                switch (frame.alignment) {
                    case 1: screenY = bounds.bottom - 22; break;
                    case 2: screenY = bounds.top + (bounds.getHeight() - 22) / 2; break;
                    default: screenY = bounds.top; break;
                }
                rowDx = 8; rowDy = 0;
                // Horizontally the first card takes 16 pixels and each further card 8; a width of
                // 80 gives 1 + 64 / 8 = 9 cards.
                maxPerRow = 1 + (bounds.getWidth() - 16) / 8;
                layoutVal = 3;
                break;
            default: /* GROW_LEFT */
                screenX = bounds.right - 16;
                switch (frame.alignment) {
                    case 1: screenY = bounds.bottom - 22; break;
                    case 2: screenY = bounds.top + (bounds.getHeight() - 22) / 2; break;
                    default: screenY = bounds.top; break;
                }
                rowDx = -8; rowDy = 0;
                maxPerRow = 1 + (bounds.getWidth() - 16) / 8;
                layoutVal = 4;
                break;
        }
        // Holds the anchor card's 16 by 22 rectangle, which is passed to drawTiles once the cards
        // are placed.
        tmpBounds.set(screenX, screenY, 16, 22);

        switch (size) {
            case 0:
                // An empty pile places nothing and reports false, with expanded already cleared
                // above.
                return false;
            case 1:
                head.drawX = screenX;
                head.drawY = screenY;
                // A lone card sits at the anchor with layout 0, the same code the top card gets in
                // longer piles.
                head.layout = 0;
                break;
            default: {
                int cx = screenX, cy = screenY;
                Card curr = head;
                int depth = 0;

                if (multiLine) {
                    // Rounds up; for example 20 cards with 8 per column need 3 columns.
                    int rows = (size + maxPerRow - 1) / maxPerRow;
                    if (frame.growth < 2) {
                        int wrapDx;
                        if (frame.alignment == 1) {
                            // Columns step 14 pixels sideways, away from the edge the pile is
                            // aligned to. The direction flips when the columns would run past the
                            // play area; for example a right-aligned pile wraps left only if
                            // screenX minus 14 per extra column stays at or right of
                            // playArea.left.
                            wrapDx = (screenX - (rows - 1) * 14 >= Solitaire.playArea.left) ? -14 : 14;
                        } else {
                            wrapDx = (screenX + 2 + rows * 14 > Solitaire.playArea.right) ? -14 : 14;
                        }
                        for (int i = 1; i < size; i++) {
                            curr.drawX = cx; curr.drawY = cy; curr.depth = depth;
                            // When the next position leaves the bounds, this card closes its
                            // column: it gets layout 0, depth counts the column, and the next card
                            // starts a new column at the anchor height.
                            if ((cy += rowDy) < bounds.top || cy + 22 > bounds.bottom) {
                                curr.layout = 0; depth++; cx += wrapDx; cy = screenY;
                            } else {
                                curr.layout = layoutVal; cx += rowDx;
                            }
                            curr = curr.nextCard;
                        }
                    } else {
                        int wrapDy;
                        if (frame.alignment == 1) {
                            wrapDy = (screenY - (rows - 1) * 20 >= Solitaire.playArea.top) ? -20 : 20;
                        } else {
                            wrapDy = (screenY + 2 + rows * 20 > Solitaire.playArea.bottom) ? -20 : 20;
                        }
                        for (int i = 1; i < size; i++) {
                            curr.drawX = cx; curr.drawY = cy; curr.depth = depth;
                            // Same wrapping turned sideways: rows step 20 pixels up or down, and
                            // each new row restarts at the anchor's x.
                            if ((cx += rowDx) < bounds.left || cx + 16 > bounds.right) {
                                curr.layout = 0; depth++; cy += wrapDy; cx = screenX;
                            } else {
                                curr.layout = layoutVal; cy += rowDy;
                            }
                            curr = curr.nextCard;
                        }
                    }
                    // A stackStyle-1 pile with several cards counts as expanded in this mode even
                    // when it never wraps.
                    expanded = (depth > 0 || (frame.stackStyle == 1 && size > 1));
                } else {
                    switch (frame.stackStyle) {
                        case 1:
                            // Every card but the top is drawn at the anchor with layout -1, so
                            // only one card shows.
                            for (int i = 1; i < size; i++) {
                                curr.drawX = cx; curr.drawY = cy; curr.depth = 0;
                                curr.layout = -1;
                                curr = curr.nextCard;
                            }
                            break;
                        case 2: { // fans out the last maxPerRow cards, stacks the rest
                            int mp = dealCount;
                            switch (frame.dealType) {
                                // Falls through on purpose: deal type 0 takes the frame's count,
                                // deal type 1 keeps the pile's own dealCount.
                                case 0: mp = frame.dealCount;
                                case 1:
                                    // When the pile's count is exactly one more than fits, the
                                    // step shrinks so all of them fit. For example, height 100
                                    // gives maxPerRow 8; a count of 9 then gives rowDy = 78 / 8 =
                                    // 9.
                                    if (mp == maxPerRow + 1) {
                                        maxPerRow = mp;
                                        switch (frame.growth) {
                                            case 0:
                                                rowDy = (bounds.getHeight() - 22) / (maxPerRow - 1);
                                                break;
                                            case 1:
                                                rowDy = -((bounds.getHeight() - 22) / (maxPerRow - 1));
                                                break;
                                            case 2:
                                                rowDx = (bounds.getWidth() - 16) / (maxPerRow - 1);
                                                break;
                                            default:
                                                rowDx = -((bounds.getWidth() - 16) / (maxPerRow - 1));
                                                break;
                                        }
                                    }
                                    break;
                            }
                            int idx = 0;
                            // The lowest size - maxPerRow cards are stacked at the anchor with
                            // layout -1, and the rest are fanned; when size is at most maxPerRow
                            // nothing is stacked.
                            for (; idx < size - maxPerRow; idx++) {
                                curr.drawX = cx; curr.drawY = cy; curr.depth = 0;
                                curr.layout = -1;
                                curr = curr.nextCard;
                            }
                            for (; idx < size - 1; idx++) {
                                curr.drawX = cx; curr.drawY = cy; curr.depth = 0;
                                curr.layout = layoutVal; cx += rowDx; cy += rowDy;
                                curr = curr.nextCard;
                            }
                            break;
                        }
                        default: {
                            if (frame.growth < 2) {
                                // Vertical stacking: columns wrap horizontally
                                int wrapX = (frame.alignment == 1) ? -8 : 8;
                                int wrapYInc = (frame.growth == 0) ? 4 : -4;
                                for (int i = 1; i < size; i++) {
                                    curr.drawX = cx; curr.drawY = cy; curr.depth = depth;
                                    if ((cy += rowDy) < bounds.top || cy + 22 > bounds.bottom) {
                                        curr.layout = 0; depth++; cx += wrapX;
                                        cy = screenY + wrapYInc * depth;
                                        if (cx + 16 > bounds.right) cx = bounds.right - 16;
                                        if (cx < bounds.left) cx = bounds.left;
                                    } else {
                                        curr.layout = layoutVal; cx += rowDx;
                                    }
                                    curr = curr.nextCard;
                                }
                            } else {
                                // Horizontal stacking: columns wrap vertically
                                int wrapY = (frame.growth == 2) ? 4 : -4;
                                int wrapXInc = (frame.alignment == 1) ? -10 : 10;
                                for (int i = 1; i < size; i++) {
                                    curr.drawX = cx; curr.drawY = cy; curr.depth = depth;
                                    if ((cx += rowDx) < bounds.left || cx + 16 > bounds.right) {
                                        curr.layout = 0; depth++; cy += wrapXInc;
                                        // Each new row is shifted 4 pixels per depth along the
                                        // growth direction and moved 10 pixels up or down, with y
                                        // clamped inside bounds.
                                        cx = screenX + wrapY * depth;
                                        if (cy + 22 > bounds.bottom) cy = bounds.bottom - 22;
                                        if (cy < bounds.top) cy = bounds.top;
                                    } else {
                                        curr.layout = layoutVal; cy += rowDy;
                                    }
                                    curr = curr.nextCard;
                                }
                            }
                            break;
                        }
                    }
                }
                // The loops stop one card short, so curr here is the top card, which always gets
                // layout 0 at the last computed position.
                curr.drawX = cx; curr.drawY = cy; curr.depth = depth;
                curr.layout = 0;
                drawTiles(tmpBounds);
                break;
            }
        }
        return expanded;
    }

    /**
     * Recomputes the mask this pile would accept while empty and reports whether it changed.
     * reset's all-bits value makes sure the first call after a non-zero reset reports a change
     * whenever the new mask differs.
     */
    public final boolean updateAcceptMask() {
        int prev = acceptMask;
        acceptMask = computeOwnMask();
        return prev != acceptMask;
    }

    /**
     * Turns the top card face up and logs it in history. For an empty pile, it instead reports
     * whether the empty-pile accept mask changed.
     */
    public final boolean revealTop(MoveHistory history) {
        if (size > 0) {
            int cardBit = tail.cardBit;
            // A face-up top card or one the turn rule rejects cannot be turned, so this falls back
            // to checking whether an empty pile's mask changed.
            if (tail.faceUp || (frame.hasTurnRule && !frame.turnRule.matches(cardBit, index, null)))
                return false;
            tail.faceUp = true;
            history.recordTurnUp(this);
            return true;
        }
        return updateAcceptMask();
    }

    /**
     * paint(g) draws the cards through NodeList, and the key tip is then drawn over the top card,
     * or over the slot when the pile is empty.
     */
    public final void paint(Graphics g, boolean focused) {
        int px, py;
        if (size == 0) {
            // An empty pile that accepts no rank draws nothing at all.
            if ((acceptMask & 16383) == 0) return;
            int foundationRank = -1;
            int bit = 1;
            // A slot rank is shown only when exactly one rank bit is accepted and that rank is in
            // play; for example rank bits 0x1 give rank 0. Several accepted ranks pass -1.
            for (int i = 0; i <= 13; i++) {
                if ((acceptMask & 16383) == bit && (frame.context.board.cardMask & bit) != 0) {
                    foundationRank = i;
                    break;
                }
                bit <<= 1;
            }
            Card.drawFoundationSlot(g, screenX, screenY, foundationRank);
            px = screenX;
            py = screenY;
        } else {
            paint(g);
            px = tail.drawX;
            py = tail.drawY;
        }
        if (focused) {
            // The frame's shared key slot wins over the pile's own; -1 in both hides the key
            // tip.
            int activeIdx = frame.keySlot >= 0 ? frame.keySlot : keySlot;
            if (activeIdx >= 0) {
                // Centres the label image in a 16 by 32 area from the card's corner, then centres
                // the key image within the label.
                int cx = px + (16 - CalvenexScreen.keyLabelImage.getWidth()) / 2;
                int cy = py + (32 - CalvenexScreen.keyLabelImage.getHeight()) / 2;
                g.drawImage(CalvenexScreen.keyLabelImage, cx, cy, 0);
                cx += (CalvenexScreen.keyLabelImage.getWidth() - CalvenexScreen.keyImages[activeIdx].getWidth()) / 2;
                cy += (CalvenexScreen.keyLabelImage.getHeight() - CalvenexScreen.keyImages[activeIdx].getHeight()) / 2;
                g.drawImage(CalvenexScreen.keyImages[activeIdx], cx, cy, 0);
            }
        }
    }

    /**
     * pos counts from the head (bottom) of the pile and count is the number of cards from pos
     * upward; the walk to pos happens before any rule check.
     */
    public final boolean canTake(int pos, int count) {
        Card curr = head;
        for (int i = 0; i < pos; i++)
            curr = curr.nextCard;

        if (!frame.isEnabled() || frame.moveMode == 0)
            return false;
        if (frame.hasPickRule && !frame.pickRule.matches(curr.cardBit, index, frame))
            return false;
        // The first pile may not be emptied completely under keepsFirstPile.
        if (frame.keepsFirstPile && index == 0 && size == count)
            return false;

        switch (frame.moveMode) {
            // Mode 1 allows only the single top card, mode 2 any single card, and mode 4 exactly
            // runStep cards; mode 4 then falls into mode 3's check that the run reaches the top
            // and forms a chain under runRule.
            case 1: if (count > 1 || pos != size - 1) return false; break;
            case 2: if (count > 1) return false; break;
            case 4: if (frame.runStep != count) return false;
            case 3:
                if (pos + count != size || !frame.runRule.matchesChain(curr, count, true))
                    return false;
                break;
        }

        // Every card being lifted must be face up, whatever the move mode.
        for (int i = 0; i < count; i++) {
            if (!curr.faceUp) return false;
            curr = curr.nextCard;
        }
        return true;
    }

    public final boolean canSelect() {
        if (size > 0)
            return !frame.hasPickRule || frame.pickRule.matches(0, index, null);
        return false;
    }

    /**
     * from is the source pile, pos is the number of cards in the block, and block is its lowest
     * card.
     */
    public final boolean canDrop(Cell from, int pos, Card block) {
        if (from == this || !frame.isEnabled() || frame.acceptMode == 0)
            return false;
        if (frame.hasAcceptRule && !frame.acceptRule.matches(block.cardBit, index, from.frame))
            return false;
        if (size == 0 && frame.hasEmptyRule && !frame.emptyRule.matches(block.cardBit, index, from.frame))
            return false;

        switch (frame.acceptMode) {
            // Mode 1 takes at most one card; mode 3 requires exactly acceptCount cards and then,
            // like mode 2, a chain under acceptRunRule that is checked more strictly for
            // non-foundation piles.
            case 1: if (pos > 1) return false; break;
            case 3: if (pos != frame.acceptCount) return false;
            case 2: if (!frame.acceptRunRule.matchesChain(block, pos, !frame.isFoundation)) return false; break;
        }

        int requiredMask;
        // Foundations reject a block whose lowest card has rank 0. Otherwise such a card matches
        // any rank and suit, unless a later card in the block has a rank. That card's bits are
        // stepped back j times through getAltMask to the lowest position; for example a ranked
        // third card (j = 2) is stepped twice.
        if (block.rank == 0) {
            if (frame.isFoundation) return false;
            requiredMask = 999423;
            Card scanner = block.nextCard;
            for (int j = 1; j < pos; j++) {
                if (scanner.rank != 0) {
                    int cb = scanner.cardBit;
                    for (int z = j; z > 0; z--)
                        cb = frame.acceptRunRule.getAltMask(cb);
                    requiredMask = cb;
                    break;
                }
                scanner = scanner.nextCard;
            }
        } else {
            requiredMask = block.cardBit;
        }

        // The drop succeeds only if the overlap with this pile's mask keeps at least one suit bit
        // and at least one rank bit.
        int available = requiredMask & computeMask();
        return (available & 983040) != 0 && (available & 16383) != 0;
    }

    /**
     * Gives the mask of cards this pile will take next, or 0 when the frame takes nothing.
     */
    private int computeMask() {
        if (frame.acceptMode <= 0)
            return 0;
        if (size > 0) {
            // A rank-0 top card gives no mask of its own. The scan looks down for the first ranked
            // card and then applies getMask once more per rank-0 card above it. For example, a
            // ranked card directly under the top gets getMask twice; with no ranked card at all,
            // the empty-pile mask is stepped size times.
            if (tail.rank == 0) {
                Card scan = tail.previousCard;
                int mask = computeOwnMask(), j = 1;
                for (; j < size; j++) {
                    if (scan.rank != 0) {
                        mask = frame.topCardRule.getMask(scan.cardBit);
                        break;
                    }
                    scan = scan.previousCard;
                }
                for (; j > 0; j--)
                    mask = frame.topCardRule.getMask(mask);
                return mask;
            }
            return frame.topCardRule.getMask(tail.cardBit);
        }
        return computeOwnMask();
    }

    /**
     * Starts from the empty-pile mode: 1 allows all ranks and suits, 2 allows the frame's mask,
     * and any other mode allows nothing.
     */
    private int computeOwnMask() {
        int mask = 0;
        if (frame.acceptMode > 0) {
            switch (frame.emptyAcceptMode) {
                case 1: mask = 999423; break;
                case 2: mask = frame.emptyAcceptMask; break;
            }
            if (frame.hasEmptyRule) {
                // Tests each rank bit with all the mask's suit bits and drops the ranks the empty
                // rule rejects.
                for (int cb = 1; cb < 16384; cb <<= 1) {
                    if ((cb & mask) != 0 && !frame.emptyRule.matches(cb | (mask & 983040), index, null))
                        mask &= ~cb;
                }
            }
        }
        // The final AND keeps only cards the board has in play.
        return mask & frame.context.board.cardMask;
    }

    /**
     * Scans non-foundation frames in order and makes the first legal move onto this pile, so at
     * most one move happens per call. The top card is tried first. Then, by the source's move
     * mode, single cards deeper down (mode 2) or longer runs (modes 3 and 4) are tried, runs only
     * when this pile takes more than one card.
     */
    public final boolean collectOne(CalvenexScreen screen, boolean allowSelected) {
        for (int f = 0; f < screen.frames.length; f++) {
            if (screen.frames[f].isFoundation)
                continue;
            for (int p = 0; p < screen.frames[f].pileCount; p++) {
                Card card = screen.frames[f].piles[p].tail;
                int idx = screen.frames[f].piles[p].size - 1;
                if (screen.frames[f].piles[p].size > 0 && (!card.selected || allowSelected)
                    && screen.frames[f].piles[p].canTake(idx, 1) && canDrop(screen.frames[f].piles[p], 1, card)) {
                    screen.playCard(screen.frames[f].piles[p], idx, this, size, true, false);
                    return true;
                }
                switch (screen.frames[f].moveMode) {
                    case 2:
                        for (int j = 2; j <= screen.frames[f].piles[p].size; j++) {
                            card = card.previousCard;
                            idx--;
                            // Stops when the walk runs past the bottom of the source pile.
                            if (card == null || idx < 0)
                                break;
                            if ((!card.selected || allowSelected) && screen.frames[f].piles[p].canTake(idx, 1) && canDrop(screen.frames[f].piles[p], 1, card)) {
                                screen.playCard(screen.frames[f].piles[p], idx, this, size, true, false);
                                return true;
                            }
                        }
                        break;
                    case 3: case 4:
                        if (frame.acceptMode > 1) {
                            for (int j = 2; j <= screen.frames[f].piles[p].size; j++) {
                                card = card.previousCard;
                                idx--;
                                // A run cannot include a face-down card, so the search down this
                                // pile ends at the first one.
                                if (!card.faceUp)
                                    break;
                                if ((!card.selected || allowSelected) && screen.frames[f].piles[p].canTake(idx, j) && canDrop(screen.frames[f].piles[p], j, card)) {
                                    screen.playCards(screen.frames[f].piles[p], this, j, false);
                                    return true;
                                }
                            }
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Foundations give 2 only for a pile in the same foundation frame, else 6. An empty pile gives
     * 1 only when the whole of a pile in the same frame moves, else 3. Otherwise a suit match
     * between the moved bottom card and this top card gives 5, and anything else 4.
     */
    public final int getRelation(Cell other, int depth, Card bottomCard) {
        if (frame.isFoundation) {
            if (other.frame.isFoundation && frame == other.frame)
                return 2;
            return 6;
        }
        if (size == 0) {
            if (depth == other.size && frame == other.frame)
                return 1;
            return 3;
        }
        if (bottomCard.suit == tail.suit)
            return 5;
        return 4;
    }

    public final int getPriority() {
        int room = capacity();
        // Only an empty pile that can both give and take cards freely, with no empty rule and an
        // accept rule that is absent or a sole match, can get a non-zero priority.
        if (size <= 0
                && frame.moveMode != 0 && frame.moveMode != 4
                && frame.acceptMode != 0 && frame.acceptMode != 3
                && frame.emptyAcceptMode != 0 && !frame.hasEmptyRule
                && (!frame.hasAcceptRule || frame.acceptRule.isSoleMatch(this))) {
            // The mask is every suit and rank in play except rank bit 0; a mode-2 empty mask
            // missing any of them gives priority 0.
            int fullDeck = frame.context.board.cardMask & 0xf3ffe;
            if (frame.emptyAcceptMode == 2 && (frame.emptyAcceptMask & fullDeck) != fullDeck)
                return 0;
            // 1 when no accept rule shrinks the pile's capacity below the deck size, else 2.
            return room == frame.context.board.cards.length ? 1 : 2;
        }
        return 0;
    }

    /**
     * Returns how many of source's top cards can move here at once, or 0. best is the longest
     * stretch that the rules accept, and the result shrinks from there until enough free piles
     * could carry the cards.
     */
    public final int computeSpan(Cell source) {
        int best = 0;
        int room = capacity();
        Card srcBottom = source.tail;
        // Nothing moves unless the target takes cards, has room for more and the source top is
        // face up.
        if (frame.acceptMode == 0 || room <= size || !srcBottom.faceUp)
            return 0;
        int ownMask = computeMask();
        int scanMask;
        if (srcBottom.rank == 0) {
            if (frame.isFoundation) return 0;
            scanMask = 999423;
        } else {
            scanMask = srcBottom.cardBit;
        }

        // Each step down the source pile steps the mask through getAltMask. A ranked card must
        // share both a rank bit and a suit bit with it and then sets the mask to its own bits,
        // while a rank-0 card keeps the stepped mask. best records the longest stretch whose mask
        // meets this pile's.
        for (int scan = 2; scan <= source.size; scan++) {
            srcBottom = srcBottom.previousCard;
            if (room <= size + scan || !srcBottom.faceUp)
                break;
            scanMask = frame.topCardRule.getAltMask(scanMask);
            if (srcBottom.rank == 0) {
                if (frame.isFoundation) break;
            } else if ((srcBottom.rankBit & scanMask) != 0 && (srcBottom.suitBit & scanMask) != 0) {
                scanMask = srcBottom.cardBit;
            } else {
                break;
            }
            int avail = scanMask & ownMask;
            if ((avail & 16383) != 0 && (avail & 983040) != 0)
                best = scan;
        }

        int priCount = 0, otherPri = 0;
        // Counts other piles by getPriority, leaving out the source and this pile; the totals
        // bound how many cards can be moved through free piles.
        for (int ci = 0; ci < frame.context.frames.length; ci++) {
            for (int ci2 = 0; ci2 < frame.context.frames[ci].pileCount; ci2++) {
                if (frame.context.frames[ci].piles[ci2] == source
                    || frame.context.frames[ci].piles[ci2] == this) continue;
                switch (frame.context.frames[ci].piles[ci2].getPriority()) {
                    case 1: otherPri++; break;
                    case 2: priCount++; break;
                }
            }
        }
        int maxVariants = otherPri + priCount;
        int totalPri = 0;
        // For example, priCount 1 and otherPri 2 give 1 + 1 * 2 + 2 * 2 = 7; priCount 0 and
        // otherPri 3 give 1 + 1 * 2 + 2 * 2 = 7. Fewer than two counted piles, or none of priority
        // 1, leave 0.
        if (maxVariants >= 2 && otherPri > 0) {
            if (priCount > 0) {
                totalPri = priCount;
                for (int i = 1; i <= otherPri; i++)
                    totalPri += i * (priCount + 1);
            } else {
                totalPri = 1;
                for (int i = 1; i <= otherPri - 1; i++)
                    totalPri += i * 2;
            }
        }

        Card fromBottom = source.tail;
        for (int j = 1; j < best; j++)
            fromBottom = fromBottom.previousCard;
        // Starts from the deepest card of the best stretch and moves one card toward the top per
        // step. It returns the first span that either count can carry and whose lowest card
        // canDrop accepts; a span of 1 is never returned.
        for (int span = best; span > 1; span--) {
            if ((maxVariants >= span - 1 || totalPri >= span - 1)
                && canDrop(source, 1, fromBottom))
                return span;
            fromBottom = fromBottom.nextCard;
        }
        return 0;
    }

    /**
     * Checks one given depth instead of searching. Each of the top depth cards must be face up,
     * the lowest must drop here, the run must chain under topCardRule, and the free-pile counts
     * must cover depth - 1 cards.
     */
    public final boolean canSpan(Cell source, int depth) {
        Card srcBottom = source.tail;
        if (frame.acceptMode == 0 || capacity() < size + depth || !srcBottom.faceUp)
            return false;
        for (int j = 1; j < depth; j++) {
            srcBottom = srcBottom.previousCard;
            if (!srcBottom.faceUp)
                return false;
        }
        if (!canDrop(source, 1, srcBottom) || !frame.topCardRule.matchesChain(srcBottom, depth, !frame.isFoundation))
            return false;

        int priCount = 0, otherPri = 0;
        for (int ci = 0; ci < frame.context.frames.length; ci++) {
            for (int ci2 = 0; ci2 < frame.context.frames[ci].pileCount; ci2++) {
                if (frame.context.frames[ci].piles[ci2] == source
                    || frame.context.frames[ci].piles[ci2] == this) continue;
                switch (frame.context.frames[ci].piles[ci2].getPriority()) {
                    case 1: otherPri++; break;
                    case 2: priCount++; break;
                }
            }
        }
        int maxVariants = otherPri + priCount;
        // Enough counted piles settle it at once; otherwise the weighted total from the same
        // formula as computeSpan decides.
        if (maxVariants >= depth - 1)
            return true;
        int totalPri = 0;
        if (maxVariants >= 2 && otherPri > 0) {
            if (priCount > 0) {
                totalPri = priCount;
                for (int i = 1; i <= otherPri; i++)
                    totalPri += i * (priCount + 1);
            } else {
                totalPri = 1;
                for (int i = 1; i <= otherPri - 1; i++)
                    totalPri += i * 2;
            }
        }
        return totalPri >= depth - 1;
    }

    /**
     * An accept rule's extreme value bounds how many cards the pile may hold; without one, the
     * whole deck fits.
     */
    private int capacity() {
        return frame.hasAcceptRule ? frame.acceptRule.extremeValue(this) : frame.context.board.cards.length;
    }

    /** Returns the number of valid pick-up positions in this pile under its move mode. */
    public final int countMatches() {
        int count = 0;
        if (size > 0) {
            switch (frame.moveMode) {
                case 1:
                    if (canTake(size - 1, 1)) count++;
                    break;
                case 2:
                    for (int i = 0; i < size; i++)
                        if (canTake(i, 1)) count++;
                    break;
                case 3:
                    // Counts run lengths 1, 2, 3 and so on up from the top, stopping at the first
                    // length that cannot be taken; mode 4 steps the length by runStep instead.
                    for (int i = 1; i <= size; i++) {
                        if (!canTake(size - i, i)) break;
                        count++;
                    }
                    break;
                case 4: {
                    int step = frame.runStep;
                    for (int i = step; i <= size; i += step) {
                        if (!canTake(size - i, i)) break;
                        count++;
                    }
                    break;
                }
            }
        }
        return count;
    }

    public final Frame frame;
    public final int index;
    /**
     * The mask from computeOwnMask, set by reset and updateAcceptMask, that paint uses to draw an
     * empty slot's rank.
     */
    public int acceptMask;
    /**
     * Set by endDeal, or at once for a disabled frame; while it is set, deal and dealStep do
     * nothing.
     */
    public boolean done;
    public boolean expanded;
    /**
     * The area that layout fits the cards into; the anchor and every wrap are measured against it.
     */
    public Rect bounds = new Rect();
    public Rect tmpBounds = new Rect();
    /**
     * Anchor of the lowest card, set by layout and used by paint for an empty slot.
     */
    public int screenX;
    public int screenY;
    /**
     * Index into CalvenexScreen.keyImages for this pile's key tip; -1 means none, and paint
     * prefers the frame's keySlot when that is not negative.
     */
    public int keySlot = -1;

    /**
     * Cards dealt by deal types 0 and 1; with deal type 1 it is read per pile, otherwise copied
     * from the frame.
     */
    public final int dealCount;
    public final int startSuit;
    public final int startRank;
    /**
     * Ranges of deal positions dealt face down in modes 3 and 4; mode 4 reads a table per pile,
     * other modes share the frame's.
     */
    public final IndexTable faceDownRanges;
}
