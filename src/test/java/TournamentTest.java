import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 6: the tournament as a player plays it, from the start command's menus. */
public class TournamentTest {

    /**
     * Slots 0-15 are the draw. Each round's winners fill the next block: 16-23, 24-27, 28-29, then
     * 30 after the final. The copy keeps a snapshot for later comparison.
     */
    static byte[] bracketTeams() throws Exception {
        return ((byte[]) Game.get("FifaMenu", "bracketTeams")).clone();
    }

    static int round() throws Exception {
        return Game.getInt("FifaMenu", "round");
    }

    static int team() throws Exception {
        return Game.getInt("FifaMenu", "selectedTeam");
    }

    /** PLAY, TOURNAMENT, NEXT on the intro, team picked by stepping right, SELECT: the match hub. */
    static void newTournament(int steps) throws Exception {
        Play.chooseMode(1);
        Play.waitMenu(2, 5000);
        Game.press(Game.LEFT_SOFT);
        Play.waitMenu(10, 5000);
        // Steps go right from team 4, so three steps pick team 7.
        Game.press(Game.RIGHT, steps);
        Game.press(Game.LEFT_SOFT);
        Play.waitMenu(7, 5000);
    }

    /** The draw: the first 16 slots hold each team once, the later rounds are empty. */
    static void assertDraw(byte[] l) {
        boolean[] seen = new boolean[16];
        for (int i = 0; i < 16; i++) {
            assertTrue("team id " + l[i], l[i] >= 0 && l[i] < 16);
            assertTrue("team twice in the draw: " + Arrays.toString(l), !seen[l[i]]);
            seen[l[i]] = true;
        }
        for (int i = 16; i < 32; i++) {
            assertEquals(-1, l[i]);
        }
    }

    /** Each slot of a round's block holds one of the two teams of the pair that feeds it. */
    static void assertRoundFilled(byte[] l, int r) {
        // from is where round r's block starts, the sum of the earlier blocks: r = 1 gives 16 and
        // r = 3 gives 28.
        int from = 0;
        for (int i = 0; i < r; i++) {
            from += 16 >> i;
        }
        int to = from + (16 >> r);
        // Pair k feeds slot to + k. For r = 3, slot 30 takes slot 28 or 29.
        for (int k = 0; k < (16 >> (r + 1)); k++) {
            byte w = l[to + k];
            assertTrue("slot " + (to + k) + " in " + Arrays.toString(l), w == l[from + 2 * k] || w == l[from + 2 * k + 1]);
        }
    }

    /** Plays the match of the hub: PLAY MATCH, KICK OFF, and the given pause keys. */
    static int playMatch(int[] pauseKeys) throws Exception {
        Play.waitMenu(7, 5000);
        // The hub opens on PLAY MATCH.
        assertEquals(0, Game.getInt("FifaMenu", "selectedIndex"));
        Game.press(Game.FIRE);
        Play.waitMenu(8, 5000);
        // On menu 8 the left soft key is KICK OFF.
        Game.press(Game.LEFT_SOFT);
        Play.pauseAndKey(pauseKeys);
        Play.resume();
        return Play.playToEnd(180000);
    }

    @Test
    public void drawBracketRoundsRestartAndFinalWon() throws Exception {
        Play.startInEnglish();
        newTournament(3);
        int me = team();
        assertEquals(7, me); // the picker starts on team 4
        byte[] l = bracketTeams();
        assertDraw(l);
        assertEquals(0, round());

        // The bracket from the hub's last item, and back.
        Game.press(Game.UP);
        assertEquals(4, Game.getInt("FifaMenu", "selectedIndex"));
        Game.press(Game.FIRE);
        Play.waitMenu(15, 5000);
        Game.press(Game.RIGHT_SOFT);
        Play.waitMenu(7, 5000);

        // The pair of the selected team is the match.
        int opponent = Game.getInt("FifaMenu", "teamA") == me ? Game.getInt("FifaMenu", "teamB") : Game.getInt("FifaMenu", "teamA");
        int at = indexOf(l, me);
        // Slots 2k and 2k + 1 meet, so the partner of at is at ^ 1.
        assertEquals(l[at ^ 1], opponent);

        // Round 1 won: the user is through and every other pair has a winner.
        assertEquals(7, playMatch(Play.WIN));
        assertEquals(1, round());
        l = bracketTeams();
        assertRoundFilled(l, 0);
        // The winner of pair at / 2 moves to slot 16 + at / 2; at = 5, for example, goes to 18.
        assertEquals(me, l[16 + at / 2]);
        // Slots from 24 on stay empty until round 1 is played.
        for (int i = 24; i < 32; i++) {
            assertEquals(-1, l[i]);
        }

        // A restart finds the tournament under way: PLAY, TOURNAMENT leads to 1, CONTINUE to 7.
        Game.restart();
        Play.waitMenu(0, 30000);
        Play.chooseMode(1);
        // Menu 1 instead of the intro (2) shows that the tournament was kept.
        Play.waitMenu(1, 5000);
        Game.press(Game.FIRE);
        Play.waitMenu(7, 5000);
        assertEquals(me, team());
        assertEquals(1, round());
        // The saved bracket comes back unchanged.
        assertTrue(Arrays.equals(l, bracketTeams()));

        // Quarter-final, semi-final and final won: the cup.
        for (int r = 1; r <= 3; r++) {
            int m = playMatch(Play.WIN);
            l = bracketTeams();
            assertRoundFilled(l, r);
            if (r < 3) {
                assertEquals(7, m);
                assertEquals(r + 1, round());
            } else {
                // Winning the final gives menu 13 instead of 7, and the cup winner goes in slot
                // 30.
                assertEquals(13, m);
                assertEquals(me, l[30]);
            }
        }
        // Round is back to 0 because the tournament is over.
        assertEquals(0, round());
        Game.press(Game.LEFT_SOFT);
        Play.waitMenu(0, 5000);

        // Over: PLAY, TOURNAMENT now starts a new one with the intro.
        Play.chooseMode(1);
        Play.waitMenu(2, 5000);
    }

    static int indexOf(byte[] l, int team) {
        // Only the draw slots are searched.
        for (int i = 0; i < 16; i++) {
            if (l[i] == team) {
                return i;
            }
        }
        throw new AssertionError("team " + team + " not drawn");
    }
}
