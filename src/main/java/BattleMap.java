import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMap extends GameCanvas {
    // Camera & screen offsets
    public static final short originX = (short) ((GameCanvas.screenWidth - 128) >> 1);
    public static final short originY = (short) ((GameCanvas.screenHeight - 128) >> 1);
    public static boolean pendingSelect;
    public static boolean fastMode = false;
    public static boolean paused = false;
    public static int elapsedTicks;
    public static int frameStep;
    public static boolean boostActive = false;
    public static int currentLevelIndex = -1;

    // pairs of (key code, digit)
    private static final byte[] digitPairs = new byte[] { 10, 0, 11, 1, 12, 2, 13, 3, 14, 4, 15, 5, 16, 6, 17, 7, 18, 8, 19, 9 };
    public static boolean isOver;
    public static byte selectedUnit = -1;
    public static boolean demoMode = false;
    public static short lastAction = -1;
    public static int blinkTick;

    public GameData data;
    public static byte cellType;
    public static byte prevMode;
    public static short camX;
    public static short camY;
    public static int lastCellX;
    public static int scrollY;
    public static short baseX;
    public static short baseY;

    public static byte inputIndex;
    public static byte[] comboCode;
    public static byte lives = 0;
    public static byte hp;
    public static byte[] cheatCode;

    public static final int writeInt(byte[] arr, int offset, int val) {
        arr[offset++] = (byte)((val >> 24) & 0xff);
        arr[offset++] = (byte)((val >> 16) & 0xff);
        arr[offset++] = (byte)((val >> 8) & 0xff);
        arr[offset++] = (byte)(val & 0xff);
        return offset;
    }

    public static int actionFlags;

    public static boolean fireHeld;
    public static boolean jumping;
    public static boolean defeated;
    public static boolean alerted;
    public static int cooldown;
    public static boolean fading;
    public static boolean ready;
    public static byte lastDir;
    public static int cursorX;
    public static int chainCount;
    public static byte focusUnit;
    public static short barWidth;
    public static short barHeight;
    public static short blinkTimer2;
    public static short blinkCount;
    public static short cooldown2;
    public static short itemY;
    public static byte playerUnit;
    public static byte blinkTimer;
    public static byte extraA;
    public static byte extraB;
    public static int[] cellIndexB;
    public static int[] palette;
    public static byte ammo2;
    public static int aimAngle;
    public static byte direction;
    public static byte aiState;
    public static short bonusX;
    public static boolean firstMove;
    public static short playerX;
    public static short playerY;
    public static byte aimMode;
    public static int cooldown3;
    public static int saveSeed;
    public static int elapsed;
    public static short bonus;
    public static byte scoreIndex;
    public static boolean canFire;
    public static boolean canMove;
    public static byte aimTarget;
    public static byte phase;
    public static byte[] inventory;
    public static byte saveVersion;
    public static int bonusScore;
    public static byte lastAction2;
    public static int[] packedIds;
    public static byte levelSpeed;
    public static byte effectIndex;
    public static byte cursorX2;
    public static short chargeLeft;
    public static boolean hasActiveShot;
    public static int[] unitX;
    public static int[] unitY;
    public static byte[] unitType;
    public static byte[] moveDir;
    public static boolean[] unitAlive;
    public static boolean[] unitVisible;
    public static boolean[] slotLocked;
    public static byte[] unitHealth;
    public static byte[] ammo;
    public static short[] screenX;
    public static short[] screenY;
    public static byte[] fxTypes;
    public static byte[] fxTimers;
    public static boolean menuOpen;
    public static boolean menuReady;
    public static boolean eventActive;
    public static short altX;
    public static short altY;
    public static boolean altSet;
    public static boolean blocked2;
    public static boolean attackReady;
    public static int clock;
    public static boolean busy;
    public static boolean firstVisit;
    public static byte commanderCount;
    public static byte corner1;
    public static byte bossStage;
    public static boolean hasVisibleUnit;
    public static boolean blocked;
    public static boolean locked2;

    // TILE MAP
    public static byte[][] tileMap;
    public static byte currentTerrain;

    public static boolean paintDirty;

    public static int halfBufferWidth;
    public static int halfBufferHeight;

    public static int clipY;
    public static int clipWidth;
    public static int baseRadiusX;
    public static int baseRadiusY;
    public static int cellCols; // columns
    public static int rows; // rows
    public static Image backBuffer;

    public static byte[] entityType;
    public static boolean[] active;
    public static boolean[] objVisible;
    public static byte[] objParam; // priority 0 ignore
    public static int[] objX;
    public static int[] objY;
    public static int[] objArg1;
    public static byte queue;

    /**
     * Returns true when something remains to be dealt with. endTurn uses this to refuse ending the
     * level while targets are left.
     */
    public static final boolean findTarget() {
        int bestIdx = -1;
        // Priorities are used only when they are above 0 and below 100, and the lowest value wins.
        // The unit pass reuses this bound, with ammo as the priority.
        byte bestPriority = 100;
        boolean byObject = true;
        boolean isCommanderCheck = false;
        focusUnit = -1;
        for (int i = 2; i < 42; i++) {
            if (active[i] && objVisible[i] && objParam[i] > 0 && objParam[i] < bestPriority) {
                bestPriority = objParam[i];
                bestIdx = i;
            }
        }
        if (bestIdx == -1) {
            for (int i = 1; i < 41; i++) {
                if (unitAlive[i] && unitVisible[i] && unitHealth[i] > 0 && ammo[i] > 0 && ammo[i] < bestPriority) {
                    bestIdx = i;
                    bestPriority = ammo[i];
                    byObject = false;
                }
            }
        }
        if (bestIdx == -1) {
            // This is the last resort. Any type-0 entity makes the result true while leaving
            // cursorX and chainCount at -1, so there is a target but no arrow to draw.
            for (int i = 2; i < 42; i++) {
                if (entityType[i] == (byte) 0 && selectedUnit > 0) {
                    bestIdx = i;
                    isCommanderCheck = true;
                    break;
                }
            }
        }
        if (bestIdx != -1 && !isCommanderCheck) {
            if (byObject) {
                // A type 0 or 1 object with a positive objArg1 counts as found but gets no cursor
                // position. Other hits convert 8.8 fixed-point coordinates to whole units with >>
                // 8.
                if ((entityType[bestIdx] == (byte) 0 || entityType[bestIdx] == (byte) 1) && objArg1[bestIdx] > 0) {
                    cursorX = -1;
                    chainCount = -1;
                } else {
                    cursorX = objX[bestIdx] >> 8;
                    chainCount = objY[bestIdx] >> 8;
                }
            } else {
                cursorX = unitX[bestIdx] >> 8;
                chainCount = unitY[bestIdx] >> 8;
                focusUnit = (byte) bestIdx;
            }

            return true;
        }
        cursorX = -1;
        chainCount = -1;
        return isCommanderCheck;
    }

    public static final void restart(boolean checkMoreUnits) {
        fading = false;

        if (checkMoreUnits) {
            ready = false;
            cooldown = 500;
            if (alerted || defeated) {
                return;
            }
            defeated = true;

        } else {
            enqueue(121, false, null);
        }

        return;
    }

    /**
     * Returns false without scoring when the level is lost, when demo mode is on, when targets
     * remain, or when it is blocked. On success the level counter advances before stage and save
     * are updated.
     */
    public static final boolean endTurn() {
        if (defeated) {
            jumping = true;
            return false;
        }
        if (!alerted && ready) {
            if (demoMode) {
                return false;
            }

            boolean commander = findTarget();
            if (commander) {
                return false;
            }
        }

        if (ready && blocked) {
            return false;
        }

        ready = true;
        alerted = true;
        jumping = true;

        // A bonus adds 500 per level reached, so selectedUnit 2 adds 1500.
        if (bonus > 0) {
            elapsed += (selectedUnit + 1) * 500;
        }

        // BONUS
        bonusScore = (bonusScore * elapsed) / 100;
        // bonusScore has just been turned into a percentage of elapsed: 20 with elapsed 3000 gives
        // 600, making elapsed 3600.
        elapsed += bonusScore;

        scoreIndex = -1;
        // The last qualifying index wins, and an entry already awarded 3 times is passed over. A
        // threshold counts as crossed only if the saved total was below it before this level's
        // points and reaches it with them.
        for (byte i = 0; i < GameData.levelScores.length; i++) {
            if ((elapsed >= GameData.levelScores[i]) || (saveSeed < GameData.bonusThresholds[i] && (saveSeed + elapsed) >= GameData.bonusThresholds[i])) {
                if (inventory[i] < 3) {
                    scoreIndex = i;
                }
            }
        }

        if (scoreIndex > -1) {
            inventory[scoreIndex]++;
        }
        // Must come after the award loop, which compares against the total from before this level.
        saveSeed += elapsed;

        if (!demoMode) {
            selectedUnit++;
        }

        updateStage();
        saveGame();

        return true;
    }

    public static final void updateStage() {
        // When several entries match, the last one sets saveVersion. If none match, both values
        // keep their previous state.
        for (byte stage = 0; stage < GameData.stageStarts.length; stage++) {
            if (selectedUnit >= GameData.stageStarts[stage]) {
                saveVersion = (byte) (stage + 1);
                unitType[0] = stage;
            }
        }
    }

    /**
     * Clamps the view center so half a buffer fits on each side inside the map. The map is
     * cellCols * baseRadiusX wide and rows * baseRadiusY high.
     */
    public static final void setCamera(int newX, int newY) {
        if (newX < halfBufferWidth) {
            newX = halfBufferWidth;

        } else if (newX >= (cellCols * baseRadiusX) - halfBufferWidth) {
            newX = (cellCols * baseRadiusX) - halfBufferWidth;
        }
        if (newY < halfBufferHeight) {
            newY = halfBufferHeight;

        } else if (newY >= (rows * baseRadiusY) - halfBufferHeight) {
            newY = (rows * baseRadiusY) - halfBufferHeight;
        }
        camX = (short) newX;
        camY = (short) newY;
        // baseX/baseY give the screen position of the world origin. With originX 24, camX 100 and
        // clipY 64 this is -12.
        baseX = (short) (originX - camX + clipY);
        baseY = (short) (originY - camY + clipWidth);
    }

    /**
     * worldY is squashed to three quarters before use (1024 becomes 768). Positions are in 8.8
     * fixed point and shifted down by 8 for the camera.
     */
    public static final void moveTowards(int worldX, int worldY) {
        // height deform
        worldY = (worldY * 3) >> 2;

        short oldCamX = camX;
        short oldCamY = camY;

        int dx = worldX - lastCellX;
        int dy = worldY - scrollY;

        lastCellX += dx;
        scrollY += dy;

        // SET CAMERA
        setCamera(lastCellX >> 8, scrollY >> 8);

        // Moved cells are marked only when the clamped camera really changed, so pushing against a
        // map edge does no redraw work.
        if (oldCamX != camX || oldCamY != camY) {
            markMovedCells(oldCamX, oldCamY, camX, camY);
        }
    }

    public final void paintBanner(Graphics graphics) {
        if (GameMIDlet.getCurrent() == this || (cellType == 2 && GameData.state != 1)) {
            int bottomY = originY + 128 - 6;
            int leftX = originX;
            // Width column [2] of frame 78 right-aligns that frame with the play area's right
            // edge.
            int rightX = originX + 128 - Sprites.frameData[78][2];
            Sprites.drawFrame(leftX, bottomY, 77, graphics);
            Sprites.drawFrame(rightX, bottomY, 78, graphics);
        }
    }

    public final void paintScene(Graphics graphics) {
        // Draw order sets the layering. Effect layers 1 and 2 go under the map render, units and
        // markers go above it, and effect layer 0 goes on top.
        drawWrappedTile(graphics, camX, camY);

        drawEffects(graphics, (byte) 1);
        drawEffects(graphics, (byte) 2);

        render(graphics);

        paintUnits(graphics);

        drawMarkers(graphics);

        drawEffects(graphics, (byte) 0);

        // Health bars are drawn after the units so they overlay them. Only visible, live, locked
        // slots with health above zero get one.
        for (byte i = 0; i < 41; i++) {
            if (!unitAlive[i] || !unitVisible[i] || !slotLocked[i] || unitHealth[i] <= 0) {
                continue;
            }
            paintHealthBar(graphics, i);
        }

        if (((extraA > 0) || (extraB > 0)) && ((fireHeld) || (aimTarget > 0 && phase != 7))) {
            drawRadar(graphics);
        }
        drawHud(graphics);
    }

    public final void paintMode(Graphics graphics) {
        if (cellType == 0 || isOver) {
            return;
        }
        // The clip also keeps mode 2 painting inside the 128x128 area.
        graphics.setClip(originX, originY, 128, 128);

        switch (cellType) {
            case 1: {
                paintScene(graphics);
                break;
            }
            case 2: {
                data.paint(graphics);
                break;
            }
        }
        paintBanner(graphics);
    }

    public static final void pause() {
        isOver = true;
    }

    public final void resume() {
        // Dropping flags here stops keys pressed while paused from acting on resume.
        actionFlags = 0;
        if (cellType == 1) {
            if (tileMap == null) {
                loadTiles();
            }
            if (backBuffer == null && cellType == 1) {
                setupExitPoints();
            }
        }
        isOver = false;
    }

    public final void changeState(byte newState, byte gameMode) {
        // Pausing first stops advance from running the old mode while images are being released.
        pause();
        actionFlags = 0;
        prevMode = cellType;

        releaseImages();

        selectedUnit = newState;
        cellType = gameMode;
        lastAction = -1;

        GameMIDlet.dispatch(26, null);

        switch (cellType) {
            // Modes 3 and 4 return before dispatch 14 and the garbage collection below.
            case 3: {
                GameMIDlet.dispatch(11, null);
                return;
            }
            case 4: {
                GameMIDlet.dispatch(10, null);
                return;
            }
            // Mode 2 falls through into case 1, so it also dispatches 16.
            case 2: {
                GameData.state = 1;
                GameData.skipIntro = true;
            }
            case 1: {
                GameMIDlet.dispatch(16, null);
                break;
            }
        }

        GameMIDlet.dispatch(14, null);
        System.gc();
    }

    private static int keyToDigit(int keyCode) {
        // Key codes 10 to 19 map to digits 0 to 9, so 13 gives 3. Any other key gives -1.
        for (int i = 0; i < digitPairs.length; i += 2) {
            if (digitPairs[i] == keyCode) {
                return digitPairs[i + 1];
            }
        }
        return -1;
    }

    public final void onKeyPressed(int key) {
        int id;

        switch (key) {
            case 1:
            case 12: {
                actionFlags |= 4;
                break;
            }
            case 2:
            case 18: {
                actionFlags |= 0x100;
                break;
            }
            case 3:
            case 14: {
                // Each direction key sets two bits. 0x10 stays set while the key is held and is
                // cleared on release, while 0x1000 is a latch that only processInput clears, so a
                // tap released before the next frame still moves once.
                actionFlags |= 0x10;
                actionFlags |= 0x1000;
                break;
            }
            case 4:
            case 16: {
                actionFlags |= 0x40;
                actionFlags |= 0x2000;
                break;
            }
            case 5: {
                actionFlags |= 0x400;
                break;
            }
            case 6: {
                actionFlags |= 0x800;
                break;
            }
            case 7:
            case 15: {
                actionFlags |= 0x20;
                break;
            }
            case 10:
                actionFlags |= 1;
                break;
            case 11:
                actionFlags |= 2;
                break;
            case 13: {
                actionFlags |= 8;
                break;
            }
            case 17: {
                actionFlags |= 0x80;
                break;
            }
            case 19: {
                actionFlags |= 0x200;
                break;
            }
        }
        // A negative comboCode entry accepts any digit key and appends it to lives in decimal, so
        // keys 12 then 15 make lives 2 and then 25. Any mismatching key restarts matching at the
        // first entry.
        if ((comboCode[inputIndex] < 0 && keyToDigit(key) >= 0) || comboCode[inputIndex] == key) {
            if (comboCode[inputIndex] < 0) {
                lives = (byte) (lives * 10 + keyToDigit(key));
            }
            inputIndex++;
            if (inputIndex == comboCode.length) {
                id = 183;

                enqueue(182, false, new short[] { (short) id });
                alerted = true;
                defeated = false;
                cooldown = 500;
                ready = false;

                // The collected number is added to selectedUnit and capped at 13.
                selectedUnit = (byte) (selectedUnit + lives);
                if (selectedUnit > 13) {
                    selectedUnit = 13;
                }
                lives = 0;
                inputIndex = 0;
            }
        } else {
            inputIndex = 0;
        }
        // A wrong key resets progress to the first entry. Completing the code refills unit 0's
        // health from its class start value.
        if (cheatCode[hp] == key) {
            hp++;
            if (hp == cheatCode.length) {
                id = 184;

                enqueue(182, false, new short[] { (short) id });
                canFire = true;
                canMove = false;
                unitHealth[0] = GameData.unitStartHealth[GameData.unitClass[unitType[0]]];

                hp = 0;
                return;
            }

        } else {
            hp = 0;
        }
    }

    public final void onKeyReleased(int key) {
        switch (key) {
            case 3:
            case 14: {
                // Only the held bits are cleared. The latches 0x1000 and 0x2000 wait for
                // processInput.
                actionFlags &= ~0x10;
                return;
            }
            case 4:
            case 16: {
                actionFlags &= ~0x40;
                break;
            }
        }
    }

    public final void update() {
        playNextQueued();

        // The countdown calls endTurn only once. The test needs cooldown >= 0, and once it drops
        // below zero it stays negative until restart or the combo sets it to 500 again.
        if (cooldown >= 0) {
            cooldown -= elapsedTicks;
            if (cooldown < 0) {
                endTurn();
            }
        }

        // The queue is drained fully before the mode change so no queued item plays into the next
        // screen.
        if (jumping) {
            if (alerted || defeated) {
                pendingSelect = false;
                while (queue > 0) {
                    popQueue();
                }
                changeState(selectedUnit, (byte) 3);
            }
        }

        processInput();

        // changeState calls pause, which sets isOver, so in a frame where input switched modes the
        // world update below is skipped.
        if (isOver || boostActive) {
            return;
        }

        updateUnits();

        if (menuOpen && (unitAlive[0] && unitHealth[0] > 0)) {
            if (eventActive) {
                resetState(false);

            } else if (menuReady) {
                spawnEvent();
            }
        }

        if (firstVisit && (unitAlive[0] && unitHealth[0] > 0)) {
            if (blocked2) {
                // 1536 * 96 is 147456.
                if (commanderCount == 0 || (!attackReady && clock > 1536 * 96)) {
                    initTurn();
                }

            } else if (busy && altSet) {
                tickRandomEvent();
            }
        } else if (!demoMode && blocked2 && commanderCount == 0) {
            for (int i = 0; i < GameData.specialLevels.length; i++) {
                if (GameData.levelIds[selectedUnit] == GameData.specialLevels[i]) {
                    firstVisit = true;
                    break;
                }
            }
        }
        if (lastDir > -1) {
            changeState((byte) -1, lastDir);
        }
        menuReady = !hasVisibleUnit;
        altSet = menuReady;

        tickTimer();
        chargeLeft -= frameStep;
        updateEffects(((byte) 1));
        updateEffects(((byte) 2));
        updateEffects(((byte) 0));

        updateObjects();
        updateBattle();

        updateEntities();

        // chargeLeft wraps with a period of 750, so -100 becomes 650.
        while (chargeLeft < 0) {
            chargeLeft += 750;
        }
    }

    public final void advance(int deltaTime) {
        if (isOver) {
            return;
        }
        if (cellType == 0) {
            return;
        }
        // Clamps the step to 1..150 ms, so a stall of 2000 ms advances the game by only 150 ms and
        // a zero or negative delta still moves it by 1.
        if (deltaTime <= 0) {
            deltaTime = 1;
        } else if (deltaTime > 150) {
            deltaTime = 150;
        }
        elapsedTicks = deltaTime;
        frameStep = deltaTime;
        // Fast-forward doubles only frameStep, the simulation step. elapsedTicks stays at real
        // time, and drawHud compares the two to decide whether to show the fast-forward icon.
        if ((selectedUnit > 0 || demoMode) && !hasVisibleUnit && !paintDirty && !locked2 && blinkTimer == 4 && !hasActiveShot) {
            frameStep = frameStep << 1;
            if (GameData.levelIds[selectedUnit] == 68 && !paused) {
                paused = true;
                enqueue(58, false, null);
            }

        }
        blinkTick += elapsedTicks;

        switch (cellType) {
            case 1: {
                update();
                return;
            }
            case 2: {
                data.update();
                break;
            }
        }
    }

    public final void processInput() {
        // Movement is cleared every frame, so the player moves only while a direction flag is set.
        moveDir[0] = 0;
        moveDir[playerUnit] = 0;
        direction = 0;

        if ((actionFlags & 0x400) != 0) {
            changeState(selectedUnit, (byte) 4);
            actionFlags &= ~0x400;
        }

        if ((actionFlags & 0x800) != 0) {
            changeState(selectedUnit, (byte) 2);
            actionFlags &= ~0x800;
        }

        // None of these flags are consumed while unit 0 is dead or at zero health, so they wait
        // until it is alive again.
        if (unitAlive[0] && unitHealth[0] > 0) {
            if ((actionFlags & 2) != 0) {
                // phase stays within 5..7, which drawPanel relies on for classIcons[phase - 5]. A
                // change is accepted only when no earlier change is pending (phase == aiState).
                if (phase == aiState && phase > 5) {
                    aiState = (byte) (phase - 1);
                    bonusX = 500;
                }
                actionFlags = (actionFlags & ~2);
            }

            if ((actionFlags & 0x80) != 0) {
                if (phase == aiState && phase < 7) {
                    aiState = (byte) (phase + 1);
                    bonusX = 500;
                }
                actionFlags = (actionFlags & ~0x80);
            }

            // blinkTimer stays within 0..4 and indexes speedIcons in drawHud. Only the value 4
            // allows fast-forward in advance.
            if ((actionFlags & 4) != 0) {
                if (blinkTimer < 4) {
                    blinkTimer++;
                }

                setUnitTarget(playerUnit, (int) blinkTimer, false);

                actionFlags &= ~4;
            }
            if ((actionFlags & 0x100) != 0) {
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
                setUnitTarget(playerUnit, (int) blinkTimer, false);
                actionFlags &= ~0x100;
            }

            if ((actionFlags & 0x200) != 0) {
                if (fastMode) {
                    if (phase != 7) {
                        if (extraA <= 0 && extraB <= 0) {
                            enqueue(111, false, null);

                        } else {
                            fireHeld = !fireHeld;
                            if (extraA > 0) {
                                aimAngle = 0;
                                aimMode = 0;

                            } else {
                                aimAngle = 46080;
                                aimMode = 1;
                            }
                            if (!demoMode && selectedUnit == 0 && firstMove && fireHeld) {
                                firstMove = false;
                                enqueue(139, false, null);
                            }
                        }

                    } else {
                        enqueue(125, false, null);
                    }
                    if (!fireHeld) {
                        aimAngle = 0;
                        aimMode = 0;
                    }
                }
                actionFlags &= ~0x200;
            }

            if ((actionFlags & 8) != 0) {
                actionFlags &= ~8;
            }

            // With a weapon raised, left and right turn the aim through direction instead of
            // moving the unit.
            if (fastMode && fireHeld) {
                if ((actionFlags & 0x10) != 0 || (actionFlags & 0x1000) != 0) {
                    direction = -1;
                }

                if ((actionFlags & 0x40) != 0 || (actionFlags & 0x2000) != 0) {
                    direction = 1;
                }

                if ((actionFlags & 0x20) != 0) {
                    if (cooldown3 <= 0) {
                        fireWeapon();
                    }

                    actionFlags &= ~0x20;
                }
            } else {
                if ((actionFlags & 0x10) != 0 || (actionFlags & 0x1000) != 0) {
                    moveDir[playerUnit] = -1;
                }

                if ((actionFlags & 0x20) != 0 && !fastMode) {
                    if (phase != 7) {
                        if (cooldown3 <= 0) {
                            fireWeapon();
                        }

                    } else {
                        enqueue(125, false, null);
                    }
                    actionFlags &= ~0x20;
                }

                if ((actionFlags & 0x40) != 0 || (actionFlags & 0x2000) != 0) {
                    moveDir[playerUnit] = 1;
                }
            }
            // The one-frame latches are cleared at the end, after both movement branches have read
            // them.
            actionFlags &= ~0x1000;
            actionFlags &= ~0x2000;
            return;
        }
    }

    public static final void reset() {

        itemY = -1;
        cooldown2 = 0;
        blinkTimer2 = -1;
        blinkCount = 0;
        barWidth = 27;
        barHeight = 30;

        // -1 marks a screen slot as having no marker, and drawHud skips it.
        for (byte i = 0; i < 41; i++) {
            screenX[i] = -1;
            screenY[i] = -1;
        }

        // fxTypes and fxTimers hold half the width and half the height of each unit sprite, taken
        // from frameData columns 2 and 3.
        for (byte i = 0; i < GameData.unitSprites.length; i++) {
            fxTypes[i] = (byte) (Sprites.frameData[GameData.unitSprites[i]][2] >> 1); // FRAME WIDTH
            fxTimers[i] = (byte) (Sprites.frameData[GameData.unitSprites[i]][3] >> 1); // FRAME HEIGHT
        }

    }

    public static final void tickTimer() {
        // Each count lasts 400 ms. drawHud shows the red frame while more than 200 ms remain, so
        // it blinks once per count.
        if (blinkCount > 0) {
            blinkTimer2 -= elapsedTicks;
            if (blinkTimer2 < 0) {
                blinkCount--;
                blinkTimer2 = 400;
            }
        }
    }

    public static final void drawPanel(Graphics graphics, int x, int y) {
        graphics.setColor(657930);// BG

        graphics.fillRect(x, y, barWidth + 4, 128 - y);
        int innerX = x + 2;
        int innerY = y + 2;
        int[] panelColors = GameData.panelColors;
        if (phase == 7) {
            panelColors = GameData.panelColorsAlt;
        }

        // Five 6-pixel stripes fill 30 pixels, the barHeight set by reset.
        for (int i = 0; i < 5; i++) {
            graphics.setColor(panelColors[i]);
            graphics.fillRect(innerX, innerY + i * 6, barWidth, 6);
        }

        Sprites.drawFrame(innerX, innerY, GameData.classIcons[phase - 5], graphics);
        Sprites.drawFrame(x + 128 - 3, y + (3 + ((barHeight - Sprites.frameData[109][3]) >> 1)), 109, graphics);

    }

    public static final void drawHud(Graphics graphics) {
        graphics.setClip(originX, originY, 128, 128);
        int arrowY = originY + 128 - barHeight - 3 + ((barHeight - Sprites.frameData[109][3]) >> 1);
        drawPanel(graphics, originX, originY + 128 - barHeight - 6);
        int arrowX = originX + 128 - 3;
        Sprites.drawFrame(arrowX, arrowY, GameData.speedIcons[blinkTimer], graphics);
        arrowX -= 10;
        arrowY += 10;
        // direction arrows towards the current target and the alternate point
        if (cursorX > -1) {
            int dx = cursorX - playerX;
            int dy = chainCount - playerY;
            int length = intSqrt(dx * dx + dy * dy);
            // Scales the direction to a 9-pixel offset, so dx 30, dy 40 and length 50 give (5, 7).
            // The length check avoids dividing by zero when the target is on the player.
            if (length > 0) {
                Sprites.drawFrame(arrowX + dx * 9 / length, arrowY + dy * 9 / length, 116, graphics);
            }
        }
        if (altX > -1) {
            int dx = altX - playerX;
            int dy = altY - playerY;
            int length = intSqrt(dx * dx + dy * dy);
            if (length > 0) {
                Sprites.drawFrame(arrowX + dx * 9 / length, arrowY + dy * 9 / length, 115, graphics);
            }
        }
        int frameY = originY + 128 - barHeight - 2;
        if (blinkCount > 0 && blinkTimer2 > 200) {
            graphics.setColor(16711680);
            frameY -= 4;
            graphics.drawRect(originX, frameY, barWidth + 4, 128 - frameY);
        }
        for (byte i = 1; i < 41; i++) {
            if (unitVisible[i] && unitAlive[i] && screenX[i] > -1) {
                // Unit types are grouped in threes from 3, so types 3 to 5 use sprite 0 and type 7
                // uses sprite 1.
                Sprites.drawFrame(screenX[i], screenY[i], GameData.unitSprites[(unitType[i] - 3) / 3], graphics);
            }
        }
        short cellWidth = Sprites.frameData[107][2];
        int cellX = originX + 128 - 5 - (cellWidth >> 1);
        int cellY = originY + 5 + (Sprites.frameData[107][3] >> 1);
        byte unitClass = GameData.unitClass[unitType[0]];
        byte cellCount = fastMode ? GameData.fullCells[unitClass] : GameData.lowCells[unitClass];
        byte filled = extraA;
        boolean mainWeapon = aimMode == 0;
        // first row: main weapon, second row: secondary weapon
        for (short row = 0; row < 2; row++) {
            for (short cell = 0; cell < cellCount; cell++) {
                // Cells are laid out right to left, cellWidth + 1 apart. The lit sprite 106 is
                // used only for the weapon row currently selected.
                if (filled > cell) {
                    Sprites.drawFrame(cellX, cellY, mainWeapon && (fireHeld || !fastMode) ? 106 : 108, graphics);
                } else {
                    Sprites.drawFrame(cellX, cellY, 107, graphics);
                }
                cellX -= cellWidth + 1;
            }
            // A second row for the secondary weapon appears only in fast mode and when unit 0's
            // type is not 0.
            if (!fastMode || row == 1 || unitType[0] == 0) {
                break;
            }
            graphics.setColor(14500932);
            graphics.drawLine(cellX + (cellWidth + 1), cellY + ((cellWidth + 1) >> 1), originX + 128 - 5 - (cellWidth >> 1), cellY + ((cellWidth + 1) >> 1));
            cellX = originX + 128 - 5 - (cellWidth >> 1);
            cellY += Sprites.frameData[107][3] + 1;
            cellCount = GameData.maxCells[unitClass];
            filled = extraB;
            mainWeapon = aimMode == 1;
        }
        // The fast-forward icon blinks, switching every 512 ms of blinkTick.
        if (frameStep > elapsedTicks && (blinkTick >> 9) % 2 == 1) {
            Sprites.drawFrame(originX, originY, 117, graphics);
        }
    }

}
