import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AngleTest {

    /** The angle approximateAngle gives, fed to sinTable as x = sin[a], y = sin[a + 64], points at (dx, dy). */
    @Test
    public void approximateAngleMakesTheVelocityPointAtTheTarget() throws Exception {
        MatchTest.toPreMatch();
        MatchTest.go(Game.FIRE, 8);
        Game.press(Game.LEFT_SOFT);
        Game.waitForInt("AppMidlet", "gameState", 5, 20000); // the match tables are loaded
        int[] sin = (int[]) Game.get("AppMidlet", "sinTable");
        for (int dx = -12; dx <= 12; dx++) {
            for (int dy = -12; dy <= 12; dy++) {
                if (dx != 0 || dy != 0) {
                    int a = (Integer) Game.call("AppMidlet", "approximateAngle", dx, dy);
                    // & 255 wraps both a and a + 64 into 0..255. Each atan2 takes the x part
                    // first, so the table's angle and the target's angle are measured the same
                    // way.
                    double off = Math.atan2(sin[a & 255], sin[(a + 64) & 255]) - Math.atan2(dx, dy);
                    // IEEEremainder brings the gap into -π..π, so angles on either side of the ±π
                    // seam still compare as close. 0.06 rad is the error allowed.
                    off = Math.abs(Math.IEEEremainder(off, 2 * Math.PI));
                    assertTrue("dx " + dx + " dy " + dy + " gives " + a, off < 0.06);
                }
            }
        }
    }
}
