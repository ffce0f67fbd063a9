package systems.oblazo.jsimmanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import systems.oblazo.jsimmanager.lpa.ChipInfo;
import systems.oblazo.jsimmanager.lpa.NativeLpaClient;
import systems.oblazo.jsimmanager.lpa.PcscApduTransport;
import systems.oblazo.jsimmanager.lpa.ProfileInfo;
import systems.oblazo.stubs.EuiccStandIn;
import systems.oblazo.stubs.SmdpStandIn;

/**
 * The card jobs through LpaService, over real PC/SC, against the eUICC stand-in in vpcd, and the
 * downloads and notifications against the SM-DP+ stand-in over HTTPS.
 */
class LpaServiceTest {

    static final String READER = "Virtual PCD 00 00";
    /**
     * A second virtual reader that never holds a card here.
     */
    static final String EMPTY_READER = "Virtual PCD 00 01";
    static final String WORK = "89882390000000000017";
    /**
     * Only 19 digits, so its swapped-BCD form is padded to 10 bytes.
     */
    static final String TRAVEL = "8988239000000000025";

    /**
     * Shared by all tests; request counts include traffic from earlier tests.
     */
    static SmdpStandIn smdp;

    final LpaService lpa = new LpaService();
    /**
     * Collects the progress lines that deleteAll, download and notifications pass to log::add.
     */
    final List<String> log = new ArrayList<>();
    EuiccStandIn card;

    @BeforeAll
    static void startSmdp() throws Exception {
        // The paths are relative, so the tests must run from the directory that holds stubs/.
        smdp = SmdpStandIn.start(0, Path.of("stubs/tls/smdp.p12"), "changeit", Path.of("stubs/smdp-profiles.csv"));
    }

    @AfterAll
    static void stopSmdp() {
        smdp.close();
    }

    /** A freshly inserted card for every test. */
    @BeforeEach
    void insertCard() throws Exception {
        card = EuiccStandIn.insert(smdp.address(), EuiccStandIn.VPCD_PORT);
        // waitForCardPresent returns false on timeout, which turns a card that never reaches vpcd
        // into a failure after 10 seconds.
        assertTrue(reader().waitForCardPresent(10_000), "the stand-in card was not seen in " + READER);
    }

    @AfterEach
    void removeCard() throws Exception {
        card.close();
        // Waiting for removal keeps the next test's insert from overlapping this card.
        assertTrue(reader().waitForCardAbsent(10_000));
    }

    static CardTerminal reader() {
        // getTerminal gives null when no reader has this name.
        return TerminalFactory.getDefault().terminals().getTerminal(READER);
    }

    List<ProfileInfo> profiles() throws Exception {
        return lpa.snapshot(READER).profiles();
    }

