/*
 * Checks Tlv: parsing multi-byte tags and long-form lengths, skipping 00 and FF padding between
 * elements, stopping at truncated data, span offsets into a buffer, and build round-trips.
 */
package systems.oblazo.jsimmanager.lpa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class TlvTest {

    @Test
    void parsesMultiByteTagsLongLengthsAndSkipsPadding() {
        // 00 and FF between elements are skipped. 4F8201 uses the two-byte long form, length
        // 0x0100, so it holds 256 bytes.
        byte[] data = Hex.decode("00FF" + "BF2D03" + "800101" + "FF" + "9F7001" + "01" + "4F8201" + "00" + "AA".repeat(256));
        List<Tlv> list = Tlv.parse(data);
        assertEquals(3, list.size());
        assertEquals(0xBF2D, list.get(0).tag);
        assertEquals(1, list.get(0).child(0x80).valueInt());
        assertEquals(0x9F70, list.get(1).tag);
        assertEquals(256, list.get(2).value.length);
        // Nested elements are not parsed into children here; parsing the value again yields the
        // inner 0x80 element.
        assertEquals(0x80, Tlv.parse(list.get(0).value).get(0).tag);
    }

    @Test
    void truncatedElementEndsTheParse() {
        // The second element's length byte is missing; a third is cut short and kept as far as it goes.
        assertEquals(1, Tlv.parse(Hex.decode("800101BF")).size());
        List<Tlv> cut = Tlv.parse(Hex.decode("800101" + "8105AABB"));
        assertEquals(2, cut.size());
        assertEquals("AABB", cut.get(1).valueHex());
    }

    @Test
    void spansGiveOffsetsIntoTheBuffer() {
        // Offsets: BF36 spans bytes 0 to 13 with its value at 3. Inside it, A1 starts at 9 with
        // its value at 11. After the FF at 13, A3 starts at 14, its 82 0002 length ends at 17, and
        // its value starts at 18.
        byte[] data = Hex.decode("BF360A" + "BF2303800101" + "A1020000" + "FF" + "A3820002" + "1122");
        List<Tlv.Span> top = Tlv.spans(data, 0, data.length);
        assertEquals(2, top.size());
        Tlv.Span bf36 = Tlv.findSpan(top, 0xBF36);
        assertEquals(0, bf36.start);
        assertEquals(3, bf36.valueStart);
        assertEquals(13, bf36.end);
        List<Tlv.Span> kids = Tlv.spans(data, bf36.valueStart, bf36.end);
        Tlv.Span a1 = Tlv.findSpan(kids, 0xA1);
        assertEquals(9, a1.start);
        assertEquals(11, a1.valueStart);
        Tlv.Span a3 = Tlv.findSpan(top, 0xA3);
        assertEquals(14, a3.start);
        assertEquals(18, a3.valueStart);
        assertEquals(2, a3.valueLen);
        // findSpan searches only the list it is given; A3 is a top-level element, so it is absent
        // among BF36's children.
        assertEquals(null, Tlv.findSpan(kids, 0xA3));
    }

    @Test
    void buildRoundTripsThroughParse() {
        // The lengths cover the short form (0 and 127), one extra length byte (200), two (300) and
        // more than two (70000); encode must give back the exact built bytes.
        for (int len : new int[] {0, 127, 200, 300, 70000}) {
            byte[] value = new byte[len];
            if (len > 0) value[len - 1] = 7;
            byte[] encoded = Tlv.build(0xBF37, value);
            Tlv back = Tlv.parseFirst(encoded);
            assertEquals(0xBF37, back.tag);
            assertArrayEquals(value, back.value);
            assertArrayEquals(encoded, back.encode());
        }
        assertEquals("BF2D00", Hex.encode(Tlv.build(0xBF2D, new byte[0])));
        // 200 needs the 81 form, 0xC8 in one byte, while 300 needs the 82 form, 0x012C in two.
        assertEquals("8181C8", Hex.encode(Tlv.build(0x81, new byte[200])).substring(0, 6));
        assertEquals("8082012C", Hex.encode(Tlv.build(0x80, new byte[300])).substring(0, 8));
    }
}
