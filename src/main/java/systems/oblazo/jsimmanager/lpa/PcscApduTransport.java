package systems.oblazo.jsimmanager.lpa;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * {@link ApduTransport} backed by a PC/SC smart-card reader (javax.smartcardio,
 * built in to the JDK).
 *
 * <p>Logical channels are opened with a MANAGE CHANNEL open (via
 * {@link Card#openLogicalChannel()}) and a SELECT of the target AID, so ISD-R is
 * reached on a fresh channel without disturbing the card's default selection.
 */
public final class PcscApduTransport implements ApduTransport, AutoCloseable {

    private final Card card;
    private final String readerName;
    /**
     * Holds only the channels opened by openChannel, keyed by channel number. Entries are removed
     * on closeChannel and cleared on close.
     */
    private final Map<Integer, CardChannel> channels = new HashMap<>();

    private PcscApduTransport(Card card, String readerName) {
        this.card = card;
        this.readerName = readerName;
    }

    /**
     * Connects to the first PC/SC reader that has a card present whose name
     * contains {@code readerNameFilter} (case-insensitive). A null filter
     * matches any reader.
     */
    public static PcscApduTransport connect(String readerNameFilter) throws Exception {
        List<CardTerminal> terminals;
        try {
            terminals = TerminalFactory.getDefault().terminals().list();
        } catch (CardException e) {
            throw new LpacException("PC/SC unavailable (is the Smart Card service running?): " + e.getMessage());
        }
        if (terminals.isEmpty()) throw new LpacException("No PC/SC smart-card readers found.");

        // The first matching reader that has a card wins. Failing that, the first matching reader
        // without a card is remembered so the error can name it.
        CardTerminal chosen = null;
        for (CardTerminal t : terminals) {
            if (readerNameFilter != null) {
                if (!t.getName().toLowerCase(Locale.ROOT).contains(readerNameFilter.toLowerCase(Locale.ROOT))) continue;
            }
            if (t.isCardPresent()) { chosen = t; break; }
            if (chosen == null) chosen = t;                 // remember first match without a card
        }
        // With a null filter this cannot fire, because the list is non-empty; it reports only a
        // filter that matched nothing.
        if (chosen == null) throw new LpacException("No reader matches \"" + readerNameFilter + "\".");
        if (!chosen.isCardPresent()) throw new LpacException("No card inserted in " + chosen.getName());

        // "*" lets PC/SC pick whichever protocol the card supports.
        return new PcscApduTransport(chosen.connect("*"), chosen.getName());
    }

    /** Name of the selected reader. */
    public String readerName() { return readerName; }

    /** ATR of the inserted card, as hex. */
    public String atrHex() { return Hex.encode(card.getATR().getBytes()); }

    @Override
    public int openChannel(String aidHex) throws Exception {
        CardChannel ch = card.openLogicalChannel();
        // SELECT by AID (P1=04) on the new channel. If this throws, the channel is not yet in the
        // map, so it is closed here.
        ResponseAPDU select;
        try {
            select = ch.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, Hex.decode(aidHex)));
        } catch (Exception e) {
            closeQuietly(ch);
            throw e;
        }
        int sw = select.getSW();
        // 0x9000 = OK; 0x61xx = OK with more data still available.
        if (sw != 0x9000 && (sw >> 8) != 0x61) {
            closeQuietly(ch);
            throw new LpacException(String.format("SELECT %s failed, SW=%04X", aidHex, sw));
        }
        channels.put(ch.getChannelNumber(), ch);
        return ch.getChannelNumber();
    }

    @Override
    public String transmit(int channel, String apduHex) throws Exception {
        CardChannel ch = channels.get(channel);
        if (ch == null) throw new LpacException("Logical channel " + channel + " is not open");
        ResponseAPDU r = ch.transmit(new CommandAPDU(Hex.decode(apduHex)));
        // The status word stays appended, so callers must strip the last two bytes themselves.
        return Hex.encode(r.getBytes());   // data || SW1 SW2
    }

    @Override
    public void closeChannel(int channel) {
        CardChannel ch = channels.remove(channel);
        if (ch != null) closeQuietly(ch);
    }

    @Override
    public void close() {
        // Remaining channels are closed before the disconnect. disconnect(false) leaves the card
        // unreset.
        for (CardChannel ch : channels.values()) closeQuietly(ch);
        channels.clear();
        try { card.disconnect(false); } catch (CardException e) { /* already gone */ }
    }

    private static void closeQuietly(CardChannel ch) {
        try { ch.close(); } catch (CardException e) { /* channel already closed */ }
    }
}
