/*
 * Replays a recorded game from the secondary bit stream. The constructor decodes a starting deck
 * and deals it, then advanceDemo reads actions from the script and returns the state that performs
 * each one. Each animate call runs one step of the current state (cursor glide, highlighting or
 * card move) once nextTickTime has passed, then asks advanceDemo for the next action. Every read
 * shares one stream position, so the constructor, advanceDemo, pickPile and the redeal must read
 * fields in exactly the order the script was written. The Back command stops the timer and returns
 * to the parent screen.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Plays a scripted Calvenex demo from the secondary bit stream. The timer drives a state machine:
 * 0 is stopped, 1-3 are a move, 4-5 are a deal, 6-7 are the end of a round, and 8-9 are a redeal.
 */
public final class CalvenexDemoScreen extends Solitaire {

    /* demo */
    private boolean movesRuns;
    /**
     * Set when any frame has moveMode 2; a single-card move then reads its source position from
     * the script instead of taking the top card.
     */
    private boolean picksAnyCard;
    /**
     * Number of cards in the current move; never below 1.
     */
    private int moveCount;
    /**
     * Position in sourcePile of the first moved card, counted from head.
     */
    private int sourceIndex;
    private Cell sourcePile;
    private Cell targetPile;
    /**
     * Next entry of dealtPiles that state 4 highlights; reaching dealtPiles.length switches to
     * state 5.
     */
    private int dealtIndex;
    private Cell[] dealtPiles;
    /**
     * Cursor position in play-area pixels, moved in steps by moveCursor and drawn by drawOverlay.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Text of the centred box drawn by drawOverlay; null hides the box.
     */
    private String message = null;
    private int state;
    /**
     * Time in milliseconds before which animate does nothing; each step sets it to pace the next
     * one.
     */
    private long nextTickTime;
    
    private Screen parentScreen;

