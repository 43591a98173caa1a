import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Members used here but declared in other parts of this class:
//   public static int nextRandom()
//   private static int approximateAngle(int dx, int dy)
//   private static int integerSqrt(int value)
//   private static void resetTurnState()
//   private static void launchPlayer(int[] car, int angle, int speed)
//   public static void vibrate2(int duration)
//   applyAction(int[], int[], int, int, int), runCommand(int[], int, boolean),
//   fireAtTarget(int[], int, int, boolean)
public final class AppMidlet extends Canvas implements Runnable, AudioResources {

    public static MIDlet midlet;
    public static boolean running;

    private static Thread gameThread;

    private static byte[] keyCodeMap;

    private static boolean dragPossible;

    private static int flickTimer;

    /**
     * This part only ever assigns single-bit values, so a mask such as 0x100800 tests two states
     * at once.
     */
    private static int gameState2;

    private static int pendingState;

    private static int pendingCommand;

    private static int pendingTimer;

    private static byte[] teamColors;

    private static byte[] extraData;

    private static int roundIndex;

    private static boolean hardMode;

    private static int lastCommand = -1;

    private static byte[] roundResults = new byte[10];

    private static byte touchNumber;

    /**
     * [0..2] are x, y and height in 16.16 fixed point, [3..5] their per-tick velocities, and
     * [6..8] a saved copy of [0..2].
     */
    private static int[] playerState;

    private static int playerIndex;

    public static int[][] carMeta;

    public static int[][][] carFrames;

    private static int ballTimeout;

    private static int releaseInfo;

    private static int[][] activePlayers;

    private static int cooldown;

    private static int outKind;

    private static int pendingPlayerNumber;

    private static int pendingSide;

    private static int holdTicks;

    private static int lastTouchId;

    private static int holderNumber;

    private static int previousHolderNumber;

    public static int altPhaseTimer;

    private static boolean dashing;

    private static boolean actionHeld;

    private static byte aimCounter;

    private static boolean steeringLocked;

    public static byte[] paletteData;

    private static int[] sinTable;

    private static int rankCursor;

    private static int rankReady;

    private static int[] bestDistances = {1, 1};

    private static int[] bestIndexes = {1, 1};

    /**
     * A non-negative speed is scaled by 1.5, so 40 becomes 60. A negative speed is replaced by
     * four times the distance, kept within 4..150.
     */
    private static void placeCar(int[] car, int index, int speed, int frame) {
        // a negative speed asks for one derived from the distance
        int autoSpeed = (speed < 0) ? 1 : 0;
        if (autoSpeed == 0) {
            speed = speed * 3 >> 1;
        }
        altPhaseTimer = 5;
        dashing = false;
        actionHeld = false;
        if (playerIndex == 1) {
            cooldown = -1;
        }
        int[] carState = carFrames[index][frame];
        int height = carState[18] * 2 << 16;
        int dx = carState[0] - playerState[0] >> 16;
        int dy = carState[1] + height - playerState[1] >> 16;
        int angle = approximateAngle(dx, dy);
        int dis = dx * dx + dy * dy;
        int d = 0;
        // Lift is only computed beyond 20 units (400 squared) or when the speed is automatic;
        // otherwise d stays 0.
        if ((dis > 400) || (autoSpeed != 0)) {
            int max = integerSqrt(dis);
            if (autoSpeed != 0) {
                // For example, dx 30 and dy 40 give a distance of 50 and a speed of 200, which is
                // clamped to 150.
                if ((speed = max << 6 >> 4) < 4) {
                    speed = 4;
                }
                if (speed > 150) {
                    speed = 150;
                }
            }
            // Distance 50 at speed 150 gives a lift of 5461, or 6229 in auto mode. d below is lift
            // * 24.
            int lift = (max << 14) / speed;
            if (autoSpeed != 0) {
                lift += 768;
                speed <<= 1;
            }
            d = (lift * 12288) >> 9;
        }
        launchPlayer(car, angle, speed);
        playerState[5] = d;
        applyAction(carState, carMeta[index], 0, 0, 9);
        if (autoSpeed != 0) {
            carState[21] = 72;
            carState[22] = 72;
        }
        playerState[12] = 1;
    }

