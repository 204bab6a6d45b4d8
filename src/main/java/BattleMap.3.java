import javax.microedition.lcdui.Graphics;

public final class BattleMap extends GameCanvas {
    public static final short originX = (short) (GameCanvas.screenWidth - 128 >> 1);
    public static boolean busy;
    public static boolean paused = false;
    public static int elapsedTicks;
    public static int frameStep;
    public static boolean boostActive = false;
    public static byte selectedUnit = -1;
    public static boolean demoMode = false;
    public static int blinkTick;
    public GameData data;
    public static byte cellType;
    public static short baseX;
    public static short baseY;
    public static boolean defeated;
    public static String statusText;
    public static boolean ready;
    public static byte playerUnit;
    public static int[] cellIndexB;
    public static short[] cosTable;
    public static int dxTotal;
    public static int bulletDelay;
    public static short playerX;
    public static short playerY;
    public static short angle;
    public static byte phase;
    public static byte levelSpeed;
    public static byte effectIndex;
    public static byte cursorX2;
    public static byte animFrame;
    public static byte[] hitboxWidth;
    public static short[] hitboxHeight;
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
    public static byte[] spriteGroup;
    public static byte[] unitHealth;
    public static byte[] ammo;
    public static int[] pathIndex2;
    public static byte[][] actionQueue;
    public static byte[] pathIndex;
    public static boolean eventActive;
    public static boolean eventPaused;
    public static int eventTimer;
    public static short altX;
    public static final short[] dirFrames;
    public static byte bossIndex;
    public static short lightX;
    public static short lightY;
    public static byte[] spriteRank;
    public static boolean blocked2;
    public static byte hintCode;
    public static int minX;
    public static int maxTime;
    public static byte commanderCount;
    public static short[] sinTable;
    public static byte currentTerrain;
    public static int tileSize;
    public static int cellCols;
    public static int rows;
    public static byte[] groupId;
    public static byte[] groupTeam;
    public static byte[] groupSize;
    public static int[] objArg1;
    public static byte[] slotTarget;

    public static final void setTarget(byte index, byte owner) { // configures unit target parameters
        spriteGroup[index] = owner;
        if (unitType[index] <= 4) { // if it's not a static unit
            changeAction(index, (byte) 9, false);
            moveTargetX[index] = (short) (unitX[owner] >> 8);
            moveTargetY[index] = (short) (unitY[owner] >> 8);
            pathIndex2[index] = -1;
        }
        if (owner == 0) {
            lightX = playerX;
            lightY = playerY;
        }
    }

    public static final void cancelOrder(byte index) { // stops a unit from following another unit
        spriteGroup[index] = -1;
        byte action;
        if ((action = actionQueue[index][pathIndex[index]]) != 12) {
            changeAction(index, (byte) -1, true);
        }
    }

