/*
 * Checks Es10 against a fake ApduTransport that records every command and answers from a queue.
 * The tests cover how long requests are split into blocks and how chained responses are collected.
 * They also cover status-word errors and how open() recovers when no channel can be opened.
 */
package systems.oblazo.jsimmanager.lpa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;

class Es10Test {

    /** Records every call and answers from a queue of canned responses. */
    private static final class RecordingTransport implements ApduTransport {
        final List<String> sent = new ArrayList<>();
        final List<Integer> closed = new ArrayList<>();
        final Deque<String> replies = new ArrayDeque<>();
        /**
         * Number of openChannel calls that fail (return 0) before the fake starts handing out a
         * channel.
         */
        int failedOpens;
        int channel = 2;

        @Override
        public int openChannel(String aidHex) {
            if (failedOpens > 0) {
                failedOpens--;
                return 0;
            }
            return channel;
        }

        @Override
        public void closeChannel(int ch) {
            closed.add(ch);
        }

        @Override
        public String transmit(int ch, String commandHex) {
            assertEquals(channel, ch);
            sent.add(commandHex);
            // An empty queue answers a plain 9000 success status.
            return replies.isEmpty() ? "9000" : replies.poll();
        }
    }

    private static Es10 opened(RecordingTransport t) throws Exception {
        Es10 es = new Es10(t);
        es.open();
        return es;
    }

    @Test
    void longRequestIsSplitIntoNumberedBlocksOnTheChannel() throws Exception {
        RecordingTransport t = new RecordingTransport();
        byte[] request = new byte[300];
        request[299] = 0x55;
        opened(t).transmit(request);
        // 300 bytes go as blocks of 120 (0x78), 120 and 60 (0x3C), numbered 00, 01 and 02; only
        // the last block has 91 in place of 11 in the header.
        assertEquals(3, t.sent.size());
        assertEquals("82E2110078", t.sent.get(0).substring(0, 10));
        assertEquals("82E2110178", t.sent.get(1).substring(0, 10));
        assertEquals("82E291023C", t.sent.get(2).substring(0, 10));
        // The final block is a 5-byte header plus 60 bytes of data, 130 hex characters, ending
        // with the 0x55 put in the last request byte.
        assertEquals(10 + 2 * 60, t.sent.get(2).length());
        assertEquals("55", t.sent.get(2).substring(t.sent.get(2).length() - 2));

        RecordingTransport single = new RecordingTransport();
        opened(single).transmitHex("BF2E00");
        // A request that fits in one block is sent once, already marked as the last block.
        assertEquals(List.of("82E2910003BF2E00"), single.sent);
    }

    @Test
    void responsesAreChainedThroughGetResponseAndLeRetry() throws Exception {
        RecordingTransport t = new RecordingTransport();
        // Tracing the chain: "BF2D" comes with SW 6104, so a GET RESPONSE with Le 04 follows.
        // "010203" comes with 6C02, so the command is sent again with Le 02. "0405" comes with
        // 9000, and the body is the concatenated data.
        t.replies.addAll(List.of("BF2D6104", "0102036C02", "04059000"));
        byte[] body = opened(t).transmitHex("BF2D00");
        assertArrayEquals(Hex.decode("BF2D0102030405"), body);
        assertEquals(List.of("82E2910003BF2D00", "82C0000004", "82C0000002"), t.sent);
    }

    @Test
    void errorStatusWordFails() throws Exception {
        RecordingTransport t = new RecordingTransport();
        // The last two bytes are the status word, and a non-success word fails with it in the
        // message.
        t.replies.add("AA6A88");
        LpacException e = assertThrows(LpacException.class, () -> opened(t).transmitHex("BF2E00"));
        assertEquals("eUICC error, SW=6A88", e.getMessage());
        // Transmitting without first calling open() also fails.
        assertThrows(LpacException.class, () -> new Es10(t).transmitHex("BF2E00"));
    }

    @Test
    void openRecoversByClosingChannelsOneToThree() throws Exception {
        RecordingTransport t = new RecordingTransport();
        // The first open fails, so Es10 closes channels 1, 2 and 3 and tries again, which gives
        // channel 2.
        t.failedOpens = 1;
        Es10 es = opened(t);
        assertEquals(List.of(1, 2, 3), t.closed);
        assertEquals(2, es.channel());
        es.close();
        // close() releases the channel that open() obtained.
        assertEquals(List.of(1, 2, 3, 2), t.closed);
    }
}
