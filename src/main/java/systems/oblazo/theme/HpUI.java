package systems.oblazo.theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;
import java.util.List;

/**
 * HP Ultra colour + type tokens plus shared Java 2D painting helpers (status LED, font family
 * fallback, colour math). The light palette is the default; {@link #setHpTheme} swaps the
 * reassignable palette fields, including the accent colours, for the dark variant.
 */
public final class HpUI {
    private HpUI() {}

    /** True while the dark palette is active. */
    public static boolean HP_DARK = false;

    // Document surfaces.
    public static Color HP_BG           = new Color(0xC2C6CC);
    public static Color HP_TILE         = new Color(0xCDD1D6);
    public static Color HP_BORDER       = new Color(0x8E94A0);

    // Text.
    public static Color HP_TEXT           = new Color(0x20262C);
    public static Color HP_TEXT_SECONDARY = new Color(0x3E454C);
    public static Color HP_TEXT_MUTED     = new Color(0x565D66);
    public static Color HP_TEXT_FAINT     = new Color(0x9AA0A8);

    // Analog track fill.
    public static Color HP_TRACK        = new Color(0xAEB4BC);

    // State signalling.
    public static Color HP_NORMAL          = new Color(0x4F565E);
    public static Color HP_NORMAL_BAND     = new Color(0x969CA5);
    public static Color HP_WARN            = new Color(0xB5730A);
    public static Color HP_ALARM           = new Color(0xC1352B);
    public static Color HP_ROW             = new Color(0xD8DBE0);
    public static Color HP_ROW_WARN        = new Color(0xE7D4AE);
    public static Color HP_ROW_ALARM       = new Color(0xECCFC9);

    // Segmented pager.
    public static Color HP_SEG_TRACK     = new Color(0xD7DBE0);
    public static Color HP_SEG_THUMB     = new Color(0x3E454C);
    public static Color HP_SEG_SELTEXT   = new Color(0xECEEF0);

    // E-stop yellow/red (fixed colours, not changed by the theme).
    public static final Color HP_ESTOP_YELLOW = new Color(0xEAB308);
    public static final Color HP_ESTOP_RED    = new Color(0xC1121F);

    // Standard metrics.
    public static final float SEG_H     = 50f;  // segmented-control height
    public static final float SEG_W     = 48f;

    // Accent colours. Reassigned for dark mode.
    public static Color ACCENT        = new Color(0x2C5E96);
    public static Color ACCENT_VIOLET = new Color(0x5E3D82);
    public static Color ACCENT_AMBER  = new Color(0x9A4F0F);
    public static Color ACCENT_TEAL   = new Color(0x0C5F58);

    /** True while the dark palette is active. */
    public static boolean isHpDark() { return HP_DARK; }

    /**
     * Install the dark or light palette into the reassignable token fields, accent colours
     * included.
     */
    public static void setHpTheme(boolean dark) {
        // Each field gets a new Color object. A Color captured earlier keeps the old palette, so
        // read the fields at paint time.
        HP_DARK = dark;
        if (dark) {
            HP_BG           = new Color(0x22252A);
            HP_TILE         = new Color(0x2D313A);
            HP_BORDER       = new Color(0x454B55);
            HP_TEXT           = new Color(0xE4E7EC);
            HP_TEXT_SECONDARY = new Color(0xAEB5BF);
            HP_TEXT_MUTED     = new Color(0x7C838E);
            HP_TEXT_FAINT     = new Color(0x525860);
            HP_TRACK        = new Color(0x3B414A);
            HP_NORMAL       = new Color(0x9AA1AB);
            HP_NORMAL_BAND  = new Color(0x565D67);
            HP_WARN         = new Color(0xE2982E);
            HP_ALARM        = new Color(0xE5524A);
            HP_ROW          = new Color(0x353A43);
            HP_ROW_WARN     = new Color(0x4A3C24);
            HP_ROW_ALARM    = new Color(0x482E2C);
            HP_SEG_TRACK    = new Color(0x3E4450);
            HP_SEG_THUMB    = new Color(0x5C636E);
            HP_SEG_SELTEXT  = new Color(0xF0F2F5);
            ACCENT        = new Color(0x3F72AF);
            ACCENT_VIOLET = new Color(0x8159A8);
            ACCENT_AMBER  = new Color(0xC76A1A);
            ACCENT_TEAL   = new Color(0x2DBFAD);
        } else {
            // Same values as the field initialisers. Keep both in sync so setHpTheme(false)
            // restores the startup palette.
            HP_BG           = new Color(0xC2C6CC);
            HP_TILE         = new Color(0xCDD1D6);
            HP_BORDER       = new Color(0x8E94A0);
            HP_TEXT           = new Color(0x20262C);
            HP_TEXT_SECONDARY = new Color(0x3E454C);
            HP_TEXT_MUTED     = new Color(0x565D66);
            HP_TEXT_FAINT     = new Color(0x9AA0A8);
            HP_TRACK        = new Color(0xAEB4BC);
            HP_NORMAL       = new Color(0x4F565E);
            HP_NORMAL_BAND  = new Color(0x969CA5);
            HP_WARN         = new Color(0xB5730A);
            HP_ALARM        = new Color(0xC1352B);
            HP_ROW          = new Color(0xD8DBE0);
            HP_ROW_WARN     = new Color(0xE7D4AE);
            HP_ROW_ALARM    = new Color(0xECCFC9);
            HP_SEG_TRACK    = new Color(0xD7DBE0);
            HP_SEG_THUMB    = new Color(0x3E454C);
            HP_SEG_SELTEXT  = new Color(0xECEEF0);
            ACCENT        = new Color(0x2C5E96);
            ACCENT_VIOLET = new Color(0x5E3D82);
            ACCENT_AMBER  = new Color(0x9A4F0F);
            ACCENT_TEAL   = new Color(0x0C5F58);
        }
    }

