import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    /** Presses a key once the menu has finished repainting, so no frame drops it. */
    private static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Game.waitForInt("FifaMenu", "dirtyCounter", 0, 3000);
            Game.press(key);
        }
    }

    private static void openOptionsAndChangeAll() throws Exception {
        press(Game.DOWN, 1);
        press(Game.FIRE, 1);
        Game.waitForInt("FifaMenu", "menuId", 4, 3000);
        press(Game.RIGHT, 1); // sound off
        for (int i = 0; i < 4; i++) { // vibration off, skill normal, length long, language fr
            press(Game.DOWN, 1);
            press(Game.RIGHT, 1);
        }
    }

    private static int[] settings() throws Exception {
        return new int[] {Game.getInt("FifaMenu", "soundOn"), Game.getInt("FifaMenu", "vibrationOn"),
            Game.getInt("FifaMenu", "skillLevel"), Game.getInt("FifaMenu", "difficulty"),
            Game.getInt("FifaMenu", "localeIndex")};
    }

    @Test
    public void backRestoresAndOkSavesTheOptions() throws Exception {
        Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        openOptionsAndChangeAll();
        assertEquals(1, Game.getInt("FifaMenu", "localeIndex"));
        press(Game.RIGHT_SOFT, 1); // BACK
        Game.waitForInt("FifaMenu", "menuId", 0, 3000);
        assertArrayEquals(new int[] {1, 1, 0, 1, 0}, settings());

        openOptionsAndChangeAll();
        press(Game.LEFT_SOFT, 1); // OK
        Game.waitForInt("FifaMenu", "reloadFlag", 0, 3000);
        Game.restart();
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        assertArrayEquals(new int[] {0, 0, 1, 2, 1}, settings());
    }
}
