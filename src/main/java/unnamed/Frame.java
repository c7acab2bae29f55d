package unnamed;

/**
 * A group of piles that share their rules (the waste, the foundations, the tableau). It reads its
 * own description from the primary bit stream, then builds its piles, which read their own fields
 * from the same stream.
 */
public final class Frame {

	public final Solitaire context;
	public final int pileCount;
	public final Cell[] piles;
	public final int indexBits; // bits of a pile index in the demo script
	private final boolean enabled;
	public final boolean isWaste; // the stock deals onto this frame
	public final boolean keysFirst;
	public final boolean isFoundation;
	public final boolean hasStartCard;
	public final int dealType; // deal: 0 dealCount each, 1 each pile's own count, 2 until dealRule stops
	public int dealCount;
	public int dealEnd;
	public RuleSet dealRule;
	public final int faceUpType; // face up: 0 all, 1 the last, 2 none, 3 outside faceDownRanges, 4 per pile
	public IndexTable faceDownRanges;
	public final int growth; // 0 down, 1 up, 2 right, 3 left
	public final int alignment; // 0 start, 1 end, 2 centre
	public final int stackStyle; // 0 wraps, 1 stacks, 2 fans the last cards
	public final int moveMode; // pick up: 0 nothing, 1 top, 2 any one, 3 runs, 4 runs in steps
	public int runStep;
	public RuleSet runRule;
	public final boolean hasPickRule;
	public RuleGroup pickRule;
	public final boolean keepsFirstPile;
	public final int acceptMode; // accepts: 0 nothing, 1 one card, 2 a run, 3 a run of acceptCount cards
	public int acceptCount;
	public RuleSet acceptRunRule;
	public RuleSet topCardRule;
	public final int emptyAcceptMode; // an empty pile accepts: 0 nothing, 1 any card, 2 the mask emptyAcceptMask
	public int emptyAcceptMask;
	public final boolean hasAcceptRule;
	public RuleGroup acceptRule;
	public final boolean hasEmptyRule;
	public RuleGroup emptyRule;
	public final boolean hasTurnRule;
	public RuleGroup turnRule;
	public final boolean hasWinRule;
	public RuleGroup winRule;
	public final boolean isGathered;
	public boolean hasGatherRule;
	public RuleGroup gatherRule;
	/**
	 * -1 until CursorController gives the frame a slot.
	 */
	public int keySlot = -1; // shared key slot, set by CursorController

