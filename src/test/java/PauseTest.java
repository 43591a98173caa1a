/*
 * Pauses a match twice, first with the left soft key and then by calling hideNotify, as the
 * platform does when the application is hidden. It checks that turning sound and vibration off on
 * the pause menu reaches both the sound manager and the settings fields, then quits the match back
 * to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PauseTest {

    private static void paused() throws Exception {
        // Waits for game state 3 and pause menu 21, then lets the menu settle before any key is
        // sent.
        Game.waitForInt("AppMidlet", "gameState", 3, 10000);
        Game.waitForInt("FifaMenu", "menuId", 21, 3000);
        Thread.sleep(500);
    }

    @Test
    public void pauseKeyAndHidingPauseTheMatchResumeTogglesAndQuit() throws Exception {
        MatchTest.toPreMatch();
        MatchTest.kickOff();
        Game.press(Game.LEFT_SOFT);
        paused();
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT); // sound off
        // The sound manager is checked at once while paused; the settings fields are checked only
        // after RESUME.
        assertFalse((Boolean) Game.get("SoundManager", "enabled"));
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT); // vibration off
        Game.press(Game.UP, 2);
        Game.press(Game.FIRE); // RESUME
        Game.waitForInt("AppMidlet", "gameState", 5, 10000);
        assertEquals(0, Game.getInt("FifaMenu", "soundOn"));
        assertEquals(0, Game.getInt("FifaMenu", "vibrationOn"));
        Game.call("AppMidlet", "hideNotify");
        paused();
        Game.press(Game.UP);
        Game.press(Game.FIRE); // QUIT MATCH
        Game.waitForInt("FifaMenu", "menuId", 24, 3000);
        Thread.sleep(500);
        Game.press(Game.FIRE); // YES
        Game.waitForInt("FifaMenu", "menuId", 0, 5000);
    }
}
