/*
 * Two cold starts with a forced locale: an unknown one ends on the language menu (31), while a
 * known one plays the logos and opens the main menu with that locale selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToTheLanguageMenuWhenNoLocaleIsKnown() throws Exception {
        Game.start("Force-Locale", "menu");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.waitForInt("FifaMenu", "menuId", 31, 5000);
    }

    @Test
    public void aKnownLocaleOpensTheMainMenuAfterTheLogos() throws Exception {
        Game.start("Force-Locale", "de");
        Game.waitForInt("AppMidlet", "matchPhase", 2, 10000); // the third logo
        // gameState is still 0 during the third logo, so the menu opens only after the logos.
        assertEquals(0, Game.getInt("AppMidlet", "gameState"));
        Game.waitForInt("AppMidlet", "gameState", 2, 10000);
        assertEquals(2, Game.getInt("FifaMenu", "localeIndex"));
        assertEquals(0, Game.getInt("FifaMenu", "menuId"));
    }
}
