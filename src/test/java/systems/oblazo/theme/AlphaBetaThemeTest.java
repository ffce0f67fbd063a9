/*
 * Checks that AlphaBetaTheme.setup and toggle swap the installed look and feel and the HpUI
 * palette together, so HP_BG, statusColor and isHpDark follow the theme. The second test checks
 * HpUI's colour helpers on fixed inputs.
 */
package systems.oblazo.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import systems.oblazo.theme.dark.AlphaBetaDarkLaf;
import systems.oblazo.theme.light.AlphaBetaLightLaf;

class AlphaBetaThemeTest {

    @Test
    void setupAndToggleSwitchLookAndFeelAndPalette() {
        // Starts from light so the toggles below have a known order.
        AlphaBetaTheme.setup(false);
        assertEquals(AlphaBetaLightLaf.NAME, UIManager.getLookAndFeel().getName());
        assertEquals(new Color(0xC2C6CC), HpUI.HP_BG);
        assertFalse(HpUI.isHpDark());

        AlphaBetaTheme.toggle();
        assertTrue(AlphaBetaTheme.isDark());
        assertTrue(HpUI.isHpDark());
        assertEquals(AlphaBetaDarkLaf.NAME, UIManager.getLookAndFeel().getName());
        assertEquals(new Color(0x22252A), HpUI.HP_BG);
        // The dark palette gives ALARM its own colour; the light check below uses WARNING.
        assertEquals(new Color(0xE5524A), HpUI.statusColor(Status.ALARM));

        AlphaBetaTheme.toggle();
        assertEquals(AlphaBetaLightLaf.NAME, UIManager.getLookAndFeel().getName());
        assertEquals(new Color(0xC2C6CC), HpUI.HP_BG);
        assertEquals(new Color(0xB5730A), HpUI.statusColor(Status.WARNING));
    }

    @Test
    void colourMathClampsAndKeepsAlpha() {
        // 100 + (255 − 100) × 0.5 = 177.5 is expected as 178; 255 stays 255, and alpha 40 is kept.
        assertEquals(new Color(178, 255, 128, 40), HpUI.lighten(new Color(100, 255, 1, 40), 0.5f));
        // Each channel is scaled by 0.75: 200 → 150 and 4 → 3, with alpha 7 unchanged.
        assertEquals(new Color(150, 0, 3, 7), HpUI.darken(new Color(200, 0, 4, 7), 0.25f));
        // A negative amount doubles the channels, and the results clamp at 255.
        assertEquals(new Color(255, 255, 255), HpUI.darken(new Color(200, 250, 255), -1f));
        assertEquals(new Color(255, 255, 255), HpUI.lighten(new Color(10, 20, 30), 2f));
        // Only alpha changes: 200 becomes 90.
        assertEquals(new Color(1, 2, 3, 90), HpUI.withAlpha(new Color(1, 2, 3, 200), 90));
    }
}
