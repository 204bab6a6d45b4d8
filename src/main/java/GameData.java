/*
 * Drives the application's screen flow: onLifecycle handles start, pause and resume, onCommand
 * runs numbered commands from menus and wait screens, and fillScreenItems fills each ListMenu
 * according to its screen code. At startup the lifecycle thread and the command handlers meet
 * through lock, loadPhase, loadProgress and retryCount, and the lifecycle thread restores the menu
 * only once loadProgress reaches 7. Levels are entered through startGame and showGameScreen, which
 * swap the menu sprites for level sprites and show the shared BattleMap held in gameScreen. In
 * game, update consumes BattleMap.actionFlags bits to switch among four info tabs, scroll the map
 * tab or change game state, and paint draws the 128-pixel view with its header, footer, tabs and
 * arrows. Music follows pendingMessage in menus and BattleMap.focusedItem in game, and
 * BattleMap.lastAction keeps the track that is already playing from restarting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameData {
   /**
    * Set only when a pause arrives while screenState is 1, that is, during a load. While it is
    * set, resume does nothing and showGameScreen sends command 10 instead of showing the level.
    */
   private boolean paused = false;
   /**
    * Cleared by each pause. While it is false, restoreScreen skips replaying menu music, and the
    * next command 25 only sets it back to true without changing the track. restoreScreen sets it
    * again when it puts a saved screen back.
    */
   private boolean resumable = true;
   /**
    * Screen captured when a pause arrives outside the game, so that resume can show it again. Null
    * means restoreScreen shows the menu named by pendingScreenCode instead.
    */
   private GameCanvas savedScreen = null;
   /**
    * 1 while a screen change or load is running, 2 once a menu or saved screen is shown, and 3
    * while gameScreen is current. Pause and resume branch on this value.
    */
   public int screenState = 1;
   /**
    * True when a "game" record store exists at startup or once a level has been shown, and cleared
    * by command 12. Screen code 0 removes its item 0 when this is false.
    */
   public boolean hasSaveData = false;
   /**
    * Created by the first startGame and reused for every later level.
    */
   public static BattleMap gameScreen = null;
   /**
    * Menu code that the next restoreScreen shows when there is no saved screen. It is reset to 0
    * after use, so the default return goes to menu 0.
    */
   private static byte pendingScreenCode = 0;
   /**
    * Index into the language list, read from and saved to the "lang" record. -1 means nothing is
    * stored, which makes startup show the language menu.
    */
   private static int languageIndex = -1;
   /**
    * Stage of the startup thread: 1 before sprites 2 and 3 are loaded, 4 after they are, and 5
    * once sounds are loaded and it waits for the splash to end. Command 5 reads it to tell a
    * startup language choice, which shows menu 2, from a later one, which shows menu 1.
    */
   private static int loadPhase = 1;
   /**
    * Stage on the command side: 4 after the startup language is applied, 5 after the sound answer,
    * 6 while a timed splash step is shown, and 7 when the splash ends. The startup thread waits on
    * lock first until it passes 4 and then until it reaches 7.
    */
   private static int loadProgress = 1;
   /**
    * Monitor that guards loadPhase and loadProgress; the startup thread waits on it and commands
    * 6, 7 and 8 notify it.
    */
   private static Object lock = new Object();
   /**
    * Splash step counter for commands 6 to 8. It is -1 before any step and rises by one per step;
    * values 1 and 2 are the timed images, and a value of 2 makes the next command 8 end the
    * splash.
    */
   private static int retryCount = -1;
   /**
    * Tables per unit type, indexed by BattleMap.unitType[0], so valid types run from 0 to 2. They
    * fill the stats text of screen code 14 and of info tab 2.
    */
   public static final String[] langCodes = new String[]{"U", "S", "T"};
   public static final byte[] tierCodes = new byte[]{11, 13, 16};
   public static final byte[] tierCosts = new byte[]{33, 36, 60};
   public static final short[] tierScores = new short[]{640, 800, 1100};
   /**
    * Levels where findLevelIndex starts a new group; a level equal to one of these makes command
    * 19 show menu 6.
    */
   private static final byte[] levelThresholds = new byte[]{0, 1, 8, 13, 14};
   /**
    * Levels that show menu 12 when command 20 runs outside demo mode. The index i of a match also
    * picks strings 25 + i and 31 - i in screen code 12.
    */
   public static final byte[] specialLevels = new byte[]{1, 4, 10};
   /**
    * Sound id for the current menu. Command 25 plays it when it differs from BattleMap.lastAction,
    * and -1 means silence.
    */
   public static int pendingMessage = 10;
   public static final byte[] frameIdsA = new byte[]{3, 3, 4, 4, 44, 44, 45, 45, 88, 88};
   public static final byte[] frameIdsB = new byte[]{33, 34, 33, 34, 47, 48, 47, 48, 31, 32};
   public static final short[] spriteIdsA = new short[]{96, 97, 98, 99, 92, 93, 94, 95, 98, 95};
   public static final short[] spriteIdsB = new short[]{100, 84, 87, 86, 81, 83, 87, 85, 90, 84, 89, 88, 80, 82, 91, 79};
   public static final byte[] tileIdsA = new byte[]{6, 6, 7, 7, 8, 3};
   public static final byte[] iconIds = new byte[]{3, 3, 3, 4, 4};
   public static final short[] itemIdsA = new short[]{45, 47, 44, 46};
   public static final short[] itemIdsB = new short[]{41, 42, 43, 38, 39, 40, 38, 39, 40, 41, 42, 43, 41, 42, 43};
   public static final short[] itemIdsC = new short[]{48, 49, 50, 73};
   public static final short[] itemIdsD = new short[]{53, 52, 51, 56, 55, 54};
   public static short[] menuIds = new short[]{18, 18, 15, 17, 14, 16};
   public static final int[] colors = new int[]{16777215, 16711680, 65280};
   public static final byte[] percentSteps = new byte[]{0, 25, 50, 75, 100};
   public static final byte[] gridCodesA = new byte[]{6, 8, 14, 2, 10, 30, 3, 7, 11};
   public static final byte[] gridCodesB = new byte[]{120, 72, 51, 72, 45, 30, 45, 30, 23};
   public static final byte[] countTable = new byte[]{15, 18, 21, 18, 18, 18, 12, 12, 12};
   public static final short[] scoreBonuses = new short[]{0, 0, 0, 1000, 5000, 6000, 1000, 2000, 4000};
   public static final short[] scoreLimits = new short[]{0, 0, 0, 1500, 10000, 18000, 2000, 6000, 10000};
   public static final byte[] stepIndices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8};
   public static final short[] maxValues = new short[]{82, 83, 84, 85, 86, 86};
   public static final short[] delayFrames = new short[]{0, 2, 4, 14, 14};
   public static final short[] lengths = new short[]{2, 2, 10, 0, 0};
   public static final short[] rowIds = new short[]{22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
   /**
    * Also indexed by unit type. Fast mode shows rewards[t] and extraCounts[t], normal mode shows
    * baseCosts[t] with an extra of 0; for type 1 that is 6 and 1 against 9 and 0.
    */
   public static final byte[] extraCounts = new byte[]{0, 1, 3};
   public static final byte[] baseCosts = new byte[]{6, 9, 12};
   public static final byte[] rewards = new byte[]{4, 6, 8};
   public static final int[] timeoutsA = new int[]{60000, 120000, 180000, 240000};
   public static final int[] timeoutsB = new int[]{20000, 40000, 60000, 80000};
   public static final short[] bonusIds = new short[]{120, 121, 119};
   public static final int[] paletteA = new int[]{10406105, 13361904, 13361904, 5604006, 5604006, 3371914};
   public static final int[] paletteB = new int[]{5746648, 4559281, 3371914, 2906727, 2441540};
   public static final short[] stageIdsA = new short[]{110, 111, 112, 113, 114};
   public static final short[] stageIdsB = new short[]{67, 69, 70, 73, 76, 77, 80};
   public static final byte[] shuffleOrder = new byte[]{17, 18, 19, 20, 21, 23, 24, 22, 29, 26, 27, 28, 25, 31, 30, 32};
   /**
    * Description string id per level, indexed by BattleMap.selectedUnit for levels 0 to 13; entry
    * 14 is -1.
    */
   public static final short[] levelTexts = new short[]{67, 68, 69, 71, 72, 70, 77, 74, 75, 76, 73, 79, 78, 80, -1};
   /**
    * Sound resources that loadSounds loads, skipping the -1 entries. Each is loaded into Sound
    * under its own id, so the values of pendingMessage and focusedItem refer to these same ids.
    */
   public static final short[] soundIds = new short[]{10, 11, 12, 13, 14, -1, -1, 15};
   /**
    * Set before loading, so loadSounds runs its passes at most once, even when sound is switched
    * on again later.
    */
   private boolean soundsLoaded = false;
   /**
    * Selected info tab, 0 to 3. Tab 1 draws the map; the others show a MessageScreen built by
    * showDialogForTab.
    */
   public static byte tabIndex = 1;
   /**
    * Set by a tab switch so that update rebuilds the tab's dialog once.
    */
   public static boolean needsRedraw = false;
   /**
    * Vertical offset of the map sprite on tab 1, kept by scrollMap between its bottom and top
    * limits.
    */
   public static int scrollOffset = 0;

   /**
    * Built here so the table exists before any BattleMap is created.
    */
   public GameData() {
      BattleMap.buildCosTable();
   }

   /**
    * Builds the language list. With selected -1 it uses the fixed labels "Language" and "OK" and
    * preselects an entry by device locale. Otherwise it uses localized labels, adds a second
    * command and preselects the current language. The OK command carries 4, the number onCommand's
    * language-saving case handles.
    */
   private ListMenu buildLanguageMenu(int selected) {
      ListMenu menu;
      (menu = new ListMenu(selected == -1 ? "Language" : Sprites.getString(9), -1)).addCommand(0, selected == -1 ? "OK" : Sprites.getString(0), 4, -1);
      if (selected >= 0) {
         menu.addCommand(1, Sprites.getString(2), 1, 1);
      }

      String[] names = Sprites.getLanguageNames();
      String locale;
      // Only the first two characters of the platform locale are compared, so "en-US" becomes
      // "en".
      if ((locale = System.getProperty("microedition.locale")) != null) {
         locale = locale.substring(0, 2);
      }

      for(int i = 0; i < names.length; ++i) {
         // entries are "name" or "name;locale"
         int separator;
         if ((separator = names[i].indexOf(';')) == -1) {
            separator = names[i].length();
         }

         menu.addItemWithCommand(new TextItem(names[i].substring(0, separator), menu.textWidth, 3), -1);
         // Preselects the entry equal to selected, or, on first run, the first entry whose locale
         // part starts with the device prefix. Setting selected to that index stops later entries
         // from matching, because selected is no longer -1. For locale "de" with entries
         // "English;en" and "Deutsch;de", the second entry is chosen.
         if (i == selected || separator < names[i].length() && selected == -1 && locale != null && names[i].substring(separator + 1).startsWith(locale)) {
            menu.setSelected(i);
            selected = i;
         }
      }

      return menu;
   }

   /**
    * Handles application events: 1 runs startup, 2 pauses, 3 resumes and 4 stops sound. Any other
    * value returns at once.
    */
   public final void onLifecycle(int event) {
      switch (event) {
         case 1:
            // Sound stays off until the player answers through command 6 or 7.
            Sound.setEnabled(false);

            try {
               languageIndex = RecordStorage.loadRecord("lang")[0];
            } catch (Exception e) {
               languageIndex = -1;
            }

            // Command 3 asks for a language when none is stored; command 5 applies the stored one
            // straight away.
            RecordStorage.dispatch(languageIndex == -1 ? 3 : 5, this);
            Sprites.loadSprite(2);
            Sprites.loadSprite(3);
            // Startup handshake: loadPhase and loadProgress are only tested against each other
            // under lock. loadPhase 4 means sprites 2 and 3 are loaded. Only loadProgress exactly
            // 5 (commands 6 or 7 ran, case 8 at most to its untimed step 0) triggers command 8
            // here; 6 or more means case 8 has already shown a timed step.
            synchronized(lock) {
               loadPhase = 4;
               if (loadProgress == 5) {
                  RecordStorage.dispatch(8, this);
               }
            }

            Sprites.loadSprite(4);
            ListMenu.setHandler(this);
            ListMenu.leftKey = 76;
            ListMenu.rightKey = 77;
            // Loads the save or resets progress before the first menu is built, so that screen
            // code 0 knows whether a save exists.
            this.checkSaveData();
            this.loadAssets();
            synchronized(lock) {
               // Blocks until the language and the sound answer are done, that is, until
               // loadProgress reaches 5; the notify from commands 6 and 7 wakes it.
               while(loadProgress <= 4) {
                  try {
                     lock.wait();
                  } catch (InterruptedException e) {
                  }
               }
            }

            // When sound is off here, command 2 loads the sounds later if the player switches it
            // on.
            if (Sound.isEnabled()) {
               this.loadSounds();
            }

            synchronized(lock) {
               // loadPhase 5 tells the final command 8 to notify. If the splash has already ended,
               // loadProgress is 7 and the loop does not wait.
               loadPhase = 5;

               while(loadProgress < 7) {
                  try {
                     lock.wait();
                  } catch (InterruptedException e) {
                  }
               }

               // savedScreen is null at this point, so this shows menu pendingScreenCode, normally
               // 0.
               this.restoreScreen();

               // Sprites 2 and 3 are released only after a ListMenu has become current. This
               // polling runs while lock is held.
               while(!(RecordStorage.current() instanceof ListMenu)) {
                  try {
                     Thread.sleep(50L);
                  } catch (InterruptedException e) {
                  }
               }

               Sprites.releaseSprite(2);
               Sprites.releaseSprite(3);
               break;
            }
         // Pause. During a load it only marks paused so the load can finish. In game it pauses
         // BattleMap and leaves savedScreen null, so that resume goes through command 10; anywhere
         // else it keeps the current screen for restoreScreen.
         case 2:
            this.resumable = false;
            if (this.screenState == 1) {
               this.paused = true;
               break;
            }

            this.paused = false;
            if (this.screenState == 3) {
               BattleMap.pause();
               this.savedScreen = null;
            } else {
               this.savedScreen = RecordStorage.current();
            }

            RecordStorage.setCurrent((GameCanvas)null);
            Sound.stopAll();
            break;
         // Resume. It does nothing while paused. In game, command 10 releases the level and
         // returns to a menu; otherwise the saved screen is shown again.
         case 3:
            if (this.paused) {
               break;
            }

            if (this.screenState == 3) {
               RecordStorage.dispatch(10, this);
            } else {
               this.restoreScreen();
            }
            break;
         case 4:
            Sound.stopAll();
            break;
         default:
            return;
      }

   }

   /**
    * Runs numbered commands. Several cases have no break and fall into the next one, so the order
    * of the cases matters. menu is set only when source is a ListMenu, and the cases that read it
    * depend on that.
    */
   public final void onCommand(int command, Object source) {
      ListMenu menu = null;
      if (source instanceof ListMenu) {
         menu = (ListMenu)source;
      }

      boolean enabled;
      switch (command) {
         // Sound toggle from the settings menu, where value index 1 means on. Switching on loads
         // the sounds behind a wait screen and sets lastAction to -1, so that command 25 does not
         // treat track 10 as already playing. It then shows the same menu again.
         case 2:
            if (menu.toIndex(menu.selectedValue) == 1) {
               enabled = true;
            } else {
               enabled = false;
            }

            Sound.setEnabled(enabled);
            if (Sound.isEnabled()) {
               RecordStorage.setCurrent(WaitScreen.create(-1));
               this.loadSounds();
               pendingMessage = 10;
               BattleMap.lastAction = -1;
               RecordStorage.dispatch(25, (Object)null);
               RecordStorage.setCurrent(menu);
            } else {
               RecordStorage.dispatch(26, (Object)null);
            }
            break;
         case 3:
            RecordStorage.setCurrent(this.buildLanguageMenu(languageIndex));
            break;
         case 4:
            // Stores the chosen language as one byte. A failed write is ignored and the choice is
            // still used for this session. Execution falls through to command 5.
            languageIndex = menu.selectedValue;

            try {
               byte stored = (byte)languageIndex;
               RecordStorage.saveRecord(new byte[]{stored}, "lang");
            } catch (Exception ignored) {
            }
         // Applies languageIndex and reloads sprite 0 after the language is loaded. After startup
         // (loadPhase 5) it shows menu 1. During startup it moves loadProgress to 4 under lock and
         // shows menu 2, which leaves the startup thread waiting until command 6 or 7 runs.
         case 5:
            RecordStorage.setCurrent(WaitScreen.create(-1));
            Sprites.loadLanguage(languageIndex);
            Sprites.releaseSprite(0);
            Sprites.loadSprite(0);
            if (loadPhase == 5) {
               RecordStorage.setCurrent(ListMenu.forCode(1));
            } else {
               synchronized(lock) {
                  // Only the value 4 can be seen by the startup thread, because that thread reads
                  // loadProgress only while holding lock.
                  loadProgress = 3;
                  loadProgress = 4;
                  RecordStorage.setCurrent(ListMenu.forCode(2));
               }
            }
            break;
         case 6:
         // Sound answer during startup: 6 enables sound and 7 disables it. Setting loadProgress to
         // 5 and notifying releases the startup thread's first wait. If that thread has already
         // reached loadPhase 4, retryCount starts at 0 and the fall-through shows the first timed
         // step now. Otherwise retryCount starts at -1, case 8 shows untimed step 0, and the
         // startup thread's own check sends the next command 8.
         case 7:
            synchronized(lock) {
               if (command == 6) {
                  enabled = true;
               } else {
                  enabled = false;
               }

               Sound.setEnabled(enabled);
               loadProgress = 5;
               lock.notify();
               retryCount = loadPhase == 4 ? 0 : -1;
            }
         // Splash sequence, one step for each command 8. Starting from retryCount 0, the step
         // raises it to 1 and shows image 74 on white for 2500 ms. The next step raises it to 2
         // and shows image 75 on black for 3000 ms. The next command finds 2 and ends the
         // sequence.
         case 8:
            if (retryCount < 2) {
               // The untimed step 0 keeps loadProgress 5, so the startup thread's check sends the
               // command 8 that ends it.
               if (retryCount > -1) {
                  loadProgress = 6;
               }
               ++retryCount;
               int[] imageIds = new int[]{-1, 74, 75};
               int[] colorValues = new int[]{16777215, 16777215, 0};
               int[] timeouts = new int[]{0, 2500, 3000};
               WaitScreen screen;
               if (retryCount == 1) {
                  screen = WaitScreen.createColored(imageIds[retryCount], colorValues[retryCount]);
               } else {
                  screen = WaitScreen.createTimed(imageIds[retryCount], colorValues[retryCount]);
               }

               if (retryCount > 0) {
                  screen.style = 8;
                  screen.timed = true;
                  screen.setTimeout(timeouts[retryCount]);
               }

               RecordStorage.setCurrent(screen);
            } else {
               // Ending: style -1 is set on the wait screen that is still shown, and loadProgress
               // 7 marks the splash as done. The startup thread is notified only when it is
               // already waiting in loadPhase 5.
               if (RecordStorage.current() instanceof WaitScreen) {
                  ((WaitScreen)RecordStorage.current()).style = -1;
               }

               synchronized(lock) {
                  loadProgress = 7;
                  if (loadPhase == 5) {
                     lock.notify();
                  }
               }
            }
            break;
         case 9:
            RecordStorage.exitApp();
            break;
         // 23 and 24 set normal or fast mode from screen code 5, then fall through to start over.
         case 23:
         case 24:
            if (command == 23) {
               BattleMap.fastMode = false;
            } else {
               BattleMap.fastMode = true;
            }
         case 21:
            // start over: clear progress and the saved game
            BattleMap.resetProgress();
            this.deleteSave();
            // After a start over, restoreScreen shows menu 6.
            pendingScreenCode = 6;
            BattleMap.focusedItem = 11;
         // Command 11 picks the follow-up menu from the last game: 10 if defeated and 11 if
         // alerted, with alerted winning when both are set. Otherwise pendingScreenCode keeps its
         // value.
         case 11:
            if (command == 11) {
               if (BattleMap.defeated) {
                  pendingScreenCode = 10;
               }

               if (BattleMap.alerted) {
                  pendingScreenCode = 11;
               }
            }
         // Shared return to a menu. It shows a wait screen and polls every 50 ms until that screen
         // is current. Only command 21 then releases menu sprites 0 and 9; every other path
         // releases the level sprites chosen by BattleMap.prevMode. The menu sprites are then
         // reloaded, and restoreScreen shows menu pendingScreenCode.
         case 10:
            this.screenState = 1;
            RecordStorage.setCurrent(WaitScreen.create(-1));

            while(!(RecordStorage.current() instanceof WaitScreen)) {
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
               }
            }

            if (command == 21) {
               this.unloadAssets();
            } else {
               this.unloadLevelAssets(BattleMap.selectedUnit);
            }

            this.loadAssets();
            this.restoreScreen();
            break;
         // With BattleMap.busy false, command 27 shows menu 6. With busy set, it falls through and
         // continues the current level as command 14 does.
         case 27:
            if (!BattleMap.busy) {
               RecordStorage.setCurrent(ListMenu.forCode(6));
               break;
            }
         // Command 12 starts the level picked in the menu and clears busy, so startGame and
         // showGameScreen run enterLevel and initStage. Command 14 re-enters
         // BattleMap.selectedUnit with busy unchanged, so a level in progress keeps its state.
         case 12:
         case 14:
            this.screenState = 1;
            byte level;
            if (command == 12) {
               BattleMap.busy = false;
               this.hasSaveData = false;
               level = (byte)menu.selectedValue;
               BattleMap.selectedUnit = level;
            } else {
               level = BattleMap.selectedUnit;
            }

            // A cellType of 3 or 4 is replaced by prevMode before loadLevelAssets picks sprites
            // from it.
            if (BattleMap.cellType == 4 || BattleMap.cellType == 3) {
               byte previous = BattleMap.prevMode;
               BattleMap.cellType = BattleMap.prevMode;
               BattleMap.prevMode = previous;
            }

            this.startGame(level);
            this.showGameScreen(level);
            break;
         // Shows menu 3 behind a wait screen. screenState is 1 during the change and 2 afterwards.
         case 15:
            this.screenState = 1;
            RecordStorage.setCurrent(WaitScreen.create(-1));
            RecordStorage.setCurrent(ListMenu.forCode(3));
            this.screenState = 2;
            break;
         // Leaves a level: stops sound, waits until the wait screen is current, then releases the
         // level sprites. No other screen is shown here.
         case 16:
            this.screenState = 1;
            RecordStorage.setCurrent(WaitScreen.create(-1));
            Sound.stopAll();

            while(!(RecordStorage.current() instanceof WaitScreen)) {
               try {
                  Thread.sleep(50L);
               } catch (InterruptedException e) {
               }
            }

            this.unloadLevelAssets(BattleMap.selectedUnit);
            break;
         // Sets demo mode (18 on, 17 off) and shows menu 16, whose text is string 54 in demo mode
         // or the level's description otherwise.
         case 17:
         case 18:
            if (command == 18) {
               BattleMap.demoMode = true;
            } else {
               BattleMap.demoMode = false;
            }

            RecordStorage.setCurrent(ListMenu.forCode(16));
            break;
         // End of a level. Outside demo mode a special level shows menu 12 and plays sound 12
         // once; any level with a score entry (scoreIndex 0 or more) does the same. In every other
         // case execution falls through to command 19.
         case 20:
            if (!BattleMap.demoMode) {
               for(int i = 0; i < specialLevels.length; ++i) {
                  if (BattleMap.selectedUnit == specialLevels[i]) {
                     RecordStorage.setCurrent(ListMenu.forCode(12));
                     pendingMessage = 12;
                     RecordStorage.dispatch(25, "");
                     return;
                  }
               }
            }

            if (BattleMap.scoreIndex >= 0) {
               RecordStorage.setCurrent(ListMenu.forCode(12));
               pendingMessage = 12;
               RecordStorage.dispatch(25, "");
               return;
            }
         // Picks the level menu: level 14 gives menu 7, a level listed in levelThresholds gives
         // menu 6, and any other level gives menu 9. For example, 8 gives menu 6 and 5 gives menu
         // 9.
         case 19:
            for(int i = 0; i < levelThresholds.length; ++i) {
               if (BattleMap.selectedUnit == 14) {
                  RecordStorage.setCurrent(ListMenu.forCode(7));
                  return;
               }

               if (BattleMap.selectedUnit == levelThresholds[i]) {
                  RecordStorage.setCurrent(ListMenu.forCode(6));
                  return;
               }
            }

            RecordStorage.setCurrent(ListMenu.forCode(9));
            break;
         case 22:
            RecordStorage.setCurrent(ListMenu.forCode(5));
            break;
         // Music control. The first call after a pause only sets resumable again. In a menu or
         // wait screen it plays pendingMessage, passing 1 as the second argument when a source is
         // given (callers pass "") and -1 when source is null. A pendingMessage of -1 goes through
         // command 26, which sets lastAction to -1, so the comparison that follows finds nothing
         // new to play.
         case 25:
            if (!this.resumable) {
               this.resumable = true;
               break;
            }

            if (RecordStorage.current() instanceof ListMenu || RecordStorage.current() instanceof WaitScreen) {
               if (pendingMessage == -1) {
                  RecordStorage.dispatch(26, (Object)null);
               }

               if (pendingMessage != BattleMap.lastAction) {
                  Sound.stopAll();
                  BattleMap.lastAction = (short)((byte)pendingMessage);
                  if (source != null) {
                     Sound.play(pendingMessage, 1);
                  } else {
                     Sound.play(pendingMessage, -1);
                  }
               }
               break;
            }

            // In game the track is BattleMap.focusedItem, always passed with -1; a focusedItem of
            // -1 first goes through command 26.
            if (BattleMap.focusedItem != BattleMap.lastAction) {
               if (BattleMap.focusedItem == -1) {
                  RecordStorage.dispatch(26, (Object)null);
               }

               Sound.stopAll();
               BattleMap.lastAction = BattleMap.focusedItem;
               Sound.play(BattleMap.focusedItem, -1);
            }
            break;
         // Stops all sound and clears the track memory of the current context, either the menu's
         // pendingMessage or the game's focusedItem, together with lastAction, so the next command
         // 25 starts afresh.
         case 26:
            Sound.stopAll();
            if (RecordStorage.current() instanceof ListMenu) {
               pendingMessage = -1;
               BattleMap.lastAction = -1;
               break;
            }

            BattleMap.focusedItem = -1;
            BattleMap.lastAction = -1;
            break;
         case 28:
         default:
            break;
      }

   }

   /**
    * Adds the items for screenCode to a menu and sets the music that screen starts with. Codes are
    * tested one after another rather than as alternatives, and codes 10 and 11 each have two
    * blocks. Screens that play a sound once pass "" as the source to command 25; looping screens
    * pass null.
    */
   public final void fillScreenItems(ListMenu menu, int screenCode) {
      int width = menu.textWidth;
      // Item 0 is removed when no save exists, and music 10 loops.
      if (screenCode == 0) {
         if (!this.hasSaveData) {
            menu.clearItem(0);
         }

         pendingMessage = 10;
         RecordStorage.dispatch(25, (Object)null);
         menu.setSelected(0);
      }

      if (screenCode == 9) {
         pendingMessage = 14;
         RecordStorage.dispatch(25, (Object)null);
      }

      int soundValue;
      // Settings screen: item 0 shows 1 for sound on and 0 for sound off, and an added language
      // item sends command 3.
      if (screenCode == 1) {
         if (Sound.isEnabled()) {
            soundValue = 1;
         } else {
            soundValue = 0;
         }

         menu.setItemValue(0, soundValue);
         menu.addItemWithCommand(new TextItem(Sprites.getString(9), menu.textWidth, 3), 3);
      }

      // Disables item 0 for levels past 13.
      if (screenCode == 15 && BattleMap.selectedUnit > 13) {
         menu.setItemEnabled(0, false);
      }

      if (screenCode == 10) {
         pendingMessage = 15;
         RecordStorage.dispatch(25, "");
      }

      if (screenCode == 11) {
         pendingMessage = 13;
         RecordStorage.dispatch(25, "");
      }

      if (screenCode == 4) {
         menu.setItemText(0, Sprites.format(21, new String[]{"v1.47"}));
      }

      if (screenCode == 3) {
         String header = Sprites.format(33, new String[]{Sprites.getString(189)});
         String first = Sprites.getString(191);
         String second = Sprites.getString(193);
         String text = new String(header + "\n\n" + first + " " + second);
         TextItem item = new TextItem(text, width, 2);
         menu.addItem(item);
      }

      // Demo mode shows string 54; otherwise levelTexts gives the level's description.
      if (screenCode == 16) {
         short textId;
         if (BattleMap.demoMode) {
            textId = 54;
         } else {
            textId = levelTexts[BattleMap.selectedUnit];
         }

         TextItem item = new TextItem(Sprites.getString(textId), width, 2);
         menu.addItem(item);
      }

      // Codes 6, 7 and 8 show group text 61 + findLevelIndex(level); for level 10 that is 61 + 2 =
      // 63. Sound 11 plays once.
      if (screenCode == 6 || screenCode == 8 || screenCode == 7) {
         String text = Sprites.getString(61 + this.findLevelIndex(BattleMap.selectedUnit));
         TextItem item = new TextItem(text, width, 2);
         menu.addItem(item);
         pendingMessage = 11;
         RecordStorage.dispatch(25, "");
      }

      // Save summary built from string 40: the level number counted from 1 (string 47 from level
      // 14 on), unit name 31 - unitType[0], the seed, a no-items text when every inventory slot is
      // 0, and version text 24 + saveVersion. Each held item then gets its own line; slot 2
      // holding 3 shows string 37 followed by " x 3".
      if (screenCode == 13) {
         String unitName = Sprites.getString(31 - BattleMap.unitType[0]);
         boolean hasItems = false;

         for(int i = 0; i < BattleMap.inventory.length; ++i) {
            if (BattleMap.inventory[i] > 0) {
               hasItems = true;
               break;
            }
         }

         String emptyText = "";
         if (!hasItems) {
            emptyText = Sprites.getString(50);
         }

         TextItem summary;
         if (BattleMap.selectedUnit < 14) {
            summary = new TextItem(Sprites.format(40, new String[]{BattleMap.selectedUnit + 1 + "", unitName, BattleMap.saveSeed + "", emptyText, Sprites.getString(24 + BattleMap.saveVersion)}), width, 2);
         } else {
            summary = new TextItem(Sprites.format(40, new String[]{Sprites.getString(47) + "", unitName, BattleMap.saveSeed + "", emptyText, Sprites.getString(24 + BattleMap.saveVersion)}), width, 2);
         }

         menu.addItem(summary);

         for(int i = 0; i < BattleMap.inventory.length; ++i) {
            if (BattleMap.inventory[i] > 0) {
               String countText = "";
               if (BattleMap.inventory[i] > 0) {
                  countText = " x " + BattleMap.inventory[i];
               }

               String line = Sprites.getString(35 + i) + countText;
               TextItem item = new TextItem(line, width, 2, (int[])null);
               menu.addItem(item);
            }
         }
      }

      // Stats line for the unit type. For type 2 in fast mode it shows cost 8 and extra 3 with
      // tier code 16, score 1100 and cost 60.
      if (screenCode == 14) {
         byte extra;
         byte cost;
         if (BattleMap.fastMode) {
            cost = rewards[BattleMap.unitType[0]];
            extra = extraCounts[BattleMap.unitType[0]];
         } else {
            cost = baseCosts[BattleMap.unitType[0]];
            extra = 0;
         }

         TextItem item = new TextItem(Sprites.format(28, new String[]{Sprites.getString(31 - BattleMap.unitType[0]), langCodes[BattleMap.unitType[0]], tierCodes[BattleMap.unitType[0]] + "", tierScores[BattleMap.unitType[0]] + "", tierCosts[BattleMap.unitType[0]] + "", cost + "", extra + ""}), width, 2);
         menu.addItem(item);
      }

      if (screenCode == 11) {
         String text = Sprites.format(39, new String[]{BattleMap.bonus + "", BattleMap.elapsed + "", BattleMap.bonusScore + "", BattleMap.saveSeed + ""});
         TextItem item = new TextItem(text, width, 2);
         menu.addItem(item);
         menu.setFooter(Sprites.format(88, new String[]{""}), -1);
      }

      if (screenCode == 10) {
         menu.setFooter(Sprites.getString(89), -1);
      }

      String text;
      if (screenCode == 12) {
         if (!BattleMap.demoMode) {
            for(int i = 0; i < specialLevels.length; ++i) {
               if (BattleMap.selectedUnit == specialLevels[i]) {
                  text = Sprites.format(32, new String[]{Sprites.getString(25 + i), Sprites.getString(31 - i)});
                  TextItem item = new TextItem(text, width, 2);
                  menu.addItem(item);
               }
            }
         }

         if (BattleMap.scoreIndex >= 0) {
            text = Sprites.format(34, new String[]{Sprites.getString(35 + BattleMap.scoreIndex)});
            TextItem item = new TextItem(text, width, 2);
            menu.addItem(item);
            TextItem marker = new TextItem("", width, 2, new int[]{127});
            menu.addItem(marker);
         }
      }

      // Mode choice: the two items send commands 23 (normal) and 24 (fast), and a back command is
      // added.
      if (screenCode == 5) {
         TextItem title = new TextItem(Sprites.getString(57), width, 2);
         menu.addItem(title);
         TextItem normalItem = new TextItem(Sprites.getString(55), width, 2);
         menu.addItemWithCommand(normalItem, 23);
         TextItem fastItem = new TextItem(Sprites.getString(56), width, 2);
         menu.addItemWithCommand(fastItem, 24);
         menu.addCommand(0, Sprites.getString(3), 0, -1);
      }

   }

   /**
    * Loads the sound data in three passes: first every listed resource is loaded, then each is
    * read and handed to Sound under its id, and finally all of them are released.
    */
   private void loadSounds() {
      if (!this.soundsLoaded) {
         this.soundsLoaded = true;

         for(int i = 0; i < soundIds.length; ++i) {
            if (soundIds[i] > -1) {
               Sprites.loadSprite(soundIds[i]);
            }
         }

         for(int i = 0; i < soundIds.length; ++i) {
            if (soundIds[i] > -1) {
               byte[] data = (byte[])Sprites.readSprite(soundIds[i]);
               Sound.load(data, soundIds[i]);
            }
         }

         for(int i = 0; i < soundIds.length; ++i) {
            if (soundIds[i] > -1) {
               Sprites.releaseSprite(soundIds[i]);
            }
         }

      }
   }

   /**
    * Detects a save by opening the "game" record store without creating it; a missing store throws
    * and leaves hasSaveData false. When opening failed, store is null and the close in finally
    * throws an exception that is ignored. BattleMap.selectedUnit is set to 0 first, then progress
    * is loaded from the save or reset.
    */
   private void checkSaveData() {
      BattleMap.selectedUnit = 0;
      RecordStore store = null;
      this.hasSaveData = false;

      try {
         if ((store = RecordStore.openRecordStore("game", false)) != null) {
            this.hasSaveData = true;
         }
      } catch (Exception e) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

      }

      if (this.hasSaveData) {
         BattleMap.loadGame();
      } else {
         BattleMap.resetProgress();
      }
   }

   /**
    * Removes the saved game and ignores any failure, including there being no save.
    */
   public final void deleteSave() {
      try {
         RecordStorage.deleteRecord("game");
      } catch (Exception e) {
      }
   }

   /**
    * Shows the screen to return to: the screen saved at pause, or else menu pendingScreenCode,
    * which is then reset to 0. Music 10 or 14 is replayed on loop only when resumable is true, a
    * saved screen exists and lastAction is one of those two. In both cases screenState becomes 2
    * and paused is cleared.
    */
   private void restoreScreen() {
      if (this.resumable && this.savedScreen != null && BattleMap.lastAction > 0 && (BattleMap.lastAction == 10 || BattleMap.lastAction == 14)) {
         Sound.play(BattleMap.lastAction, -1);
      }

      if (this.savedScreen == null) {
         RecordStorage.setCurrent(ListMenu.forCode(pendingScreenCode));
         pendingScreenCode = 0;
      } else {
         RecordStorage.setCurrent(this.savedScreen);
         this.savedScreen = null;
         this.resumable = true;
      }

      this.screenState = 2;
      this.paused = false;
   }

   /**
    * If a pause came during loading, command 10 returns to a menu instead of showing the level.
    * Otherwise the level is marked as saved, initialized unless BattleMap.busy is set, resumed and
    * made current.
    */
   private void showGameScreen(int level) {
      if (this.paused) {
         RecordStorage.dispatch(10, this);
      } else {
         if (!this.hasSaveData) {
            this.hasSaveData = true;
         }

         if (!BattleMap.busy) {
            gameScreen.initStage();
         }

         gameScreen.resume();
         RecordStorage.setCurrent(gameScreen);
         this.screenState = 3;
      }
   }

   private void loadAssets() {
      Sprites.loadSprite(0);
      Sprites.loadSprite(9);
      System.gc();
   }

   private void unloadAssets() {
      Sprites.releaseSprite(0);
      Sprites.releaseSprite(9);
      System.gc();
   }

   /**
    * Returns the group of a level: the index of an exact match in levelThresholds, or the index
    * before the first larger threshold. With thresholds 0, 1, 8, 13 and 14, level 5 gives 1, 10
    * gives 2, 13 gives 3 and 14 gives 4. Levels above 14 give 0, and negative levels give -1.
    */
   private int findLevelIndex(int level) {
      for(int i = 0; i < levelThresholds.length; ++i) {
         if (level == levelThresholds[i]) {
            return i;
         }

         if (level < levelThresholds[i]) {
            return i - 1;
         }
      }

      return 0;
   }

   /**
    * Resets the screen for the level, then loads level data 0 in demo mode or for any level above
    * 0. Outside demo mode it also loads data level + 2, or 1 for level 0 in fast mode. Level 3
    * loads 0 then 5, level 0 loads 2 (or 1 in fast mode), and demo mode loads only 0.
    */
   private void enterLevel(int level) {
      gameScreen.resetDefaults(level);
      if (BattleMap.demoMode || level > 0) {
         BattleMap.loadLevel(0);
      }

      if (!BattleMap.demoMode) {
         if (level == 0 && BattleMap.fastMode) {
            BattleMap.loadLevel(level + 1);
         } else {
            BattleMap.loadLevel(level + 2);
         }
      }

      System.gc();
   }

   /**
    * Loads the sprite set for BattleMap.cellType 1 or 2; any other type loads none. Sprite 1
    * belongs to both sets.
    */
   private void loadLevelAssets(int level) {
      if (BattleMap.cellType == 1) {
         Sprites.loadSprite(5);
         Sprites.loadSprite(1);
         Sprites.loadSprite(7);
         Sprites.loadSprite(6);
      } else if (BattleMap.cellType == 2) {
         Sprites.loadSprite(1);
         Sprites.loadSprite(8);
         Sprites.loadSprite(9);
      }

      System.gc();
   }

   /**
    * Mirrors loadLevelAssets, but chooses the set by BattleMap.prevMode instead of cellType.
    */
   private void unloadLevelAssets(int level) {
      if (BattleMap.prevMode == 1) {
         Sprites.releaseSprite(5);
         Sprites.releaseSprite(1);
         Sprites.releaseSprite(7);
         Sprites.releaseSprite(6);
      } else if (BattleMap.prevMode == 2) {
         Sprites.releaseSprite(1);
         Sprites.releaseSprite(8);
         Sprites.releaseSprite(9);
      }

      System.gc();
   }

   /**
    * Switches from the menu to a level. It shows a wait screen, stops the music and polls every 50
    * ms until the wait screen is current, then releases menu sprites 0 and 9. Level data is loaded
    * only when BattleMap.busy is false; a level in progress keeps its state and only gets its
    * sprites reloaded.
    */
   private void startGame(int level) {
      RecordStorage.setCurrent(WaitScreen.create(-1));
      RecordStorage.dispatch(26, (Object)null);

      while(!(RecordStorage.current() instanceof WaitScreen)) {
         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
         }
      }

      this.unloadAssets();
      byte current = BattleMap.selectedUnit;
      if (gameScreen == null) {
         gameScreen = new BattleMap(this);
      }

      if (!BattleMap.busy) {
         this.enterLevel(current);
      }

      this.loadLevelAssets(current);
   }

   /**
    * Per-frame hook: applies queued actions, then rebuilds the current tab's dialog once after a
    * tab change.
    */
   public final void update() {
      this.processPendingActions();
      if (needsRedraw) {
         this.showDialogForTab();
         needsRedraw = false;
      }

   }

   /**
    * Consumes BattleMap.actionFlags bits in a fixed order and clears each handled bit with its
    * complement, so -33 is ~32. Bit 32 opens a legend on tab 1 that pairs each marker sprite drawn
    * by paintMap (128 to 132) with its label.
    */
   public final void processPendingActions() {
      if ((BattleMap.actionFlags & 32) != 0) {
         if (tabIndex == 1) {
            TextItem[] items = new TextItem[7];
            items[0] = new TextItem(BattleMap.getText(14, (String[])null), 96, 2);
            items[1] = new TextItem("", 96, 2);
            items[2] = new TextItem(BattleMap.getText(31 - BattleMap.unitType[0], (String[])null), 96, 2, new int[]{129});
            items[3] = new TextItem(BattleMap.getText(122, (String[])null), 96, 2, new int[]{132});
            items[4] = new TextItem(BattleMap.getText(51, (String[])null), 96, 2, new int[]{130});
            items[5] = new TextItem(BattleMap.getText(52, (String[])null), 96, 2, new int[]{131});
            items[6] = new TextItem(BattleMap.getText(53, (String[])null), 96, 2, new int[]{128});
            RecordStorage.setCurrent(new MessageScreen(items, 96, gameScreen, Sprites.getString(3)));
         }

         // Cleared even when another tab is selected, so the request is dropped there.
         BattleMap.actionFlags &= -33;
      }

      // Bits 16 and 64 step the tab back and forward: tab 0 back becomes 3 and tab 3 forward
      // becomes 0. If both bits are set in one call, the tab ends unchanged but the dialog is
      // still rebuilt.
      if ((BattleMap.actionFlags & 16) != 0) {
         --tabIndex;
         if (tabIndex < 0) {
            tabIndex += 4;
         }

         needsRedraw = true;
         BattleMap.actionFlags &= -17;
      }

      if ((BattleMap.actionFlags & 64) != 0) {
         ++tabIndex;
         if (tabIndex > 3) {
            tabIndex -= 4;
         }

         needsRedraw = true;
         BattleMap.actionFlags &= -65;
      }

      // Bits 4 and 256 scroll the map down and up; bits 1024 and 2048 set state 4 and 1 for the
      // current level.
      if ((BattleMap.actionFlags & 4) != 0) {
         scrollMap(true);
         BattleMap.actionFlags &= -5;
      }

      if ((BattleMap.actionFlags & 256) != 0) {
         scrollMap(false);
         BattleMap.actionFlags &= -257;
      }

      if ((BattleMap.actionFlags & 1024) != 0) {
         gameScreen.changeState(BattleMap.selectedUnit, (byte)4);
         BattleMap.actionFlags &= -1025;
      }

      if ((BattleMap.actionFlags & 2048) != 0) {
         gameScreen.changeState(BattleMap.selectedUnit, (byte)1);
         BattleMap.actionFlags &= -2049;
      }

   }

   /**
    * Scrolls the map tab by 10 pixels. top is the header height, and bottom is the offset that
    * puts the map's bottom edge on the footer; when bottom is greater than top the map fits and
    * nothing moves. Otherwise down raises the offset toward top and up lowers it toward bottom. A
    * header of 16, a footer of 16 and a map 200 high give bottom -88, so the offset runs from -88
    * to 16.
    */
   public static final void scrollMap(boolean down) {
      if (tabIndex == 1) {
         short top = Sprites.spriteTable[133][3];
         int bottom;
         if ((bottom = 128 - Sprites.spriteTable[134][3] - Sprites.spriteTable[122][3]) - top > 0) {
            return;
         }

         if (down) {
            scrollOffset += 10;
            if (scrollOffset > top) {
               scrollOffset = top;
            }
         } else {
            scrollOffset -= 10;
            if (scrollOffset < bottom) {
               scrollOffset = bottom;
            }
         }

      }
   }

   /**
    * Draws the 128-pixel square view at BattleMap's origin: the fill, the map when gameScreen is
    * current, then the header and footer bands over it, and the tabs. On tab 1, when the map is
    * taller than the space, it adds arrows showing which ways the map can still move.
    */
   public final void paint(Graphics graphics) {
      graphics.setColor(10280);
      graphics.fillRect(BattleMap.originX, BattleMap.originY, 128, 128);
      if (RecordStorage.current() == gameScreen) {
         this.paintMap(graphics, tabIndex);
      }

      paintBackground(graphics);
      paintTabs(graphics, tabIndex);
      if (tabIndex == 1) {
         short top = Sprites.spriteTable[133][3];
         int bottom = 128 - Sprites.spriteTable[134][3] - Sprites.spriteTable[122][3];
         if (bottom < top) {
            paintScrollArrows(graphics, scrollOffset < top, scrollOffset > bottom);
         }
      }

   }

   public static final void paintBackground(Graphics graphics) {
      for(int x = 0; x < 128; x += Sprites.spriteTable[133][2]) {
         Sprites.drawSprite(BattleMap.originX + x, BattleMap.originY, 133, graphics);
      }

      for(int x = 0; x < 128; x += Sprites.spriteTable[134][2]) {
         Sprites.drawSprite(BattleMap.originX + x, BattleMap.originY + 128 - Sprites.spriteTable[134][3], 134, graphics);
      }

   }

   /**
    * Lays out four cells of sprite 135 centered on x 64, with left equal to 64 minus two cell
    * widths, and centers an icon in each using sprite 141's size for every icon. The selected tab
    * uses sprites 136 to 139 and the others use 140 to 143. With a cell width of 20, left is 24
    * and tab 1's icon sits at 24 + (60 - icon width) / 2.
    */
   public static final void paintTabs(Graphics graphics, int selectedTab) {
      int left = 64 - 2 * Sprites.spriteTable[135][2];

      for(int tab = 0; tab < 4; ++tab) {
         Sprites.drawSprite(BattleMap.originX + left + tab * Sprites.spriteTable[135][2], BattleMap.originY, 135, graphics);
         if (selectedTab == tab) {
            Sprites.drawSprite(BattleMap.originX + left + ((2 * tab + 1) * Sprites.spriteTable[135][2] - Sprites.spriteTable[141][2]) / 2, BattleMap.originY + (Sprites.spriteTable[135][3] - Sprites.spriteTable[141][3]) / 2 - 1, 136 + tab, graphics);
         } else {
            Sprites.drawSprite(BattleMap.originX + left + ((2 * tab + 1) * Sprites.spriteTable[135][2] - Sprites.spriteTable[141][2]) / 2, BattleMap.originY + (Sprites.spriteTable[135][3] - Sprites.spriteTable[141][3]) / 2 - 1, 140 + tab, graphics);
         }
      }

   }

   /**
    * Tab 1 draws the map and its markers; any other tab rebuilds its dialog while gameScreen is
    * current.
    */
   public final void paintMap(Graphics graphics, int tab) {
      if (tab != 1) {
         if (RecordStorage.current() == gameScreen) {
            this.showDialogForTab();
         }

      } else {
         Sprites.drawSprite(BattleMap.originX + 64, BattleMap.originY + scrollOffset, 122, graphics);

         // Markers are placed from the map's left edge, (128 - map width) / 2, and move with
         // scrollOffset. Drawn are three exits, the cursor and the alternate spot when their x is
         // 0 or more, each active entity of type 1, and the player.
         for(int i = 0; i < 3; ++i) {
            int[] position = toPixelPosition(BattleMap.exitX[i], BattleMap.exitY[i]);
            Sprites.drawSprite(BattleMap.originX + (128 - Sprites.spriteTable[122][2]) / 2 + position[0], BattleMap.originY + position[1] + scrollOffset, 128, graphics);
         }

         if (BattleMap.cursorX >= 0) {
            int[] position = toPixelPosition(BattleMap.cursorX, BattleMap.chainCount);
            Sprites.drawSprite(BattleMap.originX + (128 - Sprites.spriteTable[122][2]) / 2 + position[0], BattleMap.originY + position[1] + scrollOffset, 130, graphics);
         }

         if (BattleMap.altX >= 0) {
            int[] position = toPixelPosition(BattleMap.altX, BattleMap.altY);
            Sprites.drawSprite(BattleMap.originX + (128 - Sprites.spriteTable[122][2]) / 2 + position[0], BattleMap.originY + position[1] + scrollOffset, 131, graphics);
         }

         for(int i = 0; i < 66; ++i) {
            if (BattleMap.active[i] && BattleMap.entityType[i] == 1) {
               // Entity positions are shifted right by 8 to bring them to the same units as the
               // other positions.
               int[] position = toPixelPosition(BattleMap.objX[i] >> 8, BattleMap.objY[i] >> 8);
               Sprites.drawSprite(BattleMap.originX + (128 - Sprites.spriteTable[122][2]) / 2 + position[0], BattleMap.originY + position[1] + scrollOffset, 132, graphics);
            }
         }

         // The player is drawn only while bit 512 of blinkTick is set, so it blinks in spans of
         // 512 ticks.
         if ((BattleMap.blinkTick & 512) > 1) {
            int[] position = toPixelPosition(BattleMap.playerX, BattleMap.playerY);
            Sprites.drawSprite(BattleMap.originX + (128 - Sprites.spriteTable[122][2]) / 2 + position[0], BattleMap.originY + position[1] + scrollOffset, 129, graphics);
         }

      }
   }

   /**
    * Scales world coordinates to map pixels: x spans 800 units (50 × 16) across the map sprite's
    * width and y spans 1600 (100 × 16) down its height. For a map 96 wide, x 400 gives 400 × 96 /
    * 50 / 16 = 48. Integer division truncates at each step.
    */
   public static final int[] toPixelPosition(int x, int y) {
      int pixelX = x * Sprites.spriteTable[122][2] / 50 / 16;
      int pixelY = y * Sprites.spriteTable[122][3] / 100 / 16;
      return new int[]{pixelX, pixelY};
   }

   /**
    * Builds what tabIndex shows. Tabs 0, 2 and 3 build a non-closable, full-height MessageScreen,
    * 128 minus the header and twice the footer high, and make it current. Tab 1 builds no dialog;
    * it sets scrollOffset and makes gameScreen current if it is not already.
    */
   public final void showDialogForTab() {
      short top = Sprites.spriteTable[133][3];
      int bottom = 128 - Sprites.spriteTable[134][3] - Sprites.spriteTable[122][3];
      MessageScreen dialog = null;
      switch (tabIndex) {
         // Level text: string 120, then string 54 in demo mode, the level's description when
         // musicId is -1, or else musicId used as a string id. The status text is appended when it
         // is not empty.
         case 0:
            String text = BattleMap.getText(120, (String[])null) + "\n";
            if (BattleMap.demoMode) {
               text = text + BattleMap.getText(54, (String[])null);
            } else if (BattleMap.musicId == -1) {
               text = text + BattleMap.getText(levelTexts[BattleMap.selectedUnit], (String[])null);
            } else {
               text = text + BattleMap.getText(BattleMap.musicId, (String[])null);
            }

            if (!BattleMap.statusText.equals("")) {
               text = text + "\n\n" + BattleMap.statusText;
            }

            TextItem textItem = new TextItem(text, 96, 2);
            dialog = new MessageScreen(new TextItem[]{textItem}, 128 - top - 2 * Sprites.spriteTable[134][3], gameScreen, (String)null);
            dialog.centered = true;
            break;
         case 1:
            // Starts at the bottom of the map when the player is in its lower half (y / 16 of 100
            // or more out of 100) and the map needs scrolling; otherwise it starts at the top.
            if (BattleMap.playerY / 16 >= 100 && bottom - top <= 0) {
               scrollOffset = bottom;
            } else {
               scrollOffset = top;
            }
            break;
         case 2:
            byte extra = 0;
            byte cost;
            if (BattleMap.fastMode) {
               cost = rewards[BattleMap.unitType[0]];
               extra = extraCounts[BattleMap.unitType[0]];
            } else {
               cost = baseCosts[BattleMap.unitType[0]];
            }

            // Same stats text as screen code 14, followed by a spacer item.
            TextItem stats = new TextItem(BattleMap.getText(28, new String[]{BattleMap.getText(31 - BattleMap.unitType[0], (String[])null), langCodes[BattleMap.unitType[0]], tierCodes[BattleMap.unitType[0]] + "", tierScores[BattleMap.unitType[0]] + "", tierCosts[BattleMap.unitType[0]] + "", cost + "", extra + ""}), 96, 2);
            TextItem spacer = new TextItem("   ", 96, 2);
            dialog = new MessageScreen(new TextItem[]{stats, spacer}, 128 - top - 2 * Sprites.spriteTable[134][3], gameScreen, (String)null);
            dialog.centered = true;
            break;
         case 3:
            // Same summary as screen code 13, except that demo mode, not level 14, selects string
            // 47. Items are counted first, so the array holds the summary plus one line per held
            // slot.
            String unitName = BattleMap.getText(31 - BattleMap.unitType[0], (String[])null);
            boolean hasItems = false;

            for(int i = 0; i < BattleMap.inventory.length; ++i) {
               if (BattleMap.inventory[i] > 0) {
                  hasItems = true;
                  break;
               }
            }

            String emptyText = "";
            if (!hasItems) {
               emptyText = BattleMap.getText(50, (String[])null);
            }

            TextItem summary;
            if (!BattleMap.demoMode) {
               summary = new TextItem(BattleMap.getText(40, new String[]{BattleMap.selectedUnit + 1 + "", unitName, BattleMap.saveSeed + "", emptyText, BattleMap.getText(24 + BattleMap.saveVersion, (String[])null)}), 96, 2);
            } else {
               summary = new TextItem(BattleMap.getText(40, new String[]{BattleMap.getText(47, (String[])null) + "", unitName, BattleMap.saveSeed + "", emptyText, BattleMap.getText(24 + BattleMap.saveVersion, (String[])null)}), 96, 2);
            }

            TextItem line = null;
            int itemCount = 0;

            for(int i = 0; i < BattleMap.inventory.length; ++i) {
               if (BattleMap.inventory[i] > 0) {
                  ++itemCount;
               }
            }

            TextItem[] items = new TextItem[1 + itemCount];
            items[0] = summary;
            int next = 1;

            for(int i = 0; i < BattleMap.inventory.length; ++i) {
               if (BattleMap.inventory[i] > 0) {
                  String countText = "";
                  if (BattleMap.inventory[i] > 0) {
                     countText = " x " + BattleMap.inventory[i];
                  }

                  String itemText = BattleMap.getText(35 + i, (String[])null) + countText;
                  line = new TextItem(itemText, 96, 2, (int[])null);
                  items[next++] = line;
               }
            }

            dialog = new MessageScreen(items, 128 - top - 2 * Sprites.spriteTable[134][3], gameScreen, (String)null);
            dialog.centered = true;
      }

      if (dialog != null) {
         dialog.closable = false;
         dialog.fullHeight = true;
         RecordStorage.setCurrent(dialog);
      } else if (RecordStorage.current() != gameScreen) {
         RecordStorage.setCurrent(gameScreen);
      }

   }

   /**
    * Draws the up and down indicators at x 64, 2 pixels below the top of the footer: sprites 123
    * and 124 when active, 125 and 126 when not.
    */
   public static final void paintScrollArrows(Graphics graphics, boolean canScrollUp, boolean canScrollDown) {
      int y = 128 - Sprites.spriteTable[134][3] + 2;
      if (canScrollUp) {
         Sprites.drawSprite(BattleMap.originX + 64, BattleMap.originY + y, 123, graphics);
      } else {
         Sprites.drawSprite(BattleMap.originX + 64, BattleMap.originY + y, 125, graphics);
      }

      if (canScrollDown) {
         Sprites.drawSprite(BattleMap.originX + 64, BattleMap.originY + y, 124, graphics);
      } else {
         Sprites.drawSprite(BattleMap.originX + 64, BattleMap.originY + y, 126, graphics);
      }

   }
}