    /**
     * Each car record is 360 bytes after a 24-byte header. Bytes 16-21 fill carMeta and
     * teamColors, and eleven 22-byte entries start at byte 30, each a 16-byte name followed by
     * packed nibbles.
     */
    public static void loadCarData(byte[] buffer, int carid, byte[] carStats, int secondary, boolean doBoost) {
        int offset = 24 + carid * 360;
        carMeta[secondary][1] = buffer[offset + 16] & 0xff;
        carMeta[secondary][2] = buffer[offset + 17] & 0xff;
        teamColors[secondary * 4 + 0] = (byte) (buffer[offset + 18] & 0xff);
        teamColors[secondary * 4 + 1] = (byte) (buffer[offset + 19] & 0xff);
        teamColors[secondary * 4 + 2] = (byte) (buffer[offset + 20] & 0xff);
        teamColors[secondary * 4 + 3] = (byte) (buffer[offset + 21] & 0xff);
        int boost;
        // For side 0, boost is -12, 0 or 20 at skill 0, 1 or 2, and skill 0 is then quadrupled to
        // -48. Because boost is subtracted, a negative value raises speed and weight.
        if (secondary == 0) {
            boost = (GameMenu.skillLevel - 1) * 12;
            if (GameMenu.skillLevel == 2) {
                boost += 8;
            }
            if (GameMenu.gameMode == 2) {
                boost += GameMenu.scrollAccel;
            }
        } else {
            if (doBoost) {
                // Shifts carMeta[1][2], freshly read from the buffer, by the difference of the two
                // [8] counters that switchLane increments, then keeps it within 0..10.
                int difficulty = carMeta[1][8] - carMeta[0][8];
                carMeta[1][2] += difficulty;
                if (carMeta[1][2] < 0) {
                    carMeta[1][2] = 0;
                }
                if (carMeta[1][2] > 10) {
                    carMeta[1][2] = 10;
                }
            }
            boost = 0;
            if (GameMenu.gameMode == 2) {
                boost = -GameMenu.scrollAccel;
            }
        }
        if ((secondary == 0) && (GameMenu.skillLevel == 0)) {
            boost <<= 2;
        }
        int pos = offset + 30;
        for (int num = 0; num < 11; num++) {
            int[] state = carFrames[secondary][num];
            int index2;
            // A null carStats keeps the stored order; otherwise carStats[num] picks which stored
            // entry fills slot num.
            if (carStats == null) {
                index2 = num;
            } else {
                index2 = carStats[num];
            }
            int dataPos = pos + index2 * 22;
            if (secondary == 0) {
                state[32] = GameMenu.rowStatus[index2];
            }
            state[36] = index2;
            System.arraycopy(buffer, dataPos, GameMenu.menuTexts[11 * secondary + num], 0, 16);
            int so = (num == 0) ? 100 : 128;
            // state[33] is the global slot 0..21, which also indexes menuTexts.
            state[33] = 11 * secondary + num;
            int tech = (buffer[dataPos + 16] >> 4) & 0xf;
            // Speed is nibble * 128 / 10 + 170 - boost. Nibble 5 at boost 0 gives 234, while
            // nibble 7 gives 259 and is clamped.
            int speedVal = (buffer[dataPos + 16] & 0xf) << 7;
            speedVal /= 10;
            speedVal += 170 - boost;
            int h = (buffer[dataPos + 18] >> 4) & 0xf;
            h *= 128;
            h /= 10;
            h += 64;
            // Weight is (nibble * 32 / 10 + base - boost) / 2, with a base of 100 for slot 0 and
            // 128 otherwise. Nibble 10 with base 128 gives 80, so state[35] is 32768 / 80 = 409.
            // state[35] uses the unclamped weight, so weight must stay positive.
            int weight = (buffer[dataPos + 17] & 0xf) << 5;
            weight /= 10;
            weight += so - boost;
            weight >>= 1;
            if ((secondary == 1) && (GameMenu.toggled[1])) {
                weight = 1;
            }
            state[35] = 32768 / weight;
            if (speedVal > 254) {
                speedVal = 254;
            }
            if (tech > 254) {
                tech = 254;
            }
            if (h > 254) {
                h = 254;
            }
            if (weight > 254) {
                weight = 254;
            }
            // The clamps to 254 let the four fields pack one byte each. tech is a nibble and never
            // reaches its clamp.
            state[34] = tech << 24 | speedVal << 16 | h << 8 | weight;
        }
    }

