import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

/** Player moves shared by the tournament and shoot-out tests: menus by keys, matches by keys. */
final class Play {

    static int state() throws Exception {
        return Game.getInt("AppMidlet", "gameState");
    }

    static int menu() throws Exception {
        return Game.getInt("FifaMenu", "menuId");
    }

    /** Waits until the menu screen shows the given menu. */
    static void waitMenu(final int id, long millis) throws Exception {
        Game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // State 2 is the menu screen, and the menu id counts only together with it.
                return state() == 2 && menu() == id;
            }
        }, millis);
    }

    /** First start: the language menu, then English. Leaves the main menu showing. */
    static void startInEnglish() throws Exception {
        Game.start("Force-Locale", "menu");
        waitMenu(31, 30000);
        Thread.sleep(500);
        Game.press(Game.FIRE);
        waitMenu(0, 10000);
    }

    /** Main menu, PLAY, then the mode with that index (0 friendly, 1 tournament, 2 penalties). */
    static void chooseMode(int index) throws Exception {
        waitMenu(0, 10000);
        Game.press(Game.FIRE);
        waitMenu(3, 5000);
        // The cursor should start on the first item; the assert catches a wrap or a lost key.
        Game.press(Game.DOWN, index);
        assertEquals(index, Game.getInt("FifaMenu", "selectedIndex"));
        Game.press(Game.FIRE);
    }

    /** Opens the pause menu during a match and keys in one of its hidden sequences. */
    static void pauseAndKey(int... keys) throws Exception {
        Game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The pause key is pressed only once a match is running (state 5 or 9).
                return state() == 5 || state() == 9;
            }
        }, 30000);
        Thread.sleep(300);
        Game.press(Game.LEFT_SOFT);
        waitPause();
        for (int k : keys) {
            Game.press(k);
        }
    }

    static void waitPause() throws Exception {
        Game.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Pause shows as state 3 with menu 21 or 22.
                return state() == 3 && (menu() == 21 || menu() == 22);
            }
        }, 10000);
    }

    /** Resumes from the pause menu with the right soft key. */
    static void resume() throws Exception {
        Game.press(Game.RIGHT_SOFT);
    }

    /**
     * Plays on until the match is over and a menu other than the statistics shows: the walk-on
     * and result cards are skipped with the fire key, half time and full time statistics are
     * left with CONTINUE (left soft key).
     */
    static int playToEnd(long millis) throws Exception {
        // Cleared first so a shoot-out from an earlier match does not count.
        sawShootOut = false;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int s = state();
            int m = menu();
            // Menu 20 is the statistics screen.
            if (s == 2 && m == 20) {
                Game.press(Game.LEFT_SOFT);
            } else if (s == 2 && m != 21 && m != 22 && m != 8) {
                // The pause menus (21, 22) and the kick-off menu (8) don't end the match; any
                // other menu does.
                return m;
            } else if ((s == 5 || s == 9) && (Boolean) Game.get("AppMidlet", "inShootout")) {
                // A drawn match goes to a shoot-out: the user (side 0) shoots with the right
                // soft key, held and released; the computer takes its own kicks.
                sawShootOut = true;
                // Keys go in only in phase 524288 with side 0 to kick; every other kick is the
                // computer's.
                if (Game.getInt("AppMidlet", "matchPhase") == 524288 && Game.getInt("AppMidlet", "possessionSide") == 0) {
                    Game.hold(Game.RIGHT_SOFT, 500);
                }
                Thread.sleep(200);
            } else if (s == 5 || s == 9) {
                Game.hold(Game.FIRE, 120);
                Thread.sleep(200);
            } else {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("match did not end; state " + state() + " menu " + menu());
    }

    /** Whether the last match played by playToEnd went to a shoot-out. */
    static boolean sawShootOut;

    /**
     * Pause-menu sequences. WIN and LOSE decide the user's match and SHORT_CLOCK cuts the clock;
     * the tests rely on those outcomes.
     */
    static final int[] WIN = {Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.RIGHT, Game.UP};
    static final int[] LOSE = {Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.DOWN};
    static final int[] SHORT_CLOCK = {Game.UP, Game.UP, Game.LEFT, Game.RIGHT, Game.DOWN, Game.UP};

    private Play() {
    }
}
