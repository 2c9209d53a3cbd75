/*
 * Checks the packed asset archive against its index. Each listed entry must load by name at its
 * listed size. Some kinds of entry must also fit a shape given by their own leading values. The
 * sizes are summed so that the raw stream, skipped past them, must then be at its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class ArchiveTest extends Play {

    @Test
    public void everyEntryLoadsAtItsSizeAndEachLookupFindsItsOwn() throws Exception {
        int total = 0;
        for (int i = 0; i < ArchiveIndex.fileNames.length; i++) {
            String name = ArchiveIndex.fileNames[i];
            int size = ArchiveIndex.fileSizes[i];
            total += size;
            // A flag of 1 means the entry is read as shorts, so it holds half as many values as
            // bytes. A .met entry's first short n gives 5 + 4n shorts, e.g. n = 2 gives 13.
            if (ArchiveIndex.fileFlags[i] == 1) {
                short[] values = GameAssets.getEntryShorts(name);
                assertEquals(name, size / 2, values.length);
                if (name.endsWith(".met")) {
                    assertEquals(name, values.length, 5 + 4 * values[0]);
                }
                continue;
            }
            byte[] data = GameAssets.getEntryBytes(name);
            assertEquals(name, size, data.length);
            if (name.endsWith(".map")) {
                // A .map entry holds two dimension bytes, then one byte per cell, so 10 by 12
                // gives 122 bytes.
                assertEquals(name, size, 2 + data[0] * data[1]);
            } else if (name.endsWith(".spd")) {
                assertEquals(name, 2, size % 3);
            } else if (name.endsWith(".col")) {
                for (int j = 0; j < data.length; j++) {
                    assertTrue(name, data[j] >= 0 && data[j] <= 3);
                }
            }
        }
        DataInputStream in = new DataInputStream(ArchiveTest.class.getResourceAsStream("/asset/archive.dat"));
        in.skipBytes(total);
        assertEquals("nothing past the listed entries", -1, in.read());
        // 90 << 8 is 90 in 1/256 units; its sine is 256, and atan.dat's entry 256 is 11520, which
        // is 45 × 256.
        assertEquals(256, Rand.sin(90 << 8));
        assertEquals(11520, GameAssets.getEntryShorts("atan.dat")[256]);
    }
}
