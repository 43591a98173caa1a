import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

/** Plays a penalty shoot-out by keys, the way a player does, and records what happened. */
final class ShootOut {

    /** Kicks seen taken by each side (a shot of its own), aims seen moved, keeper dives seen. */
    int[] kicks = new int[2];
    int[] aims = new int[2];
    int dives;
    int rounds;
    byte[] marks;

    static int gs2() throws Exception {
        return Game.getInt("AppMidlet", "matchPhase");
    }

    static int kicker() throws Exception {
        return Game.getInt("AppMidlet", "possessionSide");
    }

    static int[][][] players() throws Exception {
        return (int[][][]) Game.get("AppMidlet", "teamPlayers");
    }

    /**
     * Until the result screen: at each kick by a human side (humans[side]) the taker aims with
     * the direction keys (alternately left/up and right/down) and shoots with the right soft key,
     * held to charge and released; the computer takes its own kicks. Meanwhile the defending
     * keeper is watched for a dive (actions 39 and 40).
     */
    void play(boolean[] humans, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int lastRound = -1;
        boolean[] divedThisKick = new boolean[1];
        while (System.currentTimeMillis() < end) {
            int s = Play.state();
            // Menu 25 ends the shoot-out. The marks are copied so later play leaves this record as
            // it was.
            if (s == 2 && Play.menu() == 25) {
                marks = ((byte[]) Game.get("AppMidlet", "penaltyResults")).clone();
                return;
            }
            if (s != 9) {
                Thread.sleep(50);
                continue;
            }
            int g = gs2();
            int ri = Game.getInt("AppMidlet", "roundIndex");
            int side = kicker();
            // The defending side is side ^ 1. Its player 0 is the keeper and entry 10 is its
            // action.
            int keeperAction = players()[side ^ 1][0][10];
            if (keeperAction == 39 || keeperAction == 40) {
                // A dive lasts many polls but counts once per kick.
                if (!divedThisKick[0]) {
                    dives++;
                    divedThisKick[0] = true;
                }
            }
            // A new kick shows as a new roundIndex while in phase 524288, and its aim is keyed
            // once.
            if (g == 524288 && ri != lastRound) {
                lastRound = ri;
                rounds++;
                divedThisKick[0] = false;
                if (humans[side]) {
                    Thread.sleep(300);
                    // The direction switches every two kicks, so each side alternates: kicks 0 and
                    // 1 go left, kicks 2 and 3 go right.
                    boolean left = (ri & 2) == 0;
                    Game.hold(left ? Game.LEFT : Game.RIGHT, 350);
                    Game.hold(left ? Game.UP : Game.DOWN, 150);
                    int aim = Game.getInt("AppMidlet", "aimOffset");
                    // An aim counts only if aimOffset moved toward the side pushed, below 0 for
                    // left.
                    if (left ? aim < 0 : aim > 0) {
                        aims[side]++;
                    }
                    kicks[side]++;
                }
            }
            if (g == 524288 && humans[side]) {
                // Hold to charge, release to shoot; again until the ball is on its way.
                Game.hold(Game.RIGHT_SOFT, 500);
                Thread.sleep(300);
            }
            Thread.sleep(40);
        }
        throw new AssertionError("shoot-out did not end: state " + Play.state() + " gs2 " + gs2());
    }

    /**
     * The result: the marks agree with the goals on the score bar, and one side won: either ahead
     * after five kicks each, or so far ahead the other can't catch up, or ahead after a pair of
     * sudden-death kicks.
     */
    void assertDecided() throws Exception {
        int[] goals = new int[2];
        int[] sc = (int[]) Game.get("FifaMenu", "matchStats");
        goals[0] = sc[0];
        goals[1] = sc[1];
        assertTrue("no winner: " + Arrays.toString(goals), goals[0] != goals[1]);
        int ri = Game.getInt("AppMidlet", "roundIndex");
        // Six kicks is the earliest finish, 3-0 after three kicks each.
        assertTrue("kicks taken " + ri, ri >= 6);
        if (ri <= 10) {
            int[] fromMarks = new int[2];
            for (int k = 0; k < ri; k++) {
                if (marks[k] == 1) {
                    // Kick k belongs to side k & 1, and a mark of 1 counts as its goal.
                    fromMarks[k & 1]++;
                }
            }
            assertEquals("side 0 marks " + Arrays.toString(marks), goals[0], fromMarks[0]);
            assertEquals("side 1 marks " + Arrays.toString(marks), goals[1], fromMarks[1]);
        }
    }
}
