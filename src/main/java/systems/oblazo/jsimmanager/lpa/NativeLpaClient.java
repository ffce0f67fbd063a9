package systems.oblazo.jsimmanager.lpa;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Pure-Java eUICC client: drives {@link Es10} over an APDU transport to
 * list/enable/disable/delete profiles, set nicknames, read eUICC info, and —
 * when a profile is downloaded — runs the profile-download procedure
 * ({@link ProfileDownload}) against the profile's SM-DP+ (ES9+).
 *
 * <p>The public operations open a logical channel to ISD-R, do the work, and close it.
 * eUICC-level errors are reported as {@link LpacException}.
 */
public final class NativeLpaClient {

    /**
     * Each management request tag is also the tag its response must carry; run() passes the same
     * constant as the expected response tag.
     */
    private static final int TAG_GET_EID        = 0xBF3E;
    private static final int TAG_GET_PROFILES   = 0xBF2D;
    private static final int TAG_EUICC_INFO2    = 0xBF22;
    private static final int TAG_CONFIGURED_ADDR= 0xBF3C;
    private static final int TAG_ENABLE         = 0xBF31;
    private static final int TAG_DISABLE        = 0xBF32;
    private static final int TAG_DELETE         = 0xBF33;
    private static final int TAG_SET_NICKNAME   = 0xBF29;

    /**
     * One ES10 session object is shared by all operations. Every public method opens it and closes
     * it in a finally block, so a failed call still releases the channel.
     */
    private final Es10 es;

    public NativeLpaClient(ApduTransport transport) {
        this.es = new Es10(transport);
    }

    /** Package-private: the live ES10 session, for {@link ProfileDownload}. */
    Es10 channel() { return es; }

    /** A single snapshot of the eUICC and its profiles, fetched in one session. */
    public record EuiccSnapshot(ChipInfo chip, List<ProfileInfo> profiles) {}

    // ── Info --------------------------------------------------------------

    public String getEid() throws Exception {
        es.open();
        try {
            // readEid, readProfiles and readConfiguredAddresses all assume the session is already
            // open.
            return readEid();
        } finally { es.close(); }
    }

    public List<ProfileInfo> listProfiles() throws Exception {
        es.open();
        try {
            return readProfiles();
        } finally { es.close(); }
    }

    /**
     * Reads the eUICC info (chip tile) and the installed profiles in a single
     * ISD-R session, so the UI does not reconnect twice.
     */
    public EuiccSnapshot readEuicc() throws Exception {
        es.open();
        try {
            String eid = readEid();
            // The EUICCInfo2 response goes to ChipInfo unchecked; only the EID read fails the
            // whole snapshot.
            Tlv info2 = Tlv.parseFirst(es.transmit(Tlv.build(TAG_EUICC_INFO2, new byte[0])));
            // The configured addresses are optional; fetch them best-effort so a failure
            // cannot break the info card.
            Tlv addrs = readConfiguredAddresses();
            ChipInfo chip = ChipInfo.from(eid, info2, addrs);
            List<ProfileInfo> profiles = readProfiles();
            return new EuiccSnapshot(chip, profiles);
        } finally { es.close(); }
    }

    /** Reads the EID; throws if the response carries none. */
    private String readEid() throws Exception {
        // The request names tag 5A, which is the same child read from the response below.
        byte[] resp = es.transmit(Tlv.build(TAG_GET_EID, Hex.decode("5C015A")));
        Tlv root = Tlv.parseFirst(resp);
        Tlv eid = root == null ? null : root.child(0x5A);
        if (eid == null) throw new LpacException("GetEID returned no EID: " + Hex.encode(resp));
        return eid.valueHex();
    }

