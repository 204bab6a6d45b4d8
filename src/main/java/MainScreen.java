/*
 * Runs the app's front end: lifecycle callbacks (startup, pause, resume, quit), menu events
 * dispatched by integer codes, filling menus before they show, painting the animated title
 * backdrop, and the in-game side panel with four tabs. Startup blocks on loadLock until event
 * handlers move loadPhase past 4 (sound chosen) and then to 7 (splashes over), while loadStage
 * tells those handlers how far startup has got. Moving between menu and game shows a loading
 * Spinner, polls until it is current, then unloads and loads resource groups by id through
 * Strings. Much of the state lives in GameScreen statics (level, modes, sizes, flags), which this
 * class reads and writes throughout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainScreen
{
  /**
   * Initialises GameScreen's statics each time a MainScreen is constructed, before any other
   * member here is used.
   */
  public MainScreen()
  {
    GameScreen.initStatics();
  }

  // LOADING
  private static int          languageIndex  = -1;
  /**
   * loadStage becomes 4 once startup has loaded string groups 3 and 4, and 5 once it waits for the
   * splashes to end. loadPhase is moved by events: 4 on a known language, 5 on the sound choice, 6
   * during the splashes, 7 when they end.
   */
  private static int          loadStage      = 1, loadPhase = 1;
  /**
   * Monitor for loadStage and loadPhase, and for the wait/notify between startup and the event
   * handlers.
   */
  private static Object       loadLock       = new Object();
  /**
   * Splash step: -1 before the sequence, 0 untimed blank, 1 logo, 2 second splash; event 8 at step
   * 2 ends the sequence.
   */
  private static int          langStep       = -1;
  /**
   * Set when a pause arrives mid-transition (phase 1); resume then does nothing, and startSounds
   * posts event 10 instead of entering the game.
   */
  private        boolean      paused         = false;
  /**
   * Cleared on pause; the next event 25 only sets it back instead of changing the music, and
   * switchScreen resumes music only while it is true.
   */
  private        boolean      screenReady    = true;
  /**
   * Screen that was current when the app was paused outside a game; switchScreen restores it and
   * clears it.
   */
  private        GameCanvas   savedScreen    = null;
  /**
   * 1 while switching screens, 2 once a menu is shown, 3 while the game screen is active.
   */
  public         int          phase          = 1;
  public         boolean      hasSave        = false;
  public static  GameScreen   gameScreen     = null;
  /**
   * Menu id that switchScreen opens when there is no saved screen; set back to 0 after use.
   */
  private static byte         pendingCode    = 0;
  /**
   * Time of the previous title frame; 0 marks the first frame, which then advances the layers by 0
   * ms.
   */
  private static long         lastFrameTime;

  /**
   * The size tables below are all indexed by GameScreen.sizes[0] (0 to 2) and fill format strings
   * 28 in menu 14 and tab 2.
   */
  public static final String[] sizeLabels =
                                { "U", "S", "T" };
  public static final byte[]  sizeCodes = { 0x0B, 0x0D, 0x10 };
  public static final byte[]  sizeHeights =
                                { 33, 36, 60 };
  public static final short[] sizeWidths = {640, 800, 1100};
  /**
   * Levels that begin a story chapter; indexOfLevel maps any level to the last threshold not above
   * it, e.g. level 10 gives chapter 2.
   */
  private static final byte[] levelThresholds = 
    {0, 1, 8, 13, 14};
  /**
   * Levels after which event 20 opens menu 12; the matching index i selects strings 25+i and 31-i
   * and picture 812+i.
   */
  public static final byte[] modeIds = 
    {1, 4, 10};
  /**
   * The two particle layers of the title scene, created by initLayers from enterLoading and
   * released by leaveLoading.
   */
  private static Layer[]             layers;

  /**
   * Icon frame per item index, used for the item rows of menu 13 and for the found-item icon of
   * menu 12.
   */
  public static final int[]             iconIds = 
  {789, 791, 792, 793};

  // Track played while a menu is shown
  public static int        screenCode = 20;
  /**
   * Guards loadAllResources so the sound data is loaded at most once per MainScreen.
   */
  private boolean          resourcesLoaded = false;

  public static final byte[] defaultModes = {40, 20};
  public static final int[]         colorsA = {5078749, 7513331};
  public static final byte[]        byteSteps = {50, 75};
  public static final int[]         colorsB = {10539247, 12047592};

  public static final byte[] layoutRows =
  {3, 3, 4, 4, 44, 44, 45, 45, 88, 88};
  public static final byte[] layoutCols = 
  {33, 34, 33, 34, 47, 48, 47, 48, 31, 32};

  public static final short[] spriteIdsA = 
  {349, 350, 351, 352, 345, 346, 347, 348, 351, 348};

  public static final short[] spriteIds = 
  {778, 337, 340, 339, 334, 336, 340, 338, 
    343, 337, 342, 341, 333, 335, 344, 332};

  public static final byte[] frameMap = {6, 6, 7, 7, 8, 3};
  public static final byte[] levelFlags = 
    {3, 3, 3, 4, 4};
  public static final short[] spriteIdsB = {209, 211, 208, 210};
  public static short[] shortTable = new short[] {163,163,112,114,111,113};

  public static final byte[] percentSteps = 
      new byte[] {0, 25, 50, 75, 100};

  public static final byte[]  sizeGrid = 
    { 6, 8,    14,      2, 10,
      30,    3, 7,       11 };

  public static final byte[] gridValues = 
    { 120, 72,      51,      72, 45,
      30,       45,      30,      23 };
  
  public static final byte[] gridCounts = 
    { 15, 18,       21,           18, 18,
      18,       12,            12,           12 };

  public static final short[] costs = 
    { 0, 0, 0, 1000, 5000,
      6000,         1000,         2000,         4000 };

  public static final short[]  rewards = 
    { 0, 0, 0, 1500, 10000,
      18000,        2000,         6000,         10000 };

  public static final byte[] tileIndices = 
  {0, 1, 2, 3, 4, 5, 6, 7, 8, 
   3, 4, 5, 6, 7, 8};

  public static final short[] tileIdsB = 
  {82, 83, 84, 85, 86, 86};

  public static final short[] stepOffsets = 
  {0, 10, 40, 80, 120};

  public static final short[] weights = 
  {10, 30, 40, 40, 2};

  public static final short[] glyphIds = 
  {
    192, 193, 194, 195, 196, 197, 198, 199,
    200, 201, 202, 203, 204, 205, 206, 207
  };

  /**
   * stepModes, stepCosts and stepRewards are indexed by sizes[0]; variantMode shows a reward and
   * its mode, otherwise a cost with mode 0.
   */
  public static final byte[] stepModes = 
  {0, 1, 3};

  public static final byte[] stepCosts = 
  {6, 9, 12};

  public static final byte[] stepRewards = 
  {4, 6, 8};

  public static final int[] timeLimits = 
  {60 * 1000, 120 * 1000, 180 * 1000, 240 * 1000};

  public static final int[] scoreLimits =  
  {20 * 1000, 40 * 1000, 60 * 1000, 80 * 1000};
  
  public static final short[] levelIdsA = 
  {232, 233, 234, 235, 236};
  public static final short[] levelIdsB = 
    {67, 69, 70, 73, 76, 77, 80};

  public static final byte[] tileOrder = 
    {29,30,31,32,33,35,36,34,41,38,
     39,40,37,43,42, 44};

  /**
   * Mission-text string id per level, used when no missionText is set; the entry at index 14 is
   * -1.
   */
  public static final short[] iconRemap = 
    {67, 68, 69, 71, 72, 70, 77, 74, 75, 76, 73, 79,
       78, 80, -1};

  /**
   * Resource groups that loadAllResources loads, passes to SoundPlayer as byte arrays with the
   * same id, then unloads; negative ids would be skipped.
   */
  public static final short[] resourceIds =
    {20, 21, 22, 23, 24, 25, 26, 27};

  // PAINTING

  public static       int[]          frameIds = 
  {
    836, 835, 835, 835, 835, 835, 834, 833, 832,
    831, 830, 829, 828, 827, 826, 825, 824 };

  /**
   * Emitter position: a quarter of the screen width. barHeight, five eighths of the height (100 on
   * a 160-pixel screen), is the horizon where the ground row is drawn and the reflection begins.
   * Both are computed once, when the class is initialised.
   */
  public static       int            originX = 
    GameCanvas.screenWidth >> 2;
  public static final int            barHeight = 
    5 * GameCanvas.screenHeight >> 3;
  /**
   * Age units per animation frame for each layer; drawTitleScene divides a particle's age by this,
   * so an age of 2600 on layer 0 shows frameIds[5].
   */
  public static       int[]          maxValues = 
    {500, 600};
  /**
   * offsets, trackWidths and trackCounts go unchanged into Layer.emit for layers 0 and 1;
   * trackSizes is the capacity given to each Layer.
   */
  private static       int[]          offsets = {1, 1};
  private static       int[]          trackSizes =  
    {70, 70};
  private static       int[]          trackCounts = {40, 40};
  private static       int[]          trackWidths = 
    {7, 10};
  /**
   * Screen-sized title image with two spare rows; paintBackground draws it one row above the top
   * so that the extra rows cover the clip's overhang.
   */
  public static       Image          backBuffer;

  /**
   * Milliseconds each layer has gathered towards its next emission at 500 ms.
   */
  private static       int[]              accumulators   = new int[2];
  /**
   * 64 ripple offsets; every lookup masks its index with 0x3f, so the table wraps round.
   */
  public static       int[]          waveTable = 
          {16,14,12,10,8,7,6,5,4,3,2,
          1,0,         -1,-2,-3,-4,-5,
      -6,-6,-7,-7,-8,-8,-9,-9,-10,-10,-11,-11,-12,-12,-13,
          -13,-13,-14,-14,-15,-15,-15,-16,-16,-16,-15,-15,-14,-14,-13,
      -12,-11,-10,-9,-8,-7,-6,-5,-4,
          -3,-2,-1,0,2,6,10 };
  /**
   * Height of the strip drawn per pass of the wave loop; it grows as 1 + (row >> waveShift), so
   * strips lower down are taller and fewer are drawn.
   */
  public static int      stepSize = 1;
  /**
   * Holds the start time of a wave pass, then that pass's duration, which tunes waveShift or
   * waveWidth.
   */
  public static long     transitionStart           = 0;
  public static int  waveWidth = 8;
  public static int  waveShift = 5;
  /**
   * 0 copies full-width rows; 1 copies waveWidth-wide columns. The switch to 1 happens once
   * waveShift reaches 8.
   */
  public static int      waveMode = 0x0;
  /**
   * Once 1, wave mode 0 no longer clears the image before copying rows.
   */
  public static int      waveDone = 0x0;
  /**
   * Selected panel tab 0 to 3; it starts on tab 1, the map.
   */
  public static byte     tabIndex = 0x1;
  /**
   * Set by a tab change in handleInput; update then rebuilds the panel through showTab once and
   * clears it.
   */
  public static boolean  tabDirty = false;
  /**
   * Vertical map offset, kept between bottom and top by scrollMap.
   */
  public static int           scrollOffset = 0x0;

  /**
   * With selected == -1 (no stored language) the title and OK text are fixed English, because no
   * language strings are loaded yet; otherwise localised titles and a second command are used.
   */
  private ListMenu buildLanguageMenu(int selected)
  {
    ListMenu ream;
    (ream = new ListMenu((selected == -1) ? 
      "Language" : Strings.get(9), -1)).addCommand(0, (selected == -1) ?
      "OK" : Strings.get(0), 4, -1);
    if(selected >= 0)
        ream.addCommand(1, Strings.get(2), 1, 1);
    String[] languages = Strings.languages();
    String locale;
    // Only the first two letters of the device locale are compared with each entry's locale part.
    if((locale = System.getProperty("microedition.locale")) != null)
        locale = locale.substring(0, 2);
    for(int index = 0; index < languages.length; index++)
    {
        // Entries are "name;locale"
        int split;
        // An entry without ';' is shown whole and can never be picked from the locale, since split
        // then equals its length.
        if((split = languages[index].indexOf(59)) == -1)
            split = languages[index].length();
        ream.addItem(new TextItem(languages[index].substring(0, split), 
          ream.width, 3), -1);
        // Assigning selected inside select makes selected no longer -1, so only the first entry
        // matching the locale is chosen; a given index always wins.
        if(index == selected || (split < languages[index].length() && selected == -1 && 
          locale != null && languages[index].substring(split + 1).startsWith(locale)))
          ream.select(selected = index);
    }
    return ream;
  }

  public final void onLifecycle(int state)
  {
    switch(state)
    {
      case 1: // startup
        // Sound stays off until the player answers the sound question (events 6 and 7).
        SoundPlayer.setEnabled(false);
        try
        {
          // Any failure, such as a missing record, leaves -1 and so opens the language menu.
          languageIndex = ScreenManager.loadRecord("lang")[0];
        }
        catch(Exception ex){languageIndex = -1;}
        ScreenManager.postEvent(languageIndex == -1 ? 3 : 5, this);
        Strings.load(3);
        Strings.load(4);
        // If the sound choice came before groups 3 and 4 were loaded, the splash sequence is
        // waiting at its untimed step 0 with loadPhase 5, so event 8 is posted here to move it on.
        synchronized(loadLock)
        {
          loadStage = 4;
          if(loadPhase == 5)
            ScreenManager.postEvent(8, this);
        }
        Strings.load(2);
        ListMenu.setListener(this);
        ListMenu.topFrame = 223;
        ListMenu.bottomFrame = 224;
        checkSaveRecord();
        // Loads the title resources and builds the back buffer and layers while the first menus
        // show.
        enterLoading();
        // Waits until event 6 or 7 sets loadPhase 5 and notifies; the loop checks again after
        // every wakeup.
        synchronized(loadLock)
        {
          while(loadPhase <= 4)
            try{ loadLock.wait();} catch(InterruptedException ex) { }
        }
        // Sound data is loaded only if sound was turned on; event 2 loads it later if it is turned
        // on in settings.
        if(SoundPlayer.isEnabled())
          loadAllResources();
        synchronized(loadLock)
        {
          // Stage 5 tells case 8 to notify, and case 5 to return to menu 1 on later language
          // changes. If the splashes already set phase 7, the loop below does not wait.
          loadStage = 5;
          while(loadPhase < 7)
            try{ loadLock.wait();} catch(InterruptedException ex) { }
          // savedScreen is null here, so this opens menu pendingCode (0) and sets phase 2.
          switchScreen();
          // Polls every 50 ms, still holding loadLock, until a ListMenu is current, then drops the
          // startup-only groups 3 and 4.
          while(
            !(ScreenManager.currentScreen() instanceof ListMenu) )
            try{Thread.sleep(50);}catch(InterruptedException ex) { }
          Strings.unload(3);
          Strings.unload(4);
        }
        return;

      case 2: // pausing
        // Close the active screen when the app is swapped out
        screenReady = false;
        // Mid-transition nothing is saved; paused makes resume a no-op and makes startSounds
        // divert to event 10.
        if(phase == 1)
        { paused = true; return; } // nothing to close mid-transition
        paused = false;
        // A game in progress is suspended, and resume then posts event 10 rather than restoring a
        // screen.
        if(phase == 3)
        { GameScreen.suspend(); savedScreen = null; }
        else
        {
            savedScreen = ScreenManager.currentScreen();
        }
        // The current screen is removed and music stopped until resume.
        ScreenManager.setScreen((GameCanvas) null);
        SoundPlayer.stop();
        return;

      case 3: // resuming
        // Refresh the active screen when the person returns to the game
        if(paused) return;
        // Resuming from the game goes through event 10; any other screen is restored by
        // switchScreen.
        if(phase == 3)
        { ScreenManager.postEvent(10, this); return; }
        switchScreen();
        return;

      case 4: // quitting
        SoundPlayer.stop();
        break;

      default:
        break;
    }
  }

  public final void onEvent(int event, final Object sender)
  {
    // ream is non-null only for ListMenu senders; cases 2, 4 and 12 read it, so they need a
    // ListMenu sender.
    ListMenu ream = null;
    if(sender instanceof ListMenu)
      ream = (ListMenu) sender;
    switch(event)
    {
      case 2: // sound setting chosen
        // Value 1 of the chosen row means on.
        SoundPlayer.setEnabled(ream.getValue(ream.selectedIndex) == 1);
        if(SoundPlayer.isEnabled())
        {
          // The spinner covers loadAllResources; currentSong is forced to -1 so that the event 25
          // posted after it sees a change and starts track 20.
          ScreenManager.setScreen(Spinner.loading(-1));
          loadAllResources();
          screenCode = 20;
          GameScreen.currentSong = -1;
          ScreenManager.postEvent(25, null);
          ScreenManager.setScreen(ream);
        }
        else ScreenManager.postEvent(26, null);
        return;

      case 3: // language menu
        ScreenManager.setScreen(buildLanguageMenu(languageIndex));
        return;

      case 4: // language chosen
        languageIndex = ream.selectedIndex;
        try
        {
          // The choice is stored as one byte in "lang"; a failed write is ignored and the choice
          // holds only for this run.
          ScreenManager.saveRecord(new byte[] {(byte) languageIndex}, "lang");
        }
        catch(Exception ex) { }
        // fall through
      case 5: // language known
        ScreenManager.setScreen(Spinner.loading(-1));
        // Language string group 0 is reloaded for the new language.
        Strings.setLanguage(languageIndex);
        Strings.unload(0);
        Strings.load(0);
        // After startup (stage 5) a language change returns to menu 1.
        if(loadStage == 5)
        {
          ScreenManager.setScreen(ListMenu.create(1)); 
          return;
        }
        // During startup this is the language step; loadPhase stays at 4, below the sound choice
        // that startup waits for.
        synchronized(loadLock)
        {
          loadPhase = 3;
          loadPhase = 4;
          ScreenManager.setScreen(ListMenu.create(2));
        }
        return;

      case 6: // sound on
      case 7: // sound off
        synchronized(loadLock)
        {
            // The sound answer lets startup continue past its first wait. langStep becomes 0 if
            // startup already reached stage 4, else -1, and case 8 below turns that into step 1
            // (logo) or step 0 (untimed blank).
            SoundPlayer.setEnabled((event == 6));
            loadPhase = 5;
            loadLock.notify();
            langStep = (loadStage == 4) ? 0 : -1;
        }
        // fall through
      case 8: // next splash screen
        if(langStep < 2)
        {
            // The untimed step 0 keeps phase 5, so startup's check posts the event 8 that ends it.
            if(langStep > -1)
                loadPhase = 6;
            langStep++;
            int[] frames = {-1, 226, 227};
            int[] colors = {0xFFFFFF, 0xFFFFFF, 0};
            int[] delays = {0, 2500, 3000};
            Spinner splash;
            if(langStep == 1)
                splash = Spinner.logo(frames[langStep],
                  colors[langStep]);
            else splash = Spinner.splash(frames[langStep],
                  colors[langStep]);
            // Steps 1 and 2 post event 8 themselves after 2500 and 3000 ms.
            if(langStep > 0)
            {
                splash.doneEvent = 8;
                splash.autoAdvance = true;
                splash.setDuration(delays[langStep]);
            }
            ScreenManager.setScreen(splash); return;
        }
        // Past the last step: the spinner still showing is detached from event 8 so that it cannot
        // post it again.
        if(ScreenManager.currentScreen() instanceof Spinner)
            ((Spinner) ScreenManager.currentScreen()).doneEvent = -1;
        synchronized(loadLock)
        {
            // Phase 7 ends startup's second wait; notify is only needed if startup is already
            // waiting at stage 5.
            loadPhase = 7;
            if(loadStage == 5)
                loadLock.notify();
        }
        return;

      case 9:
        ScreenManager.quit(); 
        return;

      case 23:
      case 24: // new game with the chosen mode
        if(event == 23) GameScreen.variantMode = false;
        else GameScreen.variantMode = true;
        // fall through
      case 21: // new game
        // A new game clears progress and the save, queues menu 6 for after the reload and asks for
        // track 21.
        GameScreen.resetProgress();
        deleteSave();
        pendingCode = 6;
        GameScreen.requestedSong = 21;
        // fall through
      case 11:
        // Only a real event 11 picks the menu to show: 10 for the ending, or 11 for results, which
        // wins if both flags are set.
        if(event == 11)
        {
            if(GameScreen.showEnding) pendingCode = 10;
            if(GameScreen.showResults) pendingCode = 11;
        }
        // fall through
      case 10: // back to the menu
        this.phase = 1;
        ScreenManager.setScreen(Spinner.loading(-1));
        // Polls every 50 ms until the spinner is current before resources are swapped.
        while(
         !(ScreenManager.currentScreen() instanceof Spinner) )
         try{Thread.sleep(50);}catch(InterruptedException ex) { }
        // Event 21 comes from the menus and releases the title resources; the other events come
        // from the game and unload its resource set.
        if(event == 21)
            leaveLoading();
        else stopSounds(GameScreen.level);
        // Title resources are reloaded for the current level, then menu pendingCode opens.
        enterLoading();
        switchScreen();
        return;

      case 27: // continue
        // Without a game in progress, continuing opens menu 6 instead.
        if(!GameScreen.inProgress)
        { ScreenManager.setScreen(ListMenu.create(6));
        return; }
        // fall through
      case 12: // level chosen
      case 14:
        this.phase = 1;
        byte chosen;
        // A level picked from a list starts fresh, clearing the in-progress and save flags; events
        // 14 and 27 keep the current level.
        if(event == 12)
        {
            GameScreen.inProgress = false;
            hasSave = false;
            chosen = (byte) ream.selectedIndex;
        }
        else chosen = GameScreen.level;
        // resourceSet 3 or 4 takes the value of loadedResourceSet, while loadedResourceSet itself
        // keeps its value, before loadGameResources runs.
        if(GameScreen.resourceSet == 4 || 
          GameScreen.resourceSet == 3)
        { byte loaded; 
          loaded  = GameScreen.loadedResourceSet;
          GameScreen.resourceSet = GameScreen.loadedResourceSet;
          GameScreen.loadedResourceSet = loaded; }
        // enterGame loads the level and its resources; startSounds then shows the game screen.
        enterGame(chosen);
        startSounds(chosen);
        return;

      case 15:
        this.phase = 1;
        // Phase is 1 only while the spinner and menu 3 are set, then 2.
        ScreenManager.setScreen(Spinner.loading(-1));
        ScreenManager.setScreen(ListMenu.create(3));
        this.phase = 2;
        return;

      case 16:
        this.phase = 1;
        ScreenManager.setScreen(Spinner.loading(-1));
        // Stops the music and, once the spinner shows, unloads the game resource set; phase stays
        // 1.
        SoundPlayer.stop();
        while(
         !(ScreenManager.currentScreen() instanceof Spinner) )
         try{Thread.sleep(50);}catch(InterruptedException ex){}
        stopSounds(GameScreen.level);
        return;

      case 17:
      case 18:
        if(event == 18) GameScreen.specialMode = true;
        else GameScreen.specialMode = false;
        ScreenManager.setScreen(ListMenu.create(16));
        return;

      case 20:
        // In normal mode, finishing a level listed in modeIds opens menu 12 with track 22; the ""
        // sender plays the track with 1 instead of -1.
        if(!GameScreen.specialMode)
        {
          for(int index = 0; index < modeIds.length; index++)
            if(GameScreen.level == modeIds[index])
            { 
              ScreenManager.setScreen(ListMenu.create(12));
              screenCode = 22;
              ScreenManager.postEvent(25, "");
              return; }
        }
        // A found item also opens menu 12; otherwise control falls through to the story choice.
        if(GameScreen.foundItem >= 0)
        {
          ScreenManager.setScreen(ListMenu.create(12));
          screenCode = 22;
          ScreenManager.postEvent(25, "");
          return;
        }
        // fall through
      case 19: // story for the current level
        // Level 14 is tested before the thresholds, so it opens menu 7 although 14 is also a
        // threshold. A threshold level such as 8 opens menu 6, and any other level, such as 9,
        // opens menu 9.
        for(int index = 0; index < levelThresholds.length; index++)
        {
            if(GameScreen.level == 14)
            { ScreenManager.setScreen(ListMenu.create(7));
            return; }
            if(GameScreen.level == levelThresholds[index])
            { ScreenManager.setScreen(ListMenu.create(6));
            return; }
        }
        ScreenManager.setScreen(ListMenu.create(9));
        return;

      case 22:
        ScreenManager.setScreen(ListMenu.create(5));
        return;

      case 25: // SONG_SELECTED
        // The first event 25 after a pause only re-arms screenReady.
        if(!screenReady)
        { screenReady = true; return; }
        // Outside menus and spinners the game's requestedSong decides; -1 posts event 26 to stop.
        if(!(ScreenManager.currentScreen() instanceof ListMenu) &&
          !(ScreenManager.currentScreen() instanceof Spinner))
        {
          // In game the game screen picks the track
          if(GameScreen.requestedSong != GameScreen.currentSong)
          {
            if(GameScreen.requestedSong == -1)
                ScreenManager.postEvent(26, null);
            SoundPlayer.stop();
            GameScreen.currentSong = GameScreen.requestedSong;
            SoundPlayer.play(GameScreen.requestedSong, -1);
          }
          return;
        }
        // On menus screenCode decides; -1 stops the music, and an unchanged track is left playing.
        if(screenCode == -1)
            ScreenManager.postEvent(26, null);
        if(screenCode != GameScreen.currentSong)
        {
          SoundPlayer.stop();
          GameScreen.currentSong = (short) (byte) screenCode;
          // A null sender passes -1 to SoundPlayer.play, any other sender passes 1.
          if(sender != null)
              SoundPlayer.play(screenCode, 1);
          else SoundPlayer.play(screenCode, -1);
        }
        return;

      case 26: // SONG_DONE
        SoundPlayer.stop();
        // On a menu, clearing screenCode and currentSong makes the next selection restart the
        // music; elsewhere the game's requested track is cleared.
        if(ScreenManager.currentScreen() instanceof ListMenu)
        { screenCode = -1; GameScreen.currentSong = -1; return; }
        GameScreen.requestedSong = -1;
        GameScreen.currentSong = -1;
        return;

      case 28:
        return;

      default:
        return;
    }
  }

  public final void fillMenuItems(ListMenu ream, int menuId)
  {
    // ream.width is the item width for every TextItem added below.
    int layer = ream.width;
    if(menuId == 0) // title
    {
      // Without a save the first item of the title menu is removed, so item 0 is selected after
      // it.
      if(!hasSave) ream.removeItem(0);
      screenCode = 20;
      ScreenManager.postEvent(25, null);
      ream.select(0);
    }

    if(menuId == 9)
    {
      screenCode = 24;
      ScreenManager.postEvent(25, null);
    }

    if(menuId == 1) // settings
    {
      // The sound switch mirrors the current setting; the added language row carries 3, the event
      // code that opens the language menu.
      ream.setValue(0, SoundPlayer.isEnabled() ? 
        1 : 0);
      ream.addItem(new TextItem(Strings.get(9),
        ream.width, 3), 3);
    }

    // Menu 15 disables its first entry past level 13.
    if(menuId == 15 && GameScreen.level > 13)
    {
      ream.setEnabled(0, false);
    }

    if(menuId == 10)
    {
      screenCode = 27;
      ScreenManager.postEvent(25, "");
    }
    if(menuId == 11)
    {
        screenCode = 23;
        ScreenManager.postEvent(25, "");
    }

    if(menuId == 4)
      ream.setText(0, Strings.format(21, 
        new String[] {"v1.47"}));

    if(menuId == 3)
    {
      String text = Strings.format(
        33, new String[] 
        { Strings.get(189) }) + '\n' + '\n' + 
        Strings.get(191) + ' ' + 
      Strings.get(193);
      ream.append(new TextItem(text, layer, 2));
    }

    if(menuId == 16)
    {
        ream.append(new TextItem(Strings.get(GameScreen.specialMode ? 54 : 
          iconRemap[GameScreen.level]), layer, 2));
    }

    if(menuId == 6 || menuId == 8 ||
      menuId == 7) // stories
    {
        // Stories use the chapter of the level: level 13 gives chapter 3, picture 818 and string
        // 64.
        int story = indexOfLevel(GameScreen.level);
        ream.append(new TextItem("",
           layer, 2, new int[] 
          { 815 + story }));
        ream.append(new TextItem(Strings.get(61 + story), layer, 2));
        screenCode = 21;
        ScreenManager.postEvent(25, "");
    }

    if(menuId == 13)
    {
      // Picture 811+rank tops the summary; format 40 gets the level number (string 47 from level
      // 14 on), size name, score, the no-items note when every count is zero, and the rank name.
      ream.append(new TextItem("", layer,
        2, new int[] 
        { 811 + GameScreen.rank }));
      String sizeName = Strings.get(31 - 
        GameScreen.sizes[0]);
      boolean anyItems = false;
      for(int index = 0; index < GameScreen.itemCounts.length; index++)
        if(GameScreen.itemCounts[index] > 0)
        { anyItems = true; break; }
      String noItems = "";
      if(!anyItems)
        noItems = Strings.get(50);
      TextItem to; if(GameScreen.level < 14)
        to = new TextItem(Strings.format(40, 
          new String[]{(GameScreen.level + 1) + "", 
          sizeName, GameScreen.score + "", noItems, 
          Strings.get(24 + GameScreen.rank)}), layer, 2);
      else to = new TextItem(Strings.format(40,
        new String[]{(Strings.get(47)) + "", 
        sizeName, GameScreen.score + "", noItems, 
        Strings.get(24 + GameScreen.rank)}), layer, 2);
      ream.append(to);

      // One row per item with a count above zero, showing " x n" beside its icon.
      for(int index = 0; index < GameScreen.itemCounts.length; index++)
      {
        if(GameScreen.itemCounts[index] > 0)
        {
          String count = "";
          if(GameScreen.itemCounts[index] > 0)
            count = " x " + GameScreen.itemCounts[index];
          ream.append(new TextItem(count, layer, 
          2, new int[] {iconIds[index]}));
        }
      }
    }

    if(menuId == 14)
    {
      int amount;
      int mode = 0;
      // Example: sizes[0] = 1 without variantMode gives label "S", code 13, width 800, height 36,
      // amount 9 and mode 0.
      if(GameScreen.variantMode)
      { amount = stepRewards[GameScreen.sizes[0]]; mode = stepModes[GameScreen.sizes[0]]; }
      else
      { amount = stepCosts[GameScreen.sizes[0]]; }
      ream.append(new TextItem(Strings.format(28, new String[] 
      {Strings.get(31 - GameScreen.sizes[0]),
        sizeLabels[GameScreen.sizes[0]],
       sizeCodes[GameScreen.sizes[0]] + "",
       sizeWidths[GameScreen.sizes[0]] + "",
       sizeHeights[GameScreen.sizes[0]] + "",
       amount + "", mode + ""
      }), layer, 2));
    }

    if(menuId == 11) // results
    {
      TextItem picture = new TextItem("", layer,
        2, new int[] {820});
      String stats = Strings.format(39, new String[]{GameScreen.firstStat + "",
         GameScreen.secondStat + "", GameScreen.thirdStat + "", GameScreen.score + ""});
      TextItem statsItem = new TextItem(stats, layer, 2);
      ream.append(picture);
      ream.append(statsItem);
      ream.addFooter(Strings.format(88, new String[] {""}), -1);
    }

    if(menuId == 10)
    {
      ream.append(
        new TextItem("", layer, 2,
        new int[] {821}));
      ream.addFooter(Strings.get(89), -1);
    }

    if(menuId == 12)
    {
      // Example: level 4 matches modeIds index 1, giving strings 26 and 30 and picture 813.
      String text;
      if(!GameScreen.specialMode)
        for(int index = 0; index < modeIds.length; index++)
        {
          if(GameScreen.level == modeIds[index])
          {
            text = Strings.format(32, new String[]{
              Strings.get(25 + index),
              Strings.get(31 - index)});
            ream.append(new TextItem(text, layer, 2));
            ream.append(new TextItem("", layer,
              2, new int[] {812 + index}));
          }
        }
      if(GameScreen.foundItem >= 0)
      {
        text = Strings.format(34, new String[]
          {Strings.get(35 + GameScreen.foundItem)});
        ream.append(new TextItem(text, layer, 2));
        ream.append(new TextItem("", layer,
          2, new int[] {iconIds[GameScreen.foundItem]}));
      }
    }

    if(menuId == 5)
    {
      ream.append(new TextItem(Strings.get(57), layer, 2));
      // These two rows carry codes 23 and 24, the events that start a new game without or with
      // variantMode.
      ream.addItem(new TextItem(Strings.get(55), layer, 2), 23);
      ream.addItem(new TextItem(Strings.get(56), layer, 2), 24);
      ream.addCommand(0, Strings.get(3), 0, -1);
    }
  }

  public final void paintBackground(Graphics graphics, int mode)
  {
    Graphics target;
    // Mode 0 draws into backBuffer and blits it; every other mode draws straight onto the given
    // Graphics.
    if(mode == 0)
      target = backBuffer.getGraphics();
    else
      target = graphics;
    // Modes 9 and 15 draw frame 823 at the centre of the 128x160 panel; modes 2 and -1 draw no
    // backdrop; other modes tile frame 822 over the screen.
    if(mode != 9 && mode != 15)
    {
      if(mode != 2 && mode != -1)
      {
        for(int x = 0; x < GameCanvas.screenWidth; x += Strings.frameSize(822, 2))
          for(int y = 0; y < GameCanvas.screenHeight; y += Strings.frameSize(822, 3))
            Strings.drawFrame(x, y, 822, target);
      }
    }
    else
      Strings.drawFrame(GameScreen.viewX + 64, GameScreen.viewY + 80, 823, target);
    if(mode == 0)
    {
      int elapsed = 0;
      // Elapsed time is capped at 500 ms so that a stall cannot jump the particles; the first
      // frame uses 0.
      if(lastFrameTime != 0L)
      {
        if((elapsed = (int) (System.currentTimeMillis() - lastFrameTime)) > 500)
          elapsed = 500;
        lastFrameTime = System.currentTimeMillis();
      }
      else
        lastFrameTime = System.currentTimeMillis();
      updateLayers(elapsed);
      drawTitleScene(target);
    }
    else
      lastFrameTime = 0L;
    if(mode == 0)
    {
      // The clip reaches one row above and below the screen so that the buffer, two rows taller
      // and drawn at y -1 with anchor TOP|LEFT, fills it.
      graphics.setClip(0, -1, GameCanvas.screenWidth, GameCanvas.screenHeight + 2);
      graphics.drawImage(backBuffer, 0, -1, 20);
    }
  }

  private void loadAllResources()
  {
    // Three passes over resourceIds: load every group, hand its bytes to SoundPlayer, then unload
    // the group.
    if(resourcesLoaded) return;
    resourcesLoaded = true;
    for(int index = 0; index < resourceIds.length; index++)
      if(resourceIds[index] > -1)
        Strings.load(resourceIds[index]);
    for(int index = 0; index < resourceIds.length; index++)
      if(resourceIds[index] > -1)
        SoundPlayer.loadSound((byte[]) Strings.getResource(resourceIds[index]), resourceIds[index]);
    for(int index = 0; index < resourceIds.length; index++)
      if(resourceIds[index] > -1)
        Strings.unload(resourceIds[index]);
  }

  private void checkSaveRecord()
  {
    // Level 0 is set first so that progress starts from a known level in both branches.
    GameScreen.level = 0;
    RecordStore store = null;
    hasSave = false;
    try
    {
      // The store is opened without creating it, so success means a save exists; any failure
      // leaves hasSave false.
      if((store = RecordStore.openRecordStore("game", false)) != null)
        hasSave = true;
    }
    catch(Exception ex) { }
    finally
    {
      // Closing a store that never opened fails on null and is ignored.
      try { store.closeRecordStore(); } catch(Exception ex) { }
    }
    if(hasSave)
    {
      GameScreen.loadProgress();
      return;
    }
    GameScreen.resetProgress();
  }

  public final void deleteSave()
  {
    try
    {
      // Failures, such as a missing record, are ignored.
      ScreenManager.deleteRecord("game");
    }
    catch(Exception ex) { }
  }

  private void switchScreen()
  {
    // Music resumes only when returning to a saved screen, after the swallowed event 25, and only
    // for tracks 20 and 24.
    if(screenReady && savedScreen != null && GameScreen.currentSong > 0 &&
      (GameScreen.currentSong == 20 || GameScreen.currentSong == 24))
      SoundPlayer.play(GameScreen.currentSong, -1);
    // Without a saved screen the queued menu pendingCode opens and the queue goes back to 0.
    if(savedScreen == null)
    {
      ScreenManager.setScreen(ListMenu.create(pendingCode));
      pendingCode = 0;
    }
    else
    {
      ScreenManager.setScreen(savedScreen);
      savedScreen = null;
      screenReady = true;
    }
    phase = 2;
    paused = false;
  }

  private void startSounds(int level)
  {
    // A pause during the transition diverts to event 10 instead of entering the game.
    if(paused)
    {
      ScreenManager.postEvent(10, this);
      return;
    }
    if(!hasSave)
      hasSave = true;
    // A fresh game resets the level; a continued one keeps its state, and both are prepared before
    // being shown.
    if(!GameScreen.inProgress)
      gameScreen.resetLevel();
    gameScreen.prepare();
    ScreenManager.setScreen(gameScreen);
    phase = 3;
  }

  private void enterLoading()
  {
    Strings.load(18);
    // Groups 11 to 15 hold one per chapter: level 13 loads group 14.
    Strings.load(11 + indexOfLevel(GameScreen.level));
    Strings.load(10);
    Strings.load(16);
    Strings.load(17);
    Strings.load(19);
    // The back buffer is rebuilt on every entry, and the layers are reset with it.
    backBuffer = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight + 2);
    initLayers();
    System.gc();
  }

  private void leaveLoading()
  {
    // Unloads the groups enterLoading loaded except group 18, which stays loaded.
    Strings.unload(11 + indexOfLevel(GameScreen.level));
    Strings.unload(10);
    Strings.unload(16);
    Strings.unload(17);
    Strings.unload(19);
    backBuffer = null;
    layers = null;
    System.gc();
  }

  private int indexOfLevel(int level)
  {
    // Returns the index of an equal threshold, or the one before the first larger threshold;
    // levels above 14 fall out of the loop and return 0.
    for(int index = 0; index < levelThresholds.length; index++)
    {
      if(level == levelThresholds[index])
        return index;
      if(level < levelThresholds[index])
        return index - 1;
    }
    return 0;
  }

  private void loadLevel(int level)
  {
    gameScreen.setupLevel(level);
    // Sprite set 0 is loaded in special mode or after level 0. A normal level 0 with variantMode
    // adds set 1, other normal levels add set level+2, so level 3 loads sets 0 and 5.
    if(GameScreen.specialMode || level > 0)
      GameScreen.loadSprites(0);
    if(!GameScreen.specialMode)
    {
      if(level == 0 && GameScreen.variantMode)
        GameScreen.loadSprites(level + 1);
      else
        GameScreen.loadSprites(level + 2);
    }
    System.gc();
  }

  private void loadGameResources(int level)
  {
    // resourceSet 1 and 2 each load their own groups; any other value loads nothing.
    if(GameScreen.resourceSet == 1)
    {
      Strings.load(6);
      Strings.load(1);
      Strings.load(5);
      Strings.load(8);
      Strings.load(7);
    }
    else if(GameScreen.resourceSet == 2)
    {
      Strings.load(1);
      Strings.load(9);
      Strings.load(10);
    }
    System.gc();
  }

  private void stopSounds(int level)
  {
    // Unloads by loadedResourceSet, the same groups loadGameResources loads for sets 1 and 2.
    if(GameScreen.loadedResourceSet == 1)
    {
      Strings.unload(6);
      Strings.unload(1);
      Strings.unload(5);
      Strings.unload(7);
      Strings.unload(8);
    }
    else if(GameScreen.loadedResourceSet == 2)
    {
      Strings.unload(1);
      Strings.unload(9);
      Strings.unload(10);
    }
    System.gc();
  }

  private void enterGame(int chosen)
  {
    // Music is stopped and the spinner must be current before the title resources are released.
    ScreenManager.setScreen(Spinner.loading(-1));
    ScreenManager.postEvent(26, null);
    while(
     !(ScreenManager.currentScreen() instanceof Spinner) )
     try{Thread.sleep(50);}catch(InterruptedException ex){}
    leaveLoading();
    byte level = GameScreen.level = (byte) chosen;
    // The GameScreen is created lazily on the first game and then reused.
    if(gameScreen == null)
      gameScreen = new GameScreen(this);
    // A continued game keeps its level data and only reloads its resource set.
    if(!GameScreen.inProgress)
      loadLevel(level);
    loadGameResources(level);
  }

  private static void updateLayers(int elapsed)
  {
    for(int index = 0; index < 2; index++)
    {
      // Every 500 gathered milliseconds emits at the horizon, at originX+7 for layer 0 and
      // originX-10 for layer 1. The remainder is kept (480 + 40 leaves 20), and with the 500 ms
      // cap a layer emits at most once per call.
      layers[index].update(elapsed);
      accumulators[index] += elapsed;
      if(accumulators[index] > 500)
      {
        layers[index].emit(offsets[index], originX + 7 - index * 17, barHeight,
          trackWidths[index], 2, 170, trackCounts[index], maxValues[index] * 16, 0);
        accumulators[index] -= 500;
      }
    }
  }

  // Indices of the first count values, ordered by ascending value
  private static int[] sortedIndices(int[] values, int count)
  {
    // Exchange sort of an index array; values {30, 10, 20} give order {1, 2, 0}. A null array or a
    // count of 0 gives null.
    if(values != null && count > 0)
    {
      int[] order = new int[count];
      for(int index = 0; index < count; index++)
        order[index] = index;
      for(int first = 0; first < count; first++)
      {
        for(int second = first + 1; second < count; second++)
        {
          if(values[order[first]] > values[order[second]])
          {
            int swap = order[first];
            order[first] = order[second];
            order[second] = swap;
          }
        }
      }
      return order;
    }
    return null;
  }

  private static void drawTitleScene(Graphics graphics)
  {
    // The scene is black with a row of frame 839 tiled along the horizon; the clip then limits
    // particles to above it.
    graphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    graphics.setColor(0);
    graphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    int step = Strings.frameSize(839, 2);
    for(int x = 0; x < backBuffer.getWidth(); x += step)
      Strings.drawFrame(x, barHeight, 839, graphics);
    graphics.setClip(0, 0, backBuffer.getWidth(), barHeight);
    for(int layer = 0; layer < 2; layer++)
    {
      // Drawing in ascending age puts older particles on top. An empty layer (lastIndex -1) gets a
      // null order, and the loop then never runs.
      int[] order = sortedIndices(layers[layer].ages, layers[layer].lastIndex + 1);
      for(int index = 0; index <= layers[layer].lastIndex; index++)
      {
        // Particle positions have 14 fraction bits.
        int x = layers[layer].xs[order[index]] >> 14;
        int y = layers[layer].ys[order[index]] >> 14;
        int frame;
        // Frames step with age and stop at the last frameIds entry, index 16.
        if((frame = layers[layer].ages[order[index]] / maxValues[layer]) >= frameIds.length)
          frame = frameIds.length - 1;
        Strings.drawFrame(x, y, frameIds[frame], graphics);
      }
      // Frame 838 marks layer 0's emitter and frame 837 layer 1's, both at originX on the horizon.
      Strings.drawFrame(originX, barHeight, 838 - layer, graphics);
    }
    graphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
    applyWaveEffect(backBuffer);
  }

  // Mirrors the scene below the horizon with a rippling reflection
  private static void applyWaveEffect(Image image)
  {
    Graphics graphics;
    (graphics = image.getGraphics()).setColor(0);
    // Rows 0 to 80 below the horizon are filled from the scene above: each strip at barHeight+row
    // is copied with an upward shift near 2*row, which mirrors the scene, and a waveTable value
    // bends the copy. time counts units of 32 ms.
    transitionStart = System.currentTimeMillis();
    stepSize = 1;
    int time = (int) (System.currentTimeMillis() >> 5);
    if(waveMode == 1)
    {
      int row = 0;
      while(row <= 80)
      {
        // Column starts are staggered by row and time and drift left with time & 0x1f, so the
        // columns scroll.
        for(int x = -((((time & 1) << 1) + row & 2) + ((time - 1 & 2) + (row - 1 & 2) >> 1) << 3) - (time & 0x1f);
          x < GameCanvas.screenWidth; x += waveWidth)
        {
          int shift;
          // Offsets outside the row's range are replaced by -row-1.
          if((shift = waveTable[(-x + 1000 << 3) / (row + 1) + time & 0x3f]) <= -row || shift >= row)
            shift = -row - 1;
          graphics.setClip(x, barHeight + row, waveWidth, stepSize);
          graphics.drawImage(image, 0, 2 * row - (shift << 1), 20);
        }
        row += stepSize;
        // With waveShift 5, rows 0 to 31 use 1-pixel strips, row 32 starts 2-pixel strips, and row
        // 64 starts 3-pixel strips.
        stepSize = 1 + (row >> waveShift);
      }
      transitionStart = System.currentTimeMillis() - transitionStart;
      // A pass over 100 ms widens the columns, so later passes draw fewer of them. While the width
      // stays below 100 - 10*waveShift the detail rises: from shift 5 and width 8, three fast
      // passes give shift 8 and width 26, after which only slow passes change anything.
      if(transitionStart > 100L)
        waveWidth++;
      if(waveWidth < 100 - waveShift * 10)
      {
        waveShift++;
        waveWidth = waveShift + 18;
        return;
      }
    }
    else
    {
      if(waveDone == 0)
        image.getGraphics().fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int row = 0;
      while(row <= 80)
      {
        int shift;
        // In row mode the offset is clamped to -row, and the copy uses 1.5 times the shift.
        if((shift = 1 * waveTable[(int) (8000 / (row + 1) + (System.currentTimeMillis() >> 5)) & 0x3f]) < -row
          || shift > row)
          shift = -row;
        graphics.setClip(0, barHeight + row, GameCanvas.screenWidth, stepSize);
        graphics.drawImage(image, 0, 2 * row - ((shift >> 1) + shift), 20);
        row += stepSize;
        stepSize = 1 + (row >> waveShift);
      }
      // While a pass takes less than 740 - 100*waveShift ms (240 ms at shift 5), waveShift rises
      // for finer strips; a slower pass sets waveDone. Reaching shift 8 switches to column mode
      // with waveShift back at 5.
      transitionStart = System.currentTimeMillis() - transitionStart;
      if(transitionStart < 740 - waveShift * 100)
        waveShift++;
      else
        waveDone = 1;
      if(waveShift == 8)
      {
        waveShift = 5;
        waveMode = 1;
      }
    }
  }

  public static final void initLayers()
  {
    layers = new Layer[2];
    for(int index = 0; index < 2; index++)
    {
      accumulators[index] = 0;
      // Each layer gets capacity trackSizes[index] and restarts its emit timer.
      layers[index] = new Layer(trackSizes[index], 1, -1, 0, 0, 5, true);
    }
  }

  public final void update()
  {
    handleInput();
    // The panel is rebuilt at most once per update, after every flag has been handled.
    if(tabDirty)
    {
      showTab();
      tabDirty = false;
    }
  }

  public final void handleInput()
  {
    // Each request is a bit in GameScreen.menuFlags and is cleared once handled. Bit 0x20 opens
    // the legend only on the map tab; its icons 796, 799, 797, 798 and 795 are the frames drawMap
    // uses.
    if((GameScreen.menuFlags & 0x20) != 0)
    {
      if(tabIndex == 1)
      {
        // Map legend
        TextItem[] items = new TextItem[7];
        items[0] = new TextItem(GameScreen.text(14, null), 96, 2);
        items[1] = new TextItem("", 96, 2);
        items[2] = new TextItem(GameScreen.text(31 - GameScreen.sizes[0], null), 96, 2, new int[]{796});
        items[3] = new TextItem(GameScreen.text(122, null), 96, 2, new int[]{799});
        items[4] = new TextItem(GameScreen.text(51, null), 96, 2, new int[]{797});
        items[5] = new TextItem(GameScreen.text(52, null), 96, 2, new int[]{798});
        items[6] = new TextItem(GameScreen.text(53, null), 96, 2, new int[]{795});
        ScreenManager.setScreen(new TextPanel(items, 120, gameScreen, Strings.get(3)));
      }
      GameScreen.menuFlags &= ~0x20;
    }
    if((GameScreen.menuFlags & 0x10) != 0)
    {
      // Bit 0x10 steps the tab back and bit 0x40 forward, wrapping in the range 0 to 3.
      tabIndex--;
      if(tabIndex < 0)
        tabIndex += 4;
      tabDirty = true;
      GameScreen.menuFlags &= ~0x10;
    }
    if((GameScreen.menuFlags & 0x40) != 0)
    {
      tabIndex++;
      if(tabIndex > 3)
        tabIndex -= 4;
      tabDirty = true;
      GameScreen.menuFlags &= ~0x40;
    }
    if((GameScreen.menuFlags & 4) != 0)
    {
      // Bit 4 scrolls the map one way and bit 0x100 the other.
      scrollMap(true);
      GameScreen.menuFlags &= ~4;
    }
    if((GameScreen.menuFlags & 0x100) != 0)
    {
      scrollMap(false);
      GameScreen.menuFlags &= ~0x100;
    }
    if((GameScreen.menuFlags & 0x400) != 0)
    {
      // Bits 0x400 and 0x800 pass action 4 or 1 to the game screen for the current level.
      gameScreen.triggerAction(GameScreen.level, (byte) 4);
      GameScreen.menuFlags &= ~0x400;
    }
    if((GameScreen.menuFlags & 0x800) != 0)
    {
      gameScreen.triggerAction(GameScreen.level, (byte) 1);
      GameScreen.menuFlags &= ~0x800;
    }
  }

  public static final void scrollMap(boolean down)
  {
    // Only the map tab scrolls. The offset moves by 10, kept between bottom (160 minus the
    // bottom-bar and map heights) and top (the top-bar height). A map that fits, where bottom
    // exceeds top, never scrolls; with bars of 16 and a map 200 high the range is -56 to 16.
    if(tabIndex == 1)
    {
      short top = Strings.frames[800][3];
      int bottom;
      if((bottom = 160 - Strings.frames[801][3] - Strings.frames[784][3]) - top > 0)
        return;
      if(down)
      {
        scrollOffset += 10;
        if(scrollOffset > top)
        {
          scrollOffset = top;
          return;
        }
      }
      else
      {
        scrollOffset -= 10;
        if(scrollOffset < bottom)
          scrollOffset = bottom;
      }
      return;
    }
  }

  public final void paintPanel(Graphics graphics)
  {
    // The 128x160 panel is cleared, the map is drawn only while the game screen is current, and
    // the bars and tabs are drawn over it.
    graphics.setColor(10280);
    graphics.fillRect(GameScreen.viewX, GameScreen.viewY, 128, 160);
    if(ScreenManager.currentScreen() == gameScreen)
      drawMap(graphics, tabIndex);
    drawBars(graphics);
    drawTabs(graphics, tabIndex);
    if(tabIndex == 1)
    {
      short top = Strings.frames[800][3];
      int bottom;
      // Arrows appear only when the map is taller than the space; each is active while the offset
      // can still move towards its limit.
      if((bottom = 160 - Strings.frames[801][3] - Strings.frames[784][3]) < top)
        drawScrollArrows(graphics, scrollOffset < top, scrollOffset > bottom);
    }
  }

  public static final void drawBars(Graphics graphics)
  {
    // frames[id][2] is used as a frame width and frames[id][3] as a height throughout.
    for(int x = 0; x < 128; x += Strings.frames[800][2])
      Strings.drawFrame(GameScreen.viewX + x, GameScreen.viewY, 800, graphics);
    for(int x = 0; x < 128; x += Strings.frames[801][2])
      Strings.drawFrame(GameScreen.viewX + x, GameScreen.viewY + 160 - Strings.frames[801][3], 801, graphics);
  }

  public static final void drawTabs(Graphics graphics, int selected)
  {
    // Four tabs of equal width are centred on x 64. Each icon is centred in its tab using frame
    // 808's size; icon 803+tab is shown when the tab is selected, 807+tab otherwise.
    int left = 64 - 2 * Strings.frames[802][2];
    for(int tab = 0; tab < 4; tab++)
    {
      Strings.drawFrame(GameScreen.viewX + left + tab * Strings.frames[802][2], GameScreen.viewY, 802, graphics);
      if(selected == tab)
        Strings.drawFrame(GameScreen.viewX + left + ((2 * tab + 1) * Strings.frames[802][2] - Strings.frames[808][2]) / 2,
          GameScreen.viewY + (Strings.frames[802][3] - Strings.frames[808][3]) / 2 - 1, 803 + tab, graphics);
      else
        Strings.drawFrame(GameScreen.viewX + left + ((2 * tab + 1) * Strings.frames[802][2] - Strings.frames[808][2]) / 2,
          GameScreen.viewY + (Strings.frames[802][3] - Strings.frames[808][3]) / 2 - 1, 807 + tab, graphics);
    }
  }

  public final void drawMap(Graphics graphics, int tab)
  {
    // On other tabs the game screen hands over to the tab's text panel through showTab.
    if(tab != 1)
    {
      if(ScreenManager.currentScreen() == gameScreen)
      {
        showTab();
        return;
      }
    }
    else
    {
      Strings.drawFrame(GameScreen.viewX + 64, GameScreen.viewY + scrollOffset, 784, graphics);
      // Marker positions are centred horizontally with the map frame and move with scrollOffset:
      // three markers, the exit and the base when their x is not negative, active type-1 objects
      // (8 fraction bits) and the player.
      for(int index = 0; index < 3; index++)
      {
        int[] point = mapToScreen(GameScreen.markerX[index], GameScreen.markerY[index]);
        Strings.drawFrame(GameScreen.viewX + (128 - Strings.frames[784][2]) / 2 + point[0],
          GameScreen.viewY + point[1] + scrollOffset, 795, graphics);
      }
      if(GameScreen.exitX >= 0)
      {
        int[] point = mapToScreen(GameScreen.exitX, GameScreen.exitY);
        Strings.drawFrame(GameScreen.viewX + (128 - Strings.frames[784][2]) / 2 + point[0],
          GameScreen.viewY + point[1] + scrollOffset, 797, graphics);
      }
      if(GameScreen.baseX >= 0)
      {
        int[] point = mapToScreen(GameScreen.baseX, GameScreen.baseY);
        Strings.drawFrame(GameScreen.viewX + (128 - Strings.frames[784][2]) / 2 + point[0],
          GameScreen.viewY + point[1] + scrollOffset, 798, graphics);
      }
      for(int index = 0; index < 66; index++)
      {
        if(GameScreen.objectActive[index] && GameScreen.objectType[index] == 1)
        {
          int[] point = mapToScreen(GameScreen.objectX[index] >> 8, GameScreen.objectY[index] >> 8);
          Strings.drawFrame(GameScreen.viewX + (128 - Strings.frames[784][2]) / 2 + point[0],
            GameScreen.viewY + point[1] + scrollOffset, 799, graphics);
        }
      }
      // The test is true exactly when bit 0x200 of stateFlags is set.
      if((GameScreen.stateFlags & 0x200) > 1)
      {
        int[] point = mapToScreen(GameScreen.playerX, GameScreen.playerY);
        Strings.drawFrame(GameScreen.viewX + (128 - Strings.frames[784][2]) / 2 + point[0],
          GameScreen.viewY + point[1] + scrollOffset, 796, graphics);
      }
    }
  }

  // Scales world coordinates to the map frame
  public static final int[] mapToScreen(int x, int y)
  {
    // World units map to the frame by 50*16 across and 100*16 down, truncating at each division:
    // with a map 100 wide, x 400 gives 50.
    int mapX = x * Strings.frames[784][2] / 50 / 16;
    int mapY = y * Strings.frames[784][3] / 100 / 16;
    return new int[]{mapX, mapY};
  }

  public final void showTab()
  {
    short top = Strings.frames[800][3];
    int bottom = 160 - Strings.frames[801][3] - Strings.frames[784][3];
    TextPanel panel = null;
    // Tabs 0, 2 and 3 get an embedded, non-closable, scrollable panel with the height between the
    // bars. Tab 1 builds none, so the game screen stays current and paintPanel draws the map.
    switch(tabIndex)
    {
      case 0:
        {
          String header = GameScreen.text(120, null) + "\n";
          String text;
          if(GameScreen.specialMode)
            text = header + GameScreen.text(54, null);
          else if(GameScreen.missionText == -1)
            text = header + GameScreen.text(iconRemap[GameScreen.level], null);
          else
            text = header + GameScreen.text(GameScreen.missionText, null);
          if(!GameScreen.extraInfo.equals(""))
            text = text + "\n\n" + GameScreen.extraInfo;
          TextItem item = new TextItem(text, 96, 2);
          (panel = new TextPanel(new TextItem[]{item}, 160 - top - 2 * Strings.frames[801][3], gameScreen, null)).scrollable = true;
          break;
        }
      case 1:
        // The map starts at its lowest offset when playerY/16 is at least 100 and the map needs
        // scrolling; otherwise it starts at top.
        if(GameScreen.playerY / 16 >= 100 && bottom - top <= 0)
        {
          scrollOffset = bottom;
          break;
        }
        scrollOffset = top;
        break;
      case 2:
        {
          byte mode = 0;
          byte amount;
          if(GameScreen.variantMode)
          {
            amount = stepRewards[GameScreen.sizes[0]];
            mode = stepModes[GameScreen.sizes[0]];
          }
          else
            amount = stepCosts[GameScreen.sizes[0]];
          // Same size details as menu 14, followed by a blank spacer row.
          TextItem item = new TextItem(GameScreen.text(28, new String[]
            {GameScreen.text(31 - GameScreen.sizes[0], null), sizeLabels[GameScreen.sizes[0]],
             sizeCodes[GameScreen.sizes[0]] + "",
             sizeWidths[GameScreen.sizes[0]] + "",
             sizeHeights[GameScreen.sizes[0]] + "",
             amount + "", mode + ""}), 96, 2);
          TextItem spacer = new TextItem("   ", 96, 2);
          (panel = new TextPanel(new TextItem[]{item, spacer}, 160 - top - 2 * Strings.frames[801][3], gameScreen, null)).scrollable = true;
          break;
        }
      case 3:
        {
          String sizeName = GameScreen.text(31 - GameScreen.sizes[0], null);
          boolean anyItems = false;
          for(int index = 0; index < GameScreen.itemCounts.length; index++)
          {
            if(GameScreen.itemCounts[index] > 0)
            {
              anyItems = true;
              break;
            }
          }
          String noItems = "";
          if(!anyItems)
            noItems = GameScreen.text(50, null);
          TextItem item;
          // Same summary as menu 13, except that special mode, rather than level 14 or above,
          // selects string 47; item counts go to the panel rather than to rows.
          if(!GameScreen.specialMode)
            item = new TextItem(GameScreen.text(40, new String[]
              {(GameScreen.level + 1) + "", sizeName, GameScreen.score + "", noItems,
               GameScreen.text(24 + GameScreen.rank, null)}), 96, 2);
          else
            item = new TextItem(GameScreen.text(40, new String[]
              {GameScreen.text(47, null) + "", sizeName, GameScreen.score + "", noItems,
               GameScreen.text(24 + GameScreen.rank, null)}), 96, 2);
          TextItem[] items = {item};
          (panel = new TextPanel(items, 160 - top - 2 * Strings.frames[801][3], gameScreen, null)).scrollable = true;
          panel.setItemCounts(GameScreen.itemCounts, GameScreen.rank);
          panel.layout();
          break;
        }
      default:
        break;
    }
    // Without a panel the game screen is brought back if another screen is current.
    if(panel != null)
    {
      panel.closable = false;
      panel.embedded = true;
      ScreenManager.setScreen(panel);
      return;
    }
    if(ScreenManager.currentScreen() != gameScreen)
      ScreenManager.setScreen(gameScreen);
  }

  public static final void drawScrollArrows(Graphics graphics, boolean upActive, boolean downActive)
  {
    // Both arrows are drawn at the same point, two pixels below the bottom bar's top edge: 785 or
    // 787 for up, 786 or 788 for down.
    int y = 160 - Strings.frames[801][3] + 2;
    if(upActive)
      Strings.drawFrame(GameScreen.viewX + 64, GameScreen.viewY + y, 785, graphics);
    else
      Strings.drawFrame(GameScreen.viewX + 64, GameScreen.viewY + y, 787, graphics);
    if(downActive)
    {
      Strings.drawFrame(GameScreen.viewX + 64, GameScreen.viewY + y, 786, graphics);
      return;
    }
    Strings.drawFrame(GameScreen.viewX + 64, GameScreen.viewY + y, 788, graphics);
  }
}
