package systems.oblazo.theme;

import com.formdev.flatlaf.FlatLaf;

import systems.oblazo.theme.dark.AlphaBetaDarkLaf;
import systems.oblazo.theme.light.AlphaBetaLightLaf;

/**
 * Installs the FlatLaf Look&Feel together with the matching {@link HpUI} palette.
 *
 * <p>The mode is given at startup ({@link #setup(boolean)}) and can be changed later with
 * {@link #setMode} / {@link #toggle}.
 */
public final class AlphaBetaTheme {

    private AlphaBetaTheme() {}

    /**
     * Mirrors HpUI.HP_DARK; every method here sets both together, so toggle flips relative to the
     * last setup or setMode.
     */
    private static boolean dark = false;

    /** True when the dark palette and dark LookAndFeel are installed. */
    public static boolean isDark() {
        return dark;
    }

    /** Install the palette and LookAndFeel for the given mode. Call before constructing views. */
    public static void setup(boolean darkMode) {
        dark = darkMode;
        // The palette is swapped before the LookAndFeel is installed, so both switch in the same
        // call.
        HpUI.setHpTheme(darkMode);
        installLaf(darkMode);
    }

    /** Flip between the dark and light themes and repaint open windows. */
    public static void toggle() {
        setMode(!dark);
    }

    /** Switch to the given mode and repaint open windows. */
    public static void setMode(boolean darkMode) {
        dark = darkMode;
        HpUI.setHpTheme(darkMode);
        installLaf(darkMode);
        // Rebuilds the UI of already-open windows. Setup skips this because it runs before any
        // views exist.
        FlatLaf.updateUI();
    }

    private static void installLaf(boolean darkMode) {
        if (darkMode) {
            AlphaBetaDarkLaf.setup();
        } else {
            AlphaBetaLightLaf.setup();
        }
    }
}
