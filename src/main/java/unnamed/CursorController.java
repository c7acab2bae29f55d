package unnamed;

/**
 * Keyboard and cursor screen that maps piles to number-key slots and drives selection, moves and
 * hints through them.
 */
public final class CursorController extends CalvenexScreen {

	// Set once the piles have been mapped to key slots
	private boolean arranged = false;

	// Selection State
	private Cell selectedPile;
	/**
	 * Index of the first selected card inside selectedPile; cursorIndex is the cursor position,
	 * which can differ from it.
	 */
	private int selectedIndex;
	/**
	 * First highlighted card of the selection; clearSelection walks selectedCount cards from here to
	 * clear highlights.
	 */
	private Card selectedFirst;
	private int selectedCount;

	// Input Timing
	private long lastMoveTime = 0;

	public CursorController(GameView ui, GameDataLoader data) {
		super(ui, data);
		this.selectedPile = null;
		this.selectedFirst = null;

		// With a stock, slot 0 (key 1) is kept free because onKeySlot deals from the stock on
		// it.
		int slot = board.hasStock ? 1 : 0;
		// Number of key slots left for piles, 12 or 11; keyFrames is indexed up to 11
		// elsewhere.
		final int slotsFree = 12 - slot;
		// Starts as one slot per pile; each collapsed frame with n piles then saves n - 1. For
		// example, a 4-pile frame saves 3 slots.
		int slotsNeeded = totalPiles;
		// These flags record which extra collapse rules were used, so assignKeys can apply the
		// same ones.
		boolean collapseLimitOne = false;
		boolean collapseTopOnly = false;
		boolean[] done = new boolean[frames.length];

		// Frames of move mode 0 share a single slot
		for (int p = 0; p < frames.length; p++) {
			done[p] = false;
			
			if (frames[p].moveMode == 0)
				slotsNeeded -= (frames[p].pileCount - 1);
		}

		// Still too many: also collapse frames with a limit of one
		if (slotsNeeded > slotsFree) {
			for (int p = 0; p < frames.length; p++)
				if (frames[p].pileCount > 1 && !frames[p].keysFirst && frames[p].getLimit() == 1) {
					slotsNeeded -= (frames[p].pileCount - 1);
					collapseLimitOne = true;
				}
		}

		// Still too many: also collapse move mode 1 frames with accept mode 0
		if (slotsNeeded > slotsFree) {
			for (int p = 0; p < frames.length; p++)
				if (frames[p].pileCount > 1 && frames[p].moveMode == 1 && frames[p].acceptMode == 0) {
					slotsNeeded -= (frames[p].pileCount - 1);
					collapseTopOnly = true;
				}
		}

		// Assign slots: keysFirst frames first, then the non-foundations, then the rest
		if (slotsNeeded <= slotsFree) {
			// Places start after the reserved slot, so key 1 stays with the stock.
			int place = slot;
			arranged = true;
			for (int p = 0; p < frames.length; p++)
				if (frames[p].keysFirst) {
					done[p] = true;
					place = assignKeys(place, frames[p], collapseLimitOne, collapseTopOnly);
				}
			for (int p = 0; p < frames.length; p++)
				if (!frames[p].isFoundation && !done[p]) {
					done[p] = true;
					place = assignKeys(place, frames[p], collapseLimitOne, collapseTopOnly);
				}
			for (int p = 0; p < frames.length; p++)
				if (!done[p])
					place = assignKeys(place, frames[p], collapseLimitOne, collapseTopOnly);
		}
	}

	public final boolean hasKeySlots() {
		return arranged;
	}

	/**
	 * Gives a column one shared slot if any active collapse rule matches, otherwise one slot per
	 * block. Returns the next free slot. The condition must stay identical to the collapse rules
	 * in the constructor, or the slot count computed there no longer holds.
	 */
	private int assignKeys(int target, Frame frame, boolean collapseLimitOne, boolean collapseTopOnly) {
		if (frame.pileCount > 1 && (frame.moveMode == 0 || (collapseLimitOne && !frame.keysFirst && frame.getLimit() == 1) || (collapseTopOnly && frame.moveMode == 1 && frame.acceptMode == 0))) {
			keyFrames[target] = frame;
			frame.keySlot = target++;
		} else
			for (int p = 0; p < frame.pileCount; p++) {
				keyPiles[target] = frame.piles[p];
				frame.piles[p].keySlot = target++;
			}
		return target;
	}

