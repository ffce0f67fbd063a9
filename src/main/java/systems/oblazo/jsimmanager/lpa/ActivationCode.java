package systems.oblazo.jsimmanager.lpa;

/**
 * Decoded activation data: the SM-DP+ address and the matching id (may be blank, in which case
 * {@link ProfileDownload} omits it).
 */
public record ActivationCode(String smdpAddress, String matchingId) {}