    public CalvenexDemoScreen(GameView display, Screen parent, GameDataLoader data) {
        super(display, data);

        this.parentScreen = parent;

        data.secondaryData.reset();

        picksAnyCard = false;
        movesRuns = false;
        // All frames are scanned once so later reads know which optional fields the script holds:
        // movesRuns adds a move count, picksAnyCard a source position.
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].acceptMode > 1 || frames[i].moveMode > 2) {
                movesRuns = true;
            }
            if (frames[i].moveMode == 2) {
                picksAnyCard = true;
            }
        }

        for (int i = 0; i < board.cards.length; ++i) {
            // Each deck byte packs a 2-bit value into bits 4-5 and a 4-bit value into bits 0-3;
            // for example, reads of 3 and 10 give 0x3A.
            board.deck[i] = (byte) (gameState.secondaryData.readBits(2) << 4);
            board.deck[i] |= (byte) gameState.secondaryData.readBits(4);
        }

        // The script refers to piles and cards by position, so the deal must use exactly this
        // decoded order.
        newGame(true, board.deck);
        dealing = false;

        // The cursor starts centred, and moveCursor glides it from here to the first target.
        cursorX = Solitaire.playArea.getWidth() / 2;
        cursorY = (Solitaire.playArea.getHeight() - Solitaire.cursorImage.getHeight()) / 2;
        repaintAll();

        title = "Demo: Calvenex";
        rightStatus = "Back";

        // The first action is decoded now, so animate already has a state and a delay to act on.
        state = advanceDemo();
    }
    
    public final synchronized void handleCommand(int command) {
        // 4096 is the command bound in activate; setting state 0 first makes any later animate
        // call return at once.
        if (command == 4096) {
            state = 0; 
            display.stopTimer();
            display.setScreen(parentScreen);
            return;
        }
    }
    
    public final synchronized void activate() {
        display.setKeyActions(-1, -1, 4096);
        display.startTimer(250);
    }
    
    public final void drawOverlay(Graphics g) {
        g.drawImage(Solitaire.cursorImage, cursorX, cursorY, 0);
        if (message != null) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            int height = font.getHeight();
            // The box is the text width plus one line height of padding on each side. The font
            // shrinks from large bold to medium and then small while the box is wider than the
            // play area, and the small font is kept even if it still overflows.
            int width = font.stringWidth(message) + 2 * height;
            if (width > Solitaire.playArea.getWidth()) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                height = font.getHeight();
                width = font.stringWidth(message) + 2 * height;
                if (width > Solitaire.playArea.getWidth()) {
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    height = font.getHeight();
                    width = font.stringWidth(message) + 2 * height;
                }
            }
            // Three line heights leave one line of padding above and below the text, which is
            // drawn at an offset of height on both axes.
            int boxHeight = height * 3;
            
            int xpos = (Solitaire.playArea.getWidth() - width) / 2;
            int ypos = (Solitaire.playArea.getHeight() - boxHeight) / 2;
            g.setColor(0xFFFFFF);
            g.fillRect(xpos, ypos, width, boxHeight);
            g.setColor(0x000000);
            g.drawRect(xpos, ypos, width, boxHeight);
            g.setFont(font);
            g.drawString(message, xpos + height, ypos + height, 0);
        }
    }

    /* runs the next step of the scripted demo once its delay has passed */
    public final synchronized void animate() {
        // Returning early keeps the current state, so the step runs on the first call after its
        // delay.
        if (System.currentTimeMillis() < nextTickTime) return;
        
        switch (state) {
            case 0:
                return;
            case 1:
                // State 1 moves the cursor to the first moved card, highlights the whole run, and
                // then waits 1 second before state 2.
                moveCursor(sourcePile, sourceIndex);
                Card card = sourcePile.head;
                // The cards being moved start at sourceIndex. The pile must hold at least
                // sourceIndex + moveCount cards, or nextCard runs off the end.
                for (int i = 0; i < sourceIndex; i++) {
                    card = card.nextCard;
                }
                for (int moveIndex = 0; moveIndex < moveCount; moveIndex++) {
                    card.highlighted = true;
                    card = card.nextCard;
                }
                repaintAll();
                state = 2;
                nextTickTime = System.currentTimeMillis() + 1000;
                break;
            case 2:
                // An empty target points at position 0, and any other target at its top card, so
                // the cursor lands where the moved cards will go.
                moveCursor(targetPile, targetPile.size == 0 ? 0 : targetPile.size - 1);
                state = 3;
                nextTickTime = System.currentTimeMillis() + 500;
                break;
            case 3:
                if (moveCount == 1) {
                    // A single card goes through moveCard with an explicit index, which lets it
                    // come from inside the pile when picksAnyCard is set; longer runs pass only
                    // the count to moveCards.
                    moveCard(sourcePile, sourceIndex, targetPile, targetPile.size, true);
                } else {
                    moveCards(sourcePile, targetPile, moveCount);
                }
                // The move itself has no delay of its own; advanceDemo sets the delay before the
                // next step.
                state = advanceDemo();
                break;
            case 4:
                // Each call highlights the top card of one dealt pile, 500 ms apart; for three
                // piles, state 4 runs three times and dealtIndex ends at 3.
                moveCursor(dealtPiles[dealtIndex], dealtPiles[dealtIndex].size - 1);
                dealtPiles[dealtIndex].tail.highlighted = true;
                repaintAll();
                
                dealtIndex++;
                if (dealtIndex == dealtPiles.length) {
                    state = 5;
                }
                nextTickTime = System.currentTimeMillis() + 500;
                break;
            case 5:
                for (int i = 0; i < dealtPiles.length; i++) {
                    // Each dealt pile loses its top card to undoStack and is laid out again, and
                    // the array is dropped once every pile is done.
                    undoStack.addLast(dealtPiles[i].removeLast());
                    dealtPiles[i].layout(false);
                }
                dealtPiles = null;
                repaintAll();
                state = advanceDemo();
                break;
            case 6:
                // State 6 only moves the cursor and waits 1 second; the stock is turned in state
                // 7.
                moveCursor(null, 0);
                state = 7;
                nextTickTime = System.currentTimeMillis() + 1000;
                break;
            case 7:
                board.turnStockInDemo(this);
                state = advanceDemo();
                break;
            case 8:
                message = "Deal again";
                repaintAll();
                state = 9;
                nextTickTime = System.currentTimeMillis() + 2000;
                break;
            case 9: {
                message = null;
                // An 8-bit count of deck slots to refill, each read with the same 2-bit and 4-bit
                // layout as the constructor; a count of 0 skips the redeal but still moves on
                // through the script.
                int slotCount = gameState.secondaryData.readBits(8);
                for (int i = 0; i < slotCount; i++) {
                    board.deck[i] = (byte) (gameState.secondaryData.readBits(2) << 4);
                    board.deck[i] |= (byte) gameState.secondaryData.readBits(4);
                }
                if (slotCount > 0) {
                    dealAgain(true, board.deck);
                }
                repaintAll();
                state = advanceDemo();
                break;
            }
        }
    }

    /* reads the next demo action from the script and returns the state that performs it */
    private int advanceDemo() {
        int nextState = 0;
        // dirty records whether any card was flipped during this call, so empty piles are
        // refreshed once at the end.
        dirty = false;
        // The loop repeats only after a face-up flip, so flips are applied at once and the first
        // other action ends the call. For example, two flip records followed by a move flip two
        // cards, then set up state 1.
        for (;;) {
            boolean moved = false;
            // A set flag bit introduces a 2-bit control code; a clear one introduces a move or,
            // when drawMode is 1, a deal.
            if (gameState.secondaryData.readBool()) {
                switch (gameState.secondaryData.readBits(2)) {
                    case 0: 
                        pickPile().tail.faceUp = true;
                        dirty = true;
                        moved = true;
                        break; 
                    case 1: 
                        nextState = 6;
                        nextTickTime = System.currentTimeMillis() + 500;
                        break;
                    case 2: 
                        nextState = 8;
                        nextTickTime = System.currentTimeMillis() + 500;
                        break;
                    case 3: 
                        nextState = 0;
                        // Code 3 ends the script: state 0 makes animate do nothing, the timer is
                        // stopped, and drawOverlay shows the completion message.
                        display.stopTimer();
                        message = "The demo is completed.";
                        repaintAll();
                        break;
                }
            } else {
                if(drawMode != 1) {
                    // The source is read before the target, matching the order of fields in the
                    // script.
                    sourcePile = pickPile();
                    targetPile = pickPile();

                    if (movesRuns) {
                        // A flag bit picks a 9-bit or a 4-bit field, so short counts take fewer
                        // bits. One is added, so moveCount is at least 1.
                        moveCount = gameState.secondaryData.readBool() ? gameState.secondaryData.readBits(9) : gameState.secondaryData.readBits(4);
                        moveCount += 1;
                    } else {
                        moveCount = 1;
                    }
                    // A single card in a layout where any card may be picked gives its position
                    // explicitly. Otherwise the moved cards are the top moveCount cards of the
                    // source.
                    sourceIndex = picksAnyCard && moveCount == 1 ? (gameState.secondaryData.readBool() ? gameState.secondaryData.readBits(9) : gameState.secondaryData.readBits(4)) : sourcePile.size - moveCount;
                    nextState = 1;
                } else {
                    // The script stores the pile count minus one, so a stored 2 gives three dealt
                    // piles.
                    int n = gameState.secondaryData.readTree(4, 8);
                    dealtPiles = new Cell[n + 1];
                    for(int i = 0; i < dealtPiles.length; i++){
                        dealtPiles[i] = pickPile();
                    }
                    dealtIndex = 0;
                    nextState = 4;
                }
                // Moves and deals both start their first animate step 500 ms later.
                nextTickTime = System.currentTimeMillis() + 500;
            }
            if (!moved) {
                if (dirty) {
                    refreshEmptyPiles();
                }
                return nextState;
            }
        }
    }

    private Cell pickPile() {
        // Frame and pile indices are only read when there is more than one choice. The bit widths
        // must match the ones the script was written with.
        int frameIndex = frames.length > 1 ? gameState.secondaryData.readBits(frameBits) : 0;
        int pileIndex = frames[frameIndex].indexBits > 0 ? gameState.secondaryData.readBits(frames[frameIndex].indexBits) : 0;
        return frames[frameIndex].piles[pileIndex];
    }
    
    private void refreshEmptyPiles() {
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < frames[i].pileCount; j++) {
                // Only empty piles are checked; any updateAcceptMask call that returns true sets
                // dirty, so the screen is repainted once after the loop.
                if (frames[i].piles[j].size == 0 && frames[i].piles[j].updateAcceptMask()) {
                    dirty = true;
                }
            }
        }
        if (dirty) {
            repaintAll();
        }
    }
    
    private void moveCursor(Cell target, int position) {
        int sx = cursorX;
        int sy = cursorY;
        int ex = getCardX(target, position);
        int ey = getCardY(target, position);
        int dx = ex - sx;
        int dy = ey - sy;
        // The cursor moves about 4 pixels per step along the longer axis, with the step count
        // capped at a quarter of the display width; a 100-pixel move takes 25 steps. A distance
        // under 4 gives n = 0, which skips the loop and leaves the cursor where it was.
        int n = Math.max(Math.abs(dy), Math.abs(dx)) / 4;
        if (n > display.getWidth() / 4) {
            n = display.getWidth() / 4;
        }
        for (int i = 1; i <= n; i++) {
            // Each position is worked out from the start point with integer division, so the last
            // step lands exactly on the end point.
            cursorX = sx + i * dx / n;
            cursorY = sy + i * dy / n;
            repaintAll();
        }
    }
}
