import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet
  extends Canvas
  implements Runnable, AudioResources
{
  public static MIDlet midlet;
  private static Thread gameThread;
  private static int[] animationFrames = { 0, 1, 2, 1 };
  private static byte[] keyCodeMap;
  public static int keyState;
  private static boolean actionPending = false;
  private static int frameTimer;
  private static int gameState;
  private static byte[] workBuffer;
  private static byte[] bgData;
  private static byte[] loadBuffer;
  private static byte[] tempBuffer;
  private static int roundIndex;
  public static int gameMode;
  private static boolean hardMode;
  private static byte[] actionTable;
  private static boolean reassignPending;
  private static int cameraPanX;
  private static int bonusLevel;
  private static byte[] roundFlags = new byte[10];
  private static byte lastTouchFlag;
  private static int[] playerState;
  private static int playerIndex;
  public static int[][] carMeta;
  public static int[][][] carFrames;
  private static byte[][] formationX;
  private static byte[][] formationY;
  private static byte[] blockedSlots;
  private static byte[] columnBlockMask;
  private static byte[] rowBlockMask;
  private static int passTarget;
  private static int primaryTarget;
  private static int secondaryTarget;
  private static int forwardTarget;
  private static int formationIndex;
  private static int actionMask;
  private static int ballTimeout;
  private static int resetMarker;
  private static int[][] activePlayers;
  private static int cooldown;
  private static int switchDelay;
  private static int controlledPlayer;
  private static boolean canDash;
  private static boolean canBoost;
  private static int pressureBase;
  private static int boundsState;
  private static int lastTouchValue;
  private static int lastTouchIndex;
  private static int bonusValue;
  private static int pauseOffset;
  public static int tickLength;
  private static int choice;
  private static int sideSwap;
  public static int dashEnergy;
  public static int altPhaseTimer;
  private static boolean dashing;
  private static boolean fadeOn;
  private static boolean boosting;
  private static boolean boostReleased;
  private static boolean turnLocked;
  private static int pendingSelection;
  private static int switchFrames;
  private static boolean ballLoose;
  public static boolean exitRequested;
  private static int[] sinTable;
  private static int assignCursor;
  private static int assignLimit;
  private static int[] assignOrder = { 1, 1 };

  /**
   * Runs one game frame: the per-side behaviour switch, the formation and steering decisions, the
   * match clock and the state changes. movePlayers runs at the end on every frame, whatever the
   * state.
   */
  private static void update()
  {
    // Per side, how far that side's formation is pulled in toward the centre column this frame.
    // Range 0..12.
    int[] squeeze = { 0, 0 };

    System.gc();

    if (switchDelay > 0) {
      switchDelay--;
    }
    // Reset every frame. Only the controlled-car cases below set it again, so it stays -1 when no
    // car is under control.
    controlledPlayer = -1;
    ballLoose = playerState[11] == 0;

    updatePhysics();
    if ((gameState != 4096) || (exitRequested))
    {
      // Rebases the clock so that (now - pauseOffset) / tickLength still equals bonusValue. With
      // bonusValue 30 and tickLength 1000, pauseOffset becomes now - 30000. The match time
      // therefore freezes in every state except 4096 and resumes without a jump.
      pauseOffset = ((int)System.currentTimeMillis() - bonusValue * tickLength);
      exitRequested = false;
    }
    if (gameState >= 4096)
    {
      if (((gameState & 0x34000) != 0) && (keyState != 0) && (actionPending))
      {
        updateSpriteGroup(carFrames[0], carMeta[0], true);
        updateSpriteGroup(carFrames[1], carMeta[1], true);
        actionPending = false;
      }
      if ((gameState & 0xC0000) != 0) {
        updateCamera();
      }
      // Post-decrement: the marker resets on the frame the counter passes zero, and the counter
      // restarts at 1000.
      if (ballTimeout-- <= 0)
      {
        ballTimeout = 1000;
        resetMarker = -1;
      }
      int playerTile;
      int playerRow;
      if ((gameState & 0x1A000) != 0) {
        playerTile = playerState[9];
        playerRow = playerState[10];
      } else {
        // Maps the 96x160 field in 16.16 fixed point onto 24x32 cells. x 48 gives tile 12; y 80
        // gives (80<<8)/160>>3 = 16.
        playerTile = (playerState[0] >> 16) * 192 / 96 >> 3;
        playerRow = (playerState[1] >> 16 << 8) / 160 >> 3;
      }
      // clamp to the 24x32 grid and remember which edge was crossed
      int edgeHit = 0;
      if (playerTile < 0)
      {
        playerTile = 0;
        // Column edges report 1, the top edge 2 and the bottom edge 3. A row edge overwrites a
        // column edge because it is checked later.
        edgeHit = 1;
      }
      if (playerTile > 23)
      {
        playerTile = 23;
        edgeHit = 1;
      }
      if (playerRow < 0)
      {
        playerRow = 0;
        edgeHit = 2;
      }
      if (playerRow > 31)
      {
        playerRow = 31;
        edgeHit = 3;
      }
      if (boundsState == 1)
      {
        if (edgeHit != 0) {
          handleSteer(edgeHit);
        }
      }
      else if ((edgeHit == 0) && (gameState == 4096)) {
        // Steering at the edges is armed only after the ball has been seen inside the grid during
        // normal play. Nothing in this method clears the flag again.
        boundsState = 1;
      }
      // Bit n set means direction slot n (0..7) is unusable from this cell.
      int occupied = columnBlockMask[playerTile] | rowBlockMask[playerRow];
      for (int side = 0; side < 2; side++)
      {
        squeeze[side] = playerRow;
        if (carMeta[side][6] == 0) {
          // Counts rows from that side's own end.
          squeeze[side] = (31 - squeeze[side]);
        }
        if ((playerIndex != side) && (squeeze[side] < 16))
        {
          if (squeeze[side] < 4) {
            squeeze[side] = 4;
          }
          // Only the side without the ball is squeezed, and only in its own half. Row 10 gives 6;
          // rows 0..4 give the maximum of 12.
          squeeze[side] = (16 - squeeze[side]);
        }
        else
        {
          squeeze[side] = 0;
        }
      }
      byte[] columnSlots = formationX[playerTile];
      byte[] rowSlots = formationY[playerRow];
      // Unique per cell because the tile index stays below 256.
      int cellKey = (playerRow << 8) + playerTile;
      if (((gameState & 0x7A000) == 0) && (!hardMode))
      {
        // Four bytes per formation entry: two per possessing side, then one per team. team 1
        // therefore reads slot + 1.
        int slot = (formationIndex << 2) + (playerIndex << 1);
        for (int team = 0; team < 2; team++)
        {
          int[] car = carFrames[team][formationIndex];
          // car[9] caches the last cell, so a car gets a new target only when the ball changes
          // cell.
          if ((car[16] == 0) && (car[9] != cellKey))
          {
            car[9] = cellKey;
            int x = (columnSlots[slot] + 48 & 0xFF) << 16;
            if (squeeze[team] > 0) {
              // Pulls x toward the centre by squeeze/32 of the slot's offset. An offset of 20 with
              // squeeze 8 subtracts 20*8*2048, which is 5 px, so 68 becomes 63.
              x -= (columnSlots[slot] << 11) * squeeze[team];
            }
            applyAction(car, carMeta[team], x, (rowSlots[slot] & 0xFF) << 16, 5);
          }
          slot++;
        }
        formationIndex++;
        // One formation entry is refreshed per frame, cycling through 1..10. Entry 0 is never
        // refreshed here.
        if (formationIndex > 10) {
          formationIndex = 1;
        }
      }
      if ((gameState & 0x123800) != 0) {
        updateBallHandling();
      }
      cooldown--;
      if ((playerIndex != 0) && ((gameState & 0xA000) == 0) && (((keyState & 0x10) != 0) || (reassignPending)))
      {
        if ((cooldown < 0) || (reassignPending)) {
          rankOpponents();
        }
        if (gameState == 4096)
        {
          assignPlayer(0, assignOrder[assignCursor], 20);
          assignCursor++;
          if (assignCursor > assignLimit) {
            assignCursor = 0;
          }
          reassignPending = false;
        }
        if (activePlayers[0][10] != 9) {
          // The 0x10 press is consumed unless the active car is in state 9, where it is still read
          // below.
          keyState &= ~0x10;
        }
      }
      int heading = 0;
      int targetCar = -1;
      int pressure = 1000;
      for (int side = 0; side < 2; side++)
      {
        // -1 means the car's action is left unchanged this frame. Any other value is applied after
        // the switch.
        int movement = -1;
        int[] car = activePlayers[side];
        switch (car[10])
        {
        case 2:
          keyState = 0;
          placeCar(car, side, 128, car[27]);
          activePlayers[side] = carFrames[side][car[27]];
          movement = car[11];
          if (side == 1)
          {
            reassignPending = true;
            cooldown = -1;
          }
          break;
        case 9:
        case 44:
        case 45:
          if (car[14] == 1)
          {
            movement = 10;
            car[21] = 0;
            break;
          }
          if (!ballLoose)
          {
            movement = 4;
            car[21] = 0;
            break;
          }
          // car[21] is the remaining hold time. When it expires the car goes back to chasing the
          // ball.
          if (--car[21] < 0)
          {
            playerState[12] = 0;
            movement = 20;
            car[21] = 0;
            break;
          }
          if (side == 0)
          {
            controlledPlayer = car[12];
            if ((keyState & 0x10) != 0)
            {
              if (playerState[2] > 300) {
                car[2] = 128;
              }
              keyState = 0;
            }
          }
          break;
        case 10:
          playerState[11] = 1;
          if (side == 0)
          {
            if (((keyState & 0x20) != 0) && (canDash))
            {
              dashing = true;
              // Charges by 5 per frame up to 70, so a full charge takes 14 frames. Releasing after
              // more than 5 arms the dash.
              dashEnergy += 5;
              if (dashEnergy > 70) {
                dashEnergy = 70;
              }
            }
            else if (dashEnergy > 5)
            {
              fadeOn = true;
            }
            if (((keyState & 0x10) != 0) && (canBoost))
            {
              boosting = true;
              altPhaseTimer += 5;
              if (altPhaseTimer > 70) {
                altPhaseTimer = 70;
              }
            }
            else if (altPhaseTimer > 5)
            {
              boostReleased = true;
            }
            if ((!dashing) && (!boosting))
            {
              // With neither button held, no pass target is kept from earlier frames.
              forwardTarget = (secondaryTarget = primaryTarget = -1);
            }
            controlledPlayer = car[12];
            applyDirection(car, true);
            car[30] += 1;
            targetCar = car[12];
            pressure = 0;
            if ((!boosting) && (!dashing))
            {
              int dx = (car[0] >> 16) - 48;
              int dy = car[1] >> 16;
              if (carMeta[side][6] == 1) {
                dy = 160 - dy;
              }
              // Near its own end and more than 30 px off centre, the car prefers the forward
              // receiver in car[28].
              if ((dy < 60) && ((dx < -30) || (dx > 30)) && (car[28] != -1))
              {
                secondaryTarget = (forwardTarget = car[28]);
                primaryTarget = -1;
              }
              else
              {
                primaryTarget = car[27];
                secondaryTarget = car[26];
              }
            }
            if ((boostReleased) && (canBoost))
            {
              if ((primaryTarget == -1) && (secondaryTarget == -1) && (forwardTarget == -1))
              {
                // Without any receiver, the car carries the ball forward, but only after more than
                // 4 frames of possession.
                if (car[30] > 4) {
                  launchPlayer(car, car[25] << 3, 250);
                  movement = 20;
                }
              }
              else
              {
                int power = 200;
                int receiver = -1;
                // A short charge (under 30, i.e. under 6 frames) prefers the primary receiver and
                // a longer one the secondary. A forward receiver always wins and is placed with
                // power -1.
                if (altPhaseTimer < 30)
                {
                  if (forwardTarget != -1)
                  {
                    power = -1;
                    receiver = forwardTarget;
                  }
                  else if (primaryTarget != -1)
                  {
                    receiver = primaryTarget;
                  }
                  else
                  {
                    receiver = secondaryTarget;
                  }
                  placeCar(car, side, power, receiver);
                  activePlayers[side] = carFrames[side][receiver];
                }
                else
                {
                  if (forwardTarget != -1)
                  {
                    power = -1;
                    receiver = forwardTarget;
                  }
                  else if (secondaryTarget != -1)
                  {
                    receiver = secondaryTarget;
                  }
                  else
                  {
                    receiver = primaryTarget;
                  }
                  placeCar(car, side, power, receiver);
                  activePlayers[side] = carFrames[side][receiver];
                }
                movement = 4;
              }
              // Consumes the press so that the release acts only once.
              keyState &= ~0x10;
            } else if ((canDash) && (fadeOn)) {
              fireAtTarget(car, side, 4, false);
              reassignPending = true;
              movement = 20;

              keyState &= ~0x20;
            }
          }
          else
          {
            if (car[21] > 0) {
              car[21] -= 1;
            }
            int load = pressureBase;
            if (occupied != 0) {
              load += 100;
            }
            int fitness;
            if ((fitness = car[19]) < 100)
            {
              load += 100 - fitness;
              if (load > 256) {
                load = 256;
              }
            }
            // Load is scaled by the top byte of car[34]. Load 150 with a byte of 5 gives 256 - 75
            // = 181. The 256 cap applies only when fitness is below 100, and the result is not
            // clamped.
            pressure = 256 - load * (car[34] >> 24 & 0xFF) / 10;

            int slotIndex;
            if (side == 0) {
              slotIndex = (car[12] << 2) + 0;
            } else {
              slotIndex = (car[12] << 2) + 3;
            }
            int depth;
            if (car[18] == 0) {
              depth = car[1] >> 16;
            } else {
              depth = 160 - (car[1] >> 16);
            }
            int offsetX;
            // Far from its own end the car lines up on its formation column. Within 30 px it lines
            // up on the field centre (x 48).
            if (depth > 30) {
              offsetX = car[0] - ((columnSlots[slotIndex] + 48 & 0xFF) << 16) >> 16;
            } else {
              offsetX = (car[0] >> 16) - 48;
            }
            int idealSlot;
            if (car[18] == 0)
            {
              // Within 12 px the ideal direction is straight (4 or 0, by car[18]). Otherwise it is
              // the diagonal toward the centre.
              if ((offsetX > -13) && (offsetX < 13)) {
                idealSlot = 4;
              } else if (offsetX < 0) {
                idealSlot = 3;
              } else {
                idealSlot = 5;
              }
            }
            else if ((offsetX > -13) && (offsetX < 13)) {
              idealSlot = 0;
            } else if (offsetX < 0) {
              idealSlot = 1;
            } else {
              idealSlot = 7;
            }
            int centerDistance = (car[0] >> 16) - 48;
            if (centerDistance < 0) {
              centerDistance = -centerDistance;
            }
            car[30] += 1;
            // Decisions start on the second frame of possession. car[30] counts those frames.
            if (car[30] > 1)
            {
              targetCar = car[12];
              // Shoots only when within 24 px of centre and close enough to the goal line, with
              // car[31] shortening the range.
              if ((centerDistance < 24) && (depth < 24 - car[31]))
              {
                if (fireAtTarget(car, side, 4, false)) {
                  movement = 4;
                }
              }
              else if ((car[27] != -1) && (car[30] > 20))
              {
                placeCar(car, side, 188, car[27]);
                activePlayers[side] = carFrames[side][car[27]];
                movement = 4;
                cooldown = -1;
              }
              else if ((fitness < 144) && (car[21] == 0))
              {
                int currentSlot = car[25] >> 2;
                int fallbackSlot;
                if (car[18] == 0) {
                  fallbackSlot = 4;
                } else {
                  fallbackSlot = 0;
                }
                // current direction is blocked: take the nearest free one
                if ((blockedSlots[currentSlot] != 0) || ((occupied & 1 << currentSlot) != 0))
                {
                  int chosenSlot;
                  // Order of preference: ideal, then straight ahead, then one slot either side,
                  // then two slots. The last resort is the reverse direction (+4), taken even if
                  // blocked. The & 7 wraps slots around the circle.
                  if ((blockedSlots[idealSlot] == 0) && ((occupied & 1 << idealSlot) == 0)) {
                    chosenSlot = idealSlot;
                  } else if ((blockedSlots[fallbackSlot] == 0) && ((occupied & 1 << fallbackSlot) == 0)) {
                    chosenSlot = fallbackSlot;
                  } else {
                    int rightSlot = currentSlot + 1 & 7;
                    if ((blockedSlots[rightSlot] == 0) && ((occupied & 1 << rightSlot) == 0)) {
                      chosenSlot = rightSlot;
                    } else {
                      int leftSlot = currentSlot - 1 & 7;
                      if ((blockedSlots[leftSlot] == 0) && ((occupied & 1 << leftSlot) == 0)) {
                        chosenSlot = leftSlot;
                      } else {
                        int farRightSlot = currentSlot + 2 & 7;
                        if ((blockedSlots[farRightSlot] == 0) && ((occupied & 1 << farRightSlot) == 0)) {
                          chosenSlot = farRightSlot;
                        } else {
                          int farLeftSlot = currentSlot - 2 & 7;
                          if ((blockedSlots[farLeftSlot] == 0) && ((occupied & 1 << farLeftSlot) == 0)) {
                            chosenSlot = farLeftSlot;
                          } else {
                            chosenSlot = currentSlot + 4 & 7;
                          }
                        }
                      }
                    }
                  }
                  car[21] = 8;
                  car[25] = (chosenSlot << 2);
                  // Slots are 32 steps apart on the 256-entry sine table. Adding 64 is a quarter
                  // turn, giving the cosine. The low byte of car[34] is the speed, and 128 is unit
                  // scale.
                  int angle = chosenSlot << 5;
                  car[3] = (sinTable[angle] * (car[34] & 0xFF) >> 7);
                  car[4] = (sinTable[(angle + 64 & 0xFF)] * (car[34] & 0xFF) >> 7);

                  // The ball follows the car's new direction at three times the unit velocity.
                  playerState[17] = (sinTable[angle] * 3);
                  playerState[18] = (sinTable[(angle + 64 & 0xFF)] * 3);
                }
              }
              else if ((car[25] >> 2 != idealSlot) && (blockedSlots[idealSlot] == 0) && ((occupied & 1 << idealSlot) == 0) && (car[21] == 0))
              {
                car[21] = 8;
                car[25] = (idealSlot << 2);
                int angle = idealSlot << 5;
                car[3] = (sinTable[(angle & 0xFF)] * (car[34] & 0xFF) >> 7);
                car[4] = (sinTable[(angle + 64 & 0xFF)] * (car[34] & 0xFF) >> 7);

                playerState[17] = (sinTable[(angle & 0xFF)] * 3);
                playerState[18] = (sinTable[(angle + 64 & 0xFF)] * 3);
              }
            }
          }
          // car[25] holds the direction in 0..31, and <<3 turns it into a 0..255 table angle.
          heading = car[25] << 3;
          break;
        case 12:
        {
          int[] other = activePlayers[side ^ 1];
          int dx = car[0] - other[0] >> 16;
          int dy = car[1] - other[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (side == 0)
          {
            controlledPlayer = car[12];
            applyDirection(car, false);
            if (ballLoose) {
              dribbleTo(car, playerState[0] + playerState[3], playerState[1] + playerState[4]);
            }
            // Keeps the car within 10 px of the field: x in -10..106, y in -10..170, in 16.16.
            if (car[0] < -655360) {
              car[0] = -655360;
            }
            if (car[0] > 6946816) {
              car[0] = 6946816;
            }
            if (car[1] < -655360) {
              car[1] = -655360;
            }
            if (car[1] > 11141120) {
              car[1] = 11141120;
            }
            if ((keyState & 0x20) != 0)
            {
              movement = 33;
              keyState &= ~0x20;
              break;
            }
            // Within 3 px of the holder, the steal chance is byte 1 of car[34] out of 256.
            if ((distSq < 9) && (other[14] == 1) && ((nextRandom() & 0xFF) < (car[34] >> 8 & 0xFF)))
            {
              other[14] = 0;
              activePlayers[side ^ 1][14] = 0;
              applyAction(other, carMeta[side ^ 1], 0, 0, 23);
              ballLoose = grabBall(car, side);
            }
            break;
          }
          if (car[24] > 0) {
            // Flipped so that a positive dy means the car is between the holder and its own end.
            dy = -dy;
          }
          if (other[14] == 0)
          {
            movement = 20;
            break;
          }
          if (dy < 0)
          {
            movement = 21;
            break;
          }
          // Re-aims only beyond 12 px, and only when the holder's direction (other[25]) differs
          // from the one stored in car[20]. It leads by 16 frames of velocity when the holder's
          // action is in actionMask.
          if ((distSq > 144) && (car[20] != other[25]))
          {
            int aimX;
            int aimY;
            if ((actionMask & other[7]) != 0)
            {
              aimX = other[0] + (other[3] << 4);
              aimY = other[1] + (other[4] << 4);
            }
            else
            {
              aimX = other[0];
              aimY = other[1];
            }
            car[20] = other[25];
            moveTowards(car, aimX, aimY);
            break;
          }
          // Between 5 and 7 px away, a sliding tackle has one eighth of the steal chance.
          if ((distSq < 49) && (distSq > 25) && ((nextRandom() & 0xFF) < (car[34] >> 8 & 0xFF) >> 3))
          {
            movement = 33;
            break;
          }
          if ((distSq < 9) && ((nextRandom() & 0xFF) < (car[34] >> 8 & 0xFF)))
          {
            other[14] = 0;
            applyAction(other, carMeta[side ^ 1], 0, 0, 23);
            int velX = car[3] >> 8;
            int velY = car[4] >> 8;
            // Vibrates only for a fast tackler: speed squared above 2000, in units of 1/256.
            if (velX * velX + velY * velY > 2000) {
              vibrate(300);
            }
          }
          break;
        }
        case 13:
        {
          int[] other = activePlayers[side ^ 1];
          int dx = car[0] - other[0] >> 16;
          int dy = car[1] - other[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (car[24] > 0) {
            dy = -dy;
          }
          if ((dy >= 0) && (other[14] != 0))
          {
            if (distSq < 9)
            {
              other[14] = 0;
              applyAction(other, carMeta[side ^ 1], 0, 0, 23);
              ballLoose = grabBall(car, side);
              reassignPending = true;
              break;
            }
            if ((distSq > 144) && (car[20] != other[25])) {
              movement = 12;
            }
            break;
          }
          movement = 4;
          break;
        }
        case 15:
        {
          int pick;
          if ((pick = pickTarget(car, side, 0)) >= 0)
          {
            car[27] = pick;
            car[8] = 0;
            placeCar(car, side, 184, pick);
            movement = 4;
            cooldown = -1;
            activePlayers[side] = carFrames[side][car[27]];
            gameState = 4096;
            pendingSelection = -1;
            if (side == 1) {
              reassignPending = true;
            }
          }
          break;
        }
        case 17:
        {
          if ((side == 1) && ((keyState & 0x10) != 0) && (switchDelay <= 0))
          {
            resetSelection(carMeta[0]);
            resetSelection(carMeta[1]);
            movement = 17;
            switchDelay = 12;
            switchFrames = 8;
          }
          int pick;
          if ((pick = pickTarget(car, side, 12)) >= 0)
          {
            passTarget = pick;
            pendingSelection = -1;
            movement = 18;
          }
          break;
        }
        case 19:
          car[27] = passTarget;
          placeCar(car, side, 192, passTarget);
          cooldown = -1;
          activePlayers[side] = carFrames[side][car[27]];
          movement = 4;
          if (side == 1) {
            reassignPending = true;
          }
          gameState = 4096;
          break;
        case 20:
        {
          int dx = car[0] - playerState[0] >> 16;
          int dy = car[1] - playerState[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (!ballLoose)
          {
            if (car[24] > 0) {
              dy = -dy;
            }
            if (side == playerIndex)
            {
              movement = 4;
              break;
            }
            if (dy > 0)
            {
              movement = 12;
              break;
            }
            movement = 21;
            break;
          }
          if (distSq > 9)
          {
            // Re-aims every 8 frames, or sooner when the ball gets farther away. It leads by four
            // frames of ball velocity. car[20] keeps the last squared distance.
            if ((car[21]-- <= 0) || (distSq > car[20]))
            {
              moveTowards(car, playerState[0] + (playerState[3] << 2), playerState[1] + (playerState[4] << 2));
              car[21] = 8;
            }
            car[20] = distSq;
          }
          break;
        }
        case 21:
        {
          int[] other = activePlayers[side ^ 1];
          int dx = car[0] - other[0] >> 16;
          int dy = car[1] - other[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (ballLoose)
          {
            movement = 20;
            break;
          }
          if (car[24] > 0) {
            dy = -dy;
          }
          if (side == playerIndex) {
            movement = 4;
          } else if (dy > 0) {
            movement = 12;
          } else {
            if ((car[21]-- <= 0) || (distSq > car[20]))
            {
              moveTowards(car, other[0], other[1]);
              car[21] = 8;
            }
            if (distSq < 9)
            {
              int levelGap;
              if ((levelGap = carMeta[side ^ 1][8] - carMeta[side][8]) < 0) {
                levelGap = 0;
              }
              // Out of 256. A level gap of 0 gives 12.5% and a gap of 3 gives 50%. From a gap of 7
              // up the roll always succeeds.
              int tackleChance = (levelGap << 5) + 32;
              // A holder whose action is outside actionMask loses the ball without a roll.
              if ((actionMask & other[7]) == 0)
              {
                other[14] = 0;
                applyAction(other, carMeta[side ^ 1], 0, 0, 23);
                ballLoose = grabBall(car, side);
                reassignPending = true;
              }
              else if ((nextRandom() & 0xFF) < tackleChance)
              {
                movement = 33;
              }
            }
          }
          car[20] = distSq;
          break;
        }
        case 26:
        {
          int pick;
          if ((pick = pickTarget(car, side, 20)) >= 0)
          {
            int[] receiverCar = carFrames[side][pick];
            int dx = car[0] - receiverCar[0] >> 16;
            int dy = car[1] - receiverCar[1] >> 16;
            // Within 15 px the pass goes straight to car[27]. Otherwise the receiver is stored in
            // car[28] and placed with power -1.
            if (dx * dx + dy * dy < 225)
            {
              car[27] = pick;
              placeCar(car, side, 192, pick);
              cooldown = -1;
            }
            else
            {
              car[28] = pick;
              placeCar(car, side, -1, pick);
            }
            activePlayers[side] = carFrames[side][pick];
            movement = 4;
            gameState = 4096;
            pendingSelection = -1;
            if (side == 1) {
              reassignPending = true;
            }
          }
          break;
        }
        case 28:
        {
          if ((side == 1) && ((keyState & 0x10) != 0) && (switchDelay <= 0))
          {
            resetSelection(carMeta[0]);
            resetSelection(carMeta[1]);
            movement = 28;
            switchDelay = 12;
            switchFrames = 8;
          }
          int pick;
          if ((pick = pickTarget(car, side, 12)) >= 0)
          {
            passTarget = pick;
            pendingSelection = -1;
            movement = 19;
          }
        }
        // falls through: the ball is also placed in front of the car
        case 27:
        {
          int angle = car[25] << 3;
          playerState[0] = car[0] + sinTable[angle] * 2;
          playerState[1] = car[1] + sinTable[(angle + 64 & 0xFF)] * 2;
          playerState[2] = 0;
          break;
        }
        case 30:
        {
          int pick;
          if ((pick = pickTarget(car, side, 20)) >= 0)
          {
            lastTouchValue = car[33];
            lastTouchIndex = car[12];
            lastTouchFlag = (byte)lastTouchIndex;
            int depth;
            if (car[18] == 0) {
              depth = car[1] >> 16;
            } else {
              depth = 160 - (car[1] >> 16);
            }
            // In its own attacking zone the computer side shoots instead of passing with chance
            // 196/256. The aim argument is -6 or 10.
            if ((side == 1) && ((nextRandom() & 0xFF) < 196) && (depth < 53))
            {
              fireAtTarget(car, side, (nextRandom() & 1) * 16 - 6, false);
            }
            else
            {
              car[27] = pick;
              placeCar(car, side, 184, pick);
              activePlayers[side] = carFrames[side][car[27]];
            }
            movement = 4;
            gameState = 4096;
            pendingSelection = -1;
            cooldown = -1;
            if (side == 1) {
              reassignPending = true;
            }
          }
          break;
        }
        case 32:
          if (!turnLocked)
          {
            int ready = 0;
            // Side 0 always takes the button path. Side 1 takes it only when gameMode is 2;
            // otherwise it waits until the two carMeta[..][5] values total at least 22.
            if ((side != 0) && ((side != 1) || (gameMode != 2)))
            {
              if (carMeta[0][5] + carMeta[1][5] >= 22) {
                ready = 1;
              }
            }
            else
            {
              if ((keyState & 0x20) != 0)
              {
                dashEnergy += 5;
                if (dashEnergy > 70) {
                  dashEnergy = 70;
                }
              }
              else if (dashEnergy > 5)
              {
                fadeOn = true;
                controlledPlayer = car[12];
                ready = 1;
              }
              // Refilled every frame side 0 is here. The hard-mode countdown for side 1 therefore
              // only advances on frames when side 0 is in another state.
              frameTimer = 36;
            }
            if ((hardMode) && (side == 1) && (frameTimer-- <= 0)) {
              ready = 1;
            }
            if (ready == 1)
            {
              lastTouchValue = car[33];
              lastTouchIndex = car[12];
              lastTouchFlag = (byte)lastTouchIndex;
              if ((side == 1) && (gameMode == 1))
              {
                cameraPanX = (nextRandom() & 0x3F) - 31 >> 1;
                bonusLevel = nextRandom() & 7;
                // The computer's charge is either 70*224>>8 = 61 or 70.
                dashEnergy = 70 * ((nextRandom() & 0x20) + 224) >> 8;
              }
              fireAtTarget(car, side, 1, false);
              movement = 4;
              // From state 524288 the shot leads to the 72-frame wait in state 1048576 instead of
              // normal play.
              if (gameState == 524288)
              {
                frameTimer = 72;
                gameState = 1048576;
                break;
              }
              gameState = 4096;
            }
          }
          break;
        case 33:
        {
          int dx = car[0] - playerState[0] >> 16;
          int dy = car[1] - playerState[1] >> 16;
          if ((dx * dx + dy * dy < 6) && (activePlayers[side ^ 1][14] == 1))
          {
            // A tackle from within the squared distance of 6 succeeds when the roll exceeds 102,
            // about 60% of the time.
            if ((nextRandom() & 0xFF) > 102)
            {
              activePlayers[side ^ 1][14] = 0;
              applyAction(activePlayers[side ^ 1], carMeta[side ^ 1], 0, 0, 34);
              vibrate(300);
              ballLoose = grabBall(car, side);
              if (side == 1) {
                reassignPending = true;
              }
              break;
            }
            resolveTackle(playerIndex, car);
          }
          break;
        }
        default:
          break;
        }
        if (movement != -1) {
          applyAction(car, carMeta[side], 0, 0, movement);
        }
      }
      int[] car = activePlayers[playerIndex];
      if (car[14] == 1) {
        // Spin on the ball is derived from which half of the direction circle the holder faces.
        if ((car[25] > 4) && (car[25] < 16)) {
          playerState[15] = 2;
        } else {
          playerState[15] = -2;
        }
      } else {
        playerState[15] = 0;
      }
      updateAI(targetCar, heading, pressure);
      if ((gameState == 4096) || (gameState == 8192))
      {
        bonusValue = (((int)System.currentTimeMillis() - pauseOffset) / tickLength);

        int timeLimit = choice == 0 ? 45 :
          105;

        int canEnd;
        if (sideSwap == 0) {
          // The period cannot end while the ball is in the holder's attacking zone (y above 120 or
          // below 40, depending on sideSwap). It also cannot end while lastTouchFlag is 0. Until
          // then the clock holds at the limit.
          canEnd = ((playerIndex == 0) && ((playerState[1] >> 16) - 120 > 0)) || ((playerIndex == 1) && ((playerState[1] >> 16) - 40 < 0)) ? 0 : 1;
        } else {
          canEnd = ((playerIndex == 1) && ((playerState[1] >> 16) - 120 > 0)) || ((playerIndex == 0) && ((playerState[1] >> 16) - 40 < 0)) ? 0 : 1;
        }
        if (lastTouchFlag == 0) {
          canEnd = 0;
        }
        if (bonusValue > timeLimit) {
          bonusValue = timeLimit;
        }
        if ((bonusValue >= timeLimit) && (canEnd != 0))
        {
          bonusValue = timeLimit;
          SoundPlayer.playSound(1);
          keyState = 0;
          resetTurnState();
          frameTimer = 72;
          runCommand(carMeta[0], 5, false);
          runCommand(carMeta[1], 5, false);
          gameState = 16;
        }
      }
      if (gameState == 1048576)
      {
        frameTimer -= 1;
        if (frameTimer < 0)
        {
          if (roundIndex >= 1)
          {
            // roundFlags entries at -1 are unmarked. Each is cleared to 0 with a sound only once.
            // Rounds from 10 on share entries 8 and 9 by parity.
            if ((roundIndex < 10) && (roundFlags[(roundIndex - 1)] == -1))
            {
              roundFlags[(roundIndex - 1)] = 0;
              SoundPlayer.playSound(0);
            }
            else if (roundFlags[(8 + (roundIndex - 1 & 0x1))] == -1)
            {
              roundFlags[(8 + (roundIndex - 1 & 0x1))] = 0;
              SoundPlayer.playSound(0);
            }
          }
          frameTimer = 36;
          gameState = 2048;
        }
      }
    }
    movePlayers();
  }
}
