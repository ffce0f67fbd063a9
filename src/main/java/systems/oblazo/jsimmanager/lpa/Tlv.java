/*
 * Parses and builds BER-TLV byte encodings, holding each tag as an int that packs its tag bytes
 * big-endian, so tag bytes 9F 70 become 0x9F70. parse and readOne turn bytes into Tlv objects with
 * copied values, while spans walks a byte range by offsets alone. children and the lookup helpers
 * reparse the value on every call. build, writeTag and writeLen go the other way, producing
 * definite-length encodings that concat joins.
 */
package systems.oblazo.jsimmanager.lpa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Minimal BER-TLV value object + parser, with helpers to build definite-length
 * encodings.
 */
public final class Tlv {
    public final int tag;
    public final byte[] value;

    public Tlv(int tag, byte[] value) {
        this.tag = tag;
        // A null value becomes an empty array, so the accessors never see null; an empty value
        // gives valueInt 0 and an empty string.
        this.value = value == null ? new byte[0] : value;
    }

    public boolean isConstructed() {
        // Bit 0x20 of the first tag byte marks a constructed element; for 0xBF2D the first byte
        // 0xBF has it set.
        return (firstTagByte(tag) & 0x20) != 0;
    }

    public List<Tlv> children() {
        return parse(value);
    }

    public Tlv child(int tag) {
        // Only direct children are searched, and the first match wins.
        for (Tlv c : children()) if (c.tag == tag) return c;
        return null;
    }

    public List<Tlv> childrenWithTag(int tag) {
        var out = new ArrayList<Tlv>();
        for (Tlv c : children()) if (c.tag == tag) out.add(c);
        return out;
    }

    /** Searches recursively (depth-first) for a single matching tag. */
    public Tlv find(int tag) {
        // The element matches itself first; it descends only into constructed elements, so a
        // primitive value that happens to look like TLV is never searched.
        if (this.tag == tag) return this;
        if (isConstructed()) {
            for (Tlv c : children()) {
                Tlv r = c.find(tag);
                if (r != null) return r;
            }
        }
        return null;
    }

    public String valueHex() {
        return Hex.encode(value);
    }

    public int valueInt() {
        int v = 0;
        // Reads the value as a big-endian unsigned number: bytes 01 2C give 300. With more than
        // four bytes the leading ones are shifted out of the int.
        for (byte b : value) v = (v << 8) | (b & 0xFF);
        return v;
    }

    public String valueUtf8() {
        return new String(value, StandardCharsets.UTF_8);
    }

    public byte[] encode() {
        return build(tag, value);
    }

    @Override
    public String toString() {
        return String.format("%s[%d]=%s", tagHex(tag), value.length, valueHex());
    }

    /** Parses a flat run of TLV elements. */
    public static List<Tlv> parse(byte[] data) {
        var out = new ArrayList<Tlv>();
        if (data == null) return out;
        // A one-element array lets readOne advance the cursor that this loop also reads.
        int[] pos = {0};
        while (pos[0] < data.length) {
            int lead = data[pos[0]] & 0xFF;
            // Skip 0x00 / 0xFF padding between elements
            if (lead == 0x00 || lead == 0xFF) {
                pos[0]++;
                continue;
            }
            Tlv t = readOne(data, pos);
            // On a tag or length cut short by the end of data, parsing stops but keeps the
            // elements already read.
            if (t == null) break; // truncated / unparseable
            out.add(t);
        }
        return out;
    }

    /** First parsed TLV, or {@code null}; convenience wrapper. */
    public static Tlv parseFirst(byte[] data) {
        var list = parse(data);
        return list.isEmpty() ? null : list.get(0);
    }

    private static Tlv readOne(byte[] data, int[] pos) {
        int tag = data[pos[0]++] & 0xFF;
        // Low five bits all set means further tag bytes follow, each with bit 0x80 set if yet
        // another comes; 9F 70 gives 0x9F70.
        if ((tag & 0x1F) == 0x1F) {
            // multi-byte form: continue while bit 8 of last byte is set
            int tb;
            do {
                if (pos[0] >= data.length) return null;
                tb = data[pos[0]++] & 0xFF;
                tag = (tag << 8) | tb;
            } while ((tb & 0x80) != 0);
        }
        if (pos[0] >= data.length) return null;
        int len = data[pos[0]++] & 0xFF;
        // Long form: the low seven bits count the length bytes that follow, so 82 01 2C gives 300.
        if (len >= 0x80) {
            int n = len & 0x7F;
            len = 0;
            for (int i = 0; i < n; i++) {
                if (pos[0] >= data.length) return null;
                len = (len << 8) | (data[pos[0]++] & 0xFF);
            }
        }
        // A declared length past the buffer is clipped to the remaining bytes instead of failing.
        if (pos[0] + len > data.length) len = data.length - pos[0]; // tolerate overrun
        byte[] val = Arrays.copyOfRange(data, pos[0], pos[0] + len);
        pos[0] += len;
        return new Tlv(tag, val);
    }

