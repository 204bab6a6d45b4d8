import javax.microedition.lcdui.Graphics;

public final class BattleMap extends GameCanvas {

    /**
     * Centres the 128-pixel play field horizontally; subtraction binds tighter than the shift, so
     * a 176-pixel screen gives (176 - 128) >> 1 = 24.
     */
    public static final short originX = (short) (GameCanvas.screenWidth - 128 >> 1);

    /**
     * Same centring vertically, so the 128-pixel field sits in the middle of the screen height.
     */
    public static final short originY = (short) (GameCanvas.screenHeight - 128 >> 1);

    public static boolean fastMode = false;

    public static boolean paused = false;

    public static int elapsedTicks;

    public static int frameStep;

    public static boolean isOver;

    public static byte selectedUnit = -1;

    public static boolean demoMode = false;

    public static byte cellType;

    public static short camX;

    public static short camY;

    public static short baseX;

    public static short baseY;

    public static byte[] comboCode;

    public static boolean fireHeld;

    public static boolean defeated;

    public static boolean alerted;

    public static int cooldown;

    public static boolean ready;

    public static short blinkTimer2;

    public static short blinkCount;

    public static short focusedUnit;

    public static byte blinkTimer;

    public static int bestTime;

    public static byte extraA;

    public static byte extraB;

    public static int[] cellIndexA;

    public static int[] cellIndexB;

    public static int[] spawnX;

    public static int[] palette;

    public static short[] shellTimer;

    public static byte ammo2;

    public static int aimAngle;

    public static byte direction;

    public static byte aiState;

    public static short bonusX;

    public static short bonusY;

    public static short shotY;

    public static short playerX;

    public static short playerY;

    public static short angle;

    public static byte aimMode;

    public static int cooldown3;

    public static int elapsed;

    public static short bonus;

    public static boolean canFire;

    public static boolean canMove;

    public static byte aimTarget;

    public static byte phase;

    public static int bonusScore;

    public static short[] enemyHp;

    public static short[] enemyMaxHp;

    public static short[] enemySpeed;

    public static byte lastAction2;

    public static int[] packedIds;

    public static short[] bonusTable;

    public static byte levelSpeed;

    public static int[] lineX;

    public static int[] lineY;

    public static int[] laneX;

    public static int[] laneY;

    public static short[] laneWidth;

    public static short[] laneHeight;

    public static byte effectIndex;

    public static byte cursorX2;

    public static short[] decoyX;

    public static int[] effectX;

    public static int[] effectY;

    public static byte[] effectType;

    public static short[] effectDuration;

    public static short[] effectElapsed;

    public static byte[] effectLoops;

    public static short[] effectParam;

    public static short chargeLeft;

    public static short jumpPower;

    public static byte aimOffset;

    public static boolean hasActiveShot;

    public static byte[] activeUnits;

    public static int[] unitX;

    public static int[] unitY;

    public static byte[] unitType;

    public static int[] energy;

    public static int[] maxEnergy;

    public static short[] spriteHp;

    public static byte[] attackPower;

    public static byte[] moveDir;

    public static short[] moveTargetX;

    public static short[] moveTargetY;

    public static int[] facingAngle;

    public static boolean[] unitAlive;

    public static boolean[] unitVisible;

    public static boolean[] slotLocked;

    public static boolean[] spriteHit;

    public static byte[] spriteGroup;

    public static byte[] unitHealth;

    public static byte[] ammo;

    public static int[] spriteBaseX;

    public static int[] spriteBaseY;

    public static byte[][] actionQueue;

    public static byte[] pathIndex;

    public static short[] sinTableHolder;

    public static short[] exitXHolder;

    public static byte bossIndex;

    public static byte[] spriteRank;

    public static short[] sinTable;

    public static boolean hasMissile;

    public static byte currentTerrain;

    public static int clampHeight;

    public static int clipY;

    public static int clipWidth;

    public static int baseRadiusX;

    public static int baseRadiusY;

    public static int tileSize;

    public static int extraRadiusX;

    public static int extraRadiusY;

    public static short alertRadius;

    public static byte[] slotTarget;

