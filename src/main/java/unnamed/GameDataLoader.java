package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Resource file loader. */
public final class GameDataLoader {

    //----------------------------------------------------------------------------------------------    
    // Public data. 
    //----------------------------------------------------------------------------------------------
    /* Version of the game data. */
    public final int version;

    /* Primary data bit stream. */
    public BitStream primaryData;

    /* Secondary data bit stream. */
    public BitStream secondaryData;

    //----------------------------------------------------------------------------------------------    
    // Constructor. 
    //     IOException = file error
    //----------------------------------------------------------------------------------------------    
    /* Load game data file and create its bit streams. */
    public GameDataLoader()
            throws IOException {
        // Construct instance and open the data file.
        InputStream stream = getClass() .getResourceAsStream("/data/Calvenex.sol");
        // available() is only a size hint and one read may return fewer bytes, so the file is read
        // to its end.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(stream.available());

        // Read entire file to the buffer.
        try {
            byte chunk[] = new byte[256];
            for (int n; (n = stream.read(chunk)) > 0; )
                buffer.write(chunk, 0, n);
        } finally {
            stream.close();
        }
        byte data[] = buffer.toByteArray();

        // Extract version.
        version = data[4];

        // Extract primary and secondary data offsets.
        int primaryOffset = (0x00000fff & data[5] << 4 | data[6] >> 4 & 0x0000000f);
        // Bytes 5 to 7 hold two 12-bit offsets: the primary offset is the high 12 bits, the
        // secondary the low 12 bits.
        int secondaryOffset = (0x00000fff & data[6] << 8 | data[7] & 0xff);

        // Create bit streams for primary and secondary data respectively.
        primaryData = new BitStream(data, 8 + 1 + (data[8] & 0xff), primaryOffset - (8 + 1 + (data[8] & 0xff)));
        // The primary stream starts after an 8-byte header, one length byte at index 8 and that
        // many bytes more, and runs up to the secondary stream.
        secondaryData = new BitStream(data, primaryOffset, secondaryOffset - primaryOffset);

        // Reset primary stream.
        primaryData.reset();
    }
}
