/*
 * Checks that each judge rejects a reply to another command, a request head and a reply too short
 * for its fields, but still accepts a reply with a failed status.
 */
package cn.quaterix.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class _2GenOtaDataInteractionTest {

    @Test
    public void judgesTakeOnlyWholeRepliesToTheirCommand() {
        byte[] versionReply = {(byte) 0xab, 2, 0x10, 0, 1};
        assertNull(_2GenOtaDataInteraction.judgeResBuckSize(versionReply));
        assertNull(_2GenOtaDataInteraction.judgeResProtocolVersion(new byte[]{(byte) 0xaa, 2, 0x10, 0, 1}));
        // Five bytes are fewer than the 13 that an end reply needs.
        assertNull(_2GenOtaDataInteraction.judgeResOtaEnd(new byte[]{(byte) 0xab, 2, 0x18, 0, 0}));
        assertFalse(_2GenOtaDataInteraction.judgeResOtaDataWrite(new byte[]{(byte) 0xab, 3, 0x17, 1, 0, 4}).isSuccessful());
    }
}
