import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppMidlet extends Canvas implements Runnable, AudioResources {
    private static int[] animationFrames = new int[]{0, 1, 2, 1};
	private static byte[] keyCodeMap;
	public static int keyState;
	private static Font font;
	private static boolean actionPending;
	private static int frameTimer;
	private static int gameState2;
	public static int gameState;
	private static int pendingPhase;
	private static int pendingCommand;
	private static int flashCount;
	private static Image leftCarImage;
	private static Image pieceImage2;
	private static byte[] extraFrameData;
	private static byte[] playerFrameData;
	private static boolean letterboxed;
	private static Image finishFlagImage;
	private static Image ballImage;
	private static Image iconSheet;
	private static byte[] iconFrameData;
	private static int roundIndex;
	public static int gameMode;
	private static boolean hardMode;
	private static int lastIndex = -1;
	private static byte[] attackTable = new byte[]{30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5};
	private static int[] paletteTable = GameResources.markerRows;
	private static short[] markerCoords = new short[]{213, 197, 212, 195, 867, 27, 867, 26};
	private static int cameraPanX;
	private static int bonusLevel;
	private static int[] defaultSizes = new int[]{10, 10};
	private static byte[] shootoutResults = new byte[10];
	private static int[] playerState;
	private static int animPhase;
	private static int playerIndex;
	public static int[][] carMeta;
	public static int[][][] carFrames;
	private static byte[] depthSlots;
	public static byte[] digitBuffer;
	private static int targetIndex;
	private static int altTargetIndex;
	private static int altArrowX;
	private static int altArrowY;
	private static int altArrowDir;
	private static int targetArrowX;
	private static int targetArrowY;
	private static int targetArrowDir;
	private static int controlledArrowX;
	private static int controlledArrowY;
	private static int controlledArrowDir;
	private static int hitMask;
	private static int[][] activePlayers;
	private static int bestDistance;
	private static int cameraY;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	private static int controlledPlayer;
	private static int resetArg;
	private static int removedPlayer;
	private static int removedTeam;
	private static boolean animating;
	private static int playStage;
	private static int eventArg;
	private static int focusPlayer;
	private static int bonusValue;
	private static int choice;
	private static int sideSwap;
	private static int competitionMode;
	public static boolean controlsEnabled;
	private static boolean attackLocked;
	private static int cardTimer;
	private static int selectedPlayer;
	private static int selectTimer;
	private static byte aimCounter;
	private static boolean hideArrows;
	private static int[] sinTable;

	/**
	 * Runs one frame of the match phase machine held in gameState2 and then draws the pitch. World
	 * positions are 16.16 fixed point.
	 */
	private static void drawTrack(final Graphics graphics) {
		if (AppMidlet.letterboxed) {
			graphics.translate(0, 16);
		}
		int mx = 0;
		int my = 0;
		if (AppMidlet.gameState2 >= 4096) {
			mx = AppMidlet.playerState[0];
			my = AppMidlet.playerState[1];
			AppMidlet.cameraOffsetX = 0;
			if (AppMidlet.gameState2 == 262144) {
				// The camera leads by 16 << 16 in state 262144, otherwise by 6 << 16, in the
				// direction given by carMeta[..][6].
				if (AppMidlet.carMeta[AppMidlet.playerIndex][6] == 1) {
					AppMidlet.cameraOffsetY = 1048576;
				} else {
					AppMidlet.cameraOffsetY = -1048576;
				}
			} else if (AppMidlet.carMeta[AppMidlet.playerIndex][6] == 1) {
				AppMidlet.cameraOffsetY = 393216;
			} else {
				AppMidlet.cameraOffsetY = -393216;
			}
			if ((AppMidlet.gameState2 & 0x13e000) != 0x0 && AppMidlet.playerIndex == 0 && AppMidlet.selectedPlayer != -1
					&& AppMidlet.selectTimer >= 18) {
				mx = AppMidlet.carFrames[0][AppMidlet.selectedPlayer][0];
				my = AppMidlet.carFrames[0][AppMidlet.selectedPlayer][1];
			}
			if (AppMidlet.activePlayers[0][10] == 9) {
				if (AppMidlet.activePlayers[0][1] >> 16 < 80) {
					if (AppMidlet.playerState[1] >> 16 > AppMidlet.activePlayers[0][1] >> 16) {
						mx = AppMidlet.activePlayers[0][0];
						my = AppMidlet.activePlayers[0][1];
					}
				} else if (AppMidlet.playerState[1] >> 16 < AppMidlet.activePlayers[0][1] >> 16) {
					mx = AppMidlet.activePlayers[0][0];
					my = AppMidlet.activePlayers[0][1];
				}
			}
			mx += AppMidlet.cameraOffsetX;
			my += AppMidlet.cameraOffsetY;

		} else {
			mx = AppMidlet.playerState[6] + AppMidlet.cameraOffsetX;
			my = AppMidlet.playerState[7] + AppMidlet.cameraOffsetY;
			int[] target = AppMidlet.carFrames[AppMidlet.playerIndex][10];
			if (AppMidlet.gameState2 == 32) {
                target = null;
                if (--AppMidlet.frameTimer < 0) {
                    resetRound(AppMidlet.resetArg);
                }
			} else if (AppMidlet.gameState2 == 2) {
				if (!AppMidlet.controlsEnabled) {
					target = null;
					mx = AppMidlet.playerState[0];
					my = AppMidlet.playerState[1];
				}
				if (AppMidlet.keyState != 0) {
					updateUnits(AppMidlet.carMeta[0]);
					updateUnits(AppMidlet.carMeta[1]);
					int px=AppMidlet.carFrames[AppMidlet.playerIndex][10][0];
					int py=AppMidlet.carFrames[AppMidlet.playerIndex][10][1];
                    // While a key is held, the camera jumps straight to the projected target with
                    // no easing.
                    AppMidlet.bestDistance = (px+py >> 14) + 64;
                    AppMidlet.cameraY = (px-py >> 16) + 176;
				}
                if (AppMidlet.carMeta[0][5] == 11 && AppMidlet.carMeta[1][5] == 11) {
                    AppMidlet.frameTimer = 10;
                    AppMidlet.gameState2 = 4;
                }
			} else if (AppMidlet.gameState2 == 4) {
                if (--AppMidlet.frameTimer < 0) {
                    AppMidlet.controlsEnabled = false;
                    runCommand(AppMidlet.carMeta[0], 2, false);
                    runCommand(AppMidlet.carMeta[1], 2, false);
                    AppMidlet.gameState2 = 4096;
                    AppMidlet.playStage = 0;
                    SoundManager.playSound(0);
                }
			} else if (AppMidlet.gameState2 == 64) {
				target = AppMidlet.carFrames[AppMidlet.playerIndex ^ 1][AppMidlet.focusPlayer];
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.gameState2 = 128;
				}
			} else if (AppMidlet.gameState2 == 128) {
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.playerState[0] = 3145728;
					AppMidlet.playerState[1] = 5242880;
					AppMidlet.playerState[2]=0;
					AppMidlet.playerState[3]=0;
					AppMidlet.playerState[4]=0;
					AppMidlet.playerState[5]=0;
					if (AppMidlet.choice > 1 && AppMidlet.carMeta[0][8] != AppMidlet.carMeta[1][8]) {
						SoundManager.playSound(1);
						AppMidlet.keyState = 0;
						AppMidlet.frameTimer = 72;
						runCommand(AppMidlet.carMeta[0], 5, false);
						runCommand(AppMidlet.carMeta[1], 5, false);
						AppMidlet.gameState2 = 16;
					} else {
						runCommand(AppMidlet.carMeta[0], 1, false);
						runCommand(AppMidlet.carMeta[1], 1, false);
						AppMidlet.gameState2 = 2;
					}
				}
			} else if (AppMidlet.gameState2 == 16) {
				// The result screen lasts 72 frames. A key press can end it once 18 frames have
				// passed (frameTimer below 54).
				if (--AppMidlet.frameTimer < 0 || (AppMidlet.frameTimer < 54 && AppMidlet.keyState != 0)) {
					if (AppMidlet.choice != 1 || AppMidlet.sideSwap != 1
							|| AppMidlet.carMeta[0][8] != AppMidlet.carMeta[1][8]) {
						if (AppMidlet.sideSwap != 1 || (AppMidlet.competitionMode == 2
								&& !(AppMidlet.competitionMode == 2 && AppMidlet.carMeta[0][8] != AppMidlet.carMeta[1][8]))) {
							setState(6);
							return;
						}
						setState(7);
						return;
					}
					// drawn match: switch to the penalty shootout
					AppMidlet.gameMode = 1;
					AppMidlet.frameTimer = 0;
					AppMidlet.roundIndex = 0;
					AppMidlet.gameMode = 1;
					// -1 marks a kick not yet taken.
					for (int slot = 0; slot < AppMidlet.shootoutResults.length; ++slot) {
						AppMidlet.shootoutResults[slot] = -1;
					}
					AppMidlet.hardMode = true;
					AppMidlet.lastIndex = -1;
					// 10 here means the first two kicks start from index 10. The search later
					// decrements before it tests.
					AppMidlet.defaultSizes[1] = 10;
					AppMidlet.defaultSizes[0] = 10;
					AppMidlet.gameState2 = 2048;
				}
			} else if ((AppMidlet.gameState2 & 0x300) != 0x0) {
				target = null;
				if (--AppMidlet.frameTimer < 0) {
					if (AppMidlet.gameState2 == 512) {
						// 512 marks the removed player with 4, which excludes it from drawing and
						// from the kick-taker search.
						AppMidlet.carFrames[AppMidlet.removedTeam][AppMidlet.removedPlayer][32] = 4;
					}
					runCommand(AppMidlet.carMeta[0], AppMidlet.pendingCommand, false);
					runCommand(AppMidlet.carMeta[1], AppMidlet.pendingCommand, false);
					AppMidlet.gameState2 = AppMidlet.pendingPhase;
				}
			} else if (AppMidlet.gameState2 == 1024) {
				target = null;
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.gameState2 = 262144;
				}
			} else if (AppMidlet.gameState2 == 2048) {
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.playerIndex = (AppMidlet.roundIndex & 0x1);
					// the shootout ends once a side leads after the tenth kick or can no longer be caught
					if ((AppMidlet.playerIndex == 0 && AppMidlet.roundIndex >= 10
							&& AppMidlet.carMeta[0][8] != AppMidlet.carMeta[1][8])
							|| (AppMidlet.roundIndex < 10
									&& (AppMidlet.carMeta[AppMidlet.playerIndex ^ 1][8]
											- AppMidlet.carMeta[AppMidlet.playerIndex][8] > 10 - AppMidlet.roundIndex
													+ 1 >> 1
											|| AppMidlet.carMeta[AppMidlet.playerIndex][8]
													- AppMidlet.carMeta[AppMidlet.playerIndex ^ 1][8] > 10
													- (AppMidlet.roundIndex + 1) + 1 >> 1))) {
						AppMidlet.keyState = 0;
						AppMidlet.frameTimer = 72;
						AppMidlet.gameState2 = 16;
						setState(7);
						return;
					}
					// From the third kick on, each side's taker index steps down from the last
					// one, wrapping from below 0 to 10 and skipping players marked 4. At least one
					// player per side must remain unmarked for this loop to end.
					if (AppMidlet.roundIndex > 1) {
						int idx = AppMidlet.defaultSizes[AppMidlet.playerIndex];
						do {
                            if (--idx < 0) {
                                idx = 10;
                            }
                        } while (AppMidlet.carFrames[AppMidlet.playerIndex][idx][32] == 4);
						AppMidlet.defaultSizes[AppMidlet.playerIndex] = idx;
					}
					AppMidlet.playerState[14] = 0;
					++AppMidlet.roundIndex;
					// Past ten kicks, each odd round shifts the ten result slots left by one pair
					// and clears the last pair. The display then keeps only the latest five pairs.
					if (AppMidlet.roundIndex > 10 && (AppMidlet.roundIndex & 0x1) == 0x1) {
						System.arraycopy(AppMidlet.shootoutResults, 2, AppMidlet.shootoutResults, 0, 8);
						AppMidlet.shootoutResults[9] = -1;
						AppMidlet.shootoutResults[8] = -1;
					}
					AppMidlet.playStage = 1;
					AppMidlet.carMeta[1][6] = AppMidlet.playerIndex;
					AppMidlet.carMeta[0][6] = (AppMidlet.playerIndex ^ 0x1);
					AppMidlet.playerState[0] = 3014656;
					AppMidlet.playerState[1] = 9502720;
					AppMidlet.bonusLevel = 0;
					AppMidlet.cameraPanX = 0;
					AppMidlet.playerState[2] = 0;
					AppMidlet.playerState[5] = 0;
					AppMidlet.playerState[4] = 0;
					AppMidlet.playerState[3] = 0;
					runCommand(AppMidlet.carMeta[0], 14, false);
					runCommand(AppMidlet.carMeta[1], 14, false);
					AppMidlet.carFrames[AppMidlet.playerIndex][0][1] = 110;
					AppMidlet.gameState2 = 524288;
				}
			}
			if (target != null) {
				mx = target[0];
				my = target[1];
			}
		}
		if (AppMidlet.gameState2 == 4096) {
			// This counts once per drawn frame of state 4096.
			FifaMenu.scores[12 + AppMidlet.playerIndex]++;
			AppMidlet.animating = true;
		} else if ((AppMidlet.gameState2 & 0x100800) != 0x0) {
			AppMidlet.animating = true;
		} else {
			AppMidlet.animating = false;
		}

		// hardMode fixes the focus point at (48 << 16, 155 << 16).
		if (AppMidlet.hardMode) {
			mx = 3145728;my=10158080;
		} else if (AppMidlet.gameState2 == 262144) {
			mx = 3145728;
			if (AppMidlet.carMeta[AppMidlet.playerIndex][6] == 0)
				my = 327680;
			else 
				my = 10289152;
		}

		if (mx < 0) {
			mx = 0;
		}
		// isometric projection of the focus point to screen space
		int px = (mx + my >> 14) + 64;
		int py = (mx - my >> 16) + 176;
		// 1 << 30 marks the camera as not yet placed, so the first frame snaps to the target
		// instead of easing toward it.
		if (AppMidlet.bestDistance == 1073741824) {
			AppMidlet.bestDistance = px;
			AppMidlet.cameraY = py;
		}
		int dx = px - AppMidlet.bestDistance;
		int dy = py - AppMidlet.cameraY;
		// Within 65 pixels (4225 = 65 * 65) the step is halved so the camera settles gently. Each
		// axis then moves at most 8 pixels per frame; for example, dx = 20 and dy = 0 step by 10.
		int dist = dx * dx + dy * dy;
		if (dist <= 4225) {
			dx >>= 1;
			dy >>= 1;
		}
		if (dx > 8) {
			dx = 8;
		}
		if (dy > 8) {
			dy = 8;
		}
		if (dx < -8) {
			dx = -8;
		}
		if (dy < -8) {
			dy = -8;
		}
		px = (AppMidlet.bestDistance += dx);
		py = (AppMidlet.cameraY += dy);
		// Letterboxing moves the origin 16 pixels down, so the vertical offset is 16 smaller.
		if (AppMidlet.letterboxed) {
			px -= 64;
			py -= 64;
		} else {
			px -= 64;
			py -= 80;
		}
		// Scroll origin is clamped to x 48..975 and y 0..127.
		if (px < 48) {
			px = 48;
		}
		if (px >= 976) {
			px = 975;
		}
		if (py < 0) {
			py = 0;
		}
		if (py >= 128) {
			py = 127;
		}

		AppMidlet.drawScrolledMap(px, py, graphics);
		graphics.setColor(4491264);
		graphics.setClip(0, 0, 128, 160);
		int posX = (AppMidlet.playerState[0] + AppMidlet.playerState[1] >> 14) + 64 - px;
		int posY = (AppMidlet.playerState[0] - AppMidlet.playerState[1] >> 16)
				- (AppMidlet.playerState[2] >> 16) + 176 - py;

		// the goal behind the sprites is drawn before them
		if ((AppMidlet.gameState2 & 0xc0000) != 0x0 && (AppMidlet.playerIndex == 0
				|| (AppMidlet.playerIndex == 1 && AppMidlet.gameMode == 2)) && AppMidlet.playerState[1] >> 16 < 80) {
			graphics.setClip(0, 0, 128, 160);
			// The addition binds before the shift, so 96 + cameraPanX is scaled by 1 << 15. With
			// cameraPanX 0 that is 48 << 16.
			int goalX = 96 + AppMidlet.cameraPanX << 15;
			int goalY = 0;
			int drawX = (goalX + goalY >> 14) + 64 - px;
			int drawY = (goalX - goalY >> 16) + 176 - py - (AppMidlet.bonusLevel - (AppMidlet.finishFlagImage.getHeight() >> 1));
			graphics.drawImage(AppMidlet.finishFlagImage, drawX, drawY, 33);
		}
		// depth-sort buckets: each slot holds one drawable id, -1 when free
		if (posY >= 0 && posY < 165) {
			graphics.setColor(5609728);
			if (posX - 2 < 128) {
				graphics.fillRect(posX - 2, posY, 5, 2);
			}
			int slot;
			if ((slot=(posY >> 2) + AppMidlet.playerState[15]) < 0) {
				slot = 0;
			}
			while (AppMidlet.depthSlots[slot] >= 0) {
				if (posY >= 80) {
					--slot;
				} else {
					++slot;
				}
			}
			AppMidlet.depthSlots[slot] = 22;
		}
		for (int marker = 0; marker < 4; ++marker) {
			int camY;
			if ((camY=AppMidlet.paletteTable[marker] - py) >= 0 && camY < 204) {
				int slot2;
				if ((slot2=camY >> 2) < 0) {
					slot2 = 0;
				}
				while (AppMidlet.depthSlots[slot2] >= 0) {
					if (camY >= 80) {
						--slot2;
					} else {
						++slot2;
					}
				}
				AppMidlet.depthSlots[slot2] = (byte) (23 + marker);
			}
		}
		boolean hasHighlight = false;
		int flags = AppMidlet.hitMask;
		// -1 means no arrow this frame.
		AppMidlet.targetArrowDir = (AppMidlet.altArrowDir = (AppMidlet.controlledArrowDir = -1));
		// flags is shifted once per row and side pair, even for skipped units. Bit k of hitMask
		// therefore belongs to row 10 - (k >> 1), side k & 1.
		for (int row = 10; row >= 0; --row) {
			for (int side = 0; side < 2; ++side) {
				final int[] unit;
				if ((unit=AppMidlet.carFrames[side][row])[32] < 4) {
					final int unitType;
					if ((unitType=unit[10]) == 47 || unitType == 48 || (flags & 0x1) != 0x0) {
						// unit[8] steps 0, 2 .. 14 and wraps at 16, so unit[8] >> 2 stays within
						// the four entries of animationFrames.
						unit[8] = ((unit[8] + 2) & 0xf);
					}
					// unit[6] counts down while bit 0 of flags is set, and applyAction runs once
					// it is used up.
					if ((flags & 0x1) != 0x0 && unit[6]-- <= 0) {
						applyAction(unit, AppMidlet.carMeta[side], 0, 0, unit[11]);
					}
					int ux = (unit[0] + unit[1] >> 14) + 64 - px;
					int uy = (unit[0] - unit[1] >> 16) + 176 - py;

					// Only units inside the screen with an 8-pixel side margin are queued for
					// drawing. Off-screen tracked rows get an edge arrow instead.
					if (ux >= -8 && ux < 136 && uy >= 0 && uy < 176) {
						// flashCount limits this extension to 59 extra frames in total.
						if (unit[32] == 2 && ++AppMidlet.flashCount < 60) {
							++AppMidlet.frameTimer;
							AppMidlet.hitMask |= unit[7];
						}

						if (unit[10] != 34 && unit[10] != 33) {
							graphics.setColor(5609728);
							graphics.fillArc(ux - 5, uy - 1, 12, 3, 0, 360);
						}
						int slot3;
						if ((slot3 = uy >> 2) < 0) {
							slot3 = 0;
						}
						while (AppMidlet.depthSlots[slot3] >= 0) {
							if (uy >= 80) {
								--slot3;
							} else {
								++slot3;
							}
						}
						AppMidlet.depthSlots[slot3] = (byte) (row << 1 | side);
					} else if (side == 0 && ((row == AppMidlet.altTargetIndex && AppMidlet.altTargetIndex >= 0)
							|| (row == AppMidlet.targetIndex && AppMidlet.targetIndex >= 0)
							|| AppMidlet.controlledPlayer == row)) {
						// off-screen player: pin an arrow to the screen edge
						int border = -1;
						// Edge codes are 1 for left, 3 for right, 2 for top and 0 for bottom. They
						// are added to the arrow frame base (0, 4 or 8) when the arrow is drawn.
						if (ux < 0) {
							ux = 0;
							border = 1;
						} else if (ux > 127) {
							ux = 127;
							border = 3;
						} else if (uy < 0) {
							uy = 0;
							border = 2;
						} else if (uy > 159) {
							uy = 159;
							border = 0;
						}
						if (border == 1 || border == 2) {
							if (uy < 0) {
								uy = 10;
							}
							if (uy > 150) {
								uy = 150;
							}
						}
						if (row == AppMidlet.altTargetIndex) {
							AppMidlet.altArrowX = ux;
							AppMidlet.altArrowY = uy;
							AppMidlet.altArrowDir = border;
						} else if (row == AppMidlet.targetIndex) {
							AppMidlet.targetArrowX = ux;
							AppMidlet.targetArrowY = uy;
							AppMidlet.targetArrowDir = border;
						} else if (row == AppMidlet.controlledPlayer) {
							AppMidlet.controlledArrowX = ux;
							AppMidlet.controlledArrowY = uy;
							AppMidlet.controlledArrowDir = border;
						}
					}
					if (unit[14] != 0) {
						hasHighlight = true;
					}
				}
				flags >>=1;
			}
		}
		if (AppMidlet.playerState[11] == 1 && !hasHighlight) {
			AppMidlet.playerState[11] = 0;
		}
		for (int slot = 0; slot < 44; ++slot) {
			final int code;
			// A byte of -1 masked with 0xff reads as 255, which is a free slot.
			if ((code=AppMidlet.depthSlots[slot] & 0xff) == 255) {
				continue;
			}
			// Every drawn slot is cleared back to -1 here. The buffer must be empty at the start
			// of each frame for the placement loops to work.
			AppMidlet.depthSlots[slot] = -1;
			if (code < 22) {
                final int[] carRow;
                final int carSide=code & 0x1;
                final int carIndex=code >> 1;
                carRow = AppMidlet.carFrames[carSide][carIndex];
				int ux = (carRow[0] + carRow[1] >> 14) + 64 - px;
				int uy = (carRow[0] - carRow[1] >> 16) + 176 - py;
				if (carRow[2] > 0) {
					int lift;
					// sinTable has 256 entries, so the index is masked with 0xff. The absolute
					// value gives a lift that only raises the sprite.
					if ((lift=AppMidlet.sinTable[carRow[2] + 70 & 0xff] >> 12) < 0) {
						lift = -lift;
					}
					uy -= lift & 0xff;
				}
				int anim;
				if ((anim=carRow[17]) == 6) {
					anim = 6 + (carRow[25] * 3 >> 2) + AppMidlet.animationFrames[carRow[8] >> 2];
				} else if (anim == 30) {
					anim = 30 + (carRow[25] >> 4);
				} else if (anim == 32) {
					anim = 32 + (carRow[25] >> 2);
				} else if (anim == 4) {
					anim = 4 + (carRow[25] >> 4);
				} else if (anim == 0 || anim == 2) {
					int col;
					// Height picks the table column, with 2 for low, 1 for middle and 0 for high.
					// Each attackTable row holds three frames.
					if (carRow[2] <= 25) {
						col = 2;
					} else if (carRow[2] <= 180) {
						col = 1;
					} else {
						col = 0;
					}
					anim = AppMidlet.attackTable[((carRow[25] >> 3) + AppMidlet.aimCounter) * 3 + col];
				}
				if ((code & 0x1) == 0x0) {
					if (code >> 1 == AppMidlet.controlledPlayer) {
						AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconFrameData, 0, ux,
								uy - (AppMidlet.playerFrameData[6 * anim + 5] + 1), false);
					} else if (AppMidlet.playerIndex == 0
							&& (AppMidlet.selectedPlayer == code >> 1
									|| (AppMidlet.gameState2 == 4096 && AppMidlet.targetIndex == code >> 1))) {
						AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconFrameData, 4, ux,
								uy - (AppMidlet.playerFrameData[6 * anim + 5] + 1), false);
					} else if (AppMidlet.playerIndex == 0 && AppMidlet.gameState2 == 4096
							&& AppMidlet.altTargetIndex == code >> 1) {
						AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconFrameData, 8, ux,
								uy - (AppMidlet.playerFrameData[6 * anim + 5] + 1), false);
					}
				}
				if ((code & 0x1) == 0x0) {
					AppMidlet.drawSprite(graphics, AppMidlet.leftCarImage, AppMidlet.playerFrameData, anim, ux, uy, false);
				} else {
					AppMidlet.drawSprite(graphics, AppMidlet.pieceImage2, AppMidlet.playerFrameData, anim, ux, uy,
							false);
				}
			} else if (code == 22) {
				int ux = posX - 2;
				int uy = posY - 2 - (AppMidlet.playerState[2] >> 14);
				// The clip limits the ball to one 5 by 5 cell. Past 96 pixels the sheet is shifted
				// 5 left and up by the excess.
				graphics.setClip(ux, uy, 5, 5);
				int frame = ((AppMidlet.playerState[16] >> 2) & 0x3) + 4 * AppMidlet.animPhase;
				int frameX = ux - ((frame * 5 > 96) ? 5 : 0);
				graphics.drawImage(AppMidlet.ballImage, frameX, uy - ((frame * 5 > 96) ? (frame * 5 - 96) : 0), 20);
			} else if (code >= 23 && code <= 27) {
				final int marker = code - 23;
				AppMidlet.drawSelectionFrame(graphics, AppMidlet.markerCoords[(marker << 1) + 0] - px,
						AppMidlet.markerCoords[(marker << 1) + 1] - py, marker);
			}
		}
		// the goal in front of the sprites is drawn after them
		if ((AppMidlet.gameState2 & 0xc0000) != 0x0 && (AppMidlet.playerIndex == 0
				|| (AppMidlet.playerIndex == 1 && AppMidlet.gameMode == 2)) && AppMidlet.playerState[1] >> 16 > 80) {
			graphics.setClip(0, 0, 128, 160);
			int goalX = 96 + AppMidlet.cameraPanX << 15;
			int goalY = 10485760;
			int drawX = (goalX + goalY >> 14) + 64 - px;
			int drawY = (goalX - goalY >> 16) + 176 - py - (AppMidlet.bonusLevel - (AppMidlet.finishFlagImage.getHeight() >> 1));
			graphics.drawImage(AppMidlet.finishFlagImage, drawX, drawY, 33);
		}
		// Undoes the earlier translate and covers 16-pixel bands at the top and bottom.
		if (AppMidlet.letterboxed) {
			graphics.translate(0, -16);
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 144, 128, 16);
			graphics.fillRect(0, 0, 128, 16);
		}
		if (AppMidlet.gameState2 == 4 && AppMidlet.bonusValue == 0 && AppMidlet.sideSwap == 0 && AppMidlet.choice == 0
				&& AppMidlet.carMeta[0][8] == 0 && AppMidlet.carMeta[1][8] == 0) {
			drawBannerPanel(graphics);
		}
		if (!AppMidlet.hardMode && AppMidlet.gameState != 9 && AppMidlet.gameState2 == 16) {
			drawScorePanel(graphics);
		}
		AppMidlet.attackLocked = false;
		// The card shows on frames 10 to 35 of these states, and attacks are locked for that
		// window.
		if ((AppMidlet.gameState2 & 0x1fc3c0) != 0x0 && !AppMidlet.hardMode) {
			++AppMidlet.cardTimer;
			if (AppMidlet.cardTimer > 9 && AppMidlet.cardTimer < 36) {
				AppMidlet.attackLocked = true;
				drawItemCard(graphics, AppMidlet.gameState2, AppMidlet.eventArg);
			}
		} else {
			AppMidlet.cardTimer = 0;
		}
		if ((AppMidlet.playerIndex == 0
				|| (AppMidlet.playerIndex == 1 && AppMidlet.gameMode == 2 && (AppMidlet.gameState2 & 0x180000) != 0x0))
				&& (AppMidlet.gameState2 & 0xc1000) != 0x0) {
			drawHealthBars(graphics);
		}
		if (AppMidlet.playerIndex == 0 && AppMidlet.gameState2 == 4096 && !AppMidlet.hideArrows) {
			if (AppMidlet.targetArrowDir >= 0) {
				AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconFrameData, 4 + AppMidlet.targetArrowDir,
						AppMidlet.targetArrowX, AppMidlet.targetArrowY, false);
			}
			if (AppMidlet.altArrowDir >= 0) {
				AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconFrameData, 8 + AppMidlet.altArrowDir,
						AppMidlet.altArrowX, AppMidlet.altArrowY, false);
			}
			AppMidlet.targetArrowDir = AppMidlet.altArrowDir - 1;
		}
		if (AppMidlet.gameState2 == 4096) {
			if (AppMidlet.controlledArrowDir >= 0) {
				AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconFrameData, 0 + AppMidlet.controlledArrowDir,
						AppMidlet.controlledArrowX, AppMidlet.controlledArrowY, false);
			}
			AppMidlet.controlledArrowDir = -1;
		}
		// Letter spacing is turned off only for the box and restored afterwards.
		FifaMenu.letterSpacing = false;
		if (AppMidlet.gameState != 9 && !AppMidlet.hardMode) {
			drawScoreBox(graphics, 2, 0);
		} else {
			drawLapBox(graphics, 2, 0);
		}
		FifaMenu.letterSpacing = true;
	}

	private static void drawScoreBox(final Graphics graphics, final int x, final int y) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.fillRect(x - 1, y + 1, 81, 12);
		graphics.setColor(0);
		graphics.fillRect(x, y + 2, 79, 10);
		graphics.setColor(36, 144, 159);
		graphics.fillRect(x, y + 2, 16, 10);
		if (AppMidlet.gameState != 9 && !AppMidlet.hardMode) {
			final int value;
			if (AppMidlet.choice == 0) {
				// choice 0 adds 45 per sideSwap, other choices add 15.
				value = AppMidlet.bonusValue + AppMidlet.sideSwap * 45;
			} else {
				value = AppMidlet.bonusValue + AppMidlet.sideSwap * 15;
			}
			// 48 is the character '0'. The middle digit subtracts 100, so it holds only for values
			// up to 199.
			if (value > 99) {
				AppMidlet.digitBuffer[0] = (byte) (value / 100 + 48);
				AppMidlet.digitBuffer[1] = (byte) ((value - 100) / 10 + 48);
				AppMidlet.digitBuffer[2] = (byte) (value % 10 + 48);
				FifaMenu.drawText(graphics, AppMidlet.digitBuffer, 0, 3, x + 2, y - 3, 20);
			} else {
				AppMidlet.digitBuffer[0] = (byte) (value / 10 + 48);
				AppMidlet.digitBuffer[1] = (byte) (value % 10 + 48);
				FifaMenu.drawText(graphics, AppMidlet.digitBuffer, 0, 2, x + 3, y - 3, 20);
			}
			drawScoreLine(graphics, x + 19, y - 3);
			graphics.setClip(0, 0, 128, 160);
		}
		if (AppMidlet.gameState2 != 16) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(16777215);
			graphics.fillRoundRect(42, 147, 83, 12, 5, 5);
			graphics.setColor(0);
			graphics.fillRoundRect(43, 148, 81, 10, 5, 5);
			FifaMenu.drawChoiceText(graphics, AppMidlet.activePlayers[0][33], 83, 147, 17);
        }
    }

    private static void drawLapBox(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16579836);
        graphics.fillRect(x, y, 80, 22);
        graphics.setColor(1852420);
        graphics.fillRect(x + 2, y + 2, 76, 18);
        drawScoreLine(graphics, x, y);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.fillRect(42, 147, 83, 12);
        graphics.setColor(0);
        graphics.fillRect(43, 148, 81, 10);
        if (AppMidlet.gameState2 != 16) {
            // Shows the entry of the side opposite the parity of roundIndex, at that side's
            // current taker index.
            FifaMenu.drawChoiceText(graphics,
                    AppMidlet.carFrames[1 - (AppMidlet.roundIndex & 1)]
                            [AppMidlet.defaultSizes[1 - (AppMidlet.roundIndex & 1)]][33],
                    83, 147, 17);
        }
    }
}