	/**
	 * Clears the current selection and its highlights. It does nothing when nothing is selected.
	 */
	public final void clearSelection() {
		if (selectedPile != null) {
			Card node = selectedFirst;

			// Walks exactly selectedCount cards, so the chain must not have changed length since
			// selectChain.
			for (int p = 0; p < selectedCount; p++) {
				node.highlighted = false;

				node = node.nextCard;
			}
			selectedFirst = null;

			selectedPile = null;
			dirty = true;
		}
	}

	/**
	 * Selects count cards starting at index i and rewrites the highlight flag of every card in the
	 * pile, so no older highlight survives. Requires region to be a NodeList with i + count <=
	 * cardCount.
	 */
	private void selectChain(Cell region, int i, int count) {
		this.selectedPile = region;
		this.selectedIndex = i;
		this.selectedCount = count;

		int p;
		Card node = region.head;

		for (p = 0; p < i; p++) {
			node.highlighted = false;
			node = node.nextCard;
		}
		selectedFirst = node;

		for (int q = 0; q < count; q++, p++) {
			node.highlighted = true;

			node = node.nextCard;
		}

		for (; p < region.size; p++) {
			node.highlighted = false;

			node = node.nextCard;
		}

		// Moves the cursor onto the selection start before expandForCursor, which reads cursorIndex.
		this.cursorIndex = i;
		expandForCursor();

		dirty = true;
	}

	public final void onChange() {
		if (selectedPile != null)
			clearSelection();
	}

	public final void onEnter() {
		confirm(true);
	}

	/**
	 * Enter/confirm handling. With no selection it tries to select; with a selection it tries to
	 * move onto the cursor pile. A second press within 750 ms triggers an automatic move. The
	 * armTimer flag is false for recursive or key-driven calls, which leaves the timer disarmed.
	 */
	private void confirm(boolean armTimer) {
		if (movesShown)
			showMainMenu();
		if (cursorPile == null) {
			if (board.hasStock)
				board.turnStock(this);
			return;
		}

		if (selectedPile == null) { // Nothing selected yet
			// A single movable card is preferred over the run from the cursor to the end of the
			// pile.
			if (cursorIndex < cursorPile.size) {
				if (cursorPile.canTake(cursorIndex, 1))
					selectChain(cursorPile, cursorIndex, 1);
				else if (cursorPile.canTake(cursorIndex, cursorPile.size - cursorIndex))
					selectChain(cursorPile, cursorIndex, cursorPile.size - cursorIndex);
				else if (lastMoveTime + 750L >= System.currentTimeMillis()) { // Second press in quick succession
					// Reset first, so a third quick press does not count as another double press.
					lastMoveTime = 0;
					for (int p = 0; p < allPiles.length; p++)
						if (allPiles[p] != null && allPiles[p] != cursorPile) {
							if (allPiles[p].canSpan(cursorPile, cursorPile.size - cursorIndex)) {
								if (moveThroughFreePiles(cursorPile, allPiles[p]))
									return;
							}
						}
				}
				// Arms the double-press window only for a real press that selected nothing
				// movable.
				lastMoveTime = armTimer ? System.currentTimeMillis() : 0;
			}
			return;
		}
		if (selectedPile != cursorPile) {
			lastMoveTime = 0;
			if (cursorPile.canDrop(selectedPile, selectedCount, selectedFirst)) {
				Cell source = selectedPile;
				if (selectedCount == 1)
					playCard(selectedPile, selectedIndex, cursorPile, cursorPile.size, true, true);
				else
					playCards(selectedPile, cursorPile, selectedCount, true);
				// The argument is false only when moving from a foundation to a pile that is not
				// one.
				autoMove(!source.frame.isFoundation || cursorPile.frame.isFoundation);
				return;
			} else if (moveThroughFreePiles(selectedPile, cursorPile)) {
				autoMove(true);
				return;
			} else if (selectedPile.frame == cursorPile.frame) {
				// 12 is the full size of keyFrames, including the reserved slot.
				for (int p = 0; p < 12; p++)
					if (selectedPile.frame == keyFrames[p]) {
						if (cursorPile.countMatches() > 0) {
							clearSelection();
							// Runs with armTimer false, so this reselection does not arm the
							// double-press timer.
							confirm(false);
							return;
						}
						break;
					}
			}
		} else if (cursorIndex != selectedIndex && cursorIndex < cursorPile.size) {
			if (cursorPile.canTake(cursorIndex, 1)) {
				selectChain(cursorPile, cursorIndex, 1);
				lastMoveTime = armTimer ? System.currentTimeMillis() : 0;
				return;
			} else if (cursorPile.canTake(cursorIndex, cursorPile.size - cursorIndex)) {
				selectChain(cursorPile, cursorIndex, cursorPile.size - cursorIndex);
				lastMoveTime = armTimer ? System.currentTimeMillis() : 0;
				return;
			}
			return;
		} else if (lastMoveTime + 750L >= System.currentTimeMillis()) { // Second press in quick succession
			if (moveToBestPile())
				return;
		}

		clearSelection();
	}

