package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen whose piles, stock and rules are all read from the bit stream in
 * gameState.primaryData.
 */
public class Solitaire extends Screen {

	public final GameDataLoader gameState;
	public final FrameBlock board; // the stock pile
	public final boolean dealsInTurn;
	public final Frame[] frames; // pile groups, each holding pileCount piles
	public final boolean hasHeader;
	public boolean canDealAgain; // if set, dealAgainLimit and dealAgainInOrder are read
	public final RuleSet cardSource; // created only when drawMode == 1; null otherwise
	public final NodeList undoStack = new NodeList();
	public int dealAgainLimit;
	public boolean dealAgainInOrder; // if set, dealAgain keeps the gathered card order instead of shuffling
	public final int drawMode; // 1 uses a RuleSet card source
	public int dealsAgain; // incremented by dealAgain, reset by newGame
	public final int autoCollectLevel; // read from 2 bits; 0 when drawMode == 1
	public final boolean noRankWrap;
	public final boolean limitedRedeal; // autoCollectLevel > 1
	public final int suitCount;
	public final int frameBits; // bit width of the frame count
	public final int totalPiles; // total number of piles over all frames

	public boolean dirty;
	private int dealFrame;
	private int dealPile;
	public boolean dealing;

	public String leftStatus;
	public String rightStatus;
	public String title;
	public int leftCommand;
	public int rightCommand;
	public static Image cursorImage;
	public static Rect screenArea = new Rect();
	public static Rect belowTitleArea = new Rect();
	public static Rect playArea;

	// Game constructor - parses game config from binary data bitstream
	public Solitaire(GameView display, GameDataLoader loader) {
		super(display);
		gameState = loader;
		title = "Calvenex";
		dealing = false;
		// Every read below consumes bits in a fixed order, so reads whose values are discarded
		// must stay; removing or reordering one shifts every later field.
		BitStream data = gameState.primaryData;
		data.reset();
		drawMode = data.readBits(2);
		data.skipBits(6);
		hasHeader = data.readBool();
		if (hasHeader) {
			data.readBits(7);
			data.readBits(4);
			data.readBits(7);

			// With draw mode 0 one more flag follows
			if (drawMode == 0) {
				data.readBool();
			}
		}

		data.skipBits(1);
		// readTree(1, 2) yields 0, 1 or 2: a 0 bit gives 0, a 1 bit followed by one more bit gives
		// 1 or 2.
		suitCount = data.readTree(1, 2);

		// Each of these flags is followed by one skipped bit when set
		if (suitCount == 0) {
			if (data.readBool()) {
				data.skipBits(1);
			}
			if (data.readBool()) {
				data.skipBits(1);
			}
		}

		dealsInTurn = data.readBool();
		canDealAgain = data.readBool(); // if true, read dealAgainLimit and dealAgainInOrder
		if (canDealAgain) {
			// readBounded(3, 4) gives 0..8 (7 triggers one extra bit), so dealAgainLimit is 1..9.
			dealAgainLimit = data.readBounded(3, 4) + 1;
			dealAgainInOrder = data.readBool();
		}

		// drawMode 1 uses a RuleSet card source and no autoplay or rank settings
		if (drawMode == 1) {
			autoCollectLevel = 0;
			noRankWrap = false;
			limitedRedeal = false;
			cardSource = new RuleSet(this);
		} else {
			// Read the autoplay and rank settings
			autoCollectLevel = data.readBits(2);
			data.readBool();
			noRankWrap = data.readBool();
			// With the 2-bit autoCollectLevel of 0..3, only values 2 and 3 count as limited.
			limitedRedeal = autoCollectLevel > 1;
			cardSource = null;
		}

		// Create board (stock)
		board = new FrameBlock(this);

		// Read column count
		frameBits = data.readBounded(2, 4) + 1;
		int nColumns = data.readBits(frameBits) + 1;
		frames = new Frame[nColumns];
		int totalCardCount = 0;
		for (int i = 0; i < nColumns; i++) {
			frames[i] = new Frame(i, this);
			totalCardCount += frames[i].pileCount;
		}
		// Sum of pileCount over all frames, fixed for the lifetime of the screen.
		this.totalPiles = totalCardCount;
	}