    /**
     * Draws the aiming fan around the player. Y offsets are scaled by 3/4 to match the squashed
     * ground, which is why the arcs are 128 by 96.
     */
    public static final void drawRadar(Graphics graphics) {
        graphics.setClip(originX, originY, 128, clampHeight);
        int baseCx = baseX + playerX;
        int baseCy;
        int curFrontY = baseCy = baseY + (3 * playerY >> 2);
        int curFrontX = baseCx;
        int curBackY = baseCy;
        int curBackX = baseCx;
        short angleA = (short) normalizeAngle(angle + aimOffset);
        // Table entries are divided by 360, so an entry of 360 gives a full 64-pixel ray, which
        // the 3/4 factor then shortens to 48 vertically.
        int frontYA = (3 * sinTable[angleA] * 64 >> 2) / 360;
        int frontXA = sinLookup(angleA) * 64 / 360;
        short angleB = (short) normalizeAngle(angle - aimOffset);
        int frontYB = (3 * sinTable[angleB] * 64 >> 2) / 360;
        int frontXB = sinLookup(angleB) * 64 / 360;
        graphics.setStrokeStyle(1);
        if (aimMode == 0) {
            graphics.setColor(16711422);
        } else {
            graphics.setColor(10066329);
        }
        // Rays start at 1/16 of their length so they do not touch the player.
        int innerY = frontYA >> 4;
        int innerX = frontXA >> 4;
        // drawArc counts degrees counter-clockwise, so the game angle is negated. The arc spans
        // twice aimOffset, centred on the facing.
        short arcStart = (short) (360 - aimOffset - angle);
        int unusedX = 0;
        int unusedY = 0;
        // The front fan is drawn only while front ammo remains. The side chosen by aimMode gets
        // the brighter colour.
        if (extraA > 0) {
            graphics.drawLine(curFrontX + innerX, curFrontY + innerY, curFrontX + frontXA, curFrontY + frontYA);
            graphics.drawLine(curFrontX + innerY, curFrontY - innerX, curFrontX + frontXB, curFrontY + frontYB);
            graphics.drawArc(curFrontX - 64, curFrontY - 48, 128, 96, arcStart, aimOffset << 1);
        }
        if (fastMode && extraB > 0) {
            if (aimMode == 1) {
                graphics.setColor(16711422);
            } else {
                graphics.setColor(10066329);
            }
            graphics.drawLine(curBackX - innerX, curBackY - innerY, curBackX - frontXA, curBackY - frontYA);
            graphics.drawLine(curBackX - innerY, curBackY + innerX, curBackX - frontXB, curBackY - frontYB);
            graphics.drawArc(curBackX - 64, curBackY - 48, 128, 96, (short) (180 - aimOffset - angle), aimOffset << 1);
        }
        // aimAngle is 8.8 fixed-point degrees, so the shift leaves whole degrees.
        short tgtAngle = (short) normalizeAngle(angle + (aimAngle >> 8));
        int tgtY = sinTable[tgtAngle] * 48 / 360;
        int tgtX = sinLookup(tgtAngle) * 64 / 360;
        graphics.setStrokeStyle(0);
        graphics.setColor(16711680);
        // The red aim line is drawn only from a side that can fire. Otherwise just a 2x2 dot marks
        // the aim direction.
        if (aimMode == 0 && extraA > 0) {
            graphics.drawLine(curFrontX, curFrontY, curFrontX + tgtX, curFrontY + tgtY);
            return;
        }
        if (aimMode == 1 && extraB > 0) {
            graphics.drawLine(curBackX, curBackY, curBackX + tgtX, curBackY + tgtY);
            return;
        }
        graphics.fillRect(baseCx + tgtX, baseCy + tgtY, 2, 2);
    }

