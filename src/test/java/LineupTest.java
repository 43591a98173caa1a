/*
 * Uses the pre-match menus to swap a squad row with a substitute and to step the formation and the
 * tactic once and twice. It then kicks off and checks that the match's team arrays hold those
 * choices. Each sub-menu is opened from pre-match menu 7 and must lead back to it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LineupTest {

    /** Picks the item so many rows down the menu and waits for the menu it opens. */
    private static void pick(int downs, int menu) throws Exception {
        // The pauses around each pick let menu transitions finish, since keys pressed while a menu
        // slides in can be lost.
        Thread.sleep(500);
        Game.press(Game.DOWN, downs);
        Game.press(Game.FIRE);
        Game.waitForInt("FifaMenu", "menuId", menu, 3000);
        Thread.sleep(500);
    }

    private static void leave(int key) throws Exception {
        Game.press(key);
        Game.waitForInt("FifaMenu", "menuId", 7, 3000);
    }

    @Test
    public void squadSwapFormationAndTacticReachTheMatch() throws Exception {
        MatchTest.toPreMatch();
        pick(1, 16); // SQUAD
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // row 1
        Game.press(Game.DOWN, 10);
        Game.press(Game.FIRE); // swaps with the first substitute
        leave(Game.RIGHT_SOFT);
        pick(2, 18); // FORMATION
        Game.press(Game.RIGHT);
        leave(Game.LEFT_SOFT);
        pick(3, 19); // TACTICS
        Game.press(Game.RIGHT, 2);
        leave(Game.LEFT_SOFT);
        Thread.sleep(500);
        MatchTest.kickOff();
        int[][] team = (int[][]) Game.get("AppMidlet", "teamStates");
        assertEquals(1, team[0][1]); // 4-3-3
        assertEquals(2, team[0][2]); // attacking
        assertEquals(11, ((int[][][]) Game.get("AppMidlet", "teamPlayers"))[0][1][36]);
    }
}