    public static final void moveUnit(byte index) { // moves unit using current speed
        byte kind = GameData.unitClass[unitType[index]];
        if (moveDir[index] != 0) { // movement direction is assigned
            int turn = frameStep * GameData.unitSpeed[kind] << 8;
            if (moveDir[index] < 0) {
                turn *= -1;
            }
            if (index != 0 && index != playerUnit) { // limit the turning rate
                int angleCap = moveDir[index] << 10 << 8;
                if ((moveDir[index] > 0 && turn > angleCap) || (moveDir[index] < 0 && turn < angleCap)) {
                    turn = angleCap;
                }
            }
            if (turn != 0) {
                facingAngle[index] += turn >> 10;
                while (facingAngle[index] < 0) {
                    facingAngle[index] += 360 * 256;
                }
                while (facingAngle[index] > 360 * 256 - 1) {
                    facingAngle[index] -= 360 * 256;
                }
            }
        }
        if (spriteHp[index] > 0) { // add acceleration to current speed
            energy[index] += (attackPower[index] * frameStep * (GameData.unitRate[kind] >> 2) << 8) / 500;
            spriteHp[index] -= frameStep;
            if (spriteHp[index] < 0) {
                spriteHp[index] = 0;
                energy[index] = maxEnergy[index];
            }
        }
        int speed = energy[index];
        if (index == 0 && phase != 5) { // slow down player
            speed = speed * 3 >> 2;
        }
        if (speed != 0) {
            short heading = (short) (facingAngle[index] >> 8);
            int sinPart = speed * sinTable[heading];
            int cosPart = speed * sinLookup(heading);
            if (index == 0) {
                dxTotal = cosPart / 360;
                bulletDelay = sinPart / 360;
            }
            int stepX = cosPart * frameStep / 368640;
            int stepY = sinPart * frameStep / 368640;
            currentTerrain = getTileState(unitX[index] + stepX >> 8, unitY[index] + stepY >> 8);
            if (currentTerrain != 3) {
                unitX[index] += stepX;
                unitY[index] += stepY;
            } else { // terrain is water
                int blockedTile = 0;
                byte tileAhead;
                if ((tileAhead = getTileState((unitX[index] + stepX >> 8)
                        + (sinLookup(heading) * tileSize >> 1) / 360,
                        (unitY[index] + stepY >> 8)
                        + (sinTable[heading] * tileSize >> 1) / 360)) == 3) {
                    int steps;
                    damageUnit(index, ((steps = maxEnergy[index] << 2 >> 8) + steps % GameData.unitRate[kind]) / GameData.unitRate[kind], false);
                    resetCounters(index);
                } else {
                    unitX[index] += stepX;
                    unitY[index] += stepY;
                }
            }
            int hitEdge = 0;
            if (unitX[index] >> 8 < 0) {
                unitX[index] = 0;
                hitEdge = 1;
            } else if (unitX[index] >> 8 > tileSize * cellCols) {
                unitX[index] = tileSize * cellCols << 8;
                hitEdge = 1;
            }
            if (unitY[index] >> 8 < 0) {
                unitY[index] = 0;
                hitEdge = 1;
            } else if (unitY[index] >> 8 > tileSize * rows) {
                unitY[index] = tileSize * rows << 8;
                hitEdge = 1;
            }
            if (hitEdge != 0 && index != 0 && ammo[index] == 0 && spriteGroup[index] == -1) {
                if (index == bossIndex) {
                    swapUnit(index, false);
                }
                unitAlive[index] = false;
            }
        }
    }

    public static final void paintUnits(Graphics graphics) { // draws all units
        if (unitAlive[0]) {
            paintUnit(graphics, (byte) 0);
        }
        for (byte index = 1; index < 41; index++) {
            if (unitAlive[index] && unitVisible[index] && slotLocked[index]) {
                paintUnit(graphics, index);
            }
        }
    }

    public static final void paintUnit(Graphics graphics, byte index) { // draws unit
        int screenX = baseX + (unitX[index] >> 8);
        int screenY = baseY + (3 * unitY[index] >> 10);
        byte type = unitType[index];
        if (index == 0) {
            Sprites.drawFrame(screenX, screenY, GameData.commanderFrames[normalizeAngle(angle + 22) / 45 % 4], graphics);
        } else {
            Sprites.drawFrame(screenX, screenY, GameData.unitFrames[type % 3], graphics);
            Sprites.drawFrame(screenX, screenY, GameData.unitOverlays[type], graphics);
        }
        graphics.setColor(GameData.teamColors[(type + 3) / 6]);
        int heading = facingAngle[index] >> 8;
        graphics.fillRect(screenX + sinLookup(heading) * hitboxHeight[GameData.unitClass[type]] / 360,
                screenY + sinTable[heading] * hitboxHeight[GameData.unitClass[type]] / 360, 2, 2);
    }