    public static final void startLevel() {
        canFire = false;
        canMove = true;
        updateStage();
        byte base = GameData.unitClass[unitType[0]];
        fireHeld = false;
        extraA = fastMode ? GameData.fastFrontAmmo[base] : GameData.frontAmmo[base];
        // Unit 0 starts with no front ammo outside demo mode.
        if (selectedUnit == 0 && !demoMode) {
            extraA = 0;
        }
        extraB = fastMode ? GameData.fastBackAmmo[base] : (byte) 0;
        aimMode = 0;
        aimAngle = 0;
        direction = 0;
        aiState = 5;
        blinkTimer = 0;
        cooldown3 = 0;
        aimTarget = 0;
        // Large start value, so any real time recorded later is lower.
        bestTime = 1000000000;
        bonusScore = 0;
        elapsed = 0;
        bonus = 0;
        unitAlive[0] = true;
        unitVisible[0] = true;
        slotLocked[0] = true;
        unitHealth[0] = GameData.baseHealth[base];
        // 45 degrees in 8.8 fixed point (45 << 8 = 11520).
        facingAngle[0] = 11520;
        phase = 5;
        // The bottom of the player's action queue mirrors phase, and updatePlayerPosition keeps it
        // in sync every frame.
        actionQueue[0][0] = phase;
    }

    public static final void updatePlayerPosition() {
        // Positions and angle are 8.8 fixed point; the shift drops the fraction.
        playerX = (short) (unitX[0] >> 8);
        playerY = (short) (unitY[0] >> 8);
        angle = (short) (facingAngle[0] >> 8);
        actionQueue[0][0] = phase;
    }

    public static final void clearSlot(byte unit) {
        spriteGroup[unit] = -1;
        // moveDir is 1 only while refreshUnit runs, then goes back to 0.
        moveDir[unit] = 1;
        spriteHp[unit] = 0;
        energy[unit] = 0;
        refreshUnit(unit);
        moveDir[unit] = 0;
        // Types 9 to 13 go back into the first free activeUnits slot. If all three are taken, the
        // unit is not recorded.
        if (unitType[unit] >= 9 && unitType[unit] <= 13) {
            for (short idx = 0; idx < 3; idx++) {
                if (activeUnits[idx] == -1) {
                    activeUnits[idx] = unit;
                    return;
                }
            }
        }
    }

    /**
     * -1 marks a free slot in shellTimer, bonusTable and laneWidth. An enemySpeed of 0 means the
     * marker is idle.
     */
    public static final void resetTimers() {
        cursorX2 = -1;
        for (byte idx = 0; idx < 2; idx++) {
            shellTimer[idx] = -1;
        }
        ammo2 = 0;
        for (byte idx = 0; idx < 3; idx++) {
            bonusTable[idx] = -1;
        }
        levelSpeed = 0;
        for (byte idx = 0; idx < 2; idx++) {
            laneWidth[idx] = -1;
        }
        effectIndex = 0;
        for (byte idx = 0; idx < 5; idx++) {
            enemySpeed[idx] = 0;
        }
        lastAction2 = 0;
    }

    public static final void fireShot(int power, int srcX, int srcY, int tgtX, int tgtY, int velX, int velY) {
        lineX[effectIndex] = srcX << 8;
        lineY[effectIndex] = srcY << 8;
        // Flight time grows with power: power 50 gives (50 << 10) / 100 + 1000 = 1512.
        int dist = ((power << 10) / 100) + 1000;
        // The aim point leads the target by its velocity over the flight time. The shift by 18
        // undoes the 8-bit velocity scale and the time scale.
        int px = tgtX + ((velX * dist) >> 18);
        int py = tgtY + ((velY * dist) >> 18);
        short arc = angleTo(srcX, srcY, px, py);
        // one of eight 45-degree sprite directions
        laneWidth[effectIndex] = (short) (((arc + 22) % 360) / 45);
        arc = angleTo(srcX, srcY, tgtX, tgtY);
        // An entry of 360 gives 25600, which is 100 pixels in 8.8. The target's velocity is added
        // on top.
        laneX[effectIndex] = sinLookup(arc) * 25600 / 360 + velX;
        laneY[effectIndex] = sinTable[arc] * 25600 / 360 + velY;
        laneHeight[effectIndex] = (short) dist;
        // No impact marker is queued on a congested tile. The marker delay is the power part of
        // dist alone.
        if (!isCongested(px / tileSize, py / tileSize, 0)) {
            addMarker((short) px, (short) py, (short) (dist - 1000));
        }
        // Only two shells are in flight. A third shot overwrites the older one.
        effectIndex = (byte) (++effectIndex % 2);
    }