	// Draw title bar
	public final void drawTitle(Graphics g) {
		if (!display.hideGameName) {
			Font font = Font.getDefaultFont();
			int width = display.getWidth();
			int titleWidth = font.stringWidth(title);
			int titleHeight = font.getHeight();
			// Falls back to medium, then small, only while the title does not fit the screen
			// width; the bar height stays that of the default font either way.
			if (titleWidth >= width) {
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				titleWidth = font.stringWidth(title);
				if (titleWidth >= width) {
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					titleWidth = font.stringWidth(title);
				}
			}
			int fontHeight = font.getHeight();
			display.fillShaded(g, 0, 0, width, titleHeight);
			g.setColor(0x000000);
			g.drawLine(0, titleHeight, width, titleHeight);
			g.setColor(0xFFFFFF);
			// Centred using the width of the font finally chosen.
			g.setFont(font);
			g.drawString(title, (width - font.stringWidth(title)) / 2, (titleHeight - fontHeight) / 2, 0);
		}
	}

	// Draw status bar (left and right labels)
	public final void drawStatus(Graphics g) {
		Font font = Font.getDefaultFont();
		g.setFont(font);
		int width = display.getWidth();
		int statusHeight = font.getHeight();
		// One pixel above the bar is reserved for the separator line; statusY is then moved below
		// it.
		int statusY = display.getHeight() - font.getHeight() - 1;
		g.setColor(0x000000);
		g.drawLine(0, statusY, width, statusY);
		statusY++;
		display.fillShaded(g, 0, statusY, width, statusHeight);
		g.setColor(0xFFFFFF);
		if (leftStatus != null) {
			g.drawString(leftStatus, 2, statusY, 0);
		}
		if (rightStatus != null) {
			g.drawString(rightStatus, width - font.stringWidth(rightStatus) - 2, statusY, 0);
		}
	}

	/**
	 * Paints the whole screen and clears dirty; synchronized because moveCard and moveCards call
	 * it from their animation loops.
	 */
	public final synchronized void paint(Graphics g) {
		// Draw background (tiled image or solid colour)
		if (display.backgroundImage != null) {
			int screenW = display.getWidth();
			int screenH = display.getHeight();
			for (int y = 0; y < screenH; y += display.backgroundImage.getHeight()) {
				for (int x = 0; x < screenW; x += display.backgroundImage.getWidth()) {
					g.drawImage(display.backgroundImage, x, y, 0);
				}
			}
		} else {
			g.setColor(0x007F00);
			// Without a background image only playArea is filled, so playArea must be set before
			// the first paint.
			g.fillRect(playArea.left, playArea.top, playArea.getWidth(), playArea.getHeight());
		}

		// Draw the board beneath the piles
		if (!dealing) {
			board.paint(g);
		}

		// Draw unchanged piles first
		for (int col = 0; col < frames.length; col++) {
			for (int pile = 0; pile < frames[col].pileCount; pile++) {
				if (!frames[col].piles[pile].expanded) {
					frames[col].piles[pile].paint(g, hasKeySlots() && showsKeyTip(frames[col].piles[pile]));
				}
			}
		}

		// Draw changed piles on top
		for (int col = 0; col < frames.length; col++) {
			for (int pile = 0; pile < frames[col].pileCount; pile++) {
				if (frames[col].piles[pile].expanded) {
					frames[col].piles[pile].paint(g, hasKeySlots() && showsKeyTip(frames[col].piles[pile]));
				}
			}
		}

		// While dealing the board is drawn above the piles
		if (dealing) {
			board.paint(g);
		} else {
			// The overlay is drawn only when the stock is not on top.
			drawOverlay(g);
		}

		// Draw title & status bars
		g.setFont(Font.getDefaultFont());
		drawTitle(g);
		drawStatus(g);

		dirty = false;
	}

	public boolean hasKeySlots() {
		return false;
	}

	public boolean showsKeyTip(Cell obj) {
		return false;
	}

	public void drawOverlay(Graphics g) {
	}

	public final void repaintAll() {
		display.repaintScreen();
		dirty = false;
	}

