package unnamed;

//----------------------------------------------------------------------------------------------
// Cell subgroup condition.    
//----------------------------------------------------------------------------------------------
/* Component rule. */
public final class RuleSet {

    /* Rule branches. */
    public final PatternDecoder[] branches;

    /* Load cell subgroup condition. */
    public RuleSet(Solitaire table) {
        // Get subgroup count.
        int count = table.gameState.primaryData.readTree(1, 4) + 1;

        // Allocate rule array.
        branches = new PatternDecoder[count];

        // There is always at least one branch, since the count read is incremented by 1.
        for (int index = 0; index < count; index++) {
            // Load rule.
            branches[index] = new PatternDecoder(table);
        }
    }

    /* Combine the pattern masks of all branches.
     * coupledMask = pair deck suit mask */
    public final int getMask(int coupledMask) {
        // The branch masks are ORed together, so a bit is set if any branch allows it; with no
        // bits set nothing is allowed.
        int result = 0;

        // Perform OR join of all matching masks.
        for (int j = 0; j < branches.length; j++) {
            result |= branches[j].applyPattern(coupledMask);
        }
        return result;
    }

    /* Combine the inverse pattern masks of all branches.
     * coupledMask = pair deck suit mask */
    public final int getAltMask(int coupledMask) {
        int result = 0;

        // Perform OR join of all matching masks.
        for (int j = 0; j < branches.length; j++) {
            result |= branches[j].applyInversePattern(coupledMask);
        }
        return result;
    }

    /* Calculate the max. step value in tree. */
    public final int maxDepth() {
        // Starts at 0, so the result is never negative even if every step is.
        int result = 0;
        for (int index = 0; index < this.branches.length; index++) {
            int value = this.branches[index].getStep();
            if (result < value) {
                result = value;
            }
        }
        return result;
    }

    /* Check if any branch accepts the pile at the given offset.
     * reserve = dragged pile
     * offset = column index of top card in dragged pile */
    public final boolean matchesAny(Cell[] reserve, int offset) {
        for (int i = 0; i < branches.length; i++) {
            if (branches[i].isValid(reserve, offset)) {
                return true;
            }
        }
        return false;
    }

    /* Check if the specified card chain matches component rule.
     * card = 1st chained card
     * size = checked chain length */
    public final boolean matchesChain(Card card, int size, boolean upstream) {
        // Only downstream chains are checked for empty cells (rank 0); upstream chains go straight
        // to the branch checks.
        if (!upstream) {
            // Reject chains that contain an empty cell.
            Card edge = card;
            for (int index = 0; index < size; index++) {
                if (edge.rank == 0) {
                    // This sequence is not for a valid chain as it contains an empty cell.
                    return false;
                }
                // The walk follows nextCard size times, so the chain must have at least size
                // linked cards.
                edge = edge.nextCard;
            }
        }

        for (int index = 0; index < branches.length; index++) {
            // Extract current pattern branch.
            if (branches[index].checkChain(card, size)) {
                // This card and destination card form a valid card chain.
                return true;
            }
        }
        // No valid chain is formed.
        return false;
    }
}
