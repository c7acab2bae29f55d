package unnamed;

/**
 * Decodes one sequence rule from the primary bit stream: a suit rule (suitMode) and a rank rule
 * (rankMode with its rankValue). The fields are read in a fixed order, so the stream must sit at
 * the start of a rule.
 */
public final class PatternDecoder {
    
    public final int suitMode;
    public final int rankMode;
    public final int rankValue;
    public final int suitSet;
    
    public final Solitaire context;
    
    public PatternDecoder(Solitaire context) {
        this.context = context;
        BitStream bStream = context.gameState.primaryData;
        
        suitMode = bStream.readBits(3);
        // Only suit mode 6 carries an explicit 4-bit suit set; it is shifted to bits 16-19 so it
        // lines up with the suit bits of a card mask.
        if (suitMode == 6) {
            suitSet = (bStream.readBits(4) << 16);
        } else {
            suitSet = 0;
        }
        
        rankMode = bStream.readBits(3);
        // How rankValue is read depends on rankMode. Rank modes 2 and 3 hold a rank step of at
        // least 1; rank mode 6 holds a rank total of at least 2; rank mode 7 holds a 14-bit set of
        // allowed ranks; rank modes 0 and 1 have no rankValue.
        switch (rankMode) {
            case 2:
            case 3:
                rankValue = 1 + bStream.readTree(0, 4);
                break;
            case 4:
            case 5:
                rankValue = bStream.readBits(4);
                break;
            case 6:
                rankValue = 2 + bStream.readTree(4, 8);
                break;
            case 7:
                rankValue = bStream.readBits(14);
                break;
            default:
                rankValue = 0;
                break;
        }
    }

    /* maps the suit bits (16-19) of a card mask to the suit bits allowed for the neighbouring card */
    private int expandMask(int m) {
        int result;
        switch (suitMode) {
            case 0:
                return 0xF0000; 
            case 1: 
                return m & 0xF0000;
            case 2:
                // Mode 2 crosses halves: a suit in bits 16-17 allows bits 18-19, and the reverse.
                result = (m & 0x30000) != 0 ? 0xC0000 : 0;
                result |= (m & 0xC0000) != 0 ? 0x30000 : 0;
                return result;
            case 3:
                // Mode 3 keeps the neighbour in the same half as the given suit.
                result = (m & 0x30000) != 0 ? 0x30000 : 0;
                result |= (m & 0xC0000) != 0 ? 0xC0000 : 0;
                return result;
            case 4:
                // Mode 4 allows every suit but the given one. For example, 0x10000 gives 0xE0000.
                result = (m & 0x10000) != 0 ? 0xE0000 : 0;
                result |= (m & 0x20000) != 0 ? 0xD0000 : 0;
                result |= (m & 0x40000) != 0 ? 0xB0000 : 0;
                result |= (m & 0x80000) != 0 ? 0x70000 : 0;
                return result;
            case 5:
                // Mode 5 swaps the suits in pairs: 16 with 17, and 18 with 19.
                result = (m & 0x10000) != 0 ? 0x20000 : 0;
                result |= (m & 0x20000) != 0 ? 0x10000 : 0;
                result |= (m & 0x40000) != 0 ? 0x80000 : 0;
                result |= (m & 0x80000) != 0 ? 0x40000 : 0;
                return result;
            case 6:
                return suitSet;
            default:
                return 0;
        }
    }
    
    /* takes a card bitmask (rank bits 1-13, suit bits 16-19) and returns the mask of cards allowed to follow it */
    public final int applyPattern(int r) {
        int result = expandMask(r);
        int rRank = 0;
        switch (rankMode) {
            case 0:
                rRank = 0x3FFF;
                break;
            case 1:
                rRank = r & 0x3FFF;
                break;
            case 2:
                // Each rank is shifted up by rankValue, and ranks shifted past 13 are dropped. For
                // example, rank 5 with rankValue 2 gives rank 7.
                result |= (r & 0x3FFE) << rankValue & 0x3FFE;
                // Wrap-around is only allowed when noRankWrap is off. The opposite shift by 13 -
                // rankValue brings back the ranks that went past king. For example, with rankValue
                // 2, rank 12 maps to rank 1.
                if (!context.noRankWrap) {
                    rRank = (r & 0x3FFE) >> 13 - rankValue & 0x3FFE;
                }
                break;
            case 3:
                result |= (r & 0x3FFE) >> rankValue & 0x3FFE;
                if (!context.noRankWrap) {
                    rRank = (r & 0x3FFE) << 13 - rankValue & 0x3FFE;
                }
                break;
            case 4: {
                int mask = 2;
                for (int index = 1; index <= 13; index++) {
                    if ((r & mask) != 0) {
                        // The target mirrors the rank around rankValue + 1, so index + target =
                        // 2*rankValue + 2, wrapped into 1..13. For example, with rankValue 3, rank
                        // 2 maps to rank 6.
                        int target = rankValue + rankValue + 2 - index;
                        if (target > 13) {
                            target -= 13;
                        } else if (target < 1) {
                            target += 13;
                        }
                        result |= 1 << target;
                    }
                    mask <<= 1;
                }
                break;
            }
            case 5: {
                int mask = 2;
                for (int index = 1; index <= 13; index++) {
                    if ((r & mask) != 0) {
                        // The same mirror as rank mode 4, but with a sum of 2*rankValue + 3, so the
                        // axis falls between two ranks.
                        int target = rankValue + rankValue + 3 - index;
                        if (target > 13) {
                            target -= 13;
                        } else if (target < 1) {
                            target += 13;
                        }
                        result |= 1 << target;
                    }
                    mask <<= 1;
                }
                break;
            }
            case 6: {
                int mask = 2;
                for (int index = 1; index <= 13; index++) {
                    if ((r & mask) != 0) {
                        // The two ranks must add up to rankValue. The while loops wrap even a
                        // rankValue of up to 17 into 1..13.
                        int target = rankValue - index;
                        while (target > 13) {
                            target -= 13;
                        }
                        while (target < 1) {
                            target += 13;
                        }
                        result |= 1 << target;
                    }
                    mask <<= 1;
                }
                break;
            }
            case 7:
                // Rank mode 7 ignores the input rank and always allows the fixed rank set held in
                // rankValue.
                rRank = rankValue;
                break;
        }
        return result | rRank;
    }
    
