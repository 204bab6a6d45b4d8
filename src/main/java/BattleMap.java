/*
 * Runs one battle level and keeps all of its state in static arrays. These are 41 unit slots (0 is
 * the player's boat, 1..26 level ships, 27..28 event ships, 29..40 wave ships), 66 scripted entity
 * slots, effect pools, two torpedoes, two enemy shells and a map of 2-bit corner states. advance
 * clamps the frame time and calls update, which shows queued messages, applies keys collected in
 * actionFlags, scans units and entities, spawns events and waves, then moves shots, units and
 * entity triggers. paintBox draws either the scene, over a wrap-around back buffer that paintCells
 * keeps current, or the GameMenu panel. A won level is scored, advances the campaign and is saved
 * to a record store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field but data is static, so all instances share one battle; an instance holds the
 * GameMenu panel and the screen methods.
 */
public final class BattleMap extends BaseScreen {
    // Camera & screen offsets
    public static final short originX = (short) ((BaseScreen.screenWidth - 128) >> 1);
    public static final short originY = (short) ((BaseScreen.screenHeight - 128) >> 1);
    // Origin of the 176 x 204 panel that GameMenu and MessageBox draw in.
    public static final short panelX = (short) ((BaseScreen.screenWidth - 176) >> 1);
    public static final short panelY = (short) ((BaseScreen.screenHeight - 204) >> 1);
    // Text id shown on tab 0 instead of the level's briefing; -1 uses the briefing.
    public static short musicId = -1;
    public static boolean pendingSelect;
    /**
     * Selects the second weapon set: bow loads from bonusTable plus stern tubes from
     * durationTypes, torpedo speed 40 instead of 120, and the aim mode that the 0x200 key toggles.
     * saveGame stores it.
     */
    public static boolean fastMode = false;
    public static boolean fastForwardHintShown = false;
    /**
     * Real milliseconds of the current frame, clamped by advance to 1..150; the level-end
     * cooldown, event expiry, wave and sighting timers use it.
     */
    public static int elapsedTicks;
    /**
     * Simulation step in ms: elapsedTicks, doubled by advance during fast-forward; movement,
     * effects, shots and reloads use it.
     */
    public static int frameStep;
    public static boolean boostActive = false;
    public static int currentLevelIndex = -1;

    // pairs of (key code, digit)
    private static final byte[] digitPairs = new byte[] { 10, 0, 11, 1, 12, 2, 13, 3, 14, 4, 15, 5, 16, 6, 17, 7, 18, 8, 19, 9 };
    /**
     * Set by pause and cleared by resume; while set, advance and paintBox do nothing and update
     * stops after reading input.
     */
    public static boolean isOver;
    /**
     * Used as the campaign level number: endTurn increments it, updateStage compares it with the
     * stage thresholds, saveGame stores it and GameMenu.menuTextKeys is indexed by it.
     */
    public static byte selectedUnit = -1;
    public static boolean demoMode = false;
    public static short currentTrack = -1;
    /**
     * Running total of elapsedTicks; blinking reads bit 8 (256 ms phases) or bit 9 (512 ms
     * phases).
     */
    public static int blinkTick;

    public GameMenu data;
    /**
     * Screen mode: 0 advances and paints nothing, 1 is the play view, 2 the GameMenu panel; for 3
     * and 4 changeState only sends controller events.
     */
    public static byte cellType;
    public static byte prevMode;
    /**
     * Camera centre in map pixels, y already squashed to 3/4; setCamera clamps it so the view
     * stays on the map.
     */
    public static short camX;
    public static short camY;
    /**
     * Camera follow position in 8.8 fixed point (lastCellX for x, scrollY for the squashed y), set
     * by moveTowards and setupView.
     */
    public static int lastCellX;
    public static int scrollY;
    /**
     * Screen position of map pixel (0, 0): adding a map x (or a squashed y) gives the screen
     * position.
     */
    public static short baseX;
    public static short baseY;

    /**
     * Number of comboCode entries matched so far.
     */
    public static byte inputIndex;
    public static byte[] comboCode;
    /**
     * Digits typed at the -1 places of comboCode, built up in decimal; it is the number of levels
     * added when the code completes.
     */
    public static byte lives = 0;
    /**
     * Number of cheatCode keys matched so far.
     */
    public static byte hp;
    public static byte[] cheatCode;

    /**
     * Writes val big-endian into four bytes and returns the next offset; for example 258 at offset
     * 0 gives 0, 0, 1, 2 and returns 4.
     */
    public static final int writeInt(byte[] arr, int offset, int val) {
        arr[offset++] = (byte)((val >> 24) & 0xff);
        arr[offset++] = (byte)((val >> 16) & 0xff);
        arr[offset++] = (byte)((val >> 8) & 0xff);
        arr[offset++] = (byte)(val & 0xff);
        return offset;
    }

    /**
     * Bit set of pending input from handleKey. 0x4 and 0x100 move the throttle up and down, 0x2
     * and 0x80 the phase down and up, and 0x10 and 0x40 are held left and right. 0x1000 and 0x2000
     * are the same keys as one-shot presses, 0x20 fires, 0x200 toggles aiming, and 0x400 and 0x800
     * switch modes.
     */
    public static int actionFlags;

    /**
     * True while torpedo aiming is on; in fastMode, left and right then turn the aim instead of
     * the boat.
     */
    public static boolean fireHeld;
    /**
     * Set once the level has ended; update then flushes the message queue and changes to mode 3.
     */
    public static boolean jumping;
    /**
     * The mission has failed: set by restart(true) and by updatePlayer when the boat is sunk.
     */
    public static boolean defeated;
    /**
     * The mission is won; set by endTurn and by the level-skip code in handleKey.
     */
    public static boolean alerted;
    /**
     * Countdown in ms to endTurn; update runs it only while it is 0 or more, so -1 means idle.
     */
    public static int cooldown;
    public static boolean fading;
    /**
     * A win has been requested (fireEntity for type 8); endTurn checks the conditions before
     * accepting it.
     */
    public static boolean ready;
    /**
     * Mode to switch to at the end of update; -1 means none.
     */
    public static byte lastDir;
    /**
     * Map position of the current objective for the HUD arrow (cursorX is x, chainCount is y), -1
     * when there is none; findTarget sets both.
     */
    public static int cursorX;
    public static int chainCount;
    /**
     * Unit slot that findTarget chose as objective, or -1 when the objective is an entity or
     * nothing; clearRange drops it when the unit goes.
     */
    public static byte focusUnit;
    public static short barWidth;
    public static short barHeight;
    /**
     * Period timer of the warning frame: while blinkCount > 0 it counts down from 400 ms, and
     * drawHud shows the red frame while it is above 200.
     */
    public static short warnBlinkTimer;
    public static short blinkCount;
    /**
     * Delay between sighting messages; updateUnits resets it to 5000 ms whenever a unit is in
     * view.
     */
    public static short sightingCooldown;
    /**
     * Slot of the unit whose sighting message was last prepared, -1 when none; updateUnits clears
     * it once that unit is no longer a nearby off-screen unit.
     */
    public static short itemY;
    /**
     * A second slot, besides 0, whose moveDir processInput sets from the turn keys; moveUnit turns
     * it without the per-frame cap.
     */
    public static byte playerUnit;
    public static byte throttle;
    /**
     * Torpedoes left in the bow and stern tubes; fireWeapon spends them unless canMove is false.
     */
    public static byte bowTorpedoes;
    public static byte sternTorpedoes;
    /**
     * 8.8 position and velocity (8.8 pixels per 1024 ms) of the two player torpedoes; shellTimer
     * tells which are flying.
     */
    public static int[] torpedoY;
    public static int[] torpedoVelY;
    /**
     * Slot for the next torpedo; it alternates 0, 1, so a third shot reuses the older slot.
     */
    public static byte nextTorpedo;
    /**
     * Aim offset from the boat's heading in 8.8 degrees (0..92159); updatePlayer turns it, and
     * updateUnits sets it for auto-aim outside fastMode.
     */
    public static int aimAngle;
    /**
     * Aim turn input for this frame: -1, 0 or 1, cleared at the start of processInput.
     */
    public static byte direction;
    /**
     * Phase the player asked for; phaseDelay counts 500 ms before updatePlayer applies or refuses
     * it.
     */
    public static byte requestedPhase;
    public static short phaseDelay;
    public static boolean firstMove;
    /**
     * Whole-pixel position of the boat, copied from unitX[0] and unitY[0] each frame by
     * updatePlayerPosition.
     */
    public static short playerX;
    public static short playerY;
    /**
     * Which tubes the aim covers: 0 bow, 1 stern, 2 neither (aim pointing sideways), set from
     * aimAngle in updatePlayer.
     */
    public static byte aimMode;
    /**
     * Milliseconds until the next torpedo may be fired; fireWeapon sets 1500.
     */
    public static int reloadTimer;
    /**
     * Campaign score: endTurn adds each won level's score to it, and saveGame stores it in the
     * first four bytes.
     */
    public static int saveSeed;
    /**
     * Score of the current level: ships sunk add priceA, type-6 entities add objArg2, and endTurn
     * adds the bonuses.
     */
    public static int elapsed;
    public static short bonus;
    /**
     * Index of the award won in the last endTurn, -1 for none.
     */
    public static byte scoreIndex;
    /**
     * When true, unit 0 takes no damage (damageUnit); the health code sets it together with
     * canMove false.
     */
    public static boolean canFire;
    /**
     * When false, fireWeapon does not spend torpedoes.
     */
    public static boolean canMove;
    /**
     * Unit slot chosen for auto-aim by updateUnits, 0 for none; while set outside phase 7 it also
     * keeps the radar shown.
     */
    public static byte aimTarget;
    /**
     * Boat depth state, 5, 6 or 7: deck guns always miss in phase 7, and updatePlayer allows 7
     * only on terrain 0.
     */
    public static byte phase;
    /**
     * Award counts, one byte per award, each capped at 3 by endTurn and stored by saveGame.
     */
    public static byte[] inventory = new byte[4];
    /**
     * Stage index + 1 from updateStage, saved with the campaign.
     */
    public static byte saveVersion;
    /**
     * Percentage of the level score that endTurn adds.
     */
    public static int bonusScore;
    public static byte nextMarker;
    /**
     * Owner and target of each gun attack in the attackDelay ring: owner in the top byte, target
     * in the next.
     */
    public static int[] packedIds;
    /**
     * Next attackDelay slot, cycling 0..2.
     */
    public static byte levelSpeed;
    /**
     * Next enemy shell slot for fireShot, alternating 0 and 1.
     */
    public static byte effectIndex;
    public static byte cursorX2;
    /**
     * Countdown of the 750 ms entity trigger period; update refills it after updateEntities has
     * seen it below zero.
     */
    public static short chargeLeft;
    /**
     * Whether an enemy shell is in flight this frame; it blocks fast-forward.
     */
    public static boolean hasActiveShot;
    /** 每个单位的x坐标 */
    public static int[] unitX;
    /** 每个单位的y坐标 */
    public static int[] unitY;
    /**
     * Unit type per slot, mapped to a class by GameMenu.levelIndexes; slot 0 holds the boat's
     * type. It is allocated at class load, so loadGame and resetProgress can write it before any
     * BattleMap exists.
     */
    public static byte[] unitType = new byte[41];
    /**
     * Turn request per unit: its sign gives the direction, and for units other than 0 and
     * playerUnit its size caps the turn in degrees per frame (moveUnit).
     */
    public static byte[] moveDir;
    /** 单位槽是否被占用 */
    public static boolean[] unitAlive;
    public static boolean[] unitVisible;
    /**
     * True while the unit is inside the view (updateUnits): only such units are drawn and given
     * health bars, and clearRange only marks them for later removal.
     */
    public static boolean[] slotLocked;
    public static byte[] unitHealth;
    /**
     * Objective priority of the unit for findTarget, 0 for none; lower positive values come first.
     */
    public static byte[] ammo;
    /**
     * Screen position of the edge marker for a nearby off-screen unit, -1 when none is shown.
     */
    public static short[] screenX;
    public static short[] screenY;
    /**
     * Indexed by (unitType - 3) / 3, the same index as the marker sprites in drawHud.
     */
    public static byte[] spriteHalfW;
    public static byte[] spriteHalfH;
    /**
     * Whether the level has random events (level header byte 9); spawnEvent runs only when
     * menuReady says no unit was in view in the previous frame.
     */
    public static boolean menuOpen;
    public static boolean menuReady;
    public static boolean eventActive;
    /**
     * Target of the second HUD arrow: the nearest in-view event entity flagged 0x20, or event
     * ship; -1 when none.
     */
    public static short altX;
    public static short altY;
    public static boolean altSet;
    /**
     * Set by spawnWave; initTurn clears it when the wave is retired.
     */
    public static boolean waveSpawned;
    /**
     * True when a ranked wave unit is in view this frame; it keeps update from retiring the wave.
     */
    public static boolean attackReady;
    /**
     * Squared distance to the nearest ranked unit out of view (1000000000 when none).
     */
    public static int clock;
    /**
     * True from initStage until the level ends; tickRandomEvent only runs while it is set.
     */
    public static boolean busy;
    /**
     * Whether waves spawn in this level: loadLevel sets it when waveChance and waveInterval are
     * both positive.
     */
    public static boolean firstVisit;
    /**
     * Number of live wave units (slots 29..40), recounted by updateBattle each frame; swapUnit
     * needs at least 2 unless forced.
     */
    public static byte commanderCount;
    public static byte corner1;
    public static byte bossStage;
    /**
     * Whether any unit was in view at the last updateUnits.
     */
    public static boolean hasVisibleUnit;
    /**
     * Whether a unit of type 8 or below with health is in view; endTurn refuses a requested win
     * while it is.
     */
    public static boolean blocked;
    /**
     * Whether an off-screen unit is within 108 pixels; it blocks fast-forward.
     */
    public static boolean unitNearby;

    // TILE MAP
    public static byte[][] tileMap;
    /**
     * Corner state under the last point tested by updatePlayer or moveUnit, 0..3, where 3 blocks
     * movement.
     */
    public static byte currentTerrain;

    public static boolean paintDirty;

    /**
     * Half the back buffer size, rounded up; setCamera keeps the camera at least this far from the
     * map edges.
     */
    public static int halfBufferWidth;
    public static int halfBufferHeight;

    /**
     * Despite the names, clipY and clipWidth hold half the view width and half the view height
     * (setupMap).
     */
    public static int clipY;
    public static int clipWidth;
    /**
     * Screen size of one map cell in pixels: 24 wide and 18 high, the y squash.
     */
    public static int baseRadiusX;
    public static int baseRadiusY;
    /**
     * Map size in cells from setupMap; paintCells and setCamera multiply it by baseRadiusX and
     * baseRadiusY.
     */
    public static int cellCols; // columns
    public static int rows; /** Stores the graphics buffer.*/
 // rows
    public static Image backBuffer;

    /**
     * Entity slot arrays (66 slots): type, whether in use, whether shown, findTarget priority, 8.8
     * position and the first argument.
     */
    public static byte[] entityType;
    public static boolean[] active;
    public static boolean[] objVisible;
    public static byte[] objParam; // priority 0 ignore
    public static int[] objX;
    public static int[] objY;
    public static int[] objArg1;
    /**
     * Number of messages waiting in the queue arrays, at most 8.
     */
    public static byte queue;

    /**
     * Picks the current objective in three passes and stores its position for the HUD arrow. First
     * it looks for the visible entity in slots 2..41 with the lowest positive objParam, then for
     * the live visible unit with the lowest positive ammo, then, from the second level on, for any
     * type-0 entity. Priorities of 100 or more are never picked. It returns true while an
     * objective exists: endTurn refuses a win then, and a type-2 entity fires when it returns
     * false. With entity priorities 3 and 1, the second is chosen.
     */
    public static final boolean findTarget() {
        int bestIdx = -1;
        byte bestPriority = 100;
        boolean byObject = true;
        boolean isCommanderCheck = false;
        focusUnit = -1;
        // Ties keep the first slot, since only a strictly lower priority replaces the best.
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
        // A type-0 entity counts as a task left but has no position, so no arrow is shown for it.
        if (bestIdx == -1) {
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
                // Type 0 and 1 entities that are still counting (objArg1 > 0) count as objectives
                // but show no arrow.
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
        // Nothing left, so the arrow is off; isCommanderCheck is true only when the third pass
        // found something.
        cursorX = -1;
        chainCount = -1;
        return isCommanderCheck;
    }

    /**
     * With true, the win request is dropped and endTurn is scheduled in 500 ms; unless the mission
     * is already won or failed, it fails here. With false, only message 121 is queued.
     */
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
     * Runs when cooldown expires. A failed mission just ends the level. A requested win is
     * refused, returning false, in demo mode, while findTarget still finds an objective, or while
     * a hostile is in view; updateEntities then rearms cooldown, so the check repeats. An accepted
     * win scores the level, grants at most one award, adds to the campaign total, moves to the
     * next level and saves.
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

        // Any ship sunk on level 2 adds (2 + 1) * 500 = 1500; then bonusScore percent of the level
        // score is added, e.g. 20 of 1500 gives 300.
        if (bonus > 0) {
            elapsed += (selectedUnit + 1) * 500;
        }

        // BONUS
        bonusScore = (bonusScore * elapsed) / 100;
        elapsed += bonusScore;

        scoreIndex = -1;
        // Award i qualifies if the level score reaches delayMillis[i] or the campaign total
        // crosses timeoutMillis[i] on this level (a total of 900 and a level of 200 cross 1000).
        // The highest qualifying index whose count is below 3 is taken.
        for (byte i = 0; i < GameMenu.delayMillis.length; i++) {
            if ((elapsed >= GameMenu.delayMillis[i]) || (saveSeed < GameMenu.timeoutMillis[i] && (saveSeed + elapsed) >= GameMenu.timeoutMillis[i])) {
                if (inventory[i] < 3) {
                    scoreIndex = i;
                }
            }
        }

        if (scoreIndex > -1) {
            inventory[scoreIndex]++;
        }
        // Added only after the award test, which needs the old total.
        saveSeed += elapsed;

        // In demo mode the level number stays.
        if (!demoMode) {
            selectedUnit++;
        }

        // updateStage must see the new level before saveGame stores the rank and boat type.
        updateStage();
        saveGame();

        return true;
    }

    /**
     * For every stage whose threshold GameMenu.specialLevels[stage] the level has reached, it sets
     * the rank to stage + 1 and the boat type to stage; the last such stage in the table wins.
     */
    public static final void updateStage() {
        for (byte stage = 0; stage < GameMenu.specialLevels.length; stage++) {
            if (selectedUnit >= GameMenu.specialLevels[stage]) {
                saveVersion = (byte) (stage + 1);
                unitType[0] = stage;
            }
        }
    }

