package systems.oblazo.jsimmanager.lpa;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;

/**
 * Native orchestration of the SGP.22 profile-download procedure.
 *
 * <p>Drives the eUICC (ES10b) and the profile's SM-DP+ (ES9+) through the
 * round-trips of an ES10b/ES9+ exchange:
 *
 * <ol>
 *   <li>GetEuiccChallenge → random challenge</li>
 *   <li>GetEuiccInfo1 → info1</li>
 *   <li>ES9+ InitiateAuthentication → server challenge + signed server data</li>
 *   <li>ES10b AuthenticateServer → eUICC signature</li>
 *   <li>ES9+ AuthenticateClient → confirm credentials, get the profile metadata</li>
 *   <li>ES10b PrepareDownload — with the SHA-256 confirmation-code hash if required</li>
 *   <li>ES9+ GetBoundProfilePackage → the encrypted profile</li>
 *   <li>ES10b LoadBoundProfilePackage → install</li>
 * </ol>
 *
 * <p>The signature/identifier fields the server returns are forwarded to the
 * eUICC verbatim (as opaque TLV blobs), so we never need to parse the
 * certificate chains – only the profile metadata for a preview
 * name. The eUICC verifies everything.
 */
public final class ProfileDownload {

    private final Es10 es;
    private final Es9Client es9;
    private final Consumer<String> progress;

    public ProfileDownload(Es10 es, Es9Client es9, Consumer<String> progress) {
        this.es = es;
        this.es9 = es9;
        // A null callback becomes a no-op, so say() never needs a null check.
        this.progress = progress == null ? s -> {} : progress;
    }

    public record Result(boolean success, String message) {}

    /**
     * Runs the download for one profile. Throws on any failure; the caller
     * should catch {@link Exception}.
     */
    public Result download(String matchingId, String confirmationCode, String imei) throws Exception {
        // Together these decide whether a failure cancels the session: only after a transaction id
        // exists and before PrepareDownload succeeded.
        String transactionId = null;
        boolean handshakeDone = false;
        try {
            // 1-2. eUICC challenge + info1.
            say("Requesting eUICC challenge…");
            Tlv chall = Tlv.parseFirst(es.transmit(Tlv.build(0xBF2E, new byte[0])));
            // Only the value of tag 80 is sent to the server, not the whole response.
            Tlv challValue = chall == null ? null : chall.child(0x80);
            if (challValue == null) throw new LpacException("eUICC returned no challenge");
            String euiccChallengeB64 = b64(challValue.value);

            // The whole EUICCInfo1 response, outer tag included, is forwarded unparsed.
            String euiccInfo1B64 = b64(es.transmit(Tlv.build(0xBF20, new byte[0])));

            // 3. SM-DP+ initiates authentication.
            say("Contacting SM-DP+ " + es9.address() + "…");
            JsonNode ia = es9.initiateAuthentication(euiccChallengeB64, euiccInfo1B64);
            // From here on, a failure triggers CancelSession. The id must be hex, because
            // cancelSession hex-decodes it.
            transactionId = ia.get("transactionId").asText();
            byte[] serverSigned1      = b64d(Es9Client.b64Field(ia, "serverSigned1"));
            byte[] serverSignature1   = b64d(Es9Client.b64Field(ia, "serverSignature1"));
            byte[] euiccCiPKId        = b64d(Es9Client.b64Field(ia, "euiccCiPKIdToBeUsed"));
            byte[] serverCertificate  = b64d(Es9Client.b64Field(ia, "serverCertificate"));

            // 4. eUICC signs the authentication.
            say("Authenticating server…");
            byte[] ctxParams1 = buildCtxParams1(matchingId, imei);
            // The blobs are concatenated in AuthenticateServer field order; reordering them
            // changes the request.
            byte[] authReq = Tlv.build(0xBF38, Tlv.concat(serverSigned1, serverSignature1,
                    euiccCiPKId, serverCertificate, ctxParams1));
            byte[] authResp = es.transmit(authReq);
            // The full BF38 response, tag included, is what AuthenticateClient receives. An empty
            // BF38 also counts as failure.
            requireTag(authResp, 0xBF38, "AuthenticateServer");

            // 5. SM-DP+ confirms; returns signed2 + the profile metadata.
            JsonNode ac = es9.authenticateClient(transactionId, b64(authResp));
            byte[] smdpSigned2     = b64d(Es9Client.b64Field(ac, "smdpSigned2"));
            byte[] smdpSignature2  = b64d(Es9Client.b64Field(ac, "smdpSignature2"));
            byte[] smdpCertificate = b64d(Es9Client.b64Field(ac, "smdpCertificate"));

            String profileName = previewName(ac);

            // 6. PrepareDownload with the confirmation-code hash, if required.
            say("Preparing download" + (profileName != null ? " — " + profileName : "") + "…");
            byte[] prepReq;
            if (ccRequired(smdpSigned2)) {
                if (confirmationCode == null || confirmationCode.isBlank()) {
                    throw new LpacException("This profile requires a confirmation code.");
                }
                // The hash uses the transaction id taken from smdpSigned2, not the one from
                // InitiateAuthentication.
                byte[] hashCc = hashCc(confirmationCode, transactionIdBytes(smdpSigned2));
                // The hash TLV (tag 04) sits between the signature and the certificate.
                prepReq = Tlv.build(0xBF21, Tlv.concat(smdpSigned2, smdpSignature2,
                        Tlv.build(0x04, hashCc), smdpCertificate));
            } else {
                prepReq = Tlv.build(0xBF21, Tlv.concat(smdpSigned2, smdpSignature2, smdpCertificate));
            }
            byte[] prepResp = es.transmit(prepReq);
            requireTag(prepResp, 0xBF21, "PrepareDownload");
            // No CancelSession after this point, even if the package download or install fails.
            handshakeDone = true;    // session is now committed; no rollback from here

            // 7. Download the encrypted bound profile package.
            say("Downloading profile package…");
            JsonNode bppResp = es9.getBoundProfilePackage(transactionId, b64(prepResp));
            byte[] bpp = b64d(Es9Client.b64Field(bppResp, "boundProfilePackage"));

            // 8. Load it onto the eUICC, feeding the sequences one command APDU at a time.
            say("Installing profile onto eUICC…");
            byte[] installResult = loadBpp(bpp);
            String err = installError(installResult);
            if (err != null) throw new LpacException("Install failed: " + err);

            // 9. Let the SM-DP+ know (notification) so status stays in sync — best effort.
            say("Confirming with SM-DP+…");
            // Notification errors are dropped so that a completed install still reports success.
            try { processNotifications(); } catch (Exception ignored) { /* install already succeeded */ }

            return new Result(true, "Installed" + (profileName != null ? ": " + profileName : ""));
        } catch (Exception e) {
            // If a transaction was started but PrepareDownload did not complete, cancel
            // the session, then let the original error propagate. Best effort — a failure
            // here must not mask the real error.
            if (transactionId != null && !handshakeDone) {
                // Cancels with reason 7F. A failure during cancel is ignored, and the original
                // exception is rethrown.
                try { cancelSession(transactionId, 0x7F); } catch (Exception ignored) { }
            }
            throw e;
        }
    }