	public Frame(int index, Solitaire context) {
		this.context = context;
		// Fields are read in a fixed order; a sub-rule is present only where its flag or type
		// calls for it.
		BitStream data = context.gameState.primaryData;
		// Stored less one in the readBounded(3, 8) form. Seven piles arrive as 6 in three bits.
		// Eight or more arrive as the escape 7 plus a five-bit rest, so pileCount is never below
		// 1.
		pileCount = data.readBounded(3, 8) + 1;
		// indexBits is the smallest width that holds every index below pileCount: 7 piles take 3
		// bits, 4 take 2, and a single pile takes 0.
		int bits = 0;
		while ((1 << bits) < pileCount) {
			bits++;
		}
		indexBits = bits;
		enabled = data.readBool();
		isWaste = data.readBool();
		keysFirst = data.readBool();
		isFoundation = data.readBool();
		hasStartCard = data.readBool();
		dealType = data.readBits(2);
		// Types 1 and 3 add no frame field here.
		if (dealType == 0) {
			dealCount = data.readBounded(4, 13);
		} else if (dealType == 2) {
			dealEnd = data.readBits(2);
			dealRule = new RuleSet(context);
		}
		faceUpType = data.readBits(3);
		if (faceUpType == 3) {
			faceDownRanges = new IndexTable(data);
		}
		growth = data.readBits(2);
		alignment = data.readBits(2);
		stackStyle = data.readBits(2);
		moveMode = data.readBits(3);
		// Mode 4 reads its step before the run rule that all modes from 3 up share. Swapping the
		// two reads would shift every later field.
		if (moveMode == 4) {
			runStep = data.readTree(3, 5) + 1;
		}
		if (moveMode >= 3) {
			runRule = new RuleSet(context);
		}
		hasPickRule = data.readBool();
		if (hasPickRule) {
			pickRule = new RuleGroup(context);
		}
		keepsFirstPile = data.readBool();
		acceptMode = data.readBits(2);
		// The optional accept fields come in this order: acceptCount for mode 3, the run rule for
		// modes 2 and 3, then the top-card rule for every mode but 0.
		if (acceptMode == 3) {
			acceptCount = data.readTree(3, 5) + 1;
		}
		if (acceptMode >= 2) {
			acceptRunRule = new RuleSet(context);
		}
		if (acceptMode > 0) {
			topCardRule = new RuleSet(context);
		}
		emptyAcceptMode = data.readBits(2);
		if (emptyAcceptMode == 2) {
			// 20 bits hold the rank bits 1 to 13 and the suit bits 16 to 19.
			emptyAcceptMask = data.readBits(20);
		}
		hasAcceptRule = data.readBool();
		if (hasAcceptRule) {
			acceptRule = new RuleGroup(context);
		}
		hasEmptyRule = data.readBool();
		if (hasEmptyRule) {
			emptyRule = new RuleGroup(context);
		}
		hasTurnRule = data.readBool();
		if (hasTurnRule) {
			turnRule = new RuleGroup(context);
		}
		hasWinRule = data.readBool();
		if (hasWinRule) {
			winRule = new RuleGroup(context);
		}
		isGathered = data.readBool();
		// hasGatherRule is read only for a gathered frame and stays false otherwise.
		if (isGathered) {
			hasGatherRule = data.readBool();
			if (hasGatherRule) {
				gatherRule = new RuleGroup(context);
			}
		}

		// Each pile reads its own fields, then its bounds against the waste area, in card slots
		// of 16 by 22 pixels.
		piles = new Cell[pileCount];
		for (int j = 0; j < pileCount; j++) {
			piles[j] = new Cell(j, this);
			Rect r = piles[j].bounds;
			// Horizontal edges are measured against playArea's left and width in 16-pixel slots,
			// vertical ones against its top and height in 22-pixel slots.
			r.left = Solitaire.readOffset(context.gameState, Solitaire.playArea.left, Solitaire.playArea.getWidth(), 16);
			r.top = Solitaire.readOffset(context.gameState, Solitaire.playArea.top, Solitaire.playArea.getHeight(), 22);
			r.right = Solitaire.readOffsetAlt(context.gameState, Solitaire.playArea.left, Solitaire.playArea.getWidth(), 16);
			r.bottom = Solitaire.readOffsetAlt(context.gameState, Solitaire.playArea.top, Solitaire.playArea.getHeight(), 22);
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/** The most cards one of its piles may hold. */
	public final int getLimit() {
		// pileCount is at least 1, so piles[0] always exists. The rule is evaluated for the first
		// pile alone. Without it, the limit is the number of cards on the board.
		return hasAcceptRule ? acceptRule.extremeValue(piles[0]) : context.board.cards.length;
	}

	/** Each pile takes its starting card from the restored stock. */
	public final void takeStartCards() {
		// Does nothing unless the frame was described with a start card.
		if (hasStartCard) {
			for (int j = 0; j < pileCount; j++) {
				piles[j].takeStartCard();
			}
		}
	}

	public final void layoutPiles() {
		for (int j = 0; j < pileCount; j++) {
			piles[j].layout(false);
		}
	}

	/** Deals onto the piles from first on; true when every pile is done. */
	public final boolean dealPiles(boolean instant, int first) {
		boolean done = true;
		// Every pile from first on is dealt on each call, even after one reports it is not done.
		// The result only says whether all of them finished.
		for (int j = first; j < pileCount; j++) {
			if (!piles[j].deal(instant)) {
				done = false;
			}
		}
		return done;
	}

	/** Autoplay: the first pile that takes a card ends the pass; true if one moved. */
	public final boolean collect(CalvenexScreen screen) {
		// Piles are tried in index order, so a lower pile wins when several could take a card.
		for (int j = 0; j < pileCount; j++) {
			if (piles[j].collectOne(screen, false)) {
				return true;
			}
		}
		return false;
	}
}