    /**
     * Clamps the camera centre so the view never leaves the map, then derives the screen offset of
     * the map. With halfBufferWidth 64 and 40 cells of 24 pixels, x stays within 64..896.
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
        // With originX 24, camX 200 and clipY 64, baseX is -112, so map x 200 lands at screen x
        // 88, the view centre.
        baseX = (short) (originX - camX + clipY);
        baseY = (short) (originY - camY + clipWidth);
    }

    /**
     * Moves the camera to an 8.8 map point of the boat: y is squashed to 3/4, lastCellX and
     * scrollY end up equal to the new point, and setCamera clamps it.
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

        // Only the strips that came into view are repainted into the back buffer; a still camera
        // costs nothing.
        if (oldCamX != camX || oldCamY != camY) {
            markMovedCells(oldCamX, oldCamY, camX, camY);
        }
    }

    /**
     * Draws frames 77 and 78 at the bottom corners of the view, the right one moved in by its own
     * width so it ends at the right edge. It draws only when this screen is current, or when the
     * panel is open on a tab other than 1.
     */
    public final void paintBanner(Graphics graphics) {
        if (GameController.currentScreen() == this || (cellType == 2 && GameMenu.tabIndex != 1)) {
            int bottomY = originY + 128 - 6;
            int leftX = originX;
            int rightX = originX + 128 - ResourceCache.frames[78][2];
            ResourceCache.drawFrame(leftX, bottomY, 77, graphics);
            ResourceCache.drawFrame(rightX, bottomY, 78, graphics);
        }
    }

    /**
     * The paint order sets the layering: map, ground effect pools 1 and 2, entity outlines, units,
     * enemy shells, pool 0 effects, health bars of units in view, the aiming radar, and last the
     * HUD, which sets its own clip.
     */
    public final void paintScene(Graphics graphics) {
        drawBackBuffer(graphics, camX, camY);

        drawEffects(graphics, (byte) 1);
        drawEffects(graphics, (byte) 2);

        render(graphics);

        paintUnits(graphics);

        drawMarkers(graphics);

        drawEffects(graphics, (byte) 0);

        for (byte i = 0; i < 41; i++) {
            if (!unitAlive[i] || !unitVisible[i] || !slotLocked[i] || unitHealth[i] <= 0) {
                continue;
            }
            paintHealthBar(graphics, i);
        }

        // The radar shows while a tube is loaded and either aiming is on or auto-aim has a target
        // with the boat out of phase 7.
        if (((bowTorpedoes > 0) || (sternTorpedoes > 0)) && ((fireHeld) || (aimTarget > 0 && phase != 7))) {
            drawRadar(graphics);
        }
        drawHud(graphics);
    }

    /**
     * Mode 2 resets the clip to the panel and lets GameMenu paint; the banner is drawn in both
     * modes.
     */
    public final void paintBox(Graphics graphics) {
        if (cellType == 0 || isOver) {
            return;
        }
        // Mode 1 paints inside the 128x128 area, mode 2 inside the 176x204 panel.
        graphics.setClip(originX, originY, 128, 128);

        switch (cellType) {
            case 1: {
                paintScene(graphics);
                break;
            }
            case 2: {
                graphics.setClip(panelX, panelY, 176, 204);
                data.paint(graphics);
                break;
            }
        }
        paintBanner(graphics);
    }

    public static final void pause() {
        isOver = true;
    }

    /**
     * changeState frees the back buffer and the tile map may be unset, so both are rebuilt before
     * play goes on; actionFlags are cleared so keys pressed while paused have no effect.
     */
    public final void resume() {
        actionFlags = 0;
        if (cellType == 1) {
            if (tileMap == null) {
                loadTiles();
            }
            if (backBuffer == null && cellType == 1) {
                setupView();
            }
        }
        isOver = false;
    }

    /**
     * Pauses first, frees the back buffer, sets the level and mode and tells the controller; modes
     * 3 and 4 hand over to other screens and return at once.
     */
    public final void changeState(byte newState, byte gameMode) {
        pause();
        actionFlags = 0;
        prevMode = cellType;

        releaseImages();

        selectedUnit = newState;
        cellType = gameMode;
        currentTrack = -1;

        GameController.sendEvent(26, null);

        switch (cellType) {
            case 3: {
                GameController.sendEvent(11, null);
                return;
            }
            case 4: {
                GameController.sendEvent(10, null);
                return;
            }
            // With no break here, the panel mode also sends event 16.
            case 2: {
                GameMenu.tabIndex = 1;
                GameMenu.needsRedraw = true;
            }
            case 1: {
                GameController.sendEvent(16, null);
                break;
            }
        }

        GameController.sendEvent(14, null);
        System.gc();
    }

    /**
     * Maps key codes 10..19 to digits 0..9 through digitPairs, -1 for any other key; key 13 gives
     * 3.
     */
    private static int keyToDigit(int keyCode) {
        for (int i = 0; i < digitPairs.length; i += 2) {
            if (digitPairs[i] == keyCode) {
                return digitPairs[i + 1];
            }
        }
        return -1;
    }

