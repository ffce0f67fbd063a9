package systems.oblazo.jsimmanager.lpa;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only snapshot of the local eUICC, from ES10b {@code GetEuiccInfo2} and the RSP address
 * part of {@code GetEuiccConfiguredData}.
 *
 * <p>All fields are optional, a chip that cannot report one simply omits the tag, and we
 * render it as a blank rather than guessing.
 */
public record ChipInfo(
        String eid,
        String defaultDpAddress,
        String rootDsAddress,
        /** Profile version (Info2 tag 0x81), e.g. "2.3.1". */
        String profileVersion,
        /** SVN (Info2 tag 0x82). */
        String svn,
        /** eUICC firmware version (Info2 tag 0x83). */
        String firmwareVersion,
        int installedApplications,
        long freeNonVolatileMemory,
        long freeVolatileMemory,
        List<String> rspCapabilities) {

    public static ChipInfo empty() {
        return new ChipInfo("", "", "", "", "", "", 0, 0, 0, List.of());
    }

    /** Build from a {@code GetEuiccInfo2} body plus the optional addresses from EuiccConfiguredData. */
    public static ChipInfo from(String eid, Tlv info2, Tlv addresses) {
        // These blank and zero defaults stand when info2 is null or a tag is absent, matching
        // empty().
        String profileVer = "";
        String svn = "";
        String firmware = "";
        int apps = 0;
        long freeNvm = 0;
        long freeVram = 0;
        List<String> caps = List.of();
        if (info2 != null) {
            profileVer = version(info2.child(0x81));
            svn = version(info2.child(0x82));
            firmware = version(info2.child(0x83));
            Tlv res = info2.child(0x84);
            if (res != null) {
                // Resource counters are TLVs nested inside tag 0x84, so its value is parsed again
                // instead of read with child().
                for (Tlv t : Tlv.parse(res.value)) {
                    switch (t.tag) {
                        case 0x81 -> apps = t.valueInt();
                        case 0x82 -> freeNvm = uLong(t);
                        case 0x83 -> freeVram = uLong(t);
                        default -> { /* other resource tags are ignored */ }
                    }
                }
            }
            caps = capabilities(info2.child(0x88));
        }
        String defaultDp = "";
        String rootDs = "";
        if (addresses != null) {
            Tlv dp = addresses.child(0x80);
            Tlv ds = addresses.child(0x81);
            defaultDp = dp == null ? "" : dp.valueUtf8();
            rootDs = ds == null ? "" : ds.valueUtf8();
        }
        // A null EID is stored as blank, so isPresent() and rendering see the same value.
        return new ChipInfo(eid == null ? "" : eid, defaultDp, rootDs,
                profileVer, svn, firmware, apps, freeNvm, freeVram, caps);
    }

    public boolean isPresent() {
        return eid != null && !eid.isBlank();
    }

    /** Human summary of app slots and free memory. */
    public String resourceSummary() {
        return "%,d app slots · %,d bytes free · %,d bytes RAM"
                .formatted(installedApplications, freeNonVolatileMemory, freeVolatileMemory);
    }

    public String capabilitySummary() {
        return rspCapabilities.isEmpty() ? "" : String.join(", ", rspCapabilities);
    }

    /**
     * rspCapability is a BIT STRING: the first byte counts the unused bits, and bit 0 is the most
     * significant bit of the next byte. Only the named bits are listed.
     */
    private static List<String> capabilities(Tlv t) {
        if (t == null || t.value.length < 2) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (int bit = 0; bit < CAPABILITY_NAMES.length && bit / 8 + 1 < t.value.length; bit++) {
            if ((t.value[1 + bit / 8] & (0x80 >>> (bit % 8))) != 0) {
                out.add(CAPABILITY_NAMES[bit]);
            }
        }
        return out;
    }

    private static final String[] CAPABILITY_NAMES = {
            "additionalProfile", "crlSupport", "rpmSupport", "testProfileSupport" };

    private static String version(Tlv t) {
        // Fewer than three bytes renders blank, and extra bytes are ignored. Bytes {2, 3, 1} give
        // "2.3.1".
        if (t == null || t.value.length < 3) {
            return "";
        }
        return (t.value[0] & 0xFF) + "." + (t.value[1] & 0xFF) + "." + (t.value[2] & 0xFF);
    }

    /**
     * Big-endian unsigned read: {0x01, 0x00} gives 256. With more than eight bytes the leading
     * ones are shifted out.
     */
    private static long uLong(Tlv t) {
        long v = 0;
        for (byte b : t.value) {
            v = (v << 8) | (b & 0xFF);
        }
        return v;
    }
}
