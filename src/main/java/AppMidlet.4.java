import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Positions are 16.16 fixed point, so ">> 16" gives whole pixels; the pitch centre is x = 48 and
 * 160 pixels is the full length used to mirror rows, so kickoff at (3145728, 5242880) is (48 <<
 * 16, 80 << 16).
 */
public final class AppMidlet extends Canvas implements Runnable, AudioResources {
    public static MIDlet midlet;
    private static Thread gameThread;
    private static int[] frameSequence = {0, 1, 2, 1};
    private static byte[] resourceBytes;
    public static int keyState;
    private static Font font;
    public static boolean screenShown = false;
    private static int stateStartTime;
    private static int playPhase;
    private static int menuDelay;
    public static int state;
    public static int menuScreen;
    public static int returnState;
    public static byte[] resultScores;
    private static byte[] spriteBytes;
    private static byte[] paletteBytes;
    private static byte[] stringBytes;
    private static int shotIndex;
    public static int period;
    private static boolean penaltyMode;
    private static int keeperDive = -1;
    private static boolean possessionLost;
    private static int aimX;
    private static int aimPower;
    private static int[] penaltiesLeft = {10, 10};
    private static byte[] penaltyResults = new byte[10];
    private static int[] ball;
    private static int controlledTeam;
    public static int[][] teams;
    public static int[][][] players;
    private static byte[][] occupancyGrid;
    private static int[][] playerCells;
    private static int[] pressureSlot;
    private static byte[] pressureCounts;
    private static int[] directionSlot;
    private static byte[] directionCounts;
    private static int restartMode;
    private static int moveMask;
    private static int closestDistance;
    private static int lastTouchId;
    private static int[][] selectedPlayers;
    private static int passTarget;
    private static int nearestScore;
    private static int passTimer;
    private static int selectedNumber;
    private static boolean ballInPlay;
    private static boolean homeReady;
    private static boolean awayReady;
    private static int pressure;
    private static byte[] pressureWeights = {50, 50, 30, 10, 10, 10, 30, 50};
    private static int halfStartMinute;
    private static int clockStart;
    public static int msPerMinute;
    private static int halfIndex;
    private static int sideSwap;
    private static int matchType;
    private static int homeSide;
    public static boolean newKickoff;
    public static boolean matchRunning;
    private static boolean targetLocked;
    private static int targetPlayer;
    private static int targetTimer;
    private static byte controlFlags;
    private static boolean ballLoose;
    private static int[] sinTable;
    public static int keeperTargetX;