    /* same as applyPattern, but in the opposite direction of the sequence */
    public final int applyInversePattern(int r) {
        int result = expandMask(r);
        int rRank = 0;
        switch (rankMode) {
            case 0:
                rRank = 0x3FFF;
                break;
            case 1: 
                rRank = r & 0x3FFF;
                break;
            // This is the mirror of applyPattern: the shift directions for rank modes 2 and 3 are
            // swapped. The mirror and sum rules of rank modes 4-6 are symmetric, so they are
            // unchanged.
            case 2:
                result |= (r & 0x3FFE) >> rankValue & 0x3FFE;
                if (!context.noRankWrap) {
                    rRank = (r & 0x3FFE) << 13 - rankValue & 0x3FFE;
                }
                break;
            case 3:
                result |= (r & 0x3FFE) << rankValue & 0x3FFE;
                if (!context.noRankWrap) {
                    rRank = (r & 0x3FFE) >> 13 - rankValue & 0x3FFE;
                }
                break;

            case 4: {
                int mask = 2;
                for (int index = 1; index <= 13; index++) {
                    if ((r & mask) != 0) {
                        int target = rankValue + rankValue + 2 - index;
                        if (target > 13) {
                            target -= 13;
                        } else if (target < 1) {
                            target += 13;
                        }
                        result |= 1 << target;
                    }
                    mask <<= 1;
                }
                break;
            }

            case 5: {
                int mask = 2;
                for (int index = 1; index <= 13; index++) {
                    if ((r & mask) != 0) {
                        int target = rankValue + rankValue + 3 - index;
                        if (target > 13) {
                            target -= 13;
                        } else if (target < 1) {
                            target += 13;
                        }
                        result |= 1 << target;
                    }
                    mask <<= 1;
                }
                break;
            }

            case 6: {
                int mask = 2;
                for (int index = 1; index <= 13; index++) {
                    if ((r & mask) != 0) {
                        int target = rankValue - index;
                        while (target > 13) {
                            target -= 13;
                        }
                        while (target < 1) {
                            target += 13;
                        }
                        result |= 1 << target;
                    }
                    mask <<= 1;
                }
                break;
            }
            case 7:
                rRank = rankValue;
                break;
        }
        return result | rRank;
    }
    
    public final int getStep() {
        // The step is the number of cards that form one unit of the pattern, taken from the rank
        // rule first and then clamped by the suit rule. Mode 4 keeps it between 2 and 4, because
        // it needs distinct suits and there are only four.
        int cardStep = 2;
        switch (rankMode) {
            case 0:
            case 7:
                cardStep = 1;
                break;
            case 6:
                cardStep = rankValue;
                break;
        }
        switch (suitMode) {
            case 1:
            case 3:
                if (cardStep == 1) {
                    cardStep = 2;
                }
                break;
            case 2:
            case 5:
                cardStep = 2;
                break;
            case 4:
                if (cardStep > 4) {
                    cardStep = 4;
                } else if (cardStep < 2) {
                    cardStep = 2;
                }
                break;
        }
        return cardStep;
    }
    
