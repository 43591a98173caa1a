import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a drawn tournament match goes to extra time and then to penalties. */
public class TournamentPenaltiesTest {

    @Test
    public void drawnMatchIsDecidedOnPenalties() throws Exception {
        Play.startInEnglish();
        TournamentTest.newTournament(5);
        int me = TournamentTest.team();
        byte[] l = TournamentTest.bracketTeams();
        int at = TournamentTest.indexOf(l, me);
        // The short clock (a pause-menu sequence) ends both halves and extra time goalless.
        int m = TournamentTest.playMatch(Play.SHORT_CLOCK);
        assertTrue("no shoot-out", Play.sawShootOut);
        byte[] s = (byte[]) Game.get("AppMidlet", "scores");
        assertTrue("still level after penalties", s[0] != s[1]);
        l = TournamentTest.bracketTeams();
        // scores[0] is the user's side. A win gives menu 7 and round 1; a loss gives menu 14.
        if (s[0] > s[1]) {
            assertEquals(7, m);
            assertEquals(me, l[16 + at / 2]);
            assertEquals(1, TournamentTest.round());
        } else {
            assertEquals(14, m);
            // Out: the opponent holds the next-round slot.
            assertEquals(l[at ^ 1], l[16 + at / 2]);
        }
    }
}
