/*
 * Builds small flash files with one hex byte per line and checks how _2GenOtaFlashFileUtil reads
 * the address, sums and splits lines, and writes changed copies. FLASH has 32 lines: 4 of OFFSET,
 * 6 of the Normal head, 12 of the address frame, 9 of the XIP frame and a final ff. Each test
 * writes its own file into a temporary folder.
 */
package cn.quaterix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.quaterix.plugin.model._2GenOtaFileParamUnit;
import cn.quaterix.plugin.model._2GenOtaFlashCheckSumInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class _2GenOtaFlashFileUtilTest {

    private static final String OFFSET = "00 04 11 22 ";
    private static final String NORMAL_HEAD = "aa 55 02 00 33 44 ";
    /** Address c0ffee123456 at 17676 (0x450c), little-endian. */
    private static final String ADDRESS_FRAME = "aa 55 06 00 0c 45 56 34 12 ee ff c0 ";
    /** XIP length 0x000100 at 18555 (0x487b). */
    private static final String XIP_FRAME = "aa 55 03 00 7b 48 00 01 00 ";
    private static final String FLASH = OFFSET + NORMAL_HEAD + ADDRESS_FRAME + XIP_FRAME + "ff";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String bytes) throws Exception {
        Path file = folder.getRoot().toPath().resolve("flash.hex");
        // Each space-separated token becomes its own line, and every call overwrites the same
        // flash.hex.
        return Files.write(file, Arrays.asList(bytes.split(" "))).toString();
    }

    private static _2GenOtaFlashFileUtil parse(String path) {
        return new _2GenOtaFlashFileUtil(path, (msg, processType) -> { });
    }

    private static _2GenOtaFileParamUnit param(long startOffset, byte... value) {
        _2GenOtaFileParamUnit param = new _2GenOtaFileParamUnit();
        param.setStartOffset(startOffset);
        param.setValue(value);
        return param;
    }

    private static String change(_2GenOtaFlashFileUtil util, _2GenOtaFileParamUnit param) {
        // Wraps the single parameter in a mutable ArrayList, the type that changeDataFileInfo is
        // called with.
        return _2GenOtaFlashFileUtil.changeDataFileInfo(util, new ArrayList<>(List.of(param)));
    }

    @Test
    public void readsTheDeviceAddress() throws Exception {
        assertEquals("c0ffee123456", parse(write(FLASH)).getCurFlashInfo().getAddress());
    }

    @Test
    public void sumsTheNormalPartFromTheTwoLinesBeforeIt() throws Exception {
        _2GenOtaFlashCheckSumInfo info = parse(write(FLASH)).getFlashNormalCheckSumInfo();
        long sum = 0;
        for (String line : FLASH.substring(6).split(" ")) {
            sum += Integer.parseInt(line, 16);
        }
        assertEquals(3, info.getStartLine());
        assertEquals(32, info.getEndLine());
        assertEquals(30, info.getDataLength());
        assertEquals(sum, info.getCheckSum());
    }

    @Test
    public void splitsLinesIntoPacketsByBuck() throws Exception {
        // Lines 5 to 32 in bucks of 10 bytes, packets of 9 - 5 = 4: 4, 4, 2 | 4, 4, 2 | 4, 4
        Map<Integer, String> packets = _2GenOtaFlashFileUtil.getFlashDataByBuckSize(write(FLASH), 5, 32, 10, 9);
        StringBuilder joined = new StringBuilder();
        int[] sizes = new int[packets.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = packets.get(i).length() / 2;
            joined.append(packets.get(i));
        }
        assertEquals(Arrays.toString(new int[]{4, 4, 2, 4, 4, 2, 4, 4}), Arrays.toString(sizes));
        // substring(12) drops the four OFFSET lines of three characters each, so the packets join
        // back into the rest of the file in order.
        assertEquals(FLASH.substring(12).replace(" ", ""), joined.toString());
    }

    @Test
    public void aChangedCopyReplacesAFrameOrAddsOneAndGrowsXip() throws Exception {
        _2GenOtaFlashFileUtil util = parse(write(FLASH));

        // Six bytes at the address frame's offset replace its value, and reading them back gives
        // the low byte last, 060504030201.
        String replaced = change(util, param(_2GenOtaFlashFileUtil.ADDRESS_START_OFFSET, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6));
        assertTrue(replaced.startsWith(_2GenOtaFileCons_Chip.CACHE_SAVE_FILE));
        assertEquals("060504030201", parse(replaced).getCurFlashInfo().getAddress());
        // The temp folder is empty afterwards, so the change leaves no working files behind.
        assertEquals(0, new File(_2GenOtaFileCons_Chip.CACHE_SAVE_TEMP_FILE).list().length);

        // The new 8-line frame follows the frame list, whatever comes after it or if nothing does,
        // and the XIP length grows to 0x000108.
        for (String tail : new String[]{" ff", "", " ff 00"}) {
            String frames = OFFSET + NORMAL_HEAD + ADDRESS_FRAME + "aa 55 03 00 7b 48 ";
            // A two-byte parameter makes an 8-line frame, 6 header lines plus 2, which raises the
            // XIP length from 0x000100 to 0x000108, stored low byte first as 08 01 00.
            String added = change(parse(write(frames + "00 01 00" + tail)), param(0x0100, (byte) 0x12, (byte) 0x34));
            String expected = frames + "08 01 00 aa 55 02 00 00 01 12 34" + tail;
            assertEquals(Arrays.asList(expected.split(" ")), Files.readAllLines(new File(added).toPath()));
        }
    }

    @Test
    public void brokenFilesGiveNoResult() throws Exception {
        String missing = folder.getRoot() + "/missing.hex";
        assertNull(_2GenOtaFlashFileUtil.getFlashDataByBuckSize(missing, 5, 32, 10, 9));
        assertNull(parse(missing).getFlashNormalCheckSumInfo());

        // A wrong aa55 flag at the start of the Normal part: no frames are kept.
        assertNull(parse(write(FLASH.replace("aa 55 02", "aa 56 02"))).getCurFlashInfo().getAddress());

        // Without the XIP frame no parameter is added, and no path is returned.
        ArrayList<_2GenOtaFileParamUnit> params = new ArrayList<>(List.of(param(0x0100, (byte) 0x12), param(0x0200, (byte) 0x34)));
        assertNull(_2GenOtaFlashFileUtil.changeDataFileInfo(parse(write(OFFSET + NORMAL_HEAD + ADDRESS_FRAME + "ff")), params));
    }
}
