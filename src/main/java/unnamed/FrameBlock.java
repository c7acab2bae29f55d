package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A pile built from a bit-packed layout description: an optional stock part, a per-row rank mask
 * for each suit, and a position; it then serializes, restores, paints and plays its cards.
 */
public final class FrameBlock {
	
	public final Solitaire parent;
	
	public final boolean hasExtra;
	
	public final int rowCount;
	public final int shift;
	public final boolean flipped;
	
	public final int flags;
	public NodeList cellList = new NodeList();
	public Card[] cells;
	
	public final int originX;
	public final int originY;
	public int phase;
	
	public Rect bounds = new Rect();
	
	public byte[] stateBytes;
	
	public FrameBlock(Solitaire parentGame) {
		parent = parentGame;
		BitStream bs = parentGame.gameState.primaryData;
		
		// Read order must match the writer of the stream exactly; every readBool/readTree/readBits
		// consumes bits and any skipped read shifts all later fields.
		hasExtra = bs.readBool();
		
		if (hasExtra) {
			// Stored as count minus one, so rowCount is at least 1 when hasExtra is set; hasMoves
			// divides by it.
			rowCount = bs.readTree(3, 5) + 1;
			shift = bs.readTree(3, 4);
			flipped = bs.readBool();
		} else {
			rowCount = 0;
			shift = 0;
			flipped = false;
		}
		
		final int rows = bs.readTree(2, 4) + 1;
		
		final boolean bonusEnabled = bs.readBool();
		int bonus = 0;
		if (bonusEnabled) {
			bonus = bs.readTree(3, 5) + 1;
		}
		
		// When every row shares one pattern, only one row's flags and masks are read from the
		// stream; the rest are copied below.
		int variant = rows;
		boolean uniform = true;

		if (rows > 1) {
			uniform = bs.readBool();
			if (uniform) {
				variant = 1;
			}
		}
		
		boolean[] dynamicGroup = new boolean[rows];
		boolean[] pairedGroup = new boolean[rows];
		int[][] pattern = new int[rows][4];

		int rowsCount = 0;
		while (rowsCount < variant) {
			dynamicGroup[rowsCount] = bs.readBool();
			if (!dynamicGroup[rowsCount]) {
				pairedGroup[rowsCount] = bs.readBool();
				if (!pairedGroup[rowsCount]) {
					int indexAny = 0;
					while (indexAny < 4) {
						pattern[rowsCount][indexAny] = bs.readBits(13);
						indexAny++;
					}
				} else {
					pattern[rowsCount][0] = bs.readBits(13);
				}
			}
			rowsCount++;
		}
				
		// Default position; the 16 and 22 match the card width and height used in updateBounds.
		int WastArg3 = Solitaire.readOffset(
			parentGame.gameState,
			Solitaire.playArea.left,
			Solitaire.playArea.getWidth(),
			16
		);
		
		int WastArg4 = Solitaire.readOffset(
			parentGame.gameState,
			Solitaire.playArea.top,
			Solitaire.playArea.getHeight(),
			22
		);
		
		// These extra offsets are present in the stream only when suitCount is 0, so they must be
		// read even when unused to keep later fields aligned.
		if (parentGame.suitCount == 0) {
			boolean spread = bs.readBool();
			if (spread) {
				WastArg3 = Solitaire.readOffset(
					parentGame.gameState,
					Solitaire.playArea.left,
					Solitaire.playArea.getWidth(),
					16
				);
				WastArg4 = Solitaire.readOffset(
					parentGame.gameState,
					Solitaire.playArea.top,
					Solitaire.playArea.getHeight(),
					22
				);
			}
			
			boolean centerPiece = bs.readBool();
			if (centerPiece) {
				// read and discarded
				Solitaire.readOffset(
					parentGame.gameState,
					Solitaire.playArea.left,
					Solitaire.playArea.getWidth(),
					16
				);
				Solitaire.readOffset(
					parentGame.gameState,
					Solitaire.playArea.top,
					Solitaire.playArea.getHeight(),
					22
				);
			}
		}
		// originX comes from the read across the waste area's width and originY from the read down
		// its height; swapping them would misplace the pile.
		originX = WastArg3;
		bounds.left = WastArg3;
		originY = WastArg4;
		bounds.top = WastArg4;
		
		if (uniform) {
			// A dynamic row takes all 13 ranks of every suit: 0x1fff has the low 13 bits set.
			if (dynamicGroup[0]) {
				int x = 0;
				while (x < 4) {
					pattern[0][x] = 0x1fff;
					x++;
				}
			} else if (pairedGroup[0]) {
				// A paired row reuses the single mask read for suit 0 for all four suits.
				int xAny = 1;
				while (xAny < 4) {
					pattern[0][xAny] = pattern[0][0];
					xAny++;
				}
			}

			int rowIndex;
			for (rowIndex = 1; rowIndex < rows; rowIndex++) {
				for (int xAny = 0; xAny < 4; xAny++) {
					pattern[rowIndex][xAny] = pattern[0][xAny];
				}
			}
		} else {
			int tagAny = 0;
			while (tagAny < rows) {
				if (dynamicGroup[tagAny]) {
					for (int xAny = 0; xAny < 4; xAny++) {
						pattern[tagAny][xAny] = 0x1fff;
					}
				} else if (pairedGroup[tagAny]) {
					for (int xAny = 1; xAny < 4; xAny++) {
						pattern[tagAny][xAny] = pattern[tagAny][0];
					}
				}
				tagAny++;
			}
		}

		int templateIndex = 0;
		// Bonus cards are placeholders of suit 0, rank 0, placed ahead of all real cards.
		while (templateIndex < bonus) { cellList.addLast(new Card(0, 0)); templateIndex++; }
		
		// Bit 0 marks that bonus cards exist; real cards OR in their own cardBit.
		int bonusFlags = bonus > 0 ? 1 : 0;
		int offsetCursor = 1;
		int value = 1;

		// each of the 13 pattern bits selects one rank for the given suit
		for (int bitCounter = 1; bitCounter <= 13; bitCounter++) {
			for (int r = 0; r < rows; r++) {
				for (int entry = 0; entry < 4; entry++) {
					// offsetCursor is 1 << (value - 1), so bit 0 gives rank 1 and bit 12 gives
					// rank 13; for example mask 0x5 gives ranks 1 and 3.
					if ((pattern[r][entry] & offsetCursor) != 0) {
						Card sourceCard = new Card(entry, value);
						cellList.addLast(sourceCard);
						bonusFlags |= sourceCard.cardBit;
					}
				}
			}
			value++;
			offsetCursor = offsetCursor << 1;
		}
		
		flags = bonusFlags;
		// An empty pile leaves cells and stateBytes null, so writeTo, readFrom and restoreState
		// must not be called for it.
		if (cellList.size <= 0) {
			return;
		}
		
		final int cellCount = cellList.size;
		// cells keeps the original creation order; it is the fixed pool that later orderings are
		// rebuilt from.
		cells = new Card[cellCount];
		stateBytes = new byte[cellCount];
		int cellIndexCounterHead = 0;
		Card fill = cellList.head;
		while (cellIndexCounterHead < cellCount) {
			cells[cellIndexCounterHead] = fill;
			fill = fill.nextCard;
			cellIndexCounterHead++;
		}
	}
	
