import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: a penalty shoot-out against the computer, from the mode menu. */
public class PenaltiesTest {

    /** PLAY, PENALTIES, both teams chosen by keys, then the side menu. */
    static void pickTeams(int stepsA, int stepsB) throws Exception {
        Play.chooseMode(2);
        Play.waitMenu(11, 5000);
        Game.press(Game.RIGHT, stepsA);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT, stepsB);
        Game.press(Game.LEFT_SOFT);
        Play.waitMenu(12, 5000);
    }

    @Test
    public void onePlayerShootOut() throws Exception {
        Play.startInEnglish();
        pickTeams(1, 3); // teams 5 and 9: each picker skips the other's team
        assertEquals(5, Game.getInt("FifaMenu", "teamA"));
        assertEquals(9, Game.getInt("FifaMenu", "teamB"));
        // The left team is the player's; START is the left soft key.
        Game.press(Game.LEFT_SOFT);
        Game.waitForInt("AppMidlet", "gameState", 9, 30000);
        // The menu and the midlet each keep their own gameMode, with different numbers for this
        // mode.
        assertEquals(3, Game.getInt("FifaMenu", "gameMode"));
        assertEquals(1, Game.getInt("AppMidlet", "gameMode"));
        // The player's team is teamA.
        assertEquals(5, Game.getInt("FifaMenu", "selectedTeam"));

        // Pause in the shoot-out has its own menu; RESUME carries on.
        Thread.sleep(500);
        Game.press(Game.LEFT_SOFT);
        Play.waitPause();
        assertEquals(22, Play.menu());
        Play.resume();
        Game.waitForInt("AppMidlet", "gameState", 9, 30000);

        ShootOut s = new ShootOut();
        s.play(new boolean[] {true, false}, 300000);
        Thread.sleep(500);
        s.assertDecided();
        // Only the first side kicks by keys. It takes at least three kicks, each one aimed, and
        // the second side takes none.
        assertTrue("player kicks " + s.kicks[0], s.kicks[0] >= 3);
        assertEquals(0, s.kicks[1]);
        assertEquals(s.kicks[0], s.aims[0]);
        assertTrue("the keeper never dived", s.dives > 0);
        // OK leads back to the main menu.
        Game.press(Game.LEFT_SOFT);
        Play.waitMenu(0, 5000);
    }
}
