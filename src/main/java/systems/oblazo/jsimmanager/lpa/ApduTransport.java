package systems.oblazo.jsimmanager.lpa;

/**
 * Raw APDU transport to the eUICC. All ES10 commands ride on a logical channel opened through it.
 *
 * <p>Response APDUs come back as hex including the two status bytes (SW1 SW2).
 */
public interface ApduTransport {

    /**
     * Open a logical channel to the given AID.
     *
     * @return the channel number, or a non-positive value if no channel could be opened
     */
    int openChannel(String aidHex) throws Exception;

    /** Close a previously opened channel. */
    void closeChannel(int channel);

    /**
     * Send a COMMAND APDU on {@code channel} and return the response as hex, incl. SW1SW2.
     */
    String transmit(int channel, String commandHex) throws Exception;
}
