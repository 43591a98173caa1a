import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: two players share the keys, each taking their own team's kicks. */
public class PenaltiesTwoPlayersTest {

    @Test
    public void twoPlayerShootOut() throws Exception {
        Play.startInEnglish();
        PenaltiesTest.pickTeams(0, 0); // teams 4 and 6
        // Left once on the side item wraps to the third choice: both players.
        Game.press(Game.LEFT);
        // LEFT from the first choice wraps to the last, so itemParams[0] must read 2.
        assertEquals(2, ((int[]) Game.get("FifaMenu", "itemParams"))[0]);
        Game.press(Game.LEFT_SOFT);
        Game.waitForInt("AppMidlet", "gameState", 9, 30000);
        assertEquals(2, Game.getInt("AppMidlet", "gameMode"));
        ShootOut s = new ShootOut();
        // Both sides are human, so every kick is keyed, with five minutes to finish.
        s.play(new boolean[] {true, true}, 300000);
        s.assertDecided();
        assertTrue(s.kicks[0] >= 3 && s.kicks[1] >= 3);
        // Each keyed kick must have moved its taker's aim the way it was pushed.
        assertEquals(s.kicks[0], s.aims[0]);
        assertEquals(s.kicks[1], s.aims[1]);
        Game.press(Game.LEFT_SOFT);
        Play.waitMenu(0, 5000);
    }
}