	/**
	 * Returns the first pile in column order that accepts cardCount cards starting at node from
	 * source, or null if there is none.
	 */
	private Cell findAcceptingPile(Cell source, int cardCount, Card node) {
		for (int p = 0; p < frames.length; p++)
			for (int i = 0; i < frames[p].pileCount; i++)
				if (frames[p].piles[i] != source && frames[p].piles[i].canDrop(source, cardCount, node))
					return frames[p].piles[i];

		return null;
	}

	/**
	 * Moves the selection to the accepting pile with the highest getRelation. Because the
	 * comparison is strict, the first pile found wins a tie. Returns false, leaving the selection
	 * unchanged, when no pile accepts it.
	 */
	private boolean moveToBestPile() {
		Cell bestFit = null;
		int bestRelation = 0;

		for (int p = 0; p < frames.length; p++)
			for (int i = 0; i < frames[p].pileCount; i++)
				if (selectedPile != frames[p].piles[i] && frames[p].piles[i].canDrop(selectedPile, selectedCount, selectedFirst)) {
					int relation = frames[p].piles[i].getRelation(selectedPile, selectedCount, selectedFirst);

					if (bestFit == null || relation > bestRelation) {
						bestFit = frames[p].piles[i];
						bestRelation = relation;
					}
				}

		if (bestFit == null)
			return false;

		Cell source = selectedPile;

		if (selectedCount == 1)
			playCard(selectedPile, selectedIndex, bestFit, bestFit.size, true, true);
		else
			playCards(selectedPile, bestFit, selectedCount, true);

		autoMove(!source.frame.isFoundation || bestFit.frame.isFoundation);

		return true;
	}

	/**
	 * Moves the cursor to target and picks the starting index. It relayouts the previous pile if
	 * it was left expanded.
	 */
	public final void moveCursorTo(Cell target) {
		if (cursorPile != target) {
			if (cursorPile != null && cursorPile.expanded)
				cursorPile.layout(false);

			this.cursorPile = target;
		}

		if (target != null && target.size > 0) {
			if (selectedPile == null) {
				// The default is the top card. Move modes 2 and 3/4 look for a card or run
				// that some other pile can take, falling back to the first movable one.
				int i = target.size - 1;

				cursorIndex = i;

				search: switch (target.frame.moveMode) {
					case 2: {
						Card node = target.head;

						for (int p = 0; p < target.size; p++) {
							if (target.canTake(p, 1) && findAcceptingPile(target, 1, node) != null) {
								cursorIndex = p;
								break search;
							}
							node = node.nextCard;
						}

						// Fall back to the first movable card
						for (int p = 0; p < target.size; p++)
							if (target.canTake(p, 1)) {
								cursorIndex = p;
								break;
							}
						break;
					}
					case 3:
					case 4: {
						Card node = target.head;

						for (int p = 0; p < target.size; p++) {
							// Types 3 and 4 move whole runs to the end of the pile, so the count
							// is cardCount - p.
							if (target.canTake(p, target.size - p) && findAcceptingPile(target, target.size - p, node) != null) {
								cursorIndex = p;
								break search;
							}
							node = node.nextCard;
						}

						// Fall back to the first movable run
						for (int p = 0; p < target.size; p++)
							if (target.canTake(p, target.size - p)) {
								cursorIndex = p;
								break;
							}
						break;
					}
				}

				expandForCursor();
			} else if (selectedPile == target) {
				// Returning to the selected pile puts the cursor back on the selection start.
				cursorIndex = selectedIndex;
				expandForCursor();
			} else
				cursorIndex = target.size - 1;
		} else
			cursorIndex = 0;
	}

