package systems.oblazo.jsimmanager.lpa;

import java.io.ByteArrayOutputStream;

/**
 * ES10 low-level command layer over an {@link ApduTransport}.
 *
 * <p>Every eUICC request is:
 * <ol>
 *   <li>open a logical channel to the ISD-R ({@link #ISDR_AID});</li>
 *   <li>send the request TLV in <b>STORE DATA</b> APDUs (CLA = {@code 0x8X} where
 *       X is the channel, or {@code 0xC0 | (channel - 4)} from channel 4 on, INS = {@code 0xE2},
 *       P1 high bit set when this is the last block);</li>
 *   <li>if SW = {@code 61xx}, issue <b>GET RESPONSE</b> until SW = {@code 9000};</li>
 *   <li>return the concatenated, de-framed response TLV.</li>
 * </ol>
 *
 * <p>A request longer than one block is split into several STORE DATA APDUs with P2 block numbering.
 */
public final class Es10 {

    /** ISD-R AID. */
    public static final String ISDR_AID = "A0000005591010FFFFFFFF8900000100";

    /** Data block size used when fragmenting a request across several STORE DATA APDUs. */
    private static final int MAX_BLOCK = 120;

    private final ApduTransport transport;
    private int channel = -1;

    public Es10(ApduTransport transport) {
        this.transport = transport;
    }

    /**
     * Open the ISD-R channel, with bounded recovery if the first attempt fails.
     *
     * <p>Recovery: close channels 1-3 first, then retry once, and a final time after a pause.
     * If the last attempt fails, its exception is thrown.
     */
    public void open() throws Exception {
        // Already open: repeated calls reuse the same channel.
        if (channel > 0) {
            return;
        }
        try {
            channel = doOpen();
            return;
        } catch (Exception first) {
            // ignore: recover below
        }
        // Close failures are ignored, so this runs even when none of these channels is open.
        for (int ch = 1; ch <= 3; ch++) {
            try {
                transport.closeChannel(ch);
            } catch (Exception ignore) {
                // empty/invalid channel; nothing to do
            }
        }
        try {
            channel = doOpen();
            return;
        } catch (Exception second) {
            // ignore: one more attempt below
        }
        // This is the third and last attempt, and its exception propagates to the caller.
        Thread.sleep(2500);
        channel = doOpen();
    }

    private int doOpen() throws Exception {
        int ch = transport.openChannel(ISDR_AID);
        if (ch <= 0) {
            throw new LpacException("Could not open an ISD-R logical channel (transport returned " + ch + ")");
        }
        return ch;
    }

    public void close() {
        if (channel > 0) {
            try {
                transport.closeChannel(channel);
            } catch (Exception ignore) {
                // best effort
            }
        }
        channel = -1;
    }

    public boolean isOpen() {
        return channel > 0;
    }

    public int channel() {
        return channel;
    }

    /**
     * Send a request TLV and return the de-framed response TLV bytes.
     *
     * @param commandTlv a complete context-specific request, e.g. {@code BF2E ...} or {@code BF35 ...}
     */
    public byte[] transmit(byte[] commandTlv) throws Exception {
        if (channel <= 0) {
            throw new LpacException("ISD-R channel is not open");
        }
        // The channel number goes into the low bits of CLA: channel 2 gives 0x82. Channels 4-19
        // use the further class form, channel 5 giving 0xC1.
        int storeCla = channel < 4 ? 0x80 | channel : 0xC0 | (channel - 4);
        String lastResp;
        // A request of up to MAX_BLOCK bytes goes in one APDU marked as the last block.
        if (commandTlv.length <= MAX_BLOCK) {
            lastResp = store(storeCla, 0x91, 0, commandTlv, 0, commandTlv.length);
        } else {
            lastResp = null;
            int offset = 0;
            int block = 0;
            // A 300-byte request becomes blocks of 120, 120 and 60, with P2 = 0, 1, 2 and P1 =
            // 0x11, 0x11, 0x91. Only the final block's response is chained.
            while (offset < commandTlv.length) {
                int len = Math.min(MAX_BLOCK, commandTlv.length - offset);
                boolean last = (offset + len) >= commandTlv.length;
                int p1 = last ? 0x91 : 0x11; // last block sets bit 7
                // P2 is one byte, so block numbers wrap after 255.
                lastResp = store(storeCla, p1, block & 0xFF, commandTlv, offset, len);
                offset += len;
                block++;
            }
        }
        return follow(storeCla, lastResp);
    }

    /** Convenience overload taking a hex request. */
    public byte[] transmitHex(String commandHex) throws Exception {
        return transmit(Hex.decode(commandHex));
    }

    // ------------------------------------------------------------------ internals

    private String store(int cla, int p1, int p2, byte[] data, int off, int len) throws Exception {
        StringBuilder apdu = new StringBuilder();
        // Lc is a single byte, so len must stay at or below 255. MAX_BLOCK keeps it there.
        apdu.append(String.format("%02X%02X%02X%02X%02X", cla, 0xE2, p1, p2, len));
        for (int i = 0; i < len; i++) {
            apdu.append(String.format("%02X", data[off + i] & 0xFF));
        }
        return transport.transmit(channel, apdu.toString());
    }

    /** Drive SW=61xx GET RESPONSE chaining until 9000, returning the assembled payload. */
    private byte[] follow(int storeCla, String respHex) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String current = respHex;
        int guard = 0;
        while (true) {
            // Bounds the loop against a card that keeps answering 61xx or 6Cxx.
            if (++guard > 512) {
                throw new LpacException("Too many GET RESPONSE continuations");
            }
            byte[] r = Hex.decode(current);
            if (r.length < 2) {
                throw new LpacException("eUICC returned a short APDU response: " + current);
            }
            int sw1 = r[r.length - 2] & 0xFF;
            int sw2 = r[r.length - 1] & 0xFF;
            // Data from every response, minus SW1 SW2, is appended in order.
            body.write(r, 0, r.length - 2);
            if (sw1 == 0x90 && sw2 == 0x00) {
                return body.toByteArray();
            }
            if (sw1 == 0x61) {
                // Le 00 asks for up to 256 bytes.
                current = transport.transmit(channel, String.format("%02XC00000%02X", storeCla, sw2));
                continue;
            }
            if (sw1 == 0x6C) {
                // wrong Le; retry with the suggested length
                current = transport.transmit(channel, String.format("%02XC00000%02X", storeCla, sw2));
                continue;
            }
            // Any other status word ends the request, and data collected so far is discarded.
            throw new LpacException(String.format("eUICC error, SW=%02X%02X", sw1, sw2));
        }
    }
}