	public final void writeTo(BitStream bs) {
		int i = 0;
		while (i < cells.length) {
			// Six bits per entry: suit in bits 4-5 and rank in bits 0-3, as packed by
			// restoreState.
			bs.writeBits((int)stateBytes[i], 6);
			i++;
		}
		if (hasExtra) {
			// phase is stored only for shift 1 to 10; other shifts restore phase as shift itself
			// in readFrom.
			if (shift > 0 && shift < 11) {
				bs.writeBits(phase, 4);
			}
			// Nine bits allow at most 511 cards in the saved order.
			bs.writeBits(cellList.size, 9);
			Card fill = cellList.head;
			int aux = 0;
			while (aux < cellList.size) {
				bs.writeBits(fill.suit, 2);
				bs.writeBits(fill.rank, 4);
				aux++;
				fill = fill.nextCard;
			}
		}
	}
	
	public final void readFrom(BitStream bs) {
		// Rebuilds the list in creation order, then moves each saved card forward to its saved
		// position.
		cellList.clear();
		int i = 0;
		while (i < cells.length) {
			stateBytes[i] = (byte) bs.readBits(6);
			cellList.addLast(cells[i]);
			i++;
		}
		if (hasExtra) {
			phase = shift > 0 && shift < 11 ? bs.readBits(4) : shift;
			int count = bs.readBits(9);
			int position = 0;
			while (position < count) {
				int suit = bs.readBits(2);
				int rank = bs.readBits(4);
				Card card = cellList.tail;
				// Searches backward only over positions after the current one, so cards already
				// placed stay put; an unmatched entry leaves the order unchanged there.
				for (int j = cellList.size - 1; j > position; j--) {
					if (card.rank == rank && card.suit == suit) {
						Card moved = cellList.removeAt(j);
						cellList.insertAt(moved, position);
						break;
					}
					card = card.previousCard;
				}
				position++;
			}
			updateBounds();
		}
	}
	