    /**
     * Acts only when steering is unlocked, gameState2 has neither 0x800 nor 0x100000 set, and
     * car[10] is 4, or car[10] is 5 within about 11 units (under 120 squared). It aims where
     * playerState will be two ticks ahead.
     */
    private static void steerOpponent(int[] car, int num) {
        int dx = playerState[0] + (playerState[3] << 1);
        int dy = playerState[1] + (playerState[4] << 1);
        // Keeping 8 fractional bits makes the squared sum >> 16 come out in whole units squared.
        int diffVectX = dx - car[0] >> 8;
        int diffVectY = dy - car[1] >> 8;
        if ((!steeringLocked) && ((car[10] == 4) || ((((diffVectX * diffVectX + diffVectY * diffVectY) >> 16) < 120) && (car[10] == 5))) && (((gameState2 & 0x100800) == 0))) {
            int dyr = dy;
            if (dyr < 0) {
                dyr = -dyr;
            }
            if (carMeta[num][6] == 0) {
                // 10485760 is 160 << 16, so this mirrors y for side 0.
                dyr = 10485760 - dyr;
            }
            // x is scaled by 20768/65536 and offset by 33 units, so x 0 maps to 33 and x 48 to
            // about 48.2. y is scaled by 12320/65536, so 160 maps to about 30.
            int targetX = 20768 * (dx >> 16) + 2162688;
            int targetY = 12320 * (dyr >> 16);
            if (carMeta[num][6] == 0) {
                targetY = 10485760 - targetY;
            }
            int offX = targetX - car[0] >> 8;
            int offY = targetY - car[1] >> 8;
            if ((((diffVectX * diffVectX + diffVectY * diffVectY) >> 16) < 0) && ((offX > 50) || (offX < -50))) {
                applyAction(car, carMeta[num], playerState[0], targetY, 5);
                return;
            }
            // The action is only re-issued when the car is more than about 0.77 units off target.
            if (((offX * offX + offY * offY) >> 8 > 150) || ((offX * offX + offY * offY) >> 8 < -150)) {
                applyAction(car, carMeta[num], targetX, targetY, 5);
            }
        }
    }

    /**
     * Copies frame num (w bytes at 8 + w * num) into the shared backbuffer at the little-endian
     * offset held in image[0..1], then decodes the first size bytes. Each call overwrites the
     * previous frame's bytes.
     */
    public static Image decodeImage(byte[] backbuffer, byte[] image, int size, int num) {
        int w = (image[4] & 0xff) | (((image[5] & 0xff) << 8));
        System.arraycopy(image, 8 + w * num, backbuffer, (image[0] & 0xff) | (((image[1] & 0xff) << 8)), w);
        return Image.createImage(backbuffer, 0, size);
    }

    // CRC-32 over the four bytes before start up to end
    private static int crc32(byte[] buf, int start, int end) {
        start -= 4;
        // end becomes a byte count, so a call with (41, 41 + n) covers n + 4 bytes starting at 37.
        end -= start;
        // This uses the reflected polynomial 0xEDB88320 with the register inverted at the start
        // and at the end, the variant PNG uses.
        int crc = -1;
        for (int i = 0; i < end; i++) {
            int j, t8 = crc ^ (buf[i + start] & 0xff);
            t8 &= 0xff;
            for (j = 0; j < 8; j++) {
                if ((t8 & 1) != 0) {
                    t8 = 0xedb88320 ^ (t8 >>> 1);
                } else {
                    t8 = t8 >>> 1;
                }
            }
            crc = crc >>> 8 ^ t8;
        }
        return ~crc;
    }

