/*
 * Checks the .bin split on a small file of known bytes, and the null result for a missing or an
 * empty file.
 */
package cn.quaterix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class _2GenOtaBinFlashFileUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void splitsEachBuckIntoPacketsAndARemainder() throws Exception {
        byte[] data = new byte[25];
        // Every byte is 0xff, so the expected sum is 25 × 255 = 6375.
        Arrays.fill(data, (byte) 0xff);
        Path file = Files.write(folder.getRoot().toPath().resolve("a.bin"), data);

        // Bucks of 10 bytes in packets of 9 - 5 = 4: 4, 4, 2 | 4, 4, 2 | 4, 1
        BinFlashDataSource source = _2GenOtaBinFlashFileUtil.getDataByBuckSize(file.toString(), 10, 9);
        int[] sizes = source.getPacketDataMap().values().stream().mapToInt(p -> p.length).toArray();
        assertEquals(Arrays.toString(new int[]{4, 4, 2, 4, 4, 2, 4, 1}), Arrays.toString(sizes));
        assertEquals(25, source.getDataTotalLength());
        assertEquals(25 * 255, source.getDataCheckSum());
    }

    @Test
    public void aMissingOrEmptyFileGivesNull() throws Exception {
        // A missing path fails the isFile check, while an existing empty file is read and then
        // rejected because its length is 0.
        assertNull(_2GenOtaBinFlashFileUtil.getDataByBuckSize(folder.getRoot() + "/missing.bin", 10, 9));
        assertNull(_2GenOtaBinFlashFileUtil.getDataByBuckSize(folder.newFile("empty.bin").getPath(), 10, 9));
    }
}