    /** Feeds the BPP to the eUICC; returns the final installResult TLV. */
    private byte[] loadBpp(byte[] bpp) throws Exception {
        // Ordered sequence list under the BF36 envelope.
        Tlv.Span bf36 = Tlv.findSpan(Tlv.spans(bpp, 0, bpp.length), 0xBF36);
        if (bf36 == null) throw new LpacException("Bound profile package missing BF36");
        // Only direct children of BF36 are searched for the sequence tags.
        List<Tlv.Span> parts = Tlv.spans(bpp, bf36.valueStart, bf36.end);

        Tlv.Span bf23 = Tlv.findSpan(parts, 0xBF23);   // initialiseSecureChannel
        Tlv.Span a0   = Tlv.findSpan(parts, 0xA0);     // firstSequenceOf87      (optional)
        Tlv.Span a1   = Tlv.findSpan(parts, 0xA1);     // sequenceOf88
        Tlv.Span a2   = Tlv.findSpan(parts, 0xA2);     // secondSequenceOf87     (optional)
        Tlv.Span a3   = Tlv.findSpan(parts, 0xA3);     // sequenceOf86
        if (bf23 == null || a1 == null || a3 == null) {
            throw new LpacException("Malformed bound profile package");
        }

        // This slice runs from the BF36 tag and length through the end of BF23, so it assumes BF23
        // comes first inside BF36.
        byte[] last = es.transmit(slice(bpp, bf36.start, bf23.end));   // BF36-header ‖ BF23
        if (a0 != null) last = es.transmit(slice(bpp, a0.start, a0.end));
        // A1 and A3 are sent as bare headers, then each child as its own command. A0 and A2 go
        // whole.
        last = es.transmit(slice(bpp, a1.start, a1.valueStart));
        for (Tlv.Span kid : Tlv.spans(bpp, a1.valueStart, a1.end))
            last = es.transmit(slice(bpp, kid.start, kid.end));
        if (a2 != null) last = es.transmit(slice(bpp, a2.start, a2.end));
        last = es.transmit(slice(bpp, a3.start, a3.valueStart));
        List<Tlv.Span> a3kids = Tlv.spans(bpp, a3.valueStart, a3.end);
        for (int i = 0; i < a3kids.size(); i++) {
            say("Installing… block " + (i + 1) + "/" + a3kids.size());
            last = es.transmit(slice(bpp, a3kids.get(i).start, a3kids.get(i).end));
        }
        // Only the last response is returned. Responses to earlier segments are not checked.
        return last;
    }

