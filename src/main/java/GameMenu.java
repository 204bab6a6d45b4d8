/*
 * Runs the startup handshake, the menu screens and the in-game side panel, mostly in reply to
 * numbered events. changeState(1) loads resources while handleEvent answers the language and sound
 * prompts and steps through the splash screens. The two sides meet on lock through stage and
 * loadStage, and the loader's waits end only when handleEvent moves loadStage on, so they must run
 * on different threads. After startup, handleEvent moves between Config screens, music, level
 * entry and reloads of the menu, and fillMenuItems fills each Config by its code. During play,
 * update, processFlags and buildPanel drive a four-tab panel that paint(Graphics) draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameMenu {
    /**
     * Chosen language as an index into ResourceCache.loadNames, read from the one-byte "lang"
     * record. -1 means no language is known yet, and startup then shows the language menu.
     */
    private static int languageIndex;
    /**
     * How far the loader in changeState(1) has got. It is 1 at first, 4 once the prompts are
     * started and objects 3 and 4 are loaded, and 5 once sounds are loaded and the loader waits
     * for the splash to end. It changes only under lock. handleEvent reads it to decide who sends
     * event 8, who notifies, and which Config the language path shows.
     */
    private static int stage;
    /**
     * How far the prompts and splash have got, set by handleEvent. It becomes 4 after the language
     * is applied at startup, 5 when the sound answer arrives, 6 once a timed splash step starts,
     * and 7 when the splash is over. The loader waits while it is at most 4, and again while it is
     * below 7.
     */
    private static int loadStage;
    /**
     * Monitor for stage and loadStage, and the object the loader waits on; each notify wakes one
     * waiter, the loader.
     */
    private static Object lock;
    /**
     * Index of the splash step being shown, -1 before any. Values 0 to 2 select entries of the
     * splash tables in handleEvent, and after step 2 the next event 8 ends the splash.
     */
    private static int pendingStep;
    /**
     * Set when a pause arrives while state is 1, that is while a loading step is still running.
     * The next resume then leaves the screen alone, and pushGameScreen sends event 10 instead of
     * showing the game. restoreScreen clears it.
     */
    private boolean suspended;
    /**
     * False from a pause until the next resume. restoreScreen reads it to choose between playing
     * music now and leaving resumeTrack for the resume to play.
     */
    private boolean active;
    private int resumeTrack;
    /**
     * Screen that was showing when a pause came while in a menu. restoreScreen shows it again once
     * and clears it; with null it builds a Config from nextScreenCode instead.
     */
    private BaseScreen savedScreen;
    /**
     * 1 while loading or switching, 2 while a menu is shown, 3 while the game screen is shown.
     * Pause and resume branch on it.
     */
    public int state;
    /**
     * Whether a saved game exists. Config 0 keeps its first item only when it is true, and
     * pushGameScreen sets it once play starts.
     */
    public boolean hasSave;
    /**
     * Created on the first enterLevel call and reused for every later level; processFlags,
     * buildPanel and pushGameScreen use it without a null check.
     */
    public static BattleMap gameScreen;
    /**
     * Config code that restoreScreen builds when no screen was kept, reset to 0 after each use.
     * The reload paths in handleEvent set it to 6, 10 or 11 before calling restoreScreen.
     */
    private static byte nextScreenCode;
    /**
     * sizeLabels, sizeCodes, levelLimits, levelScores, costTable, bonusTable and durationTypes
     * each have three entries, indexed by BattleMap.unitType[0]. They fill format string 28 in
     * fillMenuItems and buildPanel, so the unit type must stay in 0 to 2.
     */
    public static final String[] sizeLabels;
    public static final byte[] sizeCodes;
    public static final byte[] levelScores;
    public static final short[] levelLimits;
    /**
     * Sorted first levels of each band. levelIndex turns a level into its band, and the band
     * offsets object 11, frame 403 and string 61.
     */
    private static final byte[] levelThresholds;
    public static final byte[] specialLevels;
    /**
     * Four icons shared by inventory slots and score results, so BattleMap.inventory must not be
     * longer than four and scoreIndex must stay in 0 to 3 where it indexes here.
     */
    public static final int[] iconIds;
    /**
     * Track wanted while a Config or loading screen is showing, -1 for silence. Event 25 compares
     * it with BattleMap.currentTrack and switches only on a difference.
     */
    public static int menuTrack;
    /**
     * Guards loadSounds so that sounds go to SoundManager at most once per instance, although both
     * event 2 and the startup loader call it.
     */
    private boolean soundsLoaded;
    public static final byte[] menuIconIds;
    public static final byte[] menuTextIds;
    public static final short[] buttonIds;
    public static final byte[] speedTable;
    public static final byte[] waveUnitTypes;
    public static final short[] lastMenuItem;
    public static short[] currentItem;
    public static final byte[] percentSteps;
    public static final byte[] maxHealth;
    public static final byte[] timeLimits;
    public static final byte[] scoreLimits;
    public static final short[] priceA;
    public static final short[] priceB;
    public static final byte[] levelIndexes;
    public static final short[] pageIds;
    public static final short[] sliderSteps;
    public static final short[] sliderMinimums;
    public static final short[] itemIds;
    public static final byte[] durationTypes;
    public static final byte[] costTable;
    public static final byte[] bonusTable;
    public static final int[] timeoutMillis;
    public static final int[] delayMillis;
    public static final short[] rewardIds;
    public static final short[] rowIds;
    public static final byte[] buttonCodes;
    public static final short[] menuTextKeys;
    public static final short[] soundIds;
    public static final short[] tileFrameIDs;
    public static final short[] classIcons;
    public static final short[] unitSprites;
    public static final short[] unitOverlays;
    public static final short[] unitFrames;
    public static final int[] teamColors;
    public static final int[] panelColors;
    public static final int[] panelColorsAlt;
    /**
     * Selected panel tab, 0 to 3. Tab 0 shows level text, tab 1 the map, tab 2 the unit picture
     * and figures, and tab 3 the status with inventory. processFlags wraps it.
     */
    public static byte tabIndex;
    /**
     * Set by processFlags when the tab changes. update then rebuilds the panel once and clears it.
     */
    public static boolean needsRedraw;
    /**
     * Vertical offset of the map on tab 1. It is kept between 204 minus the heights of frames 364
     * and 362, and the height of frame 363.
     */
    public static int scrollOffset;

    /**
     * Starts in state 1 with no kept screen and no save known, and builds BattleMap's sine table.
     */
    public GameMenu() {
        this.suspended = false;
        this.active = true;
        this.resumeTrack = -1;
        this.savedScreen = null;
        this.state = 1;
        this.hasSave = false;
        this.soundsLoaded = false;
        BattleMap.buildSinTable();
    }

    /**
     * Builds the language Config. With -1 (no language chosen yet), the title and OK button use
     * fixed English text instead of strings 9 and 0, and the command with string 2 is added only
     * when a language already exists. The parameter shadows the static field, so assigning it
     * below changes only the local copy.
     */
    private Config buildLanguageMenu(int languageIndex) {
        final Config menu;
        (menu = new Config((languageIndex == -1) ? "Language" : ResourceCache.getString(9), -1)).addCommand(0, (languageIndex == -1) ? "OK" : ResourceCache.getString(0), 4, -1);
        if (languageIndex >= 0) {
            menu.addCommand(1, ResourceCache.getString(2), 1, 1);
        }
        final String[] loadNames = ResourceCache.loadNames();
        String s;
        // Only the first two characters of microedition.locale are kept, so "fr-FR" is compared as
        // "fr". A null property turns locale matching off.
        if ((s = System.getProperty("microedition.locale")) != null) {
            s = s.substring(0, 2);
        }
        for (int i = 0; i < loadNames.length; ++i) {
            int index;
            // A name may carry ';' (char 59) followed by a locale code. The part before it is
            // shown; a name without ';' is shown whole and can never match a locale.
            if ((index = loadNames[i].indexOf(59)) == -1) {
                index = loadNames[i].length();
            }
            menu.addItem(new MenuItem(loadNames[i].substring(0, index), menu.itemWidth, 3), -1);
            // The given index is preselected. With -1, the first name whose code starts with the
            // locale prefix is chosen, and setting languageIndex to i then stops later rows from
            // matching. Example: names "A;en" and "B;fr" with prefix "fr" select row 1.
            if (i == languageIndex || (index < loadNames[i].length() && languageIndex == -1 && s != null && loadNames[i].substring(index + 1).startsWith(s))) {
                menu.setSelected(i);
                languageIndex = i;
            }
        }
        return menu;
    }

    /**
     * Codes 1 to 4 start up, pause, resume and stop sound. Any other code does nothing.
     */
    public final void changeState(final int n) {
        switch (n) {
            case 1: {
                // Sound stays off until the sound prompt's answer, event 6 or 7, turns it on.
                SoundManager.setEnabled(false);
                try {
                    // A missing or unreadable "lang" record gives -1, so event 3 opens the
                    // language menu. A stored index sends event 5, which applies that language
                    // directly.
                    languageIndex = GameController.loadRecord("lang")[0];
                }
                catch (Exception ex) {
                    languageIndex = -1;
                }
                GameController.sendEvent((languageIndex == -1) ? 3 : 5, this);
                // Objects 3 and 4 are loaded before the handshake and freed at the end of this
                // case, after the splash has ended.
                ResourceCache.loadObject(3);
                ResourceCache.loadObject(4);
                // Startup handshake with the event thread. stage is how far this loader has got,
                // and loadStage is how far the language and sound prompts have got. Both change
                // only while holding lock. If the sound answer (loadStage 5) has already arrived,
                // this loader must start the timed splash steps itself by sending event 8.
                synchronized (GameMenu.lock) {
                    GameMenu.stage = 4;
                    if (GameMenu.loadStage == 5) {
                        GameController.sendEvent(8, this);
                    }
                }
                // checkSaveExists must run before loadImages. It sets BattleMap.selectedUnit by
                // loading or resetting progress, and loadImages picks its band set from that unit.
                ResourceCache.loadObject(2);
                Config.bindMenu(this);
                Config.upArrowFrame = 223;
                Config.downArrowFrame = 224;
                this.checkSaveExists();
                this.loadImages();
                // Waits for the sound answer (loadStage 5). wait releases lock so handleEvent can
                // enter, and the loop tests again after each wake-up or interrupt.
                synchronized (GameMenu.lock) {
                    while (GameMenu.loadStage <= 4) {
                        try {
                            GameMenu.lock.wait();
                        }
                        catch (InterruptedException ie) {}
                    }
                }
                // Sounds load here only if the answer enabled them. A later enable through event 2
                // loads them at that point.
                if (SoundManager.isEnabled()) {
                    this.loadSounds();
                }
                synchronized (GameMenu.lock) {
                    // Stage 5 tells the last splash step to notify. It also makes later language
                    // changes show Config 1 instead of the startup prompt.
                    GameMenu.stage = 5;
                    while (GameMenu.loadStage < 7) {
                        try {
                            GameMenu.lock.wait();
                        }
                        catch (InterruptedException ie) {}
                    }
                    // With no kept screen and nextScreenCode 0, this builds Config 0, which
                    // fillMenuItems trims when there is no save. restoreScreen also sets state 2.
                    this.restoreScreen();
                    // Polls every 50 ms until a Config is current, then frees objects 3 and 4 from
                    // the start of this case. All of this still holds lock.
                    while (!(GameController.currentScreen() instanceof Config)) {
                        try {
                            Thread.sleep(50L);
                        }
                        catch (InterruptedException ie) {}
                    }
                    ResourceCache.unloadSet(3);
                    ResourceCache.unloadSet(4);
                }
                return;
            }
            case 2: {
                // A pause during loading (state 1) only marks suspended and leaves the running
                // step to finish; the screen and music are untouched.
                this.active = false;
                if (this.state == 1) {
                    this.suspended = true;
                    return;
                }
                this.suspended = false;
                // In the game the map is paused and no screen is kept, so resume goes through
                // event 10. In a menu the current screen is kept for restoreScreen.
                if (this.state == 3) {
                    BattleMap.pause();
                    this.savedScreen = null;
                }
                else {
                    this.savedScreen = GameController.currentScreen();
                }
                GameController.setScreen(null);
                SoundManager.stop();
                return;
            }
            case 3: {
                this.active = true;
                // restoreScreen sets resumeTrack to 19 when it ran while paused, so the menu
                // track starts on resume.
                if (this.resumeTrack != -1) {
                    SoundManager.play(this.resumeTrack, -1);
                }
                // After a pause that came during loading, resume leaves the screen to the step
                // that is still running.
                if (this.suspended) {
                    return;
                }
                // Event 10 takes handleEvent's reload path, so a resume during play ends on the
                // Config chosen by nextScreenCode, not back in the game.
                if (this.state == 3) {
                    GameController.sendEvent(10, this);
                    return;
                }
                this.restoreScreen();
                return;
            }
            case 4: {
                SoundManager.stop();
                break;
            }
            default:
                break;
        }
    }

    public final void handleEvent(final int n, final Object o) {
        // config stays null for any other source. Cases 2, 4 and 12 read it, so those events must
        // come with a Config.
        Config config = null;
        if (o instanceof Config) {
            config = (Config)o;
        }
        languageChosen: {
            splashStep: {
                menuReload: {
                    resultsCommand: {
                        levelStart: {
                            levelIntro: {
                                switch (n) {
                                    case 2: {
                                        // Value 1 of the selected item means sound on. Enabling
                                        // shows a loading screen while sounds load, then asks for
                                        // menu track 19. currentTrack is reset to -1 first, so
                                        // event 25 sees a change and starts the track. Finally the
                                        // same Config is shown again.
                                        SoundManager.setEnabled(config.getValue(config.selectedIndex) == 1);
                                        if (SoundManager.isEnabled()) {
                                            GameController.setScreen(LoadingScreen.create(-1));
                                            this.loadSounds();
                                            GameMenu.menuTrack = 19;
                                            BattleMap.currentTrack = -1;
                                            GameController.sendEvent(25, null);
                                            GameController.setScreen(config);
                                        }
                                        else {
                                            // Turning sound off sends event 26, which stops
                                            // playback and clears the current track.
                                            GameController.sendEvent(26, null);
                                        }
                                        return;
                                    }
                                    case 3: {
                                        GameController.setScreen(this.buildLanguageMenu(GameMenu.languageIndex));
                                        return;
                                    }
                                    case 4: {
                                        // The choice is saved as one byte. A failed save is
                                        // ignored, and the index still applies for this run.
                                        GameMenu.languageIndex = config.selectedIndex;
                                        try {
                                            GameController.saveRecord(new byte[] { (byte)GameMenu.languageIndex }, "lang");
                                        }
                                        catch (Exception ex) {}
                                        break languageChosen;
                                    }
                                    case 5: {
                                        break languageChosen;
                                    }
                                    case 6:
                                    case 7: {
                                        synchronized (GameMenu.lock) {
                                            // Event 6 turns sound on and 7 turns it off. notify
                                            // wakes the loader if it is waiting with loadStage at
                                            // most 4.
                                            SoundManager.setEnabled(n == 6);
                                            GameMenu.loadStage = 5;
                                            GameMenu.lock.notify();
                                            // If the loader is already at stage 4, it has passed
                                            // its loadStage check, so this thread starts at step 1
                                            // now. Otherwise pendingStep -1 leads to the untimed
                                            // step 0, and the loader's own check sends event 8
                                            // later.
                                            GameMenu.pendingStep = ((GameMenu.stage == 4) ? 0 : -1);
                                            break splashStep;
                                        }
                                    }
                                    // Event 8 also comes back from each timed splash screen
                                    // through its endEvent, and each one advances a single step.
                                    case 8: {
                                        break splashStep;
                                    }
                                    case 9: {
                                        GameController.exitGame();
                                        return;
                                    }
                                    case 10: {
                                        break resultsCommand;
                                    }
                                    case 11: {
                                        break levelStart;
                                    }
                                    case 12:
                                    case 14: {
                                        break levelIntro;
                                    }
                                    case 15: {
                                        // state is 1 while Config 3 is built and 2 afterwards, so
                                        // a pause in between only marks the menu as suspended.
                                        this.state = 1;
                                        GameController.setScreen(LoadingScreen.create(-1));
                                        GameController.setScreen(Config.createScreen(3));
                                        this.state = 2;
                                        return;
                                    }
                                    case 16: {
                                        this.state = 1;
                                        GameController.setScreen(LoadingScreen.create(-1));
                                        // Stops the music and waits until the loading screen is
                                        // current. It then frees the level's image sets chosen by
                                        // prevMode. No further screen is set here.
                                        SoundManager.stop();
                                        while (!(GameController.currentScreen() instanceof LoadingScreen)) {
                                            try {
                                                Thread.sleep(50L);
                                            }
                                            catch (InterruptedException ie) {}
                                        }
                                        this.unloadLevelImages(BattleMap.selectedUnit);
                                        return;
                                    }
                                    case 17:
                                    case 18: {
                                        // Event 18 turns demo mode on and 17 turns it off. Config
                                        // 16 then shows string 54 in demo mode, or the level's
                                        // entry from menuTextKeys otherwise.
                                        if (n == 18) {
                                            BattleMap.demoMode = true;
                                        }
                                        else {
                                            BattleMap.demoMode = false;
                                        }
                                        GameController.setScreen(Config.createScreen(16));
                                        return;
                                    }
                                    case 19: {
                                        break menuReload;
                                    }
                                    case 20: {
                                        // After a level outside demo mode, a level listed in
                                        // specialLevels, or a scoreIndex of 0 or more, shows
                                        // Config 12 with track 21. The non-null "" makes event 25
                                        // play that track once instead of looping. In every other
                                        // case the band check after the switch picks the next
                                        // Config.
                                        if (!BattleMap.demoMode) {
                                            for (int j = 0; j < GameMenu.specialLevels.length; ++j) {
                                                if (BattleMap.selectedUnit == GameMenu.specialLevels[j]) {
                                                    GameController.setScreen(Config.createScreen(12));
                                                    GameMenu.menuTrack = 21;
                                                    GameController.sendEvent(25, "");
                                                    return;
                                                }
                                            }
                                        }
                                        if (BattleMap.scoreIndex >= 0) {
                                            GameController.setScreen(Config.createScreen(12));
                                            GameMenu.menuTrack = 21;
                                            GameController.sendEvent(25, "");
                                            return;
                                        }
                                        break menuReload;
                                    }
                                    case 21: {
                                        break;
                                    }
                                    case 22: {
                                        GameController.setScreen(Config.createScreen(5));
                                        return;
                                    }
                                    case 23:
                                    case 24: {
                                        if (n == 23) {
                                            BattleMap.fastMode = false;
                                        }
                                        else {
                                            BattleMap.fastMode = true;
                                        }
                                        break;
                                    }
                                    case 25: {
                                        // During the game the music follows BattleMap.pendingTrack
                                        // and loops. On a Config or loading screen it follows
                                        // menuTrack instead. The track is switched only when the id
                                        // differs, so a track that is already playing does not
                                        // restart.
                                        if (!(GameController.currentScreen() instanceof Config) && !(GameController.currentScreen() instanceof LoadingScreen)) {
                                            if (BattleMap.pendingTrack != BattleMap.currentTrack) {
                                                if (BattleMap.pendingTrack == -1) {
                                                    GameController.sendEvent(26, null);
                                                }
                                                SoundManager.stop();
                                                BattleMap.currentTrack = BattleMap.pendingTrack;
                                                SoundManager.play(BattleMap.pendingTrack, -1);
                                            }
                                            return;
                                        }
                                        // With menuTrack -1 this first sends event 26. If that
                                        // clears currentTrack to -1, the two values then match and
                                        // nothing plays.
                                        if (GameMenu.menuTrack == -1) {
                                            GameController.sendEvent(26, null);
                                        }
                                        if (GameMenu.menuTrack != BattleMap.currentTrack) {
                                            SoundManager.stop();
                                            BattleMap.currentTrack = (byte)GameMenu.menuTrack;
                                            // A non-null source plays the track once (count 1),
                                            // and null loops it (-1). fillMenuItems sends "" for
                                            // tracks 20, 22 and 26, and null for 19 and 23.
                                            if (o != null) {
                                                SoundManager.play(GameMenu.menuTrack, 1);
                                                return;
                                            }
                                            SoundManager.play(GameMenu.menuTrack, -1);
                                        }
                                        return;
                                    }
                                    case 26: {
                                        SoundManager.stop();
                                        // On a menu the stop clears menuTrack. In the game it
                                        // clears pendingTrack, so the next event 25 does not
                                        // restart the old track.
                                        if (GameController.currentScreen() instanceof Config) {
                                            GameMenu.menuTrack = -1;
                                            BattleMap.currentTrack = -1;
                                            return;
                                        }
                                        BattleMap.pendingTrack = -1;
                                        BattleMap.currentTrack = -1;
                                        return;
                                    }
                                    case 27: {
                                        // When BattleMap.busy is false, Config 6 is shown first.
                                        // When it is true, the level starts at once through the
                                        // level-start path.
                                        if (!BattleMap.busy) {
                                            GameController.setScreen(Config.createScreen(6));
                                            return;
                                        }
                                        break levelIntro;
                                    }
                                    case 28:
                                    default: {
                                        return;
                                    }
                                }
                                // a fresh game: drop the saved game and reload the menu
                                BattleMap.resetProgress();
                                // Cases 21, 23 and 24 leave the switch with a plain break and
                                // arrive here. They then continue through the reload path below
                                // with their own n. nextScreenCode 6 is the Config screen
                                // restoreScreen builds afterwards.
                                this.deleteSaveData();
                                GameMenu.nextScreenCode = 6;
                                // pendingTrack 20 is what event 25 starts once a screen other than
                                // a Config or loading screen is current.
                                BattleMap.pendingTrack = 20;
                                break levelStart;
                            }
                            // Reached by events 12 and 14, and by event 27 once the intro has been
                            // shown. Event 12 starts the level picked in the list as a fresh run.
                            // The others continue BattleMap.selectedUnit.
                            this.state = 1;
                            byte b;
                            if (n == 12) {
                                BattleMap.busy = false;
                                this.hasSave = false;
                                // Event 12 takes the level from the selected row of the list, so
                                // row i starts level i.
                                b = (byte)config.selectedIndex;
                            }
                            else {
                                b = BattleMap.selectedUnit;
                            }
                            // loadLevelImages handles only styles 1 and 2, so for styles 3 and
                            // 4 prevMode is copied into cellType first.
                            if (BattleMap.cellType == 4 || BattleMap.cellType == 3) {
                                BattleMap.cellType = BattleMap.prevMode;
                            }
                            // enterLevel must run first, because it creates gameScreen on first
                            // use and pushGameScreen then uses it.
                            this.enterLevel(b);
                            this.pushGameScreen(b);
                            return;
                        }
                        // After event 11, a defeat selects Config 10 and an alert selects Config
                        // 11. When both flags are set, 11 wins because it is assigned last. With
                        // neither set, the previous code stays.
                        if (n == 11) {
                            if (BattleMap.defeated) {
                                GameMenu.nextScreenCode = 10;
                            }
                            if (BattleMap.alerted) {
                                GameMenu.nextScreenCode = 11;
                            }
                        }
                    }
                    // Waits until the loading screen is current before freeing images. It then
                    // reloads the menu images for the current BattleMap.selectedUnit and shows the
                    // next Config through restoreScreen.
                    this.state = 1;
                    GameController.setScreen(LoadingScreen.create(-1));
                    while (!(GameController.currentScreen() instanceof LoadingScreen)) {
                        try {
                            Thread.sleep(50L);
                        }
                        catch (InterruptedException ie) {}
                    }
                    // Event 21 frees the menu band set through unloadImages. Events 10, 11, 23 and
                    // 24 free the level style sets chosen by prevMode instead.
                    if (n == 21) {
                        this.unloadImages();
                    }
                    else {
                        this.unloadLevelImages(BattleMap.selectedUnit);
                    }
                    this.loadImages();
                    this.restoreScreen();
                    return;
                }
                // Picks the Config after a finished level. Level 14 shows Config 7 on the first
                // pass, and a level that starts a band (0, 1, 8 or 13) shows Config 6. Any other
                // level shows Config 9. Example: level 8 gives 6, and level 5 gives 9.
                for (int k = 0; k < GameMenu.levelThresholds.length; ++k) {
                    if (BattleMap.selectedUnit == 14) {
                        GameController.setScreen(Config.createScreen(7));
                        return;
                    }
                    if (BattleMap.selectedUnit == GameMenu.levelThresholds[k]) {
                        GameController.setScreen(Config.createScreen(6));
                        return;
                    }
                }
                GameController.setScreen(Config.createScreen(9));
                return;
            }
            // Each event 8 advances pendingStep by one. Step 0 is a plain white loading screen
            // with no timeout. Step 1 is a white Transition with a 2500 ms timeout. Step 2 is
            // loading screen 228 on black for 3000 ms. Entry 1 of splashImages is never read,
            // because step 1 always builds a Transition. The extra untimed step 0 keeps loadStage
            // 5, so the loader's check sends the event 8 that ends it. From step 1 on, loadStage 6
            // makes that check false, so it cannot send event 8 a second time.
            if (GameMenu.pendingStep < 2) {
                if (GameMenu.pendingStep > -1) {
                    GameMenu.loadStage = 6;
                }
                ++GameMenu.pendingStep;
                final int[] splashImages = { -1, 227, 228 };
                final int[] splashColors = { 16777215, 16777215, 0 };
                final int[] splashTimeouts = { 0, 2500, 3000 };
                BaseScreen screen;
                if (GameMenu.pendingStep == 1) {
                    screen = Transition.create(16777215);
                }
                else {
                    screen = LoadingScreen.create(splashImages[GameMenu.pendingStep], splashColors[GameMenu.pendingStep]);
                }
                // Both endEvent fields are set to 8, the number of the event that advances this
                // sequence, together with the step's timeout.
                if (GameMenu.pendingStep > 0) {
                    if (screen instanceof Transition) {
                        ((Transition)screen).endEvent = 8;
                        ((Transition)screen).active = true;
                        ((Transition)screen).setTimeout(splashTimeouts[GameMenu.pendingStep]);
                    }
                    else {
                        ((LoadingScreen)screen).endEvent = 8;
                        ((LoadingScreen)screen).active = true;
                        ((LoadingScreen)screen).setTimeout(splashTimeouts[GameMenu.pendingStep]);
                    }
                }
                GameController.setScreen(screen);
                return;
            }
            // All steps are done. The current loading screen's endEvent is set to -1, and loadStage 7
            // releases the loader. notify is needed only when the loader already waits at stage 5.
            // If it has not got there yet, its while check sees 7 and does not wait.
            if (GameController.currentScreen() instanceof LoadingScreen) {
                ((LoadingScreen)GameController.currentScreen()).endEvent = -1;
            }
            synchronized (GameMenu.lock) {
                GameMenu.loadStage = 7;
                if (GameMenu.stage == 5) {
                    GameMenu.lock.notify();
                }
            }
            return;
        }
        // Reached by events 4 and 5. It reloads object set 0 for the chosen language behind a
        // loading screen. After startup (stage 5) it shows Config 1. During startup it shows
        // Config 2, and the loader keeps waiting until event 6 or 7 moves loadStage to 5.
        GameController.setScreen(LoadingScreen.create(-1));
        ResourceCache.setLangIndex(GameMenu.languageIndex);
        ResourceCache.unloadSet(0);
        ResourceCache.loadObject(0);
        if (GameMenu.stage == 5) {
            GameController.setScreen(Config.createScreen(1));
            return;
        }
        synchronized (GameMenu.lock) {
            // The loader sees only the final 4, because both writes happen under lock. Its checks,
            // at most 4 and below 7, keep it waiting.
            GameMenu.loadStage = 3;
            GameMenu.loadStage = 4;
            GameController.setScreen(Config.createScreen(2));
        }
    }

    /**
     * Fills or adjusts a freshly built Config by its screen code n. The checks are separate ifs,
     * so code 11 meets two of them, first for its track and then for its items. Each code that
     * sets menuTrack also sends event 25 at once, so the music changes while the screen is built.
     */
    public final void fillMenuItems(final Config config, final int n) {
        final int itemWidth = config.itemWidth;
        if (n == 0) {
            // Without a save, item 0 is removed, and the selection moves back to the new first
            // row.
            if (!this.hasSave) {
                config.removeItem(0);
            }
            GameMenu.menuTrack = 19;
            GameController.sendEvent(25, null);
            config.setSelected(0);
        }
        if (n == 9) {
            GameMenu.menuTrack = 23;
            GameController.sendEvent(25, null);
        }
        if (n == 1) {
            // Item 0 holds 1 when sound is on and 0 when it is off, the same values event 2 reads
            // back. The language row is added with 3, the number of the handleEvent case that
            // opens the language menu.
            config.setValue(0, SoundManager.isEnabled() ? 1 : 0);
            config.addItem(new MenuItem(ResourceCache.getString(9), config.itemWidth, 3), 3);
        }
        // From level 14 on, item 0 of Config 15 is disabled.
        if (n == 15 && BattleMap.selectedUnit > 13) {
            config.setEnabled(0, false);
        }
        if (n == 10) {
            GameMenu.menuTrack = 26;
            GameController.sendEvent(25, "");
        }
        if (n == 11) {
            GameMenu.menuTrack = 22;
            GameController.sendEvent(25, "");
        }
        if (n == 4) {
            config.setText(0, ResourceCache.formatString(21, new String[] { "v1.47" }));
        }
        if (n == 3) {
            config.addItem(new MenuItem(ResourceCache.formatString(33, new String[] { ResourceCache.getString(188) }) + "\n\n" + ResourceCache.getString(191) + " " + ResourceCache.getString(193), itemWidth, 2));
        }
        if (n == 16) {
            short textId;
            if (BattleMap.demoMode) {
                textId = 54;
            }
            else {
                textId = GameMenu.menuTextKeys[BattleMap.selectedUnit];
            }
            config.addItem(new MenuItem(ResourceCache.getString(textId), itemWidth, 2));
        }
        if (n == 6 || n == 8 || n == 7) {
            // The picture is frame 403 plus the band, and the text is string 61 plus the band.
            // Example: level 9 falls in band 2, which gives frame 405 and string 63.
            config.addItem(new MenuItem("", itemWidth, 2, new int[] { 403 + levelIndex(BattleMap.selectedUnit) }));
            config.addItem(new MenuItem(ResourceCache.getString(61 + levelIndex(BattleMap.selectedUnit)), itemWidth, 2));
            GameMenu.menuTrack = 20;
            GameController.sendEvent(25, "");
        }
        if (n == 13) {
            // Frame 393 and string 24 are offset by BattleMap.saveVersion. String 31 minus
            // unitType[0] is boatName, the same lookup code 14 and buildPanel use.
            config.addItem(new MenuItem("", itemWidth, 2, new int[] { 393 + BattleMap.saveVersion }));
            String boatName = ResourceCache.getString(31 - BattleMap.unitType[0]);
            boolean hasAwards = false;
            // String 50 is added only when no inventory slot is above zero.
            for (final int award : BattleMap.inventory) {
                if (award > 0) {
                    hasAwards = true;
                    break;
                }
            }
            String noAwardsText = "";
            if (!hasAwards) {
                noAwardsText = ResourceCache.getString(50);
            }
            MenuItem menuItem;
            // Levels below 14 show their number counting from 1, so level 0 shows 1. Level 14 and
            // above show string 47 instead.
            if (BattleMap.selectedUnit < 14) {
                menuItem = new MenuItem(ResourceCache.formatString(40, new String[] { String.valueOf(BattleMap.selectedUnit + 1), boatName, String.valueOf(BattleMap.saveSeed), noAwardsText, ResourceCache.getString(24 + BattleMap.saveVersion) }), itemWidth, 2);
            }
            else {
                menuItem = new MenuItem(ResourceCache.formatString(40, new String[] { ResourceCache.getString(47), boatName, String.valueOf(BattleMap.saveSeed), noAwardsText, ResourceCache.getString(24 + BattleMap.saveVersion) }), itemWidth, 2);
            }
            config.addItem(menuItem);
            // Adds one row per non-empty slot, each with the iconIds entry of the same index.
            for (int l = 0; l < BattleMap.inventory.length; ++l) {
                if (BattleMap.inventory[l] > 0) {
                    config.addItem(new MenuItem(" x " + BattleMap.inventory[l], itemWidth, 2, new int[] { GameMenu.iconIds[l] }));
                }
            }
        }
        if (n == 14) {
            final MenuItem boatPicture = new MenuItem("", itemWidth, 2, new int[] { 389 + BattleMap.unitType[0] });
            byte sternTorpedoes = 0;
            byte bowTorpedoes;
            // Fast mode takes the bow and stern counts from bonusTable and durationTypes.
            // Otherwise the bow count comes from costTable and the stern count stays 0. Example:
            // unitType 1 gives 9 and 0 normally, and 6 and 1 in fast mode.
            if (BattleMap.fastMode) {
                bowTorpedoes = GameMenu.bonusTable[BattleMap.unitType[0]];
                sternTorpedoes = GameMenu.durationTypes[BattleMap.unitType[0]];
            }
            else {
                bowTorpedoes = GameMenu.costTable[BattleMap.unitType[0]];
            }
            final MenuItem boatInfo = new MenuItem(ResourceCache.formatString(28, new String[] { ResourceCache.getString(31 - BattleMap.unitType[0]), GameMenu.sizeLabels[BattleMap.unitType[0]], String.valueOf(GameMenu.sizeCodes[BattleMap.unitType[0]]), String.valueOf(GameMenu.levelLimits[BattleMap.unitType[0]]), String.valueOf(GameMenu.levelScores[BattleMap.unitType[0]]), String.valueOf(bowTorpedoes), String.valueOf(sternTorpedoes) }), itemWidth, 2);
            config.addItem(boatPicture);
            config.addItem(boatInfo);
        }
        if (n == 11) {
            final MenuItem picture = new MenuItem("", itemWidth, 2, new int[] { 408 });
            final MenuItem summary = new MenuItem(ResourceCache.formatString(39, new String[] { String.valueOf(BattleMap.bonus), String.valueOf(BattleMap.elapsed), String.valueOf(BattleMap.bonusScore), String.valueOf(BattleMap.saveSeed) }), itemWidth, 2);
            config.addItem(picture);
            config.addItem(summary);
            config.addLabel(ResourceCache.formatString(88, new String[] { "" }), -1);
        }
        if (n == 10) {
            config.addItem(new MenuItem("", itemWidth, 2, new int[] { 409 }));
            config.addLabel(ResourceCache.getString(89), -1);
        }
        if (n == 12) {
            if (!BattleMap.demoMode) {
                // promotion indexes specialLevels and also offsets strings 25+promotion and
                // 31-promotion and frame 394+promotion, so these must stay in the same order.
                for (int promotion = 0; promotion < GameMenu.specialLevels.length; ++promotion) {
                    if (BattleMap.selectedUnit == GameMenu.specialLevels[promotion]) {
                        config.addItem(new MenuItem(ResourceCache.formatString(32, new String[] { ResourceCache.getString(25 + promotion), ResourceCache.getString(31 - promotion) }), itemWidth, 2));
                        config.addItem(new MenuItem("", itemWidth, 2, new int[] { 394 + promotion }));
                    }
                }
            }
            // scoreIndex selects string 35 plus its value and the matching iconIds entry. A value
            // of -1 adds nothing.
            if (BattleMap.scoreIndex >= 0) {
                config.addItem(new MenuItem(ResourceCache.formatString(34, new String[] { ResourceCache.getString(35 + BattleMap.scoreIndex) }), itemWidth, 2));
                config.addItem(new MenuItem("", itemWidth, 2, new int[] { GameMenu.iconIds[BattleMap.scoreIndex] }));
            }
        }
        if (n == 5) {
            config.addItem(new MenuItem(ResourceCache.getString(57), itemWidth, 2));
            // The 23 and 24 passed with these items match the handleEvent cases that set fastMode.
            config.addItem(new MenuItem(ResourceCache.getString(55), itemWidth, 2), 23);
            config.addItem(new MenuItem(ResourceCache.getString(56), itemWidth, 2), 24);
            config.addCommand(0, ResourceCache.getString(3), 0, -1);
        }
    }

    /**
     * Draws the background for Config screen n. Codes 9 and 15 draw frame 402 at the panel's
     * middle, 88 and 102 being half of 176 and 204. Codes 2 and -1 draw nothing. Every other code
     * tiles frame 410 over a screenSize by screenSize square, stepping by its fields 2 and 3.
     */
    public final void paint(final Graphics graphics, final int n) {
        if (n == 9 || n == 15) {
            ResourceCache.drawFrame(BattleMap.panelX + 88, BattleMap.panelY + 102, 402, graphics);
            return;
        }
        if (n == 2 || n == -1) {
            return;
        }
        for (int i = 0; i < BaseScreen.screenSize; i += ResourceCache.getFrameField(410, 2)) {
            for (int j = 0; j < BaseScreen.screenSize; j += ResourceCache.getFrameField(410, 3)) {
                ResourceCache.drawFrame(i, j, 410, graphics);
            }
        }
    }

    /**
     * Loads every sound object, hands each cached byte array to SoundManager under its own id,
     * then frees the cache entries. Negative ids are skipped. The flag is set first, so a second
     * caller returns at once.
     */
    private void loadSounds() {
        if (this.soundsLoaded) {
            return;
        }
        this.soundsLoaded = true;
        for (int i = 0; i < GameMenu.soundIds.length; ++i) {
            if (GameMenu.soundIds[i] > -1) {
                ResourceCache.loadObject(GameMenu.soundIds[i]);
            }
        }
        for (int j = 0; j < GameMenu.soundIds.length; ++j) {
            if (GameMenu.soundIds[j] > -1) {
                SoundManager.load((byte[])ResourceCache.getCached(GameMenu.soundIds[j]), GameMenu.soundIds[j]);
            }
        }
        for (int k = 0; k < GameMenu.soundIds.length; ++k) {
            if (GameMenu.soundIds[k] > -1) {
                ResourceCache.unloadSet(GameMenu.soundIds[k]);
            }
        }
    }

    /**
     * A save exists when the "game" record store opens without being created; opening a missing
     * store throws, which leaves hasSave false. selectedUnit is set to 0 first, and progress is
     * then loaded with loadGame or reset.
     */
    private void checkSaveExists() {
        BattleMap.selectedUnit = 0;
        RecordStore store = null;
        this.hasSave = false;
        try {
            if ((store = RecordStore.openRecordStore("game", false)) != null) {
                this.hasSave = true;
            }
        }
        catch (Exception ex) {}
        finally {
            // Closing is tried in every case, and any exception it throws is ignored.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
        if (this.hasSave) {
            BattleMap.loadGame();
        }
        else {
            BattleMap.resetProgress();
        }
    }

    public final void deleteSaveData() {
        try {
            // Any exception from the deletion is ignored, so callers go on either way.
            GameController.deleteRecord("game");
        }
        catch (Exception ex) {}
    }

    /**
     * Shows either the screen kept at pause or a new Config screen built from nextScreenCode,
     * which then resets to 0. Tracks 19 and 23 restart only when returning to a kept screen. When
     * called while paused, resumeTrack 19 is left for resume to play.
     */
    private void restoreScreen() {
        if (this.active) {
            this.resumeTrack = -1;
            if (this.savedScreen != null && BattleMap.currentTrack > 0 && (BattleMap.currentTrack == 19 || BattleMap.currentTrack == 23)) {
                SoundManager.play(BattleMap.currentTrack, -1);
            }
        }
        else {
            this.resumeTrack = 19;
        }
        if (this.savedScreen == null) {
            GameController.setScreen(Config.createScreen(GameMenu.nextScreenCode));
            GameMenu.nextScreenCode = 0;
        }
        else {
            GameController.setScreen(this.savedScreen);
            this.savedScreen = null;
        }
        this.state = 2;
        this.suspended = false;
    }

    /**
     * A suspended start goes to event 10 instead of showing the game. A level that is not busy
     * gets initStage before resume, and a busy one only resumes. The method then marks a save as
     * present and sets state 3.
     */
    private void pushGameScreen(final int n) {
        if (this.suspended) {
            GameController.sendEvent(10, this);
            return;
        }
        if (!this.hasSave) {
            this.hasSave = true;
        }
        if (!BattleMap.busy) {
            GameMenu.gameScreen.initStage();
        }
        GameMenu.gameScreen.resume();
        GameController.setScreen(GameMenu.gameScreen);
        this.state = 3;
    }

    /**
     * Loads object 10, which unloadImages leaves loaded. The band set is 11 plus the band of
     * BattleMap.selectedUnit at the time of the call.
     */
    private void loadImages() {
        ResourceCache.loadObject(10);
        ResourceCache.loadObject(11 + levelIndex(BattleMap.selectedUnit));
        ResourceCache.loadObject(9);
        ResourceCache.loadObject(16);
        ResourceCache.loadObject(17);
        System.gc();
    }

    /**
     * Frees the band set of the BattleMap.selectedUnit current at this call.
     */
    private void unloadImages() {
        ResourceCache.unloadSet(11 + levelIndex(BattleMap.selectedUnit));
        ResourceCache.unloadSet(9);
        ResourceCache.unloadSet(16);
        ResourceCache.unloadSet(17);
        System.gc();
    }

    /**
     * Returns the band of level n, the index of the last threshold that is not above n. Example: 5
     * passes 0 and 1, meets 8 and returns 1; 13 returns 3; 14 returns 4. A value above 14 runs off
     * the table and returns 0, and a negative one returns -1.
     */
    private int levelIndex(final int n) {
        for (int i = 0; i < GameMenu.levelThresholds.length; ++i) {
            if (n == GameMenu.levelThresholds[i]) {
                return i;
            }
            if (n < GameMenu.levelThresholds[i]) {
                return i - 1;
            }
        }
        return 0;
    }

    /**
     * Resets gameScreen for level n, then loads level data. loadLevel(0) runs in demo mode or for
     * any level above 0. In normal play, level 0 in fast mode adds loadLevel(1), and every other
     * case adds loadLevel(n + 2). Example: level 0 normal loads only 2, level 3 loads 0 then 5,
     * and demo level 0 loads only 0.
     */
    private void applyLevelState(final int n) {
        GameMenu.gameScreen.resetDefaults(n);
        if (BattleMap.demoMode || n > 0) {
            BattleMap.loadLevel(0);
        }
        if (!BattleMap.demoMode) {
            if (n == 0 && BattleMap.fastMode) {
                BattleMap.loadLevel(n + 1);
            }
            else {
                BattleMap.loadLevel(n + 2);
            }
        }
        System.gc();
    }

    /**
     * Loading uses cellType while unloading uses prevMode. Style 1 covers objects 6, 1, 5, 7
     * and 18; style 2 covers objects 1, 8 and 9. Any other style loads nothing.
     */
    private void loadLevelImages(final int n) {
        if (BattleMap.cellType == 1) {
            ResourceCache.loadObject(6);
            ResourceCache.loadObject(1);
            ResourceCache.loadObject(5);
            ResourceCache.loadObject(7);
            ResourceCache.loadObject(18);
        }
        else if (BattleMap.cellType == 2) {
            ResourceCache.loadObject(1);
            ResourceCache.loadObject(8);
            ResourceCache.loadObject(9);
        }
        System.gc();
    }

    /**
     * Frees the sets that loadLevelImages loads for the style held in prevMode, so prevMode must
     * still name the style loaded last. Any other style frees nothing.
     */
    private void unloadLevelImages(final int n) {
        if (BattleMap.prevMode == 1) {
            ResourceCache.unloadSet(6);
            ResourceCache.unloadSet(1);
            ResourceCache.unloadSet(5);
            ResourceCache.unloadSet(7);
            ResourceCache.unloadSet(18);
        }
        else if (BattleMap.prevMode == 2) {
            ResourceCache.unloadSet(1);
            ResourceCache.unloadSet(8);
            ResourceCache.unloadSet(9);
        }
        System.gc();
    }

    /**
     * The music is stopped, and the loop waits for the loading screen before the menu images are
     * freed, those of the band of the level shown so far, before n becomes BattleMap.selectedUnit.
     * gameScreen is created once and then reused. Level state is applied only when the intro has
     * not been shown.
     */
    private void enterLevel(final int n) {
        GameController.setScreen(LoadingScreen.create(-1));
        GameController.sendEvent(26, null);
        while (!(GameController.currentScreen() instanceof LoadingScreen)) {
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ie) {}
        }
        this.unloadImages();
        final byte level = BattleMap.selectedUnit = (byte)n;
        if (GameMenu.gameScreen == null) {
            GameMenu.gameScreen = new BattleMap(this);
        }
        if (!BattleMap.busy) {
            this.applyLevelState(level);
        }
        this.loadLevelImages(level);
    }

    /**
     * Handles pending action flags, then rebuilds the panel once if a tab change asked for it.
     */
    public final void update() {
        this.processFlags();
        if (GameMenu.needsRedraw) {
            this.buildPanel();
            GameMenu.needsRedraw = false;
        }
    }

    /**
     * Each bit of BattleMap.actionFlags is handled once and then cleared. 0x20 opens a box on tab
     * 1, 0x10 and 0x40 move the tab left and right, 0x4 and 0x100 scroll, and 0x400 and 0x800 pass
     * 4 and 1 to applyChange.
     */
    public final void processFlags() {
        if ((BattleMap.actionFlags & 0x20) != 0x0) {
            if (GameMenu.tabIndex == 1) {
                // The box pairs texts with frames 398, 401, 399, 400 and 397, the frames
                // drawPanelContent draws on the map for the player, type-1 entities, the cursor
                // point, the alternate point and the exits. It opens only on tab 1, but the flag
                // is cleared on every tab.
                GameController.setScreen(new MessageBox(new MenuItem[] { new MenuItem(BattleMap.getText(14, null), 132, 2), new MenuItem("", 132, 2), new MenuItem(BattleMap.getText(31 - BattleMap.unitType[0], null), 132, 2, new int[] { 398 }), new MenuItem(BattleMap.getText(122, null), 132, 2, new int[] { 401 }), new MenuItem(BattleMap.getText(51, null), 132, 2, new int[] { 399 }), new MenuItem(BattleMap.getText(52, null), 132, 2, new int[] { 400 }), new MenuItem(BattleMap.getText(53, null), 132, 2, new int[] { 397 }) }, 153, GameMenu.gameScreen, ResourceCache.getString(3)));
            }
            BattleMap.actionFlags &= ~0x20;
        }
        if ((BattleMap.actionFlags & 0x10) != 0x0) {
            // Tabs wrap, so moving left from 0 gives 3 and moving right from 3 gives 0.
            --GameMenu.tabIndex;
            if (GameMenu.tabIndex < 0) {
                GameMenu.tabIndex += 4;
            }
            GameMenu.needsRedraw = true;
            BattleMap.actionFlags &= ~0x10;
        }
        if ((BattleMap.actionFlags & 0x40) != 0x0) {
            ++GameMenu.tabIndex;
            if (GameMenu.tabIndex > 3) {
                GameMenu.tabIndex -= 4;
            }
            GameMenu.needsRedraw = true;
            BattleMap.actionFlags &= ~0x40;
        }
        if ((BattleMap.actionFlags & 0x4) != 0x0) {
            adjustScroll(true);
            BattleMap.actionFlags &= ~0x4;
        }
        if ((BattleMap.actionFlags & 0x100) != 0x0) {
            adjustScroll(false);
            BattleMap.actionFlags &= ~0x100;
        }
        if ((BattleMap.actionFlags & 0x400) != 0x0) {
            GameMenu.gameScreen.changeState(BattleMap.selectedUnit, (byte)4);
            BattleMap.actionFlags &= ~0x400;
        }
        if ((BattleMap.actionFlags & 0x800) != 0x0) {
            GameMenu.gameScreen.changeState(BattleMap.selectedUnit, (byte)1);
            BattleMap.actionFlags &= ~0x800;
        }
    }

    /**
     * Scrolls only on tab 1, and only when frame 362 is at least as tall as the space between the
     * header and the bottom border. The offset moves by 10 and is clamped: up to the header
     * height, down to 204 minus the border and map heights. Example: heights 14, 10 and 250 give a
     * range of -56 to 14, so scrolling up from 10 stops at 14.
     */
    public static final void adjustScroll(final boolean up) {
        if (GameMenu.tabIndex == 1) {
            final short headerHeight;
            if (204 - ResourceCache.frames[364][3] - ResourceCache.frames[362][3] - (headerHeight = ResourceCache.frames[363][3]) <= 0) {
                if (up) {
                    GameMenu.scrollOffset += 10;
                    if (GameMenu.scrollOffset > headerHeight) {
                        GameMenu.scrollOffset = headerHeight;
                    }
                }
                else {
                    GameMenu.scrollOffset -= 10;
                    if (GameMenu.scrollOffset < 204 - ResourceCache.frames[364][3] - ResourceCache.frames[362][3]) {
                        GameMenu.scrollOffset = 204 - ResourceCache.frames[364][3] - ResourceCache.frames[362][3];
                    }
                }
            }
        }
    }

    /**
     * Draws the 176 by 204 side panel. It fills the panel, then draws tab content only while the
     * game screen is current, then the border and tabs over it. On tab 1, arrows are drawn when
     * the lowest offset is below the header height. The first flag says scrolling up is still
     * possible and the second says scrolling down is.
     */
    public final void paint(final Graphics graphics) {
        graphics.setColor(10280);
        graphics.fillRect(BattleMap.panelX, BattleMap.panelY, 176, 204);
        if (GameController.currentScreen() == GameMenu.gameScreen) {
            this.drawPanelContent(graphics, GameMenu.tabIndex);
        }
        drawFrame(graphics);
        drawTabs(graphics, GameMenu.tabIndex);
        if (GameMenu.tabIndex == 1) {
            final short headerHeight;
            if (204 - ResourceCache.frames[364][3] - ResourceCache.frames[362][3] < (headerHeight = ResourceCache.frames[363][3])) {
                drawScrollArrows(graphics, GameMenu.scrollOffset < headerHeight, GameMenu.scrollOffset > 204 - ResourceCache.frames[364][3] - ResourceCache.frames[362][3]);
            }
        }
    }

    /**
     * Tiles the top with frame 363 and the bottom with 364 across 176 pixels, and the sides with
     * 374 and 375 down 204 pixels. The bottom and right pieces are aligned to the far edges by
     * their own size. The four corner frames are drawn last, so they cover the ends of the edge
     * tiles.
     */
    public static final void drawFrame(final Graphics graphics) {
        for (int i = 0; i < 176; i += ResourceCache.frames[363][2]) {
            ResourceCache.drawFrame(BattleMap.panelX + i, BattleMap.panelY, 363, graphics);
        }
        for (int j = 0; j < 176; j += ResourceCache.frames[364][2]) {
            ResourceCache.drawFrame(BattleMap.panelX + j, BattleMap.panelY + 204 - ResourceCache.frames[364][3], 364, graphics);
        }
        for (int k = 0; k < 204; k += ResourceCache.frames[374][3]) {
            ResourceCache.drawFrame(BattleMap.panelX, BattleMap.panelY + k, 374, graphics);
        }
        for (int l = 0; l < 204; l += ResourceCache.frames[375][3]) {
            ResourceCache.drawFrame(BattleMap.panelX + 176 - ResourceCache.frames[375][2], BattleMap.panelY + l, 375, graphics);
        }
        ResourceCache.drawFrame(BattleMap.panelX, BattleMap.panelY, 376, graphics);
        ResourceCache.drawFrame(BattleMap.panelX + 176 - ResourceCache.frames[377][2], BattleMap.panelY, 377, graphics);
        ResourceCache.drawFrame(BattleMap.panelX, BattleMap.panelY + 204 - ResourceCache.frames[382][3], 382, graphics);
        ResourceCache.drawFrame(BattleMap.panelX + 176 - ResourceCache.frames[383][2], BattleMap.panelY + 204 - ResourceCache.frames[383][3], 383, graphics);
    }

    /**
     * Four tabs, each as wide as frame 365 (w), start at 88 - 2w, so together they are centred on
     * the panel. Each icon is centred in its tab by frame 371's size at start + ((2i + 1)w -
     * iconWidth) / 2, one pixel above the vertical centre. Example: w 20 and icon width 12 put tab
     * 1's icon at 48 + 24 = 72. The selected tab uses 366 + i, and the others use 370 + i.
     */
    public static final void drawTabs(final Graphics graphics, final int n) {
        for (int n2 = 88 - 2 * ResourceCache.frames[365][2], i = 0; i < 4; ++i) {
            ResourceCache.drawFrame(BattleMap.panelX + n2 + i * ResourceCache.frames[365][2], BattleMap.panelY, 365, graphics);
            if (n == i) {
                ResourceCache.drawFrame(BattleMap.panelX + n2 + ((2 * i + 1) * ResourceCache.frames[365][2] - ResourceCache.frames[371][2]) / 2, BattleMap.panelY + (ResourceCache.frames[365][3] - ResourceCache.frames[371][3]) / 2 - 1, 366 + i, graphics);
            }
            else {
                ResourceCache.drawFrame(BattleMap.panelX + n2 + ((2 * i + 1) * ResourceCache.frames[365][2] - ResourceCache.frames[371][2]) / 2, BattleMap.panelY + (ResourceCache.frames[365][3] - ResourceCache.frames[371][3]) / 2 - 1, 370 + i, graphics);
            }
        }
    }

    /**
     * Tabs other than 1 rebuild the panel screen through buildPanel. Tab 1 draws the map and its
     * markers. Each marker is placed by toScreenPoint, shifted by (176 - map width) / 2
     * horizontally and by scrollOffset vertically.
     */
    public final void drawPanelContent(final Graphics graphics, final int n) {
        if (n != 1) {
            if (GameController.currentScreen() == GameMenu.gameScreen) {
                this.buildPanel();
            }
        }
        else {
            ResourceCache.drawFrame(BattleMap.panelX + 88, BattleMap.panelY + GameMenu.scrollOffset, 362, graphics);
            for (int i = 0; i < 3; ++i) {
                final int[] screenPoint = toScreenPoint(BattleMap.exitX[i], BattleMap.exitY[i]);
                ResourceCache.drawFrame(BattleMap.panelX + (176 - ResourceCache.frames[362][2]) / 2 + screenPoint[0], BattleMap.panelY + screenPoint[1] + GameMenu.scrollOffset, 397, graphics);
            }
            if (BattleMap.cursorX >= 0) {
                final int[] screenPoint2 = toScreenPoint(BattleMap.cursorX, BattleMap.chainCount);
                ResourceCache.drawFrame(BattleMap.panelX + (176 - ResourceCache.frames[362][2]) / 2 + screenPoint2[0], BattleMap.panelY + screenPoint2[1] + GameMenu.scrollOffset, 399, graphics);
            }
            if (BattleMap.altX >= 0) {
                final int[] screenPoint3 = toScreenPoint(BattleMap.altX, BattleMap.altY);
                ResourceCache.drawFrame(BattleMap.panelX + (176 - ResourceCache.frames[362][2]) / 2 + screenPoint3[0], BattleMap.panelY + screenPoint3[1] + GameMenu.scrollOffset, 400, graphics);
            }
            // All 66 slots are scanned, and only active ones of entity type 1 get a marker. Their
            // positions are divided by 256 with >> 8 before scaling.
            for (int j = 0; j < 66; ++j) {
                if (BattleMap.active[j] && BattleMap.entityType[j] == 1) {
                    final int[] screenPoint4 = toScreenPoint(BattleMap.objX[j] >> 8, BattleMap.objY[j] >> 8);
                    ResourceCache.drawFrame(BattleMap.panelX + (176 - ResourceCache.frames[362][2]) / 2 + screenPoint4[0], BattleMap.panelY + screenPoint4[1] + GameMenu.scrollOffset, 401, graphics);
                }
            }
            // (x & 0x200) > 1 holds exactly when bit 0x200 is set, so the player marker shows for
            // 512 consecutive values of blinkTick and hides for the next 512.
            if ((BattleMap.blinkTick & 0x200) > 1) {
                final int[] screenPoint5 = toScreenPoint(BattleMap.playerX, BattleMap.playerY);
                ResourceCache.drawFrame(BattleMap.panelX + (176 - ResourceCache.frames[362][2]) / 2 + screenPoint5[0], BattleMap.panelY + screenPoint5[1] + GameMenu.scrollOffset, 398, graphics);
            }
        }
    }

    /**
     * Scales world coordinates to map pixels, x over a width of 1200 units and y over 2400 units.
     * The division is done in steps, each one truncating. Example: a map width of 120 and x 600
     * give 600*120/100/12 = 60, the middle of the map.
     */
    public static final int[] toScreenPoint(final int n, final int n2) {
        return new int[] { n * ResourceCache.frames[362][2] / 100 / 12, n2 * ResourceCache.frames[362][3] / 200 / 12 };
    }

    /**
     * Tabs 0, 2 and 3 build a MessageBox that forwards keys, sized 204 minus the header and twice
     * the bottom border, and make it the current screen. Tab 1 only positions the map and makes
     * gameScreen current again.
     */
    public final void buildPanel() {
        final short headerHeight = ResourceCache.frames[363][3];
        final int lowestOffset = 204 - ResourceCache.frames[364][3] - ResourceCache.frames[362][3];
        MessageBox panel = null;
        switch (GameMenu.tabIndex) {
            case 0: {
                // The level text is string 54 in demo mode, the level's menuTextKeys entry when
                // musicId is -1, and string musicId otherwise. A non-empty statusText is appended
                // after a blank line.
                String string = BattleMap.getText(120, null) + "\n";
                if (BattleMap.demoMode) {
                    string += BattleMap.getText(54, null);
                }
                else if (BattleMap.musicId == -1) {
                    string += BattleMap.getText(GameMenu.menuTextKeys[BattleMap.selectedUnit], null);
                }
                else {
                    string += BattleMap.getText(BattleMap.musicId, null);
                }
                if (!BattleMap.statusText.equals("")) {
                    string += "\n\n" + BattleMap.statusText;
                }
                final MenuItem menuItem = new MenuItem(string, 132, 2);
                (panel = new MessageBox(new MenuItem[] { menuItem }, 204 - headerHeight - 2 * ResourceCache.frames[364][3], GameMenu.gameScreen, null)).forceParentPaint = true;
                break;
            }
            case 1: {
                // playerY/12 >= 100 puts the player in the lower half of the 2400-unit height that
                // toScreenPoint maps. An overflowing map is then shown from its bottom, and in
                // every other case from its top.
                if (BattleMap.playerY / 12 >= 100 && lowestOffset - headerHeight <= 0) {
                    GameMenu.scrollOffset = lowestOffset;
                    break;
                }
                GameMenu.scrollOffset = headerHeight;
                break;
            }
            case 2: {
                // Same content as fillMenuItems code 14, but with texts from BattleMap.getText, a
                // width of 132 and a blank row added at the end.
                final MenuItem boatPicture = new MenuItem("", 132, 2, new int[] { 389 + BattleMap.unitType[0] });
                byte sternTorpedoes = 0;
                byte bowTorpedoes;
                if (BattleMap.fastMode) {
                    bowTorpedoes = GameMenu.bonusTable[BattleMap.unitType[0]];
                    sternTorpedoes = GameMenu.durationTypes[BattleMap.unitType[0]];
                }
                else {
                    bowTorpedoes = GameMenu.costTable[BattleMap.unitType[0]];
                }
                final MenuItem boatInfo = new MenuItem(BattleMap.getText(28, new String[] { BattleMap.getText(31 - BattleMap.unitType[0], null), GameMenu.sizeLabels[BattleMap.unitType[0]], String.valueOf(GameMenu.sizeCodes[BattleMap.unitType[0]]), String.valueOf(GameMenu.levelLimits[BattleMap.unitType[0]]), String.valueOf(GameMenu.levelScores[BattleMap.unitType[0]]), String.valueOf(bowTorpedoes), String.valueOf(sternTorpedoes) }), 132, 2);
                final MenuItem blankLine = new MenuItem("   ", 132, 2);
                (panel = new MessageBox(new MenuItem[] { boatPicture, boatInfo, blankLine }, 204 - headerHeight - 2 * ResourceCache.frames[364][3], GameMenu.gameScreen, null)).forceParentPaint = true;
                break;
            }
            case 3: {
                final String boatName = BattleMap.getText(31 - BattleMap.unitType[0], null);
                boolean hasAwards = false;
                for (final int award : BattleMap.inventory) {
                    if (award > 0) {
                        hasAwards = true;
                        break;
                    }
                }
                String noAwardsText = "";
                if (!hasAwards) {
                    noAwardsText = BattleMap.getText(50, null);
                }
                MenuItem status;
                // Demo mode shows string 47 in place of the level number.
                if (!BattleMap.demoMode) {
                    status = new MenuItem(BattleMap.getText(40, new String[] { String.valueOf(BattleMap.selectedUnit + 1), boatName, String.valueOf(BattleMap.saveSeed), noAwardsText, BattleMap.getText(24 + BattleMap.saveVersion, null) }), 132, 2);
                }
                else {
                    status = new MenuItem(BattleMap.getText(40, new String[] { BattleMap.getText(47, null), boatName, String.valueOf(BattleMap.saveSeed), noAwardsText, BattleMap.getText(24 + BattleMap.saveVersion, null) }), 132, 2);
                }
                panel = new MessageBox(new MenuItem[] { status }, 204 - headerHeight - 2 * ResourceCache.frames[364][3], GameMenu.gameScreen, null);
                panel.forceParentPaint = true;
                // The markers come from inventory and saveVersion, and layout runs only after they
                // are set.
                panel.setMarkers(BattleMap.inventory, BattleMap.saveVersion);
                panel.layout();
                break;
            }
            default: {
                break;
            }
        }
        if (panel != null) {
            panel.drawBorder = false;
            panel.forwardKeys = true;
            GameController.setScreen(panel);
            return;
        }
        if (GameController.currentScreen() != GameMenu.gameScreen) {
            GameController.setScreen(GameMenu.gameScreen);
        }
    }

    /**
     * Both arrows are drawn at the same point, on the middle of the panel and 2 pixels into the
     * bottom border. b chooses frame 378 over 380, and b2 chooses 379 over 381.
     */
    public static final void drawScrollArrows(final Graphics graphics, final boolean b, final boolean b2) {
        final int n = 204 - ResourceCache.frames[364][3] + 2;
        if (b) {
            ResourceCache.drawFrame(BattleMap.panelX + 88, BattleMap.panelY + n, 378, graphics);
        }
        else {
            ResourceCache.drawFrame(BattleMap.panelX + 88, BattleMap.panelY + n, 380, graphics);
        }
        if (b2) {
            ResourceCache.drawFrame(BattleMap.panelX + 88, BattleMap.panelY + n, 379, graphics);
        }
        else {
            ResourceCache.drawFrame(BattleMap.panelX + 88, BattleMap.panelY + n, 381, graphics);
        }
    }

    static {
        // The startup counters begin at 1 and pendingStep at -1, the values the handshake in
        // changeState(1) and handleEvent starts from.
        GameMenu.languageIndex = -1;
        GameMenu.stage = 1;
        GameMenu.loadStage = 1;
        GameMenu.lock = new Object();
        GameMenu.pendingStep = -1;
        GameMenu.gameScreen = null;
        GameMenu.nextScreenCode = 0;
        sizeLabels = new String[] { "U", "S", "T" };
        sizeCodes = new byte[] { 11, 13, 16 };
        levelScores = new byte[] { 33, 36, 60 };
        levelLimits = new short[] { 640, 800, 1100 };
        // These thresholds give bands 0 to 4: level 0, levels 1 to 7, levels 8 to 12, level 13 and
        // level 14.
        levelThresholds = new byte[] { 0, 1, 8, 13, 14 };
        specialLevels = new byte[] { 1, 4, 10 };
        iconIds = new int[] { 384, 386, 387, 388 };
        GameMenu.menuTrack = 19;
        menuIconIds = new byte[] { 3, 3, 4, 4, 44, 44, 45, 45, 88, 88 };
        menuTextIds = new byte[] { 33, 34, 33, 34, 47, 48, 47, 48, 31, 32 };
        buttonIds = new short[] { 344, 345, 346, 347, 350, 349, 351, 348, 346, 348 };
        speedTable = new byte[] { 6, 6, 7, 7, 8, 3 };
        waveUnitTypes = new byte[] { 3, 3, 3, 4, 4 };
        lastMenuItem = new short[] { 209, 211, 208, 210 };
        GameMenu.currentItem = new short[] { 163, 163, 112, 114, 111, 113 };
        percentSteps = new byte[] { 0, 25, 50, 75, 100 };
        maxHealth = new byte[] { 6, 8, 14, 2, 10, 30, 3, 7, 11 };
        timeLimits = new byte[] { 120, 72, 51, 72, 45, 30, 45, 30, 23 };
        scoreLimits = new byte[] { 15, 18, 21, 18, 18, 18, 12, 12, 12 };
        priceA = new short[] { 0, 0, 0, 1000, 5000, 6000, 1000, 2000, 4000 };
        priceB = new short[] { 0, 0, 0, 1500, 10000, 18000, 2000, 6000, 10000 };
        levelIndexes = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8 };
        pageIds = new short[] { 82, 83, 84, 85, 86, 86 };
        sliderSteps = new short[] { 0, 10, 40, 80, 120 };
        sliderMinimums = new short[] { 10, 30, 40, 40, 2 };
        itemIds = new short[] { 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207 };
        durationTypes = new byte[] { 0, 1, 3 };
        costTable = new byte[] { 6, 9, 12 };
        bonusTable = new byte[] { 4, 6, 8 };
        timeoutMillis = new int[] { 60000, 120000, 180000, 240000 };
        delayMillis = new int[] { 20000, 40000, 60000, 80000 };
        rewardIds = new short[] { 233, 234, 235, 236, 237 };
        rowIds = new short[] { 67, 69, 70, 73, 76, 77, 80 };
        buttonCodes = new byte[] { 28, 29, 30, 31, 32, 34, 35, 33, 40, 37, 38, 39, 36, 42, 41, 43 };
        // One text key per level 0 to 14, read through selectedUnit in fillMenuItems and
        // buildPanel. Level 14's entry is -1.
        menuTextKeys = new short[] { 67, 68, 69, 71, 72, 70, 77, 74, 75, 76, 73, 79, 78, 80, -1 };
        // All eight ids are non-negative, so loadSounds loads each of them.
        soundIds = new short[] { 19, 20, 21, 22, 23, 24, 25, 26 };
        tileFrameIDs = new short[] { 100, 84, 87, 86, 81, 83, 87, 85, 90, 84, 89, 88, 80, 82, 91, 79 };
        classIcons = new short[] { 120, 121, 119 };
        unitSprites = new short[] { 48, 49, 50, 73 };
        unitOverlays = new short[] { 41, 42, 43, 38, 39, 40, 38, 39, 40, 41, 42, 43, 41, 42, 43 };
        unitFrames = new short[] { 53, 52, 51 };
        teamColors = new int[] { 16777215, 16711680, 65280 };
        panelColors = new int[] { 10406105, 13361904, 13361904, 5604006, 5604006, 3371914 };
        panelColorsAlt = new int[] { 5746648, 4559281, 3371914, 2906727, 2441540 };
        // The panel opens on tab 1, the map tab.
        GameMenu.tabIndex = 1;
        GameMenu.needsRedraw = false;
        GameMenu.scrollOffset = 0;
    }
}