    static ProfileInfo byId(List<ProfileInfo> profiles, String id) {
        // Throws NoSuchElementException when the profile is absent, which fails the test.
        return profiles.stream().filter(p -> p.identifier().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void listsBothVirtualReadersWithTheCardInTheFirst() {
        List<LpaService.ReaderInfo> readers = lpa.listReaders();
        // ReaderInfo equality covers both the name and the card-present flag.
        assertTrue(readers.contains(new LpaService.ReaderInfo(READER, true)), readers.toString());
        assertTrue(readers.contains(new LpaService.ReaderInfo(EMPTY_READER, false)), readers.toString());
    }

    @Test
    void snapshotReadsTheChipAndItsProfiles() throws Exception {
        LpaService.CardInfo info = lpa.snapshot(READER);
        assertEquals(READER, info.readerName());
        assertEquals("3B80800101", info.atr());
        ChipInfo chip = info.chip();
        assertEquals("89049032123451234512345678901235", chip.eid());
        // The card sends these versions as three bytes each, for example 02 03 01 for 2.3.1.
        assertEquals("2.3.1", chip.profileVersion());
        assertEquals("2.2.0", chip.svn());
        assertEquals("4.1.0", chip.firmwareVersion());
        assertEquals(smdp.address(), chip.defaultDpAddress());
        assertEquals("lpa.ds.example.test", chip.rootDsAddress());
        // The card's resource bytes 08, 03D090 and 1000 are 8, 250,000 and 4,096 in decimal.
        assertEquals("8 app slots · 250,000 bytes free · 4,096 bytes RAM", chip.resourceSummary());
        assertEquals("additionalProfile, crlSupport, testProfileSupport", chip.capabilitySummary());
        // Profiles keep the card's storage order.
        assertEquals(List.of(WORK, TRAVEL), info.profiles().stream().map(ProfileInfo::identifier).toList());
        ProfileInfo work = info.profiles().get(0);
        assertEquals("Work", work.displayName());
        assertEquals("Active", work.stateLabel());
        assertEquals("Stand-in Telecom", work.serviceProviderName());
        assertEquals("operational", work.profileClass());
        assertEquals("Travel Data", info.profiles().get(1).displayName());
        assertEquals("Stored", info.profiles().get(1).stateLabel());
    }

    @Test
    void nativeClientReadsTheEidAndProfilesOverPcsc() throws Exception {
        // Drives the lower-level client straight over PC/SC, bypassing LpaService;
        // try-with-resources closes the channel.
        try (PcscApduTransport transport = PcscApduTransport.connect(READER)) {
            NativeLpaClient client = new NativeLpaClient(transport);
            assertEquals("89049032123451234512345678901235", client.getEid());
            assertEquals(List.of(WORK, TRAVEL), client.listProfiles().stream().map(ProfileInfo::identifier).toList());
        }
    }

    @Test
    void enableSwitchesTheActiveProfile() throws Exception {
        // The card turns off the other enabled profile when one is enabled, so WORK ends up
        // Stored.
        lpa.enable(READER, TRAVEL);
        List<ProfileInfo> after = profiles();
        assertTrue(byId(after, TRAVEL).isEnabled());
        assertEquals("Stored", byId(after, WORK).stateLabel());
    }

    @Test
    void disableLeavesNoProfileActive() throws Exception {
        lpa.disable(READER, WORK);
        assertTrue(profiles().stream().noneMatch(ProfileInfo::isEnabled));
    }

    @Test
    void deleteDisablesTheEnabledProfileFirst() throws Exception {
        // With true, WORK is disabled before the delete; the card refuses to delete an enabled
        // profile.
        lpa.delete(READER, WORK, true);
        assertEquals(List.of(TRAVEL), profiles().stream().map(ProfileInfo::identifier).toList());
    }

    @Test
    void setNicknameShowsInTheDisplayName() throws Exception {
        lpa.setNickname(READER, TRAVEL, "Holiday");
        assertEquals("Holiday", byId(profiles(), TRAVEL).displayName());
    }

    @Test
    void deleteAllRemovesEveryProfile() throws Exception {
        LpaService.DeleteAllResult result = lpa.deleteAll(READER, log::add);
        // The message uses result.toString() to show the counts when the check fails.
        assertTrue(result.allDeleted(), result.toString());
        assertEquals(2, result.total());
        assertTrue(profiles().isEmpty());
        // The log line names the profile by display name and ICCID and ends with an ellipsis.
        assertTrue(log.contains("Disabling Work (" + WORK + ")…"), log.toString());
    }

    @Test
    void failuresCarryTheirReason() {
        assertEquals("No card inserted in " + EMPTY_READER,
                assertThrows(Exception.class, () -> lpa.snapshot(EMPTY_READER)).getMessage());
        assertEquals("No reader matches \"no such reader\".",
                assertThrows(Exception.class, () -> lpa.snapshot("no such reader")).getMessage());
        // With false, the card answers code 2 for the still-enabled WORK, and that code appears in
        // the message.
        assertEquals("Delete failed: profileNotInDisabledState (2)",
                assertThrows(Exception.class, () -> lpa.delete(READER, WORK, false)).getMessage());
    }

    String activation(String matchingId) {
        // Activation code format: LPA:1, the SM-DP+ address and the matching ID, separated by '$'.
        return "LPA:1$" + smdp.address() + "$" + matchingId;
    }

    @Test
    void downloadInstallsAndEnablesTheProfile() throws Exception {
        // This passes an empty confirmation code and an IMEI and asks for the profile to be
        // enabled after install.
        LpaService.DownloadResult result = lpa.download(READER, activation("DEMO-DATA"), "", "356938035643809",
                true, log::add);
        assertTrue(result.success());
        assertEquals("Installed: Demo Data", result.message());
        assertEquals("8988239000000000033", result.enabledId());
        List<ProfileInfo> after = profiles();
        assertEquals(3, after.size());
        assertEquals("Active", byId(after, "8988239000000000033").stateLabel());
        assertEquals("Stored", byId(after, WORK).stateLabel());
        // The install notification is delivered during the download itself.
        assertTrue(smdp.requests().contains("handleNotification install 8988239000000000033"), smdp.requests().toString());
        // The device TAC is the IMEI's first eight digits, sent as they read.
        assertTrue(smdp.requests().stream().anyMatch(r -> r.endsWith("DEMO-DATA TAC 35693803")), smdp.requests().toString());
    }

    @Test
    void refusedDownloadsCancelTheSession() throws Exception {
        Exception unknown = assertThrows(Exception.class,
                () -> lpa.download(READER, activation("NO-SUCH-ID"), null, null, false, log::add));
        assertTrue(unknown.getMessage().contains("8.2.6/3.8 Unknown matching id"), unknown.getMessage());
        // The card's session must be closed after a refusal, or the next download would find it
        // still open.
        assertFalse(card.inSession());

        Exception noCode = assertThrows(Exception.class,
                () -> lpa.download(READER, activation("DEMO-CC"), " ", null, false, log::add));
        assertEquals("This profile requires a confirmation code.", noCode.getMessage());
        assertFalse(card.inSession());
        long cancelled = smdp.requests().stream().filter(r -> r.startsWith("cancelSession ")).count();
        // One cancelSession per refusal so far: unknown matching ID and missing code.
        assertEquals(2, cancelled, smdp.requests().toString());

        Exception wrongCode = assertThrows(Exception.class,
                () -> lpa.download(READER, activation("DEMO-CC"), "1111", null, false, log::add));
        assertTrue(wrongCode.getMessage().contains("8.2.7/3.8 Confirmation code refused"), wrongCode.getMessage());
        // A refused code installs nothing, so the card still holds its two profiles.
        assertEquals(2, profiles().size());

        LpaService.DownloadResult right = lpa.download(READER, activation("DEMO-CC"), "4321", null, false, log::add);
        assertEquals("Installed: Protected Plan", right.message());
        // Without enable the new profile stays Stored.
        assertEquals("Stored", byId(profiles(), "89882390000000000041").stateLabel());
    }

    @Test
    void notificationsReachTheSmdpAndLeaveTheCard() throws Exception {
        // TRAVEL is already disabled, so the delete queues only its delete notification.
        lpa.delete(READER, TRAVEL, false);
        lpa.notifications(READER, log::add);
        List<String> delivered = smdp.requests();
        assertTrue(delivered.contains("handleNotification delete " + TRAVEL), delivered.toString());
        lpa.notifications(READER, log::add);
        // A second run finds no pending notifications, so the SM-DP+ sees no new requests.
        assertEquals(delivered.size(), smdp.requests().size(), "the card still listed notifications");
    }
}
