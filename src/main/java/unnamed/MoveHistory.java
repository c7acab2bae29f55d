/*
 * Records each game move as a variable-length byte op and undoes moves by walking the ops
 * backward. beginStep writes an argument-free op 0 that separates steps, and replay undoes ops
 * until it reaches that separator. Each op header keeps the previous op's argument count in its
 * high nibble, so writePos can step back without an index. A small stack of step depths lets
 * rollbackTo undo several steps at once. save and load write and read the buffer and the marks in
 * the same order.
 */
package unnamed;

public final class MoveHistory {
    /**
     * Filled frame by frame, so a pile's position here is the byte stored in ops.
     */
    private Cell[] piles;      // all Cell objects in game
    private byte[] opBuffer;   // encoded operation stream
    private int opCount;       // operations held in the op buffer
    private int depth;         // number of steps begun
    private int markCount;     // saved depth markers
    /**
     * Points at the start of the newest op.
     */
    private int writePos;      // current write pos in op buffer
    private int[] marks;       // depth values at mark positions

    public MoveHistory(Solitaire game) {
        opBuffer = new byte[8192];
        marks = new int[15];
        markCount = 0;
        depth = 0;
        opCount = 0;
        writePos = 0;

        piles = new Cell[game.totalPiles];
        int ci = 0;
        for (int c = 0; c < game.frames.length; c++) {
            for (int d = 0; d < game.frames[c].piles.length; d++) {
                piles[ci] = game.frames[c].piles[d];
                ci++;
            }
        }
    }

    public final void reset() {
        opCount = 0;
        markCount = 0;
        depth = 0;
        writePos = 0;
    }

    /**
     * On OutOfMemoryError it returns false and keeps the old buffer; otherwise it copies into an
     * array 4096 bytes larger.
     */
    private boolean growBuffer() {
        byte[] bigger;
        try {
            bigger = new byte[opBuffer.length + 4096];
        } catch (OutOfMemoryError e) {
            return false;
        }

        for (int i = 0; i < opBuffer.length; i++) {
            bigger[i] = opBuffer[i];
        }

        opBuffer = bigger;
        return true;
    }

    // push an op: [opCode(1)][prevArgs << 4 | numArgs (1)][args(numArgs)]
    private void appendOp(byte opByte, int numArgs) {
        // The newest op's low nibble is its own argument count, which sets where the next op
        // starts. For example, a 3-argument op at 10 places the next one at 15, and its header
        // carries 3 in the high nibble.
        int prevOpLen = opCount > 0 ? opBuffer[writePos + 1] & 0xF : 0;

        // If the buffer cannot grow, the history is dropped, so the new op is written at position
        // 0.
        if (writePos + 4 + prevOpLen + numArgs >= opBuffer.length && !growBuffer()) {
            opCount = 0;
            markCount = 0;
        }

        writePos = opCount == 0 ? 0 : writePos + (2 + prevOpLen);
        opBuffer[writePos] = opByte;
        opBuffer[writePos + 1] = (byte) ((prevOpLen << 4) | numArgs);
        opCount++;
    }

    /**
     * A cell that is not found yields 0, the same index as the first pile.
     */
    private byte pileIndex(Cell targetCell) {
        for (int i = 0; i < piles.length; i++) {
            if (piles[i] == targetCell) {
                return (byte) i;
            }
        }
        return 0;
    }

    public final void beginStep() {
        depth++;
        appendOp((byte) 0, 0);
    }

    // from null -> op 3; to null -> op 4; otherwise op 1
    public final void recordCardMove(Cell from, Cell to, int index) {
        if (from == null) {
            appendOp((byte) 3, 1);
            opBuffer[writePos + 2] = pileIndex(to);
        } else if (to == null) {
            recordToStock(from, 1);
        } else {
            appendOp((byte) 1, 3);
            opBuffer[writePos + 2] = (byte) index;
            opBuffer[writePos + 3] = pileIndex(from);
            opBuffer[writePos + 4] = pileIndex(to);
        }
    }

    public final void recordRunMove(Cell from, Cell to, int count) {
        if (to == null) {
            recordToStock(from, count);
        } else {
            appendOp((byte) 2, 3);
            opBuffer[writePos + 2] = (byte) count;
            opBuffer[writePos + 3] = pileIndex(from);
            opBuffer[writePos + 4] = pileIndex(to);
        }
    }

    public final void recordToStock(Cell cell, int count) {
        appendOp((byte) 4, 2);
        opBuffer[writePos + 2] = (byte) count;
        opBuffer[writePos + 3] = pileIndex(cell);
    }

    public final void recordTurnUp(Cell cell) {
        appendOp((byte) 6, 1);
        opBuffer[writePos + 2] = pileIndex(cell);
    }

    public final void recordPassUsed() {
        appendOp((byte) 7, 0);
    }