    /**
     * Turns key codes into actionFlags bits for processInput, then feeds the key to the two code
     * matchers; most actions have two key codes.
     */
    public final void handleKey(int key) {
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
            // The held bit 0x10 stays until release and the one-shot 0x1000 is cleared by
            // processInput, so a press released before the next frame still turns once.
            case 3:
            case 14: {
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
        // An entry of -1 in comboCode accepts any digit key; a wrong key restarts matching at the
        // first entry without being tested against it.
        if ((comboCode[inputIndex] < 0 && keyToDigit(key) >= 0) || comboCode[inputIndex] == key) {
            if (comboCode[inputIndex] < 0) {
                lives = (byte) (lives * 10 + keyToDigit(key));
            }
            inputIndex++;
            // Completed: the level counts as won, the typed number of levels is added (capped at
            // level 13), and endTurn runs after 500 ms. Keys 0, 3, 0, 3, 2 add 2.
            if (inputIndex == comboCode.length) {
                id = 183;

                enqueue(182, false, new short[] { (short) id });
                alerted = true;
                defeated = false;
                cooldown = 500;
                ready = false;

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
        // cheatCode is matched key by key with no wildcard; a wrong key resets hp.
        if (cheatCode[hp] == key) {
            hp++;
            // Completed: the boat is refilled and, through canFire and canMove, takes no damage
            // and spends no torpedoes.
            if (hp == cheatCode.length) {
                id = 184;

                enqueue(182, false, new short[] { (short) id });
                canFire = true;
                canMove = false;
                unitHealth[0] = GameMenu.maxHealth[GameMenu.levelIndexes[unitType[0]]];

                hp = 0;
                return;
            }

        } else {
            hp = 0;
        }
    }

    /**
     * Only the held bits are cleared; a one-shot bit already set is still handled by processInput.
     */
    public final void onKeyReleased(int key) {
        switch (key) {
            case 3:
            case 14: {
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

    /**
     * One play frame, in order: messages, the level-end timer, level exit, input, then (unless
     * paused) the unit scan, events, waves, timers, effects, shots, the battle and entity
     * triggers. updateEntities must see chargeLeft below zero before the loop at the end refills
     * it.
     */
    public final void update() {
        playNextQueued();

        // If endTurn refuses the win, cooldown stays negative until updateEntities rearms it.
        if (cooldown >= 0) {
            cooldown -= elapsedTicks;
            if (cooldown < 0) {
                endTurn();
            }
        }

        // Queued messages are dropped so none outlives the level.
        if (jumping) {
            if (alerted || defeated) {
                pendingSelect = false;
                while (queue > 0) {
                    popQueue();
                }
                // The level is over: the next start loads a level again.
                busy = false;
                changeState(selectedUnit, (byte) 3);
            }
        }

        processInput();

        // Input is still read while paused, so mode switches work.
        if (isOver || boostActive) {
            return;
        }

        updateUnits();

        // menuReady still holds the previous frame's value here, since it is assigned further
        // down.
        if (menuOpen && (unitAlive[0] && unitHealth[0] > 0)) {
            if (eventActive) {
                resetState(false);

            } else if (menuReady) {
                spawnEvent();
            }
        }

        if (firstVisit && (unitAlive[0] && unitHealth[0] > 0)) {
            if (waveSpawned) {
                // The wave is retired when all its units are gone, or when no ranked unit is in
                // view and the nearest is more than 384 pixels away (1536 * 96 is 384 squared).
                if (commanderCount == 0 || (!attackReady && clock > 1536 * 96)) {
                    initTurn();
                }

            } else if (busy && altSet) {
                tickRandomEvent();
            }
        } else if (!demoMode && waveSpawned && commanderCount == 0) {
            for (int i = 0; i < GameMenu.rowIds.length; i++) {
                if (GameMenu.menuTextKeys[selectedUnit] == GameMenu.rowIds[i]) {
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
        // Runs at simulation speed; the loop at the end refills it by whole 750 ms periods.
        chargeLeft -= frameStep;
        updateEffects(((byte) 1));
        updateEffects(((byte) 2));
        updateEffects(((byte) 0));

        updateObjects();
        updateBattle();

        updateEntities();

        while (chargeLeft < 0) {
            chargeLeft += 750;
        }
    }

    /**
     * Frame entry point. Clamping the step to 1..150 ms means a long stall moves the game by at
     * most 150 ms.
     */
    public final void advance(int deltaTime) {
        if (isOver) {
            return;
        }
        if (cellType == 0) {
            return;
        }
        if (deltaTime <= 0) {
            deltaTime = 1;
        } else if (deltaTime > 150) {
            deltaTime = 150;
        }
        elapsedTicks = deltaTime;
        frameStep = deltaTime;
        // Fast-forward doubles only frameStep, so timers driven by elapsedTicks keep real time. It
        // needs throttle 4, nothing in view or nearby, no enemy shell and no pending paint, from
        // level 1 on or in demo mode.
        if ((selectedUnit > 0 || demoMode) && !hasVisibleUnit && !paintDirty && !unitNearby && throttle == 4 && !hasActiveShot) {
            frameStep = frameStep << 1;
            // The first fast-forward on the level whose menuTextKeys entry is 68 shows a hint
            // once.
            if (GameMenu.menuTextKeys[selectedUnit] == 68 && !fastForwardHintShown) {
                fastForwardHintShown = true;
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

    /**
     * Applies actionFlags each frame: the mode keys always, the rest only while the boat is alive.
     */
    public final void processInput() {
        // Turn inputs last only while the keys are held, so they are cleared each frame.
        moveDir[0] = 0;
        moveDir[playerUnit] = 0;
        direction = 0;

        // Each mode switch clears its own bit, so it happens once per press.
        if ((actionFlags & 0x400) != 0) {
            changeState(selectedUnit, (byte) 4);
            actionFlags &= ~0x400;
        }

        if ((actionFlags & 0x800) != 0) {
            changeState(selectedUnit, (byte) 2);
            actionFlags &= ~0x800;
        }

        if (unitAlive[0] && unitHealth[0] > 0) {
            if ((actionFlags & 2) != 0) {
                // phase stays within 5..7, which drawPanel relies on for classIcons[phase - 5]. A
                // change is accepted only when no earlier change is pending (phase == requestedPhase).
                if (phase == requestedPhase && phase > 5) {
                    requestedPhase = (byte) (phase - 1);
                    phaseDelay = 500;
                }
                actionFlags = (actionFlags & ~2);
            }

            if ((actionFlags & 0x80) != 0) {
                if (phase == requestedPhase && phase < 7) {
                    requestedPhase = (byte) (phase + 1);
                    phaseDelay = 500;
                }
                actionFlags = (actionFlags & ~0x80);
            }

            // throttle stays within 0..4 and indexes GameMenu.rewardIds in drawHud. Only the value 4
            // allows fast-forward in advance.
            if ((actionFlags & 4) != 0) {
                if (throttle < 4) {
                    throttle++;
                }

                setThrottle(playerUnit, throttle, false);

                actionFlags &= ~4;
            }
            if ((actionFlags & 0x100) != 0) {
                if (throttle > 0) {
                    throttle--;
                }
                setThrottle(playerUnit, throttle, false);
                actionFlags &= ~0x100;
            }

            // Aim toggle, fastMode only. With no torpedoes left it shows message 111, and in phase
            // 7 message 125. Otherwise aiming starts on whichever tube set is loaded.
            if ((actionFlags & 0x200) != 0) {
                if (fastMode) {
                    if (phase != 7) {
                        if (bowTorpedoes <= 0 && sternTorpedoes <= 0) {
                            enqueue(111, false, null);

                        } else {
                            fireHeld = !fireHeld;
                            if (bowTorpedoes > 0) {
                                aimAngle = 0;
                                aimMode = 0;

                            } else {
                                // 46080 is 180 << 8, aiming straight astern at the stern tubes.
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

            // While aiming, left and right turn the aim and the boat keeps its course.
            if (fastMode && fireHeld) {
                if ((actionFlags & 0x10) != 0 || (actionFlags & 0x1000) != 0) {
                    direction = -1;
                }

                if ((actionFlags & 0x40) != 0 || (actionFlags & 0x2000) != 0) {
                    direction = 1;
                }

                if ((actionFlags & 0x20) != 0) {
                    if (reloadTimer <= 0) {
                        fireWeapon();
                    }

                    actionFlags &= ~0x20;
                }
            } else {
                // Without aiming, left and right steer the boat, and fire launches along the
                // current aim, refused in phase 7.
                if ((actionFlags & 0x10) != 0 || (actionFlags & 0x1000) != 0) {
                    moveDir[playerUnit] = -1;
                }

                if ((actionFlags & 0x20) != 0 && !fastMode) {
                    if (phase != 7) {
                        if (reloadTimer <= 0) {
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
            // One-shot turn bits are consumed here; the held bits stay until release.
            actionFlags &= ~0x1000;
            actionFlags &= ~0x2000;
            return;
        }
    }

    /**
     * Per-level HUD reset: no sighting message pending, no warning blink, a 27 x 30 panel, no edge
     * markers.
     */
    public static final void reset() {

        itemY = -1;
        sightingCooldown = 0;
        warnBlinkTimer = -1;
        blinkCount = 0;
        barWidth = 27;
        barHeight = 30;

        for (byte i = 0; i < 41; i++) {
            screenX[i] = -1;
            screenY[i] = -1;
        }

        // spriteHalfW and spriteHalfH hold half the width and half the height of each unit sprite,
        // taken from ResourceCache.frames columns 2 and 3.
        for (byte i = 0; i < GameMenu.unitSprites.length; i++) {
            spriteHalfW[i] = (byte) (ResourceCache.frames[GameMenu.unitSprites[i]][2] >> 1);
            spriteHalfH[i] = (byte) (ResourceCache.frames[GameMenu.unitSprites[i]][3] >> 1);
        }

    }

    /**
     * Each 400 ms period takes one blink off blinkCount, so 3 blinks last about 1.2 s.
     */
    public static final void tickTimer() {
        if (blinkCount > 0) {
            warnBlinkTimer -= elapsedTicks;
            if (warnBlinkTimer < 0) {
                blinkCount--;
                warnBlinkTimer = 400;
            }
        }
    }

    /**
     * Draws the depth panel at (x, y): a box down to the bottom of the view, five 6-pixel stripes
     * (a second colour set in phase 7), the icon of the current phase and frame 109 at the right.
     */
    public static final void drawPanel(Graphics graphics, int x, int y) {
        graphics.setColor(657930);// BG

        graphics.fillRect(x, y, barWidth + 4, originY + 128 - y);
        int innerX = x + 2;
        int innerY = y + 2;
        int[] panelColors = GameMenu.panelColors;
        if (phase == 7) {
            panelColors = GameMenu.panelColorsAlt;
        }

        for (int i = 0; i < 5; i++) {
            graphics.setColor(panelColors[i]);
            graphics.fillRect(innerX, innerY + i * 6, barWidth, 6);
        }

        ResourceCache.drawFrame(innerX, innerY, GameMenu.classIcons[phase - 5], graphics);
        ResourceCache.drawFrame(x + 128 - 3, y + (3 + ((barHeight - ResourceCache.frames[109][3]) >> 1)), 109, graphics);

    }

    /**
     * Play-view HUD: the depth panel at the bottom left, the throttle frame at the right, the
     * objective and event arrows, the warning frame, edge markers, the torpedo rows at the top
     * right and the fast-forward sign.
     */
    public static final void drawHud(Graphics graphics) {
        graphics.setClip(originX, originY, 128, 128);
        int arrowY = originY + 128 - barHeight - 3 + ((barHeight - ResourceCache.frames[109][3]) >> 1);
        drawPanel(graphics, originX, originY + 128 - barHeight - 6);
        int arrowX = originX + 128 - 3;
        ResourceCache.drawFrame(arrowX, arrowY, GameMenu.rewardIds[throttle], graphics);
        arrowX -= 10;
        arrowY += 10;
        // direction arrows towards the current target and the alternate point
        if (cursorX > -1) {
            int dx = cursorX - playerX;
            int dy = chainCount - playerY;
            // Arrows sit 9 pixels from their anchor along the direction: for dx 30 and dy 40 the
            // length is 50 and the offset (5, 7).
            int length = integerSqrt(dx * dx + dy * dy);
            if (length > 0) {
                ResourceCache.drawFrame(arrowX + dx * 9 / length, arrowY + dy * 9 / length, 116, graphics);
            }
        }
        if (altX > -1) {
            int dx = altX - playerX;
            int dy = altY - playerY;
            int length = integerSqrt(dx * dx + dy * dy);
            if (length > 0) {
                ResourceCache.drawFrame(arrowX + dx * 9 / length, arrowY + dy * 9 / length, 115, graphics);
            }
        }
        int frameY = originY + 128 - barHeight - 2;
        if (blinkCount > 0 && warnBlinkTimer > 200) {
            graphics.setColor(16711680);
            frameY -= 4;
            graphics.drawRect(originX, frameY, barWidth + 4, originY + 128 - frameY);
        }
        // The marker sprite group is (type - 3) / 3, the same index as spriteHalfW.
        for (byte i = 1; i < 41; i++) {
            if (unitVisible[i] && unitAlive[i] && screenX[i] > -1) {
                ResourceCache.drawFrame(screenX[i], screenY[i], GameMenu.unitSprites[(unitType[i] - 3) / 3], graphics);
            }
        }
        short cellWidth = ResourceCache.frames[107][2];
        int cellX = originX + 128 - 5 - (cellWidth >> 1);
        int cellY = originY + 5 + (ResourceCache.frames[107][3] >> 1);
        byte unitClass = GameMenu.levelIndexes[unitType[0]];
        // Rows are drawn right to left, one cell per tube: 106 loaded, 108 loaded but not the
        // selected tube set while aiming, 107 empty.
        byte cellCount = fastMode ? GameMenu.bonusTable[unitClass] : GameMenu.costTable[unitClass];
        byte filled = bowTorpedoes;
        boolean mainWeapon = aimMode == 0;
        // first row: main weapon, second row: secondary weapon
        for (short row = 0; row < 2; row++) {
            for (short cell = 0; cell < cellCount; cell++) {
                if (filled > cell) {
                    ResourceCache.drawFrame(cellX, cellY, mainWeapon && (fireHeld || !fastMode) ? 106 : 108, graphics);
                } else {
                    ResourceCache.drawFrame(cellX, cellY, 107, graphics);
                }
                cellX -= cellWidth + 1;
            }
            // The stern row is drawn only in fastMode and for boat types other than 0.
            if (!fastMode || row == 1 || unitType[0] == 0) {
                break;
            }
            graphics.setColor(14500932);
            graphics.drawLine(cellX + (cellWidth + 1), cellY + ((cellWidth + 1) >> 1), originX + 128 - 5 - (cellWidth >> 1), cellY + ((cellWidth + 1) >> 1));
            cellX = originX + 128 - 5 - (cellWidth >> 1);
            cellY += ResourceCache.frames[107][3] + 1;
            cellCount = GameMenu.durationTypes[unitClass];
            filled = sternTorpedoes;
            mainWeapon = aimMode == 1;
        }
        // The fast-forward sign blinks in 512 ms phases.
        if (frameStep > elapsedTicks && (blinkTick >> 9) % 2 == 1) {
            ResourceCache.drawFrame(originX, originY, 117, graphics);
        }
    }


    public static short focusedUnit;

    public static int bestTime;

    public static int[] torpedoX;

    public static int[] torpedoVelX;

    /**
     * Remaining life in ms of each player torpedo: above 0 while flying, -1 once it has hit
     * something or exploded.
     */
    public static short[] shellTimer;

    public static short bonusY;

    public static short shotY;

    public static short angle;

    /**
     * Impact points of enemy shells, a ring of 5.
     */
    public static short[] markerX;

    public static short[] markerY;

    /**
     * Two-stage timer: a positive value counts down to the splash, then -1000 counts up to the
     * blast at 0; 0 means idle.
     */
    public static short[] markerTimer;

    /**
     * Gun attack countdown in ms per ring slot, -1 when free.
     */
    public static short[] attackDelay;

    /**
     * 8.8 positions of the two enemy shells in flight.
     */
    public static int[] lineX;

    public static int[] lineY;

    /**
     * Shell velocity in 8.8 pixels per 1024 ms.
     */
    public static int[] laneX;

    public static int[] laneY;

    /**
     * Sprite direction 0..7 of each shell, -1 when the slot is free.
     */
    public static short[] laneWidth;

    /**
     * Shell flight time left in ms.
     */
    public static short[] laneHeight;

    /**
     * Last used slot of each effect pool's ring.
     */
    public static short[] decoyX;

    /**
     * Effect slot arrays: 8.8 position (x of -1 frees the slot), sprite group (-2 is the shock
     * ring), length, elapsed ms, repeats left and a parameter.
     */
    public static int[] effectX;

    public static int[] effectY;

    public static byte[] effectType;

    public static short[] effectDuration;

    public static short[] effectElapsed;

    public static byte[] effectLoops;

    public static short[] effectParam;

    /**
     * Torpedo wake timer: a wake puff every 140 ms.
     */
    public static short jumpPower;

    /**
     * Half-width of each tube arc in degrees.
     */
    public static byte aimOffset;

    /**
     * Three slots that clearSlot fills with units of types 9..13, -1 when free.
     */
    public static byte[] activeUnits;

    /**
     * Current speed of each unit in 8.8 pixels per 1024 ms.
     */
    public static int[] energy;

    /**
     * Target speed set by setThrottle.
     */
    public static int[] maxEnergy;

    /**
     * Milliseconds left of the speed ramp.
     */
    public static short[] spriteHp;

    /**
     * Direction of the speed ramp: +1, -1 or 0.
     */
    public static byte[] attackPower;

    /** 单位移动的目标点 */
    public static short[] moveTargetX;

    public static short[] moveTargetY;

    /**
     * Heading in 8.8 degrees, 0..92159; 0 points right and angles grow clockwise on screen, since
     * y grows downwards.
     */
    public static int[] facingAngle;

    /**
     * Marks a unit for removal once it is out of view (clearRange, updateUnits).
     */
    public static boolean[] spriteHit;

    /**
     * Unit being chased, -1 for none; 0 is the boat.
     */
    public static byte[] spriteGroup;

    /**
     * Sinking countdown in ms set by damageUnit; the slot frees when it runs out.
     */
    public static int[] spriteBaseX;

    /**
     * Gun reload in ms; fireAt does nothing while it is positive.
     */
    public static int[] spriteBaseY;

    /**
     * Order stack of each unit, 8 deep; pathIndex points at the current top.
     */
    public static byte[][] actionQueue;

    public static byte[] pathIndex;

    public static short[] sinTableHolder;

    public static short[] exitXHolder;

    /**
     * Slot of the wave leader, -1 when none.
     */
    public static byte bossIndex;

    /**
     * Formation rank: place in line in the high bits and position in the low 2 bits (1 line, 2 and
     * 3 the flanks); 0 means unranked.
     */
    public static byte[] spriteRank;

    /** sin表，下标为角度，值为sin的360倍 */
    public static short[] sinTable = new short[360];

    /**
     * When set, a torpedo exploding on land sets the whole cell at (bonusY, shotY) to state 2.
     */
    public static boolean hasMissile;

    /**
     * View height in pixels, from setupMap.
     */
    public static int clampHeight;

    /** 每个格子的像素边长 */
    public static int tileSize;

    /**
     * Half a cell, set by setupMap.
     */
    public static int extraRadiusX;

    public static int extraRadiusY;

    /**
     * Half of tileSize: getTileState rounds a point to the nearer corner with it, and it widens
     * the shell blast range.
     */
    public static short alertRadius;

    /**
     * Per-unit value read by paintHealthBar (0 or 1 draws the corner marks) and updateUnits (12 or
     * 17 pauses events; 17 or 0 on event ships aims the second arrow).
     */
    public static byte[] slotTarget;

    /**
     * Draws the aiming radar around the boat. The bow cone, and the stern cone in fastMode, are
     * two lines and an arc each, bright for the selected tubes. Then comes a red line along the
     * current aim, or a dot when the aimed side has no torpedo.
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
        // sinTable holds sin * 360, so * 64 / 360 gives a 64-pixel radius, and the extra 3/4
        // squashes y to match the 128 x 96 arc.
        int frontYA = (3 * sinTable[angleA] * 64 >> 2) / 360;
        int frontXA = cosFast(angleA) * 64 / 360;
        short angleB = (short) normalizeAngle(angle - aimOffset);
        int frontYB = (3 * sinTable[angleB] * 64 >> 2) / 360;
        int frontXB = cosFast(angleB) * 64 / 360;
        graphics.setStrokeStyle(1);
        if (aimMode == 0) {
            graphics.setColor(16711422);
        } else {
            graphics.setColor(10066329);
        }
        int innerY = frontYA >> 4;
        int innerX = frontXA >> 4;
        // Graphics arcs run counter-clockwise from 3 o'clock while headings run clockwise, so the
        // arc starts at 360 - (angle + aimOffset) and spans 2 * aimOffset; at angle 0 it covers
        // headings -45..45.
        short arcStart = (short) (360 - aimOffset - angle);
        if (bowTorpedoes > 0) {
            graphics.drawLine(curFrontX + innerX, curFrontY + innerY, curFrontX + frontXA, curFrontY + frontYA);
            graphics.drawLine(curFrontX + innerY, curFrontY - innerX, curFrontX + frontXB, curFrontY + frontYB);
            graphics.drawArc(curFrontX - 64, curFrontY - 48, 128, 96, arcStart, aimOffset << 1);
        }
        if (fastMode && sternTorpedoes > 0) {
            if (aimMode == 1) {
                graphics.setColor(16711422);
            } else {
                graphics.setColor(10066329);
            }
            graphics.drawLine(curBackX - innerX, curBackY - innerY, curBackX - frontXA, curBackY - frontYA);
            graphics.drawLine(curBackX - innerY, curBackY + innerX, curBackX - frontXB, curBackY - frontYB);
            graphics.drawArc(curBackX - 64, curBackY - 48, 128, 96, (short) (180 - aimOffset - angle), aimOffset << 1);
        }
        // The aim line uses 64 pixels across and 48 down, the same ellipse.
        short tgtAngle = (short) normalizeAngle(angle + (aimAngle >> 8));
        int tgtY = sinTable[tgtAngle] * 48 / 360;
        int tgtX = cosFast(tgtAngle) * 64 / 360;
        graphics.setStrokeStyle(0);
        graphics.setColor(16711680);
        if (aimMode == 0 && bowTorpedoes > 0) {
            graphics.drawLine(curFrontX, curFrontY, curFrontX + tgtX, curFrontY + tgtY);
            return;
        }
        if (aimMode == 1 && sternTorpedoes > 0) {
            graphics.drawLine(curBackX, curBackY, curBackX + tgtX, curBackY + tgtY);
            return;
        }
        graphics.fillRect(baseCx + tgtX, baseCy + tgtY, 2, 2);
    }

    /**
     * Start-of-level boat state from its class: tube loads, phase 5, stopped, full health, aim at
     * the bow.
     */
    public static final void startLevel() {
        canFire = false;
        canMove = true;
        updateStage();
        byte base = GameMenu.levelIndexes[unitType[0]];
        fireHeld = false;
        bowTorpedoes = fastMode ? GameMenu.bonusTable[base] : GameMenu.costTable[base];
        // On the first level the bow tubes start empty, outside demo mode.
        if (selectedUnit == 0 && !demoMode) {
            bowTorpedoes = 0;
        }
        sternTorpedoes = fastMode ? GameMenu.durationTypes[base] : (byte) 0;
        aimMode = 0;
        aimAngle = 0;
        direction = 0;
        requestedPhase = 5;
        throttle = 0;
        reloadTimer = 0;
        aimTarget = 0;
        bestTime = 1000000000;
        bonusScore = 0;
        elapsed = 0;
        bonus = 0;
        unitAlive[0] = true;
        unitVisible[0] = true;
        slotLocked[0] = true;
        unitHealth[0] = GameMenu.maxHealth[base];
        facingAngle[0] = 11520;
        phase = 5;
        // Slot 0's order entry mirrors the phase.
        actionQueue[0][0] = phase;
    }

    /**
     * Converts the 8.8 values to whole units once per frame, so the HUD and the AI read the same
     * boat position.
     */
    public static final void updatePlayerPosition() {
        playerX = (short) (unitX[0] >> 8);
        playerY = (short) (unitY[0] >> 8);
        angle = (short) (facingAngle[0] >> 8);
        actionQueue[0][0] = phase;
    }

    /**
     * Stops a unit (ramp, speed and chase cleared) and lets refreshUnit plan a detour; units of
     * types 9..13 are also recorded in the first free activeUnits slot.
     */
    public static final void clearSlot(byte unit) {
        spriteGroup[unit] = -1;
        moveDir[unit] = 1;
        spriteHp[unit] = 0;
        energy[unit] = 0;
        refreshUnit(unit);
        moveDir[unit] = 0;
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
     * -1 marks a free slot in shellTimer, attackDelay and laneWidth. A markerTimer of 0 means the
     * marker is idle.
     */
    public static final void resetTimers() {
        cursorX2 = -1;
        for (byte idx = 0; idx < 2; idx++) {
            shellTimer[idx] = -1;
        }
        nextTorpedo = 0;
        for (byte idx = 0; idx < 3; idx++) {
            attackDelay[idx] = -1;
        }
        levelSpeed = 0;
        for (byte idx = 0; idx < 2; idx++) {
            laneWidth[idx] = -1;
        }
        effectIndex = 0;
        for (byte idx = 0; idx < 5; idx++) {
            markerTimer[idx] = 0;
        }
        nextMarker = 0;
    }

    /**
     * Fires an enemy shell from (srcX, srcY) at a target moving at (velX, velY) in 8.8 pixels per
     * 1024 ms. The flight time is dist = power * 1024 / 100 + 1000 ms, and the impact point leads
     * the target by its speed times dist. A marker there splashes and then blasts when the shell
     * lands. Power 100 gives 2024 ms: 1024 to the splash, then 1000 to the blast.
     */
    public static final void fireShot(int power, int srcX, int srcY, int tgtX, int tgtY, int velX, int velY) {
        lineX[effectIndex] = srcX << 8;
        lineY[effectIndex] = srcY << 8;
        int dist = ((power << 10) / 100) + 1000;
        // >> 18 turns 8.8 pixels per 1024 ms, times ms, into whole pixels.
        int px = tgtX + ((velX * dist) >> 18);
        int py = tgtY + ((velY * dist) >> 18);
        short arc = angleTo(srcX, srcY, px, py);
        // one of eight 45-degree sprite directions
        laneWidth[effectIndex] = (short) (((arc + 22) % 360) / 45);
        arc = angleTo(srcX, srcY, tgtX, tgtY);
        // The shell flies at 100 pixels per 1024 ms (25600 = 100 << 8) towards the target's
        // current position, plus the target's own velocity.
        laneX[effectIndex] = cosFast(arc) * 25600 / 360 + velX;
        laneY[effectIndex] = sinTable[arc] * 25600 / 360 + velY;
        laneHeight[effectIndex] = (short) dist;
        // No marker is placed when the impact cell has any blocked corner, so there is no splash
        // or blast there.
        if (!isCongested(px / tileSize, py / tileSize, 0)) {
            addMarker((short) px, (short) py, (short) (dist - 1000));
        }
        // The two shell slots alternate; a third shell overwrites the older one.
        effectIndex = (byte) (++effectIndex % 2);
    }

    /**
     * chargeLeft and jumpPower start at -1, so entity triggers and the torpedo wake run on the
     * first frame.
     */
    public static final void clearEffects() {
        for (int idx = 0; idx < effectX.length; idx++) {
            effectX[idx] = -1;
        }
        for (byte idx = 0; idx < GameMenu.sliderMinimums.length; idx++) {
            decoyX[idx] = 0;
        }
        chargeLeft = -1;
        jumpPower = -1;
    }

    /**
     * Pool p owns slots sliderSteps[p] .. sliderSteps[p] + sliderMinimums[p] - 1 and uses them
     * round-robin, overwriting the oldest; a pool of 4 starting at 10 fills 11, 12, 13, 10. x and
     * y are whole pixels, stored 8.8.
     */
    public static final void addEffect(int x, int y, int sprite, byte loops, short duration, int param, byte pool) {
        // each pool is a ring buffer inside the shared effect arrays
        decoyX[pool] = (short) ((decoyX[pool] + 1) % GameMenu.sliderMinimums[pool]);
        int slot = GameMenu.sliderSteps[pool] + decoyX[pool];
        effectX[slot] = x << 8;
        effectY[slot] = y << 8;
        effectType[slot] = (byte) sprite;
        effectLoops[slot] = loops;
        effectDuration[slot] = duration;
        effectParam[slot] = (short) param;
        effectElapsed[slot] = 0;
    }

    /**
     * Advances each live effect of the pool by frameStep; at its end it restarts while repeats
     * remain, otherwise its slot is freed.
     */
    public static final void updateEffects(byte pool) {
        short start;
        int end = (start = GameMenu.sliderSteps[pool]) + GameMenu.sliderMinimums[pool];
        for (int curSlot = start; curSlot < end; curSlot++) {
            if (effectX[curSlot] > -1) {
                effectElapsed[curSlot] += frameStep;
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

    /**
     * Draws one pool: pools 3 and 4 are placed relative to the view corner, the others at map
     * positions with y squashed.
     */
    public static final void drawEffects(Graphics g, byte pool) {
        short frontX = originX;
        short frontY = originY;
        short cur;
        int curFront = (cur = GameMenu.sliderSteps[pool]) + GameMenu.sliderMinimums[pool];
        switch (pool) {
            case 3:
            case 4:
                // screen-space effects
                for (int idx = cur; idx < curFront; idx++) {
                    if (effectX[idx] > -1) {
                        short[] frames = ResourceCache.getGroup(effectType[idx]);
                        // Frame index from the share of time elapsed: 400 of 800 ms over 6 frames
                        // gives frame 3.
                        int frame = effectElapsed[idx] * frames.length / effectDuration[idx];
                        ResourceCache.drawGroupFrame(frontX + (effectX[idx] >> 8), frontY + (effectY[idx] >> 8), frame,
                                effectType[idx], g);
                    }
                }
                return;
            default:
                {
                    // The same screen offset as baseX and baseY.
                    int offsetX = frontX + (clipY - camX);
                    int offsetY = frontY + (clipWidth - camY);
                    for (int idx = cur; idx < curFront; idx++) {
                        if (effectX[idx] > -1) {
                            if (effectType[idx] > -1) {
                                short[] frames = ResourceCache.getGroup(effectType[idx]);
                                int frame = effectElapsed[idx] * frames.length / effectDuration[idx];
                                ResourceCache.drawGroupFrame(offsetX + (effectX[idx] >> 8), offsetY + (3 * effectY[idx] >> 10),
                                        frame, effectType[idx], g);
                            } else if (effectType[idx] == -2) {
                                // expanding shock ring that fades from red to white
                                int angleIndex = 45 + effectElapsed[idx] * 45 / effectDuration[idx];
                                // The radius grows with elapsed time and with sin of 45..90
                                // degrees, reaching baseRadius plus extraRadius (36 pixels across)
                                // at the end.
                                int radiusX = sinTable[angleIndex] * effectElapsed[idx] * (baseRadiusX + extraRadiusX)
                                        / (effectDuration[idx] * 360);
                                int radiusY = sinTable[angleIndex] * effectElapsed[idx] * (baseRadiusY + extraRadiusY)
                                        / (effectDuration[idx] * 360);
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
     * Ring of 5 impact markers; a sixth overwrites the oldest.
     */
    public static final void addMarker(short x, short y, short delay) {
        markerX[nextMarker] = x;
        markerY[nextMarker] = y;
        markerTimer[nextMarker] = delay;
        nextMarker = (byte) (++nextMarker % 5);
    }

    /**
     * Moves all projectiles one step: enemy shells, player torpedoes (wake, hits and land),
     * pending gun attacks, and shell impact markers.
     */
    public static final void updateObjects() {
        hasActiveShot = false;
        for (byte idx = 0; idx < 2; idx++) {
            if (laneWidth[idx] > -1) {
                hasActiveShot = true;
                laneHeight[idx] -= frameStep;
                lineX[idx] += laneX[idx] * frameStep >> 10;
                lineY[idx] += laneY[idx] * frameStep >> 10;
                // A shell is dropped only when its flight time is over and it is more than 38
                // pixels outside the view.
                if (laneHeight[idx] < 0 && (lineX[idx] >> 8 < camX - clipY - 38 || lineX[idx] >> 8 > camX + clipY + 38
                        || 3 * lineY[idx] >> 10 < camY - clipWidth - 38 || 3 * lineY[idx] >> 10 > camY + clipWidth + 38)) {
                    laneWidth[idx] = -1;
                }
            }
        }
        // The wake timer is shared by both torpedoes and reset after the loop, so both get a puff
        // in the same frame.
        jumpPower -= frameStep;
        for (byte idx = 0; idx < 2; idx++) {
            if (shellTimer[idx] > 0) {
                if (jumpPower < 0) {
                    addEffect(torpedoX[idx] >> 8, torpedoY[idx] >> 8, 5, (byte) 0,
                            (short) (1200 + (nextRandom() >>> 1) % 1500), 0, (byte) 2);
                }
                boolean blocked;
                // tryAttackTarget retires the torpedo itself on a hit.
                if (!(blocked = tryAttackTarget(idx))) {
                    int stepX = torpedoVelX[idx] * frameStep >> 10;
                    int stepY = torpedoVelY[idx] * frameStep >> 10;
                    shellTimer[idx] -= frameStep;
                    byte tile;
                    // A torpedo whose next step is on state 3 explodes where it is; one whose
                    // shellTimer runs out just stops being updated.
                    if ((tile = getTileState(torpedoX[idx] + stepX >> 8, torpedoY[idx] + stepY >> 8)) == 3) {
                        shellTimer[idx] = -1;
                        addEffect(torpedoX[idx] >> 8, torpedoY[idx] >> 8, 1, (byte) 0, (short) 800, 0, (byte) 0);
                        if (hasMissile) {
                            setTile(bonusY, shotY, (byte) 2, true);
                        }
                    } else {
                        torpedoX[idx] += stepX;
                        torpedoY[idx] += stepY;
                    }
                }
            }
        }
        if (jumpPower < 0) {
            jumpPower = 140;
        }
        for (byte idx = 0; idx < 3; idx++) {
            if (attackDelay[idx] >= 0) {
                attackDelay[idx] -= frameStep;
                if (attackDelay[idx] < 0) {
                    // Hit chance is 80%, 60% for owner types above 5; owner types 4 and 5 do 2 and
                    // 3 damage.
                    int chanceHit = 80;
                    int count = 1;
                    // top byte: attacking unit, next byte: target unit
                    byte ownerIdx = (byte) ((packedIds[idx] & ~0xffffff) >> 24);
                    byte targetIdx = (byte) ((packedIds[idx] & 0xff0000) >> 16);
                    byte kind;
                    if ((kind = unitType[ownerIdx]) > 5) {
                        chanceHit = 60;
                    } else if (kind == 4) {
                        count = 2;
                    } else if (kind == 5) {
                        count = 3;
                    }
                    // fireAt packs no target byte, so the target is slot 0, the boat; in phase 7
                    // guns always miss.
                    if (targetIdx == 0 && phase == 7) {
                        chanceHit = 0;
                    }
                    if ((nextRandom() >>> 1) % 100 < chanceHit) {
                        damageUnit(targetIdx, count, false);
                    } else {
                        // A miss splashes within 9 pixels of the target, since nextRandom() % 10
                        // may be negative.
                        addEffect((unitX[targetIdx] >> 8) + nextRandom() % 10, (unitY[targetIdx] >> 8) + nextRandom() % 10,
                                2, (byte) 0, (short) 500, 0, (byte) 0);
                    }
                }
            }
        }
        for (byte idx = 0; idx < 5; idx++) {
            if (markerTimer[idx] != 0) {
                // Stage one ends in a splash, then a 1000 ms wait to the blast.
                if (markerTimer[idx] > 0) {
                    markerTimer[idx] -= frameStep;
                    if (markerTimer[idx] < 0) {
                        addEffect(markerX[idx], markerY[idx], 2, (byte) 0, (short) 500, 0, (byte) 0);
                        markerTimer[idx] = -1000;
                    }
                } else {
                    markerTimer[idx] += frameStep;
                    if (markerTimer[idx] >= 0) {
                        int dist = integerSqrt(squaredDistance(playerX, playerY, markerX[idx], markerY[idx]));
                        // Blast range is tileSize + alertRadius, 36: within 18 pixels the boat
                        // loses 2, within 36 it loses 1.
                        int range = tileSize + alertRadius;
                        if (dist <= range) {
                            if (dist <= range >> 1) {
                                damageUnit((byte) 0, 2, false);
                            } else {
                                damageUnit((byte) 0, 1, false);
                            }
                        }
                        addEffect(markerX[idx], markerY[idx], 3, (byte) 0, (short) 800, 0, (byte) 0);
                        addEffect(markerX[idx], markerY[idx], -2, (byte) 0, (short) 750, 0, (byte) 1);
                        markerTimer[idx] = 0;
                    }
                }
            }
        }
    }

    /**
     * Each shell is drawn as two frames per direction, the second 15 pixels higher.
     */
    public static final void drawMarkers(Graphics g) {
        for (byte idx = 0; idx < 2; idx++) {
            if (laneWidth[idx] > -1) {
                ResourceCache.drawFrame(baseX + (lineX[idx] >> 8), baseY + (3 * lineY[idx] >> 10),
                        GameMenu.itemIds[laneWidth[idx] + 8], g);
                ResourceCache.drawFrame(baseX + (lineX[idx] >> 8), baseY + (3 * lineY[idx] >> 10) - 15,
                        GameMenu.itemIds[laneWidth[idx]], g);
            }
        }
    }

    /**
     * Launches a torpedo from the boat along heading plus aim; side aim (mode 2) cannot fire.
     */
    public static final void fireWeapon() {
        if (aimMode == 2) {
            return;
        }
        byte extra = bowTorpedoes;
        if (aimMode == 1) {
            extra = sternTorpedoes;
        }
        // Message 111 appears when all tubes are empty; the aimed tube set decides whether a shot
        // goes.
        if (bowTorpedoes == 0 && sternTorpedoes == 0) {
            enqueue(111, false, null);
        }
        if (extra < 1) {
            return;
        }
        // 1500 ms reload and 4500 ms of life: at speed 120 (pixels per 1024 ms) a torpedo runs
        // about 527 pixels, at 40 about 175.
        reloadTimer = 1500;
        shellTimer[nextTorpedo] = 4500;
        torpedoX[nextTorpedo] = unitX[0];
        torpedoY[nextTorpedo] = unitY[0];
        // Both values are 8.8 degrees: heading 90 and aim 180 give 270.
        short angleIndex = (short) normalizeAngle(facingAngle[0] + aimAngle >> 8);
        int range = fastMode ? 40 : 120;
        torpedoVelY[nextTorpedo] = ((sinTable[angleIndex] * range) << 8) / 360;
        torpedoVelX[nextTorpedo] = ((cosFast(angleIndex) * range) << 8) / 360;
        // canMove is false after the health code, so torpedoes are then not spent.
        if (canMove) {
            if (aimMode == 0) {
                bowTorpedoes--;
            } else {
                sternTorpedoes--;
            }
        }
        // When the last torpedo is gone, aiming switches off.
        nextTorpedo = (byte) (++nextTorpedo % 2);
        if (bowTorpedoes == 0 && sternTorpedoes == 0) {
            aimAngle = 0;
            aimMode = 0;
            fireHeld = false;
        }
    }

    /**
     * Player logic per frame: reload, sinking, phase changes, forced surfacing and aim turning.
     */
    public static final void updatePlayer() {
        if (reloadTimer > 0) {
            reloadTimer -= frameStep;
        }
        // Sinking boat: the mission fails at once, and the hull disappears when spriteBaseX runs
        // out.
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
        // Once the hull is gone, endTurn runs on the next frame and ends the failed level.
        if (!unitAlive[0]) {
            cooldown = 1;
            return;
        }
        currentTerrain = getTileState(playerX, playerY);
        // A phase change waits for phaseDelay to run out. If the new state is not allowed on this
        // terrain, it is refused with three blinks and requestedPhase is reset to phase.
        if (phase != requestedPhase) {
            phaseDelay -= frameStep;
            if (phaseDelay < 0) {
                if (requestedPhase != 5 && currentTerrain != 0 && (requestedPhase != 6 || currentTerrain != 1)) {
                    warnBlinkTimer = 400;
                    blinkCount = 3;
                    requestedPhase = phase;
                } else {
                    phase = requestedPhase;
                    if (phase == 7 && fastMode) {
                        fireHeld = false;
                    }
                }
            }
        }
        // Moving into terrain too shallow for the current phase forces the boat up, to 6 on
        // terrain 1 and else to 5, with the warning blink.
        if (energy[0] > 0 && (phase == 7 && currentTerrain != 0 || phase == 6 && currentTerrain > 1)) {
            warnBlinkTimer = 400;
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
                // Wraps by 92160, which is 360 << 8.
                aimAngle += 92160;
            } else if (deg > 359) {
                aimAngle -= 92160;
            }
            int side;
            // An aim within 45 degrees of the bow selects the bow tubes, within 45 of the stern
            // the stern tubes; the side sectors select neither.
            if ((side = aimAngle >> 8) < 45 || side > 315) {
                aimMode = 0;
            } else if (side > 135 && side < 225) {
                aimMode = 1;
            } else {
                aimMode = 2;
            }
        }
    }

    /**
     * Clears every unit slot: all dead, the stack reset to the single order 1, no chase, no
     * pending removal, and no activeUnits.
     */
    public static final void resetAll() {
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
     * Removes the units in [start, end); units in view are only marked through spriteHit, so they
     * vanish once out of sight, and the leader hands over first.
     */
    public static final void clearRange(byte start, byte end) {
        for (byte idx = start; idx < end; idx++) {
            if (focusUnit == idx) {
                focusUnit = -1;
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

    /**
     * Fills one unit slot; a negative slot (from a failed findFreeIndex) is ignored. x and y are
     * whole pixels, angle is in degrees, and a health of -1 gives the class maximum.
     */
    public static final void initUnit(byte unit, byte unitKind, int x, int y, short angle, byte action, byte rank,
            byte health, byte target) {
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
        byte base = GameMenu.levelIndexes[unitKind];
        unitHealth[unit] = health < 0 ? GameMenu.maxHealth[base] : health;
        slotTarget[unit] = target;
        spriteRank[unit] = rank;
        // Rank 1 (line place 0, position 1) makes the unit the wave leader.
        if (spriteRank[unit] >> 2 == 0 && (spriteRank[unit] & 3) == 1) {
            bossIndex = unit;
        }
    }

    /**
     * Types 9..14 always head for (0, 800); others get a random one of the three exits.
     */
    public static final void chooseSpawnPoint(byte unitKind, int[] out) {
        if (unitKind >= 9 && unitKind <= 14) {
            out[0] = 0;
            out[1] = 800;
            return;
        }
        // exitY must be at least as long as exitX.
        int index = (nextRandom() >>> 1) % exitX.length;
        out[0] = exitX[index];
        out[1] = exitY[index];
    }

    /**
     * Pushes order 10 (go to a point); the target is written even when changeAction refuses the
     * push.
     */
    public static final void setTarget(byte unit, int x, int y) {
        changeAction(unit, (byte) 10, false);
        moveTargetX[unit] = (short) x;
        moveTargetY[unit] = (short) y;
    }

    /**
     * Full stop: speed, target speed and ramp become zero, and for the boat the throttle too.
     */
    public static final void resetCounters(byte unit) {
        if (unit == 0) {
            throttle = 0;
        }
        spriteHp[unit] = 0;
        energy[unit] = 0;
        attackPower[unit] = 0;
        maxEnergy[unit] = 0;
    }

    /**
     * Pushes an order onto, or pops one off, a unit's order stack.
     */
    public static final void changeAction(byte unit, byte action, boolean back) {
        byte current = actionQueue[unit][pathIndex[unit]];
        // Pop: order 4 is never popped and pathIndex stays at least 0; returning to anything but a
        // chase (9) drops the chase target.
        if (back) {
            if (current == 4) {
                return;
            }
            if (pathIndex[unit] > 0) {
                pathIndex[unit]--;
            }
            byte prev = actionQueue[unit][pathIndex[unit]];
            // Classes up to 5 lose their move target on a pop.
            if (GameMenu.levelIndexes[unitType[unit]] <= 5) {
                moveTargetX[unit] = -1;
                moveTargetY[unit] = -1;
            }
            if (prev != 9) {
                spriteGroup[unit] = -1;
                return;
            }
        } else {
            // A push is refused over a locked hold (12), for the order already on top, and for 11
            // over a chase.
            if (current == 12 || action == current || action == 11 && current == 9) {
                return;
            }
            // The leader hands the lead on before taking a new order, when the wave has 2 or more
            // units.
            if (bossIndex == unit) {
                swapUnit(unit, false);
            }
            pathIndex[unit]++;
            // the queue holds at most 8 actions
            if (pathIndex[unit] >= 8) {
                pathIndex[unit] = 7;
                if (actionQueue[unit][pathIndex[unit]] == 0 || actionQueue[unit][pathIndex[unit]] == 13) {
                    return;
                }
            }
            actionQueue[unit][pathIndex[unit]] = action;
            // The move target survives only a push over order 10, so callers set it after pushing.
            if (current != 10) {
                moveTargetX[unit] = -1;
                moveTargetY[unit] = -1;
            }
        }
    }
    /**
     * Event text shown while a random event runs, empty otherwise.
     */
    public static String statusText;
    public static short[] cosTable;
    /**
     * Boat velocity in 8.8 pixels per 1024 ms (dxTotal is x, bulletDelay is y), from moveUnit;
     * fireShot uses it as lead.
     */
    public static int dxTotal;
    public static int bulletDelay;
    /**
     * Number of type-11 entities in view this frame.
     */
    public static byte animFrame;
    public static byte[] hitboxWidth;
    public static short[] hitboxHeight;
    /**
     * Search legs sailed under order 3; -1 at the start.
     */
    public static int[] searchLegCount;
    /**
     * Pauses the event countdown while an event target is in view.
     */
    public static boolean eventPaused;
    /**
     * Milliseconds to the next event roll, or to the end of the running event.
     */
    public static int eventTimer;
    /**
     * Text ids of eight compass directions, indexed by (angle + 22) % 360 / 45: 100 degrees gives
     * 122 / 45 = 2.
     */
    public static final short[] directionTextIds = { 112, 113, 114, 115, 116, 117, 118, 119 };
    /**
     * Last known boat position, used by order 11.
     */
    public static short lightX;
    public static short lightY;
    /**
     * Wave roll: waveChance percent every waveInterval ms, with waveTimer counting down.
     */
    public static byte waveChance;
    public static int waveInterval;
    public static int waveTimer;
    /**
     * Group data copied to a new leader by swapUnit.
     */
    public static byte[] groupId;
    public static byte[] groupTeam;
    public static byte[] groupSize;

    /**
     * Makes owner the unit's chase target; types up to 4 also push order 9 towards it, and chasing
     * the boat records its position.
     */
    public static final void setTarget(byte index, byte owner) { // configures unit target parameters
        spriteGroup[index] = owner;
        if (unitType[index] <= 4) { // if it's not a static unit
            changeAction(index, (byte) 9, false);
            moveTargetX[index] = (short) (unitX[owner] >> 8);
            moveTargetY[index] = (short) (unitY[owner] >> 8);
            searchLegCount[index] = -1;
        }
        if (owner == 0) {
            lightX = playerX;
            lightY = playerY;
        }
    }

    /**
     * Drops the chase and pops the order, unless the order is a locked hold.
     */
    public static final void cancelOrder(byte index) { // stops a unit from following another unit
        spriteGroup[index] = -1;
        byte action;
        if ((action = actionQueue[index][pathIndex[index]]) != 12) {
            changeAction(index, (byte) -1, true);
        }
    }

    /**
     * Moves one unit for this frame: turn, speed ramp, step, land check and map edge.
     */
    public static final void moveUnit(byte index) { // moves unit using current speed
        byte kind = GameMenu.levelIndexes[unitType[index]];
        if (moveDir[index] != 0) { // movement direction is assigned
            // timeLimits gives degrees per 1024 ms; after the >> 10 below the turn is in 8.8
            // degrees.
            int turn = frameStep * GameMenu.timeLimits[kind] << 8;
            if (moveDir[index] < 0) {
                turn *= -1;
            }
            if (index != 0 && index != playerUnit) { // limit the turning rate
                // For these units moveDir itself caps the turn: 10 means at most 10 degrees this
                // frame.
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
            energy[index] += (attackPower[index] * frameStep * (GameMenu.scoreLimits[kind] >> 2) << 8) / 500;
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
            int cosPart = speed * cosFast(heading);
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
                byte tileAhead;
                if ((tileAhead = getTileState((unitX[index] + stepX >> 8)
                        + (cosFast(heading) * tileSize >> 1) / 360,
                        (unitY[index] + stepY >> 8)
                        + (sinTable[heading] * tileSize >> 1) / 360)) == 3) {
                    int steps;
                    damageUnit(index, ((steps = maxEnergy[index] << 2 >> 8) + steps % GameMenu.scoreLimits[kind]) / GameMenu.scoreLimits[kind], false);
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
            ResourceCache.drawFrame(screenX, screenY, GameMenu.lastMenuItem[normalizeAngle(angle + 22) / 45 % 4], graphics);
        } else {
            ResourceCache.drawFrame(screenX, screenY, GameMenu.unitFrames[type % 3], graphics);
            ResourceCache.drawFrame(screenX, screenY, GameMenu.unitOverlays[type], graphics);
        }
        graphics.setColor(GameMenu.teamColors[(type + 3) / 6]);
        int heading = facingAngle[index] >> 8;
        graphics.fillRect(screenX + cosFast(heading) * hitboxHeight[GameMenu.levelIndexes[type]] / 360,
                screenY + sinTable[heading] * hitboxHeight[GameMenu.levelIndexes[type]] / 360, 2, 2);
    }

    public static final void paintHealthBar(Graphics graphics, byte index) { // draws health bar in relation to unit position
        int screenX = baseX + (unitX[index] >> 8);
        int screenY = baseY + (3 * unitY[index] >> 10);
        byte unitClass = GameMenu.levelIndexes[unitType[index]];
        short size = (short) hitboxWidth[unitClass];
        boolean drawTarget = false;
        int height = hitboxHeight[unitClass] >> 1;
        int healthX = screenX + 5;
        int healthY = screenY - 1 - 5 - height;
        ResourceCache.drawFrame(healthX, healthY, GameMenu.currentItem[unitType[index] / 3 + 1], graphics);
        int barSize = unitHealth[index] * 7 / GameMenu.maxHealth[unitClass];
        int barWidth = 7;
        if (7 < barSize) {
            barWidth = barSize;
        }
        int fillWidth;
        if (barSize < 1) {
            fillWidth = 1;
        } else {
            fillWidth = barSize;
        }
        if (spriteGroup[index] != -1 && ((blinkTick >> 8) % 2) == 1) { // blinking frame around targeted units
            graphics.setColor(0x00ff0000);
            graphics.drawRect(healthX - 1 - ResourceCache.frames[18][4], healthY - 1 - ResourceCache.frames[18][5], barWidth
                    + ResourceCache.frames[18][2] + 3, ResourceCache.frames[18][3] + 1);
        }
        graphics.setColor(0x00000001);
        graphics.fillRect(healthX - 1, healthY - 2, barWidth + 2, 5);
        if (unitHealth[index] < GameMenu.maxHealth[unitClass] >> 2) { // health bars below 25% become red
            graphics.setColor(0xff0000);
        } else if (unitHealth[index] < GameMenu.maxHealth[unitClass] >> 1) { // health bars below 50% become yellow
            graphics.setColor(0xffff00);
        } else { // remaining health bars are green
            graphics.setColor(0xff00);
        }
        graphics.fillRect(healthX, healthY - 1, fillWidth, 3);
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

    public static final void drawCorners(Graphics g, int x, int y, int halfSize) { // draws square corners used to mark unit status
        int xs = x - halfSize;
        int ys = y - halfSize;
        int xe = x + halfSize;
        int ye = y + halfSize;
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
            clearEntityRange((byte) 42, (byte) 51);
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
                short[] dirSet = {directionTextIds[(grid[2] + 22) % 360 / 45]};
                int pick = (nextRandom() >>> 1) % 21;
                int id;
                if (pick < 11) {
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
        waveTimer -= elapsedTicks;
        if (waveTimer < 0) {
            waveTimer = waveInterval;
            if ((nextRandom() >>> 1) % 100 < waveChance) {
                spawnWave();
            }
        }
    }

    public static final void initTurn() { // initializes turn
        clearRange((byte) 29, (byte) 41);
        commanderCount = 0;
        bossIndex = -1;
        waveSpawned = false;
        waveTimer = demoMode ? 5000 : 10000;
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
                searchLegCount[swap] = -1;
            }
            // renumber the rest of the squad
            int nextLineRank = 1;
            int nextFlank1Rank = 0;
            int nextFlank2Rank = 0;
            for (int a = 1; a < 41; a++) {
                if (unitAlive[a] && spriteRank[a] != 0 && a != bossIndex) {
                    if ((spriteRank[a] & 3) == 2) {
                        spriteRank[a] = (byte) ((nextFlank1Rank << 2) | 2);
                        nextFlank1Rank++;
                    } else if ((spriteRank[a] & 3) == 3) {
                        spriteRank[a] = (byte) ((nextFlank2Rank << 2) | 3);
                        nextFlank2Rank++;
                    } else {
                        spriteRank[a] = (byte) ((nextLineRank << 2) | 1);
                        nextLineRank++;
                    }
                }
            }
        }
    }

	private static final byte[] keyIndex = { 
			10, 0,  
			11, 1,
			12, 2, 
			13, 3,
			14, 4, 
			15, 5, 
			16, 6,
			17, 7, 
			18, 8,
			19, 9 };

	public static short pendingTrack = (short) -1;

	public static short[] exitX;

	public static short[] exitY;

	/** 已生成的单位数 */
	public static byte unitsInArena;

	public static int budget;

	/** 由sin表的值反查角度（0~90） */
	public static byte[] angleLookup;

	/** 随机数发生器的状态 */
	public static long rngState;

	public static byte chestCount;

	public static byte coinCount;

	/** 格子四个角点的状态，3为阻挡 */
	public static byte[] cornerStates;

	public static short mapCols;

	public static short mapRows;

	public static boolean tileClassified;

	/** 缓冲图像的宽度 */
	public static int bufferWidth;

	/** 缓冲图像的高度 */
	public static int bufferHeight;

	public static int offsetY;

	public static short tileQuarter;

	public static short tileThreeQuarters;

	public static Graphics bufferGraphics;

	/**
	 * 在(playerX, playerY)周围随机寻找一个无阻挡的位置，结果放入wPos
	 * 
	 * wPos[0] is wX, wPos[1] is wY, wPos[2] is wDegree
	 * @return 是否找到
	 */
	public static final boolean findFreeSpot (final int[] wPos, final int wRadius)
	{
		boolean isFind = true;
		int tmpX, tmpY;
		// 最多重试的次数
		byte retry = (byte) 5;
		short tmpDegree = 0;

		while (isFind && retry-- > 0)
		{
			tmpDegree = (short) ((nextRandom() >>> 1) % 360);
			final int tmpLength = 128 + (nextRandom() >>> 1) % 128 + wRadius;
			tmpY = (tmpLength * sinTable[tmpDegree]) / 360;
			tmpX = (tmpLength * cosFast(tmpDegree)) / 360;
			tmpX += playerX;
			tmpY += playerY;

			if (tmpX - 200 > 0 && tmpX + 200 < (cellCols * baseRadiusX) && tmpY - 200 > 0
				&& tmpY + 200 < (rows * baseRadiusX) && !isCongested(tmpX / tileSize, tmpY / tileSize, 1))
			{
				isFind = false;
				wPos[0] = tmpX;
				wPos[1] = tmpY;
				wPos[2] = tmpDegree;
			}
		}

		return !isFind;
	}

	/**
	 * 生成部队
	 */
	public static final void spawnWave ()
	{
		boolean exitSquad = true;
		if ((nextRandom() >>> 1) % 100 < 50)
		{
			if (phase != 5) return;
			exitSquad = false;
		}

		byte squadSize = 0;
		short destX;
		short destY;

		if (!exitSquad)
		{
			if (fastMode)
				squadSize = (byte) (2 + (nextRandom() >>> 1) % 2);
			else
				squadSize = 4;
			destX = playerX;
			destY = playerY;
		}
		else
		{
			if (fastMode)
				squadSize = (byte) (1 + (nextRandom() >>> 1) % 5);
			else
				squadSize = (byte) 6;
			final int exitIndex = (nextRandom() >>> 1) % exitY.length;
			destX = exitX[exitIndex];
			destY = exitY[exitIndex];
		}

		final int[] spot = new int[3];

		// The leader spawns on the free spot found, so it needs only a free slot.
		if (findFreeSpot(spot, squadSize * 35) && findFreeIndex((byte) 29, (byte) 41) > -1)
		{
			int flank1Dy;
			int flank1Dx;
			int flank2Dy;
			int flank2Dx;
			int rearDx;
			int rearDy;
			if (!exitSquad)
			{
				budget = GameMenu.priceB[GameMenu.levelIndexes[3]] << 8;
				// 设置夹角的方向值
				final short beginDegree = (short) normalizeAngle(spot[2] + 180);
				final short flank1Degree = (short) normalizeAngle(beginDegree - 45);
				// The *Dy offsets hold the sin term and are subtracted from y; the *Dx offsets hold
				// the cos term and are subtracted from x. The flanks sit 45 degrees either side of
				// the heading, and the rear sits at twice the spacing.
				flank1Dy = (sinTable[flank1Degree] * 35) / 360;
				flank1Dx = (cosFast(flank1Degree) * 35) / 360;
				final short flank2Degree = (short) normalizeAngle(beginDegree + 45);
				flank2Dy = (sinTable[flank2Degree] * 35) / 360;
				flank2Dx = (cosFast(flank2Degree) * 35) / 360;
				rearDy = (sinTable[beginDegree] * 35) / 360 << 1;
				rearDx = (cosFast(beginDegree) * 35) / 360 << 1;

				// initial leader
				final byte leader = spawnUnit(GameMenu.waveUnitTypes[(nextRandom() >>> 1) % GameMenu.waveUnitTypes.length],
					spot[0], spot[1], destX, destY, beginDegree, (byte) 1);
				changeAction(leader, (byte) 13, false);
				changeAction(leader, (byte) 3, false);
				changeAction(leader, (byte) 10, false);
				moveTargetX[leader] = playerX;
				moveTargetY[leader] = playerY;
				// A squad of 2 adds only the rear unit, 3 only the two flanks, and 4 both.
				if (squadSize == 2 || squadSize == 4) spawnUnit(GameMenu.waveUnitTypes[(nextRandom() >>> 1)
					% GameMenu.waveUnitTypes.length], spot[0] - rearDx, spot[1] - rearDy, destX, destY, beginDegree,
					(byte) 5);
				if (squadSize == 3 || squadSize == 4)
				{
					spawnUnit(GameMenu.waveUnitTypes[(nextRandom() >>> 1) % GameMenu.waveUnitTypes.length], spot[0]
						- flank1Dx, spot[1] - flank1Dy, destX, destY, beginDegree, (byte) 2);
					spawnUnit(GameMenu.waveUnitTypes[(nextRandom() >>> 1) % GameMenu.waveUnitTypes.length], spot[0]
						- flank2Dx, spot[1] - flank2Dy, destX, destY, beginDegree, (byte) 3);
				}

			}
			else
			{
				budget = GameMenu.priceB[GameMenu.levelIndexes[6]] * GameMenu.percentSteps[3] / 100 << 8;
				// 设置夹角的方向值
				final short beginDegree = angleTo(spot[0], spot[1], destX, destY);
				final short flank1Degree = (short) normalizeAngle(beginDegree - 45);
				flank1Dy = (sinTable[flank1Degree] * 35) / 360;
				flank1Dx = (cosFast(flank1Degree) * 35) / 360;
				final short flank2Degree = (short) normalizeAngle(beginDegree + 45);
				flank2Dy = (sinTable[flank2Degree] * 35) / 360;
				flank2Dx = (cosFast(flank2Degree) * 35) / 360;
				rearDy = (sinTable[beginDegree] * 35) / 360 << 1;
				rearDx = (cosFast(beginDegree) * 35) / 360 << 1;

				// 生成队头
				final byte leader = spawnUnit(GameMenu.waveUnitTypes[(nextRandom() >>> 1) % GameMenu.waveUnitTypes.length],
					spot[0], spot[1], destX, destY, beginDegree, (byte) 1);
				changeAction(leader, (byte) 13, false);

				setTarget(leader, destX, destY);

				squadSize--;
				for (int i = 0; i < squadSize; i++)
				{
					final byte memberType;
					if ((memberType = GameMenu.speedTable[(nextRandom() >>> 1)
						% GameMenu.speedTable.length]) == 3)
					{
						final byte type = GameMenu.waveUnitTypes[(nextRandom() >>> 1) % GameMenu.waveUnitTypes.length];
						if (i % 2 == 0) spawnUnit(type, spot[0] - ((i + 1) * rearDx) - flank1Dx, spot[1]
							- ((i + 1) * rearDy) - flank1Dy, destX, destY, beginDegree,
							(byte) ((i + 1) << 2 | 2));
						else spawnUnit(type, spot[0] - ((i + 1) * rearDx) - flank2Dx, spot[1]
							- ((i + 1) * rearDy) - flank2Dy, destX, destY, beginDegree,
							(byte) ((i + 1) << 2 | 3));
					}
					else
					{
						spawnUnit(memberType, spot[0] - ((i + 1) * rearDx), spot[1] - ((i + 1) * rearDy),
							destX, destY, beginDegree, (byte) ((i + 1) << 2 | 1));
					}
				}
			}
			waveSpawned = true;
		}

	}

	/**
	 * 查找一个空闲的索引号
	 * @return [start, end)中的空闲索引，没有时为-1
	 */
	public static final byte findFreeIndex (final byte start, final byte end)
	{
		for (byte i = start; i < end; i++)
			if (!unitAlive[i]) return i;
		return (byte) -1;
	}

	/**
	 * 在指定位置生成一个单位
	 * @param type 单位类型
	 * @param wX 
	 * @param wY
	 * @param wPi_x 目标点x-pos
	 * @param wPi_y 目标点y-pos
	 * @param wDegree 出生点角度
	 * @param extra 高位为队列中的序号，低2位为阵型中的位置
	 * @return 单位索引，失败时为-1
	 */
	public static final byte spawnUnit (final byte type, final int wX, final int wY, final int wPi_x,
		final int wPi_y, final short wDegree, final byte extra)
	{
		if (!isCongested(wX / tileSize, wY / tileSize, 1))
		{
			// Spawned units use slots 29..40 only; with all of them taken nothing spawns.
			final byte index = findFreeIndex((byte) 29, (byte) 41);
			if (index < 0) return -1;
			final int cost = GameMenu.priceB[GameMenu.levelIndexes[type]] << 8;
			if (budget > cost) budget = cost;

			initUnit(index, type, wX, wY, wDegree, (byte) 13, extra, (byte) -1, (byte) -1);
			changeAction(index, (byte) 4, false);

			searchLegCount[index] = -1;
			moveTargetX[index] = (short) wPi_x;
			moveTargetY[index] = (short) wPi_y;
			commanderCount++;
			return index;
		}

		return -1;
	}

	/**
	 *  插入排序，返回升序排列的新数组
	 */
	public static final int[] insertionSorted (final int[] input)
	{
		final int[] list = new int[input.length];
		for (byte j = 0x00; j < list.length; j++)
			list[j] = -1;
		for (int i = 0; i < input.length; i++)
		{
			int j = 0;
			final int b = input[i];
			while (j < list.length)
			{
				// 赋予起始值
				if (list[j] == -1)
				{
					list[j] = b;
					break;
				}

				if (b < list[j])
				{
					for (int k = (list.length - 1); k > j; k--)
						list[k] = list[k - 1];
					list[j] = b;
					break;
				}

				j++;
			}

		}

		return list;
	}

	/**
	 *  开根号（逐位求值）
	 */
	public static final int integerSqrt (int input)
	{
		int sqrt = 0x00, IR = 0x8000;
		int rem = 15;

		do
		{
			final int done = ((sqrt << 1) + IR) << rem--;
			if (input >= done)
			{
				sqrt += IR;
				input -= done;
			}
		}
		while ((IR >>= 1) != 0);

		return sqrt;

	}

	/**
	 * 计算距离的平方
	 */
	public static final int squaredDistance (final int x1, final int y1, final int x2, final int y2)
	{
		final int dx = x1 - x2;
		final int dy = y1 - y2;
		return dx * dx + dy * dy;
	}

	/**
	 *  通过迭代计算sin表
	 */
	public static final void buildSinTable ()
	{
		int cosValue = 20520;
		int sinValue = 0;

		for (int i = 0; i < 360; i++)
		{
			// Fills sinTable, so that array must already hold 360 entries. Each step
			// rotates the (cos, sin) pair by a small fixed angle.
			final int value = sinValue / 57;
			cosValue -= value;
			sinValue += cosValue / 57;
			sinTable[i] = (short) value;
		}
	}

	/**
	 *  由sin表生成反查角度的表
	 */
	public static final void buildAngleLookup ()
	{
		short x1, x2 = 0;
		for (byte i = 0x00; i <= 90; i++)
		{
			x1 = sinTable[i];

			for (short j = x2; j <= x1; j++)
				angleLookup[j] = i;
			x2 = (short) (x1 + 1);
		}

	}

	/**
	 *  角度的归一化
	 */
	public static final int normalizeAngle (int v)
	{
		while (v < 0x00)
			v += 360;
		return v % 360;
	}

	/**
	 *  角度差的计算
	 */
	public static final int angleDifference (final int wTo, final int wFrom)
	{
		short result = (short) normalizeAngle(wTo - wFrom);
		if (result > 180) result -= 360;
		else if (result < -180) result += 360;
		return result;
	}

	/**
	 *  从起点指向终点的角度
	 */
	public static final short angleTo (final int wStartX, final int wStartY, final int wEndX, final int wEndY)
	{

		final int v = integerSqrt(squaredDistance(wStartX, wStartY, wEndX, wEndY));
		if (v == 0)
			return 0x00;

		int angle = Math.abs((wEndY - wStartY) * 360 / v);
		if (angle >= angleLookup.length) angle = angleLookup.length - 1;

		short wDegree = (short) angleLookup[angle];
		if (wEndX < wStartX)
		{
			if (wEndY < wStartY) wDegree = (short) (180 + wDegree);
			else wDegree = (short) (180 - wDegree);
		}
		else
		{
			if (wEndY < wStartY) wDegree = (short) (359 - wDegree);
		}

		return wDegree;
	}

	/**
	 *  由sin表取cos值
	 */
	public static final short cosFast (int i)
	{
		if ((i += 90) >= 360) i -= 360;
		return sinTable[i];
	}

	/**
	 *  随机值的获取
	 */
	public static final int nextRandom ()
	{
		rngState = (rngState * 25214903917L + 11L) & ((1L << 48) - 1);
		return (int) (rngState >>> 16);
	}

	/**
	 *  加载地图格子数据
	 */
	public static final void loadTiles ()
	{
		ResourceCache.loadObject(27);

		final byte[] mapData = (byte[]) ResourceCache.getCached(27);

		// 获得小地图每一个点的属性信息
		int i = 0;
		mapCols = (short) toUnsigned(mapData[i++]);
		mapRows = (short) (toUnsigned(mapData[i++]) << 8 | toUnsigned(mapData[i++]));

		if (tileMap == null) tileMap = new byte[mapCols][mapRows];
		for (int j = 0; j < mapCols; j++)
			for (int k = 0; k < mapRows; k++)
				tileMap[j][k] = mapData[i++];

		// 小地图扩大2倍成大地图
		mapCols <<= 1;
		mapRows <<= 1;

		ResourceCache.unloadSet(27);
	}

	/**
	 * 判断格子是否被阻挡
	 * @param wPos_x
	 * @param wPos_y
	 * @param defense 阻挡的角点数超过该值时返回true
	 * @return
	 */
	public static final boolean isCongested (final int wPos_x, final int wPos_y, final int defense)
	{
		if (wPos_x < 0x00 || wPos_x >= (mapCols - 1) || wPos_y < 0x00 || wPos_y >= (mapRows - 1)) return false;

		// 获取四个角点的状态并统计阻挡数
		loadCorners(wPos_x, wPos_y);
		int count = 0;

		for (int i = 0; i < cornerStates.length; i++)
		{
			final byte b = cornerStates[i];
			if (b == 3) count++;
		}

		if (count > defense) return true;
		return false;
	}

	/**
	 *  设置指定像素位置所在角点的状态，sign为true时设置整个格子
	 */
	public static final void setTile (final int wPi_x, final int wPi_y, final byte wValue, boolean sign)
	{
		int sub_posX = wPi_x / tileSize;
		int sub_posY = wPi_y / tileSize;

		if (sign) tileMap[sub_posX][sub_posY] = (byte) ((wValue << 6) | (wValue << 4) | (wValue << 2) | wValue);
		else
		{
			final int tmpX = wPi_x % tileSize;
			final int tmpY = wPi_y % tileSize;

			if (tmpY < tileQuarter)
			{
				if (tmpX < tileQuarter)
				// 左上角的大格子
				tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0x3F) | (wValue << 6));
				else if (tmpX < tileThreeQuarters)
					// 右上角的大格子
					tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0xCF) | (wValue << 4));
				else
					// 第二个小格子的左上角大格子
					tileMap[sub_posX + 1][sub_posY] = (byte) ((tileMap[sub_posX + 1][sub_posY] & 0x3F) | (wValue << 6));
			}
			else if (tmpY < tileThreeQuarters)
			{
				if (tmpX < tileQuarter)
				// 左二的大格子
				tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0xF3) | (wValue << 2));
				else if (tmpX < tileThreeQuarters)
					// 右二的大格子
					tileMap[sub_posX][sub_posY] = (byte) ((tileMap[sub_posX][sub_posY] & 0xFC) | wValue);
				else
					// 第二个小格子的左二大格子
					tileMap[sub_posX + 1][sub_posY] = (byte) ((tileMap[sub_posX + 1][sub_posY] & 0xF3) | (wValue << 2));
			}
			else
			{
				if (tmpX < tileQuarter)
				// 左三的大格子
				tileMap[sub_posX][sub_posY + 1] = (byte) ((tileMap[sub_posX][sub_posY + 1] & 0x3F) | (wValue << 6));
				else if (tmpX < tileThreeQuarters)
					// 右三的大格子
					tileMap[sub_posX][sub_posY + 1] = (byte) ((tileMap[sub_posX][sub_posY + 1] & 0xCF) | (wValue << 4));
				else
					// 第二个小格子的左三大格子
					tileMap[sub_posX + 1][sub_posY + 1] = (byte) ((tileMap[sub_posX + 1][sub_posY + 1] & 0x3F) | (wValue << 6));
			}
		}

		// 标记修改位置周围的区域
		int posX = sub_posX + 1;
		int posY = sub_posY + 1;
		sub_posX = sub_posX > 0 ? sub_posX - 1 : sub_posX;
		sub_posY = sub_posY > 0 ? sub_posY - 1 : sub_posY;
		posX = posX >= cellCols - 0x01 ? cellCols - 1 : posX;
		posY = posY >= rows - 1 ? rows - 1 : posY;

		markRegion(sub_posX * baseRadiusX, sub_posY * baseRadiusY, posX * baseRadiusX, posY * baseRadiusY,
			camX, camY);
	}

	/**
	 * 沿指定方向逐步检测阻挡
	 * @return 遇到阻挡时的步数，没有阻挡时为-1
	 */
	public static final short traceRay (final byte unit, final int heading, final int distance,
		final int blockThreshold)
	{
		final int stepY = (sinTable[heading] * tileSize << 8) / 360;
		final int stepX = (cosFast(heading) * tileSize << 8) / 360;
		short pos;
		int x1 = unitX[unit];
		int y1 = unitY[unit];
		final int end;

		// The step count comes from whichever axis has the larger component, so the divisor stepY
		// or stepX is never near zero.
		if ((heading > 45 && heading < 135) || (heading > 225 && heading < 315))
			end = (((sinTable[heading] * distance) << 8) / 360) / stepY;
		else
			end = (((cosFast(heading) * distance) << 8) / 360) / stepX;

		for (pos = 0; pos < end; pos++)
		{
			// Positions are 8.8 fixed point, advancing one tile per step.
			x1 += stepX;
			y1 += stepY;
			// A blockThreshold of -1 tests the nearest corner for state 3; any other value is the
			// threshold passed to isCongested.
			if (blockThreshold == -1 ? getTileState(x1 >> 8, y1 >> 8) == 3
				: isCongested(((x1 >> 8) / tileSize), (y1 >> 8) / tileSize, blockThreshold)) break;

		}

		if (pos < end) return pos;
		return -1;
	}

	/**
	 * 获得指定位置点的状态值
	 * 切分成小格后，按像素比例转为精确到小格中的相对位置
	 */
	public static final byte getTileState (int x, int y)
	{
		final int tmpX = x / tileSize;
		final int tmpY = y / tileSize;
		int tileX = (x % tileSize) < alertRadius ? tmpX : (tmpX + 1);
		int tileY = (y % tileSize) < alertRadius ? tmpY : (tmpY + 1);

		int tileArrayX = tileX >> 1;
		int tileArrayY = tileY >> 1;

		if (tileArrayX < 0x00 || tileArrayY < 0x00 || tileArrayX >= tileMap.length
			|| tileArrayY >= (tileMap[0].length)) return 0x00;

		if (tileX % 2 == 0 && tileY % 2 == 0)
			// 左上角的大格子
			return (byte) ((tileMap[tileArrayX][tileArrayY] >> 6) & 0x03);
		else if (tileY % 2 == 0)
			// 右上角的大格子
			return (byte) ((tileMap[tileArrayX][tileArrayY] >> 4) & 0x03);
		else if (tileX % 2 == 0)
			// 左二的大格子
			return (byte) ((tileMap[tileArrayX][tileArrayY] >> 2) & 0x03);
		else
			// 右二的大格子
			return (byte) (tileMap[tileArrayX][tileArrayY] & 0x03);
	}

	/**
	 * 读取格子四个角点的状态到cornerStates
	 */
	public static final void loadCorners (final int wPos_x, final int wPos_y)
	{
		int x = wPos_x >> 1;
		int y = wPos_y >> 1;

		if (wPos_x % 2 == 0 && wPos_y % 2 == 0)
		{
			cornerStates[0] = (byte) ((tileMap[x][y] >> 6) & 0x03);
			cornerStates[1] = (byte) ((tileMap[x][y] >> 4) & 0x03);
			cornerStates[2] = (byte) ((tileMap[x][y] >> 2) & 0x03);
			cornerStates[3] = (byte) (tileMap[x][y] & 0x03);
		}
		else
		{
			if (wPos_x % 2 == 0)
			{
				cornerStates[0] = (byte) (((byte) (tileMap[x][y] >> 2)) & 0x03);
				cornerStates[1] = (byte) ((tileMap[x][y]) & 0x03);
				cornerStates[2] = (byte) ((tileMap[x][y + 1] >> 6) & 0x03);
				cornerStates[3] = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
			}
			else if (wPos_y % 2 == 0)
			{
				cornerStates[0] = (byte) ((tileMap[x][y] >> 4) & 0x03);
				cornerStates[1] = (byte) ((tileMap[x + 1][y] >> 6) & 0x03);
				cornerStates[2] = (byte) (tileMap[x][y] & 0x03);
				cornerStates[3] = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
			}
			else
			{
				cornerStates[0] = (byte) (tileMap[x][y] & 0x03);
				cornerStates[1] = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
				cornerStates[2] = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
				cornerStates[3] = (byte) ((tileMap[x + 1][y + 1] >> 6) & 0x03);
			}
		}

	}

	/**
	 * 按格子角点中最多的状态得到一个类型码
	 * @param p_x
	 * @param p_y
	 * @return 类型码，无法分类时为-1
	 */
	public static final int classifyTile (final int p_x, final int p_y)
	{
		// Side effect: tileClassified stays false when -1 is returned and turns true once a code is
		// chosen.
		tileClassified = false;

		if (p_x < 0x00 || p_x >= (mapCols - 1) || p_y < 0x00 || p_y >= (mapRows - 1))
			return -1;

		loadCorners(p_x, p_y);
		short stateTwoCount = 0;
		short stateOneCount = 0;
		short stateZeroCount = 0;

		// 统计各状态的角点数
		for (int i = 0; i < cornerStates.length; i++)
		{
			if (cornerStates[i] == 0) stateZeroCount++;
			else if (cornerStates[i] == 1) stateOneCount++;
			else if (cornerStates[i] == 2) stateTwoCount++;
		}

		if (stateTwoCount == 0x00 && stateOneCount == 0x00 && stateZeroCount == 0x00)
			return -1;
		tileClassified = true;

		if (stateTwoCount > stateOneCount)
		{
			if (stateTwoCount > stateZeroCount) return 103;
			return 105;
		}
		else
		{
			if (stateOneCount > stateZeroCount) return 104;
			return 105;
		}

	}

	/**
	 *  计算格子的显示信息，结果放入buffer
	 */
	public static final void evaluateTile (int p_x, int p_y, int[] buffer)
	{
		buffer[0] = -1;
		buffer[1] = -1;
		buffer[2] = -1;

		int x = p_x >> 1;
		int y = p_y >> 1;

		if (p_x % 2 == 0 && p_y % 2 == 0)
		{
			chestCount = (byte) ((tileMap[x][y] >> 6) & 0x03);
			corner1 = (byte) ((tileMap[x][y] >> 4) & 0x03);
			coinCount = (byte) ((tileMap[x][y] >> 2) & 0x03);
			bossStage = (byte) ((tileMap[x][y]) & 0x03);
		}
		else
		{
			if (p_x % 2 == 0)
			{
				chestCount = (byte) (((byte) (tileMap[x][y] >> 2)) & 0x03);
				corner1 = (byte) ((tileMap[x][y]) & 0x03);
				coinCount = (byte) ((tileMap[x][y + 1] >> 6) & 0x03);
				bossStage = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
			}
			else if (p_y % 2 == 0)
			{
				chestCount = (byte) ((tileMap[x][y] >> 4) & 0x03);
				corner1 = (byte) ((tileMap[x + 1][y] >> 6) & 0x03);
				coinCount = (byte) (tileMap[x][y] & 0x03);
				bossStage = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
			}
			else
			{
				chestCount = (byte) (tileMap[x][y] & 0x03);
				corner1 = (byte) ((tileMap[x + 1][y] >> 2) & 0x03);
				coinCount = (byte) ((tileMap[x][y + 1] >> 4) & 0x03);
				bossStage = (byte) ((tileMap[x + 1][y + 1] >> 6) & 0x03);
			}
		}

		// 由四个角点是否阻挡组成的编号
		final int tileId = ((chestCount / 3)) + ((corner1 / 3) << 1) + ((coinCount / 3) << 2)
			+ ((bossStage / 3) << 3);

		// 未全部阻挡时，按角点状态分类
		if (tileId == 0 || tileId < 15) buffer[0] = classifyTile(p_x, p_y);
		if (tileId == 0) return;

		buffer[1] = GameMenu.tileFrameIDs[tileId];

		if (tileId == 6)
		{
			buffer[2] = 81;
			return;
		}
		else if (tileId == 9)
		{
			buffer[2] = 90;
			return;
		}

	}

	/**
	 * 地图显示区域的设置
	 */
	public static final void setupMap (int width, int height, int topY, int lines)
	{
		// For example, a baseRadiusX of 32 gives extraRadiusX 16, tileQuarter 8 and
		// tileThreeQuarters 24; setTile splits a tile at these offsets.
		extraRadiusX = baseRadiusX >> 1;
		extraRadiusY = baseRadiusY >> 1;
		tileQuarter = (short) (extraRadiusX >> 1);
		tileThreeQuarters = (short) (3 * tileQuarter);

		// 记录显示区域的宽高
		offsetY = width;
		clampHeight = height;
		clipY = width >> 1;
		clipWidth = height >> 1;

		bufferWidth = ((offsetY + 1) >> 1) << 1;
		bufferHeight = ((clampHeight + 1) >> 1) << 1;
		halfBufferWidth = (offsetY + 1) >> 1;
		halfBufferHeight = (clampHeight + 1) >> 1;
		cellCols = topY;
		rows = lines;

		if (backBuffer == null)
		{
			// Set up the global images.
			backBuffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = backBuffer.getGraphics();

			// Perform garbage collection.
			System.gc();
		}

		paintWindow(camX, camY);
	}
    public static byte comboCount;
    public static int bestAimDist;
    public static boolean alarmSent;
    public static byte aimLimit;
    public static int[] spriteTimer;
    public static int closestDist;
    public static byte pendingAction;
    public static byte pendingTarget;
    public static byte charOffset;
    public static byte lastSpawn;
    public static boolean[] drawable;
    public static byte[] flags;
    public static byte[] animType;
    public static short[] frameW;
    public static short[] frameH;
    public static byte[][] objLinks;

    // The back buffer wraps around, so it is drawn in four clipped pieces.
    public static final void drawBackBuffer(Graphics graphics, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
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
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void markRegion(int x1, int y1, int x2, int y2, int centerX, int centerY) {
        int left = centerX - halfBufferWidth;
        int right = centerX + halfBufferWidth - 1;
        int top = centerY - halfBufferHeight;
        int bottom = centerY + halfBufferHeight - 1;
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
        if (cellRight >= cellCols - 1) {
            cellRight = cellCols - 2;
        }
        if (cellTop < 0) {
            cellTop = 0;
        }
        if (cellBottom >= rows - 1) {
            cellBottom = rows - 2;
        }
        for (int row = cellTop; row <= cellBottom; row++) {
            int startY = y1 - row * baseRadiusY;
            int endY = y2 - row * baseRadiusY + 1;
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
                // The first spawn on this cell overrides hits[2]. It also clears tileClassified, which
                // turns off the neighbour-tile pass in drawCellObjects for this cell.
                for (byte objIdx = 0; objIdx < GameMenu.buttonIds.length; objIdx++) {
                    if (GameMenu.menuTextIds[objIdx] == col && GameMenu.menuIconIds[objIdx] == row) {
                        tileClassified = false;
                        hits[2] = GameMenu.buttonIds[objIdx];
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
                    int cornerW;
                    if (dstX < bufferWidth) {
                        srcX = 0;
                        cornerW = dstX + spanW - bufferWidth;
                    } else {
                        srcX = dstX - bufferWidth;
                        cornerW = spanW;
                    }
                    int srcY;
                    int cornerH;
                    if (dstY < bufferHeight) {
                        srcY = 0;
                        cornerH = dstY + spanH - bufferHeight;
                    } else {
                        srcY = dstY - bufferHeight;
                        cornerH = spanH;
                    }
                    clampClip(buf, srcX, srcY, cornerW, cornerH);
                    drawCellObjects(buf, hits, colOffset - bufferWidth, rowOffset - bufferHeight, col, row);
                }
            }
        }
    }

    public static final void drawCellObjects(Graphics graphics, int[] hits, int x, int y, int col, int row) {
        if (hits[0] > -1) {
            ResourceCache.drawFrame(x, y, hits[0], graphics);
        }
        if (tileClassified) {
            int rightId = classifyTile(col + 1, row);
            if (tileClassified && rightId > -1) {
                ResourceCache.drawFrame(x + baseRadiusX, y, rightId, graphics);
            }
            int downId = classifyTile(col, row + 1);
            if (tileClassified && downId > -1) {
                ResourceCache.drawFrame(x, y + baseRadiusY, downId, graphics);
            }
            int diagId = classifyTile(col + 1, row + 1);
            if (tileClassified && diagId > -1) {
                ResourceCache.drawFrame(x + baseRadiusX, y + baseRadiusY, diagId, graphics);
            }
        }
        if (hits[1] > -1) {
            ResourceCache.drawFrame(x, y, hits[1], graphics);
        }
        if (hits[2] > -1) {
            ResourceCache.drawFrame(x, y, hits[2], graphics);
        }
    }

    public static final void paintWindow(int x, int y) {
        int left = x - halfBufferWidth;
        int right = x + halfBufferWidth - 1;
        paintCells(left, y - halfBufferHeight, right, y + halfBufferHeight - 1);
    }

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

    public static final int toUnsigned(byte value) {
        return value & 0xff;
    }

    public static final void updateUnits() {
        int minX = camX - clipY - 5;
        int minY = (camY - clipWidth << 2) / 3 - 5;
        int maxX = camX + clipY + 5;
        int maxY = (camY + clipWidth << 2) / 3 + 5;
        int innerMinX = camX - clipY;
        int innerMinY = (camY - clipWidth << 2) / 3;
        int innerMaxX = camX + clipY;
        int innerMaxY = (camY + clipWidth << 2) / 3;
        closestDist = 1000000000;
        altX = -1;
        altY = -1;
        eventPaused = false;
        animFrame = 0;
        hasVisibleUnit = false;
        blocked = false;
        unitNearby = false;
        short[] message = {-1, -1};
        for (int objIndex = 0; objIndex < 66; objIndex++) {
            if (active[objIndex] && objVisible[objIndex]) {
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
        if (!alarmSent && animFrame > 0) {
            enqueue(110, false, null);
            alarmSent = true;
        }
        attackReady = false;
        clock = 1000000000;
        bestTime = 1000000000;
        bestAimDist = 1000000000;
        if (!fastMode) {
            aimAngle = 0;
        }
        comboCount = 0;
        aimTarget = 0;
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
                        int angleDiff;
                        if (!fastMode && unitHealth[0] > 0 && Math.abs(angleDiff = angleDifference(angleTo(playerX, playerY, unitX[unitIndex] >> 8, unitY[unitIndex] >> 8), angle)) <= aimLimit && dist < bestAimDist) {
                            bestAimDist = dist;
                            aimTarget = unitIndex;
                            aimAngle = angleDiff << 8;
                        }
                    }
                    sightingCooldown = 5000;
                    if (spriteRank[unitIndex] != 0) {
                        attackReady = true;
                    }
                    if (slotTarget[unitIndex] == 12 || slotTarget[unitIndex] == 17) {
                        eventPaused = true;
                    }
                    int reach = hitboxHeight[GameMenu.levelIndexes[unitType[unitIndex]]] + hitboxHeight[GameMenu.levelIndexes[unitType[0]]];
                    if (unitHealth[unitIndex] > 0 && unitAlive[0] && unitHealth[0] > 0 && phase == 5 && !canFire && dist < reach * reach) {
                        enqueue(91, false, null);
                        damageUnit((byte) 0, unitHealth[0] + 1, false);
                    }
                } else {
                    slotLocked[unitIndex] = false;
                    if (spriteHit[unitIndex]) {
                        clearRange(unitIndex, (byte) (unitIndex + 1));
                        continue;
                    }
                    if (spriteRank[unitIndex] != 0 && dist < clock) {
                        clock = dist;
                    }
                }
                if (unitIndex != 0 && dist < 11664 &&
                        (unitX[unitIndex] >> 8 >= innerMaxX || unitX[unitIndex] >> 8 < innerMinX || unitY[unitIndex] >> 8 > innerMaxY || unitY[unitIndex] >> 8 < innerMinY)) {
                    screenX[unitIndex] = (short) (unitX[unitIndex] >> 8);
                    screenY[unitIndex] = (short) (unitY[unitIndex] >> 8);
                    unitNearby = true;
                    // A message is only prepared when no unit is in view and none is pending, and
                    // only once sightingCooldown has gone below zero. Any unit in view resets the
                    // cooldown to 5000.
                    if (!hasVisibleUnit && itemY == -1) {
                        if (sightingCooldown < 0) {
                            if (unitType[unitIndex] == 14) {
                                message[0] = 122;
                            } else {
                                message[0] = GameMenu.pageIds[GameMenu.levelIndexes[unitType[unitIndex]] - 3];
                            }
                            short angleToUnit = angleTo(playerX, playerY, unitX[unitIndex] >> 8, unitY[unitIndex] >> 8);
                            message[1] = directionTextIds[(angleToUnit + 22) % 360 / 45];
                            itemY = (short) unitIndex;
                        }
                        sightingCooldown = 5000;
                    }
                    // Pin off-screen units to the edge of the view
                    int fxIndex = (unitType[unitIndex] - 3) / 3;
                    if (screenX[unitIndex] + spriteHalfW[fxIndex] <= innerMinX) {
                        screenX[unitIndex] = (short) (originX + spriteHalfW[fxIndex]);
                    } else if (screenX[unitIndex] - spriteHalfW[fxIndex] >= innerMaxX) {
                        screenX[unitIndex] = (short) (originX + 128 - spriteHalfW[fxIndex]);
                    } else {
                        screenX[unitIndex] += baseX;
                    }
                    if (screenY[unitIndex] + spriteHalfH[fxIndex] <= innerMinY) {
                        screenY[unitIndex] = (short) (originY + spriteHalfH[fxIndex]);
                    } else if (screenY[unitIndex] - spriteHalfH[fxIndex] >= innerMaxY) {
                        screenY[unitIndex] = (short) (originY + clampHeight - spriteHalfH[fxIndex]);
                    } else {
                        screenY[unitIndex] = (short) (baseY + (3 * screenY[unitIndex] >> 2));
                    }
                } else {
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
        if (!hasVisibleUnit && message[0] > -1) {
            enqueue(81, false, message);
            return;
        }
        // sightingCooldown counts down by the elapsed ticks of each call.
        if (sightingCooldown >= 0) {
            sightingCooldown -= elapsedTicks;
        }
    }

    public static final void initSpawns() {
        byte firstSlot;
        spawnEntity(firstSlot = findFreeSlot((byte) 2, (byte) 42), true, 0, 0, (byte) 8, (byte) 3, 0, 0, 0, 0, (short) 0, new byte[]{1, firstSlot, 0, 0, 0}, (byte) 0);
        byte secondSlot;
        spawnEntity(secondSlot = findFreeSlot((byte) 2, (byte) 42), true, 0, 0, (byte) 5, (byte) 3, 0, 0, 126, 0, (short) 0, new byte[]{1, secondSlot, 0, 1, firstSlot, 0}, (byte) 0);
        lastSpawn = findFreeSlot((byte) 2, (byte) 42);
        spawnEntity(lastSpawn, true, 0, 0, (byte) 2, (byte) 3, 0, 0, 0, 0, (short) 0, new byte[]{1, lastSpawn, 0, 1, secondSlot, 0}, (byte) 0);
        for (int i = 0; i < 66; i++) {
            if (active[i] && entityType[i] == 1) {
                // For example, maxHealth[8] = 11 gives 11 / 2 + 1 = 6.
                initUnit(findFreeIndex((byte) 1, (byte) 27), (byte) 14, objX[i] >> 8, objY[i] >> 8, (short) 0, (byte) 1, (byte) 0, (byte) ((GameMenu.maxHealth[8] >> 1) + 1), (byte) -1);
            }
        }
    }

    // Reads three length-prefixed groups of links, terminated by 0
    public static final int loadLinks(int index, byte[] bs, int pos) {
        int count = 0;
        for (int part = 0; part < 3; part++) {
            byte len = bs[pos++];
            objLinks[index][count++] = len;
            for (; len > 0; len--) {
                objLinks[index][count++] = (byte) (bs[pos++] + charOffset);
            }
        }
        objLinks[index][count] = 0;
        return pos;
    }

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
        if (entityType[index] == 1 || entityType[index] == 2) {
            frameW[index] = (short) (frameW[index] * 15 / 10);
            frameH[index] = (short) (frameH[index] * 15 / 10);
        }
        return pos;
    }

    // Message queue: text ids, yes/no flags and text-id parameters, head first.
    private static short[] queueIds = new short[8];
    private static boolean[] queueAsk = new boolean[8];
    private static short[][] queueArgs = new short[8][];
    // True while the head of the queue is shown in a MessageBox.
    private static boolean messageShown;
    // True while the message shown asks a yes/no question.
    public static boolean askingQuestion;

    public BattleMap(GameMenu data) {
        this.data = data;
        unitX = new int[41]; unitY = new int[41]; facingAngle = new int[41]; energy = new int[41];
        maxEnergy = new int[41]; spriteBaseX = new int[41]; spriteBaseY = new int[41];
        searchLegCount = new int[41]; spriteTimer = new int[41];
        moveDir = new byte[41]; unitHealth = new byte[41]; ammo = new byte[41]; attackPower = new byte[41];
        spriteGroup = new byte[41]; pathIndex = new byte[41]; spriteRank = new byte[41]; slotTarget = new byte[41];
        groupId = new byte[41]; groupTeam = new byte[41]; groupSize = new byte[41];
        screenX = new short[41]; screenY = new short[41]; spriteHp = new short[41];
        moveTargetX = new short[41]; moveTargetY = new short[41];
        unitAlive = new boolean[41]; unitVisible = new boolean[41]; slotLocked = new boolean[41]; spriteHit = new boolean[41];
        actionQueue = new byte[41][8];
        entityType = new byte[66]; objParam = new byte[66]; flags = new byte[66]; animType = new byte[66];
        active = new boolean[66]; objVisible = new boolean[66]; drawable = new boolean[66];
        objX = new int[66]; objY = new int[66]; objArg1 = new int[66];
        frameW = new short[66]; frameH = new short[66]; objLinks = new byte[66][16];
        // One set of effect arrays holds every pool: sliderSteps are the pool starts.
        int effects = GameMenu.sliderSteps[4] + GameMenu.sliderMinimums[4];
        effectX = new int[effects]; effectY = new int[effects]; effectType = new byte[effects];
        effectLoops = new byte[effects]; effectDuration = new short[effects]; effectElapsed = new short[effects];
        effectParam = new short[effects]; decoyX = new short[GameMenu.sliderMinimums.length];
        lineX = new int[2]; lineY = new int[2]; laneX = new int[2]; laneY = new int[2];
        laneWidth = new short[2]; laneHeight = new short[2];
        shellTimer = new short[2]; torpedoX = new int[2]; torpedoY = new int[2]; torpedoVelY = new int[2]; torpedoVelX = new int[2];
        attackDelay = new short[3]; packedIds = new int[3];
        markerX = new short[5]; markerY = new short[5]; markerTimer = new short[5];
        activeUnits = new byte[3]; spriteHalfW = new byte[4]; spriteHalfH = new byte[4]; cornerStates = new byte[4];
        angleLookup = new byte[sinTable[90] + 1];
        buildAngleLookup();
        // Map cells are 24 pixels; on screen a cell is 18 pixels high, the ground being squashed to 3/4.
        tileSize = 24;
        baseRadiusX = 24;
        baseRadiusY = 18;
        alertRadius = 12;
        // Per class: half-width, and the reach used for hits and collisions.
        hitboxWidth = new byte[] { 3, 3, 4, 3, 5, 7, 3, 5, 6 };
        hitboxHeight = new short[] { 11, 13, 16, 10, 16, 24, 10, 16, 20 };
        aimOffset = 45;
        aimLimit = 30;
        // A level first shows the play mode.
        cellType = 1;
        cooldown = -1;
        lastDir = -1;
        // Digits 0 3 0 3 n skip n levels; digits 3 3 0 0 refill the boat's health.
        comboCode = new byte[] { 10, 13, 10, 13, -1 };
        cheatCode = new byte[] { 13, 13, 10, 10 };
        // The three points where ships enter the map; loadLevel sets them.
        exitX = new short[3];
        exitY = new short[3];
    }

    /** Clears the state of the previous level before loadLevel fills the new one. */
    public final void resetDefaults(int level) {
        busy = false;
        musicId = -1;
        statusText = "";
        waveChance = 0;
        waveInterval = 0;
        for (int i = 0; i < 41; i++) {
            unitAlive[i] = false;
            unitVisible[i] = false;
            slotLocked[i] = false;
        }
        for (int i = 0; i < 66; i++) {
            active[i] = false;
            objVisible[i] = false;
            drawable[i] = false;
        }
    }

    /** Fresh run-time state of the level that resetDefaults and loadLevel prepared. */
    public final void initStage() {
        reset();
        // startLevel turns the boat to 45 degrees; the level's own heading is kept.
        int heading = facingAngle[0];
        startLevel();
        facingAngle[0] = heading;
        initSpawns();
        initTurn();
        resetTimers();
        clearEffects();
        alerted = false;
        defeated = false;
        jumping = false;
        ready = false;
        cooldown = -1;
        lastDir = -1;
        queue = 0;
        messageShown = false;
        busy = true;
    }

    /** Creates the back buffer for the map and centres the view on the player's boat. */
    public static final void setupView() {
        setupMap(128, 128, mapCols, mapRows);
        lastCellX = unitX[0];
        scrollY = unitY[0] * 3 >> 2;
        setCamera(lastCellX >> 8, scrollY >> 8);
        paintWindow(camX, camY);
    }

    /** Frees the back buffer; resume builds it again. */
    public static final void releaseImages() {
        backBuffer = null;
        bufferGraphics = null;
    }

    /** A new campaign: first level, no score, no awards, first rank and boat. */
    public static final void resetProgress() {
        selectedUnit = 0;
        saveSeed = 0;
        for (int i = 0; i < inventory.length; i++) {
            inventory[i] = 0;
        }
        saveVersion = 0;
        unitType[0] = 0;
        scoreIndex = -1;
        busy = false;
    }

    /** Reads the progress that saveGame stored in record store "game". */
    public static final void loadGame() {
        resetProgress();
        try {
            byte[] rec = GameController.loadRecord("game");
            saveSeed = (rec[0] & 0xff) << 24 | (rec[1] & 0xff) << 16 | (rec[2] & 0xff) << 8 | rec[3] & 0xff;
            selectedUnit = rec[4];
            fastMode = rec[5] != 0;
            saveVersion = rec[6];
            unitType[0] = rec[7];
            System.arraycopy(rec, 8, inventory, 0, inventory.length);
        } catch (Exception e) {
        }
    }

    /** Stores the campaign progress: total score, level, mode, rank, boat and awards. */
    public static final void saveGame() {
        byte[] rec = new byte[12];
        int pos = writeInt(rec, 0, saveSeed);
        rec[pos++] = selectedUnit;
        rec[pos++] = (byte) (fastMode ? 1 : 0);
        rec[pos++] = saveVersion;
        rec[pos++] = unitType[0];
        System.arraycopy(inventory, 0, rec, pos, inventory.length);
        try {
            GameController.saveRecord(rec, "game");
        } catch (Exception e) {
        }
    }

    /** Text id with its %n parameters, or the plain string when args is null. */
    public static final String getText(int id, String[] args) {
        return args == null ? ResourceCache.getString(id) : ResourceCache.formatString(id, args);
    }

    /** Queues a message; args are text ids put in for %1, %2. A full queue drops it. */
    public static final void enqueue(int textId, boolean ask, short[] args) {
        if (queue < queueIds.length) {
            queueIds[queue] = (short) textId;
            queueAsk[queue] = ask;
            queueArgs[queue] = args;
            queue++;
        }
    }

    /** Drops the head of the message queue. */
    public static final void popQueue() {
        for (int i = 1; i < queue; i++) {
            queueIds[i - 1] = queueIds[i];
            queueAsk[i - 1] = queueAsk[i];
            queueArgs[i - 1] = queueArgs[i];
        }
        queue--;
    }

    /** Shows the head of the queue in a box over the game screen; messageClosed drops it once closed. */
    public final void playNextQueued() {
        if (queue == 0 || messageShown) {
            return;
        }
        String[] args = null;
        if (queueArgs[0] != null) {
            args = new String[queueArgs[0].length];
            for (int i = 0; i < args.length; i++) {
                args[i] = getText(queueArgs[0][i], null);
            }
        }
        MenuItem item = new MenuItem(getText(queueIds[0], args), 120, 2);
        askingQuestion = queueAsk[0];
        messageShown = true;
        GameController.setScreen(new MessageBox(new MenuItem[] { item }, item.height, this, ResourceCache.getString(3)));
    }

    /** The answer to a yes/no message. */
    public static final void answerQuestion(boolean yes) {
        askingQuestion = false;
        restart(yes);
    }

    /** A message box over the game screen was closed. */
    public static final void messageClosed() {
        if (messageShown) {
            messageShown = false;
            popQueue();
        }
    }

    // Second entity parameter (spawnEntity's b), per type: points (6), repair % (18), unit slot (19).
    public static int[] objArg2 = new int[66];

    /**
     * Fills entity slot `slot` (a negative slot, from a failed findFreeSlot, is ignored). x, y are
     * whole pixels, stored 8.8. shape is the area kind of loadFrameSize (0 square, 1/2 w x h,
     * 3 no area); w, h its size in pixels. a -> objArg1, b -> objArg2, c -> objParam (the
     * findTarget priority for slots 2..41, 0 = none). links uses objLinks's format: four groups
     * {length, slots...}; missing groups read as empty. `on` sets objVisible.
     */
    public static final void spawnEntity(byte slot, boolean on, int x, int y, byte type, byte shape, int w, int h, int a, int b, short c, byte[] links, byte flags) {
        if (slot < 0) {
            return;
        }
        active[slot] = true;
        objVisible[slot] = on;
        drawable[slot] = false;
        objX[slot] = x << 8;
        objY[slot] = y << 8;
        entityType[slot] = type;
        animType[slot] = shape;
        frameW[slot] = (short) w;
        frameH[slot] = (short) h;
        objArg1[slot] = a;
        objArg2[slot] = b;
        objParam[slot] = (byte) c;
        BattleMap.flags[slot] = flags;
        // Reuse the slot's link buffer (loadLinks writes into it), growing it only when too short.
        byte[] buf = objLinks[slot];
        if (buf == null || buf.length < links.length + 4) {
            objLinks[slot] = buf = new byte[links.length + 4 > 32 ? links.length + 4 : 32];
        }
        for (int i = 0; i < buf.length; i++) {
            buf[i] = i < links.length ? links[i] : 0;
        }
    }

    // First entity slot in [start, end) that is not active, or -1.
    public static final byte findFreeSlot(byte start, byte end) {
        for (byte i = start; i < end; i++) {
            if (!active[i]) {
                return i;
            }
        }
        return (byte) -1;
    }

    // end is exclusive: frees the entity slots in [start, end).
    public static final void clearEntityRange(byte start, byte end) {
        for (byte i = start; i < end; i++) {
            active[i] = false;
            objVisible[i] = false;
            drawable[i] = false;
        }
    }

    /**
     * Entity layer: each on-screen entity with an area (shape < 3) is drawn at its position,
     * y squashed to 3/4 like the units. Type 11 (small objects in the water) is a dot, the other
     * areas an outline of frameW x frameH.
     */
    public final void render(Graphics g) {
        for (int i = 0; i < 66; i++) {
            if (!active[i] || !objVisible[i] || !drawable[i] || animType[i] > 2 || animType[i] < 0) {
                continue;
            }
            int x = baseX + (objX[i] >> 8);
            int y = baseY + (3 * objY[i] >> 10);
            if (entityType[i] == 11) {
                g.setColor(0xff0000);
                g.fillArc(x - 2, y - 2, 5, 5, 0, 360);
                continue;
            }
            int w = frameW[i];
            int h = 3 * frameH[i] >> 2;
            // The outline blinks every 256 ms of blinkTick.
            g.setColor((blinkTick >> 8) % 2 == 1 ? 0xffff00 : 0xffffff);
            if (animType[i] == 2) {
                g.drawArc(x - (w >> 1), y - (h >> 1), w, h, 0, 360);
            } else {
                g.drawRect(x - (w >> 1), y - (h >> 1), w, h);
            }
        }
    }

    /**
     * Hit test of player torpedo `torpedo` (8.8 position torpedoX/torpedoY) against the other units
     * and against type-11 entities. A unit is a box around its heading: hitboxHeight[class]
     * along, hitboxWidth[class] (+1) across. A hit damages the target (damageUnit shows the
     * impact), retires the torpedo (shellTimer = -1) and returns true. A type-11 object hit is
     * hidden, which updateEntities reads as blown up.
     */
    public static final boolean tryAttackTarget(byte torpedo) {
        int tx = torpedoX[torpedo] >> 8;
        int ty = torpedoY[torpedo] >> 8;
        for (byte i = 1; i < 41; i++) {
            if (!unitAlive[i] || !unitVisible[i] || unitHealth[i] <= 0) {
                continue;
            }
            byte kind = GameMenu.levelIndexes[unitType[i]];
            int dx = tx - (unitX[i] >> 8);
            int dy = ty - (unitY[i] >> 8);
            int heading = facingAngle[i] >> 8;
            int along = (dx * cosFast(heading) + dy * sinTable[heading]) / 360;
            int across = (dy * cosFast(heading) - dx * sinTable[heading]) / 360;
            if (Math.abs(along) <= hitboxHeight[kind] && Math.abs(across) <= hitboxWidth[kind] + 1) {
                shellTimer[torpedo] = -1;
                damageUnit(i, TORPEDO_DAMAGE, true);
                return true;
            }
        }
        for (int i = 0; i < 66; i++) {
            if (active[i] && objVisible[i] && entityType[i] == 11
                    && Math.abs(tx - (objX[i] >> 8)) <= (frameW[i] >> 1) + 1
                    && Math.abs(ty - (objY[i] >> 8)) <= (frameH[i] >> 1) + 1) {
                shellTimer[torpedo] = -1;
                objVisible[i] = false;
                addEffect(tx, ty, 3, (byte) 0, (short) 800, 0, (byte) 0);
                addEffect(tx, ty, -2, (byte) 0, (short) 750, 0, (byte) 1);
                return true;
            }
        }
        return false;
    }

    // Damage of one player torpedo.
    private static final int TORPEDO_DAMAGE = 10;

    /**
     * Takes `amount` hit points from `unit`, with an impact effect. At 0 the unit starts sinking:
     * spriteBaseX counts the sinking time down (updatePlayer for unit 0), an explosion shows, and
     * a unit sunk by the player (byPlayer, from tryAttackTarget) adds priceA of its class to the
     * level score (elapsed) and counts in bonus (ships sunk). Unit 0 takes no damage while
     * canFire (the health cheat) is set; a sinking unit takes none either.
     */
    public static final void damageUnit(byte unit, int amount, boolean byPlayer) {
        if (unit < 0 || amount <= 0 || unitHealth[unit] <= 0 || !unitAlive[unit] || (unit == 0 && canFire)) {
            return;
        }
        int x = unitX[unit] >> 8;
        int y = unitY[unit] >> 8;
        int health = unitHealth[unit] - amount;
        unitHealth[unit] = (byte) (health < 0 ? 0 : health);
        addEffect(x, y, 1, (byte) 0, (short) 800, 0, (byte) 0);
        if (health > 0) {
            return;
        }
        spriteBaseX[unit] = 3000;
        addEffect(x, y, 3, (byte) 2, (short) 800, 0, (byte) 0);
        addEffect(x, y, -2, (byte) 0, (short) 750, 0, (byte) 1);
        if (byPlayer && unit != 0) {
            elapsed += GameMenu.priceA[GameMenu.levelIndexes[unitType[unit]]];
            bonus++;
        }
    }

    /**
     * The throttle. Level 0..4 is that many quarters of the class top speed (GameMenu.scoreLimits),
     * so maxEnergy = level * top << 6 (8.8 pixels per 1024 ms). moveUnit ramps energy towards it
     * for spriteHp ms by attackPower (+1 or -1) times a quarter of the top speed per 500 ms, then
     * snaps. immediate sets the speed at once. resetCounters is the full stop.
     */
    public static final void setThrottle(byte unit, int level, boolean immediate) {
        int top = GameMenu.scoreLimits[GameMenu.levelIndexes[unitType[unit]]];
        int target = (level * top << 8) >> 2;
        if (unit == 0) {
            throttle = (byte) level;
        }
        // Already at this speed or on the way to it: the ramp goes on.
        if (!immediate && maxEnergy[unit] == target && (spriteHp[unit] > 0 || energy[unit] == target)) {
            return;
        }
        maxEnergy[unit] = target;
        int diff = target - energy[unit];
        int step = (top >> 2) << 8;
        if (immediate || diff == 0 || step == 0) {
            energy[unit] = target;
            spriteHp[unit] = 0;
            attackPower[unit] = 0;
            return;
        }
        attackPower[unit] = (byte) (diff > 0 ? 1 : -1);
        // +1 so the countdown ends below 0, where moveUnit snaps energy to maxEnergy.
        spriteHp[unit] = (short) (Math.abs(diff) * 500 / step + 1);
    }

    /**
     * The unit simulation of one frame: the player's boat and the camera, then every live unit's
     * orders, gunfire and motion, the death countdown and the count of wave units.
     */
    public static final void updateBattle() {
        updatePlayer();
        if (unitAlive[0]) {
            if (unitHealth[0] <= 0) {
                setThrottle((byte) 0, 0, false);
            }
            moveUnit((byte) 0);
        }
        // moveUnit leaves the player's velocity (the lead of fireShot) as it was when stopped.
        if (energy[0] == 0) {
            dxTotal = 0;
            bulletDelay = 0;
        }
        updatePlayerPosition();
        moveTowards(unitX[0], unitY[0]);
        byte count = 0;
        for (byte u = 1; u < 41; u++) {
            if (!unitAlive[u] || !unitVisible[u]) {
                continue;
            }
            if (unitHealth[u] > 0) {
                // Wave units (slots 29..40) not yet retired by initTurn.
                if (u >= 29 && !spriteHit[u]) {
                    count++;
                }
                thinkUnit(u);
            } else {
                // Sinking: the squad gets a new leader, the engines stop, and when the countdown
                // that damageUnit set in spriteBaseX runs out the slot is free.
                if (u == bossIndex) {
                    swapUnit(u, true);
                    if (bossIndex == u) {
                        bossIndex = -1;
                    }
                }
                moveDir[u] = 0;
                setThrottle(u, 0, false);
                spriteBaseX[u] -= frameStep;
                if (spriteBaseX[u] <= 0) {
                    unitAlive[u] = false;
                }
            }
            if (unitAlive[u]) {
                moveUnit(u);
            }
        }
        commanderCount = count;
    }

    /**
     * Re-plans a unit that clearSlot stopped (blocked by land or at the map edge): the goal it
     * could not reach is dropped and a detour leg (action 10) is pushed along the clearest
     * heading, the map centre first. Holding units (actions 1 and 12) stay stopped.
     */
    public static final void refreshUnit(byte unit) {
        byte act = actionQueue[unit][pathIndex[unit]];
        if (unit == 0 || act == 1 || act == 12) {
            return;
        }
        int x = unitX[unit] >> 8;
        int y = unitY[unit] >> 8;
        int start = angleTo(x, y, tileSize * cellCols >> 1, tileSize * rows >> 1);
        int best = start;
        int bestLen = -1;
        for (int i = 0; i < 12; i++) {
            int heading = normalizeAngle(start + i * 30);
            int len = traceRay(unit, heading, tileSize * 6, -1);
            if (len < 0) {
                len = 99;
            }
            if (len > bestLen) {
                bestLen = len;
                best = heading;
            }
        }
        if (act == 3 || act == 9 || act == 10 || act == 11) {
            changeAction(unit, (byte) -1, true);
        }
        setTarget(unit, clamp(x + cosFast(best) * tileSize * 4 / 360, tileSize * cellCols),
                clamp(y + sinTable[best] * tileSize * 4 / 360, tileSize * rows));
        setThrottle(unit, 1, false);
    }

    private static final int NO_GOAL = -100000;

    private static int clamp(int v, int max) {
        return v < 0 ? 0 : v > max ? max : v;
    }

    /**
     * One unit's thinking. Hostile ships (team 1: types 3..8) spot the boat by its depth and
     * attack it; then the top of actionQueue picks the goal and the throttle level.
     * Orders: 0 cruise on, 1 hold, 3 search legs, 4 keep station on the leader (bossIndex),
     * 9 chase unit spriteGroup, 10 go to moveTarget, 11 go to the boat's last known position
     * (lightX, lightY), 12 locked hold, 13 leave through the nearest exit.
     */
    private static void thinkUnit(byte u) {
        byte type = unitType[u];
        int x = unitX[u] >> 8;
        int y = unitY[u] >> 8;
        byte act = actionQueue[u][pathIndex[u]];
        if (spriteBaseY[u] > 0) {
            spriteBaseY[u] -= frameStep;
        }
        if ((type + 3) / 6 == 1) {
            // Spotting range: surfaced, periscope depth, deep. Contact is lost at 1.5 times it.
            int range = phase == 5 ? 110 : phase == 6 ? 70 : 35;
            int dist = squaredDistance(x, y, playerX, playerY);
            boolean boat = unitAlive[0] && unitHealth[0] > 0;
            if (spriteGroup[u] == 0) {
                if (!boat || dist > range * range * 9 / 4) {
                    if (act == 9) {
                        cancelOrder(u);
                    } else {
                        spriteGroup[u] = -1;
                    }
                    if (boat && type <= 4) {
                        changeAction(u, (byte) 11, false);
                    }
                    return;
                }
                lightX = playerX;
                lightY = playerY;
                fireAt(u, x, y, integerSqrt(dist));
            } else if (boat && spriteGroup[u] == -1 && act != 12 && dist < range * range) {
                // Types 3 and 4 give chase (action 9); the others fire from their course. The
                // first shot comes after a reaction time.
                setTarget(u, (byte) 0);
                spriteBaseY[u] = 1500;
                return;
            }
        }
        int tx = NO_GOAL;
        int ty = 0;
        int level = 2;
        int w = tileSize * cellCols;
        int h = tileSize * rows;
        switch (act) {
            case 0: {
                // Straight on; moveUnit frees the slot at the map edge unless it is a target.
                if (x <= 0 || y <= 0 || x >= w || y >= h) {
                    clearSlot(u);
                    return;
                }
                level = maxEnergy[u] == 0 ? 2 : -1;
                break;
            }
            case 9: {
                byte g = spriteGroup[u];
                if (g < 0 || !unitAlive[g] || unitHealth[g] <= 0) {
                    cancelOrder(u);
                    return;
                }
                tx = unitX[g] >> 8;
                ty = unitY[g] >> 8;
                level = squaredDistance(x, y, tx, ty) < 1600 ? 2 : 4;
                break;
            }
            case 3:
            case 10:
            case 11: {
                if (act == 11) {
                    tx = lightX;
                    ty = lightY;
                } else {
                    tx = moveTargetX[u];
                    ty = moveTargetY[u];
                }
                // A last leg to the map edge (an exit) is sailed through: moveUnit frees the slot
                // there. Only when the order below is 0, 1 or 13 and the ship is no objective.
                byte below = pathIndex[u] > 0 ? actionQueue[u][pathIndex[u] - 1] : 1;
                boolean edge = act == 10 && tx >= 0 && ammo[u] == 0 && (below == 0 || below == 1 || below == 13)
                        && (tx < 48 || ty < 48 || tx > w - 48 || ty > h - 48);
                boolean there = tx < 0 || squaredDistance(x, y, tx, ty) < (edge ? 2500 : 400);
                if (act == 3) {
                    // Search: four random legs around, then the order below (searchLegCount counts).
                    if (there) {
                        if (searchLegCount[u] >= 3 && pathIndex[u] > 0) {
                            changeAction(u, (byte) -1, true);
                            return;
                        }
                        tx = clamp(x + nextRandom() % 120, w);
                        ty = clamp(y + nextRandom() % 120, h);
                        if (getTileState(tx, ty) == 3) {
                            return;
                        }
                        searchLegCount[u]++;
                        moveTargetX[u] = (short) tx;
                        moveTargetY[u] = (short) ty;
                    }
                } else if (there && edge) {
                    tx = tx < 48 ? tx - 100 : tx > w - 48 ? tx + 100 : tx;
                    ty = ty < 48 ? ty - 100 : ty > h - 48 ? ty + 100 : ty;
                } else if (there) {
                    // Arrived: back to the order below, or hold when there is none.
                    if (pathIndex[u] == 0) {
                        actionQueue[u][0] = 1;
                    } else {
                        changeAction(u, (byte) -1, true);
                    }
                    return;
                }
                level = act == 3 ? 2 : 3;
                break;
            }
            case 4:
            case 13: {
                byte b = bossIndex;
                if (act == 4 && b >= 0 && b != u && unitAlive[b] && unitHealth[b] > 0) {
                    // Station behind the leader: rank >> 2 places of 70 pixels astern, rank & 3
                    // 2 and 3 the flanks 35 pixels out at 45 degrees (spawnWave's formation).
                    int heading = facingAngle[b] >> 8;
                    int back = (spriteRank[u] >> 2) * 70;
                    tx = (unitX[b] >> 8) - back * cosFast(heading) / 360;
                    ty = (unitY[b] >> 8) - back * sinTable[heading] / 360;
                    if ((spriteRank[u] & 3) > 1) {
                        int side = normalizeAngle((spriteRank[u] & 3) == 2 ? heading - 45 : heading + 45);
                        tx -= 35 * cosFast(side) / 360;
                        ty -= 35 * sinTable[side] / 360;
                    }
                    int d = squaredDistance(x, y, tx, ty);
                    level = d > 3600 ? 4 : d > 400 ? 3 : 2;
                    if (d < 3600 && Math.abs(angleDifference(angleTo(x, y, tx, ty), facingAngle[u] >> 8)) > 90) {
                        level = 1;
                    }
                    break;
                }
                // Leaving (also a squad member without a leader): nearest exit, gone out of sight.
                int best = 0x7fffffff;
                for (int i = 0; i < exitX.length; i++) {
                    int d = squaredDistance(x, y, exitX[i], exitY[i]);
                    if (d < best) {
                        best = d;
                        tx = exitX[i];
                        ty = exitY[i];
                    }
                }
                if (best < 1600 && ammo[u] == 0) {
                    // Out of sight the ship is gone; in sight it sails on (off the map at an edge).
                    if (!slotLocked[u]) {
                        if (u == bossIndex) {
                            swapUnit(u, false);
                        }
                        unitAlive[u] = false;
                        return;
                    }
                    tx = NO_GOAL;
                }
                level = 3;
                break;
            }
            default: {
                // 1, 12: hold position.
                moveDir[u] = 0;
                setThrottle(u, 0, false);
                return;
            }
        }
        steer(u, tx, ty, level);
    }

    /**
     * Turns a unit towards (tx, ty) (straight on when tx is NO_GOAL) and round land, and sets
     * the throttle (level < 0 keeps it). traceRay looks up to 3 cells ahead (not past the goal)
     * at 0, 30, -30 ... 150, -150 degrees off: first keeping a cell clear of any land corner,
     * then only off land itself. Boxed in: clearSlot stops the unit and re-plans.
     */
    private static void steer(byte u, int tx, int ty, int level) {
        int x = unitX[u] >> 8;
        int y = unitY[u] >> 8;
        int face = facingAngle[u] >> 8;
        int want = face;
        int look = tileSize * 3;
        if (tx != NO_GOAL) {
            want = angleTo(x, y, tx, ty);
            look = Math.min(look, integerSqrt(squaredDistance(x, y, tx, ty)) + tileSize);
        }
        int heading = -1;
        for (int pass = 0; pass < 2 && heading < 0; pass++) {
            for (int i = 0; i <= 10 && heading < 0; i++) {
                int h = normalizeAngle(want + ((i & 1) == 0 ? -30 : 30) * ((i + 1) >> 1));
                if (traceRay(u, h, look, pass == 0 ? 0 : -1) < 0) {
                    heading = h;
                }
            }
        }
        if (heading < 0) {
            clearSlot(u);
            return;
        }
        int turn = angleDifference(heading, face);
        // moveUnit turns non-player units by at most moveDir degrees a frame.
        moveDir[u] = (byte) (turn > 120 ? 120 : turn < -120 ? -120 : turn);
        if (level >= 0) {
            setThrottle(u, level, false);
        }
    }

    /**
     * Hostile gunfire at the boat. Surfaced and within 90 pixels: deck guns through the attack
     * ring (attackDelay, packedIds owner << 24 | target << 16; updateObjects rolls the hit).
     * Otherwise warships (types 3..5) within 160 pixels fire a shell at where the boat will be.
     */
    private static void fireAt(byte u, int x, int y, int dist) {
        if (spriteBaseY[u] > 0) {
            return;
        }
        if (phase == 5 && dist < 90) {
            if (attackDelay[levelSpeed] < 0) {
                attackDelay[levelSpeed] = (short) (300 + dist * 5);
                packedIds[levelSpeed] = u << 24;
                levelSpeed = (byte) ((levelSpeed + 1) % 3);
                spriteBaseY[u] = 2500 + (nextRandom() >>> 1) % 1500;
            }
        } else if (unitType[u] <= 5 && dist < 160) {
            // power is the range in pixels: the shell lands after about that many 10.24 ms.
            fireShot(dist, x, y, playerX, playerY, dxTotal, bulletDelay);
            spriteBaseY[u] = 5000 + (nextRandom() >>> 1) % 2000;
        }
    }


    /**
     * Loads level section `section` (raw resource GameMenu.buttonCodes[section], written from
     * src/main/data/levels/<section>.txt). Big-endian; x, y in world pixels, angles in degrees:
     *   header:   short startX, startY, heading; byte waveChance (%); short waveInterval
     *             (ms, unsigned; 0 = no waves); byte randomEvents (0/1); 3 x short exitX, exitY
     *   units:    byte count; per unit: byte slot (1..26), type, short x, y, heading, byte action,
     *             health (-1 = class default), target (slotTarget), priority (ammo: the findTarget
     *             objective order, 0 = none), byte orders, per order: byte action, short x, y
     *             (pushed with changeAction; x < 0 keeps no move target)
     *   entities: byte count; per entity: byte type, short x, y, byte flags (0x40 = starts hidden),
     *             short arg (objArg1), byte priority (objParam), the loadFrameSize record (shape and
     *             size in 16 px), the loadLinks record (three link groups, entity numbers counted
     *             from the section's first entity)
     * The header of a later section replaces that of an earlier one; units and entities add up.
     */
    public static final void loadLevel(int section) {
        int id = GameMenu.buttonCodes[section];
        ResourceCache.loadObject(id);
        byte[] d = (byte[]) ResourceCache.getCached(id);
        unitX[0] = readShort(d, 0) << 8;
        unitY[0] = readShort(d, 2) << 8;
        facingAngle[0] = readShort(d, 4) << 8;
        waveChance = d[6];
        waveInterval = readShort(d, 7) & 0xffff;
        firstVisit = waveChance > 0 && waveInterval > 0;
        menuOpen = d[9] != 0;
        eventTimer = 15000;
        eventActive = false;
        int p = 10;
        for (int i = 0; i < 3; i++, p += 4) {
            exitX[i] = (short) readShort(d, p);
            exitY[i] = (short) readShort(d, p + 2);
        }
        for (int n = d[p++]; n > 0; n--) {
            byte u = d[p];
            initUnit(u, d[p + 1], readShort(d, p + 2), readShort(d, p + 4), (short) readShort(d, p + 6), d[p + 8],
                    (byte) 0, d[p + 9], d[p + 10]);
            ammo[u] = d[p + 11];
            p += 13;
            for (int k = d[p - 1]; k > 0; k--, p += 5) {
                changeAction(u, d[p], false);
                if (readShort(d, p + 1) >= 0) {
                    moveTargetX[u] = (short) readShort(d, p + 1);
                    moveTargetY[u] = (short) readShort(d, p + 3);
                }
            }
        }
        // Free slots get type -1: findTarget counts any type-0 slot as a task left.
        for (int i = 0; i < 66; i++) {
            if (!active[i]) {
                entityType[i] = -1;
            }
        }
        // Entities fill consecutive slots from the first free one; loadLinks adds charOffset to links.
        charOffset = findFreeSlot((byte) 2, (byte) 42);
        for (int n = d[p++], k = 0; n > 0; n--, k++) {
            byte s = (byte) (charOffset + k);
            byte f = d[p + 5];
            // An empty 28-byte link list makes spawnEntity give the slot a 32-byte buffer for loadLinks.
            spawnEntity(s, (f & 0x40) == 0, readShort(d, p + 1), readShort(d, p + 3), d[p], (byte) 3, 0, 0,
                    readShort(d, p + 6), 0, d[p + 8], new byte[28], f);
            p = loadLinks(s, d, loadFrameSize(s, d, p + 9));
        }
        ResourceCache.unloadSet(id);
    }

    private static int readShort(byte[] d, int p) {
        return (short) ((d[p] << 8) | (d[p + 1] & 0xff));
    }

    /**
     * Per-frame entity logic over the 66 slots. Every 750 ms (chargeLeft) the visible entities test
     * their trigger; a triggered entity fires (fireEntity). Triggers: flag 0x01 = the player's boat
     * in the area (type 16: and slower than objArg1); type 1 = its anchored ship (initSpawns) sunk;
     * type 2 without area = no target left (findTarget), not in free battle; type 3 = unit objArg1
     * sunk or gone; type 11 hidden = blown up by a torpedo. A type-2 entity with objParam 1 and a
     * unit in objArg1 moves with that unit. A win asked by type 8 retries until endTurn takes it
     * (it refuses while a hostile is in view); a sunk boat fails the mission through updatePlayer.
     */
    public static final void updateEntities() {
        for (int i = 2; i < 66; i++) {
            int u = objArg1[i];
            if (active[i] && entityType[i] == 2 && objParam[i] == 1 && u > 0 && u < 41 && unitAlive[u]) {
                objX[i] = unitX[u];
                objY[i] = unitY[u];
            }
        }
        if (chargeLeft < 0) {
            byte cls = GameMenu.levelIndexes[unitType[0]];
            for (byte i = 2; i < 66; i++) {
                if (!active[i]) {
                    continue;
                }
                byte t = entityType[i];
                int u = objArg1[i];
                boolean fire;
                if (!objVisible[i]) {
                    fire = t == 11;
                } else if (animType[i] < 3) {
                    fire = (flags[i] & 1) != 0 && unitHealth[0] > 0
                            && Math.abs(playerX - (objX[i] >> 8)) <= (frameW[i] >> 1) + hitboxHeight[cls]
                            && Math.abs(playerY - (objY[i] >> 8)) <= (frameH[i] >> 1) + hitboxHeight[cls]
                            && (t != 16 || energy[0] < u);
                    if (t == 11 && fire) {
                        damageUnit((byte) 0, 2, false);
                        addEffect(playerX, playerY, 3, (byte) 0, (short) 800, 0, (byte) 0);
                    }
                    if (t == 1) {
                        fire = true;
                        for (int k = 1; k < 27; k++) {
                            if (unitAlive[k] && unitHealth[k] > 0 && unitType[k] == 14 && unitX[k] >> 8 == objX[i] >> 8
                                    && unitY[k] >> 8 == objY[i] >> 8) {
                                fire = false;
                            }
                        }
                    }
                } else {
                    fire = t == 2 && !demoMode && !findTarget();
                }
                if (t == 3 && objVisible[i]) {
                    fire = u < 1 || u > 40 || !unitAlive[u] || unitHealth[u] <= 0;
                }
                if (fire) {
                    fireEntity(i);
                }
            }
            // Keeps the objective arrow (cursorX, chainCount) up to date.
            findTarget();
        }
        if (ready && !alerted && !defeated && cooldown < 0) {
            cooldown = 750;
        }
    }

    /**
     * Entity `i` fires: first its own action (type 5 shows text objArg1, 6 adds objArg2 points,
     * 7 fails the mission (objArg1 != 0) or says it goes on, 8 asks for the win, 18 repairs unit
     * objArg1 to objArg2 % (100 when <= 0), 19 sends unit objArg2 to an exit), then its links:
     * group 1 entities end (inactive, type -1), group 2 appear, group 3 are signalled (types 0 and
     * 13 with objArg1 > 0 count a signal down and fire at 0, others fire), group 4 are hidden.
     */
    private static void fireEntity(int i) {
        int a = objArg1[i];
        int b = objArg2[i];
        switch (entityType[i]) {
            case 5:
                enqueue(a, false, null);
                break;
            case 6:
                elapsed += b;
                break;
            case 7:
                restart(a != 0);
                break;
            case 8:
                if (!demoMode) {
                    ready = true;
                    cooldown = 1000;
                }
                break;
            case 18:
                if (a > 0 && a < 41 && unitAlive[a] && unitHealth[a] > 0) {
                    int full = GameMenu.maxHealth[GameMenu.levelIndexes[unitType[a]]];
                    unitHealth[a] = (byte) (full * (b > 0 ? b : 100) / 100);
                }
                break;
            case 19:
                if (b > 0 && b < 41 && unitAlive[b]) {
                    int[] exit = new int[2];
                    chooseSpawnPoint(unitType[b], exit);
                    setTarget((byte) b, exit[0], exit[1]);
                }
                break;
        }
        byte[] l = objLinks[i];
        int p = 0;
        for (int g = 0; g < 4; g++) {
            for (int n = l[p++]; n > 0; n--) {
                int s = l[p++];
                if (s < 0 || s >= 66) {
                    continue;
                }
                if (g == 0) {
                    active[s] = false;
                    entityType[s] = -1;
                } else if (g == 1) {
                    objVisible[s] = true;
                } else if (g == 3) {
                    objVisible[s] = false;
                } else if (active[s]) {
                    if ((entityType[s] == 0 || entityType[s] == 13) && objArg1[s] > 0 && --objArg1[s] > 0) {
                        continue;
                    }
                    fireEntity(s);
                }
            }
        }
    }
}