    public static final void paintHealthBar(Graphics graphics, byte index) { // draws health bar in relation to unit position
        int screenX = baseX + (unitX[index] >> 8);
        int screenY = baseY + (3 * unitY[index] >> 10);
        byte unitClass = GameData.unitClass[unitType[index]];
        short size = (short) hitboxWidth[unitClass];
        boolean drawTarget = false;
        int height = hitboxHeight[unitClass] >> 1;
        int healthX = screenX + 5;
        int healthY = screenY - 1 - 5 - height;
        Sprites.drawFrame(healthX, healthY, GameData.healthBarFrames[unitType[index] / 3 + 1], graphics);
        int barSize = unitHealth[index] * 7 / GameData.unitMaxHealth[unitClass];
        int barWidth = 7;
        if (7 < barSize) {
            barWidth = barSize;
        }
        int barSize2;
        if (barSize < 1) {
            barSize2 = 1;
        } else {
            barSize2 = barSize;
        }
        if (spriteGroup[index] != -1 && ((blinkTick >> 8) % 2) == 1) { // blinking frame around targeted units
            graphics.setColor(0x00ff0000);
            graphics.drawRect(healthX - 1 - Sprites.frameBounds[18][4], healthY - 1 - Sprites.frameBounds[18][5], barWidth
                    + Sprites.frameBounds[18][2] + 3, Sprites.frameBounds[18][3] + 1);
        }
        graphics.setColor(0x00000001);
        graphics.fillRect(healthX - 1, healthY - 2, barWidth + 2, 5);
        if (unitHealth[index] < GameData.unitMaxHealth[unitClass] >> 2) { // health bars below 25% become red
            graphics.setColor(0xff0000);
        } else if (unitHealth[index] < GameData.unitMaxHealth[unitClass] >> 1) { // health bars below 50% become yellow
            graphics.setColor(0xffff00);
        } else { // remaining health bars are green
            graphics.setColor(0xff00);
        }
        graphics.fillRect(healthX, healthY - 1, barSize2, 3);
        if (slotTarget[index] == 0 || slotTarget[index] == 1) {
            drawTarget = true;
            if (unitType[index] <= 8) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0xffffff);
            }
        } else if (ammo[index] > 0) {
            drawTarget = true;
            if (unitType[index] >= 3 && unitType[index] <= 8) {
                graphics.setColor(0xff0000);
            } else {
                graphics.setColor(0xff00);
            }
        }
        if (drawTarget) {
            drawCorners(graphics, screenX, screenY, size >> 1);
        }
    }

    public static final void drawCorners(Graphics g, int x, int y, int l2) { // draws square corners used to mark unit status
        int xs = x - l2;
        int ys = y - l2;
        int xe = x + l2;
        int ye = y + l2;
        g.drawLine(xs, ys, xs + 2, ys);
        g.drawLine(xs, ys, xs, ys + 2);
        g.drawLine(xe, ys, xe - 2, ys);
        g.drawLine(xe, ys, xe, ys + 2);
        g.drawLine(xe, ye, xe - 2, ye);
        g.drawLine(xe, ye, xe, ye - 2);
        g.drawLine(xs, ye, xs + 2, ye);
        g.drawLine(xs, ye, xs, ye - 2);
    }

    public static final void resetState(boolean forceEvent) { // resets the current event's state
        if (!eventPaused) {
            eventTimer -= elapsedTicks;
        }
        if (forceEvent || (!eventPaused && eventTimer < 0)) {
            eventTimer = 15000;
            eventActive = false;
            eventPaused = false;
            altX = -1;
            statusText = "";
            clearRange2((byte) 42, (byte) 51);
            clearRange((byte) 27, (byte) 29);
        }
    }

    public static final void spawnEvent() { // occasionally spawns a random map event
        eventTimer -= frameStep;
        if (eventTimer < 0) {
            eventTimer = 15000;
            statusText = "";
            if ((nextRandom() >>> 1) % 100 < 50) {
                int[] grid;
                if (!findFreeSpot(grid = new int[3], 0)) {
                    return;
                }
                short[] dirSet = {dirFrames[(grid[2] + 22) % 360 / 45]};
                int pick = (nextRandom() >>> 1) % 21;
                int spare = 0;
                int id;
                if (pick < 11) {
                    int pendingA = 0;
                    int pendingB = 0;
                    int pendingC;
                    int pendingD;
                    if (pick < 4) {
                        id = 94;
                        pendingC = 98;
                        pendingD = 0;
                    } else if (pick < 8) {
                        id = 95;
                        pendingC = 96;
                        pendingD = 2;
                    } else {
                        id = 97;
                        pendingC = 98;
                        pendingD = 0;
                    }
                    byte one;
                    spawnEntity(one = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 2, (byte) 0,
                            10, 10, pendingD, -1,
                            (short) 2, new byte[]{}, (byte) 48);
                    byte two;
                    spawnEntity(two = findFreeSlot((byte) 42, (byte) 51),
                            true, 0, 0, (byte) 5, (byte) 3, 0, 0, pendingC,
                            -1, (short) -1, new byte[]{
                                1, two, 0, 1, 0, 2, two, one
                            }, (byte) 32);
                    byte three;
                    spawnEntity(three = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 16, (byte) 0, 10, 10, 65536,
                            -1, (short) 5, new byte[]{
                                2, three, one, 0, 1, two, 1, three
                            }, (byte) 33);
                    byte four;
                    spawnEntity(four = findFreeSlot((byte) 42, (byte) 51),
                            true, 0, 0, (byte) 5, (byte) 3, 0, 0, 156,
                            -1, (short) -1, new byte[]{}, (byte) 32);
                    byte five;
                    spawnEntity(five = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 16, (byte) 0, 10, 10, 1,
                            -1, (short) 5, new byte[]{
                                1, five, 0, 1, four, 0
                            }, (byte) 33);
                } else if (pick < 14) {
                    byte one;
                    spawnEntity(one = findFreeSlot((byte) 42, (byte) 51),
                            true, 0, 0, (byte) 5, (byte) 3, 0, 0, 100,
                            -1, (short) -1, new byte[]{
                                1, one, 0, 0, 1, one
                            }, (byte) 32);
                    byte two;
                    initUnit(two = findFreeIndex((byte) 27, (byte) 29),
                            (byte) 12,
                            grid[0],
                            grid[1],
                            (short) ((grid[2] + 180) % 360), (byte) 1,
                            (byte) 0, (byte) 1, (byte) 1);
                    byte three;
                    spawnEntity(three = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 6, (byte) 3, -1, -1, 0,
                            800, (short) two, new byte[]{
                                1, three, 0, 1, 0, 1, three
                            }, (byte) 32);
                    byte four;
                    spawnEntity(four = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 19, (byte) 3, -1, -1, 0,
                            two, (short) -1, new byte[]{
                                1, four, 0, 1, three, 1, four
                            }, (byte) 32);
                    byte five;
                    spawnEntity(five = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 18, (byte) 3, -1, -1, two,
                            100, (short) -1, new byte[]{
                                1, five, 0, 1, four, 1, five
                            }, (byte) 32);
                    byte six;
                    spawnEntity(six = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 2, (byte) 0,
                            30, 30, two,
                            -1, (short) 1, new byte[]{
                                1, six, 0, 2, one, five, 1, six
                            }, (byte) 33);
                    id = 99;
                } else if (pick < 15) {
                    byte one;
                    initUnit(one = findFreeIndex((byte) 27, (byte) 29),
                            (byte) 7, grid[0], grid[1], (short) ((grid[2] + 180) % 360),
                            (byte) 1, (byte) 0, (byte) -1,
                            (byte) 0);
                    id = 101;
                } else if (pick < 18) {
                    byte one;
                    spawnEntity(one = findFreeSlot((byte) 42, (byte) 51),
                            true, 0, 0, (byte) 5, (byte) 0, 0, 0, 105,
                            -1, (short) -1, new byte[]{
                                1, one, 0, 0, 1, one
                            }, (byte) 32);
                    byte two;
                    spawnEntity(two = findFreeSlot((byte) 42, (byte) 51),
                            true, 0, 0, (byte) 13, (byte) 0, 0, 0, -1,
                            -1, (short) -1, new byte[]{
                                1, two, 0, 2, one, 0, 1, two
                            }, (byte) 32);
                    int count = 3 + (nextRandom() >>> 1) % 3;
                    int spareA = 0;
                    int spareB = 0;
                    for (int t = 0; t < count; t++) {
                        byte three = findFreeSlot((byte) 42, (byte) 51);
                        int offsetX = nextRandom() % 25;
                        int offsetY = nextRandom() % 25;
                        spawnEntity(three,
                                true,
                                grid[0] + offsetX,
                                grid[1] + offsetY,
                                (byte) 11, (byte) 0, 5, 5, -1,
                                -1, (short) -1, new byte[]{
                                    1, three, 0, 1, two, 1, three
                                }, (byte) 33);
                    }
                    objArg1[two] = (byte) count;
                    id = 104;
                } else if (pick < 19) {
                    byte one;
                    initUnit(one = findFreeIndex((byte) 27, (byte) 29),
                            (byte) 3, grid[0], grid[1], (short) ((grid[2] + 180) % 360),
                            (byte) 0, (byte) 0, (byte) -1,
                            (byte) 0);
                    if (one > -1) {
                        int[] spawnPoint = new int[2];
                        chooseSpawnPoint((byte) 3, spawnPoint);
                        changeAction(one, (byte) 10, false);
                        moveTargetX[one] = (short) spawnPoint[0];
                        moveTargetY[one] = (short) spawnPoint[1];
                    }
                    byte two;
                    spawnEntity(two = findFreeSlot((byte) 42, (byte) 51),
                            true, 0, 0, (byte) 5, (byte) 0, 0, 0, 108,
                            -1, (short) -1, new byte[]{
                                1, two, 0, 0, 1, two
                            }, (byte) 32);
                    byte three;
                    spawnEntity(three = findFreeSlot((byte) 42, (byte) 51),
                            true, grid[0], grid[1], (byte) 2, (byte) 0, 64, 64, one,
                            -1, (short) 1, new byte[]{
                                1, three, 0, 2, two, 0, 1, three
                            }, (byte) 33);
                    id = 107;
                } else {
                    int roll;
                    if ((roll = (nextRandom() >>> 1) % 100) < 70) {
                        byte one = findFreeIndex((byte) 27, (byte) 29);
                        int pendingE = 0;
                        int kind;
                        if (roll < 30) {
                            kind = 12;
                        } else {
                            kind = 3;
                        }
                        if (one > -1) {
                            initUnit(one, (byte) kind, grid[0], grid[1],
                                    (short) ((grid[2] + 180) % 360), (byte) 0, (byte) 0, (byte) -1,
                                    (byte) -1);
                            changeAction(one, (byte) 10, false);
                            int[] spawnPoint = new int[2];
                            chooseSpawnPoint(unitType[one], spawnPoint);
                            moveTargetX[one] = (short) spawnPoint[0];
                            moveTargetY[one] = (short) spawnPoint[1];
                            byte two;
                            spawnEntity(two = findFreeSlot((byte) 42, (byte) 51),
                                    true, 0, 0, (byte) 5, (byte) 0, 0, 0, 108,
                                    -1, (short) -1, new byte[]{
                                        1, two, 0, 0, 1, two
                                    }, (byte) 32);
                            byte three;
                            spawnEntity(three = findFreeSlot((byte) 42, (byte) 51),
                                    true, grid[0], grid[1], (byte) 2, (byte) 0, 64, 64, one,
                                    -1, (short) 1, new byte[]{
                                        1, three, 0, 2, two, 0, 1, three
                                    }, (byte) 33);
                        }
                    } else {
                        byte one;
                        spawnEntity(one = findFreeSlot((byte) 42, (byte) 51),
                                true, grid[0], grid[1], (byte) 2, (byte) 0, 10, 10,
                                2,
                                -1, (short) 2, new byte[]{}, (byte) 33);
                        byte two;
                        spawnEntity(two = findFreeSlot((byte) 42, (byte) 51),
                                true, 0, 0, (byte) 5, (byte) 3, 0, 0, 96,
                                -1, (short) -1, new byte[]{
                                    1, two, 0, 1, 0, 2, two, one
                                }, (byte) 32);
                        byte three;
                        spawnEntity(three = findFreeSlot((byte) 42, (byte) 51),
                                true, grid[0], grid[1], (byte) 16, (byte) 0, 10, 10, 65536,
                                -1, (short) 5, new byte[]{
                                    2, three, one, 0, 1, two, 1, three
                                }, (byte) 33);
                        byte four;
                        spawnEntity(four = findFreeSlot((byte) 42, (byte) 51),
                                true, 0, 0, (byte) 5, (byte) 3, 0, 0, 156,
                                -1, (short) -1, new byte[]{}, (byte) 32);
                        byte five;
                        spawnEntity(five = findFreeSlot((byte) 42, (byte) 51),
                                true, grid[0], grid[1], (byte) 16, (byte) 0, 10, 10, 1,
                                -1, (short) 5, new byte[]{
                                    1, five, 0, 1, four, 0
                                }, (byte) 33);
                    }
                    id = 106;
                }
                eventTimer = 120000;
                eventActive = true;
                eventPaused = false;
                statusText = getText(id, new String[]{getText(dirSet[0], null)});
                enqueue(id, false, dirSet);
            }
        }
    }

    public static final void tickRandomEvent() {
        maxTime -= elapsedTicks;
        if (maxTime < 0) {
            maxTime = minX;
            if ((nextRandom() >>> 1) % 100 < hintCode) {
                spawnWave();
            }
        }
    }

    public static final void initTurn() { // initializes turn
        clearRange((byte) 29, (byte) 41);
        commanderCount = 0;
        bossIndex = -1;
        blocked2 = false;
        maxTime = demoMode ? 5000 : 10000;
    }

    public static final void swapUnit(byte index, boolean force) { // hands the leading role over to another unit
        if (!force && commanderCount < 2) {
            return;
        }
        byte swap;
        for (swap = 29; swap < 41; swap++) {
            if (swap != index && spriteRank[swap] != 0 && unitAlive[swap] && unitVisible[swap]
                    && unitHealth[swap] > 0 && pathIndex[swap] > -1) {
                byte action = actionQueue[swap][pathIndex[swap]];
                if (force || action != 9
                        && action != 12
                        && action != 10) {
                    break;
                }
            }
        }
        if (swap < 41) {
            bossIndex = swap;
            spriteRank[index] = spriteRank[swap];
            spriteRank[swap] = 1;
            moveTargetX[swap] = moveTargetX[index];
            moveTargetY[swap] = moveTargetY[index];
            byte action = actionQueue[swap][pathIndex[swap]];
            for (int a = 0; a < actionQueue[swap].length; a++) {
                actionQueue[swap][a] = actionQueue[index][a];
            }
            pathIndex[swap] = pathIndex[index];
            actionQueue[index][pathIndex[index]] = action;
            if (groupId[index] > -1) {
                groupId[swap] = groupId[index];
                groupSize[swap] = groupSize[index];
                groupTeam[swap] = groupTeam[index];
                pathIndex2[swap] = -1;
            }
            // renumber the rest of the squad
            int nextTagOne = 1;
            int nextTagTwo = 0;
            int nextTagThree = 0;
            for (int a = 1; a < 41; a++) {
                if (unitAlive[a] && spriteRank[a] != 0 && a != bossIndex) {
                    if ((spriteRank[a] & 3) == 2) {
                        spriteRank[a] = (byte) ((nextTagTwo << 2) | 2);
                        nextTagTwo++;
                    } else if ((spriteRank[a] & 3) == 3) {
                        spriteRank[a] = (byte) ((nextTagThree << 2) | 3);
                        nextTagThree++;
                    } else {
                        spriteRank[a] = (byte) ((nextTagOne << 2) | 1);
                        nextTagOne++;
                    }
                }
            }
        }
    }
}