    // --- Type ----------------------------------------------------------------

    // Prefer the system SF family and fall back to Segoe UI -> Inter -> Roboto, then SansSerif.
    private static final String FAMILY = pickFamily(
        "SF Pro Display", "SF Pro Text", "Helvetica Neue",
        "Segoe UI Variable Display", "Segoe UI", "Inter", "Roboto");

    /**
     * FAMILY is chosen once, when the class loads. The Font constructor takes an integer size, so
     * it is rounded and then refined with deriveFont. For example, 13.5 builds at 14 and is then
     * derived to 13.5.
     */
    public static Font font(int style, float size) {
        return new Font(FAMILY, style, Math.round(size)).deriveFont(size);
    }

    /** `color` with its alpha replaced by `alpha`, for translucent fills and shadows. */
    public static Color withAlpha(Color c, int alpha) {
        // Alpha must lie in 0..255 or the Color constructor throws. The alpha of c is discarded.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    // --- State signalling ----------------------------------------------------

    /** Palette colour for the given status. */
    public static Color statusColor(Status s) {
        // This switch expression has no default. A new Status constant will not compile until it
        // is handled here, and a null status throws NullPointerException.
        return switch (s) {
            case NORMAL  -> HP_NORMAL;
            case WARNING -> HP_WARN;
            case ALARM   -> HP_ALARM;
        };
    }

    /** Status-LED dot of diameter `d` with a subtle ring, centred at (cx, cy). */
    public static void paintStatusLed(Graphics2D g2, float cx, float cy, float d, Status s) {
        g2.setColor(statusColor(s));
        // The bounds start at the centre minus the radius. For example, cx = 10 and d = 8 give x =
        // 6.
        g2.fill(new Ellipse2D.Float(cx - d / 2f, cy - d / 2f, d, d));
        g2.setStroke(new BasicStroke(1f));
        // The ring is drawn in HP_TEXT at alpha 90 of 255, so its contrast follows the active
        // palette.
        g2.setColor(withAlpha(HP_TEXT, 90));
        g2.draw(new Ellipse2D.Float(cx - d / 2f, cy - d / 2f, d, d));
    }

    // --- Math ----------------------------------------------------------------

    /** Push toward white by `amount` in 0..1; alpha preserved. */
    public static Color lighten(Color c, float amount) {
        // Each channel moves that fraction of its distance to 255. For example, red 100 with
        // amount 0.5 gives 100 + 155 × 0.5 = 177.5, which rounds to 178.
        int r = clamp(Math.round(c.getRed()   + (255 - c.getRed())   * amount));
        int g = clamp(Math.round(c.getGreen() + (255 - c.getGreen()) * amount));
        int b = clamp(Math.round(c.getBlue()  + (255 - c.getBlue())  * amount));
        return new Color(r, g, b, c.getAlpha());
    }

    /** Scale toward black by `amount` in 0..1; alpha preserved. */
    public static Color darken(Color c, float amount) {
        // Each channel is scaled by (1 - amount). For example, 200 with amount 0.25 gives 150. A
        // negative amount brightens instead, capped at 255.
        int r = clamp(Math.round(c.getRed()   * (1 - amount)));
        int g = clamp(Math.round(c.getGreen() * (1 - amount)));
        int b = clamp(Math.round(c.getBlue()  * (1 - amount)));
        return new Color(r, g, b, c.getAlpha());
    }

    /**
     * Keeps out-of-range amounts from making the Color constructor throw.
     */
    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    private static String pickFamily(String... preferred) {
        List<String> available = Arrays.asList(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // The first installed family in argument order wins. SansSerif is a logical font that Java
        // always provides.
        for (String f : preferred) if (available.contains(f)) return f;
        return "SansSerif";
    }
}
