/*
 * Turns SM-DP+ activation text into an ActivationCode. parse trims the input and splits it on '$'
 * in one of three ways, and tryParse turns any IllegalArgumentException from it into an empty
 * Optional.
 */
package systems.oblazo.jsimmanager.lpa;

import java.util.Locale;
import java.util.Optional;

/**
 * Parses SM-DP+ activation data: plain-text {@code "1$SMDP+$matchingId"} or {@code "SMDP+$matchingId"},
 * or the GSMA QR prefix {@code "LPA:1$SMDP+$matchingId"}.
 */
public final class ActivationCodeParser {

    private ActivationCodeParser() {}

    /**
     * Only IllegalArgumentException becomes empty; exceptions of any other type still propagate.
     */
    public static Optional<ActivationCode> tryParse(String input) {
        try {
            return Optional.of(parse(input));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    public static ActivationCode parse(String input) {
        // A null input becomes empty here, so null and whitespace-only input both fail with the
        // empty-code error.
        String value = Optional.ofNullable(input).orElse("").trim();
        if (value.isBlank()) {
            throw new IllegalArgumentException("Activation code is empty.");
        }
        // The prefix check ignores case, so 'lpa:1$...' is accepted as well.
        if (value.toUpperCase(Locale.ROOT).startsWith("LPA:")) {
            return parseLpa(value);
        }
        // A split limit of -1 keeps trailing empty fields: '1$host$' yields [1, host, ''], so the
        // matching id comes back empty instead of missing.
        if (value.startsWith("1$")) {
            return parseParts(value.split("\\$", -1), 1);
        }
        if (value.contains("$")) {
            return parseParts(value.split("\\$", -1), 0);
        }
        throw new IllegalArgumentException("Expected an LPA QR string or SM-DP+$matching-id data.");
    }

    public static ActivationCode fromManualFields(String smdpAddress, String matchingId) {
        return new ActivationCode(smdpAddress, matchingId);
    }

    private static ActivationCode parseLpa(String value) {
        String[] parts = value.split("\\$", -1);
        // Fields after the matching id are ignored, so 'LPA:1$host$id$x' still gives host and id.
        if (parts.length < 3 || !"LPA:1".equalsIgnoreCase(parts[0])) {
            throw new IllegalArgumentException("Only LPA:1 activation strings are supported.");
        }
        return new ActivationCode(parts[1], parts[2]);
    }

    private static ActivationCode parseParts(String[] parts, int offset) {
        // Offset 1 needs three parts and offset 0 needs two.
        if (parts.length < offset + 2) {
            throw new IllegalArgumentException("Activation data is missing fields.");
        }
        return new ActivationCode(parts[offset], parts[offset + 1]);
    }
}
