/*
 * Checks ActivationCodeParser: the accepted activation-code forms, the exact message each bad
 * input raises, and the tryParse and fromManualFields helpers.
 */
package systems.oblazo.jsimmanager.lpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ActivationCodeParserTest {

    @Test
    void parsesTheThreeForms() {
        ActivationCode expected = new ActivationCode("smdp.example.com", "ABC-123");
        // Spaces around the input are trimmed, a lower-case "lpa:" prefix is accepted and a fourth
        // field is dropped; without the prefix a leading "1$" or a bare address$id pair gives the
        // same result.
        assertEquals(expected, ActivationCodeParser.parse("  lpa:1$smdp.example.com$ABC-123$extra "));
        assertEquals(expected, ActivationCodeParser.parse("1$smdp.example.com$ABC-123"));
        assertEquals(expected, ActivationCodeParser.parse("smdp.example.com$ABC-123"));
        // An empty matching id after the final "$" is kept as an empty string rather than
        // rejected.
        assertEquals(new ActivationCode("host", ""), ActivationCodeParser.parse("1$host$"));
    }

    @Test
    void rejectsBadInput() {
        assertMessage("Only LPA:1 activation strings are supported.", "LPA:2$host$ABC");
        // With the LPA: prefix a missing field gives the version message, while the same input
        // without the prefix gives the missing-fields message.
        assertMessage("Only LPA:1 activation strings are supported.", "LPA:1$host");
        assertMessage("Activation data is missing fields.", "1$host");
        assertMessage("Expected an LPA QR string or SM-DP+$matching-id data.", "just-a-host");
        assertMessage("Activation code is empty.", "   ");
        assertMessage("Activation code is empty.", null);
    }

    @Test
    void tryParseWrapsFailures() {
        // tryParse turns both a null input and an unsupported version into an empty Optional
        // instead of an exception.
        assertEquals(Optional.empty(), ActivationCodeParser.tryParse(null));
        assertEquals(Optional.empty(), ActivationCodeParser.tryParse("LPA:9$x$y"));
        assertTrue(ActivationCodeParser.tryParse("LPA:1$x$y").isPresent());
        assertEquals(new ActivationCode("h", "m"), ActivationCodeParser.fromManualFields("h", "m"));
    }

    private static void assertMessage(String message, String input) {
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> ActivationCodeParser.parse(input)).getMessage());
    }
}
