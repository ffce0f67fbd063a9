/*
 * Dark FlatLaf look-and-feel differing from its parent only by its name.
 */
package systems.oblazo.theme.dark;

import com.formdev.flatlaf.FlatDarkLaf;

/** Dark LookAndFeel installed by {@link systems.oblazo.theme.AlphaBetaTheme}. */
public class AlphaBetaDarkLaf extends FlatDarkLaf {
    public static final String NAME = "AlphaBeta Dark";

    public static boolean setup() {
        // Installs a new instance via FlatLaf's setup and returns whether it succeeded.
        return setup(new AlphaBetaDarkLaf());
    }

    @Override public String getName() { return NAME; }
}