	/**
	 * Lays out the pile in expanded state when the cursor card is in a different group than the
	 * tail, for stackStyle 0, and collapses it back otherwise. Layout is called only
	 * when the expanded state actually flips.
	 */
	private void expandForCursor() {
		if (cursorPile.frame.stackStyle == 0 && cursorPile.tail.depth != (cursorPile.cardAt(cursorIndex)).depth) {
			if (!cursorPile.expanded)
				cursorPile.layout(true);
		} else if (cursorPile.expanded)
			cursorPile.layout(false);
	}

	/**
	 * Number-key handling. A key maps to one pile (keyPiles) or a collapsed frame
	 * (keyFrames); slot 0 deals from the stock when there is one. Unmatched keys with no selection
	 * do nothing, and other fallthroughs cancel the selection.
	 */
	public final void onKeySlot(int key) {
		if (board.hasStock && key == 0) {
			board.turnStock(this);
			return;
		}
		if (selectedPile == null) { // Nothing selected
			if (keyPiles[key] != null) {
				if (keyPiles[key].countMatches() > 0) {
					moveCursorTo(keyPiles[key]);
					confirm(false);
					return;
				}
			} else if (keyFrames[key] != null) {
				for (int p = 0; p < keyFrames[key].pileCount; p++)
					if (keyFrames[key].piles[p].countMatches() > 0) {
						moveCursorTo(keyFrames[key].piles[p]);
						confirm(false);
						return;
					}
				return;
			}
		} else { // A selection is active
			if (keyPiles[key] != null) {
				if (keyPiles[key] == selectedPile) {
					// Pressing the selected pile's key again cycles the selection deeper into the
					// pile to the next card or run that another pile accepts. At the end of the
					// pile the selection is cancelled.
					if (selectedPile.frame.moveMode > 1 && selectedIndex < selectedPile.size - 1) {
						int p = 0;
						Card scanNode = selectedFirst.nextCard;

						switch (selectedPile.frame.moveMode) {
							case 2: {
								for (p = selectedIndex + 1; p < selectedPile.size; p++) {
									if (selectedPile.canTake(p, 1) && findAcceptingPile(selectedPile, 1, scanNode) != null) {
										// Only one card is highlighted for type 2, so only the old
										// and new nodes need updating.
										selectedFirst.highlighted = false;
										selectedFirst = scanNode;
										selectedFirst.highlighted = true;

										cursorIndex = p;
										selectedIndex = p;
										dirty = true;
										return;
									}
									scanNode = scanNode.nextCard;
								}
								break;
							}
							case 3:
							case 4: {
								for (p = selectedIndex + 1; p < selectedPile.size; p++) {
									if (selectedPile.canTake(p, selectedPile.size - p) && findAcceptingPile(selectedPile, selectedPile.size - p, scanNode) != null) {
										cursorIndex = p;
										selectedIndex = p;
										selectedCount = selectedPile.size - p;

										// For runs, the selection shrinks from the front, so
										// unhighlighting up to scanNode leaves the rest
										// highlighted.
										while (selectedFirst != scanNode) {
											selectedFirst.highlighted = false;

											selectedFirst = selectedFirst.nextCard;
										}
										dirty = true;
										return;
									}
									scanNode = scanNode.nextCard;
								}
								break;
							}
						}
					}
				} else if (keyPiles[key].canDrop(selectedPile, selectedCount, selectedFirst)) {
					Cell source = selectedPile;

					if (selectedCount == 1)
						playCard(selectedPile, selectedIndex, keyPiles[key], keyPiles[key].size, true, true);
					else
						playCards(selectedPile, keyPiles[key], selectedCount, true);

					autoMove(!source.frame.isFoundation || keyPiles[key].frame.isFoundation);
					return;
				} else if (moveThroughFreePiles(selectedPile, keyPiles[key])) {
					autoMove(true);
					return;
				}
			} else if (keyFrames[key] != null) {
				// Same collapsed frame: look for the next pile with matches after the selected
				// one, then wrap around to the earlier piles.
				if (selectedPile.frame == keyFrames[key]) { // Check against same frame
					for (int p = selectedPile.index + 1; p < keyFrames[key].pileCount; p++)
						if (keyFrames[key].piles[p].countMatches() > 0) {
							clearSelection();
							moveCursorTo(keyFrames[key].piles[p]);
							confirm(false);
							return;
						}

					for (int p = 0; p < selectedPile.index; p++)
						if (keyFrames[key].piles[p].countMatches() > 0) {
							clearSelection();
							moveCursorTo(keyFrames[key].piles[p]);
							confirm(false);
							return;
						}
				} else
					for (int p = 0; p < keyFrames[key].pileCount; p++)
						if (keyFrames[key].piles[p].canDrop(selectedPile, selectedCount, selectedFirst)) {
							Cell source = selectedPile;

							if (selectedCount == 1)
								playCard(selectedPile, selectedIndex, keyFrames[key].piles[p], keyFrames[key].piles[p].size, true, true);
							else
								playCards(selectedPile, keyFrames[key].piles[p], selectedCount, true);

							autoMove(!source.frame.isFoundation || keyFrames[key].isFoundation);
							return;
						} else if (moveThroughFreePiles(selectedPile, keyFrames[key].piles[p])) {
							autoMove(true);
							return;
						}
			} else
				return;
		}
		clearSelection();
	}