    /** Inspects the finalResult (A2) of the installResult; null on success, else a reason string. */
    private static String installError(byte[] result) {
        Tlv root = Tlv.parseFirst(result);
        Tlv finalResult = root == null ? null : root.find(0xA2);
        if (finalResult == null) return "no result (" + Hex.encode(result) + ")";
        // Any A0 under finalResult means success, whatever it contains.
        if (finalResult.child(0xA0) != null) return null;          // successResult
        Tlv error = finalResult.child(0xA1);                       // errorResult
        if (error != null) {
            Tlv reason   = error.child(0x81);   // errorReason
            Tlv commandId= error.child(0x80);   // bppCommandId
            return "errorReason=" + (reason == null ? "?" : reason.valueInt())
                    + " bppCommandId=" + (commandId == null ? "?" : commandId.valueInt());
        }
        return "unrecognised result";
    }

    /** Sends the eUICC's pending notifications to their SM-DP+ and removes them from the eUICC. */
    public void runNotifications() throws Exception {
        say("Processing pending notifications…");
        processNotifications();
    }

    private void processNotifications() throws Exception {
        // List pending notifications.
        byte[] listResp = es.transmit(Tlv.build(0xBF28, new byte[0]));
        Tlv listRoot = Tlv.parseFirst(listResp);
        Tlv list = listRoot == null ? null : listRoot.child(0xA0);
        // No A0 list means nothing is pending, so the method returns quietly.
        if (list == null) return;

        for (Tlv meta : list.childrenWithTag(0xBF2F)) {
            Tlv seqT = meta.child(0x80);
            // Entries without a sequence number cannot be retrieved or removed, so they are
            // skipped.
            if (seqT == null) continue;
            // Fetch the full notification.
            byte[] retResp = es.transmit(Tlv.build(0xBF2B,
                    Tlv.build(0xA0, Tlv.build(0x80, seqT.value))));
            byte[] pn = firstPendingNotification(retResp);
            if (pn == null) continue;

            // Deliver to the SM-DP+ named in the notification address (tag 0x0C UTF8String).
            Tlv pnTlv = Tlv.parseFirst(pn);
            Tlv addr = pnTlv == null ? null : pnTlv.find(0x0C);
            // Without a 0x0C address this falls back to the client's own address. That is "" when
            // called from processNotifications on the client.
            String host = addr != null ? addr.valueUtf8() : es9.address();
            es9.handleNotification(host, b64(pn));

            // Remove it from the eUICC.
            es.transmit(Tlv.build(0xBF30, Tlv.build(0x80, seqT.value)));
        }
    }

    /** bf2b -> a0 first pendingNotification, returned as its own TLV; null if absent. */
    private static byte[] firstPendingNotification(byte[] retResp) {
        Tlv.Span bf2b = Tlv.findSpan(Tlv.spans(retResp, 0, retResp.length), 0xBF2B);
        if (bf2b == null) return null;
        Tlv.Span a0 = Tlv.findSpan(Tlv.spans(retResp, bf2b.valueStart, bf2b.end), 0xA0);
        if (a0 == null) return null;
        List<Tlv.Span> pns = Tlv.spans(retResp, a0.valueStart, a0.end);
        // Only the first pending notification under A0 is returned; any others are ignored.
        return pns.isEmpty() ? null : slice(retResp, pns.get(0).start, pns.get(0).end);
    }