    public static final void clearEffects() {
        for (int idx = 0; idx < 14; idx++) {
            effectX[idx] = -1;
        }
        for (byte idx = 0; idx < GameData.effectPoolSize.length; idx++) {
            decoyX[idx] = 0;
        }
        chargeLeft = -1;
        jumpPower = -1;
    }

    public static final void addEffect(int x, int y, int sprite, byte loops, short duration, int param, byte pool) {
        // each pool is a ring buffer inside the shared effect arrays
        decoyX[pool] = (short) ((decoyX[pool] + 1) % GameData.effectPoolSize[pool]);
        int slot = GameData.effectPoolStart[pool] + decoyX[pool];
        effectX[slot] = x << 8;
        effectY[slot] = y << 8;
        effectType[slot] = (byte) sprite;
        effectLoops[slot] = loops;
        effectDuration[slot] = duration;
        effectParam[slot] = (short) param;
        effectElapsed[slot] = 0;
    }

    public static final void updateEffects(byte pool) {
        short start;
        int end = (start = GameData.effectPoolStart[pool]) + GameData.effectPoolSize[pool];
        int idx = 0;
        for (int curSlot = start; curSlot < end; curSlot++) {
            if (effectX[curSlot] > -1) {
                effectElapsed[curSlot] += frameStep;
                // Looping effects restart from 0 until loops reaches 0. After that, a slot with
                // effectX of -1 is free again.
                if (effectElapsed[curSlot] >= effectDuration[curSlot]) {
                    if (effectLoops[curSlot] > 0) {
                        effectElapsed[curSlot] = 0;
                        effectLoops[curSlot]--;
                    } else {
                        effectX[curSlot] = -1;
                    }
                }
            }
        }
    }

    public static final void drawEffects(Graphics g, byte pool) {
        short frontX = originX;
        short frontY = originY;
        short cur;
        int curFront = (cur = GameData.effectPoolStart[pool]) + GameData.effectPoolSize[pool];
        switch (pool) {
            case 3:
            case 4:
                // screen-space effects
                for (int idx = cur; idx < curFront; idx++) {
                    if (effectX[idx] > -1) {
                        short[] frames = Sprites.getFrames(effectType[idx]);
                        // Picks the frame in proportion to elapsed time: 250 of 500 ms with 8
                        // frames gives frame 4.
                        int frame = effectElapsed[idx] * frames.length / effectDuration[idx];
                        Sprites.drawAnimation(frontX + (effectX[idx] >> 8), frontY + (effectY[idx] >> 8), frame,
                                effectType[idx], g);
                    }
                }
                return;
            default:
                {
                    // World-space pools are offset by the camera. Y uses 3 * y >> 10, which is 3/4
                    // of the whole-pixel value.
                    int offsetX = frontX + (clipY - camX);
                    int offsetY = frontY + (clipWidth - camY);
                    for (int idx = cur; idx < curFront; idx++) {
                        if (effectX[idx] > -1) {
                            if (effectType[idx] > -1) {
                                short[] frames = Sprites.getFrames(effectType[idx]);
                                int frame = effectElapsed[idx] * frames.length / effectDuration[idx];
                                Sprites.drawAnimation(offsetX + (effectX[idx] >> 8), offsetY + (3 * effectY[idx] >> 10),
                                        frame, effectType[idx], g);
                            } else if (effectType[idx] == -2) {
                                // expanding shock ring that fades from red to white
                                int angleIndex = 45 + effectElapsed[idx] * 45 / effectDuration[idx];
                                int radiusX = sinTable[angleIndex] * effectElapsed[idx] * (baseRadiusX + extraRadiusX)
                                        / (effectDuration[idx] * 360);
                                int radiusY = sinTable[angleIndex] * effectElapsed[idx] * (baseRadiusY + extraRadiusY)
                                        / (effectDuration[idx] * 360);
                                // fade runs from 0 to 16. Each channel is reduced on its own and
                                // masked so one cannot borrow from the next.
                                int fade = (effectElapsed[idx] << 4) / effectDuration[idx];
                                g.setColor((16711680 - fade * 1044480 & 0xff0000) + (65280 - fade * 2496 & 0xff00)
                                        + (255 - fade * 5 & 0xff));
                                g.drawArc(offsetX + (effectX[idx] >> 8) - radiusX,
                                        offsetY + (3 * effectY[idx] >> 10) - radiusY, radiusX << 1, radiusY << 1, 0, 360);
                            }
                        }
                    }
                    return;
                }
        }
    }