    // replays ops back down to last depth marker
    public final void replay(CalvenexScreen game) {
        if (opCount == 0) {
            return;
        }

        game.clearSelection();

        // Ops are undone newest first until the step's op-0 separator or an empty history stops
        // the loop.
        while (opCount > 0 && opBuffer[writePos] != 0) {
            switch (opBuffer[writePos]) {
            case 1: {
                byte cardCount = opBuffer[writePos + 2];
                Cell srcCell = piles[opBuffer[writePos + 3]];
                Cell dstCell = piles[opBuffer[writePos + 4]];
                // The card goes back from the pile it was moved to onto the pile it came from, at
                // the index recordCardMove wrote.
                int dstIndex = dstCell != null ? dstCell.size - 1 : 1;
                game.moveCard(dstCell, dstIndex, srcCell, cardCount, true);
                break;
            }

            case 2: {
                byte cardCount = opBuffer[writePos + 2];
                Cell srcCell = piles[opBuffer[writePos + 3]];
                Cell dstCell = piles[opBuffer[writePos + 4]];
                // Moves the run of cardCount cards from where it went back to where it came from.
                game.moveCards(dstCell, srcCell, cardCount);
                break;
            }

            case 3: {
                Cell targetCell = piles[opBuffer[writePos + 2]];
                // The card that came from no pile is removed from the target and sent to null.
                game.moveCard(targetCell, targetCell.size - 1, null, 1, false);
                break;
            }

            case 4: {
                byte cardCount = opBuffer[writePos + 2];
                Cell targetCell = piles[opBuffer[writePos + 3]];
                game.moveCards(null, targetCell, cardCount);
                break;
            }

            case 5: {
                // Cards come back from the game's undo stack in reverse argument order, because
                // the last argument matches the card that was pushed last.
                byte undoCount = opBuffer[writePos + 2];

                for (int i = undoCount - 1; i >= 0; i--) {
                    Cell undoCell = piles[opBuffer[writePos + 3 + i]];
                    undoCell.addLast(game.undoStack.removeLast());
                    undoCell.layout(false);
                }

                game.dirty = true;
                break;
            }

            case 6: {
                Cell flipCell = piles[opBuffer[writePos + 2]];
                // Undoes a turn-up by turning the top card face down again.
                flipCell.tail.faceUp = false;
                game.dirty = true;
                break;
            }

            case 7:
                game.board.passesLeft++;
                break;
            }

            // Steps back by the header size plus the previous op's argument count, which is kept
            // in the high nibble.
            writePos -= 2 + ((opBuffer[writePos + 1] >> 4) & 0xF);
            opCount--;
        }

        // consume depth marker
        if (opCount > 0) {
            writePos -= 2 + ((opBuffer[writePos + 1] >> 4) & 0xF);
            opCount--;
        }

        depth--;

        // prune stale marks
        while (markCount > 0 && marks[markCount - 1] > depth) {
            markCount--;
        }

        game.clampIndex();
    }

    /**
     * Skips a duplicate at the current depth. When all 15 slots are full, the oldest mark is
     * shifted out.
     */
    public final void mark() {
        if (markCount > 0 && marks[markCount - 1] == depth) {
            return;
        }

        if (markCount == marks.length) {
            for (int i = 1; i < markCount; i++) {
                marks[i - 1] = marks[i];
            }
            markCount--;
        }

        marks[markCount] = depth;
        markCount++;
    }

    // drops a mark at the current depth, then replays steps back to the previous mark
    public final void rollbackTo(CalvenexScreen game) {
        game.clearSelection();

        if (markCount > 0 && marks[markCount - 1] == depth) {
            markCount--;
        }

        if (markCount > 0) {
            // Each replay lowers depth by one and keeps marks at or below it, so the loop ends on
            // the top mark.
            while (marks[markCount - 1] < depth) {
                replay(game);
            }
        }
    }

    public final boolean hasMarks() {
        return markCount > 0;
    }

    public final void save(BitStream w) {
        w.writeBits(depth, 16);
        w.writeBits(opCount, 16);
        w.writeBits(writePos, 16);

        // The used length runs to the end of the newest op. For example, writePos 15 with 3
        // arguments gives 20.
        int bytesUsed = 0;
        if (opCount > 0) {
            int lastOpPos = writePos;
            int lastOpExtra = opBuffer[lastOpPos + 1] & 0xF;
            bytesUsed = lastOpPos + lastOpExtra + 2;
        }

        w.writeBits(bytesUsed, 16);
        for (int i = 0; i < bytesUsed; i++) {
            w.writeBits(opBuffer[i], 8);
        }

        // Four bits suffice because the mark array holds at most 15 entries.
        w.writeBits(markCount, 4);
        for (int i = 0; i < markCount; i++) {
            w.writeBits(marks[i], 16);
        }
    }

    public final void load(BitStream reader) {
        depth = reader.readBits(16);
        opCount = reader.readBits(16);
        writePos = reader.readBits(16);

        int bytesUsed = reader.readBits(16);
        if (bytesUsed > opBuffer.length) {
            // Rounds up to a multiple of 4096. For example, 5000 bytes needs a buffer of 8192.
            opBuffer = new byte[(bytesUsed + 4095) / 4096 * 4096];
        }

        for (int i = 0; i < bytesUsed; i++) {
            opBuffer[i] = (byte) reader.readBits(8);
        }

        markCount = reader.readBits(4);
        for (int i = 0; i < markCount; i++) {
            marks[i] = reader.readBits(16);
        }
    }
}
