import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends Canvas implements Runnable, AudioResources
{

    /**
     * Starts command cmd for the team in entity. Each team has 11 units, and entity[9 + 2 * i] and
     * entity[10 + 2 * i] hold slot i's x and y. entity[5] first counts units in state 3 or higher.
     */
    private static void runCommand(int[] entity, int cmd, boolean includeKeeper) {
        entity[4] = cmd;
        int team = entity[0];
        int[][] units = carFrames[team];
        int count = 0;
        for (int i = 0; i < 11; ++i) {
            if (units[i][32] >= 3) {
                ++count;
            }
        }
        entity[5] = count;
        switch (cmd) {
            case 0: {
                resetTurnState();
                // Units are placed on the left layout, then setupRightSlots overwrites the slots,
                // so units aim at the right layout.
                setupLeftSlots(entity);
                for (int j = 0; j < 11; ++j) {
                    if (units[j][32] < 3) {
                        applyAction(units[j], entity, 0, 0, 0);
                        setPosition(units[j], entity[9 + j * 2 + 0], entity[9 + j * 2 + 1]);
                    }
                }
                setupRightSlots(entity);
                final int teamIndex = entity[0];
                for (int k = 0; k < 11; ++k) {
                    if (units[k][32] < 3) {
                        aimAt(units[k], entity[9 + k * 2 + 0], entity[9 + k * 2 + 1]);
                    }
                }
                layoutSlots(entity, playerIndex, true, false);
                activePlayers[teamIndex] = units[10];
                break;
            }
            case 1: {
                layoutSlots(entity, playerIndex, true, false);
                for (int l = 0; l < 11; ++l) {
                    if (units[l][32] < 4) {
                        applyAction(units[l], entity, 0, 0, 1);
                    }
                }
                activePlayers[team] = units[10];
                break;
            }
            case 2: {
                resetTurnState();
                for (int i = 0; i < 11; ++i) {
                    applyAction(units[i], entity, 0, 0, 4);
                }
                if (playerIndex == team) {
                    // Slots 9 and 10 of the controlled team are linked through fields 26 and 27,
                    // and slot 10 becomes active.
                    applyAction(units[9], entity, 0, 0, 9);
                    applyAction(units[10], entity, 0, 0, 2);
                    units[10][27] = 9;
                    units[10][26] = 9;
                    units[9][27] = -1;
                    units[9][26] = -1;
                    if (playerIndex == 0) {
                        selectedSlot = (highlightSlot = 9);
                    }
                }
                activePlayers[team] = units[10];
                break;
            }
            case 3: {
                final int slot = AppMidlet.restartSlot;
                int y;
                int x;
                // A random byte above 128 keeps the unit's own position as target. Otherwise the
                // target lies on y = 1 or 159, 1 to 25 pixels in from the nearer side edge.
                if (((y = (nextRandom() & 0xFF)) > 128)) {
                    x = units[slot][0] >> 16;
                    y = units[slot][1] >> 16;
                }
                else {
                    // Byte 128 gives offset 24, so x is 25 on the left or 71 on the right.
                    final int offset = y * 48 >> 8;
                    // 3145728 is 48 << 16, the centre x.
                    if (units[slot][0] < 3145728) {
                        x = offset + 1;
                    }
                    else {
                        x = 95 - offset;
                    }

                    y = 1;
                    if ((entity[6] == 1)) {
                        y = 159;
                    }
                }
                final int targetX = x << 16;
                final int targetY = y << 16;
                applyAction(units[slot], entity, targetX, targetY, 5);
                // Lowers each unit's travel count by its slot index so the counts differ.
                units[slot][6] -= slot;
                for (int i = 5; i < 11; ++i) {
                    if (units[i][32] < 4) {
                        applyAction(units[i], entity, targetX, targetY, 5);
                        units[i][6] -= i;
                    }
                }
                break;
            }
            case 4: {
                int start;
                // With includeKeeper false, slot 0 is left out.
                if (includeKeeper) {
                    start = 0;
                }
                else {
                    start = 1;
                }
                for (int i = start; i < 11; ++i) {
                    applyAction(units[i], entity, 0, 0, 4);
                }
                break;
            }
            case 5: {
                setupLeftSlots(entity);
                for (int i = 0; i < 11; ++i) {
                    applyAction(units[i], entity, entity[9 + i * 2 + 0], entity[9 + i * 2 + 1], 24);
                }
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                updateSpriteGroup(units, entity, false);
                AppMidlet.actionPending = true;
                if (playerIndex == team) {
                    final int nearest = findNearestSprite(team, 5);
                    int offsetX;
                    // Stands 2 pixels (131072 = 2 << 16) on the outer side of the ball.
                    if (AppMidlet.playerState[0] < 48) {
                        offsetX = -131072;
                    }
                    else {
                        offsetX = 131072;
                    }
                    AppMidlet.actionTimer = 0;
                    applyAction(units[nearest], entity, AppMidlet.playerState[0] + offsetX, AppMidlet.playerState[1], 14);
                    activePlayers[team] = units[nearest];
                    break;
                }
                break;
            }
            case 8: {
                layoutSlots(entity, playerIndex, false, false);
                for (int i = 1; i < 11; ++i) {
                    applyAction(units[i], entity, entity[9 + i * 2 + 0], entity[9 + i * 2 + 1], 5);
                }
                if (playerIndex == team) {
                    AppMidlet.actionTimer = 0;
                    // << 18 makes unit[24] * 4 pixels, so with unit[24] of 1 the target is 4
                    // pixels toward y = 0.
                    final int offsetY = units[0][24] << 18;
                    final int targetY = AppMidlet.playerState[1] - offsetY;
                    applyAction(units[0], entity, AppMidlet.playerState[0], targetY, 16);
                    activePlayers[team] = units[0];
                    break;
                }
                break;
            }
            case 9: {
                updateSpriteGroup(units, entity, false);
                AppMidlet.actionPending = true;
                if (playerIndex == team) {
                    final int nearest = findNearestSprite(team, 5);
                    AppMidlet.actionTimer = 0;
                    final int ballX = AppMidlet.playerState[0];
                    int targetX;
                    if (ballX < 3145728) {
                        targetX = ballX - 131072;
                    }
                    else {
                        targetX = ballX + 131072;
                    }
                    applyAction(units[nearest], entity, targetX, AppMidlet.playerState[1], 25);
                    activePlayers[team] = units[nearest];
                    break;
                }
                break;
            }
            case 10: {
                layoutSlots(entity, playerIndex, false, false);
                for (int i = 1; i < 11; ++i) {
                    applyAction(units[i], entity, entity[9 + i * 2 + 0], entity[9 + i * 2 + 1], 5);
                }
                if (playerIndex == team && includeKeeper) {
                    int targetY = 10;
                    if ((entity[6] == 0)) {
                        targetY = 150;
                    }
                    AppMidlet.actionTimer = 0;
                    // The keeper heads to centre x 48, at y 10 or 150 pixels by side.
                    applyAction(units[0], entity, 3145728, targetY << 16, 27);
                    activePlayers[team] = units[0];
                    break;
                }
                break;
            }
            case 11: {
                updateSpriteGroup(units, entity, false);
                AppMidlet.actionPending = true;
                // Only a team that is not the controlled one arranges units 7 to 10.
                if (playerIndex != team) {
                    planArcShots(team);
                    break;
                }
                final int nearest = findNearestSprite(team, 5);
                AppMidlet.actionTimer = 0;
                applyAction(units[nearest], entity, AppMidlet.playerState[0], AppMidlet.playerState[1], 29);
                activePlayers[team] = units[nearest];
                break;
            }
            case 12: {
                updateSpriteGroup(units, entity, false);
                if (playerIndex == team) {
                    final int nearest = findNearestSprite(team, 9);
                    int offsetY = -131072;
                    if ((entity[6] == 0)) {
                        offsetY = -offsetY;
                    }
                    applyAction(units[nearest], entity, AppMidlet.playerState[0], AppMidlet.playerState[1] + offsetY, 31);
                    activePlayers[team] = units[nearest];
                    break;
                }
                break;
            }
            case 13: {
                for (int i = 10; i >= 0; --i) {
                    applyAction(units[i], entity, 0, 0, 4);
                }
                if (AppMidlet.setPieceTeam == team) {
                    // (-20, 80) in pixels, left of the pitch edge.
                    applyAction(units[AppMidlet.setPieceSlot], entity, -1310720, 5242880, 5);
                    break;
                }
                break;
            }
            case 14: {
                resetUnitPositions(units, entity);
                if (playerIndex == team) {
                    final int nearest = findNearestSprite(team, 9);
                    resetUnit(units[nearest], entity, nearest);
                    // Fixed start at (48, 120) pixels; the target y is 3 sub-pixel units above the
                    // ball.
                    units[nearest][0] = 3145728;
                    units[nearest][1] = 7864320;
                    applyAction(units[nearest], entity, AppMidlet.playerState[0], AppMidlet.playerState[1] - 3, 31);
                    activePlayers[team] = units[nearest];
                    break;
                }
                break;
            }
        }
    }
    public static MIDlet midlet;
    private static byte[] rawData;
    public static int keyState;
    private static boolean actionPending;
    private static int gameState2;
    private static boolean hardMode;
    private static int[] colorTemp;
    private static byte[] actionTable;
    private static int cameraPanX;
    private static int bonusLevel;
    private static int[] playerState;
    private static int playerIndex;
    public static int[][] carMeta;
    public static int[][][] carFrames;
    private static int selectedSlot;
    private static int highlightSlot;
    private static int pendingSlot;
    private static int unitMask;
    private static int ballTimeout;
    private static int lastTouchMask;
    private static int[][] activePlayers;
    private static int setPieceSlot;
    private static int setPieceTeam;
    private static int restartSlot;
    private static int bonusValue;
    public static int dashEnergyA;
    public static int altPhaseTimer;
    private static boolean dashingA;
    private static boolean fadeOn;
    private static boolean dashingB;
    private static boolean pendingFlag;
    private static int actionTimer;
    private static byte aimCounter;
    private static int[] sinTable;
    
    private static void updateUnits(int[] entity) {
        layoutSlots(entity, playerIndex, true, false);
        final int team = entity[0];
        for (int i = 0; i < 11; ++i) {
            if (carFrames[team][i][32] < 4) {
                if (team == playerIndex && i == 9) {
                    // Slot 9 of the controlled team sits 4 pixels further along unit[24].
                    setPosition(carFrames[team][i], entity[9 + i * 2 + 0], entity[9 + i * 2 + 1] + (4 * carFrames[team][i][24] << 16));
                }
                else {
                    setPosition(carFrames[team][i], entity[9 + i * 2 + 0], entity[9 + i * 2 + 1]);
                }
                applyAction(carFrames[team][i], entity, 0, 0, 4);
            }
        }
        // The count is set to 11 whatever the states.
        entity[5] = 11;
    }
    
    private static void planArcShots(final int team) {
        boolean inRange = false;
        final boolean leftHalf = playerState[0] < 3145728;
        int nearPostX;
        int farPostX;
        if (leftHalf) {
            // The posts sit 6 pixels either side of centre x = 48, with the one on the ball's side
            // first.
            nearPostX = 42;
            farPostX = 54;
        }
        else {
            nearPostX = 54;
            farPostX = 42;
        }
        int depth;
        // Distance to the goal line, which is y = 160 when carMeta[team][6] is 0 and y = 0
        // otherwise.
        if (carMeta[team][6] == 0) {
            depth = 160 - (playerState[1] >> 16);
        }
        else {
            depth = playerState[1] >> 16;
        }
        final int dx1 = nearPostX - (playerState[0] >> 16);
        final int dx2 = farPostX - (playerState[0] >> 16);
        final int dist1Sq = dx1 * dx1 + depth * depth;
        final int dist2Sq = dx2 * dx2 + depth * depth;
        // Both posts must be within 64 pixels (4096 = 64 squared), and the ball at least 11 pixels
        // from the goal line.
        if (depth >= 11 && dist1Sq < 4096) {
            inRange = (dist2Sq < 4096);
        }
        if (!inRange) {
            return;
        }
        final int dist1 = integerSqrt(dist1Sq);
        final int dist2 = integerSqrt(dist2Sq);
        // Guards the divisions below.
        if (dist1 <= 0 || dist2 <= 0) {
            return;
        }
        if ((carMeta[team][6] == 1)) {
            // The sign flips only after the distances are squared, so it sets direction without
            // changing the range test.
            depth = -depth;
        }
        // Points 10 pixels from the ball toward each post.
        final int ux1 = dx1 * 10 / dist1;
        final int uy1 = depth * 10 / dist1;
        final int ux2 = dx2 * 10 / dist2;
        final int uy2 = depth * 10 / dist2;
        final int lineX = ux2 - ux1;
        final int lineY = uy2 - uy1;
        final int lineLength = integerSqrt(lineX * lineX + lineY * lineY);
        if (lineLength <= 0) {
            return;
        }
        // Spread four units evenly along the line between both posts
        final int stepX = (lineX * 3 << 16) / lineLength;
        final int stepY = (lineY * 3 << 16) / lineLength;
        // Units 7 to 10 start at the near-post point, each placed 3 pixels further toward the
        // far-post point.
        int x = (ux1 << 16) + playerState[0];
        int y = (uy1 << 16) + playerState[1];
        for (int i = 0; i < 4; ++i) {
            applyAction(carFrames[team][i + 7], carMeta[team], x, y, 35);
            x += stepX;
            y += stepY;
        }
    }
    
    private static void resetUnitPositions(final int[][] units, final int[] team) {
        final int teamIndex = team[0];
        for (int i = 0; i < 11; ++i) {
            if (i != 0) {
                colorTemp[0] = 1572864;
                colorTemp[1] = 5242880;
                applyAction(units[i], team, colorTemp[0], colorTemp[1], 5);
            }
            else {
                if (teamIndex == playerIndex) {
                    // The keeper goes to x 16 for the controlled team and 48 otherwise, at y 158.
                    // The others walk to (24, 80); colorTemp is only scratch.
                    colorTemp[0] = 1048576;
                }
                else {
                    colorTemp[0] = 3145728;
                }
                colorTemp[1] = 10354688;
                setPosition(units[i], colorTemp[0], colorTemp[1]);
                applyAction(units[i], team, colorTemp[0], colorTemp[1], 4);
                units[i][24] = -1;
                units[i][18] = 0;
            }
        }
    }
    
    private static void resetUnit(final int[] unit, final int[] team, final int slot) {
        // Only words 0 to 31 are cleared, so the state in 32 and the speed data in 34 and 35
        // survive the reset.
        for (int i = 0; i < 32; ++i) {
            unit[i] = 0;
        }
        unit[12] = slot;
        unit[18] = team[6];
        // Shift binds after + and *, so this is 1 << ((10 - slot) * 2 + team). Each of the 22
        // units gets its own unitMask bit: slot 10 of team 0 is bit 0, slot 0 of team 1 is bit 21.
        unit[7] = 1 << (10 - slot) * 2 + team[0];
        if (unit[18] == 1) {
            unit[24] = 1;
        }
        else {
            unit[24] = -1;
        }
    }
    
    private static void resetTurnState() {
        dashingA = (dashingB = false);
        highlightSlot = (selectedSlot = (pendingSlot = -1));
        dashEnergyA = (altPhaseTimer = 5);
        dashingA = (dashingB = false);
        altPhaseTimer = 5;
        pendingFlag = (fadeOn = false);
    }
    
    private static void applyAction(final int[] unit, final int[] team, final int targetX, final int targetY, int action) {
        // Units in state 4 ignore every action.
        if (unit[32] == 4) {
            return;
        }
        if (team[0] == 0) {
            if ((action == 20)) {
                action = 12;
            }
            else if ((action == 21)) {
                action = 12;
            }
        }
        if ((action == -1)) {
            action = 4;
        }
        final int row = action << 2;
        final int slot = unit[12];
        unit[10] = action;
        unit[17] = (actionTable[row + 0] & 0xFF);
        unit[16] = actionTable[row + 1];
        unit[11] = actionTable[row + 2];
        unit[22] = 0;
        unit[8] = 0;
        // The fourth byte of each table row selects extra setup steps
        final byte flags;
        // Bit 0x1 aims at the target and 0x2 clears the moving bit. 0x4 counts the unit in
        // team[5], 0x8 and 0x10 set a facing, 0x20 fills unit[22] from skill, and 0x40 copies
        // bonusValue.
        if (((flags = actionTable[row + 3]) & 0x1) != 0x0) {
            aimAt(unit, targetX, targetY);
        }
        if ((flags & 0x2) != 0x0) {
            unitMask &= ~unit[7];
        }
        if ((flags & 0x4) != 0x0) {
            ++team[5];
        }
        if ((flags & 0x8) != 0x0) {
            if (unit[0] < 3145728) {
                unit[25] = 8;
            }
            else {
                unit[25] = 24;
            }
        }
        if ((flags & 0x10) != 0x0) {
            if (unit[18] == 0) {
                unit[25] = 16;
            }
            else {
                unit[25] = 0;
            }
        }
        if ((flags & 0x20) != 0x0) {
            // Skill 0 gives 14, skill 1 gives 18 and skill 2 gives 23 (arithmetic shift of -18 is
            // -5).
            unit[22] = 18 - ((1 - FifaMenu.skillLevel) * 18 >> 2);
        }
        if ((flags & 0x40) != 0x0) {
            unit[21] = bonusValue;
        }
        if ((action == 4)) {
            final int dx = AppMidlet.playerState[0] - unit[0] >> 16;
            final int dy = AppMidlet.playerState[1] - unit[1] >> 16;
            int facing;
            // Closer than 3 pixels, facing comes from the unit's side instead of the angle.
            if (dx * dx + dy * dy < 9) {
                if (unit[18] == 0) {
                    facing = 4;
                }
                else {
                    facing = 0;
                }
            }
            else {
                // Takes the rounded octant of the direction to the ball. Octants 3 to 6 give
                // facing 4 (16 on the 0..31 scale) and the rest give 0.
                final int sector = (approximateAngle(dx, dy) + 16 & 0xE0) >> 5;
                if (sector > 2 && sector <= 6) {
                    facing = 4;
                }
                else {
                    facing = 0;
                }
            }
            unit[25] = facing << 2;
            unitMask &= ~unit[7];
            return;
        }
        if ((action == 1)) {
            aimAt(unit, team[9 + slot * 2 + 0], team[9 + slot * 2 + 1]);
            return;
        }
        if ((action == 18)) {
            aimAt(unit, AppMidlet.playerState[0], AppMidlet.playerState[1]);
            return;
        }
        if ((action == 9)) {
            unit[21] = 9;
            return;
        }
        if ((action == 10)) {
            unit[21] = 0;
            unit[30] = 0;
            unit[6] = 10000;
            unit[27] = -1;
            unit[28] = (unit[26] = -1);
            unit[14] = 1;
            unit[3] = 0;
            altPhaseTimer = 5;
            dashEnergyA = 5;
            pendingFlag = (fadeOn = false);
            dashingA = (dashingB = false);
            if (team[0] == 0) {
                AppMidlet.keyState &= -17;
            }
            else {
                unit[31] = (((nextRandom() & 0xFF) & 0xF) - 7);
            }
            // Computes (unit[24] * speed) << 9, a starting y velocity along the unit's direction.
            unit[4] = (unit[24] * (unit[34] & 0xFF) << 9);
            unitMask |= unit[7];
            AppMidlet.playerState[17] = 0;
            AppMidlet.playerState[18] = unit[24] * 2 << 16;
            if (unit[18] == 0) {
                unit[25] = 16;
                return;
            }
            unit[25] = 0;
            return;
        }
        else if ((action == 12)) {
            if (team[0] == 0) {
                unit[6] = 10000;
                // A team 0 unit that is still moving keeps its course. Otherwise it stops and bit
                // 16 of keyState is cleared.
                if ((unitMask & unit[7]) != 0x0) {
                    return;
                }
                AppMidlet.keyState &= -17;
                unit[17] = 30;
                unit[3] = (unit[4] = 0);
                if (unit[18] == 0) {
                    unit[25] = 16;
                    return;
                }
                unit[25] = 0;
                return;
            }
            else {
                final int[] opponent = activePlayers[team[0] ^ 0x1];
                int aimX;
                int aimY;
                if ((unitMask & opponent[7]) != 0x0) {
                    // A moving opponent is led by 16 frames of its velocity.
                    aimX = opponent[0] + (opponent[3] << 4);
                    aimY = opponent[1] + (opponent[4] << 4);
                }
                else {
                    aimX = opponent[0];
                    aimY = opponent[1];
                }
                unit[20] = opponent[25];
                aimAt(unit, aimX, aimY);
                return;
            }
        }
        else if ((action == 20 || action == 21 || action == 45)) {
            int aimX;
            int aimY;
            if (action == 20 || action == 45) {
                if (AppMidlet.playerState[11] == 0) {
                    aimX = AppMidlet.playerState[0] + (AppMidlet.playerState[3] << 2);
                    aimY = AppMidlet.playerState[1] + (AppMidlet.playerState[4] << 2);
                }
                else {
                    aimX = AppMidlet.playerState[0];
                    aimY = AppMidlet.playerState[1];
                }
            }
            else {
                final int[] opponent = activePlayers[team[0] ^ 0x1];
                if ((unitMask & opponent[7]) != 0x0) {
                    aimX = opponent[0] + (opponent[3] << 4);
                    aimY = opponent[1] + (opponent[4] << 4);
                }
                else {
                    aimX = opponent[0];
                    aimY = opponent[1];
                }
            }
            aimAt(unit, aimX, aimY);
            unit[6] = 100;
            unit[20] = 40000;
            unit[21] = 8;
            return;
        }
        else if ((action == 39 || action == 40)) {
            final int savedSpeed = unit[34];
            // Speed is doubled only while aimAt runs, giving double velocity and half the travel
            // count. The saved word and its reciprocal are restored so the upper bytes of unit[34]
            // survive. The low byte must be nonzero or the division fails.
            unit[34] = (unit[34] & 0xFF) << 1;
            unit[35] = 32768 / unit[34];
            aimAt(unit, targetX, targetY);
            unit[34] = savedSpeed;
            unit[35] = 32768 / (savedSpeed & 0xFF);
            return;
        }
        else if ((action == 33)) {
            // Aims at the ball half a velocity step ahead; the >> 8 gives half the speed aimAt
            // would.
            unit[25] = (approximateAngle(AppMidlet.playerState[0] + (AppMidlet.playerState[3] >> 1) - unit[0] >> 16, AppMidlet.playerState[1] + (AppMidlet.playerState[4] >> 1) - unit[1] >> 16) >> 3);
            unitMask |= unit[7];
            final int index = unit[25] << 3;
            unit[3] = sinTable[index] * (unit[34] & 0xFF) >> 8;
            unit[4] = sinTable[(index + 64 & 0xFF)] * (unit[34] & 0xFF) >> 8;
            unit[6] = 13;
            return;
        }
        else if ((action == 15)) {
            AppMidlet.playerState[11] = 1;
            AppMidlet.playerState[0] = unit[0];
            AppMidlet.playerState[1] = unit[1];
            AppMidlet.playerState[2] = 204800;
            unit[14] = 1;
            return;
        }
        else {
            if ((action == 44)) {
                final int savedSpeed = unit[34];
                // Same as actions 39 and 40 at one and a half times the speed, so speed 40 aims as
                // 60.
                unit[34] = ((unit[34] & 0xFF) * 3 >> 1);
                unit[35] = 32768 / unit[34];
                aimAt(unit, targetX, targetY);
                unit[34] = savedSpeed;
                unit[35] = 32768 / (savedSpeed & 0xFF);
                return;
            }
            if ((action == 5 && unit[12] == 0)) {
                // Keeps the keeper's target y between 0 and 160 pixels (10420224 is 159 << 16).
                // This re-aims after any table-driven aim.
                if (targetY < 0 || targetY >= 10485760) {
                    if (targetY < 0) {
                        aimAt(unit, targetX, 100);
                    }
                    else {
                        aimAt(unit, targetX, 10420224);
                    }
                }
            }
            return;
        }
    }
    
    private static void setPosition(final int[] unit, final int x, final int y) {
        unit[0] = x;
        unit[1] = y;
    }
    
    private static void aimAt(final int[] unit, final int targetX, final int targetY) {
        if (unit[32] <= 4) {
            // Positions are 16.16 fixed point; work in whole pixels here
            final int dx = targetX - unit[0] >> 16;
            final int dy = targetY - unit[1] >> 16;
            final int distance = integerSqrt(dx * dx + dy * dy);
            final int angle = approximateAngle(dx, dy);
            // unit[35] holds 32768 / speed, so the count is about distance * 128 / speed; 64
            // pixels at speed 32 gives 256.
            unit[6] = distance * unit[35] >> 8;
            // Angles run 0..255 per turn, and adding 64 reads the cosine from the same table.
            unit[3] = sinTable[angle] * (unit[34] & 0xFF) >> 7;
            unit[4] = sinTable[(angle + 64 & 0xFF)] * (unit[34] & 0xFF) >> 7;
            unit[8] = (nextRandom() & 3) << 2;
            // Rounds to the nearest of eight directions, stored on the 0..31 facing scale as
            // multiples of 4.
            unit[25] = (angle + 16 & 0xE0) >> 3;
            // A set bit marks the unit as moving; action 4 and table flag 0x2 clear it.
            unitMask |= unit[7];
        }
    }
    
    private static void turnToward(final int[] unit, final int targetX, final int targetY) {
        final int dx = targetX - unit[0] >> 16;
        final int dy = targetY - unit[1] >> 16;
        final int distance = integerSqrt(dx * dx + dy * dy);
        final int angle = approximateAngle(dx, dy);
        final int turn;
        // The masked difference is 0..31, so the lower bound always holds. The update happens only
        // when the new direction is 0 to 8 steps past the current one.
        if ((turn = ((angle + 16 & 0xE0) >> 3) - unit[25] & 0x1F) >= -8 && turn <= 8) {
            unit[6] = distance * unit[35] >> 8;
            unit[3] = sinTable[angle] * (unit[34] & 0xFF) >> 7;
            unit[4] = sinTable[(angle + 64 & 0xFF)] * (unit[34] & 0xFF) >> 7;
            unit[25] = (angle + 16 & 0xE0) >> 3;
        }
    }
    
    private static void launchPlayer(final int[] unit, final int angle, final int speed) {
        playerState[3] = sinTable[angle] * speed >> 7;
        playerState[4] = sinTable[(angle + 64 & 0xFF)] * speed >> 7;
        playerState[5] = 0;
        ballTimeout = 5;
        // Records the shooter's bit; unit[14] and playerState[11] are cleared here and set to 1 by
        // action 15.
        lastTouchMask = unit[7];
        unit[14] = 0;
        playerState[11] = 0;
        resetTurnState();
    }
    
    private static boolean fireAtTarget(final int[] unit, final int side, final int spread, final boolean precise) {
        int charge = AppMidlet.dashEnergyA;
        AppMidlet.dashEnergyA = 5;
        fadeOn = false;
        final boolean setPiece = (AppMidlet.gameState2 & 0xC0000) != 0x0;
        // A powered shot needs open play, no precise flag and charge above 35. Side 1 also loses
        // the chance on half of its random draws.
        final boolean powered = !setPiece && !precise && (side != 1 || (nextRandom() & 0x1) != 0x1) && charge > 35;
        boolean wild = false;
        int angle;
        if (setPiece) {
            int base = 0;
            if (!hardMode) {
                // base is 0 or 128 (a half turn), chosen by the unit's side; hard mode always uses
                // 0.
                base = 128 * (1 - unit[18]);
            }
            // Values in 1..54 grow by half and others shrink to two thirds, so 40 becomes 60 and
            // 60 becomes 40.
            if (cameraPanX > 0 && cameraPanX < 55) {
                cameraPanX = cameraPanX * 3 >> 1;
            }
            else {
                cameraPanX = (cameraPanX << 1) / 3;
            }
            if ((AppMidlet.playerState[1] >> 16 < 80)) {
                angle = (base - cameraPanX & 0xFF);
            }
            else {
                angle = (base + cameraPanX & 0xFF);
            }
        }
        else {
            int dx;
            // Horizontal distance to centre x = 48, widened by spread away from the centre.
            if ((dx = 48 - (unit[0] >> 16)) > 0) {
                dx += spread;
            }
            else {
                dx -= spread;
            }
            int dy;
            if ((unit[18] == 0)) {
                dy = -(unit[1] >> 16);
            }
            else {
                dy = 160 - (unit[1] >> 16);
            }
            // More than 100 pixels from the target goal line makes the shot wild. It goes straight
            // along y at 50 extra speed, with charge zeroed and no score count.
            if (dy < -100 || dy > 100) {
                wild = true;
            }
            int direction = approximateAngle(dx, dy);
            int deviation;
            // This is the gap between goal direction and facing on the 256-step circle, folded
            // into 0..128. Above 96, an imprecise shot goes where the unit faces.
            if ((deviation = (direction - (unit[25] << 3))) < 0) {
                deviation = -deviation;
            }
            if (deviation > 128) {
                deviation = 256 - deviation;
            }
            if (wild) {
                direction = 128 * (1 - unit[18]);
            }
            else if (!precise && deviation > 96) {
                direction = unit[25] << 3;
            }
            // Power in byte 2 of unit[34] narrows the scatter; power 160 gives 64 - 20 = 44.
            final int scatter = 64 - ((unit[34] >> 16 & 0xFF) >> 3);
            // Two summed 7-bit draws give a triangular 0..254, which is scaled by scatter and
            // centred by scatter / 2. With scatter 44 the angle moves between +22 and -21.
            angle = (direction + (scatter >> 1) - (((nextRandom() & 0x7F) + (nextRandom() & 0x7F)) * scatter >> 8) & 0xFF);
        }
        if (wild) {
            charge = 0;
        }
        else {
            ++FifaMenu.scores[2 + side];
        }
        if (wild) {
            launchPlayer(unit, angle, 50 + (unit[34] >> 16 & 0xFF));
        }
        else if (!setPiece && !powered) {
            launchPlayer(unit, angle, unit[34] >> 16 & 0xFF);
        }
        else {
            // The >> 15 doubles the product, so speed is about power * charge / 35 + 1. With power
            // 100, charge 35 gives 101 and charge 70 gives 201.
            launchPlayer(unit, angle, ((unit[34] >> 16 & 0xFF) * ((charge << 16) / 70) >> 15) + 1);
        }
        // Below playerState[2] of 2 << 16, the lift starts at 69632 (1.0625 << 16).
        if (playerState[2] < 131072) {
            playerState[5] = 69632;
        }
        if (setPiece) {
            if (bonusLevel != 0) {
                playerState[5] = 86016 + (charge << 8);
            }
            if ((nextRandom() & 0xFF) < 168 && charge > 52) {
                // This parses as += (8192 + charge) << 3, so charge 60 adds 66016. It happens on
                // about 168 of 256 draws, and only above charge 52.
                playerState[5] += 8192 + charge << 3;
            }
        }
        else if (wild) {
            playerState[5] = 100000;
        }
        else if (powered) {
            playerState[5] = 69632 + (charge << 7);
        }
        playerState[12] = 0;
        // Always returns true.
        return true;
    }

}
