import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    /** Presses a key once the menu has finished repainting, so no frame drops it. */
    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Game.waitForInt("FifaMenu", "dirtyCounter", 0, 3000);
            Game.press(key);
        }
    }

    private static boolean firstToggled() throws Exception {
        press(Game.UP, 2);
        press(Game.LEFT, 1);
        press(Game.RIGHT, 1);
        press(Game.DOWN, 1);
        press(Game.UP, 1);
        return ((boolean[]) Game.get("FifaMenu", "toggled"))[0];
    }

    @Test
    public void keySequencesOnThePauseMenuToggleTheirOption() throws Exception {
        Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        press(Game.FIRE, 5); // PLAY, FRIENDLY, teams, side, PLAY MATCH
        press(Game.LEFT_SOFT, 1); // KICK OFF
        Game.waitForInt("AppMidlet", "gameState", 5, 20000);
        Game.waitForInt("AppMidlet", "gameState2", 2, 5000);
        Game.hold(Game.FIRE, 300);
        Game.waitForInt("AppMidlet", "gameState2", 4096, 5000);
        Game.hold(Game.LEFT_SOFT, 300); // pause
        Game.waitForInt("AppMidlet", "gameState", 3, 10000);
        assertEquals(21, Game.getInt("FifaMenu", "menuId"));

        assertTrue(firstToggled());
        assertEquals(10, Game.getInt("AppMidlet", "tickLength"));
        assertFalse(firstToggled());
        assertEquals(3332, Game.getInt("AppMidlet", "tickLength"));
    }
}
