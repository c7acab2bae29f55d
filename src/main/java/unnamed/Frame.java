package unnamed;

/**
 * A group of piles that share their rules (the waste, the foundations, the tableau). It reads its
 * own description from the primary bit stream, then builds its piles, which read their own fields
 * from the same stream.
 */
public final class Frame {

	public final Solitaire context;
	public final int blockCount;
	public final Cell[] blocks;
	public final int indexBits; // bits of a pile index in the demo script
	private final boolean enabled;
	public final boolean flipped; // the stock deals onto this frame
	public final boolean hasSubsampling;
	public final boolean isFoundation;
	public final boolean hasResidual;
	public final int filterType; // deal: 0 filterLevel each, 1 each pile's own count, 2 until unitD stops
	public int filterLevel;
	public int sharpness;
	public RuleSet unitD;
	public final int modeType; // face up: 0 all, 1 the last, 2 none, 3 outside quantizer, 4 per pile
	public IndexTable quantizer;
	public final int qDelta; // growth: 0 down, 1 up, 2 right, 3 left
	public final int pBits; // alignment: 0 start, 1 end, 2 centre
	public final int scale; // 0 wraps, 1 stacks, 2 fans the last cards
	public final int partitionType; // pick up: 0 nothing, 1 top, 2 any one, 3 runs, 4 runs in steps
	public int partitionExtra;
	public RuleSet coarseUnit;
	public final boolean hasLayer;
	public RuleGroup layerMap;
	public final boolean hasDelta;
	public final int mode; // accepts: 0 nothing, 1 one card, 2 a run, 3 a run of extraBits cards
	public int extraBits;
	public RuleSet unitC;
	public RuleSet unitB;
	public final int sizeType; // an empty pile accepts: 0 nothing, 1 any card, 2 the mask offset
	public int offset;
	public final boolean hasCustom;
	public RuleGroup deltaMap;
	public final boolean hasExtra;
	public RuleGroup extraMap;
	public final boolean hasWarp;
	public RuleGroup primaryMap;
	public final boolean hasGrain;
	public RuleGroup grainMap;
	public final boolean hasPartition;
	public boolean hasRefine;
	public RuleGroup secondaryMap;
	public int lastIndex = -1; // shared key slot, set by CursorController

	public Frame(int index, Solitaire context) {
		this.context = context;
		// Fields are read in a fixed order; a sub-rule is present only where its flag or type
		// calls for it.
		BitStream data = context.gameState.primaryData;
		blockCount = data.readBounded(3, 8) + 1;
		int bits = 0;
		while ((1 << bits) < blockCount) {
			bits++;
		}
		indexBits = bits;
		enabled = data.readBool();
		flipped = data.readBool();
		hasSubsampling = data.readBool();
		isFoundation = data.readBool();
		hasResidual = data.readBool();
		filterType = data.readBits(2);
		if (filterType == 0) {
			filterLevel = data.readBounded(4, 13);
		} else if (filterType == 2) {
			sharpness = data.readBits(2);
			unitD = new RuleSet(context);
		}
		modeType = data.readBits(3);
		if (modeType == 3) {
			quantizer = new IndexTable(data);
		}
		qDelta = data.readBits(2);
		pBits = data.readBits(2);
		scale = data.readBits(2);
		partitionType = data.readBits(3);
		if (partitionType == 4) {
			partitionExtra = data.readTree(3, 5) + 1;
		}
		if (partitionType >= 3) {
			coarseUnit = new RuleSet(context);
		}
		hasLayer = data.readBool();
		if (hasLayer) {
			layerMap = new RuleGroup(context);
		}
		hasDelta = data.readBool();
		mode = data.readBits(2);
		if (mode == 3) {
			extraBits = data.readTree(3, 5) + 1;
		}
		if (mode >= 2) {
			unitC = new RuleSet(context);
		}
		if (mode > 0) {
			unitB = new RuleSet(context);
		}
		sizeType = data.readBits(2);
		if (sizeType == 2) {
			offset = data.readBits(20);
		}
		hasCustom = data.readBool();
		if (hasCustom) {
			deltaMap = new RuleGroup(context);
		}
		hasExtra = data.readBool();
		if (hasExtra) {
			extraMap = new RuleGroup(context);
		}
		hasWarp = data.readBool();
		if (hasWarp) {
			primaryMap = new RuleGroup(context);
		}
		hasGrain = data.readBool();
		if (hasGrain) {
			grainMap = new RuleGroup(context);
		}
		hasPartition = data.readBool();
		if (hasPartition) {
			hasRefine = data.readBool();
			if (hasRefine) {
				secondaryMap = new RuleGroup(context);
			}
		}

		// Each pile reads its own fields, then its bounds against the waste area, in card slots
		// of 16 by 22 pixels.
		blocks = new Cell[blockCount];
		for (int j = 0; j < blockCount; j++) {
			blocks[j] = new Cell(j, this);
			Rect r = blocks[j].bounds;
			r.left = Solitaire.readOffset(context.gameState, Solitaire.wasteArea.left, Solitaire.wasteArea.getWidth(), 16);
			r.top = Solitaire.readOffset(context.gameState, Solitaire.wasteArea.top, Solitaire.wasteArea.getHeight(), 22);
			r.right = Solitaire.readOffsetAlt(context.gameState, Solitaire.wasteArea.left, Solitaire.wasteArea.getWidth(), 16);
			r.bottom = Solitaire.readOffsetAlt(context.gameState, Solitaire.wasteArea.top, Solitaire.wasteArea.getHeight(), 22);
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/** The most cards one of its piles may hold. */
	public final int getLimit() {
		return hasCustom ? deltaMap.extremeValue(blocks[0]) : context.board.cells.length;
	}

	/** Each pile takes its starting card from the restored stock. */
	public final void refreshBlocks() {
		if (hasResidual) {
			for (int j = 0; j < blockCount; j++) {
				blocks[j].restoreFocus();
			}
		}
	}

	public final void resetBlocks() {
		for (int j = 0; j < blockCount; j++) {
			blocks[j].layout(false);
		}
	}

	/** Deals onto the piles from first on; true when every pile is done. */
	public final boolean processBlocks(boolean instant, int first) {
		boolean done = true;
		for (int j = first; j < blockCount; j++) {
			if (!blocks[j].navigate(instant)) {
				done = false;
			}
		}
		return done;
	}

	/** Autoplay: the first pile that takes a card ends the pass; true if one moved. */
	public final boolean collect(CalvenexScreen screen) {
		for (int j = 0; j < blockCount; j++) {
			if (blocks[j].findNext(screen, false)) {
				return true;
			}
		}
		return false;
	}
}