	public final void updateBounds() {
		// Bounds grow by 2 pixels when more than one card is stacked, matching the 2-pixel offset
		// of the cards under the top.
		bounds.right = originX + 16;
		bounds.bottom = originY + 22;
		
		switch (cellList.size) {
			case 0:
				return;
			case 1:
				cellList.head.highlighted = false;
				cellList.head.selected = false;
				cellList.head.faceUp = false;
				cellList.head.drawX = originX;
				cellList.head.drawY = originY;
				cellList.head.layout = 0;
				return;
			default:
				bounds.right += 2;
				bounds.bottom += 2;
				cellList.head.highlighted = false;
				cellList.head.selected = false;
				cellList.head.faceUp = false;
				cellList.head.drawX = originX;
				cellList.head.drawY = originY;
				cellList.head.layout = 0;
				Card next = cellList.head.nextCard;
				int i = 1;
				while (i < cellList.size) {
					next.highlighted = false;
					next.selected = false;
					next.faceUp = false;
					next.drawX = originX + 2;
					next.drawY = originY + 2;
					next.layout = 0;
					next = next.nextCard;
					i++;
				}
				return;
		}
	}
	
	public final void drawMarker(Graphics g) {
		int y = 0;
		int x = 0;
		switch (cellList.size) {
			case 0:
				// Falls through to draw at the origin when the pile is empty but phase is still
				// positive.
				if (phase <= 0) {
					return;
				}
			case 1:
				x = originX;
				y = originY;
				break;
			default:
				x = cellList.tail.drawX;
				y = cellList.tail.drawY;
				break;
		}
		
		x += (16 - CalvenexScreen.cursorImage.getWidth()) / 2;
		y += (32 - CalvenexScreen.cursorImage.getHeight()) / 2;
		g.drawImage(CalvenexScreen.cursorImage, x, y, 0);
		x += (CalvenexScreen.cursorImage.getWidth() - CalvenexScreen.keyImages[0].getWidth()) / 2;
		y += (CalvenexScreen.cursorImage.getHeight() - CalvenexScreen.keyImages[0].getHeight()) / 2;
		g.drawImage(CalvenexScreen.keyImages[0], x, y, 0);
	}
	