    /**
     * A non-materialising view of one parsed element: the tag plus where it
     * sits in the source buffer.
     */
    public static final class Span {
        public final int tag;
        /** Offset of the tag's first byte. */
        public final int start;
        /** Offset of the value's first byte. */
        public final int valueStart;
        public final int valueLen;
        /** Offset just past the value, capped at the walked range's end. */
        public final int end;
        Span(int tag, int start, int valueStart, int valueLen, int end) {
            this.tag = tag; this.start = start; this.valueStart = valueStart;
            this.valueLen = valueLen; this.end = end;
        }
    }

    /** Walks the flat TLV run {@code data[from, to)} returning a {@link Span} per element. */
    public static List<Span> spans(byte[] data, int from, int to) {
        var out = new ArrayList<Span>();
        int pos = from;
        while (pos < to) {
            int lead = data[pos] & 0xFF;
            // Padding is skipped as in parse, and no value bytes are copied; only offsets are
            // recorded.
            if (lead == 0x00 || lead == 0xFF) { pos++; continue; }
            int start = pos;
            int tag = data[pos++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                int tb;
                do { tb = data[pos++] & 0xFF; tag = (tag << 8) | tb; } while ((tb & 0x80) != 0);
            }
            int len = data[pos++] & 0xFF;
            if (len >= 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n; i++) len = (len << 8) | (data[pos++] & 0xFF);
            }
            int valueStart = pos;
            // An element that overruns the range ends at to, while valueLen keeps the declared
            // length.
            int end = Math.min(valueStart + len, to);
            out.add(new Span(tag, start, valueStart, len, end));
            pos = end;
        }
        return out;
    }

    /** First span in {@code spans} with the given tag, or {@code null}. */
    public static Span findSpan(List<Span> spans, int tag) {
        for (Span s : spans) if (s.tag == tag) return s;
        return null;
    }

    /** Encodes a TLV with definite-form length. */
    public static byte[] build(int tag, byte[] value) {
        var out = new ByteArrayOutputStream();
        writeTag(out, tag);
        // A null value is encoded as length zero with no value bytes.
        writeLen(out, value == null ? 0 : value.length);
        if (value != null) out.writeBytes(value);
        return out.toByteArray();
    }

    public static byte[] build(int tag, String hexValue) {
        return build(tag, Hex.decode(hexValue));
    }

    public static byte[] concat(byte[]... parts) {
        var out = new ByteArrayOutputStream();
        for (byte[] p : parts) if (p != null) out.writeBytes(p);
        return out.toByteArray();
    }

    private static void writeTag(ByteArrayOutputStream out, int tag) {
        // Tag 0 is written as one zero byte.
        if (tag == 0) { out.write(0x00); return; }
        // Find the most-significant non-zero byte, write from there down.
        int shift = 24;
        while (shift > 0 && ((tag >>> shift) & 0xFF) == 0) shift -= 8;
        // Leading zero bytes of the int are skipped, so 0x9F70 writes 9F then 70.
        for (int s = shift; s >= 0; s -= 8) out.write((tag >>> s) & 0xFF);
    }

    private static void writeLen(ByteArrayOutputStream out, int len) {
        // Short form below 0x80; otherwise 0x81, 0x82 or 0x83 followed by one to three length
        // bytes, so 300 writes 82 01 2C.
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else if (len < 0x10000) {
            out.write(0x82);
            out.write((len >>> 8) & 0xFF);
            out.write(len & 0xFF);
        } else {
            out.write(0x83);
            out.write((len >>> 16) & 0xFF);
            out.write((len >>> 8) & 0xFF);
            out.write(len & 0xFF);
        }
    }

    private static int firstTagByte(int tag) {
        int shift = 24;
        while (shift > 0 && ((tag >>> shift) & 0xFF) == 0) shift -= 8;
        // Returns the highest non-zero byte of the tag, or 0 for tag 0.
        return (tag >>> shift) & 0xFF;
    }

    public static String tagHex(int tag) {
        int shift = 24;
        while (shift > 0 && ((tag >>> shift) & 0xFF) == 0) shift -= 8;
        StringBuilder sb = new StringBuilder();
        // Two uppercase hex digits per tag byte, leading zero bytes dropped: 0x9F70 gives "9F70",
        // 0x5A gives "5A".
        for (int s = shift; s >= 0; s -= 8) sb.append(String.format("%02X", (tag >>> s) & 0xFF));
        return sb.toString();
    }
}