    // Picks the nearest team-mate first, then lets the direction keys move the choice
    private static void chooseTarget(int team, int number, int keys) {
        // The first 17 calls after a kickoff report no target; the 18th picks the nearest
        // team-mate, and later calls only move that choice with the direction keys.
        targetTimer++;
        if (targetTimer < 18) {
            targetPlayer = -1;
            return;
        }
        if (targetTimer == 18) {
            int fromX = players[team][number][0];
            // When the low random byte exceeds 64 (191 of 256 values), the second team measures
            // from the pitch centre x = 48 instead of the passer.
            if (team == 1 && (nextRandom() & 0xff) > 64) {
                fromX = 3145728;
            }
            int fromY = players[team][number][1];
            int best = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int other = 1; other < 11; other++) {
                if (other != number && players[team][other][32] < 3) {
                    // Shifting to pixels before squaring keeps the sum inside an int; squaring raw
                    // 16.16 values would overflow.
                    int dx = players[team][other][0] - fromX >> 16;
                    int dy = players[team][other][1] - fromY >> 16;
                    int distance;
                    if ((distance = dx * dx + dy * dy) < bestDistance) {
                        bestDistance = distance;
                        best = other;
                    }
                }
            }
            targetPlayer = best;
            return;
        }
        if ((keys & 0xf) == 0) {
            return;
        }
        // Here targetPlayer is a valid number, because the 18th call always stores one (0 if
        // nobody qualifies).
        int current = targetPlayer;
        int currentX = players[team][current][0] >> 16;
        int currentY = players[team][current][1] >> 16;
        // Only a single direction bit changes a step; any other key combination keeps both steps
        // at 1 and tests x, so it searches rightwards.
        int stepX = 1;
        int stepY = 1;
        int vertical = 0;
        if (keys == 1) {
            stepX = -4;
        }
        if (keys == 2) {
            stepX = 4;
        }
        if (keys == 4) {
            stepY = 4;
            vertical = 1;
        }
        if (keys == 8) {
            stepY = -4;
            vertical = 1;
        }
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int other = 1; other < 11; other++) {
            if (other != number && other != current && players[team][other][32] < 4) {
                // Dividing by a negative step flips the sign, so "ahead > 0" means lying in the
                // pressed direction; the 4 only scales the distance.
                int relX = ((players[team][other][0] >> 16) - currentX) / stepX;
                int relY = ((players[team][other][1] >> 16) - currentY) / stepY;
                int ahead;
                if (vertical == 0) {
                    ahead = relX;
                } else {
                    ahead = relY;
                }
                int distance;
                // The current target and the passer are excluded, so at least one other team-mate
                // must lie in that direction or the choice stays.
                if (ahead > 0 && (distance = relX * relX + relY * relY) < bestDistance) {
                    best = other;
                    bestDistance = distance;
                }
            }
        }
        if (best != -1) {
            targetPlayer = best;
        }
    }

    /**
     * Returns -1 unless a target is released this frame; player 0 side releases on key bit 0x10,
     * the other side once teams[0][5] + teams[1][5] reaches the threshold.
     */
    private static int getTarget(int[] player, int team, int threshold) {
        int target = -1;
        if (!targetLocked) {
            if (team == 0) {
                selectedNumber = player[12];
                chooseTarget(0, selectedNumber, keyState);
                if ((keyState & 0x10) != 0) {
                    target = targetPlayer;
                }
                // Keys are consumed here so the same press is not applied again in this frame.
                keyState = 0;
            } else {
                chooseTarget(1, player[12], 0);
                if (teams[0][5] + teams[1][5] >= threshold) {
                    target = targetPlayer;
                }
            }
        }
        return target;
    }

    private static void assignPlayer(int team, int number, int action) {
        if (number != -1) {
            // Switching players first puts the previous one back to action 4, but only if its
            // player[22] counter is idle.
            if (selectedPlayers[team][12] != number) {
                if (selectedPlayers[team][22] == 0) {
                    applyAction(selectedPlayers[team], teams[team], 0, 0, 4);
                }
                selectedPlayers[team] = players[team][number];
            }
            int current;
            // Players already in one of these actions keep it; the new action is not forced over
            // them.
            if ((current = selectedPlayers[team][10]) != 12 && current != 13 && current != 20 && current != 21 && current != 33 && current != 9) {
                applyAction(selectedPlayers[team], teams[team], 0, 0, action);
            }
        }
    }

    private static void updateCamera() {
        // Aim moves 3 per frame within -30..30 and power 5 per frame within 0..55.
        if ((keyState & 1) == 1) {
            aimX -= 3;
        }
        if ((keyState & 2) == 2) {
            aimX += 3;
        }
        if (aimX < -30) {
            aimX = -30;
        }
        if (aimX > 30) {
            aimX = 30;
        }
        if ((keyState & 4) != 0) {
            aimPower += 5;
        }
        if ((keyState & 8) != 0) {
            aimPower -= 5;
        }
        if (aimPower < 0) {
            aimPower = 0;
        }
        if (aimPower > 55) {
            aimPower = 55;
        }
    }

    /**
     * Rebuilds per-frame tables incrementally: every count added for a player is removed on its
     * next visit, so counters always reflect the current positions. Numbers 1..10 only; keepers
     * are not visited.
     */
    private static void updateAI(int mode, int direction, int threshold) {
        int aheadNumber = -1;
        int behindNumber = -1;
        int ownNumber = -1;
        // Distances are squared pixels, so 40000 is a start value of 200 pixels.
        int aheadDistance = 40000;
        int behindDistance = 40000;
        int opponentDistance = 40000;
        int ownDistance = 40000;
        int ballX = ball[0];
        int ballY = ball[1];
        int bestFarScore = 0;
        int bestNearScore = 0;
        if (mode >= 0) {
            selectedPlayers[controlledTeam][27] = -1;
            selectedPlayers[controlledTeam][26] = -1;
        }
        for (int number = 10; number >= 1; number--) {
            for (int team = 0; team < 2; team++) {
                int[] player;
                if ((player = players[team][number])[32] < 3) {
                    if (player[10] == 36 && playPhase == 4096) {
                        applyAction(player, teams[team], 0, 0, 4);
                    }
                    int x = player[0];
                    int y = player[1];
                    int oldCell;
                    // Removing the old cell before adding the new one keeps occupancyGrid equal to
                    // the number of players per cell; -1 marks a player left off the grid.
                    if ((oldCell = playerCells[team][number]) >= 0) {
                        occupancyGrid[team][oldCell]--;
                    }
                    int cell;
                    if (x >= 0 && y >= 0) {
                        // Cells are 8 pixels square, 16 per row, 384 in all; e.g. (48, 80) pixels
                        // gives row 10, column 6, cell 166. Cells past the end are clamped into
                        // the last one.
                        if ((cell = (y >> 19 << 4) + (x >> 19)) >= 384) {
                            cell = 383;
                        }
                        occupancyGrid[team][cell]++;
                    } else {
                        cell = -1;
                    }
                    playerCells[team][number] = cell;
                    int dx = x - ballX >> 16;
                    int dy = y - ballY >> 16;
                    int distance;
                    int ballDistance = distance = dx * dx + dy * dy;
                    if (team == controlledTeam) {
                        if (mode >= 0) {
                            if (selectedPlayers[team][12] != number) {
                                int rowFromGoal;
                                // player[18] mirrors the row so rowFromGoal counts from the same
                                // end for either half of the pitch.
                                if (player[18] == 0) {
                                    rowFromGoal = player[1] >> 16;
                                } else {
                                    rowFromGoal = 160 - (player[1] >> 16);
                                }
                                if (rowFromGoal < 35) {
                                    int offsetFromCenter;
                                    if ((offsetFromCenter = (player[0] >> 16) - 48) < 0) {
                                        offsetFromCenter = -offsetFromCenter;
                                    }
                                    if (offsetFromCenter < 35) {
                                        if (ballDistance > 1000) {
                                            selectedPlayers[team][28] = number;
                                        } else {
                                            selectedPlayers[team][27] = number;
                                        }
                                    }
                                }
                                int angle;
                                int angleDiff;
                                if ((angleDiff = (angle = approximateAngle(dx, dy)) - direction) < 0) {
                                    angleDiff = -angleDiff;
                                }
                                // Angles span 256 units, so the difference is folded into 0..128;
                                // only team-mates within 64 units (a quarter turn) of the given
                                // direction score.
                                if (angleDiff > 128) {
                                    angleDiff = 256 - angleDiff;
                                }
                                if (angleDiff <= 64) {
                                    // Rounds the angle into one of 32 sectors of 8 units; e.g.
                                    // angle 252 gives 256 >> 3 = 32, which wraps to sector 0.
                                    int sector = angle + 4 >> 3 & 0x1f;
                                    int score = 128 - angleDiff;
                                    if (team == 0) {
                                        // Free lanes without nearby opponents score higher
                                        if (directionCounts[sector] == 0 && directionCounts[sector + 1 & 0x1f] == 0 && directionCounts[sector - 1 & 0x1f] == 0) {
                                            score += 20;
                                        }
                                        if (ballDistance < 1600) {
                                            if (score > bestNearScore) {
                                                bestNearScore = score;
                                                selectedPlayers[team][27] = number;
                                            }
                                        } else if (score > bestFarScore && player[0] > 0 && player[1] > 0) {
                                            bestFarScore = score;
                                            selectedPlayers[team][26] = number;
                                        }
                                    } else {
                                        // Picks the top-left cell of the 2x2 block of cells around
                                        // the player.
                                        int cellX = (player[0] >> 16) - 4 >> 3;
                                        int cellY = (player[1] >> 16) - 4 >> 3;
                                        if (cellX >= 0 && cellY >= 0) {
                                            int cellIndex = (cellY << 4) + cellX;
                                            int otherTeam = team ^ 1;
                                            // Each opponent in that 2x2 block costs 64 points from
                                            // 256; e.g. one opponent leaves (4 - 1) << 6 = 192 to
                                            // compare with the threshold.
                                            if (4 - (occupancyGrid[otherTeam][cellIndex] + occupancyGrid[otherTeam][cellIndex + 1] + occupancyGrid[otherTeam][cellIndex + 16]
                                                    + occupancyGrid[otherTeam][cellIndex + 17]) << 6 > threshold && directionCounts[sector] == 0
                                                    && directionCounts[sector + 1 & 0x1f] == 0 && directionCounts[sector - 1 & 0x1f] == 0) {
                                                if (sector < 2500) {
                                                    if (score > bestNearScore) {
                                                        bestNearScore = score;
                                                        selectedPlayers[team][27] = number;
                                                    }
                                                } else if (score > bestFarScore) {
                                                    bestFarScore = score;
                                                    selectedPlayers[team][26] = number;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (number != 0 && player[22] == 0 && distance < ownDistance) {
                            ownDistance = distance;
                            ownNumber = number;
                        }
                    } else {
                        if (distance < opponentDistance) {
                            opponentDistance = distance;
                        }
                        if (number != 0 && player[22] == 0) {
                            // An opponent counts as ahead when dy has the opposite sign to
                            // player[24].
                            if (dy * player[24] < 0) {
                                if (distance < aheadDistance) {
                                    aheadDistance = distance;
                                    aheadNumber = number;
                                }
                            } else if (distance < behindDistance) {
                                behindDistance = distance;
                                behindNumber = number;
                            }
                        }
                        int slot;
                        // Old pressure and lane entries are withdrawn before new ones are added,
                        // so the running totals never count a player twice.
                        if ((slot = pressureSlot[number]) >= 0) {
                            pressureSlot[number] = -1;
                            pressure -= pressureWeights[slot];
                            pressureCounts[slot]--;
                        }
                        int lane;
                        if ((lane = directionSlot[number]) >= 0) {
                            directionSlot[number] = -1;
                            directionCounts[lane]--;
                        }
                        // Opponents within 30 pixels (900 squared) block their sector; within 12
                        // pixels (144) they also add to pressure.
                        if (distance < 900) {
                            int sector = approximateAngle(dx, dy) + 4 >> 3 & 0x1f;
                            directionCounts[sector]++;
                            directionSlot[number] = sector;
                            if (distance < 144) {
                                // With |dx| at most 11 the index wraps into 0..7 to fit
                                // pressureWeights; e.g. dx = -11 gives -9 >> 2 = -3, which is 5
                                // after masking.
                                int pressureIndex = dx + 2 >> 2 & 7;
                                pressure += pressureWeights[pressureIndex];
                                pressureCounts[pressureIndex]++;
                                pressureSlot[number] = pressureIndex;
                            }
                        }
                    }
                }
            }
        }
        if (playPhase == 4096) {
            int action;
            int number;
            if (ballLoose) {
                action = 20;
                if (aheadDistance < behindDistance) {
                    number = aheadNumber;
                } else {
                    number = behindNumber;
                }
                if (ball[12] == 0) {
                    assignPlayer(controlledTeam, ownNumber, 20);
                }
            } else {
                if (selectedPlayers[controlledTeam][18] == 0) {
                    action = selectedPlayers[controlledTeam][1] >> 16;
                } else {
                    action = 160 - (selectedPlayers[controlledTeam][1] >> 16);
                }
                number = -1;
                if (action < 40) {
                    number = aheadNumber;
                    action = 12;
                }
                if (number == -1) {
                    // The nearest opponent behind is chosen only when it is under a quarter of the
                    // squared distance of the one ahead.
                    if (behindDistance < aheadDistance >> 2) {
                        action = 21;
                        number = behindNumber;
                    } else {
                        action = 12;
                        number = aheadNumber;
                    }
                }
            }
            if (controlledTeam == 0) {
                assignPlayer(controlledTeam ^ 1, number, action);
            }
        }
        selectedPlayers[controlledTeam][19] = opponentDistance;
    }

    /**
     * Each visit consumes one bit of moveMask in loop order, bit 2 * (10 - number) + team, so team
     * 0 number 10 is bit 0 and team 0's keeper is bit 20; the skip path shifts too to keep later
     * bits aligned.
     */
    private static void movePlayers() {
        int ballX = ball[0];
        int ballY = ball[1];
        int mask = moveMask;
        for (int number = 10; number >= 0; number--) {
            for (int team = 0; team < 2; team++) {
                int[] player;
                if ((player = players[team][number])[32] < 4 && playPhase != 2) {
                    int screenX = player[0] >> 16;
                    int screenY = player[1] >> 16;
                    // Players far off the pitch are skipped this frame
                    if (screenX < -50 || screenX > 146 || screenY < -50 || screenY > 210) {
                        mask >>= 1;
                        continue;
                    }
                }
                if (player[22] > 0 && --player[22] <= 0) {
                    applyAction(player, teams[team], 0, 0, player[11]);
                }
                if ((mask & 1) != 0) {
                    player[0] += player[3];
                    player[1] += player[4];
                }
                if (player[5] != 0 || player[2] != 0) {
                    int oldLift = player[5];
                    // player[5] is vertical speed added to height player[2]; height is floored at
                    // 0 and speed falls by 8 each frame.
                    player[2] += player[5];
                    if (player[2] < 0) {
                        player[2] = 0;
                        player[5] = 0;
                    }
                    player[5] -= 8;
                    if (oldLift == player[5]) {
                        player[5] = 0;
                    }
                }
                // A player in action 10 carries the ball at half the ball[17], ball[18] offset, on
                // the ground.
                if (player[10] == 10) {
                    ball[0] = player[0] + (ball[17] >> 1);
                    ball[1] = player[1] + (ball[18] >> 1);
                    ball[2] = 0;
                }
                if (ballLoose) {
                    int offsetX = player[0] - ballX;
                    int offsetY = player[1] - ballY;
                    int reachX = player[10] != 33 && (player[10] < 39 || player[10] > 42) ? 1024 : 1280;
                    int reachY = player[12] == 0 ? 150 : 350;
                    if (penaltyMode) {
                        reachY = 350;
                        if (player[12] == 0 && (player[10] == 5 || player[10] == 4 || player[10] == 49)) {
                            reachY = 200;
                            reachX = 512;
                        } else if (player[12] != 0) {
                            // A negative reach makes the range empty, so in a shoot-out only the
                            // keeper can touch the ball.
                            reachY = -500;
                        }
                    }
                    // Reach values are scaled by 256 into 16.16 units; 1024 is 4 pixels and 1280
                    // is 5, while 150 is about 0.6 and 350 about 1.4 pixels.
                    int rangeX = reachX << 8;
                    int rangeY = reachY << 8;
                    // The lower y bound is inclusive but the upper one is exclusive.
                    if (offsetX >= -rangeX && offsetX <= rangeX && offsetY >= -rangeY && offsetY < rangeY) {
                        int reachHeight;
                        if (number == 0) {
                            reachHeight = player[2] + 393216 & 0x3fffffff;
                        } else {
                            // player[2] indexes sinTable here, so an outfield player's height must
                            // stay inside the table's bounds.
                            reachHeight = (sinTable[player[2]] << 1) + 196608;
                        }
                        // player[7] equal to lastTouchId cannot touch again.
                        if (ballInPlay && player[7] != lastTouchId && ball[2] <= reachHeight && (player[22] == 0 || player[10] == 9 || player[12] == 0)) {
                            if (player[12] == 0) {
                                if (ball[2] >= 0) {
                                    if (player[10] != 39 && player[10] != 40 && player[10] != 41 && player[10] != 42) {
                                        applyAction(player, teams[team], 0, 0, 4);
                                    }
                                    if (controlledTeam != team) {
                                        GameMenu.stats[4 + (team ^ 1)]++;
                                    }
                                    player[20] = 0;
                                    if (number != 0 && (playPhase & 0x100800) != 0) {
                                        break;
                                    }
                                    ballLoose = tryOvertake(player, team);
                                    if (!ballLoose && (playPhase & 0x100800) != 0) {
                                        ball[3] = ball[4] = ball[5] = 0;
                                    }
                                    if (!ballLoose && (playPhase & 0x100800) != 0 && playPhase != 32) {
                                        handleSteer(1);
                                    }
                                }
                            } else {
                                int previousTeam = controlledTeam;
                                ballLoose = tryOvertake(player, team);
                                if (!ballLoose && controlledTeam == 1 && previousTeam == 0) {
                                    possessionLost = true;
                                }
                            }
                        }
                    }
                }
                mask >>= 1;
            }
        }
    }

    private static void updateBallHandling() {
        // ball[13] selects the team; the other team's keeper is put back to action 4 every frame.
        int team = ball[13];
        if (players[team ^ 1][0][10] != 4) {
            applyAction(players[team ^ 1][0], teams[team], 0, 0, 4);
        }
        int[] keeper;
        if ((keeper = players[team][0])[10] == 43) {
            if (keeper[14] != 0) {
                runCommand(teams[0], 10, true);
                runCommand(teams[1], 10, true);
                playPhase = 8192;
                return;
            }
            applyAction(keeper, teams[team], 0, 0, 4);
            return;
        }
        if (keeper[22] != 0) {
            return;
        }
        if (keeper[16] == 0) {
            steerOpponent(keeper, team);
            // 1000 is a default that fails the 256 (16 pixel) test below unless a real distance
            // replaces it.
            int distance = 1000;
            if ((playPhase & 0xc0000) == 0) {
                int opponent = team ^ 1;
                if (selectedPlayers[opponent][14] == 1) {
                    int dx = keeper[0] - selectedPlayers[opponent][0] >> 16;
                    int dy = keeper[1] - selectedPlayers[opponent][1] >> 16;
                    // A squared distance under 16 means the keeper is within 4 pixels of the
                    // selected opponent.
                    if ((distance = dx * dx + dy * dy) < 16) {
                        ballLoose = tryOvertake(keeper, team);
                        if (!ballLoose) {
                            keeper[20] = 0;
                            selectedPlayers[opponent][14] = 0;
                            applyAction(selectedPlayers[opponent], teams[opponent], 0, 0, 4);
                            return;
                        }
                    }
                }
            }
            // Reacts only when the ball's y speed has the opposite sign to keeper[24], or is zero.
            if (ball[4] * keeper[24] <= 0 && (ballLoose || distance < 256)) {
                int endX = ball[0] + ball[3] * 30 >> 16;
                int endY = ball[1] + ball[4] * 30 >> 16;
                // Does the ball's path over the next 30 frames cross the keeper's line?
                if (lineIntersect(ball[0] >> 16, ball[1] >> 16, endX, endY, keeper[0] >> 16, keeper[1] >> 16, (keeper[0] >> 16) + 10, keeper[1] >> 16)) {
                    // In a shoot-out one dive is drawn and kept until keeperDive is set back to
                    // -1: 0..2 aim at x 56, 3..5 at x 40, 6..7 stay put. Case -1 keeps the
                    // previous keeperTargetX.
                    if (penaltyMode && keeperDive == -1) {
                        keeperDive = nextRandom() & 7;
                    }
                    if (!penaltyMode) {
                        keeperDive = -1;
                    }
                    switch (keeperDive) {
                        case -1:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            keeperTargetX = 56;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            keeperTargetX = 40;
                            break;
                        default:
                            keeperTargetX = keeper[0] >> 16;
                            break;
                    }
                    int fromCenter = keeperTargetX - 48;
                    int fromKeeper = keeperTargetX - (keeper[0] >> 16);
                    int gapY = ball[1] - keeper[1];
                    // Both values are 16.16, so the quotient is in frames; with no y speed 9 is
                    // used, which fails every "< 8" test.
                    int framesToReach;
                    if (ball[4] != 0) {
                        framesToReach = gapY / ball[4];
                    } else {
                        framesToReach = 9;
                    }
                    if (framesToReach < 0) {
                        framesToReach = -framesToReach;
                    }
                    // Dives happen only for a target within 15 pixels of centre x 48 that lies 2
                    // to 25 pixels from the keeper and will be reached within 8 frames.
                    if (fromCenter < 15 && fromCenter > -15) {
                        if (fromKeeper <= -2 && fromKeeper > -25 && framesToReach < 8) {
                            applyAction(keeper, teams[team], keeperTargetX << 16, keeper[1], 39);
                            keeper[5] = 40;
                            keeper[2] = 0;
                            return;
                        }
                        if (fromKeeper > 2 && fromKeeper < 25 && framesToReach < 8) {
                            applyAction(keeper, teams[team], keeperTargetX << 16, keeper[1], 40);
                            keeper[5] = 40;
                            keeper[2] = 0;
                            return;
                        }
                        // In a shoot-out any step target outside 44..52 is pulled in to 46 or 50.
                        if (penaltyMode) {
                            if (keeperTargetX > 52) {
                                keeperTargetX = 50;
                            } else if (keeperTargetX < 44) {
                                keeperTargetX = 46;
                            }
                        }
                        // Shifting by 8 before squaring keeps the square in an int; the test fires
                        // beyond 1 pixel, e.g. 2 pixels gives 512 squared = 262144 > 65536.
                        int shift = keeper[0] - (keeperTargetX << 16) >> 8;
                        if (shift * shift > 65536) {
                            applyAction(keeper, teams[team], keeperTargetX << 16, keeper[1], 5);
                            return;
                        }
                        // && binds tighter than ||: a ball above 6 pixels with ball[5] under
                        // 10000, or a shoot-out ball with ball[5] over 70000.
                        if (ball[2] > 393216 && ball[5] < 10000 || penaltyMode && ball[5] > 70000) {
                            keeper[5] = 10;
                            keeper[2] = 0;
                            applyAction(keeper, teams[team], keeper[0], keeper[1], 49);
                        }
                    }
                }
            }
        }
    }

    public static void setupMatch(int type, int side) {
        matchType = type;
        sideSwap = 0;
        halfIndex = 0;
        homeSide = side;
        penaltyMode = false;
        teams[0][8] = 0;
        teams[1][8] = 0;
    }

    public static void setState(int newState) {
        // Clearing keys stops a press from carrying into the new state; every state but 2 silences
        // sound.
        keyState = 0;
        state = newState;
        if (newState == 2) {
            Sound.playCheer();
        } else {
            Sound.stopAll();
        }
        switch (newState) {
            case 0:
                // The cast keeps the low 32 bits; differences taken in int arithmetic stay correct
                // across the wrap.
                stateStartTime = (int) System.currentTimeMillis();
                playPhase = 0;
                return;
            case 1:
            case 4:
                screenShown = false;
                menuDelay = 20;
                return;
            case 3:
                if (matchType == 3) {
                    GameMenu.show(22, 0);
                    return;
                }
                GameMenu.show(21, 0);
                return;
            case 5:
            case 9:
                if (newKickoff) {
                    moveMask = 0;
                    // A new kickoff clears all 19 ball fields before placing it at the centre.
                    for (int index = 0; index < 19; index++) {
                        ball[index] = 0;
                    }
                    ball[0] = 3145728;
                    ball[1] = 5242880;
                    if (halfIndex == 0) {
                        halfStartMinute = 0;
                    } else {
                        halfStartMinute = 90;
                    }
                    controlledTeam = sideSwap ^ homeSide;
                    int opponentSide = controlledTeam ^ 1;
                    initSprite(teams[0], 0, opponentSide);
                    initSprite(teams[1], 1, opponentSide ^ 1);
                    runCommand(teams[0], 0, true);
                    runCommand(teams[1], 0, true);
                    homeReady = true;
                    awayReady = true;
                    if (newState == 9) {
                        // Penalty shoot-out
                        stateStartTime = 0;
                        shotIndex = 0;
                        for (int index = 0; index < 10; index++) {
                            penaltyResults[index] = -1;
                        }
                        penaltiesLeft[0] = penaltiesLeft[1] = 10;
                        penaltyMode = true;
                        keeperDive = -1;
                        playPhase = 2048;
                    } else {
                        period = 1;
                        playPhase = 2;
                        ballInPlay = false;
                    }
                    nearestScore = 1073741824;
                    passTimer = 0;
                    passTarget = -1;
                    closestDistance = 1000;
                    lastTouchId = -1;
                    targetPlayer = -1;
                    targetTimer = 0;
                    restartMode = 1;
                    pressure = 0;
                    // Slots and counters are cleared together; updateAI subtracts an old slot's
                    // count, so a stale slot with zeroed counts would drive counters negative.
                    for (int index = 0; index < 11; index++) {
                        playerCells[0][index] = -1;
                        playerCells[1][index] = -1;
                        directionSlot[index] = -1;
                        pressureSlot[index] = -1;
                    }
                    for (int index = 0; index < 8; index++) {
                        pressureCounts[index] = 0;
                    }
                    for (int index = 0; index < 32; index++) {
                        directionCounts[index] = 0;
                    }
                    for (int index = 0; index < 384; index++) {
                        occupancyGrid[0][index] = 0;
                        occupancyGrid[1][index] = 0;
                    }
                    newKickoff = false;
                    matchRunning = true;
                } else {
                    updateSprite(teams[0], 0);
                    updateSprite(teams[1], 1);
                }
                // Backdating the start puts the clock at this half's first minute; e.g. 90 minutes
                // at msPerMinute 500 starts it 45000 ms earlier.
                clockStart = (int) System.currentTimeMillis() - halfStartMinute * msPerMinute;
                return;
            case 6:
                returnState = 6;
                menuScreen = 8;
                // halfIndex advances on every second call, when sideSwap goes from 1 back to 0.
                if (sideSwap == 1) {
                    halfIndex++;
                }
                sideSwap ^= 1;
                newKickoff = true;
                setState(1);
                return;
            case 7:
                {
                    int userTeam;
                    if (GameMenu.selectedTeam == GameMenu.userTeam) {
                        userTeam = 0;
                    } else {
                        userTeam = 1;
                    }
                    // Scores are read from the side the user's team is on; the byte cast wraps
                    // values above 127.
                    resultScores[0] = (byte) GameMenu.stats[userTeam];
                    resultScores[1] = (byte) GameMenu.stats[userTeam ^ 1];
                    menuScreen = 2;
                    returnState = 7;
                    setState(1);
                    break;
                }
            case 8:
                GameMenu.show(20, 0);
                // Assigning state directly skips the cheer that setState(2) would start.
                state = 2;
                return;
            default:
                break;
        }
    }
}