	public final void restoreState(byte[] savedState) {
		cellList.clear();
		NodeList list = new NodeList(cells);
		if (savedState != null) {
			for (int i = 0; i < cells.length; i++) {
				// Inverse of the packing at the end: suit from the high nibble, rank from the low
				// four bits.
				int suit = savedState[i] >> 4;
				int rank = savedState[i] & 15;
				Card c = list.head;
				int j = 0;
				while (true) {
					if (j >= list.size) {
						break;
					} else if (c.suit == suit && c.rank == rank) {
						c = list.removeAt(j);
						cellList.addLast(c);
						break;
					} else {
						c = c.nextCard;
						j++;
					}
				}
			}
			// Cards not named in the saved bytes keep their creation order at the end.
			if (list.size > 0) {
				cellList.appendAll(list);
			}
		} else {
			shuffle(list, cellList);
		}
		updateBounds();
		int i = 0;
		Card cardA = cellList.head;
		while (i < cellList.size) {
			// Only cellList.size entries are written; the loop relies on cellList holding every
			// card of cells.
			stateBytes[i] = (byte) ((cardA.suit << 4) | cardA.rank);
			cardA = cardA.nextCard;
			i++;
		}
		// Each deal starts with phase reset to shift.
		phase = shift;
	}
	
	public static void shuffle(NodeList list, NodeList shuffled) {
		int seed = (int)(System.currentTimeMillis() & Integer.MAX_VALUE);

		shuffled.clear();
		// Stops at one card so the final pick needs no modulo.
		while (list.size > 1) {
			int pickIndex = seed % list.size;
			Card picked = list.removeAt(pickIndex);
			if (picked != null) {
				picked.selected = false;
				shuffled.addLast(picked);
			}
			// multiplicative pseudo-random step, kept non-negative
			seed = seed * 1220703125 & Integer.MAX_VALUE;
		}

		Card last = list.removeLast();
		if (last != null) {
			last.selected = false;
			shuffled.addLast(last);
		}
	}
	
	public final void paint(Graphics g) {
		Card topCard;
		switch (cellList.size) {
			case 0:
				if (hasExtra && phase > 0) {
					Card.drawFoundationSlot(g, originX, originY, -1);
				}
				return;
			case 1:
				topCard = cellList.head;
				break;
			default:
				cellList.head.draw(g);
				topCard = cellList.tail;
				break;
		}
		
		topCard.draw(g);
	}
	