    /**
     * Five-entry ring of pending impacts: x, y and a countdown. When full, the oldest is
     * overwritten.
     */
    public static final void addMarker(short param, short param2, short param3) {
        enemyHp[lastAction2] = param;
        enemyMaxHp[lastAction2] = param2;
        enemySpeed[lastAction2] = param3;
        lastAction2 = (byte) (++lastAction2 % 5);
    }

    public static final void updateObjects() {
        hasActiveShot = false;
        for (byte idx = 0; idx < 2; idx++) {
            if (laneWidth[idx] > -1) {
                hasActiveShot = true;
                laneHeight[idx] -= frameStep;
                // Velocity is scaled by frameStep / 1024.
                lineX[idx] += laneX[idx] * frameStep >> 10;
                lineY[idx] += laneY[idx] * frameStep >> 10;
                // A shell is dropped only once its flight time is spent and it is more than 38
                // pixels outside the visible area.
                if (laneHeight[idx] < 0 && (lineX[idx] >> 8 < camX - clipY - 38 || lineX[idx] >> 8 > camX + clipY + 38
                        || 3 * lineY[idx] >> 10 < camY - clipWidth - 38 || 3 * lineY[idx] >> 10 > camY + clipWidth + 38)) {
                    laneWidth[idx] = -1;
                }
            }
        }
        // Shared trail timer: every 140 ms each live shell leaves a trail effect, and the timer
        // resets after the loop so all shells tick together.
        jumpPower -= frameStep;
        for (byte idx = 0; idx < 2; idx++) {
            if (shellTimer[idx] > 0) {
                if (jumpPower < 0) {
                    addEffect(cellIndexA[idx] >> 8, cellIndexB[idx] >> 8, 5, (byte) 0,
                            (short) (1200 + (nextRandom() >>> 1) % 1500), 0, (byte) 2);
                }
                boolean blocked;
                // A shell that hits a target this frame does not move or age.
                if (!(blocked = tryAttackTarget(idx))) {
                    int stepX = spawnX[idx] * frameStep >> 10;
                    int stepY = palette[idx] * frameStep >> 10;
                    shellTimer[idx] -= frameStep;
                    int unusedIndex = 0;
                    byte tile;
                    // Tile state 3 stops the shell at its current position with an impact effect.
                    if ((tile = getTileState(cellIndexA[idx] + stepX >> 8, cellIndexB[idx] + stepY >> 8)) == 3) {
                        shellTimer[idx] = -1;
                        addEffect(cellIndexA[idx] >> 8, cellIndexB[idx] >> 8, 1, (byte) 0, (short) 800, 0, (byte) 0);
                        if (hasMissile) {
                            setTile(bonusY, shotY, (byte) 2, true);
                        }
                    } else {
                        cellIndexA[idx] += stepX;
                        cellIndexB[idx] += stepY;
                    }
                }
            }
        }
        if (jumpPower < 0) {
            jumpPower = 140;
        }
        for (byte idx = 0; idx < 3; idx++) {
            if (bonusTable[idx] >= 0) {
                bonusTable[idx] -= frameStep;
                if (bonusTable[idx] < 0) {
                    int chanceHit = 80;
                    int count = 1;
                    // top byte: attacking unit, next byte: target unit
                    byte ownerIdx = (byte) ((packedIds[idx] & ~0xffffff) >> 24);
                    byte targetIdx = (byte) ((packedIds[idx] & 0xff0000) >> 16);
                    byte kind;
                    // Types above 5 hit 60% of the time. Types 4 and 5 deal 2 and 3 damage.
                    if ((kind = unitType[ownerIdx]) > 5) {
                        chanceHit = 60;
                    } else if (kind == 4) {
                        count = 2;
                    } else if (kind == 5) {
                        count = 3;
                    }
                    // Unit 0 cannot be hit while in phase 7.
                    if (targetIdx == 0 && phase == 7) {
                        chanceHit = 0;
                    }
                    // The unsigned shift keeps the value non-negative before %. The plain % 10
                    // used for misses can be negative, scattering them from -9 to 9.
                    if ((nextRandom() >>> 1) % 100 < chanceHit) {
                        damageUnit(targetIdx, count, false);
                    } else {
                        addEffect((unitX[targetIdx] >> 8) + nextRandom() % 10, (unitY[targetIdx] >> 8) + nextRandom() % 10,
                                2, (byte) 0, (short) 500, 0, (byte) 0);
                    }
                }
            }
        }
        for (byte idx = 0; idx < 5; idx++) {
            if (enemySpeed[idx] != 0) {
                // A positive value counts down to impact, then becomes a -1000 countdown to the
                // blast.
                if (enemySpeed[idx] > 0) {
                    enemySpeed[idx] -= frameStep;
                    if (enemySpeed[idx] < 0) {
                        addEffect(enemyHp[idx], enemyMaxHp[idx], 2, (byte) 0, (short) 500, 0, (byte) 0);
                        enemySpeed[idx] = -1000;
                    }
                } else {
                    enemySpeed[idx] += frameStep;
                    if (enemySpeed[idx] >= 0) {
                        int dist = integerSqrt(squaredDistance(playerX, playerY, enemyHp[idx], enemyMaxHp[idx]));
                        int range = tileSize + alertRadius;
                        // Damage falls off with distance. With range 32, a distance up to 16 deals
                        // 2 and up to 32 deals 1.
                        if (dist <= range) {
                            if (dist <= range >> 1) {
                                damageUnit((byte) 0, 2, false);
                            } else {
                                damageUnit((byte) 0, 1, false);
                            }
                        }
                        addEffect(enemyHp[idx], enemyMaxHp[idx], 3, (byte) 0, (short) 800, 0, (byte) 0);
                        addEffect(enemyHp[idx], enemyMaxHp[idx], -2, (byte) 0, (short) 750, 0, (byte) 1);
                        enemySpeed[idx] = 0;
                    }
                }
            }
        }
    }