	// Read a slot offset from the binary stream (positions cards in columns)
	public static int readOffset(GameDataLoader gd, int baseX, int stackWidth, int extra) {
		int result = baseX;
		// gap is read before hasSubOffset; this layout must match readOffsetAlt bit for bit.
		int offsetType = gd.primaryData.readBits(2); // 0=from left, 1=from right, 2/3=from centre
		int gap;
		if (gd.version == 33) {
			gap = gd.primaryData.readTree(1, 5);
			if (offsetType > 1 && gap != 0) {
				// For centred types gap becomes signed: readTree(1, 5) gives 1..16, mapped to
				// -8..-1 and 1..8, e.g. 3 -> -6, 12 -> 4; 0 stays 0.
				gap = gap < 9 ? gap - 9 : gap - 8;
			}
		} else {
			gap = gd.primaryData.readTree(1, 4);
			if (offsetType > 1 && gap != 0) {
				// Same with readTree(1, 4): 1..8 maps to -4..-1 and 1..4, e.g. 2 -> -3, 6 -> 2.
				gap = gap < 5 ? gap - 5 : gap - 4;
			}
		}
		boolean hasSubOffset = gd.primaryData.readBool();
		switch (offsetType) {
			case 0: // From the left edge
				result = baseX + gap * extra;
				if (hasSubOffset) result += 2;
				break;
			case 1: // From the right edge
				// The slot ends gap slots in from the right edge, e.g. baseX 0, stackWidth 100,
				// extra 10, gap 0 gives 90.
				result = baseX + stackWidth - (gap + 1) * extra;
				if (hasSubOffset) result -= 2;
				break;
			case 2: // From the centre
				result = baseX + stackWidth / 2 + gap * extra;
				// The 2-pixel nudge points away from the centre, following the sign of gap.
				if (hasSubOffset) result += gap < 0 ? -2 : 2;
				break;
			case 3: // From the centre, shifted by half a slot
				result = baseX + stackWidth / 2 - extra / 2 + gap * extra;
				if (hasSubOffset) result += gap < 0 ? -2 : 2;
				break;
		}
		return result;
	}

	// Like readOffset, but returns the far edge of the slot
	public static int readOffsetAlt(GameDataLoader gd, int baseX, int stackWidth, int extra) {
		int result = baseX;
		int offsetType = gd.primaryData.readBits(2);
		int gap;
		if (gd.version == 33) {
			gap = gd.primaryData.readTree(1, 5);
			if (offsetType > 1 && gap != 0) {
				gap = gap < 9 ? gap - 9 : gap - 8;
			}
		} else {
			gap = gd.primaryData.readTree(1, 4);
			if (offsetType > 1 && gap != 0) {
				gap = gap < 5 ? gap - 5 : gap - 4;
			}
		}
		boolean hasSubOffset = gd.primaryData.readBool();
		switch (offsetType) {
			case 0: // From the left edge
				// Returns the end of the slot readOffset would start, e.g. left type with gap 0
				// and extra 10 gives baseX + 10.
				result = baseX + (gap + 1) * extra;
				if (hasSubOffset) result += 2;
				break;
			case 1: // From the right edge
				result = baseX + stackWidth - gap * extra;
				if (hasSubOffset) result -= 2;
				break;
			case 2: // From the centre
				result = baseX + stackWidth / 2 + gap * extra;
				if (hasSubOffset) result += gap < 0 ? -2 : 2;
				break;
			case 3: // From the centre, shifted by half a slot (adds extra/2 where readOffset subtracts it)
				result = baseX + stackWidth / 2 + extra / 2 + gap * extra;
				if (hasSubOffset) result += gap < 0 ? -2 : 2;
				break;
		}
		return result;
	}

