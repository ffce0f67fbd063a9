package systems.oblazo.jsimmanager.lpa;

/** One installed eSIM profile, decoded from a {@code profileInfoList} entry. */
public record ProfileInfo(
        /** ICCID decoded from its swapped-BCD encoding; empty if absent. */
        String iccid,
        /** ISD-P application AID (hex). Empty when the card omitted tag 4F. */
        String isdpAid,
        /** {@code "enabled"} or {@code "disabled"}; empty if absent. */
        String profileState,
        /** User-set nickname; blank if none. */
        String profileNickname,
        /** Operator display name; blank if absent. */
        String serviceProviderName,
        /** Profile name; blank if absent. */
        String profileName,
        /** {@code "test"}, {@code "provisioning"}, {@code "operational"}, or a raw number. */
        String profileClass) {

    /**
     * Each absent child becomes an empty string, so no component of the record is ever null.
     */
    public static ProfileInfo fromTlv(Tlv entry) {
        return new ProfileInfo(
                iccidOf(entry.child(0x5A)),
                hexOf(entry.child(0x4F)),
                stateOf(entry.child(0x9F70)),
                utf8Of(entry.child(0x90)),
                utf8Of(entry.child(0x91)),
                utf8Of(entry.child(0x92)),
                classOf(entry.child(0x95)));
    }

    /** Best human label: nickname → profile name → service-provider name → placeholder. */
    public String displayName() {
        if (!profileNickname.isBlank()) return profileNickname;
        if (!profileName.isBlank()) return profileName;
        if (!serviceProviderName.isBlank()) return serviceProviderName;
        return "(unnamed profile)";
    }

    /** The identifier to address the profile by (ICCID if present, else the ISD-P AID). */
    public String identifier() {
        // ICCID wins when present; if both ICCID and AID are missing the identifier is empty.
        return iccid.isBlank() ? isdpAid : iccid;
    }

    public boolean isEnabled() {
        // Only the word "enabled" counts, in any case; an empty or unknown state reads as not
        // enabled.
        return "enabled".equalsIgnoreCase(profileState);
    }

    /** UI-friendly state label. */
    public String stateLabel() {
        return isEnabled() ? "Active" : "Stored";
    }

    private static String iccidOf(Tlv t) {
        return t == null ? "" : Hex.decodeSwappedBcd(t.value);
    }

    private static String hexOf(Tlv t) {
        return t == null ? "" : t.valueHex();
    }

    private static String utf8Of(Tlv t) {
        return t == null ? "" : t.valueUtf8();
    }

    private static String stateOf(Tlv t) {
        if (t == null) return "";
        // Only the integer 1 means enabled; 0, any other number, and an empty value (valueInt
        // gives 0) all read as "disabled".
        return t.valueInt() == 1 ? "enabled" : "disabled";
    }

    private static String classOf(Tlv t) {
        if (t == null) return "";
        return switch (t.valueInt()) {
            case 0 -> "test";
            case 1 -> "provisioning";
            case 2 -> "operational";
            // Unknown values keep their number, e.g. 5 becomes "class 5".
            default -> "class " + t.valueInt();
        };
    }
}
