/*
 * Changes every option, leaves once with BACK and once with OK, and checks that BACK restores the
 * earlier values while OK keeps the new ones across an emulator restart. settings() returns the
 * five option fields in a fixed order so the arrays can be compared position by position.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    private static void openOptionsAndChangeAll() throws Exception {
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForInt("FifaMenu", "menuId", 4, 3000);
        Game.press(Game.RIGHT); // sound off
        // After sound on the first row, each pass moves down one row and steps it right, so four
        // passes end on the fifth row, the language.
        for (int i = 0; i < 4; i++) { // vibration off, skill normal, length long, language fr
            Game.press(Game.DOWN);
            Game.press(Game.RIGHT);
        }
    }

    private static int[] settings() throws Exception {
        return new int[] {Game.getInt("FifaMenu", "soundOn"), Game.getInt("FifaMenu", "vibrationOn"),
            Game.getInt("FifaMenu", "skillLevel"), Game.getInt("FifaMenu", "matchLength"),
            Game.getInt("FifaMenu", "localeIndex")};
    }

    @Test
    public void backRestoresAndOkSavesTheOptions() throws Exception {
        Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        openOptionsAndChangeAll();
        // The language index has already changed before leaving, so BACK must also undo it, which
        // shows as 0 in the last position below.
        assertEquals(1, Game.getInt("FifaMenu", "localeIndex"));
        Game.press(Game.RIGHT_SOFT); // BACK
        Game.waitForInt("FifaMenu", "menuId", 0, 3000);
        assertArrayEquals(new int[] {1, 1, 0, 1, 0}, settings());

        openOptionsAndChangeAll();
        Game.press(Game.LEFT_SOFT); // OK
        // Waiting for the reload to finish before the restart means the OK has taken effect before
        // the emulator is replaced.
        Game.waitForInt("FifaMenu", "reloadFlag", 0, 3000);
        Game.restart();
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        assertArrayEquals(new int[] {0, 0, 1, 2, 1}, settings());
    }
}