    /**
     * Reads the profile-info list; an empty card yields no {@code A0} and an empty list, while an
     * unparseable response or a profileInfoListError ({@code 81}) throws.
     */
    private List<ProfileInfo> readProfiles() throws Exception {
        byte[] resp = es.transmit(Tlv.build(TAG_GET_PROFILES, new byte[0]));
        Tlv root = Tlv.parseFirst(resp);
        List<ProfileInfo> out = new ArrayList<>();
        if (root == null) throw new LpacException("Unexpected eUICC response: " + Hex.encode(resp));
        Tlv error = root.child(0x81);
        if (error != null) {
            throw new LpacException("List profiles failed: " + codeName(PROFILES_CODES, error.valueInt()));
        }
        Tlv ok = root.child(0xA0);
        if (ok == null) return out;                  // empty list → legitimately no profiles
        for (Tlv e3 : ok.childrenWithTag(0xE3)) out.add(ProfileInfo.fromTlv(e3));
        return out;
    }

    /** Reads the configuredAddresses (BF3C) best-effort; null on any failure. */
    private Tlv readConfiguredAddresses() {
        try {
            return Tlv.parseFirst(es.transmit(Tlv.build(TAG_CONFIGURED_ADDR, new byte[0])));
        } catch (Exception ex) {
            // Every exception is swallowed, transport errors included, and the session stays open
            // for readProfiles.
            return null;
        }
    }

    // ── Management --------------------------------------------------------

    public void enableProfile(String id, boolean refresh) throws Exception {
        // Enable and disable each open and close their own session through run(), so they cannot
        // share one with a read.
        run(buildEnableDisable(TAG_ENABLE, id, refresh), TAG_ENABLE, "Enable", ENABLE_CODES);
    }

    public void disableProfile(String id, boolean refresh) throws Exception {
        run(buildEnableDisable(TAG_DISABLE, id, refresh), TAG_DISABLE, "Disable", DISABLE_CODES);
    }

    public void deleteProfile(String id) throws Exception {
        run(Tlv.build(TAG_DELETE, identifierTlv(id)), TAG_DELETE, "Delete", DELETE_CODES);
    }

    public void setNickname(String iccid, String nickname) throws Exception {
        // Nicknames are always addressed by ICCID (tag 5A), never by AID, encoded into a fixed 10
        // bytes.
        byte[] iccidTlv = Tlv.build(0x5A, Hex.decode(Hex.encodeSwappedBcd(iccid, 10)));
        // The nickname is sent as UTF-8 bytes with no length check here; a null nickname throws
        // before anything is sent.
        byte[] nickTlv  = Tlv.build(0x90, nickname.getBytes(StandardCharsets.UTF_8));
        run(Tlv.build(TAG_SET_NICKNAME, Tlv.concat(iccidTlv, nickTlv)),
                TAG_SET_NICKNAME, "Set nickname", NICKNAME_CODES);
    }

    // ── Profile download --------------------------------------------------

    /**
     * Runs the full profile-download procedure against the profile's SM-DP+
     * (ES9+) and installs it onto this eUICC. {@code progress} receives a short
     * human-readable status line at each step.
     *
     * @param ac               the decoded activation code
     * @param confirmationCode confirmation code, if the profile requires one
     * @param imei             device IMEI (drives the downloadDeviceInfo/TAC)
     */
    public ProfileDownload.Result downloadProfile(ActivationCode ac, String confirmationCode, String imei,
                                                  Consumer<String> progress) throws Exception {
        es.open();
        try {
            Es9Client es9 = new Es9Client(ac.smdpAddress());
            return new ProfileDownload(es, es9, progress).download(ac.matchingId(), confirmationCode, imei);
        } finally { es.close(); }
    }

    /**
     * Processes any pending notifications (install/enable/disable/delete
     * confirmations) with the SM-DP+ over ES9+, so status stays in sync with
     * the server.
     */
    public void processNotifications(Consumer<String> progress) throws Exception {
        es.open();
        try {
            // No fixed SM-DP+ here; the host carried in each notification is used instead.
            new ProfileDownload(es, new Es9Client(""), progress).runNotifications();
        } finally { es.close(); }
    }

    // ── Internals ---------------------------------------------------------