    // Writes two shaded colour ramps into the image data and recomputes the checksum after it
    private static Image createTintedImage(byte[] buffer, int size, int index1, int index2) {
        // Each paletteData entry is four little-endian bytes. Bits 16-23 become the first palette
        // byte, bits 8-15 the second and bits 0-7 the third, and the top byte is ignored.
        int target = ((paletteData[index1 * 4 + 0] & 0xff) | (((paletteData[index1 * 4 + 1] & 0xff) << 8) | ((paletteData[index1 * 4 + 2] & 0xff) << 16) | ((paletteData[index1 * 4 + 3] & 0xff) << 24))), replace = ((paletteData[index2 * 4 + 0] & 0xff) | (((paletteData[index2 * 4 + 1] & 0xff) << 8) | ((paletteData[index2 * 4 + 2] & 0xff) << 16) | ((paletteData[index2 * 4 + 3] & 0xff) << 24)));
        // buffer holds PNG data. The 8-byte signature and the 25-byte header chunk put the next
        // chunk's big-endian length at 33..36, its type at 37..40 and its data from 41.
        int dataLen = ((buffer[33] & 0xff) << 24) | ((buffer[34] & 0xff) << 16) | ((buffer[35] & 0xff) << 8) | (buffer[36] & 0xff);
        // Palette entries 0-2 come from replace and 3-5 from target, three bytes each. Row y
        // darkens every channel by (50 - 10y) * y, which is 0, 40 or 60, floored at 0, so a
        // channel of 200 gives 200, 160 and 140. The chunk must hold at least 18 data bytes.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int r = ((target >> ((2 - x) << 3)) & 0xff) - (((50 - y * 10)) * y);
                if (r < 0) {
                    r = 0;
                }
                buffer[(9 + y * 3) + x + 41] = (byte) (r & 0xff);
                r = ((replace >> ((2 - x) << 3)) & 0xff) - (((50 - y * 10)) * y);
                if (r < 0) {
                    r = 0;
                }
                buffer[(0 + y * 3) + x + 41] = (byte) (r & 0xff);
            }
        }
        // A PNG chunk CRC covers the type and the data, which is why crc32 starts four bytes
        // before 41. The CRC is stored big-endian directly after the data.
        int crc = crc32(buffer, 41, 41 + dataLen);
        buffer[41 + dataLen + 0] = (byte) ((crc >> 24) & 0xff);
        buffer[41 + dataLen + 1] = (byte) ((crc >> 16) & 0xff);
        buffer[41 + dataLen + 2] = (byte) ((crc >> 8) & 0xff);
        buffer[41 + dataLen + 3] = (byte) ((crc >> 0) & 0xff);
        return Image.createImage(buffer, 0, size);
    }

    /**
     * Records are 4 bytes (width, height, source x, source y) when clear is true. Otherwise they
     * are 6 bytes, and bytes 4 and 5 are an anchor subtracted from the position. The clip limits
     * the sheet to one cell and is still set on return.
     */
    public static void drawSprite(Graphics dc, Image image, byte[] spriteData, int index, int x, int y, boolean clear) {
        int offset = index * ((clear) ? 4 : 6);
        if (!clear) {
            x -= spriteData[offset + 4] & 0xff;
            y -= spriteData[offset + 5] & 0xff;
        }
        dc.setClip(x, y, spriteData[offset + 0] & 0xff, spriteData[offset + 1] & 0xff);
        dc.drawImage(image, x - (spriteData[offset + 2] & 0xff), y - (spriteData[offset + 3] & 0xff), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Scores [2 + playerIndex] before endManeuver, because endManeuver clears playerState[11].
     */
    private static void handleSteer(int what) {
        holdTicks = 0;
        if (playerState[11] == 1) {
            GameMenu.scores[2 + playerIndex]++;
        }
        endManeuver();
        resetTurnState();
        int px = playerState[0];
        px >>= 16;
        px -= 48;
        int result;
        // A lane switch needs x within 8 units of 48, height under 6, and what other than 1.
        // Otherwise x, y and height are saved into [6..8] for resetRound.
        if ((what != 1) && (px > -8) && (px < 8) && (playerState[2] < (6 << 16))) {
            switchLane(what);
            result = 1;
        } else {
            outKind = what;
            System.arraycopy(playerState, 0, playerState, 6, 3);

            flickTimer = 30;
            gameState2 = 32;
            runCommand(carMeta[0], 4, false);
            runCommand(carMeta[1], 4, false);
            result = 0;
            if (!hardMode) {
                SoundManager.playSound(0);
            }
        }
        if (hardMode) {
            lastCommand = -1;
            // Rounds 1..10 map to slots 0..9, and later rounds alternate between 8 and 9. Only a
            // slot still at -1 takes a result.
            int slot = roundIndex;
            if (slot > 10) {
                slot = 8 + ((slot - 1) & 1);
            } else {
                slot--;
            }
            if (roundResults[slot] == -1) {
                roundResults[slot] = (byte) result;
                SoundManager.playSound(0);
            }
        }
    }

    private static void switchLane(int c) {
        int last = playerIndex;
        if (touchNumber == 0) {
            last = last ^ 1;
        }
        if (c == 2) {
            // 147456 is 2.25 << 16. The new side is c ^ carMeta[0][6].
            playerState[1] -= 147456;
            c = 1;
        } else {
            playerState[1] += 147456;
            c = 0;
        }
        playerIndex = (c ^ carMeta[0][6]);
        playerState[3] = 0;
        playerState[4] = 0;
        playerState[5] = 0;
        vibrate2(300);
        SoundManager.playSound(2);

        GameMenu.scores[playerIndex ^ 1]++;
        if (last != playerIndex) {
            GameMenu.scores[4 + (playerIndex ^ 1)]++;
        }
        carMeta[playerIndex ^ 1][8]++;
        previousHolderNumber = holderNumber;

        if (hardMode) {
            lastCommand = -1;
            flickTimer = 36;
            gameState2 = 2048;

        } else {
            flickTimer = 36;
            if (last == playerIndex) {
                gameState2 = 128;
                c = 4;
            } else {
                gameState2 = 64;
                c = 3;
            }
            runCommand(carMeta[playerIndex ^ 1], c, false);
            runCommand(carMeta[playerIndex], 4, false);

        }
    }

    private static void resetRound(int what) {
        playerState[3] = 0;
        playerState[4] = 0;
        playerState[5] = 0;
        if (!hardMode) {
            // Restores the position handleSteer saved in [6..8]; hard mode keeps the current
            // position instead.
            System.arraycopy(playerState, 6, playerState, 0, 3);
        }
        int last = playerIndex;
        if (what == 1) {
            if (hardMode) {
                lastCommand = -1;
                flickTimer = 18;
                gameState2 = 2048;
            } else {
                playerIndex = (last ^ 1);
                runCommand(carMeta[0], 7, false);
                runCommand(carMeta[1], 7, false);
                gameState2 = 16384;
                if (playerState[8] > 196608) {
                    playerState[2] = 196608;
                }
            }
            return;
        }
        int x, y, angle;
        int flip;
        if (what == 2) {
            flip = 1;
        } else {
            flip = 0;
        }
        int side = (flip ^ carMeta[0][6]);
        playerIndex = side;
        int px = playerState[0];
        px >>= 16;
        px -= 48;
        if (side != last) {
            angle = 16;
            x = 48;
            y = 153;
        } else {
            SoundManager.playSound(4);
            playerIndex = side ^ 1;
            if (px >= 0) {
                x = 94;
            } else {
                x = 0;
            }
            y = 159;
            angle = 28;
        }
        // Mirrors the spot, so y 153 becomes 7 and angle 28 becomes 4.
        if (what == 2) {
            y = 160 - y;
            angle = 32 - angle;
        }
        if (hardMode) {
            lastCommand = -1;
            flickTimer = 18;
            gameState2 = 2048;
        } else {
            playerState[0] = x << 16;
            playerState[1] = y << 16;
            playerState[2] = 0;
            playerState[9] = 12;
            playerState[10] = angle;
            if (side != last) {
                runCommand(carMeta[0], 8, false);
                runCommand(carMeta[1], 8, false);
                gameState2 = 32768;

            } else {

                GameMenu.scores[6 + (side ^ 1)]++;
                runCommand(carMeta[0], 9, false);
                runCommand(carMeta[1], 9, false);
                gameState2 = 65536;
            }
        }

    }

    private static void updatePhysics() {
        if (playerState[11] == 0) {
            int realX, realY;
            int oldYi = playerState[1] >> 16;
            int oldZi = playerState[2];
            // Gravity removes 0.1875 units per tick. A ground hit reverses vertical speed at
            // 11/16, and on the ground 60/64 of horizontal speed is kept each tick.
            playerState[5] -= 3 << 12;
            playerState[0] += playerState[3];
            playerState[1] += playerState[4];
            playerState[2] += playerState[5];
            if (playerState[2] <= 0) {
                playerState[2] = 0;
                playerState[5] = -(playerState[5] * 11 >> 4);
            }
            if (playerState[2] == 0) {
                playerState[3] = playerState[3] * 60 >> 6;
                playerState[4] = playerState[4] * 60 >> 6;
            }
            realX = playerState[0] >> 16;
            realX -= 48;
            realY = playerState[1];
            realY >>= 16;

            // Crossing y 0 or 160 below height 6, with x 8 to 10 units off centre, pins y to the
            // line and reflects at 3/4.
            if (
                    ((((realY) < 0) && (oldYi >= 0)) || ((realY) >= ((160)) && (oldYi < ((160)))))
                            && (playerState[2] < (6 << 16))
                            && (
                            ((realX <= -8)
                                    && (realX > -10))
                                    || (
                                    (realX < 10)
                                            && (realX >= 8)))
                    ) {
                if (realY < 0) {
                    playerState[1] = 0;
                } else {
                    playerState[1] = 159 << 16;
                }
                playerState[3] = playerState[3] * 3 >> 2;
                playerState[4] = -(playerState[4] * 3 >> 2);

            }
            if ((((realY) < 0) && ((realY) >= -(5))) || ((realY) >= ((160)) && ((realY) <= ((160)) + (5)))) {//check for bouncing off the top
                if (
                        (realX >= -10)
                                && (realX <= 10)
                                && (oldZi >= (6 << 16)) //was at height 6 or above, now below it
                                && (playerState[2] < (6 << 16))) {
                    playerState[2] = (6 << 16);
                    playerState[5] = -(playerState[5] * 3 >> 2);
                }
            }
            if ((playerState[2] < (6 << 16)) && ((realY >= ((160)) + (5))) && ((realY < ((160)) + (7)))) {
                playerState[1] = 164 << 16;
            }
        }
        // [13] gets the side whose half (split at y 80) contains the position.
        if (playerState[1] > (80 << 16)) {
            playerState[13] = carMeta[0][6];
        } else {
            playerState[13] = carMeta[0][6] ^ 1;
        }
    }

    private static void chooseWaypoint(int[] pos, int mode) {
        int x = pos[0];
        int y = pos[1];
        int d = 64;
        if (mode == 1) {
            if (playerState[1] >> 16 < 80) {
                int limit = 30 << 16;
                if (y < limit) {
                    y = limit;
                }
            } else {
                int limit = 130 << 16;
                if (y > limit) {
                    y = limit;
                }
            }
        } else {
            if (playerState[0] >> 16 > 48) {
                d = -64;
            }
            if (playerState[1] >> 16 > 80) {
                d = -d;
            }
        }
        int cx = x - playerState[0] >> 16;
        int cy = y - playerState[1] >> 16;
        // A target nearer than 24 units is replaced by a point 24 units from the player. It starts
        // at the angle toward the target and steps by d, a quarter of the 256-step circle, until
        // the point lies inside 4..96 by 8..160; index + 64 reads cosine.
        if (cx * cx + cy * cy < 576) {
            int angle = approximateAngle(cx, cy);
            for (; ; ) {
                x = sinTable[angle] * 24 + playerState[0];
                y = sinTable[angle + 64 & 0xff] * 24 + playerState[1];
                if ((x > 4 << 16) && ((x < 96 << 16))) {
                    if ((y > 8 << 16) && ((y < 160 << 16))) {
                        break;
                    }
                }
                angle += d;
                if (angle >= 256) {
                    angle -= 256;
                }
                if (angle < 0) {
                    angle += 256;
                }
            }
        }
        pos[0] = x;
        pos[1] = y;
    }

    private static void beginPass(int who, int[] state) {
        resetTurnState();
        GameMenu.scores[8 + (who ^ 1)]++;
        // endManeuver finds the holder through playerIndex, so it must run before playerIndex is
        // overwritten.
        endManeuver();
        playerIndex = who;
        int px = playerState[0];
        px >>= 16;
        px -= 48;
        int oldY = playerState[1];
        oldY >>= 16;
        // For side 1, oldY is mirrored so it measures distance from that side's own line.
        if (carMeta[who][6] == 1) {
            oldY = 160 - oldY;
        }
        vibrate2(300);
        SoundManager.playSound(0);
        playerState[2] = 0;
        playerState[3] = 0;
        playerState[4] = 0;
        playerState[5] = 0;
        int command3 = 11;
        int newX = 128 << 10;
        if ((oldY < 26) && (px > -25) && (px < 25)) {
            flickTimer = 18;
            playerState[0] = 46 << 16;
            if (carMeta[who][6] == 0) {
                playerState[1] = 17 << 16;
            } else {
                playerState[1] = 145 << 16;
            }
            playerState[6] = playerState[0];
            playerState[7] = playerState[1];
            playerState[2] = 0;
            newX = 1024;
            command3 = 12;
        }
        // Taken with probability 200/256. state[32] then counts 0, 1, 2, 4, skipping 3, and the
        // values 2 and 4 also save a pending player and side.
        if (((nextRandom() & 0xff) < 200)
                &&
                ((state[12] < 9)
                        ||
                        (state[32] == 0))
        ) {
            flickTimer = 36;
            pendingTimer = 0;
            playerState[6] = playerState[0];
            playerState[7] = playerState[1];
            lastTouchId = state[33];
            state[32]++;
            if (state[32] == 3) {
                state[32] = 4;
            }
            pendingState = newX;
            pendingCommand = command3;
            if ((state[32] == 4) || (state[32] == 2)) {
                pendingPlayerNumber = state[12];
                pendingSide = playerIndex ^ 1;
                newX = 32 << 4;
                command3 = 13;
            } else {
                newX = 16 << 4;
                command3 = 4;
            }
        }
        gameState2 = newX;
        // Maps x 0..96 to 0..24 and y 0..160 to 0..32, so x 48 and y 80 give 12 and 16.
        playerState[9] = (playerState[0] >> 16) * 192 / 96 >> 3;
        playerState[10] = ((playerState[1] >> 16 << 8) / 160) >> 3;
        runCommand(carMeta[0], command3, false);
        runCommand(carMeta[1], command3, false);
    }

    /**
     * Returns false only when the car takes control through the normal path; every early exit and
     * the immediate throw return true.
     */
    private static boolean tryOvertake(int[] state, int slot) {

        if (state[32] == 4) {
            return true;
        }
        if (state[12] == 0) {
            if (playerState[14] == 1) {
                playerState[14] = 0;
                return true;
            }
            int vx = (playerState[3] >> 16);
            int vy = (playerState[4] >> 16);
            int vv = (vx * vx + vy * vy);
            // <= 128 passes 129 of the 256 values.
            if ((nextRandom() & 0xff) <= 128) {
                return true;
            }
            if ((vv > 3) && ((nextRandom() & 0xff) < 128)) {
                touchNumber = 0;
                playerIndex = slot;
                playerState[4] = (nextRandom() % 1) * playerState[4];
                playerState[3] = (nextRandom() % 1) * playerState[3];
                playerState[14] = 1;
                return true;
            }
            if (((gameState2 & 0x100800) != 0) && ((nextRandom() & 0xff) < 128)) {
                return true;
            }
        } else {
            if ((state[22] > 0) && (state[10] != 9)) {
                return true;
            }
            playerState[14] = 0;
        }

        // we will overtake
        boolean stopFast = (state[12] != 0) && (state[2] != 0) && (playerState[2] > (3 << 15));
        playerState[14] = 0;
        lastTouchId = state[33];
        holderNumber = state[12];
        touchNumber = (byte) holderNumber;
        releaseInfo = -1;
        playerIndex = slot;
        playerState[11] = 1;
        playerState[12] = 0;
        playerState[3] = 0;
        playerState[4] = 0;
        playerState[5] = 0;
        state[14] = 1;
        activePlayers[slot] = state;
        resetTurnState();

        // A numbered car with nonzero state[2], while the height is above 1.5 units, throws at
        // once instead of holding.
        if (stopFast) {
            fireAtTarget(state, slot, 4, true);
            applyAction(state, carMeta[slot], 0, 0, 4);
            return true;
        }

        playerState[2] = 0;
        if (state[12] == 0) {
            if ((gameState2 & 0x100800) != 0) {
                playerState[0] = state[0];
                playerState[1] = state[1] - (3 << 16);
            } else {
                playerState[9] = 12;
                playerState[10] = 16;
                boolean t = state[10] >= 39 && state[10] <= 42;
                t = !t;
                runCommand(carMeta[0], 10, t);
                runCommand(carMeta[1], 10, t);
                gameState2 = 8192;
            }
        } else {
            if (state[16] != 1) {
                applyAction(state, carMeta[slot], 0, 0, 10);
            }
        }
        return false;
    }

    /**
     * Acts only while playerState[11] is 1. It clears motion and the holder's [14], sets
     * ballTimeout to 5 and keeps the holder's [7].
     */
    private static void endManeuver() {
        if (playerState[11] == 1) {
            int slot = playerIndex;
            playerState[3] = 0;
            playerState[4] = 0;
            playerState[5] = 0;
            playerState[11] = 0;
            activePlayers[slot][14] = 0;
            ballTimeout = 5;
            releaseInfo = activePlayers[slot][7];
        }
    }

    /**
     * Finds the two slots in 1..10 nearest a point shifted by -carFrames[0][0][24] * 8 in y,
     * skipping [32] == 4 and nonzero [22]. Squared distances of 32000 or more are never picked,
     * leaving the index at -1, and ties keep the earlier slot.
     */
    private static void rankOpponents() {
        cooldown = 27;
        rankCursor = 0;

        // keep the two nearest candidates
        bestDistances[0] = bestDistances[1] = 32000;
        bestIndexes[0] = bestIndexes[1] = -1;
        int px = playerState[0] >> 16;
        int py = playerState[1] >> 16;
        py -= carFrames[0][0][24] << 3;
        for (int i = 1; i < 11; i++) {
            int[] t = carFrames[0][i];
            if (t[32] == 4) {
                continue;
            }
            if (t[22] != 0) {
                continue;
            }
            int dis = (((t[0] >> 16) - px) * ((t[0] >> 16) - px)) + (((t[1] >> 16) - py) * ((t[1] >> 16) - py));
            if (dis < bestDistances[0]) {
                bestDistances[1] = bestDistances[0];
                bestIndexes[1] = bestIndexes[0];
                bestDistances[0] = dis;
                bestIndexes[0] = i;
            } else if (dis < bestDistances[1]) {
                bestDistances[1] = dis;
                bestIndexes[1] = i;
            }
        }
        rankReady = 1;
    }

}
