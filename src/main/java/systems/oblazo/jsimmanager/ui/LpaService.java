package systems.oblazo.jsimmanager.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import systems.oblazo.jsimmanager.lpa.ActivationCode;
import systems.oblazo.jsimmanager.lpa.ActivationCodeParser;
import systems.oblazo.jsimmanager.lpa.ChipInfo;
import systems.oblazo.jsimmanager.lpa.NativeLpaClient;
import systems.oblazo.jsimmanager.lpa.PcscApduTransport;
import systems.oblazo.jsimmanager.lpa.ProfileDownload;
import systems.oblazo.jsimmanager.lpa.ProfileInfo;

/**
 * Thin, UI-free facade over {@link NativeLpaClient} for the GUI.
 *
 * <p>Every operation opens a fresh {@link PcscApduTransport} — connect, do the
 * work, disconnect.
 *
 * <p>All I/O is synchronous.
 */
public final class LpaService {

    /** A reader/terminal visible to the Smart Card Service, and whether a card is in it. */
    public record ReaderInfo(String name, boolean cardPresent) {}

    /** Everything the chip-info panel needs: which reader, which card, and its eUICC. */
    public record CardInfo(String readerName, String atr, ChipInfo chip, List<ProfileInfo> profiles) {}

    /** Outcome of a bulk "delete every profile" wipe. */
    public record DeleteAllResult(int total, int deleted, List<String> failures) {
        public boolean allDeleted() {
            // Both checks are needed: deleted equals total only when no profile failed.
            return failures.isEmpty() && deleted == total;
        }
    }

    /** Outcome of a profile download attempt. */
    public record DownloadResult(boolean success, String message, String enabledId /* nullable */) {}

    /** Work to run against a connected card; failures propagate as exceptions. */
    @FunctionalInterface
    private interface CardOp<T> {
        T run(NativeLpaClient lpa, PcscApduTransport transport) throws Exception;
    }

    /**
     * The readers the Smart Card Service sees, each flagged with whether a card is
     * currently present. Empty if no readers are present or PC/SC is unavailable.
     */
    public List<ReaderInfo> listReaders() {
        var out = new ArrayList<ReaderInfo>();
        try {
            // Any failure listing terminals yields the readers gathered so far, or an empty list.
            for (CardTerminal t : TerminalFactory.getDefault().terminals().list()) {
                boolean present;
                // A reader whose presence check fails is still listed, as empty.
                try { present = t.isCardPresent(); } catch (CardException ignored) { present = false; }
                out.add(new ReaderInfo(t.getName(), present));
            }
        } catch (Exception ignored) {
            // no PC/SC stack → empty list
        }
        return out;
    }

    /** Reads the chip info and the installed profiles for the card on {@code reader}. */
    public CardInfo snapshot(String reader) throws Exception {
        // Chip info and profiles come from one connection, so both describe the same card.
        return withCard(reader, (lpa, transport) -> {
            NativeLpaClient.EuiccSnapshot s = lpa.readEuicc();
            return new CardInfo(transport.readerName(), transport.atrHex(), s.chip(), s.profiles());
        });
    }

    /** Enables the profile identified by {@code id} (ICCID preferred, else ISD-P AID). */
    public void enable(String reader, String id) throws Exception {
        withCard(reader, (lpa, transport) -> { lpa.enableProfile(id, false); return null; });
    }

    /** Disables the profile {@code id}. */
    public void disable(String reader, String id) throws Exception {
        withCard(reader, (lpa, transport) -> { lpa.disableProfile(id, false); return null; });
    }

    /** Deletes the profile {@code id}, disabling it first when {@code enabledNow} is set. */
    public void delete(String reader, String id, boolean enabledNow) throws Exception {
        withCard(reader, (lpa, transport) -> {
            if (enabledNow) {
                // Disable and delete share one connection; if disabling throws, the delete is not
                // attempted.
                lpa.disableProfile(id, false);
            }
            lpa.deleteProfile(id);
            return null;
        });
    }

    /** Sets the nickname of the profile {@code iccid}. */
    public void setNickname(String reader, String iccid, String nickname) throws Exception {
        withCard(reader, (lpa, transport) -> {
            lpa.setNickname(iccid, nickname);
            return null;
        });
    }

