package unnamed;

/* 
 * Range card rule group.  */
public final class RuleSubgroup {

    /* Subgroup junction option. TRUE is AND and FALSE is OR. */
    private boolean requireAll;

    /* Rule descriptors. */
    private CellCondition[] terms;

    /* Load subgroup. */
    public RuleSubgroup(Solitaire table) {
        // Get term count.
        int itemCount = table.gameState.primaryData.readTree(3, 5) + 1;

        // Get subgroup junction option.
        if (itemCount > 1) {
            // Load junction option.
            requireAll = table.gameState.primaryData.readBool();
        }

        // Allocate current clause group.
        terms = new CellCondition[itemCount];

        // Load rules one by one.
        for (int index = 0; index < itemCount; index++) {
            // Load card and column range matching rules.
            terms[index] = new CellCondition(table);
        }
    }

    //----------------------------------------------------------------------------------------------    
    // Method. 
    //----------------------------------------------------------------------------------------------
    /* Checks if the card passes this rule.
     * cardBit = the card's bits
     * pileIndex = index of the pile within its frame
     * source = frame the card comes from, or null */
    public final boolean matches(int cardBit, int pileIndex, Frame source) {
        // AND mode stops at the first failing term and OR mode at the first matching term.
        boolean bMatch;

        // Check if the source card interferes all or any term rule from the group.
        if (requireAll) {
            bMatch = true;
            for (int index = 0; index < terms.length; index++) {
                if (!terms[index].matches(cardBit, pileIndex, source)) {
                    // Found violation.
                    bMatch = false;
                    break;
                }
            }
        }
        else {
            bMatch = false;
            for (int index = 0; index < terms.length; index++) {
                if (terms[index].matches(cardBit, pileIndex, source)) {
                    // Found match.
                    bMatch = true;
                    break;
                }
            }
        }

        return bMatch;
    }

    /* Gets extreme value for the stack size range limit constraint defined by the ranges from this group. */
    public final int extremeValue(Cell pile) {
        // There is always at least one term, since the count read is incremented by 1.
        int result = terms[0].limit(pile);

        // Calculate clamped range limit.
        int value;

        // AND takes the smallest term limit and OR takes the largest; limits 2 and 7 give 2 or 7.
        if (requireAll) {
            // Accept intersection of range terms (select range with minimal limit).
            for (int index = 1; index < terms.length; index++) {
                value = terms[index].limit(pile);
                if (value < result) {
                    result = value;
                }
            }
        }
        else {
            // Accept union of range terms (select range with maximal limit).
            for (int index = 1; index < terms.length; index++) {
                value = terms[index].limit(pile);
                if (value > result) {
                    result = value;
                }
            }
        }
        return result;
    }

    /* Checks if the pile size constraint defined by the ranges from this group is limited by just one log. */
    public final boolean isSoleMatch(Cell pile) {
        // True only for a single term whose own isLimited check is true.
        if (terms.length == 1 && terms[0].isLimited(pile)) {
            // This group contains just one term limited against only one log.
            return true;
        }
        else {
            return false;
        }
    }
}