    private void run(byte[] requestTlv, int expectedRespTag, String op,
                     String[] codeNames) throws Exception {
        es.open();
        try {
            byte[] resp = es.transmit(requestTlv);
            int code = resultCode(resp, expectedRespTag);
            // Any non-zero result becomes an exception. Success is only ever code 0.
            if (code != 0) {
                throw new LpacException(op + " failed: " + codeName(codeNames, code));
            }
        } finally { es.close(); }
    }

    /** Extracts the {@code 80 <code>} result from a management response. */
    private static int resultCode(byte[] resp, int expectedRespTag) throws Exception {
        Tlv r = Tlv.parseFirst(resp);
        // A null parse or a wrong outer tag fails before the result code is looked at, and the raw
        // bytes go into the message.
        if (r == null || r.tag != expectedRespTag) {
            throw new LpacException("Unexpected eUICC response: " + Hex.encode(resp));
        }
        Tlv code = r.child(0x80);
        if (code == null) {
            throw new LpacException("No result code in response: " + Hex.encode(resp));
        }
        return code.valueInt();
    }

    /** Builds an Enable/Disable request: {@code BFxx -> A0 { identifier, [81] flag }}. */
    private static byte[] buildEnableDisable(int requestTag, String id, boolean refresh) {
        byte[] idTlv = identifierTlv(id);
        // The refresh flag is encoded as BOOLEAN: true is FF and false is 00.
        byte[] flag = Tlv.build(0x81, new byte[]{ (byte) (refresh ? 0xFF : 0x00) });
        byte[] inner = Tlv.build(0xA0, Tlv.concat(idTlv, flag));
        return Tlv.build(requestTag, inner);
    }

    /** Encodes a 32-hex-digit ISD-P AID as {@code 4F} or a swapped-BCD ICCID as {@code 5A}. */
    private static byte[] identifierTlv(String id) {
        String s = id.trim();
        // Exactly 32 hex digits, in either case, after trimming, is treated as an AID. Anything
        // else is encoded as an ICCID, so a malformed AID is passed to the ICCID encoder.
        if (s.matches("(?i)[0-9a-f]{32}")) {                    // ISD-P AID, 16 bytes
            return Tlv.build(0x4F, Hex.decode(s));
        }
        return Tlv.build(0x5A, Hex.decode(Hex.encodeSwappedBcd(s, 10)));
    }

    // ES10 result-code names, indexed by code (holes are null/undefined).
    private static final String[] ENABLE_CODES = {
            "ok", "iccidOrAidNotFound", "profileNotInDisabledState", "disallowedByPolicy",
            "wrongProfileReenabling", "catBusy", "disallowedByEnterpriseRule",
            "commandError", null, "disallowedForRpm", "noEsimPortAvailable" };
    private static final String[] DISABLE_CODES = {
            "ok", "iccidOrAidNotFound", "profileNotInEnabledState", "disallowedByPolicy",
            null, "catBusy", "disallowedByEnterpriseRule", "commandError", null, "disallowedForRpm" };
    private static final String[] DELETE_CODES = {
            "ok", "iccidOrAidNotFound", "profileNotInDisabledState", "disallowedByPolicy",
            "disallowedInTestMode", null, null, "commandError" };
    private static final String[] NICKNAME_CODES = {
            "ok", "iccidNotFound" };
    private static final String[] PROFILES_CODES = {
            "ok", "incorrectInputValues" };

    private static String codeName(String[] names, int code) {
        // 127 is checked before the lookup because every table is shorter than that. For example,
        // DELETE_CODES with 1 gives "iccidOrAidNotFound (1)", ENABLE_CODES with 8 gives "error
        // (8)", and any table with 127 gives "undefinedError (127)".
        if (code == 0x7F) return "undefinedError (127)";
        String name = (code >= 0 && code < names.length) ? names[code] : null;
        return (name != null ? name : "error") + " (" + code + ")";
    }
}
