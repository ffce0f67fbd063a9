package systems.oblazo.jsimmanager.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import systems.oblazo.jsimmanager.lpa.ChipInfo;
import systems.oblazo.jsimmanager.lpa.ProfileInfo;
import systems.oblazo.stubs.EuiccStandIn;

/** The card jobs through LpaService, over real PC/SC, against the eUICC stand-in in vpcd. */
class LpaServiceTest {

    static final String READER = "Virtual PCD 00 00";
    static final String EMPTY_READER = "Virtual PCD 00 01";
    static final String WORK = "89882390000000000017";
    static final String TRAVEL = "8988239000000000025";

    final LpaService lpa = new LpaService();
    final List<String> log = new ArrayList<>();
    EuiccStandIn card;

    /** A freshly inserted card for every test. */
    @BeforeEach
    void insertCard() throws Exception {
        card = EuiccStandIn.insert("localhost:8443", EuiccStandIn.VPCD_PORT);
        assertTrue(reader().waitForCardPresent(10_000), "the stand-in card was not seen in " + READER);
    }

    @AfterEach
    void removeCard() throws Exception {
        card.close();
        assertTrue(reader().waitForCardAbsent(10_000));
    }

    static CardTerminal reader() {
        return TerminalFactory.getDefault().terminals().getTerminal(READER);
    }

    List<ProfileInfo> profiles() throws Exception {
        return lpa.snapshot(READER).profiles();
    }

    static ProfileInfo byId(List<ProfileInfo> profiles, String id) {
        return profiles.stream().filter(p -> p.identifier().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void listsBothVirtualReadersWithTheCardInTheFirst() {
        List<LpaService.ReaderInfo> readers = lpa.listReaders();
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
        assertEquals("2.3.1", chip.profileVersion());
        assertEquals("2.2.0", chip.svn());
        assertEquals("4.1.0", chip.firmwareVersion());
        assertEquals("localhost:8443", chip.defaultDpAddress());
        assertEquals("lpa.ds.example.test", chip.rootDsAddress());
        assertEquals("8 app slots · 250,000 bytes free · 4,096 bytes RAM", chip.resourceSummary());
        assertEquals("additionalProfile, crlSupport, testProfileSupport", chip.capabilitySummary());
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
    void enableSwitchesTheActiveProfile() throws Exception {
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
        assertTrue(result.allDeleted(), result.toString());
        assertEquals(2, result.total());
        assertTrue(profiles().isEmpty());
        assertTrue(log.contains("Disabling Work (" + WORK + ")…"), log.toString());
    }

    @Test
    void failuresCarryTheirReason() {
        assertEquals("No card inserted in " + EMPTY_READER,
                assertThrows(Exception.class, () -> lpa.snapshot(EMPTY_READER)).getMessage());
        assertEquals("No reader matches \"no such reader\".",
                assertThrows(Exception.class, () -> lpa.snapshot("no such reader")).getMessage());
        assertEquals("Delete failed: profileNotInDisabledState (2)",
                assertThrows(Exception.class, () -> lpa.delete(READER, WORK, false)).getMessage());
    }
}
