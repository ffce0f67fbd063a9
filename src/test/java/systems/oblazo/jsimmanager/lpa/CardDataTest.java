/*
 * Builds eUICC answers with Tlv.build and checks what ChipInfo and ProfileInfo decode from them.
 * It covers versions, memory counts, addresses, capability bits, profile state, profile class,
 * display-name fallback and swapped-BCD ICCIDs.
 */
package systems.oblazo.jsimmanager.lpa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** ChipInfo and ProfileInfo decoding, as the eUICC answers them. */
class CardDataTest {

    @Test
    void chipInfoReadsVersionsResourcesAddressesAndCapabilities() {
        Tlv info2 = Tlv.parseFirst(Tlv.build(0xBF22, Tlv.concat(
                Tlv.build(0x81, "020301"), Tlv.build(0x82, "020200"), Tlv.build(0x83, "0102"),
                Tlv.build(0x84, Tlv.concat(Tlv.build(0x81, "14"), Tlv.build(0x82, "010000"),
                        Tlv.build(0x83, "0800"))),
                // Five unused bits; B0 sets bits 0, 2 and 3.
                Tlv.build(0x88, "05B0"))));
        Tlv addrs = Tlv.parseFirst(Tlv.build(0xBF3C, Tlv.concat(
                Tlv.build(0x80, "dp.x".getBytes()), Tlv.build(0x81, "ds.".getBytes()))));
        // With no firmware element in the built answer, firmwareVersion comes back empty.
        ChipInfo chip = ChipInfo.from("89049032", info2, addrs);
        assertEquals("2.3.1", chip.profileVersion());
        assertEquals("2.2.0", chip.svn());
        assertEquals("", chip.firmwareVersion());
        // The values are read as big-endian numbers: 0x14 is 20, 0x010000 is 65536 and 0x0800 is
        // 2048.
        assertEquals(20, chip.installedApplications());
        assertEquals(65536, chip.freeNonVolatileMemory());
        assertEquals(2048, chip.freeVolatileMemory());
        assertEquals("dp.x", chip.defaultDpAddress());
        assertEquals("ds.", chip.rootDsAddress());
        assertEquals(List.of("additionalProfile", "rpmSupport", "testProfileSupport"), chip.rspCapabilities());
        assertEquals("additionalProfile, rpmSupport, testProfileSupport", chip.capabilitySummary());

        // All-null input must equal ChipInfo.empty(), with an empty capability summary.
        ChipInfo bare = ChipInfo.from(null, null, null);
        assertEquals(ChipInfo.empty(), bare);
        assertEquals("", bare.capabilitySummary());
    }

    @Test
    void profileInfoDecodesStateClassAndDisplayName() {
        String iccid19 = "8944476500001234567";
        // The ICCID is written in swapped BCD with F padding to 10 bytes and must decode back to
        // the same 19 digits.
        ProfileInfo p = ProfileInfo.fromTlv(Tlv.parseFirst(Tlv.build(0xE3, Tlv.concat(
                Tlv.build(0x5A, Hex.encodeSwappedBcd(iccid19, 10)),
                Tlv.build(0x4F, "A0000005591010FFFFFFFF8900001000"),
                Tlv.build(0x9F70, "01"),
                Tlv.build(0x91, "Op".getBytes()),
                Tlv.build(0x92, new byte[0]),
                Tlv.build(0x95, "02")))));
        assertEquals(iccid19, p.iccid());
        assertEquals(iccid19, p.identifier());
        // The 0x92 value is empty, so the display name falls back to the 0x91 text "Op".
        assertEquals("Op", p.displayName());
        assertEquals("Active", p.stateLabel());
        assertEquals("operational", p.profileClass());

        // This profile has no ICCID, so its identifier is the AID in hex.
        ProfileInfo q = ProfileInfo.fromTlv(Tlv.parseFirst(Tlv.build(0xE3, Tlv.concat(
                Tlv.build(0x4F, "A0000005591010FFFFFFFF8900001100"),
                Tlv.build(0x9F70, "00"),
                Tlv.build(0x90, "Nick".getBytes()),
                Tlv.build(0x92, "Name".getBytes()),
                Tlv.build(0x95, "05")))));
        assertEquals("A0000005591010FFFFFFFF8900001100", q.identifier());
        // With both present, the 0x90 value "Nick" wins over the 0x92 value "Name".
        assertEquals("Nick", q.displayName());
        assertEquals("Stored", q.stateLabel());
        // 0x9F70 value 00 reads as "Stored", and class 05, which has no name, is shown as "class
        // 5".
        assertEquals("class 5", q.profileClass());
        // An element with no value at all still gets the placeholder name.
        assertEquals("(unnamed profile)", ProfileInfo.fromTlv(new Tlv(0xE3, null)).displayName());
    }

    @Test
    void decodedIccidsEncodeBackToTheSameBytes() {
        // A full 20-digit ICCID and a 19-digit one padded with F both survive decode then encode
        // unchanged.
        for (String hex : new String[] {"98447456000021436587", "984474560000214365F7"}) {
            String iccid = Hex.decodeSwappedBcd(Hex.decode(hex));
            assertEquals(hex, Hex.encodeSwappedBcd(iccid, 10));
        }
        assertEquals("8944476500001234567", Hex.decodeSwappedBcd(Hex.decode("984474560000214365F7")));
    }
}
