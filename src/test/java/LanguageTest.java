import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void theChosenLanguageIsLoadedAndKept() throws Exception {
        Object midlet = Game.start("Force-Locale", "menu");
        Game.waitForInt("FifaMenu", "menuId", 31, 20000);
        Game.press(Game.DOWN, 2);
        Game.press(Game.LEFT_SOFT); // DEUTSCH
        Game.waitForInt("FifaMenu", "reloadFlag", 0, 3000);
        assertEquals(2, Game.getInt("FifaMenu", "localeIndex"));
        assertEquals(0, Game.getInt("FifaMenu", "menuId"));
        Game.press(Game.FIRE); // PLAY
        Game.press(Game.FIRE); // FRIENDLY: the team pickers read the locale's team file
        Game.waitForInt("FifaMenu", "menuId", 11, 3000);
        assertNotNull(Game.get("FifaMenu", "teamData"));

        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true); // closed
        Game.restart();
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        assertEquals(2, Game.getInt("FifaMenu", "localeIndex"));
        assertEquals(0, Game.getInt("FifaMenu", "menuId"));
    }
}
