import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMap extends GameCanvas {
    /**
     * Subtraction binds tighter than the shift, so this centres a 128-pixel view: a screen width
     * of 176 gives (176 - 128) / 2 = 24.
     */
    public static final short originX = (short) (GameCanvas.screenWidth - 128 >> 1);
    public static final short originY = (short) (GameCanvas.screenHeight - 128 >> 1);
    public static boolean fastMode = false;
    public static boolean paused = false;
    public static int elapsedTicks;
    public static boolean boostActive = false;
    public static byte selectedUnit = -1;
    public static int blinkTick;
    public GameData data;
    public static byte cellType;
    public static short camX;
    public static short camY;
    public static int lastCellX;
    public static short baseX;
    public static short baseY;
    public static byte[] cheatCode;
    public static String statusText;
    public static boolean ready;
    public static int chainCount;
    public static short cooldown2;
    public static short itemY;
    public static int bestTime;
    public static byte comboCount;
    public static int[] cellIndexA;
    public static int[] cellIndexB;
    public static int aimAngle;
    public static short playerX;
    public static short playerY;
    public static short angle;
    public static boolean canFire;
    public static int bestAimDist;
    public static byte aimTarget;
    public static byte phase;
    public static byte animFrame;
    public static boolean alarmSent;
    public static byte aimLimit;
    public static short[] hitboxHeight;
    public static int[] unitX;
    public static int[] unitY;
    public static byte[] unitType;
    public static int[] spriteTimer;
    public static boolean[] unitAlive;
    public static boolean[] unitVisible;
    public static boolean[] slotLocked;
    public static boolean[] spriteHit;
    public static byte[] unitHealth;
    public static short[] screenX;
    public static short[] screenY;
    public static byte[] fxTypes;
    public static byte[] fxTimers;
    public static boolean eventPaused;
    public static int closestDist;
    public static short altX;
    public static short altY;
    public static final short[] dirFrames;
    public static byte[] spriteRank;
    public static boolean attackReady;
    public static int clock;
    public static byte pendingAction;
    public static byte pendingTarget;
    public static boolean hasVisibleUnit;
    public static boolean blocked;
    public static boolean locked2;
    public static boolean gameOver;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int halfBufferWidth;
    public static int halfBufferHeight;
    public static int clampHeight;
    public static int clipY;
    public static int clipWidth;
    public static int baseRadiusX;
    public static int baseRadiusY;
    public static int cellCols;
    public static int rows;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static byte charOffset;
    public static byte lastSpawn;
    public static byte[] entityType;
    public static boolean[] active;
    public static boolean[] objVisible;
    public static boolean[] drawable;
    public static byte[] flags;
    public static byte[] animType;
    public static int[] objX;
    public static int[] objY;
    public static short[] frameW;
    public static short[] frameH;
    public static byte[][] objLinks;
    public static byte[] slotTarget;

    // The back buffer wraps around, so it is drawn in four clipped pieces.
    public static final void drawWrappedTile(Graphics graphics, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The back buffer is a ring buffer. The view window centred on (x, y) is 2 *
        // halfBufferWidth by 2 * halfBufferHeight, and it can cross the buffer's right or bottom
        // edge, so it is drawn as four clipped copies of the buffer. For example, with bufferWidth
        // 160, halfBufferWidth 64 and x 340, tileX is 20 and left is -44, so buffer columns 116 to
        // 159 land in the first 44 screen columns.
        int tileX = x % bufferWidth;
        int tileY = y % bufferHeight;
        int left = tileX - halfBufferWidth;
        int top = tileY - halfBufferHeight;
        int right = tileX + halfBufferWidth;
        int bottom = tileY + halfBufferHeight;
        if (left <= 0 && top <= 0) {
            graphics.setClip(originX - left, originY - top, bufferWidth + left, bufferHeight + top);
            graphics.drawImage(backBuffer, originX - left, originY - top, 0);
            graphics.setClip(originX, originY - top, -left, bufferHeight + top);
            graphics.drawImage(backBuffer, originX - bufferWidth - left, originY - top, 0);
            graphics.setClip(originX, originY, -left, -top);
            graphics.drawImage(backBuffer, originX - bufferWidth - left, originY - bufferHeight - top, 0);
            graphics.setClip(originX - left, originY, bufferWidth + left, -top);
            graphics.drawImage(backBuffer, originX - left, originY - bufferHeight - top, 0);
        } else if (left <= 0 && bottom >= bufferHeight) {
            int overflowY = bottom - bufferHeight;
            graphics.setClip(originX - left, originY, bufferWidth + left, bufferHeight - overflowY);
            graphics.drawImage(backBuffer, originX - left, originY - overflowY, 0);
            graphics.setClip(originX, originY, -left, bufferHeight - overflowY);
            graphics.drawImage(backBuffer, originX - bufferWidth - left, originY - overflowY, 0);
            graphics.setClip(originX, originY + bufferHeight - overflowY, -left, overflowY);
            graphics.drawImage(backBuffer, originX - bufferWidth - left, originY + bufferHeight - overflowY, 0);
            graphics.setClip(originX - left, originY + bufferHeight - overflowY, bufferWidth + left, overflowY);
            graphics.drawImage(backBuffer, originX - left, originY + bufferHeight - overflowY, 0);
        } else if (right >= bufferWidth && top <= 0) {
            int overflowX = right - bufferWidth;
            graphics.setClip(originX, originY - top, bufferWidth - overflowX, bufferHeight + top);
            graphics.drawImage(backBuffer, originX - overflowX, originY - top, 0);
            graphics.setClip(originX + bufferWidth - overflowX, originY - top, overflowX, bufferHeight + top);
            graphics.drawImage(backBuffer, originX + bufferWidth - overflowX, originY - top, 0);
            graphics.setClip(originX + bufferWidth - overflowX, originY, overflowX, -top);
            graphics.drawImage(backBuffer, originX + bufferWidth - overflowX, originY - bufferHeight - top, 0);
            graphics.setClip(originX, originY, bufferWidth - overflowX, -top);
            graphics.drawImage(backBuffer, originX - overflowX, originY - bufferHeight - top, 0);
        } else {
            int overflowX = right - bufferWidth;
            int overflowY = bottom - bufferHeight;
            graphics.setClip(originX, originY, bufferWidth - overflowX, bufferHeight - overflowY);
            graphics.drawImage(backBuffer, originX - overflowX, originY - overflowY, 0);
            graphics.setClip(originX + bufferWidth - overflowX, originY, overflowX, bufferHeight - overflowY);
            graphics.drawImage(backBuffer, originX + bufferWidth - overflowX, originY - overflowY, 0);
            graphics.setClip(originX + bufferWidth - overflowX, originY + bufferHeight - overflowY, overflowX, overflowY);
            graphics.drawImage(backBuffer, originX + bufferWidth - overflowX, originY + bufferHeight - overflowY, 0);
            graphics.setClip(originX, originY + bufferHeight - overflowY, bufferWidth - overflowX, overflowY);
            graphics.drawImage(backBuffer, originX - overflowX, originY + bufferHeight - overflowY, 0);
        }
        // Restores the caller's clip, which the four pieces above overwrite.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void markRegion(int x1, int y1, int x2, int y2, int centerX, int centerY) {
        int left = centerX - halfBufferWidth;
        int right = centerX + halfBufferWidth - 1;
        int top = centerY - halfBufferHeight;
        int bottom = centerY + halfBufferHeight - 1;
        // The rectangle is inclusive and is cut to the buffer window centred on the given point. A
        // rectangle that only touches an edge of the window is skipped.
        if (x1 < right && y1 < bottom && x2 > left && y2 > top) {
            if (x1 < left) {
                x1 = left;
            }
            if (y1 < top) {
                y1 = top;
            }
            if (x2 > right) {
                x2 = right;
            }
            if (y2 > bottom) {
                y2 = bottom;
            }
            paintCells(x1, y1, x2, y2);
        }
    }

    public static final void paintCells(int x1, int y1, int x2, int y2) {
        int[] hits = {-1, -1, -1};
        Graphics buf = bufferGraphics;
        int cellLeft = x1 / baseRadiusX;
        int cellTop = y1 / baseRadiusY;
        int cellRight = x2 / baseRadiusX;
        int cellBottom = y2 / baseRadiusY;
        if (cellLeft < 0) {
            cellLeft = 0;
        }
        if (cellRight >= cellCols) {
            cellRight = cellCols - 1;
        }
        if (cellTop < 0) {
            cellTop = 0;
        }
        if (cellBottom >= rows) {
            cellBottom = rows - 1;
        }
        int unusedX = 0;
        int unusedY = 0;
        for (int row = cellTop; row <= cellBottom; row++) {
            int startY = y1 - row * baseRadiusY;
            // The +1 turns the inclusive y2 into an exclusive end. With y1 20, y2 40 and row 1,
            // the span runs from 4 to 16 after clamping, so it is 12 pixels high.
            int endY = y2 - row * baseRadiusY + 1;
            // Where this row starts inside the wrapping buffer. With baseRadiusY 16 and
            // bufferHeight 144, row 10 gives (160 + 144) % 144 = 16.
            int rowOffset = (row * baseRadiusY + bufferHeight) % bufferHeight;
            if (startY < 0) {
                startY = 0;
            }
            if (endY > baseRadiusY) {
                endY = baseRadiusY;
            }
            int spanH = endY - startY;
            int dstY = startY + rowOffset;
            for (int col = cellLeft; col <= cellRight; col++) {
                evaluateTile(col, row, hits);
                // The first spawn on this cell overrides hits[2]. It also clears gameOver, which
                // turns off the neighbour-tile pass in drawCellObjects for this cell.
                for (byte objIdx = 0; objIdx < GameData.spawnTypes.length; objIdx++) {
                    if (GameData.spawnX[objIdx] == col && GameData.spawnY[objIdx] == row) {
                        gameOver = false;
                        hits[2] = GameData.spawnTypes[objIdx];
                        break;
                    }
                }
                int startX = x1 - col * baseRadiusX;
                int endX = x2 - col * baseRadiusX + 1;
                int colOffset = (col * baseRadiusX + bufferWidth) % bufferWidth;
                if (startX < 0) {
                    startX = 0;
                }
                if (endX > baseRadiusX) {
                    endX = baseRadiusX;
                }
                int spanW = endX - startX;
                int dstX = startX + colOffset;
                clampClip(buf, dstX, dstY, spanW, spanH);
                drawCellObjects(buf, hits, colOffset, rowOffset, col, row);
                // A cell piece that crosses the buffer's right or bottom edge is drawn again,
                // shifted back by one buffer size, so the part that spills over lands at the
                // opposite side. When both edges are crossed, the corner needs a third copy.
                int wraps = 0;
                if (dstX + spanW >= bufferWidth) {
                    if (dstX < bufferWidth) {
                        clampClip(buf, 0, dstY, dstX + spanW - bufferWidth, spanH);
                    } else {
                        clampClip(buf, dstX - bufferWidth, dstY, spanW, spanH);
                    }
                    drawCellObjects(buf, hits, colOffset - bufferWidth, rowOffset, col, row);
                    wraps++;
                }
                if (dstY + spanH >= bufferHeight) {
                    if (dstY < bufferHeight) {
                        clampClip(buf, dstX, 0, spanW, dstY + spanH - bufferHeight);
                    } else {
                        clampClip(buf, dstX, dstY - bufferHeight, spanW, spanH);
                    }
                    drawCellObjects(buf, hits, colOffset, rowOffset - bufferHeight, col, row);
                    wraps++;
                }
                if (wraps == 2) {
                    int srcX;
                    int spanWidth2;
                    if (dstX < bufferWidth) {
                        srcX = 0;
                        spanWidth2 = dstX + spanW - bufferWidth;
                    } else {
                        srcX = dstX - bufferWidth;
                        spanWidth2 = spanW;
                    }
                    int srcY;
                    int spanHeight2;
                    if (dstY < bufferHeight) {
                        srcY = 0;
                        spanHeight2 = dstY + spanH - bufferHeight;
                    } else {
                        srcY = dstY - bufferHeight;
                        spanHeight2 = spanH;
                    }
                    clampClip(buf, srcX, srcY, spanWidth2, spanHeight2);
                    drawCellObjects(buf, hits, colOffset - bufferWidth, rowOffset - bufferHeight, col, row);
                }
            }
        }
    }

    public static final void drawCellObjects(Graphics graphics, int[] hits, int x, int y, int col, int row) {
        // Draw order matters. The base tile goes first, then the neighbour tiles, then hits[1] and
        // hits[2] on top.
        if (hits[0] > -1) {
            Sprites.drawTile(x, y, hits[0], graphics);
        }
        // The neighbour tiles are drawn one cell right, down and diagonal from this cell. Only the
        // parts that overlap this cell survive the clip set by the caller.
        if (gameOver) {
            int unused = 0;
            int rightId = classifyTile(col + 1, row);
            if (gameOver && rightId > -1) {
                Sprites.drawTile(x + baseRadiusX, y, rightId, graphics);
            }
            int downId = classifyTile(col, row + 1);
            if (gameOver && downId > -1) {
                Sprites.drawTile(x, y + baseRadiusY, downId, graphics);
            }
            int diagId = classifyTile(col + 1, row + 1);
            if (gameOver && diagId > -1) {
                Sprites.drawTile(x + baseRadiusX, y + baseRadiusY, diagId, graphics);
            }
        }
        if (hits[1] > -1) {
            Sprites.drawTile(x, y, hits[1], graphics);
        }
        if (hits[2] > -1) {
            Sprites.drawTile(x, y, hits[2], graphics);
        }
    }

    /**
     * Repaints the whole buffer window centred on (x, y).
     */
    public static final void markCell(int x, int y) {
        int left = x - halfBufferWidth;
        int right = x + halfBufferWidth - 1;
        paintCells(left, y - halfBufferHeight, right, y + halfBufferHeight - 1);
    }

    /**
     * After a camera move, only the newly exposed strips are repainted. A move from x 100 to 110
     * with halfBufferWidth 64 paints columns 164 to 173 over the full new height, then the same is
     * done for the y change over the new width. The corner where both strips meet is painted
     * twice, and no move paints nothing.
     */
    public static final void markMovedCells(int oldX, int oldY, int newX, int newY) {
        int xStart = 0;
        int xEnd = 0;
        int yStart = newY - halfBufferHeight;
        int yEnd = newY + halfBufferHeight - 1;
        if (newX < oldX) {
            xStart = newX - halfBufferWidth;
            xEnd = oldX - halfBufferWidth - 1;
        } else if (newX > oldX) {
            xStart = oldX + halfBufferWidth;
            xEnd = newX + halfBufferWidth - 1;
        }
        if (newX != oldX) {
            paintCells(xStart, yStart, xEnd, yEnd);
        }
        int colLeft = newX - halfBufferWidth;
        int colRight = newX + halfBufferWidth - 1;
        if (newY < oldY) {
            yStart = newY - halfBufferHeight;
            yEnd = oldY - halfBufferHeight - 1;
        } else if (newY > oldY) {
            yStart = oldY + halfBufferHeight;
            yEnd = newY + halfBufferHeight - 1;
        }
        if (newY != oldY) {
            paintCells(colLeft, yStart, colRight, yEnd);
        }
    }

    /**
     * Keeps the clip inside the buffer. A negative width or height becomes 0, so nothing is drawn.
     */
    private static void clampClip(Graphics graphics, int x, int y, int w, int h) {
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (w < 0) {
            w = 0;
        }
        if (h < 0) {
            h = 0;
        }
        if (x > bufferWidth) {
            x = bufferWidth;
        }
        if (y > bufferHeight) {
            y = bufferHeight;
        }
        if (x + w > bufferWidth) {
            w = bufferWidth - x;
        }
        if (y + h > bufferHeight) {
            h = bufferHeight - y;
        }
        graphics.setClip(x, y, w, h);
    }

    public static final int toUnsigned(byte b1) {
        // Maps a byte to 0..255, so 0xFF reads as 255 instead of -1.
        return b1 & 0xff;
    }

    public static final void updateUnits() {
        // These are view bounds in world pixels with a 5-pixel margin. Screen y is three quarters
        // of world y, so y bounds are scaled by 4/3. For example, camY 200 and clipWidth 60 give
        // (140 << 2) / 3 = 186.
        int minX = camX - clipY - 5;
        int minY = (camY - clipWidth << 2) / 3 - 5;
        int maxX = camX + clipY + 5;
        int maxY = (camY + clipWidth << 2) / 3 + 5;
        int innerMinX = camX - clipY;
        int innerMinY = (camY - clipWidth << 2) / 3;
        int innerMaxX = camX + clipY;
        int innerMaxY = (camY + clipWidth << 2) / 3;
        int count = 0;
        // 1000000000 marks "no candidate yet". closestDist is shared by the object scan here and
        // the unit scan below, so altX and altY end up at the nearest candidate of both groups, or
        // -1 when there is none.
        closestDist = 1000000000;
        altX = -1;
        altY = -1;
        eventPaused = false;
        animFrame = 0;
        hasVisibleUnit = false;
        blocked = false;
        locked2 = false;
        short[] message = {-1, -1};
        for (int objIndex = 0; objIndex < 66; objIndex++) {
            if (active[objIndex] && objVisible[objIndex]) {
                // Positions are fixed point with 8 fractional bits, hence the >> 8 to get pixels.
                if (objX[objIndex] >> 8 >= minX && objX[objIndex] >> 8 <= maxX && objY[objIndex] >> 8 >= minY && objY[objIndex] >> 8 <= maxY) {
                    drawable[objIndex] = true;
                    if (entityType[objIndex] == 11) {
                        animFrame++;
                    }
                    if ((flags[objIndex] & 0x20) != 0) {
                        eventPaused = true;
                    }
                } else {
                    drawable[objIndex] = false;
                }
                int d;
                if (objIndex >= 42 && objIndex < 51 && (flags[objIndex] & 0x20) != 0 && animType[objIndex] != 3 &&
                        (d = squaredDistance(objX[objIndex] >> 8, objY[objIndex] >> 8, playerX, playerY)) < closestDist) {
                    closestDist = d;
                    altX = (short) (objX[objIndex] >> 8);
                    altY = (short) (objY[objIndex] >> 8);
                }
            }
        }
        // This is sent at most once, because alarmSent is only ever set here.
        if (!alarmSent && animFrame > 0) {
            enqueue(110, false, null);
            alarmSent = true;
        }
        attackReady = false;
        clock = 1000000000;
        bestTime = 1000000000;
        bestAimDist = 1000000000;
        // In fast mode the previous aimAngle carries over when no new target is found.
        if (!fastMode) {
            aimAngle = 0;
        }
        comboCount = 0;
        aimTarget = 0;
        // Slot 0 is left out of the scan. Its health and hitbox are read as the other side of each
        // contact check.
        for (byte unitIndex = 1; unitIndex < 41; unitIndex++) {
            if (unitAlive[unitIndex] && unitVisible[unitIndex]) {
                int dist = squaredDistance(playerX, playerY, unitX[unitIndex] >> 8, unitY[unitIndex] >> 8);
                spriteTimer[unitIndex] = dist;
                byte type;
                if ((type = unitType[unitIndex]) <= 8 && dist < bestTime) {
                    bestTime = dist;
                    comboCount = unitIndex;
                }
                if (unitX[unitIndex] >> 8 >= minX && unitX[unitIndex] >> 8 <= maxX && unitY[unitIndex] >> 8 >= minY && unitY[unitIndex] >> 8 <= maxY) {
                    slotLocked[unitIndex] = true;
                    screenX[unitIndex] = -1;
                    hasVisibleUnit = true;
                    if (unitHealth[unitIndex] > 0 && type <= 8) {
                        blocked = true;
                        short targetAngle;
                        int angleDiff;
                        if (!fastMode && unitHealth[0] > 0 && Math.abs(angleDiff = angleDifference(targetAngle = angleTo(playerX, playerY, unitX[unitIndex] >> 8, unitY[unitIndex] >> 8), angle)) <= aimLimit && dist < bestAimDist) {
                            bestAimDist = dist;
                            aimTarget = unitIndex;
                            // The angle difference is stored with 8 fractional bits.
                            aimAngle = angleDiff << 8;
                        }
                    }
                    cooldown2 = 5000;
                    if (spriteRank[unitIndex] != 0) {
                        attackReady = true;
                    }
                    if (slotTarget[unitIndex] == 12 && slotTarget[unitIndex] == 17) {
                        eventPaused = true;
                    }
                    int reach = hitboxHeight[GameData.typeIndex[unitType[unitIndex]]] + hitboxHeight[GameData.typeIndex[unitType[0]]];
                    // dist is a squared distance, so it is compared against reach squared.
                    if (unitHealth[unitIndex] > 0 && unitAlive[0] && unitHealth[0] > 0 && phase == 5 && !canFire && dist < reach * reach) {
                        enqueue(91, false, null);
                        // The damage passed is one more than slot 0's current health.
                        damageUnit((byte) 0, unitHealth[0] + 1, false);
                    }
                } else {
                    slotLocked[unitIndex] = false;
                    if (spriteHit[unitIndex]) {
                        // The `continue` skips the indicator and nearest-target updates for this
                        // unit.
                        clearRange(unitIndex, (byte) (unitIndex + 1));
                        continue;
                    }
                    if (spriteRank[unitIndex] != 0 && dist < clock) {
                        clock = dist;
                    }
                }
                // Since dist is squared, 11664 is a radius of 108 pixels. A unit inside that
                // radius but outside the inner view gets an edge indicator.
                if (unitIndex != 0 && dist < 11664 &&
                        (unitX[unitIndex] >> 8 >= innerMaxX || unitX[unitIndex] >> 8 < innerMinX || unitY[unitIndex] >> 8 > innerMaxY || unitY[unitIndex] >> 8 < innerMinY)) {
                    screenX[unitIndex] = (short) (unitX[unitIndex] >> 8);
                    screenY[unitIndex] = (short) (unitY[unitIndex] >> 8);
                    locked2 = true;
                    // A message is only prepared when no unit is in view and none is pending, and
                    // only once cooldown2 has gone below zero. Any unit in view resets the
                    // cooldown to 5000.
                    if (!hasVisibleUnit && itemY == -1) {
                        if (cooldown2 < 0) {
                            if (unitType[unitIndex] == 14) {
                                message[0] = 122;
                            } else {
                                message[0] = GameData.typeSprite[GameData.typeIndex[unitType[unitIndex]] - 3];
                            }
                            short angleToUnit = angleTo(playerX, playerY, unitX[unitIndex] >> 8, unitY[unitIndex] >> 8);
                            // Adding 22 rounds to the nearest of eight 45-degree sectors. For
                            // example, 350 gives 12 / 45 = 0 and 30 gives 52 / 45 = 1.
                            message[1] = dirFrames[(angleToUnit + 22) % 360 / 45];
                            itemY = (short) unitIndex;
                        }
                        cooldown2 = 5000;
                    }
                    // Pin off-screen units to the edge of the view
                    int fxIndex = (unitType[unitIndex] - 3) / 3;
                    if (screenX[unitIndex] + fxTypes[fxIndex] <= innerMinX) {
                        screenX[unitIndex] = (short) (originX + fxTypes[fxIndex]);
                    } else if (screenX[unitIndex] - fxTypes[fxIndex] >= innerMaxX) {
                        screenX[unitIndex] = (short) (originX + 128 - fxTypes[fxIndex]);
                    } else {
                        screenX[unitIndex] += baseX;
                    }
                    if (screenY[unitIndex] + fxTimers[fxIndex] <= innerMinY) {
                        screenY[unitIndex] = (short) (originY + fxTimers[fxIndex]);
                    } else if (screenY[unitIndex] - fxTimers[fxIndex] >= innerMaxY) {
                        screenY[unitIndex] = (short) (originY + clampHeight - fxTimers[fxIndex]);
                    } else {
                        // The y axis is not pinned here, so world y is mapped to screen y at
                        // three-quarter scale.
                        screenY[unitIndex] = (short) (baseY + (3 * screenY[unitIndex] >> 2));
                    }
                } else {
                    // Clears the pending message's unit once it leaves indicator range.
                    if (itemY == unitIndex) {
                        itemY = -1;
                    }
                    screenX[unitIndex] = -1;
                }
                if (unitIndex >= 27 && unitIndex < 29 && (slotTarget[unitIndex] == 17 || slotTarget[unitIndex] == 0) && dist < closestDist) {
                    closestDist = dist;
                    altX = (short) (unitX[unitIndex] >> 8);
                    altY = (short) (unitY[unitIndex] >> 8);
                }
            }
        }
        // The early return skips this call's cooldown decrement.
        if (!hasVisibleUnit && message[0] > -1) {
            enqueue(81, false, message);
            return;
        }
        // cooldown2 counts down by the elapsed ticks of each call.
        if (cooldown2 >= 0) {
            cooldown2 -= elapsedTicks;
        }
    }

    public static final void initSpawns() {
        byte typeA;
        // The three entities are chained: each link array names its own slot and, after the first,
        // the slot spawned before it.
        spawnEntity(typeA = findFreeSlot((byte) 2, (byte) 42), true, 0, 0, (byte) 8, (byte) 3, 0, 0, 0, 0, (short) 0, new byte[]{1, typeA, 0, 0, 0}, (byte) 0);
        byte typeB;
        spawnEntity(typeB = findFreeSlot((byte) 2, (byte) 42), true, 0, 0, (byte) 5, (byte) 3, 0, 0, 126, 0, (short) 0, new byte[]{1, typeB, 0, 1, typeA, 0}, (byte) 0);
        lastSpawn = findFreeSlot((byte) 2, (byte) 42);
        spawnEntity(lastSpawn, true, 0, 0, (byte) 2, (byte) 3, 0, 0, 0, 0, (short) 0, new byte[]{1, lastSpawn, 0, 1, typeB, 0}, (byte) 0);
        // Every active entity of type 1 gets a type-14 unit placed at its pixel position, in a
        // slot found by findFreeIndex(1, 27).
        for (int i = 0; i < 66; i++) {
            if (active[i] && entityType[i] == 1) {
                byte slot;
                // For example, levelValues[8] = 6 gives 6 / 2 + 1 = 4.
                initUnit(slot = findFreeIndex((byte) 1, (byte) 27), (byte) 14, objX[i] >> 8, objY[i] >> 8, (short) 0, (byte) 1, (byte) 0, (byte) ((GameData.levelValues[8] >> 1) + 1), (byte) -1);
            }
        }
    }

    // Reads three length-prefixed groups of links, terminated by 0
    public static final int loadText(int index, byte[] bs, int pos) {
        int count = 0;
        for (int part = 0; part < 3; part++) {
            byte len = bs[pos++];
            objLinks[index][count++] = len;
            for (; len > 0; len--) {
                objLinks[index][count++] = (byte) (bs[pos++] + charOffset);
            }
        }
        objLinks[index][count] = 0;
        // Returns the read position just past this record.
        return pos;
    }

    /**
     * Sizes are read as unsigned bytes in units of 16 pixels, and 0 means the default: 16 for
     * entity type 2, otherwise 8. Type 0 reads one byte for a square, and types 1 and 2 read width
     * then height. Any other type reads nothing and leaves the sizes unchanged.
     */
    public static final int loadFrameSize(int index, byte[] bs, int pos) {
        animType[index] = bs[pos++];
        if (animType[index] == 0) {
            frameW[index] = (short) (toUnsigned(bs[pos++]) * 16);
            if (frameW[index] < 1) {
                if (entityType[index] == 2) {
                    frameW[index] = 16;
                } else {
                    frameW[index] = 8;
                }
            }
            frameH[index] = frameW[index];
        } else if (animType[index] == 1 || animType[index] == 2) {
            frameW[index] = (short) (toUnsigned(bs[pos++]) * 16);
            if (frameW[index] < 1) {
                if (entityType[index] == 2) {
                    frameW[index] = 16;
                } else {
                    frameW[index] = 8;
                }
            }
            frameH[index] = (short) (toUnsigned(bs[pos++]) * 16);
            if (frameH[index] < 1) {
                if (entityType[index] == 2) {
                    frameH[index] = 16;
                } else {
                    frameH[index] = 8;
                }
            }
        }
        // Entity types 1 and 2 are scaled by 1.5, so 32 becomes 48 and 8 becomes 12. The product
        // is computed in int, and even 255 * 16 * 15 / 10 = 6120 fits back into a short.
        if (entityType[index] == 1 || entityType[index] == 2) {
            frameW[index] = (short) (frameW[index] * 15 / 10);
            frameH[index] = (short) (frameH[index] * 15 / 10);
        }
        return pos;
    }
}
