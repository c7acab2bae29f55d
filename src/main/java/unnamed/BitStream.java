package unnamed;

/**
 * Reads and writes a stream of bits, most significant bit of each byte first.
 */
public final class BitStream {

    // Bit masks indexed by bit position
    public static final byte[] BIT_MASKS = {
        (byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10,
        (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01
    };

    public byte[] data;         // byte array containing the bitstream data
    public int bitIndex = 0;    // current bit position within the byte
    public int byteIndex = 0;   // current byte position within the array

    // Default constructor for writing - creates a buffer that grows as needed
    public BitStream() {
        // Write buffer starts at 1024 bytes and grows by 1024 whenever a write reaches its end.
        this.data = new byte[1024];
    }

    // Constructor to read from a region of another byte array
    public BitStream(byte[] source, int offset, int length) {
        // Copies the region, so later changes to source are not seen.
        this.data = new byte[length];
        for (int i = 0; i < length; i++) {
            this.data[i] = source[i + offset];
        }
    }

    // Constructor to read from a byte array directly
    public BitStream(byte[] source) {
        // Shares the array; writes through this stream change source.
        this.data = source;
    }

    // Reset read position to start
    public final void reset() {
        this.bitIndex = 0;
        this.byteIndex = 0;
    }

    // Read a single bit and advance position
    public final boolean readBool() {
        int unused = 0;
        // Reading past the end of data throws ArrayIndexOutOfBoundsException; no length is
        // checked.
        boolean bit = (this.data[this.byteIndex] & BIT_MASKS[this.bitIndex]) != 0;
        this.bitIndex++;
        this.byteIndex += this.bitIndex / 8;
        this.bitIndex %= 8;
        return bit;
    }

    // Skip n bits
    public final void skipBits(int count) {
        for (int i = 0; i < count; i++) {
            this.bitIndex++;
            this.byteIndex += this.bitIndex / 8;
            this.bitIndex %= 8;
        }
    }

    // Read n bits and return as an integer (MSB first)
    public final int readBits(int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            result <<= 1;
            if ((this.data[this.byteIndex] & BIT_MASKS[this.bitIndex]) != 0) {
                result |= 1;
            }
            this.bitIndex++;
            this.byteIndex += this.bitIndex / 8;
            this.bitIndex %= 8;
        }
        return result;
    }

    // Read a variable-length integer (tree/huffman-like encoding)
    // When the first bit is 1, reads (count - 1) more bits and adds 1 << (offset - 1); when it is 0, reads (offset - 1) bits
    public final int readTree(int offset, int count) {
        int result = 0;
        int outset = 0;
        int bitCount;

        // The first bit only selects the branch and is not part of the value.
        if ((this.data[this.byteIndex] & BIT_MASKS[this.bitIndex]) != 0) {
            bitCount = count - 1;
            outset = 1;
            if (offset > 1) {
                outset = 1 << (offset - 1);
            }
        } else {
            bitCount = offset - 1;
        }

        this.bitIndex++;
        this.byteIndex += this.bitIndex / 8;
        this.bitIndex %= 8;

        for (int i = 0; i < bitCount; i++) {
            result <<= 1;
            if ((this.data[this.byteIndex] & BIT_MASKS[this.bitIndex]) != 0) {
                result |= 1;
            }
            this.bitIndex++;
            this.byteIndex += this.bitIndex / 8;
            this.bitIndex %= 8;
        }

        // Example readTree(1, 5): bit 0 gives 0; bit 1 then 4 bits gives 1..16.
        return result + outset;
    }

    // Read a bounded integer: if value == (1<<small)-1, read additional bits up to large
    public final int readBounded(int small, int large) {
        int value = this.readBits(small);
        // Example readBounded(2, 4): 0..2 as read, 3 adds 2 more bits for 3..6.
        if (value == (1 << small) - 1) {
            value += this.readBits(large - small);
        }
        return value;
    }

    // Write a single bit to the stream
    public final void writeBit(boolean value) {
        int i;

        // Grow the buffer if needed
        if (this.byteIndex == this.data.length) {
            byte[] old = this.data;
            this.data = new byte[old.length + 1024];
            for (i = 0; i < old.length; i++) {
                this.data[i] = old[i];
            }
        }

        // Set or clear the bit
        if (value) {
            this.data[this.byteIndex] = (byte) (this.data[this.byteIndex] | BIT_MASKS[this.bitIndex]);
        } else {
            this.data[this.byteIndex] = (byte) (this.data[this.byteIndex] & ~BIT_MASKS[this.bitIndex]);
        }

        this.bitIndex++;
        this.byteIndex += this.bitIndex / 8;
        this.bitIndex %= 8;
    }

    // Write n bits as an integer (MSB first)
    public final void writeBits(int value, int count) {
        // Starts at the highest of count bits, so value is written most significant bit first.
        int bitMask = 1;
        if (count > 1) {
            bitMask = 1 << (count - 1);
        }

        while (bitMask != 0) {
            // Grow the buffer if needed
            if (this.byteIndex == this.data.length) {
                byte[] old = this.data;
                this.data = new byte[old.length + 1024];
                for (int i = 0; i < old.length; i++) {
                    this.data[i] = old[i];
                }
            }

            // Set or clear the bit
            if ((value & bitMask) != 0) {
                this.data[this.byteIndex] = (byte) (this.data[this.byteIndex] | BIT_MASKS[this.bitIndex]);
            } else {
                this.data[this.byteIndex] = (byte) (this.data[this.byteIndex] & ~BIT_MASKS[this.bitIndex]);
            }

            bitMask >>= 1;
            this.bitIndex++;
            this.byteIndex += this.bitIndex / 8;
            this.bitIndex %= 8;
        }
    }

    // Write a variable-length integer (tree/huffman-like encoding)
    public final void writeBounded(int value, int small, int large) {
        // Writes the encoding that readTree(small, large) reads: a value below threshold goes into
        // small bits with a leading 0 bit, anything else as a 1 bit then value - threshold in
        // large - 1 bits.
        int threshold = 1;
        if (small > 1) {
            threshold = 1 << (small - 1);
        }

        if (value < threshold) {
            this.writeBits(value, small);
        } else {
            // Example small 1, large 5: value 0 is the single bit 0, value 3 is 1 followed by
            // 0010.
            this.writeBits(1, 1);
            this.writeBits(value - threshold, large - 1);
        }
    }
}