	/**
	 * Moves the cursor to an earlier card that starts a movable run, or that is a movable single
	 * card. With no selection, it may also stop where another pile could span the run. Cards with
	 * depth -1 are skipped. Returns false when nothing qualifies, so the caller falls back to
	 * column navigation.
	 */
	private boolean moveBackward() {
		if (cursorIndex > 0) {
			int p = cursorIndex - 1;
			int count = cursorPile.size - p;
			Card node = cursorPile.cardAt(p);

			// count tracks the run length from p to the end: it grows by one for each step back.
			for (; p >= 0; p--, count++, node = node.previousCard) {
				if (node.depth != -1)
					if (cursorPile.canTake(p, count))
						break;
					else if (cursorPile.canTake(p, 1)) {
						count = 1;
						break;
					} else if (selectedPile == null && hasOtherCandidate(cursorPile, count))
						break;
			}

			if (p >= 0) {
				cursorIndex = p;
				expandForCursor();
				if (cursorPile == selectedPile)
					selectChain(cursorPile, p, count);
				dirty = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Forward counterpart of moveBackward. count shrinks as p advances.
	 */
	private boolean moveForward() {
		if (cursorIndex + 1 < cursorPile.size) {
			int p = cursorIndex + 1;
			int count = cursorPile.size - p;
			Card node = cursorPile.cardAt(p);

			for (; p < cursorPile.size; p++, count--, node = node.nextCard) {
				if (node.depth != -1)
					if (cursorPile.canTake(p, count))
						break;
					else if (cursorPile.canTake(p, 1)) {
						count = 1;
						break;
					} else if (selectedPile == null && hasOtherCandidate(cursorPile, count))
						break;
			}

			if (p < cursorPile.size) {
				cursorIndex = p;
				expandForCursor();
				if (cursorPile == selectedPile) {
					selectChain(cursorPile, p, count);
				}
				dirty = true;
				return true;
			}
		}
		return false;
	}

	public final void moveUp() {
		if (movesShown)
			showMainMenu();

		if (cursorPile != null) {
			if (selectedPile == null || cursorPile == selectedPile) {
				// growth gives the on-screen direction of a pile's stacking axis: 0/1 are vertical
				// and 2/3 horizontal, with the second value reversed. Arrows along that axis move
				// within the pile; other arrows go to the base class.
				switch (cursorPile.frame.growth) {
					case 0:
						if (moveBackward())
							return;
						break;
					case 1:
						if (moveForward())
							return;
				}
			}
		}
		super.moveUp();
	}

	public final void moveDown() {
		if (movesShown)
			showMainMenu();

		if (cursorPile != null) {
			if (selectedPile == null || cursorPile == selectedPile) {
				switch (cursorPile.frame.growth) {
					case 0:
						if (moveForward())
							return;
						break;
					case 1:
						if (moveBackward())
							return;
				}
			}
		}
		super.moveDown();
	}

	public final void moveLeft() {
		if (movesShown)
			showMainMenu();

		if (cursorPile != null) {
			if (selectedPile == null || cursorPile == selectedPile) {
				switch (cursorPile.frame.growth) {
					case 2:
						if (moveBackward())
							return;
						break;
					case 3:
						if (moveForward())
							return;
				}
			}
		}
		super.moveLeft();
	}

	public final void moveRight() {
		if (movesShown)
			showMainMenu();

		if (cursorPile != null) {
			if (selectedPile == null || cursorPile == selectedPile) {
				switch (cursorPile.frame.growth) {
					case 2:
						if (moveForward())
							return;
						break;
					case 3:
						if (moveBackward())
							return;
				}
			}
		}
		super.moveRight();
	}

	public final boolean canAccept(Cell target) {
		if (selectedPile == null) {
			if (target.countMatches() > 0)
				return true;
			return false;
		} else if (target.frame.acceptMode > 0)
			return true;
		return false;
	}

	public final boolean canPick(Cell target) {
		if (selectedPile == null) {
			if (target.countMatches() > 0)
				return true;
			return false;
		} else if (target.frame.acceptMode > 0)
			return true;
		return false;
	}

	/**
	 * Moves a span of cards from src to dst one card at a time, parking cards temporarily on
	 * other piles. getPriority 1 piles hold one card and 2 piles hold a pair. Returns false when
	 * the span is under 2 cards or there are not enough parking piles. All moves go into one
	 * moveHistory batch.
	 */
	private boolean moveThroughFreePiles(Cell src, Cell dst) {
		int span;
		boolean good = false;

		if ((span = dst.computeSpan(src)) >= 2) {
			Cell[] singles = new Cell[totalPiles];
			Cell[] doubles = new Cell[totalPiles];

			int s = 0, d = 0;

			// Collect the other piles by priority
			for (int p = 0; p < allPiles.length; p++) {
				if (allPiles[p] != src && allPiles[p] != dst)
					switch (allPiles[p].getPriority()) {
						case 1:
							singles[s++] = allPiles[p];
							break;
						case 2:
							doubles[d++] = allPiles[p];
					}
			}

			int parkingPiles;

			// Check if there is anything to merge
			if ((parkingPiles = s + d) == 0)
				return false;

			// One parking pile per card besides the last is enough. For example, with span = 4,
			// three cards are parked, the fourth goes to dst, and the parked ones return in
			// reverse order.
			if (parkingPiles >= span - 1) { // Use the easy way
				for (int p = 0; p < s; p++)
					doubles[d + p] = singles[p];

				moveHistory.beginStep();

				for (int p = 0; p < span - 1; p++)
					playCard(src, src.size - 1, doubles[p], doubles[p].size, true, false);

				playCard(src, src.size - 1, dst, dst.size, true, false);

				for (int p = span - 2; p >= 0; p--)
					playCard(doubles[p], doubles[p].size - 1, dst, dst.size, true, false);

				return true;
			}

			// Use the last single as a double
			if (d == 0) {
				d++;
				s--;
				doubles[0] = singles[s];
			}

			// Check if there are enough moves to use the hard way
			int flips = 0;

			// Capacity of the stacking scheme is d + sum of p * (d + 1) for p = 1..s. For example,
			// d = 1 and s = 2 gives 1 + 2 + 4 = 7 cards.
			if (parkingPiles >= 2 && s > 0) {
				flips = d;

				for (int p = 1; p <= s; p++)
					flips += p * (d + 1);
			}

			if (flips >= span - 1) { // Use the hard way
				moveHistory.beginStep();

				int store[] = new int[s];
				int sourceCap[] = new int[d];

				int highExpose = s;
				int si = s, sj = d;

				for (int p = 0; p < span - 1; p++) {
					boolean pushed = true;

					for (int v = 0; v < sj; v++) {
						// Doubles fill first. When all are full, their cards are stacked onto the
						// next empty single, which frees the doubles again.
						if (sourceCap[v] == 0) { // Check if there is an empty double cell
							playCard(src, src.size - 1, doubles[v], doubles[v].size, true, false);

							sourceCap[v] = 1;

							pushed = false;
							break;
						}
					}

					if (pushed)
						for (int v = 0; v < si; v++) {
							if (store[v] == 0) {

								playCard(src, src.size - 1, singles[v], singles[v].size, true, false);

								store[v] = 1;

								if (p < span - 1) {
									// Stack the doubles onto this single
									for (int i = sj - 1; i >= 0; i--) {
										playCard(doubles[i], doubles[i].size - 1, singles[v], singles[v].size, true, false);

										sourceCap[i] = 0;
										store[v]++;
									}

									// When the highest unused single is filled, the earlier
									// singles' stacks are folded onto it so they become free
									// again.
									if (v == highExpose - 1 && v > 0) {
										highExpose--;

										for (int i = highExpose - 1; i >= 0; i--) {
											for (int j = 0; j < sj; j++)
												playCard(singles[i], singles[i].size - 1, doubles[j], doubles[j].size, true, false);

											playCard(singles[i], singles[i].size - 1, singles[v], singles[v].size, true, false);

											for (int j = sj - 1; j >= 0; j--)
												playCard(doubles[j], doubles[j].size - 1, singles[v], singles[v].size, true, false);

											store[v] += store[i];
											store[i] = 0;
										}
									}
								}
								break;
							}
						}
				}

				playCard(src, src.size - 1, dst, dst.size, true, false);

				// Retrieve everything
				for (int p = 0; p < span - 1; p++) {
					boolean pulled = true;

					for (int v = sj - 1; v >= 0; v--)
						if (sourceCap[v] != 0) {
							playCard(doubles[v], doubles[v].size - 1, dst, dst.size, true, false);
							sourceCap[v] = 0;

							pulled = false;
							break;
						}

					if (pulled) {
						pulled = true;
						for (int v = highExpose - 1; v >= 0; v--)
							if (store[v] > 0) {
								for (int i = 0; i < store[v] - 1; i++) {
									playCard(singles[v], singles[v].size - 1, doubles[i], doubles[i].size, true, false);
									sourceCap[i] = 1;
								}

								playCard(singles[v], singles[v].size - 1, dst, dst.size, true, false);
								store[v] = 0;

								pulled = false;
								break;
							}

						if (pulled) {
							for (int v = 0; v < highExpose; v++) {
								for (int i = 0; i < sj; i++)
									playCard(singles[highExpose], singles[highExpose].size - 1, doubles[i], doubles[i].size, true, false);

								playCard(singles[highExpose], singles[highExpose].size - 1, singles[v], singles[v].size, true, false);

								for (int i = sj - 1; i >= 0; i--)
									playCard(doubles[i], doubles[i].size - 1, singles[v], singles[v].size, true, false);

								store[v] = d + 1;
							}

							for (int v = 0; v < sj; v++) {
								playCard(singles[highExpose], singles[highExpose].size - 1, doubles[v], doubles[v].size, true, false);
								sourceCap[v] = 1;
							}

							playCard(singles[highExpose], singles[highExpose].size - 1, dst, dst.size, true, false);

							store[highExpose] = 0;
						}
					}
				}

				good = true;
			}
		}
		return good;
	}

	/**
	 * True if some other pile could take count cards spanned from target.
	 */
	private boolean hasOtherCandidate(Cell target, int count) {
		for (int p = 0; p < allPiles.length; p++)
			if (allPiles[p] != null && allPiles[p] != target && allPiles[p].canSpan(target, count))
				return true;

		return false;
	}

	// Whether any cards can be moved onto a target pile
	public final boolean hasPileMove() {
		for (int p = 0; p < frames.length; p++)
			if (frames[p].moveMode > 0)
				for (int i = 0; i < frames[p].pileCount; i++)
					if (frames[p].piles[i].size > 0)
						switch (frames[p].moveMode) {
							case 1:
								if (frames[p].piles[i].canTake(frames[p].piles[i].size - 1, 1))
									for (int j = 0; j < frames.length; j++)
										if (frames[j].acceptMode > 0)
											for (int k = 0; k < frames[j].pileCount; k++)
												if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], 1, frames[p].piles[i].tail)) {
													if (p == j) {
														if (frames[p].piles[i].size > 1 || frames[j].piles[k].size > 0)
															return true;
													} else
														return true;
												}
								break;
							case 2: {
								Card scanNode = frames[p].piles[i].tail;
								for (int x = frames[p].piles[i].size - 1; x >= 0; x--) {
									if (frames[p].piles[i].canTake(x, 1)) {
										for (int j = 0; j < frames.length; j++)
											if (frames[j].acceptMode > 0)
												for (int k = 0; k < frames[j].pileCount; k++)
													if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], 1, scanNode)) {
														return true;
													}
									}
									scanNode = scanNode.previousCard;
								}
								break;
							}
							case 3: {
								Card scanNode = frames[p].piles[i].tail;
								for (int x = 1; x <= frames[p].piles[i].size; x++) {
									if (!frames[p].piles[i].canTake(frames[p].piles[i].size - x, x))
										break;

									for (int j = 0; j < frames.length; j++)
										if (frames[j].acceptMode > 0)
											for (int k = 0; k < frames[j].pileCount; k++)
												if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], x, scanNode)) {
													if (frames[p].piles[i].size > x || frames[j].piles[k].size > 0) {
														return true;
													}
												}

									scanNode = scanNode.previousCard;
								}
								break;
							}
							case 4: {
								// Type 4 runs are tried only in multiples of runStep, and the scan
								// stops at the first invalid length.
								for (int x = frames[p].runStep; x <= frames[p].piles[i].size; x += frames[p].runStep) {
									if (!frames[p].piles[i].canTake(frames[p].piles[i].size - x, x))
										break;
									Card scanNode = frames[p].piles[i].tail;
									for (int v = 1; v < x; v++)
										scanNode = scanNode.previousCard;

									for (int j = 0; j < frames.length; j++)
										if (frames[j].acceptMode > 0)
											for (int k = 0; k < frames[j].pileCount; k++)
												if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], x, scanNode)) {
													if (frames[p].piles[i].size > x || frames[j].piles[k].size > 0)
														return true;
												}
								}
								break;
							}
						}
		return false;
	}

	// Hint available moves
	public final boolean showAvailableMoves() {
		boolean good = false;

		clearSelection();

		for (int p = 0; p < frames.length; p++)
			if (frames[p].moveMode > 0)
				for (int i = 0; i < frames[p].pileCount; i++)
					if (frames[p].piles[i].size > 0)
						switch (frames[p].moveMode) {
						case 1:
							if (frames[p].piles[i].canTake(frames[p].piles[i].size - 1, 1)) {
								for (int j = 0; j < frames.length; j++)
									if (frames[j].acceptMode > 0)
										for (int k = 0; k < frames[j].pileCount; k++)
											if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], 1, frames[p].piles[i].tail)) {
												frames[p].piles[i].tail.highlighted = true;
												good = true;
											}
							}
							break;
						case 2: {
							Card scanNode = frames[p].piles[i].tail;
							for (int x = frames[p].piles[i].size - 1; x >= 0; x--) {
								if (frames[p].piles[i].canTake(x, 1)) {
									for (int j = 0; j < frames.length; j++)
										if (frames[j].acceptMode > 0)
											for (int k = 0; k < frames[j].pileCount; k++)
												if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], 1, scanNode)) {
													scanNode.highlighted = true;
													good = true;
												}
								}
								scanNode = scanNode.previousCard;
							}
							break;
						}
						case 3:
							Card scanNode = frames[p].piles[i].tail;
							for (int x = 1; x <= frames[p].piles[i].size; x++) {
								if (!frames[p].piles[i].canTake(frames[p].piles[i].size - x, x))
									break;

								for (int j = 0; j < frames.length; j++)
									if (frames[j].acceptMode > 0)
										for (int k = 0; k < frames[j].pileCount; k++)
											if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], x, scanNode)) {
												scanNode.highlighted = true;
												good = true;
											}
								scanNode = scanNode.previousCard;
							}
							break;
						case 4: {
							for (int x = frames[p].runStep; x <= frames[p].piles[i].size; x += frames[p].runStep) {
								if (!frames[p].piles[i].canTake(frames[p].piles[i].size - x, x))
									break;
								scanNode = frames[p].piles[i].tail;
								for (int v = 1; v < x; v++)
									scanNode = scanNode.previousCard;

								for (int j = 0; j < frames.length; j++)
									if (frames[j].acceptMode > 0)
										for (int k = 0; k < frames[j].pileCount; k++)
											if (frames[p].piles[i] != frames[j].piles[k] && frames[j].piles[k].canDrop(frames[p].piles[i], x, scanNode)) {
												scanNode.highlighted = true;
												good = true;
											}
							}
							break;
						}
					}

		if (good)
			super.showAvailableMoves();
		else
			showNoMovesMessage();

		return good;
	}
}
