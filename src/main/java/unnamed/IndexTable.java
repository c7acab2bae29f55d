/*
 * Reads a count of index and length pairs from the stream into two parallel arrays, which stay
 * null when the count is zero.
 */
package unnamed;

public final class IndexTable {
    
    public final int count;
    public final int[] indices;
    public final int[] lengths;

    public IndexTable(BitStream data) {
        count = data.readBounded(3, 8);
        if (count > 0) {
            indices = new int[count];
            lengths = new int[count];
            for (int i = 0; i < count; i++) {
                indices[i] = data.readTree(4, 8);
                // Lengths are stored minus one, so each is at least 1.
                lengths[i] = data.readTree(4, 8) + 1;
            }
        } else {
            indices = null;
            lengths = null;
        }
    }
}