	public final void playMoves(CalvenexScreen screen) {
		// True until the first move; passed on so only the first move begins a history turn, and
		// the final autoMove runs only if something moved.
		boolean historyStarted = true;
		if (cellList.size > 0) {
			screen.clearSelection();
			columns: for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						for (int k = 0; k < rowCount; k++) {
							screen.playCard((Cell) null, 0, screen.frames[i].piles[j], screen.frames[i].piles[j].size, true, historyStarted);
							historyStarted = false;
							if (cellList.size == 0) {
								break columns;
							}
						}
					}
				}
			}
		} else if (phase > 0) {
			screen.clearSelection();
			for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						if (screen.frames[i].piles[j].size > 0) {
							if (historyStarted) {
								screen.moveHistory.beginStep();
								screen.moveHistory.recordEnd();
								historyStarted = false;
							}
							screen.moveHistory.recordSingle(screen.frames[i].piles[j], screen.frames[i].piles[j].size);
							screen.moveCards(screen.frames[i].piles[j], (Cell) null, screen.frames[i].piles[j].size);
						}
					}
				}
			}
			// phase of 11 or more never decreases.
			if (phase < 11) {
				phase--;
			}
		}
		if (!historyStarted) {
			screen.autoMove(true);
		}
	}
	
	public final void animate(CalvenexDemoScreen screen) {
		if (cellList.size > 0) {
			for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						for (int k = 0; k < rowCount; k++) {
							if (cellList.size == 0) {
								return;
							}
							screen.moveCard((Cell) null, 0, screen.frames[i].piles[j], screen.frames[i].piles[j].size, true);
						}
					}
				}
			}
		} else if (phase > 0) {
			for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						screen.moveCards(screen.frames[i].piles[j], (Cell) null, screen.frames[i].piles[j].size);
					}
				}
			}
			if (phase < 11) {
				phase--;
			}
		}
	}
	
	public final boolean isActive() {
		return hasExtra && (cellList.size > 0 || phase > 0);
	}
	
	public final boolean hasMoves() {
		if (!hasExtra) {
			return false;
		}
		if (cellList.size == 0) {
			if (phase <= 0) {
				return false;
			}
			for (int nextCol = 0; nextCol < parent.frames.length; nextCol++) {
				if (parent.frames[nextCol].isWaste) {
					for (int k = 0; k < parent.frames[nextCol].piles.length; k++) {
						if (parent.frames[nextCol].piles[k].size > 0) {
							return true;
						}
					}
				}
			}
			return false;
		}
		
		int columnCount = 0;
		Cell anchor = null;
		for (int i = 0; i < parent.frames.length; i++) {
			if (parent.frames[i].isWaste && parent.frames[i].isEnabled()) {
				for (int j = 0; j < parent.frames[i].pileCount; j++) {
					if (parent.frames[i].piles[j].size > 0) {
						return true;
					}
				}
				columnCount += parent.frames[i].pileCount;
				anchor = parent.frames[i].piles[0];
			}
		}
		// Two or more target cells always allow a move.
		if (columnCount > 1) {
			return true;
		}
		if (parent.drawMode == 1) {
			if (parent.cardSource.maxDepth() > 2) {
				return true;
			}
			Cell[] pair = new Cell[] {anchor, null};
			int offset = cellList.size;
			while (true) {
				// Steps back by rowCount from the end, trying each card that would be dealt on
				// top; with size 7 and rowCount 3 it tries offsets 4 and 1.
				offset -= rowCount;
				if (offset < 0) {
					break;
				}
				if (tryCell(pair, offset)) {
					return true;
				}
			}
			int remainder = cellList.size % rowCount;
			// A leftover short group is tested through its bottom card at offset 0.
			if (remainder > 0 && tryCell(pair, 0)) {
				return true;
			}
		} else {
			Card focus = cellList.tail;
			int focusIndex = cellList.size - 1;
			while (true) {
				// Moves focus back by up to rowCount - 1 cards to the card exposed after one deal.
				for (int step = 1; step < rowCount && focusIndex > 0; step++) {
					focusIndex--;
					focus = focus.previousCard;
				}
				for (int col = 0; col < parent.frames.length; col++) {
					if (!parent.frames[col].isWaste && parent.frames[col].isEnabled()) {
						for (int j = 0; j < parent.frames[col].pileCount; j++) {
							if (parent.frames[col].piles[j].canDrop(anchor, 1, focus)) {
								return true;
							}
						}
					}
				}
				if (focusIndex > 0) {
					focus = focus.previousCard;
				}
				focusIndex--;
				if (focusIndex < 0) {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Trial move: puts the card on pair[0], tests it, then restores card, face state and list
	 * position so the pile is unchanged.
	 */
	private final boolean tryCell(Cell[] pair, int offset) {
		Card picked = cellList.removeAt(offset);
		picked.faceUp = true;
		pair[0].addLast(picked);
		boolean result = parent.cardSource.matchesAny(pair, 1);
		if (!result) {
			loop: for (int i = 0; i < parent.frames.length; i++) {
				if (!parent.frames[i].isWaste && parent.frames[i].isEnabled()) {
					for (int j = 0; j < parent.frames[i].pileCount; j++) {
						if (parent.frames[i].piles[j].canSelect()) {
							pair[1] = parent.frames[i].piles[j];
							if (parent.cardSource.matchesAny(pair, 2)) {
								result = true;
								break loop;
							}
						}
					}
				}
			}
		}
		
		// undo the trial move
		pair[0].removeLast();
		picked.faceUp = false;
		cellList.insertAt(picked, offset);
		return result;
	}
	
}
