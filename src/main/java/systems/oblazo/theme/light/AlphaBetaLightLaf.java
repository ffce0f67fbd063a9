/*
 * Light FlatLaf look-and-feel differing from its parent only by its name.
 */
package systems.oblazo.theme.light;

import com.formdev.flatlaf.FlatLightLaf;

/** Light LookAndFeel installed by {@link systems.oblazo.theme.AlphaBetaTheme}. */
public class AlphaBetaLightLaf extends FlatLightLaf {
    public static final String NAME = "AlphaBeta Light";

    public static boolean setup() {
        // Installs a new instance via FlatLaf's setup and returns whether it succeeded.
        return setup(new AlphaBetaLightLaf());
    }

    @Override public String getName() { return NAME; }
}