    /** Pulls and processes pending notifications for the card on {@code reader}. */
    public void notifications(String reader, Consumer<String> log) throws Exception {
        withCard(reader, (lpa, transport) -> {
            lpa.processNotifications(log);
            return null;
        });
    }

    /**
     * Deletes <em>every</em> profile on the card, disabling enabled ones first.
     * A failure on one profile is recorded and the rest are still attempted.
     * Afterwards pending notifications are delivered (best-effort).
     */
    public DeleteAllResult deleteAll(String reader, Consumer<String> log) throws Exception {
        return withCard(reader, (lpa, transport) -> {
            // The list is read once up front; deletions follow its order.
            List<ProfileInfo> profiles = lpa.listProfiles();
            if (profiles.isEmpty()) {
                log.accept("No profiles installed — nothing to delete.");
                return new DeleteAllResult(0, 0, List.of());
            }
            List<String> failures = new ArrayList<>();
            int deleted = 0;
            for (ProfileInfo p : profiles) {
                String id = p.identifier(), label = p.displayName() + " (" + shortId(p) + ")";
                try {
                    // If disabling throws, the delete for that profile is skipped and it counts as
                    // a failure.
                    if (p.isEnabled()) { log.accept("Disabling " + label + "…"); lpa.disableProfile(id, false); }
                    log.accept("Deleting " + label + "…");
                    lpa.deleteProfile(id);
                    // Counted only after deleteProfile returns.
                    deleted++;
                    log.accept("Deleted " + label);
                } catch (Exception e) {
                    failures.add(label + ": " + e.getMessage());
                    log.accept("FAILED " + label + ": " + e.getMessage());
                }
            }
            // Deliver the deletion notifications; a failure here doesn't fail the wipe.
            try {
                log.accept("Delivering deletion notifications to operators…");
                // Runs once after every deletion attempt, on the same connection.
                lpa.processNotifications(log);
            } catch (Exception e) {
                log.accept("(notification delivery failed: " + e.getMessage() + ")");
            }
            // total is the number listed at the start, not the number attempted successfully.
            return new DeleteAllResult(profiles.size(), deleted, failures);
        });
    }

    private static String shortId(ProfileInfo p) {
        // Same rule as identifier(): ICCID, else ISD-P AID.
        return p.iccid().isBlank() ? p.isdpAid() : p.iccid();
    }

    /**
     * Downloads a profile from a pasted activation code, then — if
     * {@code enableAfter} and it landed disabled — enables it.
     */
    public DownloadResult download(String reader, String activation, String cc, String imei,
                                   boolean enableAfter, Consumer<String> log) throws Exception {
        // Parsed before connecting, so a malformed activation code throws without touching the
        // card.
        ActivationCode ac = ActivationCodeParser.parse(activation);
        log.accept("SM-DP+: " + ac.smdpAddress());
        log.accept("Matching ID: " + ac.matchingId());
        return withCard(reader, (lpa, transport) -> {
            // Blank cc or imei is passed as null; other values are trimmed.
            ProfileDownload.Result r = lpa.downloadProfile(ac, emptyToNull(cc), emptyToNull(imei), log);
            String enabledId = null;
            if (r.success() && enableAfter) {
                // The last listed profile is taken as the one just added; if it arrived disabled, turn it on.
                List<ProfileInfo> profiles = lpa.listProfiles();
                // Relies on the new profile being listed last; with an empty list nothing is
                // enabled.
                ProfileInfo installed = profiles.isEmpty() ? null : profiles.get(profiles.size() - 1);
                // An already enabled profile is left alone and enabledId stays null.
                if (installed != null && !installed.isEnabled()) {
                    log.accept("Enabling " + installed.identifier() + "…");
                    lpa.enableProfile(installed.identifier(), false);
                    enabledId = installed.identifier();
                    log.accept("Enabled " + installed.identifier());
                }
            }
            // enabledId is non-null only when an enable actually ran.
            return new DownloadResult(r.success(), r.message(), enabledId);
        });
    }

    /** Runs {@code op} against a freshly-connected card, always closing the transport afterwards. */
    private <T> T withCard(String reader, CardOp<T> op) throws Exception {
        // Try-with-resources closes the transport even when op throws; the exception still
        // propagates.
        try (PcscApduTransport transport = PcscApduTransport.connect(reader)) {
            return op.run(new NativeLpaClient(transport), transport);
        }
    }

    private static String emptyToNull(String s) {
        // Null and blank become null; anything else is returned trimmed.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
