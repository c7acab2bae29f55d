package unnamed;

/* 
 * Range rule component. */
public final class RuleGroup {

    /* Subgroup junction option. TRUE is AND and FALSE is OR. */
    private boolean requireAll;

    /* Subgroups. */
    private RuleSubgroup[] clauses;

    /* Load rule group. */
    public RuleGroup(Solitaire table) {
        // Get subgroup count.
        int rangeCount = table.gameState.primaryData.readTree(1, 3) + 1;

        // Get subgroup junction option.
        if (rangeCount > 1) {
            // Load junction option.
            requireAll = table.gameState.primaryData.readBool();
        }

        // Allocate current rule group.
        clauses = new RuleSubgroup[rangeCount];

        // Load rules one by one.
        for (int index = 0; index < rangeCount; index++) {
            // Load card and column range matching rules.
            clauses[index] = new RuleSubgroup(table);
        }
    }

    /* Checks if the card passes this rule.
     * cardBit = the card's bits
     * pileIndex = index of the pile within its frame
     * source = frame the card comes from, or null. */
    public final boolean matches(int cardBit, int pileIndex, Frame source) {
        // Check if the source card interferes all or any range rule from the group.
        boolean bMatch;

        // AND mode stops at the first failing subgroup and OR mode at the first match; an AND
        // group with no failures matches.
        if (requireAll) {
            bMatch = true;
            for (int index = 0; index < clauses.length; index++) {
                if (!clauses[index].matches(cardBit, pileIndex, source)) {
                    // Found violation.
                    bMatch = false;
                    break;
                }
            }
        }
        else {
            bMatch = false;
            for (int index = 0; index < clauses.length; index++) {
                if (clauses[index].matches(cardBit, pileIndex, source)) {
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
        // There is always at least one subgroup (the count read is incremented by 1), so index 0
        // is valid.
        int result = clauses[0].extremeValue(pile);

        // Calculate clamped range limit.
        int value;

        // AND narrows the limit to the smallest one, and OR widens it to the largest; e.g. limits
        // 3 and 5 give 3 under AND and 5 under OR.
        if (requireAll) {
            // Accept intersection of ranges (select range with minimal limit).
            for (int index = 1; index < clauses.length; index++) {
                value = clauses[index].extremeValue(pile);
                if (value < result) {
                    result = value;
                }
            }
        }
        else {
            // Accept union of ranges (select range with maximal limit).
            for (int index = 1; index < clauses.length; index++) {
                value = clauses[index].extremeValue(pile);
                if (value > result) {
                    result = value;
                }
            }
        }
        return result;
    }

    /* Checks if the pile size constraint defined by the ranges from this group is limited by just one log. */
    public final boolean isSoleMatch(Cell pile) {
        // True only for a single subgroup whose own check is true; with several subgroups it is
        // always false.
        if (clauses.length == 1 && clauses[0].isSoleMatch(pile)) {
            // This group contains just one subgroup and range rule in it limited against only one log.
            return true;
        }
        else {
            return false;
        }
    }
}
