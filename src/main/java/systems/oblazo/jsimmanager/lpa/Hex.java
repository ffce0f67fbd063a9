package systems.oblazo.jsimmanager.lpa;

import java.util.Locale;

/** Hex and swapped-BCD helpers; hex is written in upper case. */
public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {}

    /** Upper-case hex of {@code data}; null gives an empty string. */
    public static String encode(byte[] data) {
        if (data == null) return "";
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }

    /** Decodes hex in either case; white space is ignored. */
    public static byte[] decode(String hex) {
        String s = hex == null ? "" : hex.replaceAll("\\s+", "");
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd-length hex string: " + s);
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + s);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Hex of the nibble-swapped BCD encoding of {@code digits}, padded with F to {@code bytes}
     * bytes: "8944" gives "9844FF..." (ICCIDs use 10 bytes, IMEIs 8).
     */
    public static String encodeSwappedBcd(String digits, int bytes) {
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < bytes * 2) padded.append('F');
        if (padded.length() > bytes * 2) {
            throw new IllegalArgumentException("Too many digits for " + bytes + " bytes: " + digits);
        }
        StringBuilder out = new StringBuilder(bytes * 2);
        // Each byte carries its first digit in the low nibble, so the pair is written swapped.
        for (int i = 0; i < padded.length(); i += 2) {
            out.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        return out.toString().toUpperCase(Locale.ROOT);
    }

    /** The digits of a nibble-swapped BCD value, with the F padding dropped. */
    public static String decodeSwappedBcd(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            out.append(DIGITS[b & 0x0F]).append(DIGITS[(b >> 4) & 0x0F]);
        }
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == 'F') end--;
        return out.substring(0, end);
    }
}
