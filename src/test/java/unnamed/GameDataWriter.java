package unnamed;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes /data/Calvenex.sol, the game description that GameDataLoader reads: the primary stream
 * (header, stock, piles and rules, in the order Solitaire, FrameBlock, Frame and Cell read them)
 * and the secondary stream (the demo script that CalvenexDemoScreen plays).
 *
 * To rebuild the file:
 *   mvn -q test-compile
 *   java -cp target/classes:target/test-classes unnamed.GameDataWriter src/main/resources/data/Calvenex.sol
 */
public class GameDataWriter {

	/**
	 * VERSION goes into byte 4 of the file.
	 */
	static final int VERSION = 33; // selects readTree(1, 5) for layout gaps

	// readOffset types
	static final int FROM_LEFT = 0, FROM_RIGHT = 1, CENTRED_SLOT = 3;

	// Card masks: rank bit 1 << rank, suit bits 0x10000 << suit
	static final int ALL_SUITS = 0xF0000;
	/**
	 * Ranks run 1 to 13, so the Ace is bit 1 and the King bit 13. Bit 0 is unused.
	 */
	static final int ACE = 1 << 1, KING = 1 << 13;

	// PatternDecoder suit modes and rank types
	static final int SAME_SUIT = 1, OTHER_COLOUR = 2;
	static final int RANK_UP = 2, RANK_DOWN = 3;

	final BitStream out = new BitStream();

	/** A bounded field as readBounded(small, large) reads it. */
	void bounded(int value, int small, int large) {
		// Mirrors readBounded. bounded(6, 3, 8) is 110. bounded(9, 3, 8) is the escape 111, then 2
		// in five bits.
		int escape = (1 << small) - 1;
		if (value < escape) {
			out.writeBits(value, small);
		} else {
			out.writeBits(escape, small);
			out.writeBits(value - escape, large - small);
		}
	}

	/** One readOffset or readOffsetAlt field; centred types take a signed gap. */
	void offset(int type, int gap, boolean nudge) {
		out.writeBits(type, 2);
		int code = gap;
		// Centred types map a signed gap to a code: -3 becomes 6, -1 becomes 8, 1 becomes 9 and 3
		// becomes 11. A gap of 0 stays 0 for every type.
		if (type > 1 && gap != 0) {
			code = gap < 0 ? gap + 9 : gap + 8;
		}
		// Written with writeBounded because, under this VERSION, the reader takes the gap with
		// readTree(1, 5).
		out.writeBounded(code, 1, 5);
		out.writeBit(nudge);
	}

	/** A RuleSet of one branch: the neighbouring card by suit mode and a rank step of one. */
	void ruleSet(int suitMode, int rankType) {
		// Fields in RuleSet's order: branch count, suit mode in 3 bits, rank type in 3 bits, then
		// the step.
		out.writeBounded(0, 1, 4); // one branch
		out.writeBits(suitMode, 3);
		out.writeBits(rankType, 3);
		out.writeBit(false); // readTree(0, 4) = 0: a step of 1
	}

	/** A RuleGroup of one term: the pile of the same index in column holds exactly size cards. */
	void pileSizeIs(int column, int size) {
		out.writeBounded(0, 1, 3); // one subgroup
		out.writeBounded(0, 3, 5); // one term
		out.writeBits(1, 3); // kind 1: pile size comparison
		out.writeBits(column, COLUMN_BITS);
		out.writeBits(1, 2); // the caller's own pile index
		bounded(0, 1, 2); // compare: equal
		out.writeBit(true);
		// The size is stored less one, so 13 cards go out as 12.
		out.writeBounded(size - 1, 4, 13);
	}

	static final int COLUMN_BITS = 2;
	static final int WASTE = 0, TABLEAU = 1, FOUNDATIONS = 2;

	/** The frame fields up to the piles, in Frame's order, for frames without extra rules. */
	void frame(int piles, boolean isWaste, boolean foundation, int dealType, int faceUpType,
			int growth, int stackStyle, int moveMode, int acceptMode, int emptyMask) {
		// Writes none of the fields Frame reads for dealType 2, faceUpType 3, moveMode 4 or
		// acceptMode 3. Callers may pass only other values, or the stream falls out of step.
		bounded(piles - 1, 3, 8);
		out.writeBit(true); // enabled
		out.writeBit(isWaste);
		out.writeBit(false); // keysFirst
		out.writeBit(foundation);
		out.writeBit(false); // hasStartCard
		out.writeBits(dealType, 2);
		if (dealType == 0) {
			bounded(0, 4, 13); // dealCount: nothing dealt
		}
		out.writeBits(faceUpType, 3);
		out.writeBits(growth, 2);
		out.writeBits(0, 2); // alignment: aligned at the start
		out.writeBits(stackStyle, 2);
		out.writeBits(moveMode, 3);
		if (moveMode == 3) {
			ruleSet(OTHER_COLOUR, RANK_DOWN); // runRule: runs down in alternating colour
		}
		out.writeBit(false); // hasPickRule
		out.writeBit(false); // keepsFirstPile
		out.writeBits(acceptMode, 2);
		if (acceptMode == 2) {
			ruleSet(OTHER_COLOUR, RANK_DOWN); // acceptRunRule: the run taken
		}
		if (acceptMode > 0) {
			if (foundation) {
				ruleSet(SAME_SUIT, RANK_UP); // topCardRule: up by suit
			} else {
				ruleSet(OTHER_COLOUR, RANK_DOWN); // topCardRule: down in alternating colour
			}
		}
		// A zero mask writes mode 0, an empty pile accepting nothing. Mode 1 is never written.
		out.writeBits(emptyMask == 0 ? 0 : 2, 2); // emptyAcceptMode
		if (emptyMask != 0) {
			out.writeBits(emptyMask, 20);
		}
		out.writeBit(false); // hasAcceptRule
		out.writeBit(false); // hasEmptyRule
		out.writeBit(false); // hasTurnRule
		out.writeBit(foundation); // hasWinRule
		if (foundation) {
			pileSizeIs(FOUNDATIONS, 13); // won when every foundation holds 13 cards
		}
		out.writeBit(false); // isGathered
	}

