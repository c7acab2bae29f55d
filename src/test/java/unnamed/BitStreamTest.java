/*
 * Checks BitStream by writing fields into one stream and reading them back through a second stream
 * over the same byte array: tree and bounded field codes, bit order across byte edges, and a long
 * write.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitStreamTest {

    private static BitStream reread(BitStream written) {
        return new BitStream(written.data);
    }

    @Test
    public void readTreeReadsWhatWriteBoundedWrote() {
        BitStream out = new BitStream();
        int[][] fields = { {0, 1, 5}, {3, 1, 5}, {16, 1, 5}, {2, 3, 5}, {11, 3, 4}, {6, 4, 10}, {700, 4, 13} };
        for (int[] f : fields) {
            out.writeBounded(f[0], f[1], f[2]);
        }
        BitStream in = reread(out);
        for (int[] f : fields) {
            assertEquals(f[0], in.readTree(f[1], f[2]));
        }
        // Equal byte and bit positions show that readTree used exactly as many bits as
        // writeBounded wrote, over all seven fields.
        assertEquals(out.byteIndex, in.byteIndex);
        assertEquals(out.bitIndex, in.bitIndex);
    }

    @Test
    public void readBoundedAddsTheWideFieldOnlyAtItsEscapeValue() {
        BitStream out = new BitStream();
        out.writeBits(2, 2);
        out.writeBits(3, 2);
        out.writeBits(3, 2);
        out.writeBits(15, 4);
        out.writeBits(9, 9);
        // With escape (1 << 2) - 1 = 3, the 2 reads as is; the 3 adds 2 more bits holding 3,
        // giving 6; readBounded(4, 13) reads escape 15 plus the 9-bit 9, giving 24.
        BitStream in = reread(out);
        assertEquals(2, in.readBounded(2, 4));
        assertEquals(6, in.readBounded(2, 4));
        assertEquals(24, in.readBounded(4, 13));
    }

    @Test
    public void bitsCrossByteEdgesMostSignificantFirst() {
        BitStream out = new BitStream();
        out.writeBits(5, 3);
        out.writeBits(0x1ABC, 13);
        out.writeBit(true);
        out.writeBits(0x155, 9);
        // The bits 101 and the first five bits 11010 of 0x1ABC fill byte 0 as 0xBA, and the next
        // eight, 10111100, give 0xBC.
        assertEquals((byte) 0xBA, out.data[0]);
        assertEquals((byte) 0xBC, out.data[1]);
        BitStream in = reread(out);
        assertEquals(5, in.readBits(3));
        assertEquals(0x1ABC, in.readBits(13));
        assertEquals(true, in.readBool());
        assertEquals(0x155, in.readBits(9));
    }

    @Test
    public void writerGrowsPastItsFirstBuffer() {
        BitStream out = new BitStream();
        for (int i = 0; i < 1100; i++) {
            out.writeBits(i & 0xFF, 8);
        }
        BitStream in = reread(out);
        // Skips the first 1099 bytes, so the byte read is the last one written, 1099 & 0xFF = 75.
        in.skipBits(1099 * 8);
        assertEquals(1099 & 0xFF, in.readBits(8));
    }
}
