/*
 * Builds and runs a solitaire stock pile. The constructor reads its settings, position and card
 * set from the game's primary bit stream: it adds the bonus cards, then one Card for each set bit
 * of the per-suit 13-bit rank masks. restoreState puts a saved or shuffled order into pile and
 * records it in deck. writeTo and readFrom save and rebuild deck, the pass count and the stock
 * order. turnStock and turnStockInDemo deal onto the enabled waste piles or, once the stock is
 * empty, recycle them back, and hasMoves probes with undone trial moves whether turning could
 * help.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FrameBlock {
	
	/**
	 * Game whose gameState feeds the constructor and whose frames, drawMode and cardSource are
	 * read by hasMoves and tryStockCard.
	 */
	public final Solitaire parent;
	
	/**
	 * When false, dealSize and passes are 0, writeTo and readFrom skip the pass count and stock
	 * order, and isActive and hasMoves report false.
	 */
	public final boolean hasStock;
	
	public final int dealSize;
	/**
	 * Recycles allowed per deal; a value of 11 or more is never decremented by turnStock.
	 */
	public final int passes;
	public final boolean stockMayRemain;
	
	/**
	 * Bit 0 is set when bonus cards exist, ORed with the cardBit of every pattern card.
	 */
	public final int cardMask;
	/**
	 * Current stock order; head is drawn at the origin and tail is the top card that paint draws
	 * last.
	 */
	public NodeList pile = new NodeList();
	public Card[] cards;
	
	public final int originX;
	public final int originY;
	/**
	 * Recycles remaining; restoreState resets it to passes, and the turn methods lower it only
	 * while it is below 11.
	 */
	public int passesLeft;
	
	/**
	 * left and top stay at the origin; updateBounds sets right and bottom.
	 */
	public Rect bounds = new Rect();
	
	/**
	 * One byte per card holding (suit << 4) | rank in dealt order; suit 2, rank 5 gives 37, and
	 * the largest, suit 3 rank 13, is 61, so 6 bits suffice.
	 */
	public byte[] deck;
	
	/**
	 * Reads from bs in a fixed order that must match the encoding: stock settings, row count,
	 * bonus count, per-row rank masks, then the position.
	 */
	public FrameBlock(Solitaire parentGame) {
		parent = parentGame;
		BitStream bs = parentGame.gameState.primaryData;
		
		hasStock = bs.readBool();
		
		if (hasStock) {
			// Stored as count minus one, so dealSize is at least 1 when hasStock is set; hasMoves
			// divides by it.
			dealSize = bs.readTree(3, 5) + 1;
			passes = bs.readTree(3, 4);
			stockMayRemain = bs.readBool();
		} else {
			dealSize = 0;
			passes = 0;
			stockMayRemain = false;
		}
		
		final int rows = bs.readTree(2, 4) + 1;
		
		final boolean bonusEnabled = bs.readBool();
		int bonus = 0;
		if (bonusEnabled) {
			bonus = bs.readTree(3, 5) + 1;
		}
		
		// With a uniform layout only row 0 is read (variant 1); a single row counts as uniform
		// without reading a flag.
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

		int readRow = 0;
		while (readRow < variant) {
			// Dynamic rows later get every rank of every suit; paired rows read one mask shared by
			// all suits; other rows read one 13-bit mask per suit.
			dynamicGroup[readRow] = bs.readBool();
			if (!dynamicGroup[readRow]) {
				pairedGroup[readRow] = bs.readBool();
				if (!pairedGroup[readRow]) {
					int suit = 0;
					while (suit < 4) {
						pattern[readRow][suit] = bs.readBits(13);
						suit++;
					}
				} else {
					pattern[readRow][0] = bs.readBits(13);
				}
			}
			readRow++;
		}
				
		int stockX = Solitaire.readOffset(
			parentGame.gameState,
			Solitaire.playArea.left,
			Solitaire.playArea.getWidth(),
			16
		);
		
		int stockY = Solitaire.readOffset(
			parentGame.gameState,
			Solitaire.playArea.top,
			Solitaire.playArea.getHeight(),
			22
		);
		
		// Only with suitCount 0 can a second position replace the first.
		if (parentGame.suitCount == 0) {
			boolean spread = bs.readBool();
			if (spread) {
				stockX = Solitaire.readOffset(
					parentGame.gameState,
					Solitaire.playArea.left,
					Solitaire.playArea.getWidth(),
					16
				);
				stockY = Solitaire.readOffset(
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
		originX = stockX;
		bounds.left = stockX;
		originY = stockY;
		bounds.top = stockY;
		
		// Expands the flags into full masks (0x1fff sets all 13 ranks); a uniform layout then
		// copies row 0 into every other row.
		if (uniform) {
			if (dynamicGroup[0]) {
				int x = 0;
				while (x < 4) {
					pattern[0][x] = 0x1fff;
					x++;
				}
			} else if (pairedGroup[0]) {
				int suit = 1;
				while (suit < 4) {
					pattern[0][suit] = pattern[0][0];
					suit++;
				}
			}

			int rowIndex;
			for (rowIndex = 1; rowIndex < rows; rowIndex++) {
				for (int suit = 0; suit < 4; suit++) {
					pattern[rowIndex][suit] = pattern[0][suit];
				}
			}
		} else {
			int row = 0;
			while (row < rows) {
				if (dynamicGroup[row]) {
					for (int suit = 0; suit < 4; suit++) {
						pattern[row][suit] = 0x1fff;
					}
				} else if (pairedGroup[row]) {
					for (int suit = 1; suit < 4; suit++) {
						pattern[row][suit] = pattern[row][0];
					}
				}
				row++;
			}
		}

		int templateIndex = 0;
		// Bonus cards come first, all as Card(0, 0).
		while (templateIndex < bonus) { pile.addLast(new Card(0, 0)); templateIndex++; }
		
		int bonusFlags = bonus > 0 ? 1 : 0;
		int offsetCursor = 1;
		int value = 1;

		// each of the 13 pattern bits selects one rank for the given suit
		for (int bitCounter = 1; bitCounter <= 13; bitCounter++) {
			// Cards are created rank by rank, and within a rank row by row and suit 0 to 3; bit 0
			// of pattern[r][2] gives Card(2, 1), and bit 12 gives rank 13.
			for (int r = 0; r < rows; r++) {
				for (int entry = 0; entry < 4; entry++) {
					if ((pattern[r][entry] & offsetCursor) != 0) {
						Card sourceCard = new Card(entry, value);
						pile.addLast(sourceCard);
						bonusFlags |= sourceCard.cardBit;
					}
				}
			}
			value++;
			offsetCursor = offsetCursor << 1;
		}
		
		cardMask = bonusFlags;
		// An empty pile leaves cards and deck null, so writeTo, readFrom and restoreState
		// must not be called for it.
		if (pile.size <= 0) {
			return;
		}
		
		final int cellCount = pile.size;
		// cards keeps the original creation order; it is the fixed pool that later orderings are
		// rebuilt from.
		cards = new Card[cellCount];
		deck = new byte[cellCount];
		int index = 0;
		Card fill = pile.head;
		while (index < cellCount) {
			cards[index] = fill;
			fill = fill.nextCard;
			index++;
		}
	}
	
	/**
	 * Order is deck as 6-bit entries, then for stock blocks the optional 4-bit pass count, a 9-bit
	 * card count and each card as a 2-bit suit plus a 4-bit rank; readFrom reads the same fields
	 * in the same sequence.
	 */
	public final void writeTo(BitStream bs) {
		int i = 0;
		while (i < cards.length) {
			bs.writeBits(deck[i], 6);
			i++;
		}
		if (hasStock) {
			// passesLeft is stored only for passes 1 to 10; other values restore it as passes itself
			// in readFrom.
			if (passes > 0 && passes < 11) {
				bs.writeBits(passesLeft, 4);
			}
			bs.writeBits(pile.size, 9);
			Card fill = pile.head;
			int aux = 0;
			while (aux < pile.size) {
				bs.writeBits(fill.suit, 2);
				bs.writeBits(fill.rank, 4);
				aux++;
				fill = fill.nextCard;
			}
		}
	}
	
	/**
	 * Rebuilds pile from cards in creation order, then pulls the saved cards to the front in their
	 * saved order.
	 */
	public final void readFrom(BitStream bs) {
		pile.clear();
		int i = 0;
		while (i < cards.length) {
			deck[i] = (byte) bs.readBits(6);
			pile.addLast(cards[i]);
			i++;
		}
		if (hasStock) {
			passesLeft = passes > 0 && passes < 11 ? bs.readBits(4) : passes;
			int count = bs.readBits(9);
			int position = 0;
			// For each saved position it searches from the tail down to position + 1 and moves the
			// match to position; a card already there is left alone, and unnamed cards keep their
			// relative creation order after the first count slots.
			while (position < count) {
				int suit = bs.readBits(2);
				int rank = bs.readBits(4);
				Card card = pile.tail;
				for (int j = pile.size - 1; j > position; j--) {
					if (card.rank == rank && card.suit == suit) {
						Card moved = pile.removeAt(j);
						pile.insertAt(moved, position);
						break;
					}
					card = card.previousCard;
				}
				position++;
			}
			updateBounds();
		}
	}
	
	/**
	 * Turns every card face down and unselected, puts head at the origin and every other card 2
	 * pixels right and down. Origin (10, 20) gives bounds right 26 and bottom 42 for one card, and
	 * 28 and 44 for more.
	 */
	public final void updateBounds() {
		bounds.right = originX + 16;
		bounds.bottom = originY + 22;
		
		switch (pile.size) {
			case 0:
				// An empty pile still keeps bounds the size of one card slot.
				return;
			case 1:
				pile.head.highlighted = false;
				pile.head.selected = false;
				pile.head.faceUp = false;
				pile.head.drawX = originX;
				pile.head.drawY = originY;
				pile.head.layout = 0;
				return;
			default:
				bounds.right += 2;
				bounds.bottom += 2;
				pile.head.highlighted = false;
				pile.head.selected = false;
				pile.head.faceUp = false;
				pile.head.drawX = originX;
				pile.head.drawY = originY;
				pile.head.layout = 0;
				Card next = pile.head.nextCard;
				int i = 1;
				while (i < pile.size) {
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
	
	/**
	 * Centres the key label in a 16 by 32 box at the top card, or at the origin for one card or an
	 * empty stock with passes left, then centres keyImages[0] inside the label.
	 */
	public final void drawMarker(Graphics g) {
		int y = 0;
		int x = 0;
		switch (pile.size) {
			case 0:
				// Falls through to draw at the origin when the pile is empty but passesLeft is still
				// positive.
				if (passesLeft <= 0) {
					return;
				}
			case 1:
				x = originX;
				y = originY;
				break;
			default:
				x = pile.tail.drawX;
				y = pile.tail.drawY;
				break;
		}
		
		x += (16 - CalvenexScreen.keyLabelImage.getWidth()) / 2;
		y += (32 - CalvenexScreen.keyLabelImage.getHeight()) / 2;
		g.drawImage(CalvenexScreen.keyLabelImage, x, y, 0);
		x += (CalvenexScreen.keyLabelImage.getWidth() - CalvenexScreen.keyImages[0].getWidth()) / 2;
		y += (CalvenexScreen.keyLabelImage.getHeight() - CalvenexScreen.keyImages[0].getHeight()) / 2;
		g.drawImage(CalvenexScreen.keyImages[0], x, y, 0);
	}
	
	/**
	 * Precondition: savedState, when given, has at least cards.length bytes. Each byte splits into
	 * suit (high bits) and rank (low 4 bits), and the first unused matching card is taken; cards
	 * never matched are appended in creation order.
	 */
	public final void restoreState(byte[] savedState) {
		pile.clear();
		NodeList list = new NodeList(cards);
		if (savedState != null) {
			for (int i = 0; i < cards.length; i++) {
				int suit = savedState[i] >> 4;
				int rank = savedState[i] & 15;
				Card c = list.head;
				int j = 0;
				while (true) {
					if (j >= list.size) {
						break;
					} else if (c.suit == suit && c.rank == rank) {
						c = list.removeAt(j);
						pile.addLast(c);
						break;
					} else {
						c = c.nextCard;
						j++;
					}
				}
			}
			if (list.size > 0) {
				pile.appendAll(list);
			}
		} else {
			shuffle(list, pile);
		}
		updateBounds();
		int i = 0;
		Card card = pile.head;
		while (i < pile.size) {
			// Only pile.size entries are written; the loop relies on pile holding every
			// card of cards.
			deck[i] = (byte) ((card.suit << 4) | card.rank);
			card = card.nextCard;
			i++;
		}
		// Each deal starts with passesLeft reset to passes.
		passesLeft = passes;
	}
	
	/**
	 * Empties shuffled, then takes the card at seed % size out of list and appends it each round,
	 * so list ends empty; seed 10 with 4 cards takes index 2.
	 */
	public static void shuffle(NodeList list, NodeList shuffled) {
		int seed = (int)(System.currentTimeMillis() & Integer.MAX_VALUE);

		shuffled.clear();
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

		// The loop stops at one card, which is moved without drawing a new index.
		Card last = list.removeLast();
		if (last != null) {
			last.selected = false;
			shuffled.addLast(last);
		}
	}
	
	public final void paint(Graphics g) {
		Card topCard;
		// With two or more cards only head and tail are drawn, matching the two positions
		// updateBounds assigns; an empty stock shows a slot only while a recycle remains.
		switch (pile.size) {
			case 0:
				if (hasStock && passesLeft > 0) {
					Card.drawFoundationSlot(g, originX, originY, -1);
				}
				return;
			case 1:
				topCard = pile.head;
				break;
			default:
				pile.head.draw(g);
				topCard = pile.tail;
				break;
		}
		
		topCard.draw(g);
	}
	
	/**
	 * With cards left, deals dealSize cards to each pile of each enabled waste frame in turn and
	 * stops when the stock empties; dealSize 3 and two waste piles take up to 6 cards. Only the
	 * first playCard gets historyStarted true, so the turn is one history step.
	 */
	public final void turnStock(CalvenexScreen screen) {
		boolean historyStarted = true;
		if (pile.size > 0) {
			screen.clearSelection();
			columns: for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						for (int k = 0; k < dealSize; k++) {
							screen.playCard(null, 0, screen.frames[i].piles[j], screen.frames[i].piles[j].size, true, historyStarted);
							historyStarted = false;
							if (pile.size == 0) {
								break columns;
							}
						}
					}
				}
			}
		} else if (passesLeft > 0) {
			screen.clearSelection();
			for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						if (screen.frames[i].piles[j].size > 0) {
							if (historyStarted) {
								screen.moveHistory.beginStep();
								screen.moveHistory.recordPassUsed();
								historyStarted = false;
							}
							// Records the pile's count before moveCards empties it.
							screen.moveHistory.recordToStock(screen.frames[i].piles[j], screen.frames[i].piles[j].size);
							screen.moveCards(screen.frames[i].piles[j], null, screen.frames[i].piles[j].size);
						}
					}
				}
			}
			// passesLeft of 11 or more never decreases.
			if (passesLeft < 11) {
				passesLeft--;
			}
		}
		// autoMove runs only if a deal or recycle was recorded.
		if (!historyStarted) {
			screen.autoMove(true);
		}
	}
	
	/**
	 * Deals and recycles like turnStock but with no selection clearing, history or autoMove, and
	 * checks for an empty stock before each card rather than after.
	 */
	public final void turnStockInDemo(CalvenexDemoScreen screen) {
		if (pile.size > 0) {
			for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						for (int k = 0; k < dealSize; k++) {
							if (pile.size == 0) {
								return;
							}
							screen.moveCard(null, 0, screen.frames[i].piles[j], screen.frames[i].piles[j].size, true);
						}
					}
				}
			}
		} else if (passesLeft > 0) {
			for (int i = 0; i < screen.frames.length; i++) {
				if (screen.frames[i].isWaste && screen.frames[i].isEnabled()) {
					for (int j = 0; j < screen.frames[i].pileCount; j++) {
						screen.moveCards(screen.frames[i].piles[j], null, screen.frames[i].piles[j].size);
					}
				}
			}
			if (passesLeft < 11) {
				passesLeft--;
			}
		}
	}
	
	/**
	 * True when a turn can still deal a card or recycle the waste.
	 */
	public final boolean isActive() {
		return hasStock && (pile.size > 0 || passesLeft > 0);
	}
	
	/**
	 * Reports, leaving all piles as found, whether turning the stock could lead to a play.
	 */
	public final boolean hasMoves() {
		if (!hasStock) {
			return false;
		}
		if (pile.size == 0) {
			if (passesLeft <= 0) {
				return false;
			}
			// With an empty stock, a recycle is possible when any waste pile, enabled or not,
			// holds cards.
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
		
		// Any enabled waste pile with cards, or more than one waste pile, ends the probe with
		// true; otherwise anchor is the only waste pile, used for trial moves.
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
		if (columnCount > 1) {
			return true;
		}
		// Mode 1 tests each card a deal would expose through cardSource matching with trial moves;
		// other modes ask each enabled non-waste pile whether it accepts the exposed card.
		if (parent.drawMode == 1) {
			if (parent.cardSource.maxDepth() > 2) {
				return true;
			}
			Cell[] pair = new Cell[] {anchor, null};
			int offset = pile.size;
			while (true) {
				// Steps back by dealSize from the end, trying each card that would be dealt on
				// top; with size 7 and dealSize 3 it tries offsets 4 and 1.
				offset -= dealSize;
				if (offset < 0) {
					break;
				}
				if (tryStockCard(pair, offset)) {
					return true;
				}
			}
			// A short final deal exposes card 0; size 7 with dealSize 3 leaves remainder 1.
			int remainder = pile.size % dealSize;
			if (remainder > 0 && tryStockCard(pair, 0)) {
				return true;
			}
		} else {
			// Visits the same indexes as the branch above; size 7 with dealSize 3 checks indexes
			// 4, 1 and 0, then returns false.
			Card focus = pile.tail;
			int focusIndex = pile.size - 1;
			while (true) {
				// Moves focus back by up to dealSize - 1 cards to the card exposed after one deal.
				for (int step = 1; step < dealSize && focusIndex > 0; step++) {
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
	 * Deals the card at offset face up onto pair[0] for a moment and asks cardSource for a match,
	 * first on that pile alone, then paired with each selectable enabled non-waste pile. The card
	 * is then taken off, turned down and put back at offset, so both piles are as before.
	 */
	private final boolean tryStockCard(Cell[] pair, int offset) {
		Card picked = pile.removeAt(offset);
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
		pile.insertAt(picked, offset);
		return result;
	}
	
}