    public static final void drawMarkers(Graphics g) {
        for (byte idx = 0; idx < 2; idx++) {
            if (laneWidth[idx] > -1) {
                // Each shell uses two sprites: direction + 8 at the ground position and direction
                // 15 pixels above it. The table needs 16 entries.
                Sprites.draw(baseX + (lineX[idx] >> 8), baseY + (3 * lineY[idx] >> 10),
                        GameData.shellSprites[laneWidth[idx] + 8], g);
                Sprites.draw(baseX + (lineX[idx] >> 8), baseY + (3 * lineY[idx] >> 10) - 15,
                        GameData.shellSprites[laneWidth[idx]], g);
            }
        }
    }

    public static final void fireWeapon() {
        // Side aim (mode 2) cannot fire.
        if (aimMode == 2) {
            return;
        }
        byte extra = extraA;
        int unused = 0;
        if (aimMode == 1) {
            extra = extraB;
        }
        // Message 111 is queued when both sides are empty, even though this call then fires
        // nothing.
        if (extraA == 0 && extraB == 0) {
            enqueue(111, false, null);
        }
        if (extra < 1) {
            return;
        }
        cooldown3 = 1500;
        shellTimer[ammo2] = 4500;
        cellIndexA[ammo2] = unitX[0];
        cellIndexB[ammo2] = unitY[0];
        // The shift applies to the sum, giving whole degrees of facing plus aim.
        short angleIndex = (short) normalizeAngle(facingAngle[0] + aimAngle >> 8);
        int range = fastMode ? 40 : 120;
        palette[ammo2] = ((sinTable[angleIndex] * range) << 8) / 360;
        spawnX[ammo2] = ((sinLookup(angleIndex) * range) << 8) / 360;
        // Ammo is spent only while canMove is set.
        if (canMove) {
            if (aimMode == 0) {
                extraA--;
            } else {
                extraB--;
            }
        }
        ammo2 = (byte) (++ammo2 % 2);
        if (extraA == 0 && extraB == 0) {
            aimAngle = 0;
            aimMode = 0;
            fireHeld = false;
        }
    }