    /** CancelSession: tell the eUICC and the SM-DP+ to abandon a download. */
    private void cancelSession(String transactionId, int cancelReason) throws Exception {
        // The transaction id is sent as raw bytes under 80, and the reason as a single byte under
        // 81.
        byte[] req = Tlv.build(0xBF41, Tlv.concat(
                Tlv.build(0x80, Hex.decode(transactionId)),
                Tlv.build(0x81, new byte[]{ (byte) cancelReason })));
        byte[] resp = es.transmit(req);
        es9.cancelSession(transactionId, b64(resp));
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /**
     * Builds {@code BF38.ctxParams1}: the optional matching id in tag 0x80 and the
     * device info (TAC from the IMEI, empty capabilities, optional IMEI) in tag 0xA1.
     */
    private static byte[] buildCtxParams1(String matchingId, String imei) {
        // Derive a 4-byte TAC from the IMEI, else fall back to a fixed TAC.
        byte[] imeiTlv = new byte[0];   // OPTIONAL imei (tag 82): BCD IMEI
        // Non-digits are stripped first, so a separated IMEI such as "35-290611-123456-7" still
        // yields 15 digits.
        String digits = imei == null ? "" : imei.replaceAll("\\D", "");
        byte[] tac;
        if (digits.length() >= 8) {
            // Swap-encode the digits and round-trip through hex.
            byte[] imeiBcd = Hex.decode(Hex.encodeSwappedBcd(digits, 8));
            // The TAC is the first 8 digits, encoded plainly like the fallback below. The IMEI
            // itself (tag 82) is sent only on this path.
            tac = Hex.decode(digits.substring(0, 8));
            imeiTlv = Tlv.build(0x82, imeiBcd);
        } else {
            // Used when fewer than 8 digits remain, including a null IMEI. In that case no tag 82
            // is sent.
            tac = new byte[]{0x35, 0x29, 0x06, 0x11};   // 35290611
        }
        // DeviceCapabilities (tag A1 inside DeviceInfo): present but empty.
        byte[] deviceInfo = Tlv.build(0xA1, Tlv.concat(
                Tlv.build(0x80, tac),
                Tlv.build(0xA1, new byte[0]),
                imeiTlv));
        // matchingId is optional; omit it entirely when the activation code carries none.
        byte[] matchingIdTlv = (matchingId == null || matchingId.isBlank()) ? new byte[0]
                : Tlv.build(0x80, matchingId.getBytes(StandardCharsets.US_ASCII));
        // With a blank matching id, the A0 holds only the device info.
        return Tlv.build(0xA0, Tlv.concat(matchingIdTlv, deviceInfo));
    }

    /** True if smdpSigned2 marks confirmationCodeRequired (tag 0x01 TRUE). */
    private static boolean ccRequired(byte[] smdpSigned2) {
        Tlv seq = Tlv.parseFirst(smdpSigned2);
        Tlv cc = seq == null ? null : seq.child(0x01);
        // Any non-zero first byte counts as TRUE. An empty value counts as not required.
        return cc != null && cc.value.length > 0 && cc.value[0] != 0x00;
    }

    private static byte[] transactionIdBytes(byte[] smdpSigned2) throws Exception {
        Tlv seq = Tlv.parseFirst(smdpSigned2);
        Tlv tx = seq == null ? null : seq.child(0x80);
        if (tx == null) throw new LpacException("smdpSigned2 missing transactionId");
        return tx.value;
    }

    /** SHA-256(SHA-256(cc) ‖ transactionId) — the confirmationCodeHash for PrepareDownload. */
    private static byte[] hashCc(String cc, byte[] txId) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The code is hashed as UTF-8. The second pass hashes 32 bytes of digest followed by the
        // id, e.g. 48 bytes for a 16-byte id.
        byte[] h1 = sha.digest(cc.getBytes(StandardCharsets.UTF_8));
        sha.reset();
        sha.update(h1);
        sha.update(txId);
        return sha.digest();
    }

    /** Pulls a preview name from the ProfileMetadata (profileName 0x92 / serviceProviderName 0x91). */
    private static String previewName(JsonNode ac) {
        try {
            JsonNode pm = ac.get("profileMetadata");
            if (pm == null || pm.isNull()) return null;
            // Whitespace is removed first because the basic Base64 decoder rejects line breaks.
            Tlv root = Tlv.parseFirst(b64d(pm.asText().replaceAll("\\s+", "")));
            if (root == null) return null;
            Tlv name = root.child(0x92);        // profileName (UTF8String)
            if (name != null && name.value.length > 0) return name.valueUtf8();
            Tlv spn = root.child(0x91);         // serviceProviderName
            return (spn != null && spn.value.length > 0) ? spn.valueUtf8() : null;
        } catch (Exception e) {
            // Any failure yields no name; the name only decorates progress text and the result.
            return null;
        }
    }

    private static void requireTag(byte[] resp, int expected, String step) throws Exception {
        Tlv r = Tlv.parseFirst(resp);
        if (r == null || r.tag != expected || r.value.length == 0) {
            throw new LpacException(step + " failed (eUICC response: " + Hex.encode(resp) + ")");
        }
    }

    /**
     * Half-open range: from is inclusive and to is exclusive, matching Span end offsets.
     */
    private static byte[] slice(byte[] a, int from, int to) { return Arrays.copyOfRange(a, from, to); }
    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
    private static byte[] b64d(String s) { return Base64.getDecoder().decode(s); }
    private void say(String msg) { progress.accept(msg); }
}
