/*
 * Plays a friendly match from kick-off to the result: it shoots once, ends each half early by
 * moving the clock's start back, and checks that the second half flips the side and that the final
 * stats add up. Its helpers toPreMatch, go, kickOff and endHalf are shared by other tests, which
 * rely on the menu ids and match phases waited on here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {

    static void toPreMatch() throws Exception {
        Game.start("Force-Locale", "menu");
        Game.waitForInt("FifaMenu", "menuId", 31, 20000);
        // The two arrays are read in pairs: each key is pressed until its paired menu id shows.
        // For example, FIRE is pressed until menu 0 appears, then FIRE again until menu 3.
        int[] keys = {Game.FIRE, Game.FIRE, Game.FIRE, Game.LEFT_SOFT, Game.LEFT_SOFT};
        int[] menus = {0, 3, 11, 12, 7};
        for (int i = 0; i < keys.length; i++) {
            go(keys[i], menus[i]);
        }
    }

    /** Presses a key until the menu shows (a menu sliding in drops keys). */
    static void go(int key, int menu) throws Exception {
        // At most ten presses are made, 300 ms apart, and none at all if the menu is already
        // shown. The assert after the loop fails the test if the menu never appears.
        for (int i = 0; i < 10 && Game.getInt("FifaMenu", "menuId") != menu; i++) {
            Game.press(key);
            Thread.sleep(300);
        }
        assertEquals(menu, Game.getInt("FifaMenu", "menuId"));
    }

    static void kickOff() throws Exception {
        go(Game.FIRE, 8);
        Game.press(Game.LEFT_SOFT);
        // The walk-on has to be under way (phase 2) before FIRE can end it; phase 4096 follows.
        Game.waitForInt("AppMidlet", "matchPhase", 2, 20000);
        Game.press(Game.FIRE); // the walk-on ends at a key press
        Game.waitForInt("AppMidlet", "matchPhase", 4096, 5000);
    }

    static void endHalf() throws Exception {
        int tick = Game.getInt("AppMidlet", "minuteLength");
        // Moving the clock's start back by 45 minute lengths puts the clock 45 minutes further on,
        // so the half ends at its next check. With minuteLength 3332, for example, the start moves
        // back 149940 ms.
        Game.set("AppMidlet", "clockStartTime", Game.getInt("AppMidlet", "clockStartTime") - 45 * tick);
        Game.waitForInt("FifaMenu", "menuId", 20, 60000);
        Game.waitForInt("AppMidlet", "gameState", 2, 5000);
    }

    @Test
    public void friendlyKicksOffShootsChangesEndsAndShowsTheResult() throws Exception {
        toPreMatch();
        kickOff();
        assertEquals(0, Game.getInt("AppMidlet", "possessionSide")); // the user's side kicks off
        Game.waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((int[][]) Game.get("AppMidlet", "activePlayers"))[0][10] == 10; // on the ball
            }
        }, 5000);
        // Held rather than pressed because match play reads held keys every frame; the shot is
        // counted in matchStats[2].
        Game.hold(Game.RIGHT_SOFT, 400); // shoot
        Thread.sleep(300);
        int[] stats = (int[]) Game.get("FifaMenu", "matchStats");
        assertEquals(1, stats[2]);
        // Read before the break so the second half can be checked against side ^ 1, where 0
        // becomes 1 and 1 becomes 0.
        int side = ((int[][]) Game.get("AppMidlet", "teamStates"))[0][6];
        endHalf();
        Game.press(Game.LEFT_SOFT);
        Game.waitForInt("AppMidlet", "gameState", 5, 20000);
        assertEquals(1, Game.getInt("AppMidlet", "halfIndex"));
        assertEquals(side ^ 1, ((int[][]) Game.get("AppMidlet", "teamStates"))[0][6]);
        Game.waitForInt("AppMidlet", "matchPhase", 2, 20000);
        Game.press(Game.FIRE);
        Game.waitForInt("AppMidlet", "matchPhase", 4096, 5000);
        endHalf();
        stats = (int[]) Game.get("FifaMenu", "matchStats");
        assertEquals(100, stats[10] + stats[11]);
        assertTrue(stats[2] >= 1);
        Game.press(Game.LEFT_SOFT);
        Game.waitForInt("FifaMenu", "menuId", 0, 5000);
    }
}