	/** A pile's bounds: left and top, then right and bottom. */
	void bounds(int xType, int left, int right, int top, boolean topNudge, int bottomType, int bottom) {
		// Offsets from the right carry the nudge bit on both horizontal edges.
		offset(xType, left, xType == FROM_RIGHT);
		offset(FROM_LEFT, top, topNudge);
		offset(xType, right, xType == FROM_RIGHT);
		offset(bottomType, bottom, false);
	}

	void primary() {
		// Solitaire header
		out.writeBits(0, 2); // drawMode
		out.writeBits(0, 6);
		out.writeBit(false); // hasHeader
		out.writeBit(false);
		out.writeBounded(1, 1, 2); // suitCount
		out.writeBit(true); // dealsInTurn: deal one card to each pile in turn
		out.writeBit(false); // canDealAgain: no "deal again"
		out.writeBits(1, 2); // autoCollectLevel above 0: autoplay
		out.writeBit(false);
		out.writeBit(true); // noRankWrap: ranks do not wrap from King to Ace

		// Stock (FrameBlock): top left, 3 cards a deal, unlimited redeals, one 52-card deck
		out.writeBit(true); // hasStock
		out.writeBounded(3 - 1, 3, 5); // dealSize
		out.writeBounded(11, 3, 4); // passes: 11 never counts passes down
		out.writeBit(false); // stockMayRemain: the stock must be empty to win
		out.writeBounded(0, 2, 4); // one row of cards
		out.writeBit(false); // no jokers
		out.writeBit(true); // every rank of every suit
		offset(CENTRED_SLOT, -3, false);
		offset(FROM_LEFT, 0, false);

		// COLUMN_BITS less one, then 3 less one in COLUMN_BITS bits. Three frames follow, in the
		// order the constants WASTE, TABLEAU and FOUNDATIONS number them.
		bounded(COLUMN_BITS - 1, 2, 4);
		out.writeBits(3 - 1, COLUMN_BITS);

		// Waste: the stock deals onto it, its top card plays, its last 3 cards fan out
		frame(1, true, false, 0, 0, 2, 2, 1, 0, 0);
		bounds(CENTRED_SLOT, -2, -1, 0, false, FROM_LEFT, 0);

		// Tableau: pile n is dealt n cards, the last face up; runs move; spaces take Kings
		frame(7, false, false, 1, 1, 0, 0, 3, 2, ALL_SUITS | KING);
		for (int j = 0; j < 7; j++) {
			// Pile j's own deal count, read before its bounds: 1 to 7 cards, 28 in all.
			bounded(j + 1, 4, 13);
			// Pile j spans centred slot j - 3, from -3 for pile 0 to 3 for pile 6.
			bounds(CENTRED_SLOT, j - 3, j - 3, 1, true, FROM_RIGHT, 0);
		}

		// Foundations, top right: up by suit from Ace; nothing leaves them, so they share a key
		frame(4, false, true, 0, 0, 0, 1, 0, 1, ALL_SUITS | ACE);
		for (int k = 0; k < 4; k++) {
			// Foundation k sits 3 - k slots from the right, so foundation 0 lies furthest from the
			// right edge.
			bounds(FROM_RIGHT, 3 - k, 3 - k, 0, false, FROM_LEFT, 0);
		}
	}

	static final int SPADES = 0, CLUBS = 1, HEARTS = 2, DIAMONDS = 3;

	static int card(int suit, int rank) {
		return suit << 4 | rank;
	}