    /* checks whether the top cards of the first n cells satisfy the rank and suit rules */
    public final boolean isValid(Cell[] cells, int n) {
        // Rank modes 1-5 compare exactly two cells, so any other n fails. A rank of 0 marks an
        // empty cell, which satisfies any rule.
        if (rankMode >= 1 && rankMode <= 5 && n != 2) {
            return false;
        }
        switch (rankMode) {
        case 1:
            if (cells[0].tail.rank != cells[1].tail.rank && cells[0].tail.rank != 0 && cells[1].tail.rank != 0) {
                return false;
            }
            break;

        case 2:
        case 3: {
            int disc = cells[0].tail.rank - cells[1].tail.rank;
            if (disc < 0) {
                disc = -disc;
            }
            // A difference of 13 - rankValue is accepted only while wrap-around is on. This matches
            // the shifts in applyPattern.
            if (rankValue != disc && (context.noRankWrap || 13 - disc != rankValue)) {
                if (cells[0].tail.rank != 0 && cells[1].tail.rank != 0) {
                    return false;
                }
            }
            break;
        }

        case 4:
            if (cells[0].tail.rank != 0 && cells[1].tail.rank != 0) {
                // The second rank must be the mirror of the first, wrapped into 1..13. For
                // example, with rankValue 4 and a first rank of 3, the second must be 7.
                int disc = (rankValue + 1) * 2 - cells[0].tail.rank;
                if (disc < 1) {
                    disc += 13;
                } else if (disc > 13) {
                    disc -= 13;
                }
                if (disc != cells[1].tail.rank) {
                    return false;
                }
            }
            break;

        case 5:
            if (cells[0].tail.rank != 0 && cells[1].tail.rank != 0) {
                int disc = 2 * rankValue + 3 - cells[0].tail.rank;
                if (disc < 1) {
                    disc += 13;
                } else if (disc > 13) {
                    disc -= 13;
                }
                if (disc != cells[1].tail.rank) {
                    return false;
                }
            }
            break;

        case 6: {
            /* the ranks must add up to rankValue; empty cells may still supply up to 13 each */
            int sum = 0, empty = 0;
            for (int i = 0; i < n; i++) {
                sum += cells[i].tail.rank;
                if (cells[i].tail.rank == 0) {
                    empty++;
                }
            }
            if (empty == 0) {
                if (sum != rankValue) {
                    return false;
                }
            } else {
                // With at least one empty cell, the known ranks must fall short of rankValue, and
                // the shortfall must fit into 13 per empty cell. For example, rankValue 20 with sum
                // 5 and one empty cell passes, because 15 is not more than 13.
                if (sum >= rankValue || rankValue - sum > empty * 13) {
                    return false;
                }
            }
            break;
        }

        case 7:
            for (int i = 0; i < n; i++) {
                 if (cells[i].tail.rank != 0 && (cells[i].tail.rankBit & rankValue) == 0) {
                     return false;
                 }
            }
            break;

        case 0:
        default:
            break;
        }

        switch (suitMode) {
        case 1:
            for (int i = 1; i < n; i++) {
                if (cells[i].tail.suit != cells[i - 1].tail.suit
                    && cells[i - 1].tail.rank != 0 && cells[i].tail.rank != 0) {
                    return false;
                }
            }
            break;

        case 2:
            if (n != 2){ 
                return false;
            }
            // suit / 2 groups the suits into two pairs, so suit mode 2 needs the pair to change and
            // suit mode 3 needs it to stay the same.
            if (cells[0].tail.suit / 2 == cells[1].tail.suit / 2
                && cells[0].tail.rank != 0 && cells[1].tail.rank != 0) {
                return false;
            }
            break;

        case 3:
            for (int i = 1; i < n; i++) {
                if (cells[i].tail.suit / 2 != cells[i - 1].tail.suit / 2
                    && cells[i - 1].tail.rank != 0 && cells[i].tail.rank != 0) {
                    return false;
                }
            }
            break;

        case 4:
            if (n > 4){
                return false;
            }
            for (int i = 1; i < n; i++) {
                 if (cells[i].tail.rank != 0) {
                    for (int j = 0; j < i; j++) {
                        if (cells[i].tail.suit == cells[j].tail.suit && cells[j].tail.rank != 0) {
                            return false;
                        }
                    }
                }
            }
            break;

        case 5:
            if (n != 2) {
                return false;
            }
            // Mode 5 needs the same pair of suits but a different suit.
            if (cells[0].tail.rank != 0 && cells[1].tail.rank != 0
                && (cells[0].tail.suit / 2 != cells[1].tail.suit / 2
                 || cells[0].tail.suit == cells[1].tail.suit)) {
                return false;
            }
            break;

        case 6:
            for (int i = 0; i < n; i++) {
                if (cells[i].tail.rank != 0 && (cells[i].tail.suitBit & suitSet) == 0) {
                    return false;
                }
            }
            break;

        case 0:
        default:
            break;
        }
        return true;
    }
    
    /**
     * Walks len linked cards from card and checks that each one is in the set the previous card
     * allows. A card of rank 0 passes and carries the whole allowed set forward as its own mask.
     * The chain must hold at least len cards.
     */
    public final boolean checkChain(Card card, int len) {
        // A card of rank 0 is treated as a wildcard: all suits and ranks 1-13.
        int allowedMoves = applyPattern(card.rank == 0 ? 0xF0000 | 0x3FFE : card.cardBit);
        for (int i = 1; i < len; i++) {
            int rank;
            if ((card = card.nextCard).rank > 0) {
                rank = card.cardBit;
                if ((allowedMoves & rank) != rank) {
                    return false;
                }
            } else {
                rank = allowedMoves;
            }
            allowedMoves = applyPattern(rank);
        }
        return true;
    }
}
