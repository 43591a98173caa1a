/*
 * Starts a friendly, pauses it, and enters the same key sequence on the pause menu twice. It
 * checks that the first cheat flag turns on and then off again, and that the match's minute length
 * changes with it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    private static boolean firstToggled() throws Exception {
        // The sequence is up, up, left, right, down, up; the flag's state after the sequence is
        // returned.
        Game.press(Game.UP, 2);
        Game.press(Game.LEFT);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        return ((boolean[]) Game.get("FifaMenu", "cheatsOn"))[0];
    }

    @Test
    public void keySequencesOnThePauseMenuToggleTheirOption() throws Exception {
        Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.press(Game.FIRE, 5); // PLAY, FRIENDLY, teams, side, PLAY MATCH
        Game.press(Game.LEFT_SOFT); // KICK OFF
        Game.waitForInt("AppMidlet", "gameState", 5, 20000);
        Game.waitForInt("AppMidlet", "matchPhase", 2, 5000);
        // Held rather than pressed, since match play reads held keys each frame.
        Game.hold(Game.FIRE, 300);
        Game.waitForInt("AppMidlet", "matchPhase", 4096, 5000);
        Game.hold(Game.LEFT_SOFT, 300); // pause
        Game.waitForInt("AppMidlet", "gameState", 3, 10000);
        assertEquals(21, Game.getInt("FifaMenu", "menuId"));

        assertTrue(firstToggled());
        // With the flag on, a match minute lasts 10 instead of 3332, which the second toggle
        // restores.
        assertEquals(10, Game.getInt("AppMidlet", "minuteLength"));
        assertFalse(firstToggled());
        assertEquals(3332, Game.getInt("AppMidlet", "minuteLength"));
    }
}