	/**
	 * The deck order of the demo (the order newGame restores; the deal takes cards from the end,
	 * one to each tableau pile in turn): tableau pile p gets tops[p] face up, the stock's top cards
	 * are stockTop, and the other cards fill in from King down to Ace.
	 */
	static int[] deck(int[] tops, int[] stockTop) {
		// Card codes reach 3 << 4 | 13 = 61, so 64 flags cover every code.
		boolean[] used = new boolean[64];
		// tops and stockTop must not share a card. A repeat would be placed twice and leave
		// another card out.
		for (int i = 0; i < tops.length; i++) {
			used[tops[i]] = true;
		}
		for (int i = 0; i < stockTop.length; i++) {
			used[stockTop[i]] = true;
		}
		int[] rest = new int[52];
		int free = 0;
		for (int rank = 13; rank >= 1; rank--) {
			for (int suit = 0; suit < 4; suit++) {
				if (!used[card(suit, rank)]) {
					rest[free++] = card(suit, rank);
				}
			}
		}
		int[] order = new int[52];
		int n = 52, next = 0;
		// The deal takes cards from the end, so order is filled from the end. Round r gives one
		// card to each pile from r on. Pile r's card in its own round is its last, face-up one:
		// tops[r].
		for (int round = 0; round < 7; round++) {
			for (int pile = round; pile < 7; pile++) {
				order[--n] = pile == round ? tops[pile] : rest[next++];
			}
		}
		// stockTop lies just below the 28 dealt cards, so stockTop[0] is drawn first.
		for (int i = 0; i < stockTop.length; i++) {
			order[--n] = stockTop[i];
		}
		// The rest fill down to index 0, so the Aces, last in rest, end at the bottom of the
		// stock.
		while (n > 0) {
			order[--n] = rest[next++];
		}
		return order;
	}

	/** A pile as the demo names it: its column, then its index in that column's index bits. */
	void pile(int column, int index) {
		out.writeBits(column, COLUMN_BITS);
		// The same widths as Frame.indexBits gives for 7, 4 and 1 piles.
		int bits = column == TABLEAU ? 3 : column == FOUNDATIONS ? 2 : 0;
		if (bits > 0) {
			out.writeBits(index, bits);
		}
	}

	void move(int fromColumn, int from, int toColumn, int to, int count) {
		// A leading 0 marks a move, a leading 1 an action.
		out.writeBit(false);
		pile(fromColumn, from);
		pile(toColumn, to);
		out.writeBit(false); // the count minus 1 in 4 bits
		out.writeBits(count - 1, 4);
	}

	void action(int code) {
		out.writeBit(true);
		out.writeBits(code, 2);
	}

	static final int TURN_UP = 0, STOCK_DEAL = 1, END = 3;

	/** The demo script: the deck order, then legal Calvenex moves from that deal. */
	void secondary() {
		int[] order = deck(new int[] {card(HEARTS, 1), card(SPADES, 10), card(HEARTS, 9), card(CLUBS, 8),
			card(DIAMONDS, 11), card(SPADES, 13), card(DIAMONDS, 2)}, new int[0]);
		for (int i = 0; i < order.length; i++) {
			// Each card takes 6 bits, suit then rank; 52 cards make 312 bits.
			out.writeBits(order[i] >> 4, 2);
			out.writeBits(order[i] & 0xF, 4);
		}
		move(TABLEAU, 0, FOUNDATIONS, 0, 1); // the Ace of hearts to a foundation
		move(TABLEAU, 2, TABLEAU, 1, 1); // the 9 of hearts onto the 10 of spades
		action(TURN_UP);
		pile(TABLEAU, 2);
		move(TABLEAU, 3, TABLEAU, 1, 1); // the 8 of clubs onto the 9 of hearts
		action(TURN_UP);
		pile(TABLEAU, 3);
		move(TABLEAU, 1, TABLEAU, 4, 3); // the run from the 10 of spades onto the Jack of diamonds
		action(TURN_UP);
		pile(TABLEAU, 1);
		action(STOCK_DEAL);
		action(END);
	}

	static byte[] bytes(BitStream s) {
		// A partly filled last byte counts as a whole byte.
		int length = s.bitIndex == 0 ? s.byteIndex : s.byteIndex + 1;
		byte[] b = new byte[length];
		System.arraycopy(s.data, 0, b, 0, length);
		return b;
	}

	public static void main(String[] args) throws IOException {
		GameDataWriter primary = new GameDataWriter();
		primary.primary();
		GameDataWriter secondary = new GameDataWriter();
		secondary.secondary();
		byte[] p = bytes(primary.out);
		byte[] s = bytes(secondary.out);

		int start = 9; // header of 8 bytes and a length byte of 0
		int primaryEnd = start + p.length;
		int secondaryEnd = primaryEnd + s.length;
		byte[] file = new byte[secondaryEnd];
		file[4] = (byte) VERSION;
		// Both ends are 12-bit numbers, so each must stay below 4096. primaryEnd fills byte 5 and
		// the high half of byte 6; 300, or 0x12C, gives 0x12 and C. secondaryEnd fills the low
		// half of byte 6 and byte 7. Bytes 0 to 3 stay zero.
		file[5] = (byte) (primaryEnd >> 4);
		file[6] = (byte) ((primaryEnd & 0xF) << 4 | secondaryEnd >> 8);
		file[7] = (byte) secondaryEnd;
		file[8] = 0;
		System.arraycopy(p, 0, file, start, p.length);
		System.arraycopy(s, 0, file, primaryEnd, s.length);
		FileOutputStream f = new FileOutputStream(args[0]);
		f.write(file);
		f.close();
	}
}
