import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tournament rules in FifaMenu: advanceRound (winners into the next block, the round moved
 * on, out or champion) and tournamentStatus (is the selected team still in?), with pickWinner and
 * simulateMatch under them. The game runs in the emulator; the rules are called directly on a
 * bracket set up here.
 */
public class BracketRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start("Force-Locale", "menu");
        Play.waitMenu(31, 30000);
        // Stop the frames so nothing but these calls touches the menu's state.
        Game.set("AppMidlet", "running", false);
        // Gives a frame that is already running time to finish before the menu's fields are
        // written.
        Thread.sleep(250);
        // The team data is read for the locale, so the locale index is set before the load.
        Game.set("FifaMenu", "localeIndex", 0);
        Game.call("FifaMenu", "loadTeamData");
        Game.set("FifaMenu", "gameMode", 2);
    }

    static byte[] bracketTeams() throws Exception {
        return (byte[]) Game.get("FifaMenu", "bracketTeams");
    }

    static byte[] roundTeams() throws Exception {
        return (byte[]) Game.get("FifaMenu", "roundTeams");
    }

    /** A bracket at round r whose blocks up to r are given; later blocks empty. */
    static void bracket(int selected, int r, int[]... blocks) throws Exception {
        byte[] l = bracketTeams();
        // -1 marks an empty slot, so blocks after round r read as not played.
        Arrays.fill(l, (byte) -1);
        int at = 0;
        for (int b = 0; b < blocks.length; b++) {
            for (int i = 0; i < blocks[b].length; i++) {
                l[at + i] = (byte) blocks[b][i];
            }
            // Block b holds 16 >> b teams right after the previous block, so the blocks start at
            // 0, 16, 24, 28 and 30.
            at += 16 >> b;
        }
        Game.set("FifaMenu", "selectedTeam", selected);
        Game.set("FifaMenu", "round", (byte) r);
        // Set to -1 first, so a test can tell whether advanceRound set it.
        Game.set("FifaMenu", "nextMenu", -1);
        Game.call("FifaMenu", "copyRoundTeams");
    }

    static final int[] DRAW = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /** The user's match result as the match leaves it: the selected team's goals first. */
    static void result(int mine, int theirs) throws Exception {
        // The result goes into both scores and matchStats, selected team first in each.
        byte[] s = (byte[]) Game.get("AppMidlet", "scores");
        s[0] = (byte) mine;
        s[1] = (byte) theirs;
        int[] f = (int[]) Game.get("FifaMenu", "matchStats");
        f[0] = mine;
        f[1] = theirs;
    }

    static int advance() throws Exception {
        return (Integer) Game.call("FifaMenu", "advanceRound");
    }

    static int validate() throws Exception {
        return (Integer) Game.call("FifaMenu", "tournamentStatus");
    }

    static void strengths(int team, int value) throws Exception {
        byte[] d = (byte[]) Game.get("FifaMenu", "teamData");
        for (int i = 0; i < 5; i++) {
            // Each team record is 360 bytes and the records start at 24. Bytes 22..26 of the
            // record are set: team 2 writes 766..770.
            d[24 + team * 360 + 22 + i] = (byte) value;
        }
    }

    @Test
    public void winnerInEitherSlotOfThePairGoesThrough() throws Exception {
        // Team 1 is second in its pair (0, 1).
        bracket(1, 0, DRAW);
        result(2, 1);
        assertEquals(0, advance());
        // Pair (0, 1) feeds slot 16, the first of round 1's block.
        assertEquals(1, bracketTeams()[16]);
        assertEquals(1, Game.getInt("FifaMenu", "round"));
        assertEquals(0, validate());
        // nextMenu stays untouched while the team is still in.
        assertEquals(-1, Game.getInt("FifaMenu", "nextMenu"));

        bracket(0, 0, DRAW);
        result(3, 0);
        assertEquals(0, advance());
        assertEquals(0, bracketTeams()[16]);
    }

    @Test
    public void aLostMatchPutsTheTeamOut() throws Exception {
        bracket(9, 0, DRAW);
        result(0, 1);
        assertEquals(1, advance());
        // Team 9 is in pair 4, (8, 9), so its winner goes to 16 + 4 = 20.
        assertEquals(8, bracketTeams()[20]);
        assertEquals(14, Game.getInt("FifaMenu", "nextMenu"));
        // knockoutRound keeps the round the team went out in. round itself does not move.
        assertEquals(0, Game.getInt("FifaMenu", "knockoutRound"));
        assertEquals(0, Game.getInt("FifaMenu", "round"));
    }

    @Test
    public void roundBlocksFillToTheFinal() throws Exception {
        bracket(5, 0, DRAW);
        for (int r = 0; r < 4; r++) {
            result(1, 0);
            int ended = advance();
            byte[] l = bracketTeams();
            // from is where block r starts and to is where block r + 1 starts: r = 2 gives 24 and
            // 28.
            int from = 0;
            for (int i = 0; i < r; i++) {
                from += 16 >> i;
            }
            int to = from + (16 >> r);
            for (int k = 0; k < (8 >> r); k++) {
                // Slot k of the next block holds a team from pair 2k or 2k + 1 of this block.
                assertTrue(Arrays.toString(l), l[to + k] == l[from + 2 * k] || l[to + k] == l[from + 2 * k + 1]);
            }
            assertTrue(Arrays.toString(l), contains(l, to, 8 >> r, 5));
            if (r < 3) {
                assertEquals(0, ended);
                assertEquals(r + 1, Game.getInt("FifaMenu", "round"));
                assertEquals(0, validate());
                // The next match is the selected team's pair of the new block.
                assertTrue(contains(roundTeams(), 0, 8 >> r, 5));
            } else {
                assertEquals(1, ended);
                assertEquals(13, Game.getInt("FifaMenu", "nextMenu"));
                // Slot 30 is the one-team block after the final.
                assertEquals(5, l[30]);
            }
        }
    }

    @Test
    public void theCupGoesToTheFinalsWinnerInEitherSlot() throws Exception {
        // Final between 3 and 12, the selected team 12 second, and it wins (on penalties, 5-4).
        bracket(12, 3, DRAW, new int[] {0, 3, 4, 6, 8, 11, 12, 14}, new int[] {3, 6, 11, 12}, new int[] {3, 12});
        result(5, 4);
        assertEquals(1, advance());
        assertEquals(12, bracketTeams()[30]);
        assertEquals(13, Game.getInt("FifaMenu", "nextMenu"));

        // The same final lost: out in the final, not the cup.
        bracket(12, 3, DRAW, new int[] {0, 3, 4, 6, 8, 11, 12, 14}, new int[] {3, 6, 11, 12}, new int[] {3, 12});
        result(4, 5);
        assertEquals(1, advance());
        // The opponent, 3, takes the final's slot even though the selected team is out.
        assertEquals(3, bracketTeams()[30]);
        assertEquals(14, Game.getInt("FifaMenu", "nextMenu"));
        assertEquals(3, Game.getInt("FifaMenu", "knockoutRound"));
    }

    @Test
    public void tournamentStatusFindsTheTeamOnlyInTheCurrentBlock() throws Exception {
        bracket(6, 1, DRAW, new int[] {0, 2, 5, 6, 9, 10, 12, 15});
        assertEquals(0, validate());
        Game.set("FifaMenu", "selectedTeam", 7);
        // Team 7 is in round 0's block but not in round 1's, so it is out.
        assertEquals(-1, validate());
        // A team of round 0's block that did not reach round 2 is out there.
        bracket(2, 2, DRAW, new int[] {0, 2, 5, 6, 9, 10, 12, 15}, new int[] {0, 6, 9, 15});
        assertEquals(-1, validate());
    }

    @Test
    public void otherPairsAreDecidedByStrength() throws Exception {
        // Pair (2, 3): the lower id is far stronger; pair (4, 5): the higher id is.
        strengths(2, 15);
        strengths(3, 0);
        strengths(4, 0);
        strengths(5, 15);
        // Twenty runs, so a winner picked by chance would fail one of them.
        for (int run = 0; run < 20; run++) {
            bracket(0, 0, DRAW);
            result(1, 0);
            advance();
            // Slots 17 and 18 take the winners of pairs (2, 3) and (4, 5).
            assertEquals("run " + run, 2, bracketTeams()[17]);
            assertEquals("run " + run, 5, bracketTeams()[18]);
        }
    }

    @Test
    public void evenPairsGoEitherWay() throws Exception {
        for (int t = 0; t < 16; t++) {
            strengths(t, 5);
        }
        int lower = 0;
        for (int run = 0; run < 40; run++) {
            bracket(0, 0, DRAW);
            result(1, 0);
            advance();
            // Pair 0 holds the user's own match, so only pairs 1..7 are simulated: 7 × 40 = 280.
            for (int k = 1; k < 8; k++) {
                // Slot 16 + k is won by the lower id when it holds 2k.
                if (bracketTeams()[16 + k] == 2 * k) {
                    lower++;
                }
            }
        }
        // 280 simulated matches between equal teams: each side wins a fair share.
        assertTrue("lower id won " + lower + " of 280", lower > 70 && lower < 210);
    }

    static boolean contains(byte[] a, int from, int n, int v) {
        for (int i = from; i < from + n; i++) {
            if (a[i] == v) {
                return true;
            }
        }
        return false;
    }
}
