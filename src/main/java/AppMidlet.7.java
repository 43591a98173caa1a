import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends Canvas implements Runnable, AudioResources {
    public static MIDlet midlet;
    public static boolean running;
    private static byte[] keyCodeMap;
    public static int keyState;
    private static boolean initialized;
    public static int loadStep;
    private static int tickCount;
    public static int gameState;
    private static byte[] spriteBytes;
    private static byte[] textBytes;
    private static Image digitImage;
    private static byte[] bgData;
    private static Image frameImage;
    private static byte[] frameData;
    private static boolean hardMode;
    private static int[] gridSize = {10, 10};
    private static byte[] resultHistory = new byte[10];
    public static int[][] carMeta;
    public static byte[] digitBuffer;
    private static int choice;
    private static int sideSwap;
    private static int activeSide;
    public static boolean matchOver;
    public static int dashEnergyA;
    public static int altPhaseTimer;
    public static int layoutOffset = 0;
    public static byte[] dataBytes;

    private static void drawScorePanel(Graphics g) {
        int i;
        if (sideSwap == 0) {
            // The message slot is 0 or 4 by choice when sideSwap is 0, 2 or 3 for a draw in mode
            // 2, and otherwise 1.
            i = choice == 0 ? 0 : 4;
        } else if (GameMenu.gameMode == 2 && carMeta[0][8] == carMeta[1][8]) {
            i = choice == 0 ? 2 : 3;
        } else {
            i = 1;
        }
        int i2 = 0;
        // i2 is 0 when the first side leads, 1 when the second leads and 2 on a tie. Slot 6 + i2
        // is the second line shown under message 1.
        if (carMeta[0][8] < carMeta[1][8]) {
            i2 = 1;
        } else if (carMeta[0][8] == carMeta[1][8]) {
            i2 = 2;
        }
        // Text takes 6 pixels per glyph, with its length read unsigned from byte 0. The box takes
        // the wider of the two lines.
        int i3 = (GameMenu.playerSlots[i][0] & 255) * 6;
        int i4 = i;
        if (i4 == 1 && i3 < (GameMenu.playerSlots[6 + i2][0] & 255) * 6) {
            i3 = (GameMenu.playerSlots[6 + i2][0] & 255) * 6;
        }
        layoutOffset = GameMenu.glyphTable[377];
        g.setClip(0, 0, 128, 160);
        // A white fill one pixel larger on each side, then black inside, gives a 1 pixel border.
        g.setColor(16777215);
        g.fillRect(((64 - (i3 / 2)) - 2) - 1, 78 + layoutOffset, i3 + 6, (i4 == 1 ? layoutOffset + 5 : 0) + 12);
        g.setColor(0);
        g.fillRect((64 - (i3 / 2)) - 2, 79 + layoutOffset, i3 + 4, (i4 == 1 ? layoutOffset + 5 : 0) + 10);
        GameMenu.drawText(g, GameMenu.playerSlots[i4], 1, GameMenu.playerSlots[i4][0] & 255, 64, 80, 17);
        if (i4 == 1) {
            byte b = GameMenu.glyphTable[377];
            GameMenu.drawText(g, GameMenu.playerSlots[6 + i2], 1, GameMenu.playerSlots[6 + i2][0] & 255, 64, 80 + b + 6, 17);
        }
    }

    private static void drawBannerPanel(Graphics g) {
        byte b = GameMenu.glyphTable[377];
        int i = (GameMenu.playerSlots[5][0] & 255) * 6;
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.fillRect(((64 - (i / 2)) - 2) - 1, 78 + b, i + 6, 12);
        g.setColor(0);
        g.fillRect((64 - (i / 2)) - 2, 79 + b, i + 4, 10);
        GameMenu.drawText(g, GameMenu.playerSlots[5], 1, GameMenu.playerSlots[5][0] & 255, 64, 80, 17);
    }

    private static void drawHealthBars(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(2, 148, 33, 8);
        g.setColor(46, 154, 169);
        g.fillRect(3, 150, 14, 4);
        g.setColor(104, 176, 4);
        g.fillRect(17, 150, 17, 4);
        g.setColor(255, 234, 0);
        // 16.16 fixed-point fraction of 70 scaled to the 31 pixel bar
        int i = 0;
        if (dashEnergyA > 5) {
            // For example, dashEnergyA of 35 gives (35 << 16) / 70 = 32768, and times 31 >> 16
            // that is 15 pixels. dashEnergyA takes priority over altPhaseTimer, and 5 or below
            // draws no fill.
            i = (31 * ((dashEnergyA << 16) / 70)) >> 16;
        } else if (altPhaseTimer > 5) {
            i = (31 * ((altPhaseTimer << 16) / 70)) >> 16;
        }
        g.fillRect(3, 150, i, 4);
        g.setColor(16777215);
        g.fillRect(16, 149, 1, 6);
    }

    private static void drawSelectionFrame(Graphics g, int i, int i2, int i3) {
        // Modes 1 and 3 draw four diagonal steps, 16 pixels right and 4 down each, then the mode 0
        // piece at the end. Mode 2 adds a trailing row after the mode 0 piece.
        switch (i3) {
            case 0:
                drawSprite(g, frameImage, frameData, 2, i, i2, true);
                int i4 = i2 + 5;
                drawSprite(g, frameImage, frameData, 1, i - 1, i4 + 0, true);
                drawSprite(g, frameImage, frameData, 1, (i + frameData[8]) - 1, i2, true);
                return;
            case 1:
                for (int i5 = 0; i5 < 4; i5++) {
                    drawSprite(g, frameImage, frameData, 0, i + (frameData[0] * i5), i2 + (i5 * 4) + 5 + 2, true);
                    drawSprite(g, frameImage, frameData, 3, i + (i5 * 16), i2 + (i5 * 4), true);
                }
                drawSelectionFrame(g, i + 64, i2 + 16 + 1, 0);
                return;
            case 2:
                drawSelectionFrame(g, i, i2, 0);
                int i6 = i2 - 5;
                int i7 = i + frameData[0];
                for (int i8 = 0; i8 < 4; i8++) {
                    drawSprite(g, frameImage, frameData, 0, i7 + (frameData[0] * i8), i6 + (i8 * 4) + 5 + 2, true);
                }
                return;
            case 3:
                for (int i9 = 0; i9 < 4; i9++) {
                    drawSprite(g, frameImage, frameData, 3, i + (i9 * 16), i2 + (i9 * 4), true);
                }
                drawSelectionFrame(g, i + 64 + 1, i2 + 16 + 1, 0);
                return;
            default:
                return;
        }
    }

    private static void drawItemCard(Graphics g, int i, int i2) {
        int i3;
        int i6;
        // map the event flag to its card index
        if (i == 16384) {
            i3 = 0;
        } else if (i == 32768) {
            i3 = 1;
        } else if (i == 65536) {
            i3 = 2;
        } else if (i == 131072) {
            i3 = 3;
        } else if (i == 262144) {
            i3 = 4;
        } else if (i == 64) {
            i3 = 5;
        } else if (i == 128) {
            i3 = 6;
        } else if (i == 256) {
            i3 = 7;
        } else {
            // Any other value passes through as the card index and must be a valid slotData index.
            i3 = i == 512 ? 8 : i;
        }
        int i8 = GameMenu.glyphTable[377] + 2;
        int i9 = 80 - i8;
        // Cards 7 and 8 get a coloured backdrop, yellow for 7 and red for 8.
        if (i3 > 6) {
            int i10 = 16711680;
            if (i3 == 7) {
                i10 = 16776960;
            }
            g.setColor(i10);
            g.setClip(0, 0, 128, 160);
            g.fillRoundRect(50, (i9 - 37) - 2, 27, 37, 4, 4);
        }
        g.setClip(0, 0, 128, 160);
        int i15 = 0;
        // This counts bytes up to and including the 0 terminator, so menuTexts entries must be
        // 0-terminated.
        while (GameMenu.menuTexts[i2][i15++] != 0) {
        }
        int i17 = i15 * 6;
        if (i17 < GameMenu.slotData[i3][0] * 6) {
            i17 = GameMenu.slotData[i3][0] * 6;
        }
        g.setColor(16777215);
        g.fillRect(64 - (i17 / 2) - 3, i9 - 1 + (i3 < 5 ? i8 : 0), i17 + 6, 26 - (i3 < 5 ? i8 : 0));
        g.setColor(0);
        g.fillRect(64 - (i17 / 2) - 2, i9 + (i3 < 5 ? i8 : 0), i17 + 4, 24 - (i3 < 5 ? i8 : 0));
        // Cards 0..4 show only the slot text, in a box shortened from the top by i8. Other cards
        // also show the menu text below it.
        if (i3 < 5) {
            i6 = i9 + i8;
        } else {
            int i29 = 0;
            while (GameMenu.menuTexts[i2][i29++] != 0) {
            }
            GameMenu.drawText(g, GameMenu.menuTexts[i2], 0, i29 - 1, 64, i9 + i8, 17);
            i6 = i9;
        }
        GameMenu.drawText(g, GameMenu.slotData[i3], 1, GameMenu.slotData[i3][0] & 255, 64, i6, 17);
    }

    private static void drawScoreLine(Graphics g, int i, int i2) {
        int i3;
        int i4;
        if (hardMode || gameState == 9) {
            i3 = 0;
            i4 = 1;
        } else {
            i3 = activeSide;
            i4 = activeSide ^ 1;
        }
        int i5 = carMeta[i3][8];
        int i6 = carMeta[i4][8];
        // Team codes go at 0..2 and 10..12, the first score at 4..5, the dash at 6, the second
        // score at 7..8, and spaces elsewhere.
        for (int i7 = 0; i7 < 13; i7++) {
            digitBuffer[i7] = 32;
        }
        for (int i8 = 0; i8 < 3; i8++) {
            digitBuffer[i8 + 0] = GameMenu.teamCodes[i3][i8 + 1];
            digitBuffer[i8 + 10] = GameMenu.teamCodes[i4][i8 + 1];
        }
        digitBuffer[5] = (byte) ((i5 % 10) + 48);
        if (i5 >= 10) {
            digitBuffer[4] = (byte) ((i5 / 10) + 48);
        }
        digitBuffer[6] = 45;
        int i7 = 7;
        if (i6 >= 10) {
            digitBuffer[7] = (byte) ((i6 / 10) + 48);
            i7 = 8;
        } else if (hardMode || gameState == 9) {
            i7 = 8;
        }
        digitBuffer[i7] = (byte) ((i6 % 10) + 48);
        // This writes index 20 or 21, past the 13 text bytes, so digitBuffer needs at least 22
        // bytes.
        digitBuffer[i7 + 13] = 0;
        if (hardMode || gameState == 9) {
            GameMenu.drawText(g, digitBuffer, 0, 3, 5, i2 - 3, 20);
            GameMenu.drawText(g, digitBuffer, 10, 3, 5, i2 + 4, 20);
            GameMenu.drawText(g, digitBuffer, 4, 2, 30, i2 - 3, 20);
            GameMenu.drawText(g, digitBuffer, 7, 2, 30, i2 + 4, 20);
            for (int i9 = 9; i9 >= 0; i9--) {
                byte b = resultHistory[9 - i9];
                // History byte -1 shows frame 0, 0 shows frame 1, 1 shows frame 2, and any other
                // value is used as the frame directly.
                int i10 = b != -1 ? b == 1 ? 2 : b == 0 ? 1 : b : 0;
                // Ten entries are drawn in two rows of five, counted from the right edge. Odd i9
                // lands on the upper row and even i9 7 pixels lower.
                drawSprite(g, digitImage, bgData, i10, (i + 80) - 2 - ((bgData[0] + 1) * ((i9 >> 1) + 1)), (((i9 & 1) ^ 1) * 7) + i2 + 2 + 3, true);
            }
            return;
        }
        GameMenu.drawText(g, digitBuffer, 0, 13, i + 3, i2, 20);
    }

    private static void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(228, 236, 247);
        g.fillRect(0, 0, 128, 160);
        g.setColor(100, 100, 100);
        g.drawRect(30, 144, 67, 6);
        if (loadStep > 0) {
            // This clamps the shared loadStep to 8. Each step widens the bar by 8 pixels, so step
            // 3 gives 24.
            if (loadStep > 8) {
                loadStep = 8;
            }
            int i = (64 * loadStep) / 8;
            g.setColor(100, 100, 100);
            g.fillRect(32, 146, i, 3);
        }
        try {
            g.setColor(0);
            // A missing locale text only skips the caption, and the rest of the screen still
            // paints.
            g.drawString(GameResources.LOADING_TEXTS[GameMenu.localeIndex], 64, 5, 17);
        } catch (Exception e) {
        }
    }

    public static void vibrate2(int duration) {
        if (GameMenu.vibrationOn != 0) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    public final void keyRepeated(int i) {
    }

    public final void keyReleased(int i) {
        // Any release clears the state, so only one held key is tracked.
        keyState = 0;
    }

    public final void keyPressed(int i) {
        if (gameState == 0) {
            return;
        }
        // keys 1, 3, 7, 9, # and * only count in states 5 and 9
        if ((i == 49 || i == 51 || i == 55 || i == 57 || i == 35 || i == 42) && gameState != 5 && gameState != 9) {
            return;
        }
        // Masking folds negative key codes into 0..255, so -6 becomes 250 and keyCodeMap must hold
        // 256 entries.
        keyState = keyCodeMap[i & 255] & 255;
    }

    public static void setCardValue(int i) {
        // Setting index 6 to 0 picks the unmirrored orientation. With z2 true there is no jitter,
        // so the same value always gives the same layout.
        carMeta[2][1] = i;
        carMeta[2][6] = 0;
        layoutSlots(carMeta[2], 0, false, true);
    }

    private static void loadForms() {
        // 385 bytes is 35 rows of 11, which is 7 forms of 5 rows, so form indices run 0..6.
        dataBytes = loadResource("/forms.bin", 385);
    }

    /**
     * Each form is 5 rows of 11 bytes: a count, then that many pairs of a 1-based slot number and
     * a value. Form 2 reads rows at 110, 121, 132, 143 and 154. bArr must cover every slot number
     * listed.
     */
    public static void decodeForm(int i, byte[] bArr) {
        int i2 = i * 5;
        bArr[0] = 0;
        for (int i3 = 0; i3 < 5; i3++) {
            int i4 = (i2 + i3) * 11;
            byte b = dataBytes[i4 + 0];
            for (int i5 = 0; i5 < b; i5++) {
                bArr[dataBytes[i4 + (i5 * 2) + 1] - 1] = (byte) dataBytes[i4 + (i5 * 2) + 2];
            }
        }
    }

    /**
     * Builds x offset rows into bArr (24 rows) and depth rows into bArr2 (32 rows) for form i.
     * Slot s fills column i5 + 4*s, so both tables need 44 columns and i5 must stay in 0..3.
     */
    private static void buildFormLayout(byte[][] bArr, byte[][] bArr2, int i, int i2, int i3, int i4, int i5) {
        int[] iArr = {0, 0, 0, 0};
        int[] iArr2 = {0, 0, 0, 0, 0};
        int[][] iArr3 = new int[3][11];
        int[][] iArr4 = new int[4][11];
        int i6 = i * 5;
        int i7 = 6;
        if (i3 == 1) {
            i7 = 8;
            iArr[0] = 6;
            iArr[1] = 12;
            iArr[2] = 20;
            iArr[3] = 27;
        } else {
            iArr[0] = 8;
            iArr[1] = 15;
            iArr[2] = 23;
            iArr[3] = 29;
        }
        int i8 = i7;
        if (i2 == 4) {
            i8 += 2;
        } else if (i2 == 5) {
            i8 -= 2;
        }
        byte b = 0;
        for (int i9 = 0; i9 < 5; i9++) {
            int i10 = (i6 + i9) * 11;
            if (dataBytes[i10 + 0] > b) {
                b = dataBytes[i10 + 0];
            }
        }
        // Rows wider than 4 slots pull the outer key rows in to a shift of 2, and narrower rows
        // push them out to 4.
        int i11 = 3;
        if (b > 4) {
            i11 = 2;
        } else if (b < 4) {
            i11 = 4;
        }
        iArr2[0] = 8;
        iArr2[1] = 4;
        iArr2[2] = 0;
        iArr2[3] = -2;
        iArr2[4] = -5;
        for (int i12 = 0; i12 < 4; i12++) {
            if (i12 == 0) {
                iArr2[2] = -3;
                iArr2[3] = -7;
                iArr2[4] = -9;
            }
            if (i12 == 1) {
                iArr2[2] = -2;
                iArr2[3] = -5;
                iArr2[4] = -9;
            }
            if (i12 == 2) {
                iArr2[0] = 5;
                iArr2[1] = 2;
                iArr2[2] = 1;
                iArr2[3] = 0;
            }
            if (i12 == 3) {
                iArr2[0] = 2;
                iArr2[1] = 0;
                iArr2[2] = -1;
            }
            // Default depth for slot 1 on each key row is 145, 150, 155 and 160 pixels. Any slot
            // the form lists overwrites its own entry, and unlisted slots stay 0.
            int i13 = ((32 - (3 - i12)) * 160) / 32;
            if (i4 == 1) {
                i13 = 160 - i13;
            }
            iArr4[i12][0] = i13;
            for (int i14 = 0; i14 < 5; i14++) {
                int i15 = (i6 + i14) * 11;
                byte b2 = dataBytes[i15 + 0];
                for (int i16 = 0; i16 < b2; i16++) {
                    // Depth is in 32nds of the 160 pixel height and is clamped to 4..29 below, so
                    // 20..145 pixels. For example, key row 1 plus 4 gives 19, which is stored as
                    // 95.
                    int i17 = iArr[i12] + iArr2[i14];
                    if (i3 == 1) {
                        byte b3 = dataBytes[i15 + (i16 * 2) + 1 + 1];
                        if (b3 >= 7 && i2 == 3) {
                            i17 -= 4;
                        } else if (b3 == 1 || b3 == 3) {
                            i17 -= 2;
                        } else if (b3 == 4 || b3 == 6) {
                            i17--;
                        }
                    }
                    if (i2 < 2) {
                        i17 -= (i2 - 1) << 1;
                    }
                    if (i17 < 4) {
                        i17 = 4;
                    }
                    if (i17 > 29) {
                        i17 = 29;
                    }
                    int i18 = (i17 * 160) / 32;
                    if (i4 == 1) {
                        i18 = 160 - i18;
                    }
                    iArr4[i12][dataBytes[i15 + (i16 * 2) + 1] - 1] = i18;
                }
            }
        }
        for (int i19 = 0; i19 < 3; i19++) {
            iArr3[i19][0] = 0;
            for (int i20 = 0; i20 < 5; i20++) {
                int i21 = (i6 + i20) * 11;
                byte b4 = dataBytes[i21 + 0];
                for (int i22 = 0; i22 < b4; i22++) {
                    int i23 = i4 == 0 ? (b4 - 1) - i22 : i22;
                    // Slots in a row sit i8 apart, centred on 0. With i8 of 8, 3 slots give -8, 0
                    // and 8, and 2 slots give -4 and 4.
                    int i24 = (b4 & 1) == 0 ? (i8 / 2) - ((b4 / 2) * i8) + (i23 * i8) : (0 - (((b4 - 1) / 2) * i8)) + (i23 * i8);
                    if (i19 == 0) {
                        i24 -= i11;
                    }
                    if (i19 == 2) {
                        i24 += i11;
                    }
                    if (i24 < -11) {
                        i24 = -11;
                    }
                    if (i24 > 11) {
                        i24 = 11;
                    }
                    // After the clamp to -11..11, scaling by 4 gives lateral offsets of -44..44
                    // pixels.
                    int i25 = (i24 * 96) / 24;
                    iArr3[i19][dataBytes[i21 + (i22 * 2) + 1] - 1] = i25;
                }
            }
        }
        // interpolate between the key rows, 8 steps per segment
        int i26 = i5;
        int i27 = 0;
        while (i27 < 11) {
            int i28 = 0;
            int i29 = 0;
            int i30 = 1;
            // Mirrored orientation fills the depth rows from 31 downward, so the same key order
            // runs the other way.
            if (i4 == 0) {
                i29 = 0;
                i30 = 1;
            } else {
                i29 = 31;
                i30 = -1;
            }
            int i31 = iArr3[0][i27];
            int i32 = iArr4[0][i27];
            for (int i33 = 0; i33 < 4; i33++) {
                bArr[i28][i26] = (byte) i31;
                bArr2[i29][i26] = (byte) i32;
                i28++;
                i29 += i30;
            }
            int i34 = 0;
            for (int i35 = 0; i35 < 3; i35++) {
                if (i35 != 2) {
                    i31 = iArr3[i35][i27];
                    i34 = iArr3[i35 + 1][i27];
                }
                int i36 = iArr4[i35][i27];
                int i37 = iArr4[i35 + 1][i27];
                for (int i38 = 0; i38 < 8; i38++) {
                    if (i35 != 2) {
                        // Linear blend in eighths, e.g. 95 to 115 at step 4 gives 105. Values
                        // above 127, such as 160, wrap to negative bytes, so these tables must be
                        // read back unsigned.
                        bArr[i28][i26] = (byte) (((i31 * (8 - i38)) + (i34 * i38)) >> 3);
                        i28++;
                    }
                    bArr2[i29][i26] = (byte) (((i36 * (8 - i38)) + (i37 * i38)) >> 3);
                    i29 += i30;
                }
            }
            int i39 = iArr3[2][i27];
            int i40 = iArr4[3][i27];
            for (int i41 = 0; i41 < 4; i41++) {
                bArr[i28][i26] = (byte) i39;
                bArr2[i29][i26] = (byte) i40;
                i28++;
                i29 += i30;
            }
            i27++;
            i26 += 4;
        }
    }

    private static void buildTables(int[] iArr, byte[][] bArr, byte[][] bArr2) {
        int i = 0;
        int i2 = 2;
        if (iArr[0] != 0) {
            i = 3;
            i2 = 1;
        }
        // The i3 1 layout goes to column offset 0 or 3 and the i3 0 layout to 2 or 1, so both
        // share bArr and bArr2 without overlapping.
        buildFormLayout(bArr, bArr2, iArr[1], iArr[2], 1, iArr[6], i);
        buildFormLayout(bArr, bArr2, iArr[1], iArr[2], 0, iArr[6], i2);
    }

    private static void setupLeftSlots(int[] iArr) {
        for (int i = 0; i < 11; i++) {
            int i2 = 86;
            // Slots start off screen to the left, 8 pixels apart from x -10, at y 86, or 74 when
            // mirrored.
            int i3 = (-10) - (i * 8);
            if (iArr[6] == 1) {
                i2 = 74;
            }
            iArr[9 + (i * 2)] = i3 << 16;
            iArr[9 + ((i * 2) + 1)] = i2 << 16;
        }
    }

    private static void setupRightSlots(int[] iArr) {
        for (int i = 0; i < 11; i++) {
            int i2 = 86;
            if (iArr[6] == 1) {
                i2 = 74;
            }
            iArr[9 + (i * 2)] = 13 << 16;
            iArr[9 + ((i * 2) + 1)] = i2 << 16;
        }
    }

    /**
     * iArr holds the side at 0, the form at 1, the orientation at 6, and 11 x,y pairs from 9 in
     * 16.16 fixed point, so it needs at least 31 entries. Orientation 1 mirrors y as 160 - y.
     */
    private static void layoutSlots(int[] iArr, int i, boolean z, boolean z2) {
        int i2 = 0;
        int i3 = 155;
        if (iArr[6] == 1) {
            i3 = 5;
        }
        // Slot 1 gets this spot unless the form lists it. Orientation 1 moves it from y 155 to 5.
        iArr[9] = 48 << 16;
        iArr[10] = i3 << 16;
        int i4 = iArr[1] * 5;
        for (int i5 = 0; i5 < 5; i5++) {
            int i6 = (i4 + i5) * 11;
            byte b = dataBytes[i6 + 0];
            for (int i7 = 0; i7 < b; i7++) {
                int i8 = iArr[6] == 0 ? (b - 1) - i7 : i7;
                int i9 = dataBytes[i6 + (i7 * 2) + 1] - 1;
                // With z set, slots 10 and 11 take fixed spots near the centre, chosen by whether
                // this side is i.
                if ((i9 == 9 || i9 == 10) && z) {
                    if (iArr[0] == i) {
                        if (i9 == 10) {
                            i2 = 49;
                            i3 = 80;
                        } else {
                            i2 = 43;
                            i3 = 81;
                        }
                    } else if (i9 == 9) {
                        i2 = 26;
                        i3 = 84;
                    } else {
                        i2 = 70;
                        i3 = 84;
                    }
                } else {
                    if ((b & 1) == 0) {
                        // Slots in a row are 20 pixels apart, centred on x 48. 2 slots give 38 and
                        // 58, and 3 give 28, 48 and 68.
                        i2 = 58 - ((b / 2) * 20) + (i8 * 20);
                    } else {
                        i2 = 48 - (((b - 1) / 2) * 20) + (i8 * 20);
                    }
                    // In the last row, sides other than i push their slots out to x 16 or 80.
                    if (i5 == 4 && iArr[0] != i) {
                        i2 = i2 > 48 ? 80 : 16;
                    }
                    // Rows step up 12 pixels from y 135: 135, 123, 111, 99 and 87.
                    i3 = 135 - (i5 * 12);
                    if (!z2) {
                        // Jitter is -4..3 pixels on each axis, and y is capped at 134 before
                        // mirroring.
                        i2 += (nextRandom() & 7) - 4;
                        if ((i3 += ((nextRandom() >> 5) & 7) - 4) > 134) {
                            i3 = 134;
                        }
                    }
                }
                if (iArr[6] == 1) {
                    i3 = 160 - i3;
                }
                iArr[9 + (i9 * 2)] = i2 << 16;
                iArr[9 + ((i9 * 2) + 1)] = i3 << 16;
            }
        }
    }
}