	// Move one card between piles; a null pile means the board's stock
	public final void moveCard(Cell fromPile, int fromIndex, Cell toPile, int toIndex, boolean flipOnArrival) {
		Card card;
		if (fromPile == null) {
			// Remove from top of deck
			card = board.pile.removeLast();
			card.faceUp = flipOnArrival;
			board.updateBounds();
		} else {
			// Remove the card from the source pile
			card = fromPile.removeAt(fromIndex);
			fromPile.layout(false);
		}
		// Start position is the card's position before it is placed at its destination.
		int startX = card.drawX;
		int startY = card.drawY;
		if (flipOnArrival) {
			card.faceUp = true;
		}
		// Only cards leaving a pile whose frame has hasEmptyRule stay selected.
		card.selected = fromPile != null && fromPile.frame.hasEmptyRule;
		card.highlighted = false;

		// Insert into destination
		if (toPile == null) {
			board.pile.addLast(card);
			board.updateBounds();
		} else {
			toPile.insertAt(card, toIndex);
			toPile.layout(false);
		}

		// Animate if "Animate moves" is on
		if (display.animateMoves) {
			// The target is known only after insertion and layout, so the card is inserted once,
			// measured, then taken out for the animation.
			int targetX = card.drawX;
			int targetY = card.drawY;

			// Temporarily remove for animation
			if (toPile == null) {
				board.pile.removeLast();
			} else {
				toPile.removeAt(toIndex);
				if (toPile.size > 0 && toIndex > 0) {
					card.previousCard.layout = 0;
				}
			}
			int totalDx = targetX - startX;
			int totalDy = targetY - startY;
			// Frame count is a quarter of the longer axis distance, clamped to 3..7, e.g. a
			// 20-pixel move gives 5 frames.
			int animFrames = Math.max(Math.abs(totalDx), Math.abs(totalDy)) / 4;
			if (animFrames < 3) {
				animFrames = 3;
			} else if (animFrames > 7) {
				animFrames = 7;
			}

			Graphics g = display.getCanvasGraphics();
			// Frames 1..animFrames-1 only; the final position is shown by repaintAll after the
			// card is reinserted.
			for (int frame = 1; frame < animFrames; frame++) {
				paint(g);
				card.drawX = startX + (totalDx * frame) / animFrames;
				card.drawY = startY + (totalDy * frame) / animFrames;
				card.draw(g);
				display.flushGraphics();
			}

			// Re-insert at final position
			if (toPile == null) {
				board.pile.addLast(card);
				board.updateBounds();
			} else {
				toPile.insertAt(card, toIndex);
				toPile.layout(false);
			}
		}

		repaintAll();
	}

	// Move count cards between piles; a null pile means the board's stock
	public final void moveCards(Cell fromPile, Cell toPile, int count) {
		NodeList movedCards;

		// Detach cards from source column
		if (fromPile == null) {
			// Taking cards one by one off the stock end reverses their order and turns each face
			// up.
			movedCards = new NodeList();
			for (int i = 0; i < count; i++) {
				movedCards.addLast(board.pile.removeLast());
				movedCards.tail.faceUp = true;
			}
		} else if (toPile == null) {
			// Cards returned to the stock are reversed the same way and turned face down.
			movedCards = new NodeList();
			for (int i = 0; i < count; i++) {
				movedCards.addLast(fromPile.removeLast());
				movedCards.tail.faceUp = false;
			}
		} else {
			// Between two piles the top count cards move as a block in their current order.
			movedCards = fromPile.splitAt(count);
			fromPile.layout(fromPile.expanded);
		}

		// Record starting positions and clear flags
		Card topCard = movedCards.head;
		int[] startX = new int[count];
		int[] startY = new int[count];
		for (int i = 0; i < movedCards.size; i++) {
			startX[i] = topCard.drawX;
			startY[i] = topCard.drawY;
			topCard.highlighted = false;
			topCard.selected = false;
			topCard = topCard.nextCard;
		}

		// Append to destination
		if (toPile == null) {
			board.pile.appendAll(movedCards);
			board.updateBounds();
		} else {
			toPile.appendAll(movedCards);
			toPile.layout(toPile.expanded);
		}

		// Animate if "Animate moves" is on
		if (display.animateMoves) {
			int[] targetX = new int[count];
			int[] targetY = new int[count];
			Card card = movedCards.head;
			for (int i = 0; i < movedCards.size; i++) {
				targetX[i] = card.drawX;
				targetY[i] = card.drawY;
				card.layout = 0;
				card = card.nextCard;
			}
			int firstDx = targetX[0] - startX[0];
			int firstDy = targetY[0] - startY[0];
			// Frame count comes from the first card's distance only and is used for all moved
			// cards.
			int animFrames = Math.max(Math.abs(firstDx), Math.abs(firstDy)) / 4;
			if (animFrames < 3) {
				animFrames = 3;
			} else if (animFrames > 7) {
				animFrames = 7;
			}

			// Temporarily detach for animation
			NodeList animCards;
			if (toPile == null) {
				// Detached again so paint() does not draw them at their destinations during the
				// frames.
				animCards = board.pile.splitAt(count);
				board.updateBounds();
			} else {
				animCards = toPile.splitAt(count);
				toPile.layout(toPile.expanded);
			}
			Graphics g = display.getCanvasGraphics();
			for (int frame = 1; frame < animFrames; frame++) {
				paint(g);
				Card anim = animCards.head;
				for (int i = 0; i < count; i++) {
					anim.drawX = startX[i] + ((targetX[i] - startX[i]) * frame) / animFrames;
					anim.drawY = startY[i] + ((targetY[i] - startY[i]) * frame) / animFrames;
					anim.draw(g);
					anim = anim.nextCard;
				}
				display.flushGraphics();
			}

			// Re-append at final positions
			if (toPile == null) {
				board.pile.appendAll(animCards);
				board.updateBounds();
			} else {
				toPile.appendAll(animCards);
				toPile.layout(toPile.expanded);
			}
		}

		repaintAll();
	}

