/*
 * Runs one card solitaire screen on top of Solitaire. Soft-key, menu and dialog command codes are
 * routed through handleCommand; the four arrow methods and the number keys move a cursor between
 * piles; and every play is logged in a MoveHistory for undo, bookmarks and rollback. Plays go
 * through playCard and playCards, which log to moveHistory before changing any pile. endTurn then
 * runs autoMove, which reveals top cards, checks for a win or a dead end and can collect cards
 * onto foundations. saveState and loadState use the same field order, and after loading the cursor
 * is reset to the first pickable pile.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CalvenexScreen extends Solitaire
{
    /**
     * Sized 12, one entry per key slot that onKeyAction maps (1 to 9, 0, * and #).
     */
    public static Image[] keyImages = new Image[12];
    
    public static Image keyLabelImage;
    
    /**
     * Flat list of every pile in frames, sized by the superclass's totalPiles and filled in the
     * constructor. Reveal passes, cursor resets and highlight clearing all walk this list.
     */
    public Cell[] allPiles;
    
    /**
     * Undo and bookmark log bound to this screen. newGame and redeal reset it.
     */
    public final MoveHistory moveHistory;
    
    /**
     * One pile per key slot, 12 entries, set to null in the constructor.
     */
    public Cell[] keyPiles = new Cell[12];
    
    public Frame[] keyFrames = new Frame[12];
    
    /**
     * When null the cursor sits at the board origin, and arrow moves measure distances from
     * board.originX and board.originY instead of a pile position.
     */
    public Cell cursorPile = null;
    
    /**
     * Position of the selected card inside cursorPile. clampIndex and drawOverlay keep it within 0
     * to size - 1.
     */
    public int cursorIndex;
    
    public static final String[] gameMenuLabels = { "New game", "Restart game", "Statistics" };
    
    /**
     * Paired by position with gameMenuLabels: 12 new game, 13 restart, 14 statistics, all handled
     * in handleCommand.
     */
    public static final int[] gameMenuCommands = { 12, 13, 14 };
    
    /**
     * Has no fixed command array. Case 8 of handleCommand builds one on each call so entries can
     * be disabled with -1.
     */
    public static final String[] moveMenuLabels = { "Collect all", "Set bookmark", "Back to bookmark" };
    
    public static final String[] helpMenuLabels = { "Rules", "Show demo", "Card moving", "Available moves", "About" };
    
    /**
     * Paired by position with helpMenuLabels, so "Available moves" sends 28 and "About" sends 23.
     */
    public static final int[] helpMenuCommands = { 20, 21, 22, 28, 23 };
    
    public static final String[] styleMenuLabels = { "Game style", "Card back", "Background" };
    
    public static final int[] styleMenuCommands = { 24, 25, 26 };
    
    /**
     * True while the available-moves view is up. Any key or arrow press checks it and calls
     * showMainMenu first.
     */
    public boolean movesShown = false;
    
    /**
     * Sets the default soft keys, Menu sending command 4 and Undo sending 5, then builds allPiles
     * and moveHistory and clears the key slot arrays. totalPiles must equal the sum of pileCount
     * over all frames, or the fill loop runs past the array or leaves null entries that later
     * loops read.
     */
    public CalvenexScreen(final GameView view, final GameDataLoader loader) {
        super(view, loader);
        this.leftStatus = "Menu";
        this.leftCommand = 4;
        this.rightStatus = "Undo";
        this.rightCommand = 5;
        this.allPiles = new Cell[this.totalPiles];
        this.moveHistory = new MoveHistory(this);
        int index = 0;
        // allPiles lists piles frame by frame. This order decides which card is picked first
        // after loading or after a turn.
        for (int i = 0; i < this.frames.length; ++i) {
            for (int j = 0; j < this.frames[i].pileCount; ++j) {
                this.allPiles[index] = this.frames[i].piles[j];
                ++index;
            }
        }
        for (int k = 0; k < 12; ++k) {
            this.keyPiles[k] = null;
            this.keyFrames[k] = null;
        }
    }
    
    @Override
    public final synchronized void activate() {
        this.display.setKeyActions(this.leftCommand, -1, this.rightCommand);
    }
    
    /**
     * Repaints only when dirty is set. Cursor moves, reveals and clamps set that flag, so callers
     * change state first and call this afterwards.
     */
    public final void updateState() {
        if (this.dirty) {
            this.repaintAll();
        }
    }
    
    @Override
    public final void handleCommand(final int command) {
        switch (command) {
            // Confirmed new game: the abandoned game is counted as a loss and settings are saved
            // before dealing, so the loss is stored even when newGame stops at the help page
            // because difficulty has run out.
            case 1: {
                this.display.setScreen(this);
                ++this.display.losses;
                this.display.saveSettings(false);
                this.newGame(true);
                break;
            }
            case 2: {
                // Restart: newGame(false) deals the current board.deck again and uses up no
                // difficulty.
                this.display.setScreen(this);
                this.newGame(false);
                break;
            }
            // Builds the main menu. Exit always comes last with 4097, so the arrays hold 5
            // entries, or 6 when the Register entry is included.
            case 4: {
                String[] labels;
                int[] commands;
                // the "Register" entry is only offered while the stored code does not match
                if (this.display.seedCheck != 0 && GameView.powMod(this.display.seed) == this.display.seedCheck) {
                    labels = new String[5];
                    commands = new int[5];
                    labels[4] = "Exit";
                    commands[4] = 4097;
                }
                else {
                    labels = new String[6];
                    commands = new int[6];
                    labels[4] = "Register";
                    commands[4] = 27;
                    labels[5] = "Exit";
                    commands[5] = 4097;
                }
                labels[0] = "Game menu";
                commands[0] = 7;
                labels[1] = "Move menu";
                commands[1] = 8;
                labels[2] = "Options menu";
                commands[2] = 9;
                labels[3] = "Help menu";
                commands[3] = 10;
                // The menu screen is given this screen as its parent, so the command picked there
                // comes back into this method.
                this.display.setScreen(new SettingsScreen(this.display, this, labels, commands));
                break;
            }
            case 5: {
                // Undo: moveHistory replays the undo on this screen, and updateState repaints if
                // anything set dirty.
                this.moveHistory.replay(this);
                this.updateState();
                break;
            }
            case 6: {
                this.display.setScreen(this);
                // Dealing again is refused when the game has none or when dealsAgain has reached
                // dealAgainLimit.
                if (!this.canDealAgain || this.dealsAgain >= this.dealAgainLimit) {
                    this.display.showDialog(this, "You can't deal again.");
                    break;
                }
                this.redeal();
                break;
            }
            case 7: {
                this.display.setScreen(new SettingsScreen(this.display, this, CalvenexScreen.gameMenuLabels, CalvenexScreen.gameMenuCommands));
                break;
            }
            case 8: {
                final int[] moveCommands = new int[3];
                // "Collect all" is disabled in drawMode 1. moveToFoundation also does nothing
                // unless drawMode is 0.
                moveCommands[0] = ((this.drawMode == 1) ? -1 : 16);
                moveCommands[1] = 17;
                // "Back to bookmark" is offered only after mark has stored at least one bookmark.
                moveCommands[2] = (this.moveHistory.hasMarks() ? 18 : -1);
                this.display.setScreen(new SettingsScreen(this.display, this, CalvenexScreen.moveMenuLabels, moveCommands));
                break;
            }
            case 9: {
                this.display.setScreen(new SettingsScreen(this.display, this, CalvenexScreen.styleMenuLabels, CalvenexScreen.styleMenuCommands));
                break;
            }
            case 10: {
                this.display.setScreen(new SettingsScreen(this.display, this, CalvenexScreen.helpMenuLabels, CalvenexScreen.helpMenuCommands));
                break;
            }
            case 29: {
                // 29 is the Back command that showAvailableMoves installs on the right soft key.
                this.showMainMenu();
                break;
            }
            case 12: {
                // A won game starts a new deal at once, without asking for confirmation.
                if (this.isWon()) {
                    this.display.setScreen(this);
                    this.newGame(true);
                    break;
                }
                this.display.showDialogWithOptions(this, "Do You want to start new game?", 1, 4096);
                break;
            }
            case 13: {
                this.display.showDialogWithOptions(this, "Do You want to restart game?", 2, 4096);
                break;
            }
            case 14: {
                this.display.setScreen(new ResultScreen(this.display, this, false));
                break;
            }
            case 16: {
                this.display.setScreen(this);
                this.moveToFoundation();
                break;
            }
            case 17: {
                this.display.setScreen(this);
                this.moveHistory.mark();
                break;
            }
            case 18: {
                this.display.setScreen(this);
                this.moveHistory.rollbackTo(this);
                break;
            }
            case 19: {
                if (this.cursorPile != null) {
                    // Lays out the cursor pile again with true before going back to this screen.
                    this.cursorPile.layout(true);
                }
                this.display.setScreen(this);
                break;
            }
            case 20: {
                this.display.setScreen(new HelpScreen(this.display, this));
                break;
            }
            case 21: {
                this.display.setScreen(new CalvenexDemoScreen(this.display, this, this.gameState));
                break;
            }
            case 22: {
                this.display.setScreen(new HelpScreen(this.display, this, 1));
                break;
            }
            case 23: {
                this.display.setScreen(new HelpScreen(this.display, this, 0));
                break;
            }
            case 28: {
                // showAvailableMoves here always returns true, so this screen is always shown
                // again.
                if (this.showAvailableMoves()) {
                    this.display.setScreen(this);
                    break;
                }
                break;
            }
            case 24: {
                this.display.setScreen(new SettingsScreen(this.display, this, -1));
                break;
            }
            case 25: {
                this.display.setScreen(new BackgroundPicker(this.display, this, false));
                break;
            }
            case 26: {
                this.display.setScreen(new BackgroundPicker(this.display, this, true));
                break;
            }
            case 27: {
                this.display.setScreen(new HelpScreen(this.display, this, 2));
                break;
            }
            case 4096: {
                this.display.setScreen(this);
                break;
            }
            case 4097: {
                this.display.midlet.exitMIDlet();
                break;
            }
            case 4100: {
                this.display.setScreen(this);
                // Starts a new deal on display.game, not directly on this screen.
                this.display.game.newGame(true);
                break;
            }
        }
    }
    
    @Override
    public final boolean showsKeyTip(final Cell cell) {
        return this.display.showKeyTips && this.canAccept(cell);
    }
    
    @Override
    public final void drawOverlay(final Graphics graphics) {
        if (this.display.showKeyTips && this.hasKeySlots() && this.board.hasStock) {
            this.board.drawMarker(graphics);
        }
        if (this.cursorPile != null && this.cursorIndex >= this.cursorPile.size) {
            this.cursorIndex = ((this.cursorPile.size > 0) ? (this.cursorPile.size - 1) : 0);
        }
        // The cursor is drawn even when cursorPile is null. Position lookup then relies on
        // getCardX and getCardY handling a null cell.
        graphics.drawImage(Solitaire.cursorImage, this.getCardX(this.cursorPile, this.cursorIndex), this.getCardY(this.cursorPile, this.cursorIndex), 0);
    }
    
    @Override
    public final void onKeyAction(final int key) {
        if (this.movesShown) {
            this.showMainMenu();
        }
        // Keys 1 to 9 map to slots 0 to 8, 0 to slot 9, * to 10 and # to 11.
        switch (key) {
            case Canvas.KEY_NUM1: {
                this.onKeySlot(0);
                break;
            }
            case Canvas.KEY_NUM2: {
                this.onKeySlot(1);
                break;
            }
            case Canvas.KEY_NUM3: {
                this.onKeySlot(2);
                break;
            }
            case Canvas.KEY_NUM4: {
                this.onKeySlot(3);
                break;
            }
            case Canvas.KEY_NUM5: {
                this.onKeySlot(4);
                break;
            }
            case Canvas.KEY_NUM6: {
                this.onKeySlot(5);
                break;
            }
            case Canvas.KEY_NUM7: {
                this.onKeySlot(6);
                break;
            }
            case Canvas.KEY_NUM8: {
                this.onKeySlot(7);
                break;
            }
            case Canvas.KEY_NUM9: {
                this.onKeySlot(8);
                break;
            }
            case Canvas.KEY_NUM0: {
                this.onKeySlot(9);
                break;
            }
            case Canvas.KEY_STAR: {
                this.onKeySlot(10);
                break;
            }
            case Canvas.KEY_POUND: {
                this.onKeySlot(11);
                break;
            }
        }
    }
    
    /**
     * Does nothing here, so number keys have no effect beyond closing the available-moves view.
     */
    public void onKeySlot(final int slot) {
    }
    
    /**
     * Example: the best so far at dx 5, dy 10 and a candidate at dx 1, dy 30 returns true, because
     * only the candidate is within 2 of the axis. The best at dx 1, dy 10 and a candidate at dx 3,
     * dy 4 returns false, because the candidate is off-axis even though it is nearer.
     */
    public static boolean isNearerVertically(final int dx, final int dy, final int bestDx, final int bestDy) {
        if (bestDx > 2) {
            // Cursor comparator for vertical moves, where dx is the sideways offset and dy the
            // distance in the travel direction. A best so far more than 2 pixels off-axis loses to
            // any candidate within 2 of the axis, otherwise to a nearer dy, then to a smaller dx
            // on a dy tie.
            if (dx <= 2 || bestDy > dy || (bestDy == dy && bestDx > dx)) {
                return true;
            }
        }
        else if (dx <= 2 && bestDy > dy) {
            return true;
        }
        return false;
    }
    
    /**
     * Same rule as isNearerVertically with the axes exchanged, for left and right moves: dy is the
     * off-axis offset and dx the distance travelled.
     */
    public static boolean isNearerHorizontally(final int dx, final int dy, final int bestDx, final int bestDy) {
        // Example: the best so far at dx 20, dy 0 and a candidate at dx 15, dy 2 returns true. The
        // same candidate at dy 3 returns false, because it is off-axis while the best is not.
        if (bestDy > 2) {
            if (dy <= 2 || bestDx > dx || (bestDx == dx && bestDy > dy)) {
                return true;
            }
        }
        else if (dy <= 2 && bestDx > dx) {
            return true;
        }
        return false;
    }
    
    @Override
    public void moveUp() {
        if (this.movesShown) {
            this.showMainMenu();
        }
        boolean found = false;
        int primary = 0;
        int secondary = 0;
        final int originX = (this.cursorPile == null) ? this.board.originX : this.cursorPile.screenX;
        final int originY = (this.cursorPile == null) ? this.board.originY : this.cursorPile.screenY;
        Cell candidate = null;
        // The board is seeded as a rival only when the cursor is on a pile, so the cursor cannot
        // jump from the board to the board.
        if (this.board.isActive() && this.cursorPile != null && this.board.originY < originY) {
            found = true;
            primary = Math.abs(this.board.originX - originX);
            secondary = originY - this.board.originY;
        }
        for (int i = 0; i < this.frames.length; ++i) {
            for (int j = 0; j < this.frames[i].pileCount; ++j) {
                if (this.canPick(this.frames[i].piles[j]) && this.frames[i].piles[j].screenY < originY) {
                    final int dx = Math.abs(this.frames[i].piles[j].screenX - originX);
                    final int dy = originY - this.frames[i].piles[j].screenY;
                    if (!found || isNearerVertically(dx, dy, primary, secondary)) {
                        candidate = this.frames[i].piles[j];
                        primary = dx;
                        secondary = dy;
                        found = true;
                    }
                }
            }
        }
        // Without any candidate the cursor and dirty are left unchanged.
        if (found) {
            this.setSelected(candidate);
            this.dirty = true;
        }
    }
    
    @Override
    public void moveDown() {
        if (this.movesShown) {
            this.showMainMenu();
        }
        boolean found = false;
        int primary = 0;
        int secondary = 0;
        final int originX = (this.cursorPile == null) ? this.board.originX : this.cursorPile.screenX;
        final int originY = (this.cursorPile == null) ? this.board.originY : this.cursorPile.screenY;
        Cell candidate = null;
        if (this.board.isActive() && this.cursorPile != null && this.board.originY > originY) {
            found = true;
            primary = Math.abs(this.board.originX - originX);
            secondary = this.board.originY - originY;
        }
        for (int i = 0; i < this.frames.length; ++i) {
            for (int j = 0; j < this.frames[i].pileCount; ++j) {
                if (this.canPick(this.frames[i].piles[j]) && this.frames[i].piles[j].screenY > originY) {
                    final int dx = Math.abs(this.frames[i].piles[j].screenX - originX);
                    final int dy = this.frames[i].piles[j].screenY - originY;
                    if (!found || isNearerVertically(dx, dy, primary, secondary)) {
                        candidate = this.frames[i].piles[j];
                        primary = dx;
                        secondary = dy;
                        found = true;
                    }
                }
            }
        }
        if (found) {
            this.setSelected(candidate);
            this.dirty = true;
        }
    }
    
    @Override
    public void moveLeft() {
        if (this.movesShown) {
            this.showMainMenu();
        }
        boolean found = false;
        int primary = 0;
        int secondary = 0;
        final int originX = (this.cursorPile == null) ? this.board.originX : this.cursorPile.screenX;
        final int originY = (this.cursorPile == null) ? this.board.originY : this.cursorPile.screenY;
        Cell candidate = null;
        // Horizontal search: primary holds the distance travelled and secondary the vertical
        // offset, the reverse of moveUp and moveDown, which is why isNearerHorizontally is used
        // below.
        if (this.board.isActive() && this.cursorPile != null && this.board.originX < originX) {
            found = true;
            primary = originX - this.board.originX;
            secondary = Math.abs(this.board.originY - originY);
        }
        for (int i = 0; i < this.frames.length; ++i) {
            for (int j = 0; j < this.frames[i].pileCount; ++j) {
                if (this.canPick(this.frames[i].piles[j]) && this.frames[i].piles[j].screenX < originX) {
                    final int dy = Math.abs(this.frames[i].piles[j].screenY - originY);
                    final int dx = originX - this.frames[i].piles[j].screenX;
                    if (!found || isNearerHorizontally(dx, dy, primary, secondary)) {
                        candidate = this.frames[i].piles[j];
                        primary = dx;
                        secondary = dy;
                        found = true;
                    }
                }
            }
        }
        if (found) {
            this.setSelected(candidate);
            this.dirty = true;
        }
    }
    
    @Override
    public void moveRight() {
        if (this.movesShown) {
            this.showMainMenu();
        }
        boolean found = false;
        int primary = 0;
        int secondary = 0;
        final int originX = (this.cursorPile == null) ? this.board.originX : this.cursorPile.screenX;
        final int originY = (this.cursorPile == null) ? this.board.originY : this.cursorPile.screenY;
        Cell candidate = null;
        if (this.board.isActive() && this.cursorPile != null && this.board.originX > originX) {
            found = true;
            primary = this.board.originX - originX;
            secondary = Math.abs(this.board.originY - originY);
        }
        for (int i = 0; i < this.frames.length; ++i) {
            for (int j = 0; j < this.frames[i].pileCount; ++j) {
                if (this.canPick(this.frames[i].piles[j]) && this.frames[i].piles[j].screenX > originX) {
                    final int dy = Math.abs(this.frames[i].piles[j].screenY - originY);
                    final int dx = this.frames[i].piles[j].screenX - originX;
                    if (!found || isNearerHorizontally(dx, dy, primary, secondary)) {
                        candidate = this.frames[i].piles[j];
                        primary = dx;
                        secondary = dy;
                        found = true;
                    }
                }
            }
        }
        if (found) {
            this.setSelected(candidate);
            this.dirty = true;
        }
    }
    
    /**
     * Selects the top card of the pile, index 0 for an empty pile or null. clampIndex then applies
     * the frame's rule.
     */
    public void setSelected(final Cell pile) {
        this.cursorPile = pile;
        this.cursorIndex = ((this.cursorPile != null && this.cursorPile.size > 0) ? (this.cursorPile.size - 1) : 0);
        this.clampIndex();
    }
    
    /**
     * Moves the index to the top card when it is past the end, or when it is below the top and the
     * frame's moveMode is 1 or less. For example, size 5, index 2: moveMode 1 gives 4, while
     * moveMode 2 keeps 2. A null or empty pile is left alone.
     */
    public final void clampIndex() {
        if (this.cursorPile != null && this.cursorPile.size > 0 && (this.cursorIndex >= this.cursorPile.size || (this.cursorIndex < this.cursorPile.size - 1 && this.cursorPile.frame.moveMode <= 1))) {
            this.cursorIndex = this.cursorPile.size - 1;
            this.dirty = true;
        }
    }
    
    /**
     * Logs the move before performing it, so the history records the piles as they were before the
     * move. With newStep false, the move joins the current undo step, letting several moves be
     * undone together.
     */
    public final void playCard(final Cell source, final int index, final Cell target, final int targetIndex, final boolean showMove, final boolean newStep) {
        this.clearSelection();
        if (newStep) {
            this.moveHistory.beginStep();
        }
        this.moveHistory.recordCardMove(source, target, index);
        this.moveCard(source, index, target, targetIndex, showMove);
    }
    
    /**
     * Same as playCard for a run of count cards taken from the end of source.
     */
    public final void playCards(final Cell source, final Cell target, final int count, final boolean newStep) {
        this.clearSelection();
        if (newStep) {
            this.moveHistory.beginStep();
        }
        this.moveHistory.recordRunMove(source, target, count);
        this.moveCards(source, target, count);
    }
    
    public void clearSelection() {
    }
    
    /**
     * Accepts every cell here. showsKeyTip depends on this result.
     */
    public boolean canAccept(final Cell cell) {
        return true;
    }
    
    /**
     * Refuses every cell here, so arrow searches, endTurn and loadState find no pile, and the
     * cursor can only go to the board origin.
     */
    public boolean canPick(final Cell cell) {
        return false;
    }
    
    /**
     * A fresh deal (newDeal true) costs one unit of display.difficulty unless the stored check
     * matches. At 0 the help page 4 is shown and no deal happens. A restart never costs a unit and
     * passes the current board.deck, while a fresh deal passes null.
     */
    public final void newGame(final boolean newDeal) {
        if (newDeal && (this.display.seedCheck == 0 || GameView.powMod(this.display.seed) != this.display.seedCheck)) {
            if (this.display.difficulty <= 0) {
                this.display.setScreen(new HelpScreen(this.display, this, 4));
                return;
            }
            final GameView display = this.display;
            --display.difficulty;
        }
        this.clearSelection();
        this.moveHistory.reset();
        this.cursorPile = null;
        this.newGame(this.display.dealAtOnce, newDeal ? null : this.board.deck);
    }
    
    /**
     * Clears selection and history like newGame, then calls dealAgain with a null deck. dealsAgain
     * is not changed in this method.
     */
    public final void redeal() {
        this.clearSelection();
        this.moveHistory.reset();
        this.cursorPile = null;
        this.dealAgain(this.display.dealAtOnce, null);
    }
    
    /**
     * Each pass reveals top cards across allPiles, setting dirty if any changed, then checks for a
     * win and then for a dead end. After that it collects onto at most one foundation frame, and
     * it repeats while a collection happened. A win is counted and saved before the ResultScreen
     * opens.
     */
    public final void autoMove(final boolean allowCollect) {
        // Auto-collect only runs in drawMode 0 and when autoCollectLevel is positive. The loop still
        // runs once to reveal cards and check for a win or no moves.
        final boolean collect = allowCollect && this.drawMode == 0 && this.autoCollectLevel > 0;
        boolean collected;
        do {
            for (int i = 0; i < this.allPiles.length; ++i) {
                this.dirty |= this.allPiles[i].revealTop(this.moveHistory);
            }
            if (this.isWon()) {
                this.clampIndex();
                ++this.display.wins;
                this.display.saveSettings(false);
                this.display.setScreen(new ResultScreen(this.display, this, true));
                return;
            }
            // The dead-end check runs only with the deadendMessage setting on. It offers deal
            // again (command 6) while the limit allows, and a new game (command 1) otherwise.
            if (this.display.deadendMessage && !this.hasPileMove() && !this.board.hasMoves()) {
                this.clampIndex();
                if (this.canDealAgain && this.dealsAgain < this.dealAgainLimit) {
                    this.display.showDialogWithOptions(this, "No moves left.\nDo you want to deal again?", 6, 4096);
                    return;
                }
                this.display.showDialogWithOptions(this, "No moves left. Sorry...\nDo you want to start new game?", 1, 4096);
                return;
            }
            else {
                collected = false;
                // continue in a do-while jumps to the loop condition. collected is false at that
                // point, so the loop ends there.
                if (!this.display.autoplay || !collect) {
                    continue;
                }
                for (int j = 0; j < this.frames.length; ++j) {
                    // Stops at the first foundation frame that collected, so every collection is
                    // followed by a new reveal, win and dead-end pass.
                    if (this.frames[j].isFoundation && this.frames[j].collect(this)) {
                        collected = true;
                        break;
                    }
                }
            }
        } while (collected);
        this.clampIndex();
    }
    
    /**
     * Returns true here, so the dead-end dialogs in autoMove never open with this body.
     */
    public boolean hasPileMove() {
        return true;
    }
    
    // repeatedly moves any card or run that fits onto a foundation until nothing moves
    public final void moveToFoundation() {
        // Outside drawMode 0 this returns at once and does not run autoMove either.
        if (this.drawMode != 0) {
            return;
        }
        boolean moved;
        do {
            moved = false;
            scan:
            for (int i = 0; i < this.frames.length; ++i) {
                // Only non-foundation frames with a positive moveMode serve as sources.
                if (!this.frames[i].isFoundation && this.frames[i].moveMode > 0) {
                    for (int j = 0; j < this.frames[i].pileCount; ++j) {
                        final Cell cell = this.frames[i].piles[j];
                        if (cell.size > 0) {
                            Card card = cell.tail;
                            // The top card is tried first. After any successful move the whole
                            // scan starts again from the first frame, because piles have changed.
                            if (cell.canTake(cell.size - 1, 1) && (moved = this.tryMoveToFoundation(cell, card, cell.size - 1, 1))) {
                                break scan;
                            }
                            switch (this.frames[i].moveMode) {
                                // moveMode 2 tries single cards below the top. card walks back
                                // through previousCard from the tail, so at each depth it is the
                                // card at index size - depth. For size 4: depth 2 gives index 2,
                                // and depth 4 gives index 0.
                                case 2: {
                                    for (int depth = 2; depth <= cell.size; ++depth) {
                                        card = card.previousCard;
                                        if (cell.canTake(cell.size - depth, 1) && (moved = this.tryMoveToFoundation(cell, card, cell.size - depth, 1))) {
                                            break scan;
                                        }
                                    }
                                    break;
                                }
                                case 3:
                                // moveModes 3 and 4 try the whole run from index size - depth up
                                // to the top, with count equal to depth.
                                case 4: {
                                    for (int depth = 2; depth <= cell.size; ++depth) {
                                        card = card.previousCard;
                                        if (cell.canTake(cell.size - depth, depth) && (moved = this.tryMoveToFoundation(cell, card, cell.size - depth, depth))) {
                                            break scan;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } while (moved);
        // Once nothing more moves, autoMove reveals cards and checks for a win or a dead end.
        this.autoMove(true);
        this.updateState();
    }
    
    /**
     * Drops onto the first foundation pile, in frame order then pile order, whose canDrop accepts
     * the card and count. A single card goes in at the target's current size. Each successful move
     * opens its own undo step.
     */
    public final boolean tryMoveToFoundation(final Cell cell, final Card card, final int index, final int count) {
        for (int i = 0; i < this.frames.length; ++i) {
            if (this.frames[i].isFoundation && this.frames[i].acceptMode > 0) {
                for (int j = 0; j < this.frames[i].pileCount; ++j) {
                    if (this.frames[i].piles[j].canDrop(cell, count, card)) {
                        if (count == 1) {
                            this.playCard(cell, index, this.frames[i].piles[j], this.frames[i].piles[j].size, true, true);
                        }
                        else {
                            this.playCards(cell, this.frames[i].piles[j], count, true);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Writes in this order: dealsAgain if deal-again applies, the board, every pile slot, the undo
     * stack in drawMode 1, the move history, then nine trailing bits (one false bit, seven zero
     * bits and one zero bit), which loadState does not read.
     */
    public final void saveState(final BitStream stream) {
        if (this.canDealAgain) {
            // The 4-bit field holds dealsAgain values 0 to 15. loadState reads fields in this exact
            // order, so any change to the writes needs a matching change there.
            stream.writeBits(this.dealsAgain, 4);
        }
        this.board.writeTo(stream);
        for (int i = 0; i < this.frames.length; ++i) {
            // This loops over piles.length, not pileCount, so unused pile slots are saved too,
            // keeping a fixed layout.
            for (int j = 0; j < this.frames[i].piles.length; ++j) {
                this.frames[i].piles[j].save(stream);
            }
        }
        if (this.drawMode == 1) {
            // Written only in drawMode 1, and loadState reads it under the same condition, so
            // drawMode must be the same at save and load time.
            this.undoStack.save(stream);
        }
        this.moveHistory.save(stream);
        stream.writeBit(false);
        stream.writeBits(0, 7);
        stream.writeBits(0, 1);
    }
    
    /**
     * Reads the fields in saveState's order. Accept masks and layouts are rebuilt in a second
     * pass, once every pile and the board have been read, because they are not taken from the
     * stream.
     */
    public final void loadState(final BitStream stream) {
        if (this.canDealAgain) {
            this.dealsAgain = stream.readBits(4);
        }
        this.board.readFrom(stream);
        for (int i = 0; i < this.frames.length; ++i) {
            for (int j = 0; j < this.frames[i].piles.length; ++j) {
                this.frames[i].piles[j].load(stream, this.board);
            }
        }
        if (this.drawMode == 1) {
            this.undoStack.load(stream, this.board);
        }
        this.moveHistory.load(stream);
        for (int k = 0; k < this.frames.length; ++k) {
            for (int l = 0; l < this.frames[k].piles.length; ++l) {
                this.frames[k].piles[l].updateAcceptMask();
                this.frames[k].piles[l].layout(false);
            }
        }
        this.cursorPile = null;
        // Selection goes to the first pickable card in allPiles order. With none, it stays null.
        for (int n = 0; n < this.totalPiles; ++n) {
            if (this.canPick(this.allPiles[n])) {
                this.setSelected(this.allPiles[n]);
                return;
            }
        }
    }
    
    @Override
    public final void endTurn() {
        super.endTurn();
        this.autoMove(true);
        for (int i = 0; i < this.totalPiles; ++i) {
            if (this.canPick(this.allPiles[i])) {
                this.setSelected(this.allPiles[i]);
                this.dirty = true;
                break;
            }
        }
        this.updateState();
    }
    
    @Override
    public final synchronized boolean isEnabled() {
        // While dealing, input finishes the deal at once and is used up, so no other action
        // happens.
        if (this.dealing) {
            this.advance(true);
            return false;
        }
        return true;
    }
    
    @Override
    public final synchronized void animate() {
        if (this.dealing) {
            this.advance(false);
            this.updateState();
        }
    }
    
    public boolean showAvailableMoves() {
        // Switches to the available-moves view: no left soft key, and Back sending 29. The
        // soft-key change reaches the display when this screen is shown again.
        this.title = "Available Moves";
        this.leftStatus = null;
        this.leftCommand = -1;
        this.rightStatus = "Back";
        this.rightCommand = 29;
        // The movesShown flag makes the next key press or move restore the normal menu through
        // showMainMenu.
        return this.movesShown = true;
    }
    
    public final void showMainMenu() {
        // Restores the normal title and soft keys, binds them at once, and clears the highlight
        // flag on every card before repainting.
        this.movesShown = false;
        this.title = "Calvenex";
        this.leftStatus = "Menu";
        this.leftCommand = 4;
        this.rightStatus = "Undo";
        this.rightCommand = 5;
        this.display.setKeyActions(this.leftCommand, -1, this.rightCommand);
        // Clears the marks left by the available-moves view. This relies on NodeList.head chaining
        // exactly count cards through nextCard.
        for (int i = 0; i < this.allPiles.length; ++i) {
            if (this.allPiles[i].size > 0) {
                Card card = this.allPiles[i].head;
                for (int j = 0; j < this.allPiles[i].size; ++j) {
                    card.highlighted = false;
                    card = card.nextCard;
                }
            }
        }
        this.display.repaintScreen();
    }
    
    public final void showNoMovesMessage() {
        // Chooses one of four messages from two facts: whether deal-again is still allowed and
        // whether the board has moves. Only the two cases without board moves ask a question,
        // sending 6 to deal again or 1 for a new game.
        if (this.canDealAgain && this.dealsAgain < this.dealAgainLimit) {
            if (this.board.hasMoves()) {
                this.display.showDialog(this, "Only stock move and deal again is available.");
                return;
            }
            this.display.showDialogWithOptions(this, "Only deal again is available.\nDo you want to deal again?", 6, 4096);
            return;
        }
        else if (this.board.hasMoves()) {
            this.display.showDialog(this, "Only stock move is available.");
            return;
        }
        this.display.showDialogWithOptions(this, "No moves left. Sorry...\nDo you want to start new game?", 1, 4096);
    }
}