    public static final void updatePlayer() {
        if (cooldown3 > 0) {
            cooldown3 -= frameStep;
        }
        // On death, spriteBaseX counts down the dying animation. Once it reaches 0 the player is
        // marked dead.
        if (unitHealth[0] <= 0 && unitAlive[0]) {
            defeated = true;
            alerted = false;
            fireHeld = false;
            aimTarget = 0;
            spriteBaseX[0] -= (short) frameStep;
            if (spriteBaseX[0] <= 0) {
                unitAlive[0] = false;
            }
            return;
        }
        if (!unitAlive[0]) {
            cooldown = 1;
            return;
        }
        currentTerrain = getTileState(playerX, playerY);
        // A phase change waits for bonusX to run out. If the new state is not allowed on this
        // terrain, it is refused with three blinks and aiState is reset to phase.
        if (phase != aiState) {
            bonusX -= frameStep;
            if (bonusX < 0) {
                if (aiState != 5 && currentTerrain != 0 && (aiState != 6 || currentTerrain != 1)) {
                    blinkTimer2 = 400;
                    blinkCount = 3;
                    aiState = phase;
                } else {
                    int shotSpeed = 0;
                    phase = aiState;
                    if (phase == 7 && fastMode) {
                        fireHeld = false;
                    }
                }
            }
        }
        // While energy lasts, phase 7 off terrain 0 or phase 6 on terrain above 1 forces a drop to
        // 6 on terrain 1, otherwise to 5.
        if (energy[0] > 0 && (phase == 7 && currentTerrain != 0 || phase == 6 && currentTerrain > 1)) {
            blinkTimer2 = 400;
            blinkCount = 3;
            if (currentTerrain == 1) {
                phase = 6;
            } else {
                phase = 5;
            }
        }
        if (direction != 0) {
            // turn at 60 degrees per second, angle kept in 8.8 fixed point
            aimAngle += direction * (frameStep * 60 << 8 >> 10);
            int deg;
            if ((deg = aimAngle >> 8) < 0) {
                // 92160 is 360 << 8. A single wrap is enough while one frame turns less than 360
                // degrees.
                aimAngle += 92160;
            } else if (deg > 359) {
                aimAngle -= 92160;
            }
            int side;
            // Within 45 degrees of ahead is front (0) and within 45 of behind is back (1). The
            // rest, including the exact 45-degree borders, is side (2).
            if ((side = aimAngle >> 8) < 45 || side > 315) {
                aimMode = 0;
            } else if (side > 135 && side < 225) {
                aimMode = 1;
            } else {
                aimMode = 2;
            }
        }
    }

    public static final void resetAll() {
        // There are 41 unit slots. Each action queue base is reset to 1.
        for (short idx = 0; idx < 41; idx++) {
            unitAlive[idx] = false;
            spriteHit[idx] = false;
            unitVisible[idx] = false;
            slotTarget[idx] = -1;
            pathIndex[idx] = 0;
            actionQueue[idx][0] = 1;
            spriteGroup[idx] = -1;
        }
        for (short idx = 0; idx < 3; idx++) {
            activeUnits[idx] = -1;
        }
    }

    /**
     * end is exclusive. Locked slots are only flagged as hit, and the boss is swapped out before
     * it is removed.
     */
    public static final void clearRange(byte start, byte end) {
        for (byte idx = start; idx < end; idx++) {
            if (focusedUnit == idx) {
                focusedUnit = -1;
            }
            if (slotLocked[idx]) {
                spriteHit[idx] = true;
            } else {
                if (idx == bossIndex) {
                    swapUnit(idx, false);
                }
                unitAlive[idx] = false;
            }
        }
    }