	// Check whether the game has been won
	public final boolean isWon() {
		if (board.hasStock && !board.stockMayRemain && board.pile.size > 0) {
			return false;
		}
		for (int col = 0; col < frames.length; col++) {
			if (frames[col].hasWinRule) {
				for (int pile = 0; pile < frames[col].pileCount; pile++) {
					// An empty pile is checked with card bit 0.
					int cardBit = frames[col].piles[pile].size > 0 ? frames[col].piles[pile].tail.cardBit : 0;
					if (!frames[col].winRule.matches(cardBit, pile, null)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// X coordinate at which cursorImage is drawn over the given card of a pile
	public final int getCardX(Cell col, int cardIdx) {
		int result = 0;
		int cardWidth = cursorImage.getWidth();
		if (col != null) {
			Card card = col.head;
			int cardCount = 0;
			while (cardCount < cardIdx && card != null) {
				cardCount++;
				card = card.nextCard;
			}
			if (card == null) {
				// Centres cursorImage in a 16-pixel-wide slot, e.g. a 10-pixel image sits 3 pixels
				// in.
				result = col.screenX + (16 - cardWidth) / 2;
			} else {
				switch (card.layout) {
					case 3:
						result = card.drawX + (8 - cardWidth) / 2;
						break;
					case 4:
						result = card.drawX + 16 - (8 + cardWidth) / 2;
						break;
					default:
						result = card.drawX + (16 - cardWidth) / 2;
						break;
				}
			}
		} else {
			// Centred over the stock
			result = board.originX + (16 - cardWidth) / 2;
		}
		return result;
	}

	// Y coordinate at which cursorImage is drawn over the given card of a pile
	public final int getCardY(Cell col, int cardIdx) {
		int result = 0;
		// Offset that puts cursorImage on the bottom of a 22-pixel-high slot.
		int yOffset = 22 - cursorImage.getHeight();
		if (col != null) {
			Card card = col.head;
			int cardCount = 0;
			while (cardCount < cardIdx && card != null) {
				cardCount++;
				card = card.nextCard;
			}
			if (card == null) {
				result = col.screenY + yOffset;
			} else {
				switch (card.layout) {
					case 1:
						result = card.drawY + 5;
						break;
					case 2:
						result = card.drawY + 22 - 5;
						break;
					default: // layout 0 (normal)
						result = card.drawY + yOffset;
						break;
				}
			}
		} else {
			// Over the stock
			result = board.originY + yOffset;
		}
		return result;
	}

	// Start a new game
	public final void newGame(boolean dealAtOnce, byte[] gameData) {
		undoStack.clear();
		dealsAgain = 0;
		for (int col = 0; col < frames.length; col++) {
			for (int pile = 0; pile < frames[col].pileCount; pile++) {
				frames[col].piles[pile].reset();
			}
		}
		// The stock is restored only after every pile has been reset.
		board.restoreState(gameData);
		for (int col = 0; col < frames.length; col++) {
			frames[col].takeStartCards();
		}
		board.updateBounds();
		for (int col = 0; col < frames.length; col++) {
			frames[col].layoutPiles();
			for (int pile = 0; pile < frames[col].pileCount; pile++) {
				frames[col].piles[pile].updateAcceptMask();
			}
		}
		dealing = true;
		dirty = true;
		dealPile = 0;
		dealFrame = 0;
		if (dealAtOnce) {
			advance(true);
		} else {
			display.startTimer(100);
		}
	}

	// Gather cards back into the stock and deal again
	public final void dealAgain(boolean dealAtOnce, byte[] gameData) {
		// The whole stock is taken first so the gathered cards are added behind it.
		NodeList allCards = board.pile.size > 0 ? board.pile.splitAt(board.pile.size) : new NodeList();

		// Collect cards from the frames that give them back
		for (int col = 0; col < frames.length; col++) {
			if (frames[col].isGathered) {
				for (int pile = 0; pile < frames[col].pileCount; pile++) {
					if (frames[col].hasGatherRule) {
						// Only piles accepted by gatherRule are collected
						int cardBit = frames[col].piles[pile].size > 0 ? frames[col].piles[pile].tail.cardBit : 0;
						if (!frames[col].gatherRule.matches(cardBit, pile, null)) {
							continue;
						}
					}
					if (frames[col].piles[pile].size > 0) {
						allCards.appendAll(frames[col].piles[pile].splitAt(frames[col].piles[pile].size));
					}
					frames[col].piles[pile].reset();
				}
			}
		}

		// Place cards into the stock in the order given by gameData, if any
		if (gameData != null) {
			for (int i = 0; i < gameData.length; i++) {
				// Each byte holds suit in the high nibble and rank in the low one; bytes with no
				// matching card are skipped.
				int suit = gameData[i] >> 4;
				int rank = gameData[i] & 0x0F;
				Card card = allCards.head;
				for (int j = 0; j < allCards.size; j++) {
					if (card.suitBit == suit && card.rankBit == rank) {
						board.pile.addLast(allCards.removeAt(j));
						break;
					}
					card = card.nextCard;
				}
			}
			// Cards not named in gameData go to the stock in their gathered order.
			if (allCards.size > 0) {
				board.pile.appendAll(allCards);
			}
		} else if (dealAgainInOrder) {
			board.pile.appendAll(allCards);
		} else {
			FrameBlock.shuffle(allCards, board.pile);
		}
		dealsAgain++;
		board.updateBounds();

		for (int col = 0; col < frames.length; col++) {
			frames[col].layoutPiles();
			for (int pile = 0; pile < frames[col].pileCount; pile++) {
				frames[col].piles[pile].updateAcceptMask();
			}
		}
		dealing = true;
		dirty = true;
		dealPile = 0;
		dealFrame = 0;
		if (dealAtOnce) {
			advance(true);
		} else {
			display.startTimer(100);
		}
	}

	public final void advance(boolean instant) {
		// Instant mode repeats passes until every column reports done or the stock runs out.
		if (instant) {
			int startCard = dealPile;
			int startCol = dealFrame;
			boolean allDone;
			do {
				allDone = true;
				for (int col = startCol; col < frames.length; col++) {
					if (!frames[col].dealPiles(true, startCard)) {
						allDone = false;
					}
					// The saved cursor applies only to the first column of the first pass.
					startCard = 0;
				}
				startCol = 0;
			} while (allDone == false && board.pile.size > 0);
			board.updateBounds();
			for (int col = 0; col < frames.length; col++) {
				frames[col].layoutPiles();
			}
			dirty = true;
		} else {
			boolean moved = frames[dealFrame].piles[dealPile].dealStep();

			// advanceCursor runs only when the first condition is false; the turn ends only once
			// it reports every pile done.
			if (!moved && (!dealsInTurn || frames[dealFrame].dealType >= 2) || !advanceCursor()) {
				return;
			}
		}

		endTurn();
	}

	public void endTurn() {
		display.stopTimer();
		dealing = false;
	}

	// Step the cursor to the next pile that is not done; true once every pile is done
	public final boolean advanceCursor() {
		int prevCard = dealPile;
		int prevCol = dealFrame;

		do {
			dealPile++;
			if (dealPile == frames[dealFrame].piles.length) {
				dealPile = 0;
				dealFrame++;
				if (dealFrame == frames.length) {
					dealFrame = 0;
				}
			}
		} while (frames[dealFrame].piles[dealPile].done && (prevCard != dealPile || prevCol != dealFrame));

		// True only when the full cycle returned to the starting pile and that pile is done.
		if (frames[dealFrame].piles[dealPile].done && prevCard == dealPile && prevCol == dealFrame) {
			return true;
		}
		return false;
	}
}
