import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: a lost tournament match puts the player out (its own JVM: one emulator start each). */
public class TournamentOutTest {

    @Test
    public void lostMatchGoesOut() throws Exception {
        Play.startInEnglish();
        TournamentTest.newTournament(0);
        int me = TournamentTest.team();
        // With no steps right, the picker keeps its first team, 4.
        assertEquals(4, me);
        byte[] l = TournamentTest.bracketTeams();
        int at = TournamentTest.indexOf(l, me);
        assertEquals(14, TournamentTest.playMatch(Play.LOSE));
        l = TournamentTest.bracketTeams();
        // The opponent at ^ 1 takes the next-round slot 16 + at / 2.
        assertEquals(l[at ^ 1], l[16 + at / 2]);
        assertEquals(0, TournamentTest.round());
        assertEquals(0, Game.getInt("FifaMenu", "knockoutRound"));
        Game.press(Game.LEFT_SOFT);
        Play.waitMenu(0, 5000);
        // Nothing under way after a restart either.
        Game.restart();
        Play.waitMenu(0, 30000);
        Play.chooseMode(1);
        // The intro (menu 2), not menu 1, shows that no tournament is under way.
        Play.waitMenu(2, 5000);
    }

}