    public static final void initUnit(byte unit, byte unitKind, int x, int y, short angle, byte action, byte rank,
            byte health, byte target) {
        // A negative slot means no unit was allocated, so the call does nothing.
        if (unit < 0) {
            return;
        }
        pathIndex[unit] = 0;
        actionQueue[unit][0] = action;
        spriteBaseX[unit] = 0;
        spriteBaseY[unit] = 0;
        unitX[unit] = x << 8;
        unitY[unit] = y << 8;
        facingAngle[unit] = angle << 8;
        unitType[unit] = unitKind;
        ammo[unit] = 0;
        unitAlive[unit] = true;
        unitVisible[unit] = true;
        slotLocked[unit] = false;
        spriteHit[unit] = false;
        spriteGroup[unit] = -1;
        spriteHp[unit] = 0;
        attackPower[unit] = 0;
        energy[unit] = 0;
        maxEnergy[unit] = 0;
        moveDir[unit] = 0;
        byte base = GameData.unitClass[unitKind];
        // A negative health uses the class default.
        unitHealth[unit] = health < 0 ? GameData.baseHealth[base] : health;
        slotTarget[unit] = target;
        spriteRank[unit] = rank;
        // True only for rank 1; a negative rank shifts to -1 and never matches.
        if (spriteRank[unit] >> 2 == 0 && (spriteRank[unit] & 3) == 1) {
            bossIndex = unit;
        }
    }

    public static final void chooseSpawnPoint(byte unitKind, int[] out) {
        if (unitKind >= 9 && unitKind <= 14) {
            out[0] = 0;
            out[1] = 800;
            return;
        }
        // exitXHolder must be at least as long as sinTableHolder.
        int index = (nextRandom() >>> 1) % sinTableHolder.length;
        out[0] = sinTableHolder[index];
        out[1] = exitXHolder[index];
    }

    public static final void setTarget(byte unit, int x, int y) {
        // The target must be set after changeAction, because pushing an action clears the move
        // target.
        changeAction(unit, (byte) 10, false);
        moveTargetX[unit] = (short) x;
        moveTargetY[unit] = (short) y;
    }

    public static final void resetCounters(byte unit) {
        if (unit == 0) {
            blinkTimer = 0;
        }
        spriteHp[unit] = 0;
        energy[unit] = 0;
        attackPower[unit] = 0;
        maxEnergy[unit] = 0;
    }

    /**
     * actionQueue is a stack of up to 8 actions, with pathIndex as its top. back pops, otherwise
     * action is pushed.
     */
    public static final void changeAction(byte unit, byte action, boolean back) {
        byte current = actionQueue[unit][pathIndex[unit]];
        if (back) {
            // Action 4 cannot be popped, and the index never goes below 0.
            if (current == 4) {
                return;
            }
            if (pathIndex[unit] > 0) {
                pathIndex[unit]--;
            }
            byte prev = actionQueue[unit][pathIndex[unit]];
            if (GameData.unitClass[unitType[unit]] <= 5) {
                moveTargetX[unit] = -1;
                moveTargetY[unit] = -1;
            }
            // spriteGroup survives only when the action returned to is 9.
            if (prev != 9) {
                spriteGroup[unit] = -1;
                return;
            }
        } else {
            // Pushing is ignored on top of 12, when repeating the current action, or for 11 on top
            // of 9.
            if (current == 12 || action == current || action == 11 && current == 9) {
                return;
            }
            if (bossIndex == unit) {
                swapUnit(unit, false);
            }
            pathIndex[unit]++;
            // the queue holds at most 8 actions
            if (pathIndex[unit] >= 8) {
                // When full, the top slot is replaced unless it holds 0 or 13.
                pathIndex[unit] = 7;
                if (actionQueue[unit][pathIndex[unit]] == 0 || actionQueue[unit][pathIndex[unit]] == 13) {
                    return;
                }
            }
            actionQueue[unit][pathIndex[unit]] = action;
            // The move target survives only when leaving action 10.
            if (current != 10) {
                moveTargetX[unit] = -1;
                moveTargetY[unit] = -1;
            }
        }
    }
}
