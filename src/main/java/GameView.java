/*
 * Runs a tile-based puzzle game on a 240x320 canvas as a state machine driven by integer state
 * codes. The game thread in run() measures frame time, ticks timers, reads input and advances the
 * current state; paintScreen draws according to the same state. Three redraw counters (fullRedraw,
 * panelRedraw, contentRedraw) are raised by updates and lowered once per paint, so each request
 * covers two paints. Level files are unpacked into the packed int cells of tileGrid, and MapActor
 * calls back into checkMove, onMoved, onStep, onTileAction, collect and onEvent to query and
 * change the map. Progress lives in record 0 and is written and read by saveProgress and
 * loadProgress in one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several members used below, such as lastTick, menuId, dialogId, menuSelection, menuItems,
 * soundVolume, vibration, keyState and the key constants, are not declared here and so come from
 * BaseCanvas.
 */
public final class GameView extends BaseCanvas implements Runnable {

  /**
   * Static, so the MIDlet-Version property is read once per class load and then substituted into
   * miscStrings[8] on each pass through load stage 1.
   */
  private static String appVersion = null;

  /**
   * Indexed by splashIndex 0..2; entry 1 is null because splash 1 is assembled from three images
   * in /anim.bin instead of one PNG.
   */
  private static final String[] SPLASH_IMAGES = {"/logo_pub.png", null, "/title_240x320.png"};
  private static final int[] SPLASH_DURATIONS = {3000, 2500, 3500};
  /**
   * Background fill colour for each splash, also indexed by splashIndex.
   */
  private static final int[] SPLASH_COLORS = {-1, -16777216, -14090175};
  private static final int[][] SOFT_KEY_LAYOUTS = {{2, 1, 1, 16}, {1, 512, 4, 512}, {1, 2, 1, 16}, {4, 512, 1, 512}};
  /**
   * Screen position of the slot for each of the three artifacts on the collection screen; the
   * cursor and the item icon are drawn relative to these.
   */
  private static final int[] ARTIFACT_SLOT_X = {81, 111, 141};
  private static final int[] ARTIFACT_SLOT_Y = {110, 100, 110};
  /**
   * Maps the icon id returned by softKeyIcon to a frame of softKeySprites.
   */
  private static final int[] SOFT_KEY_FRAMES = {0, 0, 2, 1};
  private static final int[] KEY_TABLE = {4, 4, 2, 2};
  private static final int[] KEY_GROUPS = {1, 1, 1, 2};
  /**
   * Rows of miscStrings drawn by drawResults: 4 and 5 give this level's goal and bonus values, 6
   * and 7 the running totals.
   */
  private static final int[] RESULT_LINES_LEVEL = {4, 5};
  private static final int[] RESULT_LINES_TOTAL = {6, 7};
  /**
   * One row per menu id, each listing menuStrings indices; openMenu drops or swaps some entries,
   * and onMenuAction maps the chosen label back to one of these indices.
   */
  private static final int[][] MENU_ENTRIES = {{3, 2, 4, 7, 13, 5, 6}, {8, 10, 12}, {14, 22, 17}, {14, 15, 21, 16, 17},
      {0, 1}, {0, 1}};
  /**
   * Per menu id, the menuStrings index of a title line, or -1 for none; MENU_FOOTERS works the
   * same way for the wrapped text below the items.
   */
  private static final int[] MENU_TITLES = {-1, 5, -1, -1, 18, 19};
  private static final int[] MENU_FOOTERS = {-1, -1, -1, -1, 23, 20};
  /**
   * Handed to loadSounds along with /s.bin.
   */
  private static final int[] SOUND_TABLE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Both indexed by tile - 68 for the sign and door tiles 68..74: drawTiles draws the base tile
   * and then the sign frame on top.
   */
  public static final int[] SIGN_FRAMES = {4, 5, 6, 0, 1, 2, 3};
  public static final int[] SIGN_BASE_TILES = {25, 25, 25, 8, 8, 8, 24};
  /**
   * The position i of a tile in this list is stored as i + 1 in bits 29-31 of its cell, and
   * tileAnimations[i] then supplies the frame to draw.
   */
  public static final int[] ANIMATED_TILES = {14, 26, 27, 28};
  /**
   * setTile sets the glow bit for these tiles, and drawTiles gives them special handling.
   */
  public static final int[] GLOW_TILES = {4, 5, 9, 10, 22};
  /**
   * Null, so the remapping branches in readLevel are skipped and tile bytes are used as read.
   */
  public static final int[] TILE_REMAP = null;
  /**
   * Tile numbers cycled by each of the four tile animations, with matching per-frame delays in
   * ANIMATION_DELAYS.
   */
  private static final byte[][] ANIMATION_FRAMES = {{14, 15, 16}, {26, 55, 56}, {27, 57, 58}, {28, 59, 28, 59}};
  private static final int[][] ANIMATION_DELAYS = {{300, 300, 300}, {300, 200, 300, 200}, {300, 300, 300}, {3000, 100, 100, 100}};
  /**
   * Index step per direction for moveSelection: right adds 1, left subtracts 1, up and down add
   * nothing.
   */
  public static final int[] DIRECTION_STEP = {0, 1, 0, -1};
  private static final char[] codeChars = new char[8];
  /**
   * Destination position in codeChars for each 4-bit group of the completion code, taken from the
   * lowest group upward.
   */
  private static final int[] CODE_ORDER = {1, 3, 5, 7, 6, 4, 2, 0};
  private static final char[] RANK_LETTERS = {'S', 'A', 'B', 'C', 'D'};
  /**
   * A rank letter is given when playTime in milliseconds is below the matching entry; the first
   * entry that fits wins.
   */
  private static final int[] RANK_TIMES = {10800000, 14400000, 21600000, 32400000, 36000000};
  /**
   * The position of a kind in this list is the itemSprites frame that draws it, so
   * indexOf(ITEM_ICONS, kind) turns a kind into a frame.
   */
  private static final int[] ITEM_ICONS = {13, 14, 15, -1, 11, -1, -1, 20, 21, 22};
  public static final int[] KEY_ITEMS = {13, 14, 15};
  public static final int[] ARTIFACT_KINDS = {20, 21, 22};
  /**
   * SCORE_KINDS and SCORE_VALUES line up: an item of SCORE_KINDS[i] is worth SCORE_VALUES[i]
   * points, both when counted at load and when collected.
   */
  public static final int[] SCORE_KINDS = {16, 17, 18, 19};
  public static final int[] SCORE_VALUES = {1000, 200, 100, 50};
  /**
   * Portrait index for each of the five credit pages.
   */
  private static final int[] CREDIT_PORTRAITS = {0, 1, 4, 0, 3};
  /**
   * The bonus count-up uses the delay of the first threshold that the remaining bonus reaches, so
   * larger remainders tick faster; for example 600 left meets 500 first and gives 35 ms per 10
   * points.
   */
  private static final int[] COUNT_DELAYS = {20, 35, 50, 75, 100};
  private static final int[] COUNT_THRESHOLDS = {1000, 500, 250, 50, 0};
  /**
   * Trail dot size, centring offset and colour, indexed from 0 for the newest point up to 8 for
   * the oldest.
   */
  private static final int[] TRAIL_SIZES = {3, 3, 3, 2, 2, 2, 1, 1, 1};
  private static final int[] TRAIL_OFFSETS = {-1, -1, -1, 0, 0, 0, 0, 0, 0};
  private static final int[] TRAIL_COLORS = {16711620, 16776066, 16774656, 16753152, 16743168, 16711680, 12189696, 9502720, 8454144};
  /**
   * Indexed by padCharge (0..8) to colour the pad under the player as the charge builds toward a
   * swap.
   */
  private static final int[] GLOW_COLORS = {8454144, 9502720, 12189696, 16711680, 16743168, 16753152, 16774656, 16776066, 16711620};
  private static final byte[] TARGET_FRAMES = {0, 1, 2};
  private static final byte[] GOAL_FRAMES = {4, 5, 6};
  /**
   * Read from index shakeStep while shakeStep counts down, so the offsets are used in reverse.
   */
  private static final int[] SHAKE_OFFSETS = {0, 1, 0, -1, 0, 2};
  private static final int SHAKE_STEPS = SHAKE_OFFSETS.length;
  /**
   * One cycle of vertical text offsets; advanceWave copies a rotating window of this into
   * waveOffsets for the font palette.
   */
  private static final byte[] WAVE_OFFSETS = {0, 1, 1, 2, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -2, -1, -1};
  private static final int WAVE_LENGTH = WAVE_OFFSETS.length;
  private static final byte[] DIALOG_ARROW_FRAMES = {0, 2};
  private static final int[] DIALOG_ARROW_DELAYS = {3000, 500};
  /**
   * Denominator of the loading percentage shown during load stages.
   */
  private static final int LOAD_STEPS = 17;

  /**
   * Set by pause() from another thread and consumed at the top of the next run-loop pass.
   */
  private boolean pauseRequested;
  private Thread gameThread;
  private boolean running;
  private Main midlet;
  private int state;
  private int stateTime;
  private int loadStage;
  /**
   * frameTime is the measured length of the last frame in milliseconds and drives every timer in
   * the loop.
   */
  private int frameTime;
  /**
   * While positive, the run loop skips updates and input entirely; the splash screens and the
   * score count-up use it as a delay.
   */
  private int waitTime;
  /**
   * While positive, keyPressed ignores keys and paintScreen hides the soft key icons.
   */
  private int inputBlockTime;
  private int splashTime;
  /**
   * Redraw counters: setState adds 2 to fullRedraw, and each paint subtracts one from each counter
   * above zero, so a request lasts two paints.
   */
  private int fullRedraw;
  private int panelRedraw;
  private int contentRedraw;
  private boolean saveDisabled = false;
  private DataInputStream dataStream;
  /**
   * Starts at -1 so the first loadNext call advances it to splash 0.
   */
  private int splashIndex = -1;
  private boolean splashReady;
  private boolean loadingDone;
  /**
   * Splash 1 phases: 0 scrolls the background, 1 widens the title reveal, 2 holds the finished
   * picture.
   */
  private int portraitPhase;
  private int revealWidth;
  private int scrollOffset;
  private int loadedCount;
  private int loadedFrames;
  private int loadedExtra;
  private BitmapFont font;
  private String[] menuStrings;
  private String[] miscStrings;
  private String[] levelNames;
  private String[] creditStrings;
  /**
   * Shared text layout buffer for layoutText; element 0 is read back as the total text height.
   */
  private int[] textMetrics = new int[256];
  /**
   * Per-character offsets handed to the font as its palette to make the text wave.
   */
  private int[] waveOffsets = new int[64];
  private int waveStep;
  private MapActor pendingActor;
  private TileEvent pendingEvent;
  /**
   * Drives the ending text scroll in state 50; the text is drawn at its y value.
   */
  private Tweener scrollTween = new Tweener();
  private String titleLine;
  private String subtitleLine;
  private int menuTop;
  private int subtitleY;
  private boolean hasBackKey;
  private int panelCenterY;
  private int panelWidth;
  private int panelHeight;
  private int panelTargetHeight;
  private int panelStyle;
  private int pendingMenu;
  private int pendingDialog;
  private int returnState;
  private int slideAction;
  /**
   * Edges of the transparent rectangle in the slide transition, with a per-tick step for each edge
   * and a remaining step count.
   */
  private int holeTop;
  private int holeBottom;
  private int holeRight;
  private int holeLeft;
  private int holeTopStep;
  private int holeBottomStep;
  private int holeRightStep;
  private int holeLeftStep;
  private int holeSteps;
  /**
   * 0 selects the artifact row and 1 the story page row on the collection screen; -1 means nothing
   * is owned.
   */
  private int selectedFolder;
  private int selectedItem;
  private int creditIndex;
  private CountdownTimer arrowAnimation = new CountdownTimer();
  private int cameraX;
  private int cameraY;
  private int cameraTileX;
  private int cameraTileY;
  private int minCameraX;
  private int minCameraY;
  private int maxCameraX;
  private int maxCameraY;
  private Tweener cameraTween;
  private boolean cameraHeld;
  private int levelEntryCount;
  private int mapWidth;
  private int mapHeight;
  private int mapPixelWidth;
  private int mapPixelHeight;
  private int viewWidth;
  private int viewHeight;
  private int viewOffsetX;
  private int viewOffsetY;
  /**
   * Packed cells: bits 0-7 tile, 8-15 overlay tile + 1 (0 = none), 16-23 the tile of the cell
   * above, 0x1000000 hidden, 0x2000000 below a hidden cell, 0x4000000 glow, 0x8000000 front layer,
   * 0x10000000 needs redraw, bits 29-31 animation index + 1.
   */
  private int[] tileGrid = new int[400];
  /**
   * Map index of the lever tile, or -1 when the level has none.
   */
  private int leverIndex;
  private int leverX;
  private int leverY;
  /**
   * Index of the cell currently marked with the target animation, or -1; checkMove blocks that
   * cell while it is marked.
   */
  private int targetTileIndex;
  private int targetTileX;
  private int targetTileY;
  private int exitTileIndex;
  private int exitTileX;
  private int exitTileY;
  /**
   * Cell of the pad the active actor stands on, or -1; onStep only charges while stepping on this
   * cell.
   */
  private int padTileIndex;
  private int visitedCount;
  private int completedCount;
  private int totalGoals;
  private int totalBonus;
  private int goalCountdown;
  private int bonusCountdown;
  private boolean countingScore;
  private int playTime;
  /**
   * Per level: 0 never entered, 1 entered, 2 completed, 3 completed with every score item
   * collected.
   */
  private byte[] levelStatus = new byte[60];
  /**
   * Best score reached in each level; completeLevel only credits the part above this.
   */
  private int[] levelScore = new int[60];
  private int storyCount = 0;
  private boolean[] storyFound = new boolean[10];
  private int artifactCount = 0;
  private boolean[] artifactFound = new boolean[3];
  /**
   * False until the current level is loaded after the title; the run loop uses it to load first
   * and slide in afterwards.
   */
  private boolean levelShown;
  private boolean gameStarted;
  private int portraitIndex;
  private int titleWidth;
  private int titleScroll;
  private String titleText;
  private int titleDelay;
  private int titleHold;
  private int previousLevel;
  private int currentLevel;
  private boolean isHub;
  /**
   * goalTotal counts goal items (kind 11) read from the level; goalsRemaining falls as they are
   * collected.
   */
  private int goalTotal;
  private int goalsRemaining;
  /**
   * scoreTotal is the value of all score items in the level, and scoreGained what has been
   * collected so far.
   */
  private int scoreTotal;
  private int scoreGained;
  /**
   * Artifact index picked up in this level but not yet committed to artifactFound, or -1.
   */
  private int newArtifact;
  public MapActor activeActor;
  public MapActor hero;
  public MapActor companion;
  public MapActor candidate;
  public int candidateDistance;
  /**
   * Up to eight collected items flying toward the HUD; slot i pairs flyActors[i] with
   * flyTweens[i], and a null actor marks the slot free.
   */
  private Tweener[] flyTweens = new Tweener[8];
  private MapActor[] flyActors = new MapActor[8];
  /**
   * Each slot holds -1 when empty, -2 while a key flies toward it, or the kind of the key it
   * holds.
   */
  private int[] inventory = new int[3];
  private CountdownTimer goalAnimation = new CountdownTimer();
  private int pauseTime;
  private boolean dimmed;
  private boolean showingArtifact;
  /**
   * Counts onStep calls on the active pad; it resets to 0 on any frame where no actor reports the
   * pad, and a swap starts at 8.
   */
  private int padCharge;
  private boolean padActive;
  private CountdownTimer[] tileAnimations = new CountdownTimer[4];
  private TileEvent[] tileEvents = new TileEvent[32];
  private int tileEventCount;
  /**
   * Fixed pool of tweens handed out by obtainTween; a tween counts as free while its done flag is
   * set.
   */
  private Tweener[] tweenPool = new Tweener[8];
  private int shakeStep;
  private int shakeX;
  private int shakeY;
  private int flashTime;
  private int failTime;
  private CountdownTimer targetAnimation = new CountdownTimer();
  private CountdownTimer swapAnimation = new CountdownTimer();
  private Tweener swapTween;
  private boolean swapRequested;
  private Tweener beamTween;
  /**
   * Ring buffer of nine x,y pairs from the beam tween, filled in updateGame and read oldest first
   * by drawTrail.
   */
  private int[] trailPoints = new int[18];
  private int trailCount;
  private int trailIndex;
  private Image splashImage;
  private Image portraitImage;
  private Image portraitBackground;
  private Image mainImage;
  private Image[] portraits;
  private Image tileImage;
  private Image flashImage;
  private Image storyPageImage;
  private Image storySlotImage;
  private Image storyMarkImage;
  private Image frameTop;
  private Image frameSide;
  private Image frameCorner;
  private Image hudImage;
  private FrameSprite actorSprites;
  private FrameSprite signSprites;
  private FrameSprite itemSprites;
  private FrameSprite slotSprites;
  private FrameSprite digitSprites;
  private FrameSprite softKeySprites;
  private FrameSprite arrowSprites;
  private FrameSprite cursorSprites;
  private boolean useSnapshot;
  private Image snapshotImage;
  private int lastCameraX;
  private int lastCameraY;
  private boolean bufferValid;
  /**
   * Two map-sized buffers; frontBuffer points at the one holding the latest map picture, and a
   * camera move copies it shifted into the other.
   */
  private Image bufferA;
  private Graphics bufferAGraphics;
  private Image bufferB;
  private Graphics bufferBGraphics;
  private Image frontBuffer;
  private boolean cheatDoors;
  private boolean cheatSkip;
  /**
   * Guards paintScreen against re-entry while a paint is still running.
   */
  private boolean painting;

  public GameView(Main midlet) {
    super(midlet);
    this.midlet = midlet;
    // Loading first and, only if that fails, saving an empty record checks that storage works; if
    // both fail, saving is turned off for the session.
    if (!loadProgress() && !saveProgress()) {
      saveDisabled = true;
    }
    // The map area is 240x288; the bottom 32 rows of the 320-high screen hold the HUD.
    bufferA = Image.createImage(240, 288);
    bufferAGraphics = bufferA.getGraphics();
    bufferB = Image.createImage(240, 288);
    bufferBGraphics = bufferB.getGraphics();
    frontBuffer = bufferA;
    setSoftKeyLayouts(SOFT_KEY_LAYOUTS);
    // State 90 runs the splash screens and staged loading.
    setState(90);
  }

  public final void start() {
    // A second call while the thread exists starts nothing.
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  public final void stop() {
    stopSound();
    // Clearing running lets the loop finish its current pass, save progress and notify the MIDlet
    // that it is destroyed.
    running = false;
    gameThread = null;
  }

  public final void pause() {
    pauseRequested = true;
  }

  /**
   * Resetting lastTick keeps the time spent paused from being counted as one long frame.
   */
  public final void resume() {
    lastTick = System.currentTimeMillis();
  }

  public final void run() {
    // Each state picks the target length of the next frame; play without an active beam or swap
    // asks for 100 ms, everything else for 50 ms.
    int delay = 50;
    running = true;
    while (running) {
      pollEvents();
      waitFrame(delay);
      delay = 50;
      // On pause during play the menu with id 2 opens, and on most menus the view moves to state
      // 91, which waits for a key to reopen the main menu.
      if (pauseRequested) {
        pauseRequested = false;
        stopSound();
        if (state == 20) {
          openMenu(2, true);
        } else if (state == 81 && menuId != 2 && menuId != 3) {
          resetMenuScroll();
          setState(91);
        }
        fullRedraw += 2;
        requestRepaint();
      }
      // A negative waitTime is cleared, otherwise it is reduced by the frame; updates and input
      // resume once it is no longer positive.
      if (waitTime < 0) {
        waitTime = 0;
      } else {
        waitTime -= frameTime;
      }
      if (waitTime > 0) {
        continue;
      }
      if (inputBlockTime > 0) {
        inputBlockTime -= frameTime;
      }
      updateTimers(frameTime);
      handleInput();
      switch (state) {
        case 20:
          updateGame();
          if (beamTween == null && swapTween == null) {
            delay = 100;
            continue;
          }
          delay = 50;
          continue;
        case 21:
          // Each tick moves the four hole edges by their steps; holeSteps starts at 12, so the
          // action below runs on the 13th tick.
          holeTop += holeTopStep;
          holeBottom += holeBottomStep;
          holeRight += holeRightStep;
          holeLeft += holeLeftStep;
          holeSteps--;
          if (holeSteps < 0) {
            // Actions 1 and 2 run a new slide themselves; actions 3 and 4 continue to the state
            // set up before the slide began, since completeLevel and enterLevel call openPanel or
            // setState and then startSlide.
            switch (slideAction) {
              case 0:
                setState(20);
                break;
              case 1:
                // Action 1 reloads the current level from its file, restarting it, and then opens
                // the view onto the player again.
                loadLevel(currentLevel);
                startSlide(0, activeActor);
                continue;
              case 2:
                enterLevel(previousLevel, true, false);
                continue;
              case 5:
                // Saves after a level is completed, then shows the results panel like action 3.
                saveProgress();
                // falls through to the results panel
              case 3:
                setState(80);
                break;
              case 4:
                setState(32);
                break;
              default:
                continue;
            }
          }
          continue;
        case 30:
          advanceWave();
          // The animated title shows for 1500 ms before the static title with the text from
          // miscStrings[0].
          if (stateTime >= 1500) {
            setState(31);
          }
          continue;
        case 31:
          // State 31 waits 500 ms before loading the level; once loaded, it breaks out to the
          // slide-in below.
          if (!levelShown && stateTime < 500) {
            continue;
          }
          break;
        case 32:
          break;
        case 33:
          if (countingScore) {
            contentRedraw += 2;
            // Goals count down one every 300 ms, using waitTime so the loop skips the frames in
            // between.
            if (goalCountdown > 0) {
              if (waitTime <= 0 && goalCountdown > 0) {
                goalCountdown--;
                waitTime += 300;
              }
              continue;
            }
            if (bonusCountdown > 0) {
              // Several 10-point steps may run in one frame while waitTime is still not positive;
              // for example, starting at -40 with 600 left, one step leaves -5 and a second leaves
              // 30, so 20 points are counted this frame.
              while (waitTime <= 0 && bonusCountdown > 0) {
                int step = 0;
                for (int i = 0; i < COUNT_DELAYS.length; i++) {
                  if (bonusCountdown >= COUNT_THRESHOLDS[i]) {
                    step = COUNT_DELAYS[i];
                    break;
                  }
                }
                bonusCountdown -= 10;
                waitTime += step;
              }
              continue;
            }
            // When both counts reach zero, keys are blocked for 250 ms so a held key does not skip
            // the results at once.
            countingScore = false;
            inputBlockTime = 250;
            showSoftKeys(1);
          }
          continue;
        case 50:
          scrollTween.update(frameTime);
          if (scrollTween.done) {
            showMessage(7, null, null);
          }
          continue;
        case 80:
          // The panel grows or shrinks by 16 pixels per tick and stops exactly at its target
          // height.
          if (panelHeight < panelTargetHeight) {
            panelHeight += 16;
            if (panelHeight >= panelTargetHeight) {
              panelHeight = panelTargetHeight;
            }
            panelRedraw = 2;
          }
          if (panelHeight > panelTargetHeight) {
            panelHeight -= 16;
            if (panelHeight <= panelTargetHeight) {
              panelHeight = panelTargetHeight;
            }
            panelRedraw = 2;
          }
          if (panelHeight == panelTargetHeight) {
            // At full height a pending menu wins over a pending dialog, which wins over a plain
            // return state.
            if (pendingMenu >= 0) {
              panelMode = 1;
              setState(81);
              continue;
            }
            if (pendingDialog >= 0) {
              panelMode = 2;
              setState(82);
              arrowAnimation.start(DIALOG_ARROW_FRAMES, DIALOG_ARROW_DELAYS);
              continue;
            }
            if (returnState >= 0) {
              setState(returnState);
              switch (state) {
                case 20:
                  // A message about a pending actor closes by unfreezing it and opening the view
                  // back onto the active actor.
                  if (pendingActor != null) {
                    pendingActor.frozen = false;
                    pendingActor = null;
                    dimmed = false;
                    showingArtifact = false;
                    startSlide(0, activeActor);
                  }
                  continue;
                case 33:
                  if (countingScore) {
                    waitTime = 500;
                    continue;
                  }
                  inputBlockTime = 250;
                  showSoftKeys(1);
                  continue;
                default:
                  continue;
              }
            }
          }
          continue;
        case 81:
          advanceWave();
          continue;
        case 82:
          arrowAnimation.tick(frameTime);
          if (pendingActor != null) {
            pendingActor.tick(frameTime);
          }
          continue;
        case 83:
          advanceWave();
          splashTime -= frameTime;
          if (splashTime < 0) {
            nextCredit();
          }
          continue;
        case 90:
          updateSplash();
          continue;
        default:
          continue;
      }
      // level title shown: either slide into the level or load it first
      if (levelShown) {
        gameStarted = true;
        startSlide(0, activeActor);
        if (!isHub) {
          // The effect only plays when entering a non-hub level.
          playEffect(3, 1, false);
        }
        continue;
      }
      loadLevel(currentLevel);
      levelShown = true;
    }
    // Reached once stop() clears running; progress is saved before the MIDlet is told it is
    // destroyed.
    saveProgress();
    midlet.notifyDestroyed();
  }

  /**
   * Rotates the window over WAVE_OFFSETS by one step and copies 64 entries starting there,
   * wrapping at its 18 entries, so waved text moves each call.
   */
  private void advanceWave() {
    waveStep++;
    if (waveStep >= WAVE_LENGTH) {
      waveStep = 0;
    }
    int step = waveStep;
    for (int i = 0; i < 64; i++, step++) {
      if (step >= WAVE_LENGTH) {
        step = 0;
      }
      waveOffsets[i] = WAVE_OFFSETS[step];
    }
    contentRedraw = 2;
  }

  /**
   * Sleeps for the target minus the measured frame minus a quarter of the target, then measures
   * the frame again; for example, with a target of 50 and 20 ms already used it sleeps 50 - 20 -
   * 12 = 18 ms.
   */
  private void waitFrame(int target) {
    long now = System.currentTimeMillis();
    // On the first frame, or right after resume, there is no previous tick to measure from, so the
    // target is taken as the frame time.
    if (lastTick == 0L) {
      frameTime = target;
    } else {
      frameTime = (int) (now - lastTick);
    }
    int sleep = target - frameTime - (target >> 2);
    if (sleep > 0) {
      try {
        Thread.sleep(sleep);
      } catch (Exception e) {
      }
      now = System.currentTimeMillis();
      if (lastTick > 0L) {
        frameTime = (int) (now - lastTick);
      }
    }
    stateTime += frameTime;
    lastTick = now;
  }

  /**
   * Splash 1 is animated here; the other splashes and each load stage pass through loadNext, whose
   * waitTime makes the run loop hold the picture.
   */
  private void updateSplash() {
    if (loadStage == 0 && splashIndex == 1 && portraitPhase < 2) {
      // Phase 1 widens the reveal by 2 pixels per tick until it reaches 57, then holds the
      // finished picture for the splash duration.
      if (portraitPhase == 1) {
        revealWidth += 2;
        if (revealWidth >= 57) {
          portraitPhase = 2;
          waitTime = SPLASH_DURATIONS[1];
        }
      }
      // The background tile is 96 pixels wide, so the offset wraps back into 0..95.
      scrollOffset -= 4;
      if (scrollOffset < 0) {
        scrollOffset += 96;
      }
      // Phase 0 ends when the splash time set in loadNext runs out.
      if (splashTime > 0) {
        splashTime -= frameTime;
        if (splashTime <= 0) {
          portraitPhase++;
        }
      }
      return;
    }
    loadNext();
    // The vibration comes once per call while splash 2 is shown; later calls during loading no
    // longer see splashIndex 2 reached again through loadNext.
    if (splashIndex == 2) {
      vibrate(500);
    }
    // Once loading finishes, a failed storage check shows message 4 first; otherwise the main menu
    // opens.
    if (loadingDone) {
      if (saveDisabled) {
        showMessage(4, null, null);
        return;
      }
      openMenu(0, true);
    }
  }

  /**
   * Runs one play frame in strict priority order: a camera pan blocks everything, then pending
   * messages, pauses, swaps, the beam and flying items each return early while busy, so actors
   * only move when none of these is running.
   */
  private void updateGame() {
    useSnapshot = false;
    playTime += frameTime;
    // Play time is capped just under 36000000 ms, which keeps it below the last rank time.
    if (playTime >= 36000000) {
      playTime = 35999999;
    }
    if (cameraTween != null) {
      cameraTween.update(frameTime);
      cameraX = cameraTween.x;
      cameraY = cameraTween.y;
      if (cameraTween.done) {
        cameraTween = null;
      }
    }
    if (cameraTween != null) {
      return;
    }
    // A help sign message waits until the camera pan started in onTileAction has finished.
    if (pendingEvent != null) {
      showMessage(0, null, pendingEvent);
      pendingEvent = null;
    }
    if (pauseTime > 0) {
      pauseTime -= frameTime;
      if (pauseTime > 0) {
        return;
      }
    }
    if (swapRequested) {
      startSwap();
      swapRequested = false;
      return;
    }
    // During a swap the camera follows the tween; when it ends control moves to the other actor,
    // and returning to the hero drops the companion.
    if (swapTween != null) {
      swapTween.update(frameTime);
      swapAnimation.tick(frameTime);
      centerCamera(swapTween.x, swapTween.y);
      if (!swapTween.done) {
        return;
      }
      swapTween = null;
      hero.frozen = false;
      companion.frozen = false;
      dimmed = false;
      activeActor.pendingDir = -1;
      if (activeActor == hero) {
        activeActor = companion;
      } else {
        activeActor = hero;
        companion = null;
      }
      cameraHeld = false;
    }
    // While the beam tween runs, each frame adds its position to the trail ring, which keeps at
    // most nine points.
    if (beamTween != null) {
      beamTween.update(frameTime);
      if (!beamTween.done) {
        trailPoints[trailIndex++] = beamTween.x;
        trailPoints[trailIndex++] = beamTween.y;
        if (trailIndex >= 18) {
          trailIndex = 0;
        }
        if (trailCount < 9) {
          trailCount++;
        }
        return;
      }
      activeActor.setState(95);
      MapActor.beam = null;
      beamTween = null;
    }
    // Each flying item that lands adds its score, and then either opens the artifact or story
    // message, counts down goals, or fills its reserved inventory slot.
    for (int i = 8; --i >= 0;) {
      MapActor actor = flyActors[i];
      if (actor == null) {
        continue;
      }
      actor.tick(frameTime);
      Tweener tween = flyTweens[i];
      tween.update(frameTime);
      if (!tween.done) {
        continue;
      }
      int kind = actor.kind;
      int scoreIndex = indexOf(SCORE_KINDS, kind);
      int artifactIndex = indexOf(ARTIFACT_KINDS, kind);
      if (scoreIndex >= 0) {
        scoreGained += SCORE_VALUES[scoreIndex];
      }
      if (artifactIndex >= 0) {
        newArtifact = artifactIndex;
        showMessage(2, actor, null);
      } else if (kind == 11) {
        goalsRemaining--;
        // The last goal collected marks the exit tile with the target animation.
        if (goalsRemaining == 0) {
          playEffect(6, 1, false);
          setTarget(exitTileIndex, exitTileX, exitTileY);
        }
      } else if (kind == 12) {
        // The story page index is the data of the tile event at the page's position.
        int page = findEvent(actor.tileX, actor.tileY).data;
        storyFound[page] = true;
        storyCount++;
        showMessage(2, actor, null);
      }
      int slot = tween.slot;
      if (slot >= 0) {
        inventory[slot] = kind;
      }
      flyActors[i] = null;
    }
    // While an artifact or story message is about to open, the rest of the play update waits.
    if (showingArtifact) {
      return;
    }
    if (titleText != null) {
      if (titleDelay > 0) {
        titleDelay -= frameTime;
      }
      if (titleHold > 0) {
        titleHold -= frameTime;
      }
      // Titles wider than the 182-pixel HUD box scroll 3 pixels per tick after the hold time,
      // wrapping after the text width plus a 20-pixel gap.
      if (titleWidth > 182 && titleHold <= 0) {
        titleScroll += 3;
        int span = titleWidth + 20;
        if (titleScroll >= span) {
          titleScroll -= span;
        }
      }
    }
    if (goalsRemaining == 0) {
      goalAnimation.tick(frameTime);
    }
    if (failTime > 0) {
      failTime -= frameTime;
      // When the fail delay runs out, a slide with action 1 reloads the level.
      if (failTime <= 0) {
        startSlide(1, activeActor);
        return;
      }
    }
    if (flashTime > 0) {
      flashTime -= frameTime;
    }
    // Cleared before the actors tick so that only a pad step reported during this tick counts.
    padActive = false;
    MapActor.tickAll(frameTime);
    // padActive is set again by onStep during tickAll; if no actor stood on a pad this frame the
    // charge resets and the hero loses its companion.
    if (!padActive) {
      padCharge = 0;
      if (activeActor == hero) {
        companion = null;
      }
    }
    for (int i = 4; --i >= 0;) {
      tileAnimations[i].tick(frameTime);
    }
    // The target marker disappears after its animation has looped twice, and setTarget then
    // restores the marked tile.
    if (targetTileIndex >= 0) {
      targetAnimation.tick(frameTime);
      if (targetAnimation.loopCount >= 2) {
        setTarget(-1, 0, 0);
      }
    }
    // shakeStep counts down to 0, and the offsets are cleared on the last step.
    if (shakeStep > 0) {
      shakeStep--;
      if (shakeStep == 0) {
        shakeY = 0;
        shakeX = 0;
      } else {
        shakeY = SHAKE_OFFSETS[shakeStep];
      }
    }
    // The camera follows the active actor unless an event holds it or a pan is running.
    if (!cameraHeld && cameraTween == null) {
      centerCamera(activeActor.pixelX, activeActor.pixelY);
    }
  }

  /**
   * Every state change asks for a full redraw, resets stateTime and sets the soft key icons for
   * the new state; -1 leaves a key without an icon.
   */
  private void setState(int state) {
    this.state = state;
    int[] softKeys = {-1, -1};
    fullRedraw += 2;
    switch (this.state) {
      case 20:
        if (isHub) {
          playEffect(1, 0, true);
        }
        softKeys[0] = 3;
        break;
      case 40:
      case 83:
        softKeys[0] = 2;
        break;
      case 41:
      case 51:
        softKeys[0] = 1;
        break;
      case 50:
        playEffect(2, 0, false);
        break;
      case 81:
        softKeys[0] = 0;
        if (hasBackKey) {
          softKeys[1] = 2;
        }
        break;
      case 82:
        if (dialogId == 7) {
          softKeys[0] = 1;
          break;
        }
        softKeys[0] = 2;
        break;
      default:
        break;
    }
    setSoftKeys(softKeys);
    requestRepaint();
    stateTime = 0;
  }

  /**
   * Moves the collection cursor: up switches to the artifact row and down to the story row, when
   * that row has something owned, then steps with wrap-around until an owned item is found.
   */
  private void moveSelection(int direction) {
    if (selectedFolder < 0) {
      return;
    }
    if (direction == 0) {
      // Switching rows is only allowed when the target row holds at least one owned item; the
      // search loop below relies on that to end.
      if (selectedFolder != 1 || artifactCount <= 0) {
        return;
      }
      selectedFolder = 0;
      selectedItem = -1;
      direction = 1;
    } else if (direction == 2) {
      if (selectedFolder != 0 || storyCount <= 0) {
        return;
      }
      selectedFolder = 1;
      selectedItem = -1;
      direction = 1;
    }
    contentRedraw = 2;
    boolean[] owned;
    int count;
    if (selectedFolder == 1) {
      owned = storyFound;
      count = 10;
    } else {
      owned = artifactFound;
      count = 3;
    }
    // For example, with story pages 2 and 7 owned and selectedItem at 7, a step right wraps past 9
    // to 0, skips 0 and 1, and stops at 2.
    do {
      selectedItem += DIRECTION_STEP[direction];
      if (selectedItem < 0) {
        selectedItem = count - 1;
      } else if (selectedItem >= count) {
        selectedItem = 0;
      }
    } while (!owned[selectedItem]);
  }

  /**
   * Clears all progress, keeps the sound and vibration settings, and enters level 0 without the
   * title panel.
   */
  private void newGame() {
    resumeHubSound();
    cheatSkip = false;
    cheatDoors = false;
    completedCount = 0;
    visitedCount = 0;
    totalBonus = 0;
    totalGoals = 0;
    playTime = 0;
    for (int i = 60; --i >= 0;) {
      levelStatus[i] = 0;
      levelScore[i] = 0;
    }
    storyCount = 0;
    artifactCount = 0;
    for (int i = 10; --i >= 0;) {
      storyFound[i] = false;
    }
    for (int i = 3; --i >= 0;) {
      artifactFound[i] = false;
    }
    // Setting -1 first makes enterLevel store -1 as the previous level, so placePlayer finds no
    // door event and spawns the hero where the level file puts it.
    currentLevel = -1;
    enterLevel(0, true, false);
  }

  /**
   * Marks the level as entered, picks a random portrait and lays out its name; skipTitle goes
   * straight to loading (state 32), otherwise the title panel opens (state 30).
   */
  private void enterLevel(int level, boolean skipTitle, boolean slideOut) {
    previousLevel = currentLevel;
    currentLevel = level;
    if (levelStatus[level] == 0) {
      levelStatus[level] = 1;
      visitedCount++;
    }
    levelShown = false;
    portraitIndex = random(5);
    titleText = levelNames[currentLevel];
    if (titleText != null) {
      layoutText(font, titleText, 214, textMetrics, 1);
    }
    if (skipTitle) {
      setState(32);
    } else {
      openPanel(30);
    }
    // With slideOut, the view first closes onto the actor; slide actions 4 and 3 then continue to
    // state 32 or to the opening panel.
    if (slideOut) {
      startSlide(skipTitle ? 4 : 3, activeActor);
    }
  }

  private void resumeHubSound() {
    stopSound();
    if (gameStarted && isHub) {
      loadSound(1, 0);
    }
  }

  /**
   * Resets per-level state, reads the level file, places the player and loads the sounds; the
   * order matters because placePlayer reads the tile events and actor positions filled in by
   * readLevel.
   */
  private void loadLevel(int level) {
    for (int i = 4; --i >= 0;) {
      tileAnimations[i].reset();
    }
    tileEventCount = 0;
    leverIndex = -1;
    targetTileIndex = -1;
    for (int i = 3; --i >= 0;) {
      inventory[i] = -1;
    }
    goalAnimation.start(GOAL_FRAMES, 100);
    boolean wasHub = isHub;
    MapActor.clearAll();
    hero = null;
    scoreTotal = 0;
    goalTotal = 0;
    isHub = false;
    readLevel(level, 0);
    // A level file without a hero actor still gets one, so activeActor is never null after
    // loading.
    if (hero == null) {
      hero = MapActor.allocate(0);
    }
    activeActor = hero;
    placePlayer(previousLevel);
    goalsRemaining = goalTotal;
    scoreGained = 0;
    bonusCountdown = 0;
    goalCountdown = 0;
    newArtifact = -1;
    MapActor.relinkDirty();
    for (int i = 8; --i >= 0;) {
      flyActors[i] = null;
    }
    for (int i = 8; --i >= 0;) {
      tweenPool[i].done = true;
    }
    beamTween = null;
    swapRequested = false;
    cameraTween = null;
    cameraHeld = false;
    flashTime = 0;
    failTime = 0;
    dimmed = false;
    showingArtifact = false;
    pauseTime = 0;
    useSnapshot = false;
    pendingActor = null;
    // Non-hub levels load their sound effects; entering the hub only reloads its music when coming
    // from outside the hub.
    if (!isHub) {
      loadSound(3, 1);
      loadSound(5, 1);
      loadSound(8, 1);
      loadSound(9, 1);
      loadSound(12, 1);
      loadSound(14, 1);
    } else {
      if (wasHub) {
        return;
      }
      loadSound(1, 0);
    }
  }

  /**
   * Levels are stored 16 to a file: for example, level 37 is entry 5 of /lvs3.bin. The entry holds
   * the tile rows, then overlays, actors and tile events, each section led by an int.
   */
  private void readLevel(int level, int offset) {
    try {
      int archive = level / 16;
      int entry = level % 16;
      dataStream = openResource(new StringBuffer().append("/lvs").append(archive + 1).append(".bin").toString());
      seekEntry(dataStream, entry);
      dataStream.readInt();
      int cellCount = dataStream.readInt();
      mapWidth = dataStream.read();
      mapHeight = dataStream.read();
      // Only as many cells as the file declares are cleared before the rows are read.
      for (int i = cellCount; --i >= 0;) {
        tileGrid[i] = 0;
      }
      int index = 0;
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++, index++) {
          int tile = dataStream.read();
          if (TILE_REMAP != null) {
            tile = TILE_REMAP[tile];
          }
          switch (tile) {
            case 43:
              leverIndex = index;
              leverX = x;
              leverY = y;
              break;
            case 60:
            case 61:
            case 62:
            case 63: {
              // overlay tile, with a base tile chosen by the overlay above it
              tileGrid[index] = tileGrid[index] & ~0xff00 | tile + 1 << 8;
              int above = index - mapWidth;
              if (above < offset) {
                tile = 77;
              } else {
                int aboveOverlay = (tileGrid[above] >> 8 & 0xff) - 1;
                tile = aboveOverlay != 60 && aboveOverlay != 61 && aboveOverlay != 62 && aboveOverlay != 63 ? 76 : 77;
              }
              break;
            }
            // The exit tile also gets an event of type 8, which makes onMoved call completeLevel
            // when the active actor steps onto it.
            case 74: {
              exitTileIndex = index;
              exitTileX = x;
              exitTileY = y;
              TileEvent event = tileEvents[tileEventCount++];
              event.x = x;
              event.y = y;
              event.type = 8;
              break;
            }
            default:
              break;
          }
          setTile(x, y, tile);
        }
      }
      dataStream.readInt();
      int overlayCount = dataStream.read();
      while (--overlayCount >= 0) {
        int x = dataStream.read();
        int y = dataStream.read();
        int tile = dataStream.read();
        if (TILE_REMAP != null) {
          tile = TILE_REMAP[tile];
        }
        int cell = offset + x + y * mapWidth;
        tileGrid[cell] = tileGrid[cell] & ~0xff00 | tile + 1 << 8;
      }
      // Actor records are three bytes, so the remaining byte count drops by 3 per record.
      for (int remaining = dataStream.readInt(); remaining > 0; remaining -= 3) {
        int kind = dataStream.read();
        int x = dataStream.read();
        int y = dataStream.read();
        int facing = 0;
        // Values up to 24 pack the facing into the low two bits, for example 13 gives kind 3
        // facing 1; larger values are shifted down by 18, for example 29 gives kind 11.
        if (kind <= 24) {
          facing = kind & 3;
          kind >>= 2;
        } else {
          kind -= 18;
        }
        if (kind == 11) {
          goalTotal++;
        }
        int scoreIndex = indexOf(SCORE_KINDS, kind);
        if (scoreIndex >= 0) {
          scoreTotal += SCORE_VALUES[scoreIndex];
        }
        int artifactIndex = indexOf(ARTIFACT_KINDS, kind);
        // Artifacts already owned are not spawned again; other actors are always spawned.
        if (artifactIndex < 0 || !artifactFound[artifactIndex]) {
          MapActor actor = MapActor.allocate(kind);
          actor.spawn(x, y, facing);
          if (kind == 0) {
            hero = actor;
          }
        }
      }
      // Event records are six bytes, the first of which is skipped.
      for (int remaining = dataStream.readInt(); remaining > 0; remaining -= 6) {
        dataStream.read();
        TileEvent event = tileEvents[tileEventCount++];
        event.x = dataStream.read();
        event.y = dataStream.read();
        event.type = dataStream.read();
        event.data = dataStream.read();
        event.requirement = dataStream.read();
        int cell = offset + event.x + event.y * mapWidth;
        // The actor at the event position matters for event types 6 and 51.
        MapActor actor = MapActor.findBlocker(event.x, event.y, 3, null);
        switch (event.type) {
          case 0:
            // Door data of type 0 is stored with an offset of 9 to give the target level number.
            event.data += 9;
            break;
          case 1:
            break;
          // Type 6 locks the actor at the event and draws its cell and the cell above in the front
          // layer.
          case 6:
            actor.locked = true;
            tileGrid[cell] |= 0x8000000;
            if (event.y > 0) {
              tileGrid[cell - mapWidth] |= 0x8000000;
            }
            continue;
          // Type 9 makes the cell hidden and front; the cell below is marked front and as lying
          // below a hidden cell.
          case 9:
            tileGrid[cell] |= 0x9000000;
            if (event.y < mapHeight - 1) {
              tileGrid[cell + mapWidth] |= 0xA000000;
            }
            continue;
          // A story page that is already found is removed right away.
          case 51:
            if (storyFound[event.data]) {
              MapActor.recycle(actor);
            }
            continue;
          default:
            continue;
        }
        // Only door events (types 0 and 1) get past the switch, so a level with a door is treated
        // as the hub and its door tiles are set from progress.
        isHub = true;
        updateDoorTile(event);
      }
      dataStream.close();
      dataStream = null;
      collectGarbage();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Chooses the door tile from progress: locked (68) when too few levels are completed and doors
   * are not forced open, 69 or 70 for a completed or fully scored level, otherwise an open tile 10
   * is turned back into 25.
   */
  private void updateDoorTile(TileEvent event) {
    int tile = getTile(event.x, event.y);
    byte status = levelStatus[event.data];
    if (completedCount < event.requirement && !cheatDoors) {
      tile = 68;
    } else if (status == 2) {
      tile = 69;
    } else if (status == 3) {
      tile = 70;
    } else if (tile == 10) {
      tile = 25;
    }
    setTile(event.x, event.y, tile);
  }

  /**
   * Places the active actor at the door leading back to fromLevel. After the first level entry it
   * starts in the opened doorway walking down; on the very first entry it stands one tile below
   * the door.
   */
  private void placePlayer(int fromLevel) {
    boolean atDoor = false;
    int x = activeActor.tileX;
    int y = activeActor.tileY;
    for (int i = tileEventCount; --i >= 0;) {
      TileEvent event = tileEvents[i];
      if (event.type != 0 && event.type != 1 || event.data != fromLevel) {
        continue;
      }
      x = event.x;
      y = event.y;
      if (levelEntryCount > 0) {
        atDoor = true;
      } else {
        y++;
      }
      break;
    }
    // Maps smaller than the view (10 x 12 tiles of 24 pixels) are centred: for example, 8 columns
    // are 192 pixels wide, giving a left offset of 24.
    mapPixelWidth = mapWidth * 24;
    mapPixelHeight = mapHeight * 24;
    if (atDoor) {
      int tile = getTile(x, y);
      switch (tile) {
        case 8:
          tile = 9;
          break;
        case 25:
        case 68:
        case 69:
        case 70:
          tile = 10;
          break;
        default:
          break;
      }
      setTile(x, y, tile);
    }
    activeActor.spawn(x, y, 2);
    if (atDoor) {
      activeActor.startMove(2);
    }
    onMoved(activeActor, -1, -1, x, y);
    viewOffsetY = 0;
    viewOffsetX = 0;
    viewWidth = 240;
    viewHeight = 288;
    if (mapWidth < 10) {
      viewOffsetX = 240 - mapPixelWidth >> 1;
      viewWidth = mapPixelWidth;
    }
    if (mapHeight < 12) {
      viewOffsetY = 288 - mapPixelHeight >> 1;
      viewHeight = mapPixelHeight;
    }
    minCameraY = 0;
    minCameraX = 0;
    // Maps smaller than the view get a maximum of 0, so the camera stays at the map origin.
    maxCameraX = mapPixelWidth - 240;
    maxCameraY = mapPixelHeight - 288;
    if (maxCameraX < 0) {
      maxCameraX = 0;
    }
    if (maxCameraY < 0) {
      maxCameraY = 0;
    }
    centerCamera(activeActor.pixelX, activeActor.pixelY);
    levelEntryCount++;
    // Marking the buffers invalid forces drawMap to redraw the whole map once.
    bufferValid = false;
    candidate = null;
  }

  /**
   * Commits the level result: goals count only the first time the level is completed, and the
   * bonus is only what beats the stored best, for example a best of 300 and a new 450 give 150
   * while a new 200 gives 0.
   */
  private void completeLevel() {
    if (newArtifact >= 0) {
      artifactFound[newArtifact] = true;
      artifactCount++;
    }
    if (levelStatus[currentLevel] < 2) {
      totalGoals += goalTotal;
      goalCountdown = goalTotal;
    }
    bonusCountdown = scoreGained - levelScore[currentLevel];
    if (bonusCountdown < 0) {
      bonusCountdown = 0;
    }
    levelScore[currentLevel] += bonusCountdown;
    totalBonus += bonusCountdown;
    if (levelStatus[currentLevel] < 2) {
      completedCount++;
    }
    int status = scoreTotal == scoreGained ? 3 : 2;
    if (status > levelStatus[currentLevel]) {
      levelStatus[currentLevel] = (byte) status;
    }
    // The count-up runs only when there is something to count.
    countingScore = goalCountdown > 0 || bonusCountdown > 0;
    openPanel(33);
    // The panel for state 33 is set up first, the slide then closes the view, and slide action 5
    // saves and brings the panel in.
    startSlide(5, activeActor);
    playEffect(4, 1, false);
  }

  /**
   * Returns the row-major cell index, or -1 outside the map.
   */
  private int tileIndex(int x, int y) {
    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
      return mapWidth * y + x;
    }
    return -1;
  }

  /**
   * Outside the map returns 75, a tile that drawTiles never draws and checkMove treats as
   * blocking.
   */
  public final int getTile(int x, int y) {
    int index = tileIndex(x, y);
    if (index < 0) {
      return 75;
    }
    int cell = tileGrid[index];
    int tile = cell & 0xff;
    // hidden tiles look different until the first artifact is owned
    if ((cell & 0x1000000) > 0 && !hasArtifact(0)) {
      switch (tile) {
        case 0:
        case 13:
          tile = 22;
          break;
        case 8:
          tile = 41;
          break;
        default:
          return tile;
      }
    }
    return tile;
  }

  /**
   * Writes the tile while keeping the overlay and front bits, clears the hidden, glow and
   * animation bits, sets them again for tiles that need them, and marks the cell and the cell
   * below for redraw.
   */
  public final void setTile(int x, int y, int tile) {
    int index = tileIndex(x, y);
    // 0x1fffffff drops the animation bits and 0xfaffffff drops the glow and hidden bits.
    int cell = (tileGrid[index] & ~0xff | tile) & 0x1fffffff & 0xfaffffff;
    for (int i = GLOW_TILES.length; --i >= 0;) {
      if (tile == GLOW_TILES[i]) {
        cell |= 0x4000000;
      }
    }
    for (int i = ANIMATED_TILES.length; --i >= 0;) {
      if (tile == ANIMATED_TILES[i]) {
        cell |= i + 1 << 29 | 0x8000000;
      }
    }
    if (tile == 4 || tile == 5) {
      cell |= 0x8000000;
    }
    tileGrid[index] = cell | 0x10000000;
    if (y >= mapHeight - 1) {
      return;
    }
    int below = index + mapWidth;
    // The cell below keeps a copy of this tile in bits 16-23, which drawTiles uses to choose the
    // edge variant of tile 22.
    tileGrid[below] = tileGrid[below] & ~0xff0000 | tile << 16 | 0x10000000;
  }

  /**
   * Tiles 29-35 and 40 block entry from certain directions; all other tiles allow every direction.
   */
  public final boolean isPassable(int x, int y, int direction) {
    boolean allowed = true;
    switch (getTile(x, y)) {
      case 29:
        allowed = direction != 2;
        break;
      case 30:
        allowed = direction != 3;
        break;
      case 31:
        allowed = direction != 1;
        break;
      case 32:
        allowed = direction != 2 && direction != 3;
        break;
      case 33:
        allowed = direction != 2 && direction != 1;
        break;
      case 34:
        allowed = direction != 0 && direction != 3;
        break;
      case 35:
        allowed = direction != 0 && direction != 1;
        break;
      case 40:
        allowed = direction == 0 || direction == 2;
        break;
      default:
        break;
    }
    return allowed;
  }

  /** returns 0 if the move is allowed, 1 if blocked, 2 if a key opens the way, 3 for water */
  public final int checkMove(MapActor actor, int x, int y, int direction, boolean allowDark) {
    int index = tileIndex(x, y);
    if (index != targetTileIndex && index >= 0) {
      int category = actor.category;
      int kind = actor.kind;
      int tile = getTile(x, y);
      boolean passable = tile >= 0 && tile < 32 && (1 << tile & 0x1bff) > 0;
      if (passable || tile == 76) {
        return 0;
      }
      switch (tile) {
        // Door tiles can only be entered by the hero (kind 0) moving up.
        case 10:
        case 24:
        case 25:
        case 69:
        case 70:
          if (kind == 0 && direction == 0) {
            return 0;
          }
          return 1;
        case 13:
          if (kind != 0 && category != 1 && kind != 3 && kind != 4) {
            return 1;
          }
          return 0;
        // For the hero, tile 14 returns 1 in the hub and 3 elsewhere.
        case 14:
          if (kind == 0) {
            return isHub ? 1 : 3;
          }
          if (category != 1 && kind != 4 && kind != 2) {
            return 1;
          }
          return 0;
        case 22:
          if (kind == 0 && allowDark || category == 1 || kind == 4) {
            return 0;
          }
          return 1;
        case 23:
          if (kind == 0) {
            return 0;
          }
          return 1;
        case 29:
          return direction != 0 ? 0 : 1;
        case 30:
          return direction != 1 ? 0 : 1;
        case 31:
          return direction != 3 ? 0 : 1;
        case 32:
          return direction != 0 && direction != 1 ? 0 : 1;
        case 33:
          return direction != 0 && direction != 3 ? 0 : 1;
        case 34:
          return direction != 2 && direction != 1 ? 0 : 1;
        case 35:
          return direction != 2 && direction != 3 ? 0 : 1;
        case 40:
          if (direction != 0 && direction != 2) {
            return 1;
          }
          return 0;
        // Lock tiles 71, 72 and 73 need keys of kind 13, 14 and 15 in the inventory of the active
        // actor.
        case 71:
          if (actor == activeActor && findInventorySlot(13) >= 0) {
            return 2;
          }
          return 1;
        case 72:
          if (actor == activeActor && findInventorySlot(14) >= 0) {
            return 2;
          }
          return 1;
        case 73:
          if (actor == activeActor && findInventorySlot(15) >= 0) {
            return 2;
          }
          return 1;
        default:
          return 1;
      }
    }
    return 1;
  }

  /**
   * Only straight rows or columns can be clear; a diagonal pair always returns false. The cells
   * strictly between the ends must be tiles 0-22 other than 8 (mask 0x7ffeff), and no category-1
   * actor may stand on the line.
   */
  public final boolean hasClearLine(int x1, int y1, int x2, int y2) {
    boolean clear = false;
    int dx = x2 - x1;
    int dy = y2 - y1;
    // Swapping the ends makes x1 <= x2 and y1 <= y2, so the actor range checks below can use
    // simple bounds.
    if (dx < 0) {
      x1 = x2;
      x2 -= dx;
      dx = -dx;
    }
    if (dy < 0) {
      y1 = y2;
      y2 -= dy;
      dy = -dy;
    }
    int steps = 0;
    int stride = 0;
    if (dx == 0) {
      steps = dy;
      stride = mapWidth;
      clear = true;
    } else if (dy == 0) {
      steps = dx;
      stride = 1;
      clear = true;
    }
    if (clear) {
      int index = x1 + mapWidth * y1;
      // The loop checks steps - 1 cells, so both end cells are skipped.
      while (--steps > 0 && clear) {
        index += stride;
        int tile = tileGrid[index] & 0xff;
        if (!(tile >= 0 && tile < 32 && (1 << tile & 0x7ffeff) > 0)) {
          clear = false;
        }
      }
    }
    if (clear) {
      for (MapActor actor = MapActor.head(); actor != null && clear; actor = actor.nextInList) {
        if (actor.category == 1) {
          int actorX = actor.tileX;
          int actorY = actor.tileY;
          // An actor on the line blocks it unless it is in state 12 and faces across the line.
          if (dx == 0 && actorX == x1 && actorY >= y1 && actorY <= y2
              && (actor.state != 12 || actor.facing != 1 && actor.facing != 3)) {
            clear = false;
          }
          if (dy == 0 && actorY == y1 && actorX >= x1 && actorX <= x2
              && (actor.state != 12 || actor.facing != 0 && actor.facing != 2)) {
            clear = false;
          }
        }
      }
    }
    return clear;
  }

  /**
   * Handles the active actor's arrival (title text, lever, pads, doors and exit) and, for real
   * moves, the tile left behind; returns the tile at the new cell. onMoved is also called with
   * fromX -1 when the player is placed.
   */
  public final int onMoved(MapActor actor, int fromX, int fromY, int x, int y) {
    int tile = getTile(x, y);
    if (actor == activeActor) {
      titleText = null;
      titleDelay = 800;
      titleHold = 1500;
      int index = tileIndex(x, y);
      padTileIndex = -1;
      if (leverIndex >= 0) {
        // The lever tile points toward the active actor, judged from the cell just below the
        // lever.
        int direction = MapActor.dirOf(x - leverX, y - (leverY + 1));
        int current = getTile(leverX, leverY);
        int lever = current;
        switch (direction) {
          case 0:
          case 2:
            lever = 44;
            break;
          case 1:
            lever = 45;
            break;
          case 3:
            lever = 43;
            break;
          default:
            break;
        }
        if (lever != current) {
          setTile(leverX, leverY, lever);
        }
      }
      // Standing below a sign queues its text for the hub HUD: a locked door shows
      // miscStrings[10], a door shows the name of its level.
      TileEvent sign = findEvent(x, y - 1);
      if (sign != null) {
        if (getTile(x, y - 1) == 68) {
          titleText = miscStrings[10];
        } else if (sign.type == 0 || sign.type == 1) {
          titleText = levelNames[sign.data];
        }
        if (titleText != null) {
          titleWidth = font.textWidth(titleText);
          titleScroll = 0;
        }
      }
      switch (tile) {
        // Tile 4 is the hero's pad and tile 5 the other actor's pad.
        case 4:
          if (activeActor == hero) {
            padTileIndex = index;
          }
          break;
        case 5:
          if (activeActor != hero) {
            padTileIndex = index;
          }
          break;
        case 23:
          actor.onTop = false;
          break;
        default:
          break;
      }
    }
    if (fromX >= 0 && fromY >= 0) {
      if (actor == activeActor) {
        MapActor.broadcastTile(activeActor, x, y);
        TileEvent event = findEvent(x, y);
        if (event != null) {
          switch (event.type) {
            case 0:
              // Type 0 doors show the title panel, type 1 doors skip it; both close the view onto
              // the actor first.
              stopSound();
              enterLevel(event.data, false, true);
              break;
            case 1:
              enterLevel(event.data, true, true);
              break;
            case 8:
              completeLevel();
              break;
            default:
              break;
          }
        }
      }
      int left = getTile(fromX, fromY);
      int newTile = -1;
      switch (left) {
        case 10:
          // Leaving an open door tile resets it from progress.
          updateDoorTile(findEvent(fromX, fromY));
          break;
        // Stepping off tile 11 turns it into 12 and stepping off 12 turns it into 22, except for
        // actor kinds 8, 10 and 4.
        case 11:
          if (actor.kind != 8 && actor.kind != 10 && actor.kind != 4) {
            newTile = 12;
          }
          break;
        case 12:
          if (actor.kind != 8 && actor.kind != 10 && actor.kind != 4) {
            newTile = 22;
          }
          break;
        case 23:
          actor.onTop = true;
          break;
        default:
          break;
      }
      if (newTile >= 0) {
        setTile(fromX, fromY, newTile);
      }
      return tile;
    }
    return tile;
  }

  /**
   * True when the actor lies within the tiles shown plus a margin of one tile, with one more row
   * allowed at the bottom.
   */
  public final boolean isVisible(MapActor actor) {
    return actor.tileX >= cameraTileX - 1 && actor.tileY >= cameraTileY - 1 && actor.tileX <= cameraTileX + 10
        && actor.tileY <= cameraTileY + 12 + 1;
  }

  /**
   * Places the given point at the centre of the 240x288 view and clamps the camera to the map; for
   * example, pixelX 100 with no offset gives -20, which is clamped to 0.
   */
  private void centerCamera(int pixelX, int pixelY) {
    int x = pixelX + (viewOffsetX - 120);
    int y = pixelY + (viewOffsetY - 144);
    cameraX = x < minCameraX ? minCameraX : x > maxCameraX ? maxCameraX : x;
    cameraY = y < minCameraY ? minCameraY : y > maxCameraY ? maxCameraY : y;
    cameraTileX = cameraX / 24;
    cameraTileY = cameraY / 24;
  }

  /**
   * Pans rather than jumps: the target is clamped the same way as centerCamera, but it is reached
   * through a tween.
   */
  private void panCameraTo(int pixelX, int pixelY) {
    pixelX -= 120;
    int y = pixelY - 144;
    startCameraTween(pixelX < minCameraX ? minCameraX : pixelX > maxCameraX ? maxCameraX : pixelX,
        y < minCameraY ? minCameraY : y > maxCameraY ? maxCameraY : y);
  }

  private void startCameraTween(int toX, int toY) {
    cameraTween = obtainTween();
    // Takes 12 ms per pixel of approximate distance, capped at 1500 ms.
    int duration = distance(toX, toY, cameraX, cameraY) * 12;
    if (duration > 1500) {
      duration = 1500;
    }
    cameraTween.start(cameraX, cameraY, toX, toY, duration);
  }

  public final void startShake() {
    // A running shake is only restarted once it has fallen below the full length.
    if (SHAKE_STEPS > shakeStep) {
      shakeStep = SHAKE_STEPS;
      playEffect(14, 1, false);
      vibrate(500);
    }
  }

  /**
   * Sets up the rectangle transition around the actor's screen position. Each edge step is 1 +
   * span / 12, where span is the distance to the farther screen edge, so 12 steps always reach it;
   * for example, x 60 gives a span of 180 and a step of 16.
   */
  private void startSlide(int action, MapActor actor) {
    int x = 0 + actor.pixelX - 12 + 12 + viewOffsetX - cameraX;
    int y = 0 + actor.pixelY - 23 + 12 + viewOffsetY - cameraY;
    int spanX = x < 120 ? 240 - x : x;
    int spanY = y < 160 ? 320 - y : y;
    holeBottom = y;
    holeTop = y;
    holeLeft = x;
    holeRight = x;
    holeTopStep = holeBottomStep = 1 + spanY / 12;
    holeRightStep = holeLeftStep = 1 + spanX / 12;
    holeSteps = 12;
    // Action 0 opens the hole outward from the actor; the others start wide and close onto it.
    if (action == 0) {
      holeTopStep = -holeTopStep;
      holeLeftStep = -holeLeftStep;
    } else {
      holeBottomStep = -holeBottomStep;
      holeRightStep = -holeRightStep;
      // Closing slides start each edge 12 steps out and move it back toward the actor.
      holeTop -= holeTopStep * 12;
      holeBottom -= holeBottomStep * 12;
      holeRight -= holeRightStep * 12;
      holeLeft -= holeLeftStep * 12;
    }
    slideAction = action;
    setState(21);
  }

  /**
   * Action 0 opens a door tile, action 1 sends a beam from the actor to the active actor, and
   * action 2 reads a help sign once the actor has waited there for at least 3 ticks.
   */
  public final void onTileAction(MapActor actor, int action, int x, int y) {
    int tile = getTile(x, y);
    int newTile = -1;
    switch (action) {
      case 0:
        if (tile == 8) {
          newTile = 9;
          break;
        }
        if (tile != 25 && tile != 69 && tile != 70 && tile != 24) {
          break;
        }
        newTile = 10;
        break;
      case 1: {
        activeActor.frozen = true;
        actor.frozen = true;
        dimmed = true;
        // The beam starts at the facing-dependent sprite offset of the actor and ends 11 pixels
        // above the active actor.
        int startX = actor.pixelX + MapActor.spriteOffsetX[actor.facing];
        int startY = actor.pixelY + MapActor.spriteOffsetY[actor.facing];
        int endX = activeActor.pixelX + 0;
        int endY = activeActor.pixelY - 11;
        beamTween = obtainTween();
        beamTween.start(startX, startY, endX, endY, 250);
        trailCount = 0;
        trailIndex = 0;
        MapActor.beam = beamTween;
        break;
      }
      case 2: {
        TileEvent event = findEvent(x, y - 1);
        if (event != null) {
          int progress = actor.ticks;
          boolean handled = false;
          switch (event.type) {
            case 50:
              if (progress >= 3) {
                pendingEvent = event;
                pendingActor = MapActor.findBlocker(event.x, event.y, 0, null);
                // The pan puts the actor where the dialog panel draws it, and the message opens
                // from updateGame once the pan ends.
                startCameraTween(pendingActor.pixelX + viewOffsetX - 120, pendingActor.pixelY + viewOffsetY - 83);
                pendingActor.frozen = true;
                dimmed = true;
                handled = true;
              }
              break;
            default:
              break;
          }
          if (handled) {
            actor.setState(0);
          }
        }
        break;
      }
      default:
        break;
    }
    if (newTile >= 0) {
      setTile(x, y, newTile);
    }
  }

  /**
   * Called during MapActor.tickAll for pads: the hero's pad only charges with artifact 2, a
   * candidate nearby and the companion on screen; the other actor's pad charges whenever stepped
   * on. Eight charges start a swap.
   */
  public final void onStep(int type, int x, int y) {
    int index = tileIndex(x, y);
    switch (type) {
      case 4:
        if (padTileIndex != index || !hasArtifact(2) || candidate == null) {
          break;
        }
        if (companion == null) {
          companion = candidate;
        }
        if (!isVisible(companion)) {
          break;
        }
        padActive = true;
        break;
      case 5:
        if (padTileIndex != index) {
          break;
        }
        padActive = true;
        break;
      default:
        break;
    }
    if (padActive) {
      padCharge++;
      if (padCharge >= 8) {
        startSwap();
      }
    }
  }

  /**
   * Flies from the active actor to the other actor over 2000 ms along an arc, freezes both, and
   * waits 300 ms before updateGame moves the tween.
   */
  private void startSwap() {
    swapTween = obtainTween();
    if (activeActor == hero) {
      swapTween.start(hero.pixelX, hero.pixelY, companion.pixelX, companion.pixelY, 2000);
    } else {
      swapTween.start(companion.pixelX, companion.pixelY, hero.pixelX, hero.pixelY, 2000);
    }
    swapTween.setArc(0, -70);
    swapAnimation.start(TARGET_FRAMES, 100);
    dimmed = true;
    hero.frozen = true;
    hero.setState(0);
    // A companion in state 92 keeps its state and is not frozen.
    if (companion.state != 92) {
      companion.frozen = true;
      companion.setState(0);
    }
    padTileIndex = -1;
    pauseTime = 300;
    playEffect(9, 1, false);
  }

  /**
   * Keeps the nearest candidate offered, since the old one is only replaced by a strictly smaller
   * distance.
   */
  public final void offerCandidate(MapActor actor, int distance) {
    if (candidate == null || candidateDistance > distance) {
      candidate = actor;
      candidateDistance = distance;
    }
  }

  public final void clearCandidate() {
    candidate = null;
  }

  /**
   * 90 holds the camera, 91 flashes and gives control back to the hero if another actor caused it,
   * and 92 or 96 start the 1500 ms fail delay that restarts the level.
   */
  public final void onEvent(MapActor actor, int event) {
    switch (event) {
      case 90:
        playEffect(11, 1, false);
        cameraHeld = true;
        return;
      case 91:
        flashTime = 1000;
        if (actor != activeActor) {
          activeActor = hero;
          companion = null;
          panCameraTo(activeActor.pixelX, activeActor.pixelY);
          pauseTime = 300;
        }
        playEffect(10, 1, false);
        return;
      case 92:
      case 96:
        failTime = 1500;
        break;
      case 93:
        playEffect(12, 1, false);
        return;
      case 94:
        playEffect(13, 1, false);
        return;
      case 95:
        playEffect(10, 1, false);
        return;
      default:
        break;
    }
  }

  /**
   * Removes the actor from the map and flies a copy to its HUD place on a free fly slot; keys
   * reserve an inventory slot with -2 until they land.
   */
  public final void collect(MapActor actor) {
    Tweener tween = null;
    for (int i = 8; --i >= 0;) {
      if (flyActors[i] == null) {
        flyActors[i] = actor;
        tween = flyTweens[i] = obtainTween();
        break;
      }
    }
    tween.slot = -1;
    int slot = 0;
    int kind = actor.kind;
    int keyIndex = indexOf(KEY_ITEMS, kind);
    int artifactIndex = indexOf(ARTIFACT_KINDS, kind);
    int targetX;
    int targetY;
    if (keyIndex >= 0) {
      // The lowest empty slot wins because the loop runs downward; with no empty slot, slot 0 is
      // used.
      for (int i = 3; --i >= 0;) {
        if (inventory[i] == -1) {
          slot = i;
        }
      }
      tween.slot = slot;
      inventory[slot] = -2;
      // Key slots are 26 pixels apart starting at 84, plus 10, so slot 1 lands at x 120.
      targetX = 84 + 26 * slot + 2 - -8;
      targetY = 28;
    } else if (kind == 11) {
      targetX = 21;
      targetY = 23;
    } else if (artifactIndex >= 0 || kind == 12) {
      // Artifacts and story pages fly to (120, 83) on screen, where the dialog panel draws the
      // pending actor.
      targetX = 120;
      targetY = -205;
      showingArtifact = true;
      dimmed = true;
    } else {
      targetX = 32;
      targetY = 32;
    }
    // Targets are given relative to the HUD, so 288 is added to reach screen coordinates.
    targetY += 288;
    int startX = actor.pixelX + viewOffsetX - cameraX;
    int startY = actor.pixelY + viewOffsetY - cameraY;
    // The arc bends away from the screen centre and upward in proportion to the start position.
    int arcX = (startX - 120) * -40 / 120;
    int arcY = startY * -90 / 320;
    tween.start(startX, startY, targetX, targetY, 1000);
    tween.setArc(arcX, arcY);
    if (beamTween == null) {
      if (kind == 11) {
        playEffect(7, 1, false);
      } else if (!isHub) {
        playEffect(8, 1, false);
      }
    }
    actor.locked = false;
    MapActor.recycle(actor);
  }

  /**
   * Uses the key matching the lock in front of the actor, defaulting to kind 13, and marks the
   * lock cell with the target animation.
   */
  public final void useKey(int tileX, int tileY, int direction) {
    int x = tileX + MapActor.dirDeltaX[direction];
    int y = tileY + MapActor.dirDeltaY[direction];
    int index = tileIndex(x, y);
    int lock = tileGrid[index] & 0xff;
    int key = 13;
    switch (lock) {
      case 72:
        key = 14;
        break;
      case 73:
        key = 15;
        break;
      default:
        break;
    }
    useItem(key);
    setTarget(index, x, y);
    playEffect(5, 1, false);
  }

  /**
   * Before moving the marker, the old marked cell becomes tile 24 if it was the exit, otherwise
   * tile 8.
   */
  private void setTarget(int index, int x, int y) {
    if (targetTileIndex >= 0) {
      int tile = targetTileIndex == exitTileIndex ? 24 : 8;
      setTile(targetTileX, targetTileY, tile);
    }
    targetTileIndex = index;
    targetTileX = x;
    targetTileY = y;
    targetAnimation.start(TARGET_FRAMES, 100);
  }

  /**
   * Returns the last-stored event at that cell, or null.
   */
  private TileEvent findEvent(int x, int y) {
    TileEvent found = null;
    for (int i = tileEventCount; --i >= 0;) {
      TileEvent event = tileEvents[i];
      if (event.x == x && event.y == y) {
        found = event;
        break;
      }
    }
    return found;
  }

  /**
   * Setting the type to -1 keeps the event in the list but makes it match no handler.
   */
  public final void clearCell(int x, int y) {
    TileEvent event = findEvent(x, y);
    if (event != null) {
      event.type = -1;
    }
  }

  /**
   * Does one step of start-up per call. Stage 0 shows splashes 0..2, and stages 1..12 load fonts,
   * strings, images, sprites, pools and key bindings. An exception leaves loadStage unchanged, so
   * the same stage is retried on the next call.
   */
  private void loadNext() {
    try {
      if (loadStage == 0) {
        splashReady = false;
        splashIndex++;
        splashImage = null;
        portraitImage = null;
        portraitBackground = null;
        collectGarbage();
        if (splashIndex == 0) {
          loadSounds("/s.bin", SOUND_TABLE);
        }
        // After the third splash, loading moves on to stage 1.
        if (splashIndex >= 3) {
          loadStage++;
        } else if (splashIndex == 1) {
          splashTime = SPLASH_DURATIONS[splashIndex];
          portraitPhase = 0;
          scrollOffset = 96;
          revealWidth = 0;
          dataStream = openResource("/anim.bin");
          portraitImage = readImage(dataStream);
          splashImage = readImage(dataStream);
          portraitBackground = readImage(dataStream);
          dataStream.close();
          dataStream = null;
          collectGarbage();
        } else {
          splashImage = Image.createImage(SPLASH_IMAGES[splashIndex]);
          waitTime = SPLASH_DURATIONS[splashIndex];
        }
        if (splashIndex == 1) {
          playEffect(0, 0, true);
        }
        splashReady = true;
        return;
      }
      if (loadStage == 1) {
        font = new BitmapFont("/font_14x20.cf");
        menuStrings = readStrings("/menu.bin");
        miscStrings = readStrings("/misc.bin");
        creditStrings = readStrings("/credits.bin");
        levelNames = readStrings("/levels.bin");
        if (appVersion == null) {
          appVersion = midlet.getAppProperty("MIDlet-Version");
        }
        miscStrings[8] = replace(miscStrings[8], "%version%", appVersion);
        mainImage = Image.createImage("/main_240x320.png");
      } else if (loadStage != 2) {
        if (loadStage == 3) {
          dataStream = openResource("/characters.bin");
          portraits = new Image[5];
          for (int i = 0; i < 5; i++) {
            portraits[i] = readImage(dataStream);
          }
          dataStream.close();
          dataStream = null;
        } else if (loadStage == 4) {
          dataStream = openResource("/res.bin");
          tileImage = readImage(dataStream);
        } else if (loadStage == 5) {
          loadedExtra++;
        } else if (loadStage != 6) {
          if (loadStage == 7) {
            signSprites = readSprite(dataStream, 12, 16, 0);
          } else if (loadStage == 8) {
            int batch = 4;
            // Reads up to four frame images per call; the stage is repeated until four are
            // registered.
            while (loadedFrames < 4 && --batch >= 0) {
              Image image = readImage(dataStream);
              MapActor.registerFrames(image, loadedFrames);
              loadedFrames++;
            }
            if (loadedFrames < 4) {
              loadStage--;
            }
          } else if (loadStage == 9) {
            actorSprites = readSprite(dataStream, 24, 24, 3);
            MapActor.bubbleFrame = actorSprites;
            flashImage = readImage(dataStream);
            MapActor.shadowImage = readImage(dataStream);
            dataStream.close();
            dataStream = null;
          } else if (loadStage == 10) {
            // /ui.bin is opened here and read and closed in stage 11.
            dataStream = openResource("/ui.bin");
            hudImage = readImage(dataStream);
            storyMarkImage = readImage(dataStream);
            storyPageImage = readImage(dataStream);
            storySlotImage = readImage(dataStream);
          } else if (loadStage == 11) {
            itemSprites = readSprite(dataStream, 16, 16, 4);
            slotSprites = readSprite(dataStream, 18, 18, 2);
            digitSprites = readSprite(dataStream, 7, 9, 0);
            softKeySprites = readSprite(dataStream, 16, 16, 2);
            arrowSprites = readSprite(dataStream, 13, 10, 1);
            cursorSprites = readSprite(dataStream, 9, 9, 2);
            frameTop = readImage(dataStream);
            frameSide = readImage(dataStream);
            frameCorner = readImage(dataStream);
            dataStream.close();
            dataStream = null;
          } else if (loadStage == 12) {
            // Allocates the tween, event and animation pools that loadLevel and readLevel use, so
            // no level can load before this stage.
            MapActor.setLevel(this);
            for (int i = 8; --i >= 0;) {
              tweenPool[i] = new Tweener();
            }
            for (int i = 32; --i >= 0;) {
              tileEvents[i] = new TileEvent();
            }
            for (int i = 4; --i >= 0;) {
              CountdownTimer animation = new CountdownTimer();
              tileAnimations[i] = animation;
              animation.start(ANIMATION_FRAMES[i], ANIMATION_DELAYS[i]);
            }
            setKeyTable(4, KEY_TABLE);
            bindKey(keyCodes, KEY_UP, 0);
            bindKey(keyCodes, KEY_UP, 4);
            bindKey(keyCodes, KEY_DOWN, 1);
            bindKey(keyCodes, KEY_DOWN, 5);
            bindKey(keyCodes, KEY_FIRE, 2);
            bindKey(softKeyCodes, 0, 2);
            bindKey(softKeyCodes, 2, 3);
            bindKey(softKeyCodes, 1, 6);
            bindKey(softKeyCodes, 2, 6);
            loadingDone = true;
          }
        }
      }
      loadStage++;
    } catch (Exception e) {
    }
    collectGarbage();
  }

  private FrameSprite readSprite(DataInputStream stream, int width, int height, int flags) throws IOException {
    Image image = readImage(stream);
    return new FrameSprite(image, width, height, flags);
  }

  /**
   * Draws the current state; most panels repaint their contents only while a redraw counter is
   * positive, and the soft key icons are always drawn last.
   */
  public final void paintScreen(Graphics graphics) {
    if (painting) {
      return;
    }
    painting = true;
    graphics.setClip(0, 0, 240, 320);
    if (font != null) {
      font.palette = null;
    }
    boolean redraw = contentRedraw > 0 || panelRedraw > 0 || fullRedraw > 0;
    switch (state) {
      case 20: {
        drawMap(graphics, false, !dimmed);
        if (!dimmed) {
          drawHud(graphics, false);
        }
        for (int i = 8; --i >= 0;) {
          MapActor actor = flyActors[i];
          if (actor == null) {
            continue;
          }
          Tweener tween = flyTweens[i];
          actor.draw(graphics, tween.x, tween.y);
        }
        break;
      }
      case 21:
        // Closing slides keep the last picture beneath and only redraw it on a full redraw; the
        // opening slide redraws the map each frame.
        if (fullRedraw > 0 || slideAction == 0) {
          drawGameBackground(graphics);
        }
        // Four rectangles cover the screen outside the hole.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 240, holeTop);
        graphics.fillRect(0, holeBottom, 240, 320 - holeBottom);
        graphics.fillRect(0, holeTop, holeLeft, holeBottom - holeTop);
        graphics.fillRect(holeRight, holeTop, 240 - holeRight, holeBottom - holeTop);
        break;
      case 30: {
        drawPanel(graphics);
        textHeight = textMetrics[0];
        // The title is centred on y 75 using the laid-out text height.
        int top = 75 - (textHeight >> 1);
        font.palette = waveOffsets;
        font.paletteOffset = 0;
        drawTextBlock(graphics, font, titleText, textMetrics, 13, top);
        font.palette = null;
        graphics.drawImage(portraits[portraitIndex], 120, 165, 3);
        break;
      }
      case 31: {
        drawPanel(graphics);
        if (!redraw) {
          break;
        }
        textHeight = textMetrics[0];
        int top = 75 - (textHeight >> 1);
        drawTextBlock(graphics, font, titleText, textMetrics, 13, top);
        graphics.drawImage(portraits[portraitIndex], 120, 165, 3);
        font.drawText(graphics, miscStrings[0], 120, 290, 33);
        break;
      }
      case 33:
        drawPanel(graphics);
        if (!redraw) {
          break;
        }
        font.drawText(graphics, miscStrings[2], 120, 45, 17);
        drawResults(graphics, RESULT_LINES_LEVEL, 150, 24);
        drawResults(graphics, RESULT_LINES_TOTAL, 230, 24);
        break;
      case 40:
      case 41: {
        drawPanel(graphics);
        if (!redraw) {
          break;
        }
        font.drawText(graphics, miscStrings[3], 120, 45, 17);
        drawResults(graphics, RESULT_LINES_TOTAL, 230, 24);
        for (int i = 3; --i >= 0;) {
          int x = ARTIFACT_SLOT_X[i];
          int y = ARTIFACT_SLOT_Y[i];
          slotSprites.drawFrame(graphics, x, y, i);
          if (artifactFound[i]) {
            int icon = indexOf(ITEM_ICONS, ARTIFACT_KINDS[i]);
            itemSprites.drawFrame(graphics, x + 1, y + 1, icon);
          }
          if (state == 41 || selectedFolder != 0 || i != selectedItem) {
            continue;
          }
          cursorSprites.drawFrame(graphics, x - 10, y + 4, 1);
          cursorSprites.drawFrame(graphics, x + 19, y + 4, 3);
        }
        // Each story slot is 10 pixels apart and clipped to 11x32, so neighbouring slot images
        // overlap by one pixel.
        for (int i = 0, x = 69; i < 10; i++, x += 10) {
          graphics.setClip(x, 145, 11, 32);
          graphics.drawImage(storySlotImage, x, 145, 20);
          if (state != 41 && selectedFolder == 1 && i == selectedItem) {
            cursorSprites.drawFrame(graphics, x + 1, 135, 2);
            cursorSprites.drawFrame(graphics, x + 1, 178, 0);
          }
        }
        for (int i = 0, x = 69; i < 10; i++, x += 10) {
          if (storyFound[i]) {
            graphics.setClip(x, 145, 11, 32);
            graphics.drawImage(storyPageImage, x, 145, 20);
            graphics.drawImage(storyMarkImage, x + 5, 152, 20);
          }
        }
        break;
      }
      case 50:
        graphics.setColor(-15658735);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(6, 80, 228, 160);
        // The ending text is drawn at the y value of scrollTween, which moves it up from 160.
        drawTextBlock(graphics, font, miscStrings[11], textMetrics, 0, 6, 80 + scrollTween.y, true);
        break;
      case 51: {
        graphics.setColor(-15658735);
        graphics.fillRect(0, 0, 240, 320);
        layoutText(font, miscStrings[13], 228, textMetrics, 1);
        int top = 160 - (textMetrics[0] >> 1);
        drawTextBlock(graphics, font, miscStrings[13], textMetrics, 6, top);
        break;
      }
      case 80:
        drawPanel(graphics);
        break;
      case 81: {
        drawPanel(graphics);
        if (!redraw) {
          break;
        }
        // Items are centred horizontally, and the cursor arrows sit left and right of the selected
        // item's bounds.
        int left = 240 - menuWidth >> 1;
        if (titleLine != null) {
          font.drawText(graphics, titleLine, 120, menuTop - 30, 17);
        }
        if (subtitleLine != null) {
          drawTextBlock(graphics, font, subtitleLine, textMetrics, 13, subtitleY);
        }
        drawMenu(graphics, left, menuTop, 17);
        int[] bounds = getItemBounds(menuSelection, 1);
        int leftX = left + bounds[0] - 12;
        int rightX = left + bounds[0] + bounds[2] + 1;
        int y = menuTop + bounds[1] + (font.lineHeight - 9 >> 1) - 1;
        cursorSprites.drawFrame(graphics, leftX, y, 1);
        cursorSprites.drawFrame(graphics, rightX, y, 3);
        break;
      }
      case 82: {
        drawPanel(graphics);
        int top = panelCenterY - (panelHeight >> 1);
        // Bit 1 asks for the up arrow and bit 2 for the down arrow.
        int arrows = scrollArrows();
        if ((arrows & 1) > 0) {
          drawScrollArrow(graphics, top, 0);
        }
        if ((arrows & 2) > 0) {
          drawScrollArrow(graphics, top + panelHeight - 10, 1);
        }
        if (redraw) {
          drawDialog(graphics, 13, panelCenterY - (dialogHeight >> 1));
        }
        break;
      }
      case 83: {
        drawPanel(graphics);
        graphics.drawImage(portraits[CREDIT_PORTRAITS[creditIndex]], 120, 105, 3);
        int line = creditIndex << 1;
        int half = textMetrics[0] >> 1;
        drawTextBlock(graphics, font, creditStrings[line], textMetrics, 13, 195 - half);
        font.palette = waveOffsets;
        font.paletteOffset = 0;
        font.drawText(graphics, creditStrings[line + 1], 120, 245, 3);
        font.palette = null;
        break;
      }
      case 90:
        if (splashIndex >= 0 && splashReady) {
          if (loadStage == 0) {
            graphics.setColor(SPLASH_COLORS[splashIndex]);
            graphics.fillRect(0, 0, 240, 320);
            // Splash 1: background tiles in rows of 48 pixels, each row shifted 48 pixels the
            // other way, then the title revealed from the centre outward.
            if (splashIndex == 1) {
              graphics.setClip(80, 75, 80, 83);
              if (portraitPhase == 2) {
                graphics.drawImage(portraitImage, 80, 75, 20);
              } else {
                int row = 0;
                int offset = scrollOffset;
                for (int y = 0; y < 83; y += 48) {
                  for (int x = offset; x + 96 >= 0; x -= 96) {
                    graphics.drawImage(portraitBackground, 80 + x, 75 + y, 20);
                  }
                  if (row == 0) {
                    offset += 48;
                  } else {
                    offset -= 48;
                  }
                  row = 1 - row;
                }
                graphics.drawImage(portraitImage, 0, 75, 20);
              }
              if (portraitPhase == 1) {
                graphics.setClip(120, 165, revealWidth, 48);
                // Both halves are revealWidth wide; at 57 they span x 63 to 177, the same place
                // where phase 2 draws the full title.
                graphics.drawImage(splashImage, 120 + revealWidth - 114, 165, 20);
                graphics.setClip(120 - revealWidth, 165, revealWidth, 48);
                graphics.drawImage(splashImage, 120 - revealWidth, 165, 20);
              } else if (portraitPhase == 2) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(splashImage, 63, 165, 20);
              }
            } else {
              int x = 240 - splashImage.getWidth() >> 1;
              int y = 320 - splashImage.getHeight() >> 1;
              graphics.drawImage(splashImage, x, y, 20);
            }
          } else if (loadStage > 1) {
            drawMainBackground(graphics);
            // For example, stage 8 with four frames and one extra gives 100 * 13 / 17 = 76
            // percent.
            int percent = 100 * (loadStage + loadedCount + loadedFrames + loadedExtra) / LOAD_STEPS;
            String text = replace(miscStrings[1], "%pc%", percent);
            font.drawText(graphics, text, 120, 295, 17);
          }
        }
        break;
      case 91:
        drawMainBackground(graphics);
        font.drawText(graphics, miscStrings[15], 120, 295, 17);
        break;
      default:
        break;
    }
    graphics.setClip(0, 0, 240, 320);
    if (inputBlockTime <= 0) {
      int leftIcon = softKeyIcon(0);
      int rightIcon = softKeyIcon(1);
      if (leftIcon >= 0) {
        softKeySprites.drawFrame(graphics, 1, 303, SOFT_KEY_FRAMES[leftIcon], false);
      }
      if (rightIcon >= 0) {
        softKeySprites.drawFrame(graphics, 223, 303, SOFT_KEY_FRAMES[rightIcon], false);
      }
    }
    if (fullRedraw > 0) {
      fullRedraw--;
    }
    if (panelRedraw > 0) {
      panelRedraw--;
    }
    if (contentRedraw > 0) {
      contentRedraw--;
    }
    painting = false;
  }

  private void drawScrollArrow(Graphics graphics, int y, int type) {
    // The animation frame adds 0 or 2 to the arrow type.
    int frame = type + arrowAnimation.frame;
    arrowSprites.drawFrame(graphics, 114, y, frame);
  }

  /**
   * Values shown during the count-up: level lines show what is left to count, and total lines
   * subtract it, so totals rise as level values fall.
   */
  private void drawResults(Graphics graphics, int[] lines, int y, int spacing) {
    for (int i = 0; i < lines.length; i++) {
      int line = lines[i];
      int value = 0;
      switch (line) {
        case 4:
          value = goalCountdown;
          break;
        case 5:
          value = bonusCountdown;
          break;
        case 6:
          value = totalGoals - goalCountdown;
          break;
        case 7:
          value = totalBonus - bonusCountdown;
          break;
        default:
          break;
      }
      font.drawText(graphics, miscStrings[line], 20, y, 20);
      font.drawInt(graphics, value, 220, y, 24);
      y += spacing;
    }
  }

  /**
   * Reuses the snapshot when one is set, otherwise draws the map without the HUD.
   */
  private void drawGameBackground(Graphics graphics) {
    if (useSnapshot) {
      graphics.drawImage(snapshotImage, 0, 0, 20);
      return;
    }
    drawMap(graphics, true, false);
  }

  private void drawMainBackground(Graphics graphics) {
    if (mainImage != null) {
      graphics.drawImage(mainImage, 120, 0, 17);
    }
  }

  /** layer 1 draws front tiles, 2 back tiles, 3 everything; dirty tiles are always drawn */
  private void drawTiles(Graphics graphics, int left, int top, int start, int count, int columns, int layer) {
    // Walks a columns-wide block of cells starting at start, with skip moving to the next map row.
    // Sign tiles become a base tile plus a sign frame, hidden cells show a substitute tile, and
    // dirty flags are cleared after each cell.
    int skip = mapWidth - columns;
    int x = left;
    int y = top;
    int index = start;
    int column = 0;
    for (int i = 0; i < count; i++) {
      int cell = tileGrid[index];
      int tile = cell & 0xff;
      boolean front = (cell & 0x8000000) > 0;
      boolean dirty = (cell & 0x10000000) > 0;
      boolean draw = dirty || layer == 3 || layer == 1 && front || layer == 2 && !front;
      // Tiles from 75 up are not drawn.
      if (tile < 75 && draw) {
        int signFrame = -1;
        int litTile = -1;
        int topTile = -1;
        if (tile >= 68) {
          int sign = tile - 68;
          signFrame = SIGN_FRAMES[sign];
          tile = SIGN_BASE_TILES[sign];
        }
        boolean hidden = (cell & 0x1000000) > 0;
        boolean glow = (cell & 0x4000000) > 0;
        // Once artifact 0 is owned, the real tile of a hidden cell is drawn again inside a 96x96
        // area around the active actor over its substitute.
        if (hidden) {
          if (hasArtifact(0)) {
            litTile = tile;
          }
          switch (tile) {
            case 0:
            case 13:
              tile = 22;
              glow = true;
              break;
            case 8:
              tile = 41;
              break;
            default:
              break;
          }
        }
        // The tile image is a vertical strip of 24-pixel tiles, so each tile is drawn offset
        // upward by tile * 24 inside a one-tile clip.
        graphics.setClip(x, y, 24, 24);
        int animation = cell >>> 29 & 0xff;
        if (animation > 0) {
          tile = tileAnimations[animation - 1].frame;
        } else if (glow) {
          switch (tile) {
            case 4:
            // The pad the player stands on is coloured by its charge; other pads use the first
            // glow colour.
            case 5: {
              int level = 0;
              if (index == padTileIndex) {
                level = padCharge;
              }
              graphics.setColor(GLOW_COLORS[level]);
              graphics.fillRect(x, y, 24, 24);
              break;
            }
            // Tiles 9 and 10 are drawn as tile 0 with the original tile on top.
            case 9:
            case 10:
              topTile = tile;
              tile = 0;
              break;
            case 22: {
              if (index - mapWidth < 0) {
                break;
              }
              // Tile 22 picks an edge variant from the tile stored for the cell above, unless it
              // is in the top row.
              int above = cell >> 16 & 0xff;
              switch (above) {
                case 6:
                  tile = 20;
                  break;
                case 7:
                  tile = 21;
                  break;
                case 13:
                  tile = 19;
                  break;
                case 14:
                  tile = 18;
                  break;
                case 22:
                  break;
                default:
                  tile = 17;
                  break;
              }
              if ((cell & 0x2000000) > 0) {
                if (!hidden && hasArtifact(0)) {
                  litTile = tile;
                }
                tile = 22;
              }
              break;
            }
            default:
              break;
          }
        }
        graphics.drawImage(tileImage, x, y - tile * 24, 20);
        if (litTile >= 0) {
          graphics.clipRect(activeActor.pixelX - 48 - cameraX, activeActor.pixelY - 48 - cameraY, 96, 96);
        }
        if (litTile >= 0) {
          graphics.drawImage(tileImage, x, y - litTile * 24, 20);
        }
        if (topTile >= 0) {
          graphics.drawImage(tileImage, x, y - topTile * 24, 20);
        }
        if (signFrame >= 0) {
          signSprites.drawFrame(graphics, x + 6, y + 4, signFrame);
        }
      }
      if (dirty) {
        tileGrid[index] &= 0xefffffff;
      }
      x += 24;
      index++;
      if (++column >= columns) {
        column = 0;
        index += skip;
        x = left;
        y += 24;
      }
    }
  }

  /**
   * Draws the map layers, the actors, the overlays and the flash, then fills the border bands
   * around a centred map. The tile layer lives in two buffers so that a camera move only redraws
   * the strip it uncovers.
   */
  private void drawMap(Graphics graphics, boolean background, boolean withHud) {
    if (dimmed) {
      graphics.setColor(-15658735);
      graphics.fillRect(0, 0, 240, 288);
    }
    // Partial tiles at the edges need an extra column or row when the camera is not tile-aligned.
    int offsetX = -(cameraX % 24);
    int offsetY = -(cameraY % 24);
    int columns = 10;
    int rows = 12;
    if (mapWidth < 10) {
      columns = mapWidth;
    } else if (offsetX < 0) {
      columns++;
    }
    if (mapHeight < 12) {
      rows = mapHeight;
    } else if (offsetY < 0) {
      rows++;
    }
    int count = columns * rows;
    int start = tileIndex(cameraX / 24, cameraY / 24);
    graphics.translate(0 + viewOffsetX + shakeX, 0 + viewOffsetY + shakeY);
    graphics.setClip(0, 0, viewWidth, viewHeight);
    if (!dimmed) {
      // the map is kept in two buffers; after a camera move only the uncovered strips are redrawn
      int dx = lastCameraX - cameraX;
      int dy = lastCameraY - cameraY;
      Graphics target = frontBuffer == bufferB ? bufferBGraphics : bufferAGraphics;
      if (bufferValid) {
        if (dx != 0 || dy != 0) {
          // On a move, the current picture is copied shifted by the camera change into the other
          // buffer, which then becomes the front buffer.
          target = target == bufferBGraphics ? bufferAGraphics : bufferBGraphics;
          target.setClip(0, 0, viewWidth, viewHeight);
          target.drawImage(frontBuffer, dx, dy, 20);
          frontBuffer = frontBuffer == bufferA ? bufferB : bufferA;
        }
        int layer = 2;
        if (background) {
          layer = 3;
        } else {
          // Front-layer and dirty tiles are redrawn over the whole view each frame; the uncovered
          // strips below use layer 2, or layer 3 for a background paint.
          drawTiles(target, offsetX, offsetY, start, count, columns, 1);
        }
        if (dy != 0) {
          int rowCount = rows;
          int areaY = offsetY;
          int areaStart = start;
          // A positive change means the camera moved up, uncovering rows at the top; otherwise the
          // rows still valid at the top are skipped. For example, offsetY 0 and a change of -5 on
          // a 288-high view skip 11 rows and redraw only the row at y 264.
          if (dy > 0) {
            rowCount = 0;
            for (int y = offsetY; y < dy; y += 24) {
              rowCount++;
            }
          } else {
            while (areaY + 24 <= viewHeight + dy) {
              areaY += 24;
              areaStart += mapWidth;
              rowCount--;
            }
          }
          drawTiles(target, offsetX, areaY, areaStart, columns * rowCount, columns, layer);
        }
        if (dx != 0) {
          int columnCount = columns;
          int areaX = offsetX;
          int areaStart = start;
          if (dx > 0) {
            columnCount = 0;
            for (int x = offsetX; x < dx; x += 24) {
              columnCount++;
            }
          } else {
            while (areaX + 24 <= viewWidth + dx) {
              areaX += 24;
              areaStart++;
              columnCount--;
            }
          }
          int areaCount = columnCount * rows;
          drawTiles(target, areaX, offsetY, areaStart, areaCount, columnCount, layer);
        }
      } else {
        target.setClip(0, 0, viewWidth, viewHeight);
        drawTiles(target, offsetX, offsetY, start, count, columns, 2);
      }
      bufferValid = true;
      graphics.drawImage(frontBuffer, 0, 0, 20);
      lastCameraX = cameraX;
      lastCameraY = cameraY;
    }
    // Actors are drawn in two passes, before and after the overlays, so overlays cover first-pass
    // actors only.
    graphics.translate(-cameraX, -cameraY);
    if (targetTileIndex >= 0) {
      actorSprites.drawFrame(graphics, targetTileX * 24, targetTileY * 24, targetAnimation.frame);
    }
    if (swapTween != null) {
      int x = swapTween.x - 12;
      int y = swapTween.y - 23;
      actorSprites.drawFrame(graphics, x, y, swapAnimation.frame);
    }
    MapActor.drawAll(graphics, dimmed, false);
    graphics.translate(cameraX, cameraY);
    if (!dimmed) {
      int skip = mapWidth - columns;
      int x = offsetX;
      int y = offsetY;
      int index = start;
      int column = 0;
      for (int i = 0; i < count; i++) {
        int overlay = tileGrid[index] >> 8 & 0xff;
        if (overlay > 0) {
          overlay--;
          graphics.setClip(x, y, 24, 24);
          graphics.drawImage(tileImage, x, y - overlay * 24, 20);
        }
        x += 24;
        index++;
        if (++column >= columns) {
          column = 0;
          index += skip;
          x = offsetX;
          y += 24;
        }
      }
    }
    graphics.translate(-cameraX, -cameraY);
    MapActor.drawAll(graphics, dimmed, true);
    if (flashTime > 0) {
      int x = activeActor.pixelX - 16;
      int y = activeActor.pixelY - 35;
      graphics.setClip(x, y, 32, 10);
      graphics.drawImage(flashImage, x, y, 20);
    }
    graphics.translate(cameraX - (0 + viewOffsetX + shakeX), cameraY - (0 + viewOffsetY + shakeY));
    graphics.setClip(0, 0, 240, 320);
    if (dimmed) {
      graphics.setColor(-15658735);
    } else {
      graphics.setColor(-16777216);
    }
    // borders around a map smaller than the screen
    int top = viewOffsetY + 0;
    int bottom = viewOffsetY + 320 - 288;
    int left = viewOffsetX + 0;
    int right = viewOffsetX + 240 - 240;
    if (shakeStep > 0) {
      if (shakeX < 0) {
        right -= shakeX;
      } else if (shakeX > 0) {
        left += shakeX;
      }
      if (shakeY < 0) {
        bottom -= shakeY;
      } else if (shakeY > 0) {
        top += shakeY;
      }
    }
    if (withHud) {
      bottom -= 32;
    }
    if (top > 0) {
      graphics.fillRect(0, 0, 240, top);
    }
    if (bottom > 0) {
      if (withHud) {
        graphics.fillRect(0, 288 - bottom, 240, bottom);
      } else {
        graphics.fillRect(0, 320 - bottom, 240, bottom);
      }
    }
    if (left > 0) {
      graphics.fillRect(0, top, left, 320 - (top + bottom));
    }
    if (right > 0) {
      graphics.fillRect(240 - right, top, right, 320 - (top + bottom));
    }
  }

  /**
   * Draws one tile in map coordinates, using the same strip lookup as drawTiles.
   */
  public final void drawTileAt(Graphics graphics, int tileX, int tileY, int tile) {
    int x = tileX * 24;
    int y = tileY * 24;
    graphics.setClip(x, y, 24, 24);
    graphics.drawImage(tileImage, x, y - tile * 24, 20);
  }

  public final void clipAroundPlayer(Graphics graphics) {
    graphics.setClip(activeActor.pixelX - 48, activeActor.pixelY - 48, 96, 96);
  }

  public static void clipTile(Graphics graphics, int tileX, int tileY) {
    graphics.setClip(tileX * 24, tileY * 24, 24, 24);
  }

  /**
   * Clips to the view from the camera top down to the bottom of the given map row.
   */
  public final void clipToRow(Graphics graphics, int row) {
    int height = (row + 1) * 24 - cameraY;
    graphics.setClip(cameraX, cameraY, viewWidth, height);
  }

  /**
   * Draws the 32-pixel HUD under the map: the hub shows the sign title or an image, other levels
   * show three inventory slots, the goal icon, the goals left and the score.
   */
  private void drawHud(Graphics graphics, boolean frameOnly) {
    graphics.translate(0, 288);
    graphics.setClip(0, 0, 240, 32);
    graphics.setColor(-12451502);
    graphics.fillRect(0, 0, 240, 32);
    graphics.setColor(-10991);
    graphics.fillRect(0, 1, 240, 1);
    if (frameOnly) {
      graphics.translate(0, -288);
      return;
    }
    if (isHub) {
      if (titleText != null && titleDelay <= 0) {
        graphics.setColor(-13500353);
        graphics.fillRect(28, 6, 184, 23);
        graphics.translate(0, -288);
        if (titleWidth > 182) {
          graphics.setClip(28, 294, 184, 23);
          // Draws the text repeatedly, one text width plus 20 pixels apart, until the 182-pixel
          // box is filled.
          for (int scroll = titleScroll; -scroll < 182; scroll -= titleWidth + 20) {
            font.drawText(graphics, titleText, 29 - scroll, 296, 20);
          }
        } else {
          font.drawText(graphics, titleText, 120, 296, 17);
        }
        graphics.translate(0, 288);
      } else {
        graphics.drawImage(hudImage, 120, 3, 17);
      }
    } else {
      graphics.setColor(-13500353);
      int x = 84;
      for (int i = 0; i < 3; i++) {
        graphics.setClip(x, 7, 20, 20);
        graphics.fillRect(x, 7, 20, 20);
        int item = inventory[i];
        if (item >= 0) {
          int icon = indexOf(ITEM_ICONS, item);
          itemSprites.drawFrame(graphics, x + 2, 9, icon, false);
        }
        x += 26;
      }
      itemSprites.drawFrame(graphics, 13, 4, goalAnimation.frame);
      itemSprites.drawFrame(graphics, 24, 13, 3);
      drawNumber(graphics, 6, 8, goalsRemaining);
      drawNumber(graphics, 40, 16, scoreGained);
    }
    graphics.translate(0, -288);
  }

  private void drawPanel(Graphics graphics) {
    boolean redraw = fullRedraw > 0 || panelRedraw > 0;
    switch (panelStyle) {
      case 0:
        if (redraw) {
          graphics.setColor(-16777216);
          graphics.fillRect(0, 0, 240, 320);
        }
        break;
      case 1:
        if (redraw) {
          drawMainBackground(graphics);
        }
        break;
      case 2:
        if (redraw) {
          drawGameBackground(graphics);
          drawHud(graphics, true);
        }
        break;
      case 3:
        graphics.setColor(-16777216);
        if (redraw) {
          graphics.fillRect(0, 0, 240, 320);
        } else {
          graphics.fillRect(108, 60, 24, 24);
        }
        pendingActor.draw(graphics, 120, 83);
        break;
      default:
        break;
    }
    if (redraw || contentRedraw > 0) {
      graphics.setColor(-12451502);
      int left = 120 - (panelWidth >> 1);
      int top = panelCenterY - (panelHeight >> 1);
      graphics.setClip(left, top, panelWidth, panelHeight);
      graphics.fillRect(left, top, panelWidth, panelHeight);
      for (int x = 0; x < panelWidth; x += 32) {
        graphics.drawImage(frameTop, left + x, top, 20);
        graphics.drawImage(frameTop, left + x, top + panelHeight - 5, 20);
      }
      for (int y = 0; y < panelHeight; y += 32) {
        graphics.drawImage(frameSide, left, top + y, 20);
        graphics.drawImage(frameSide, left + panelWidth - 5, top + y, 20);
      }
      graphics.drawImage(frameCorner, left, top, 20);
      graphics.drawImage(frameCorner, left + panelWidth - 5, top, 20);
      graphics.drawImage(frameCorner, left, top + panelHeight - 5, 20);
      graphics.drawImage(frameCorner, left + panelWidth - 5, top + panelHeight - 5, 20);
    }
  }

  /**
   * Draws up to four digits without leading zeros but always the last one; for example, 205 skips
   * the thousands and draws 2, 0, 5, each 6 pixels apart.
   */
  private void drawNumber(Graphics graphics, int x, int y, int value) {
    int divisor = 1000;
    int digit = 0;
    int shown = 0;
    while (divisor > 0) {
      if (value >= divisor) {
        digit++;
        value -= divisor;
        continue;
      }
      if (digit > 0 || shown > 0 || divisor == 1) {
        digitSprites.drawFrame(graphics, x, y, digit);
        x += 6;
        shown++;
      }
      divisor /= 10;
      digit = 0;
    }
  }

  /**
   * Opens a full-screen panel from zero height; when it is full, the run loop switches to
   * nextState.
   */
  private void openPanel(int nextState) {
    panelCenterY = 160;
    panelWidth = 240;
    panelHeight = 0;
    panelTargetHeight = 320;
    pendingDialog = -1;
    pendingMenu = -1;
    returnState = nextState;
    panelStyle = 0;
    setState(80);
  }

  /**
   * Shrinks the current panel to zero height and then switches to nextState.
   */
  private void closePanel(int nextState) {
    pendingDialog = -1;
    pendingMenu = -1;
    returnState = nextState;
    panelTargetHeight = 0;
    setState(80);
  }

  /**
   * Chooses the dialog text: a help event gives help text (or another text for a non-hero), an
   * actor gives its story or artifact text, and the dialog id picks the rest. The panel then grows
   * to fit and opens state 82.
   */
  private void showMessage(int dialog, MapActor actor, TileEvent event) {
    String text = null;
    panelCenterY = 160;
    panelStyle = 1;
    panelWidth = 240;
    panelHeight = 0;
    panelTargetHeight = 320;
    int margin = 13;
    if (event != null) {
      // Any event message is shown as dialog 2, whatever id was passed.
      text = activeActor == hero ? readString("/help.bin", event.data) : miscStrings[14];
      dialog = 2;
    }
    if (actor != null) {
      pendingActor = actor;
      TileEvent actorEvent = findEvent(actor.tileX, actor.tileY);
      int kind = actor.kind;
      if (kind == 12) {
        text = readString("/story.bin", actorEvent.data);
      } else {
        int artifactIndex = indexOf(ARTIFACT_KINDS, kind);
        text = readString("/artifacts.bin", artifactIndex);
      }
    }
    switch (dialog) {
      case 0:
        text = readString("/help.bin", 0);
        break;
      case 2:
        margin = 5;
        break;
      case 3:
        text = miscStrings[8];
        break;
      case 4:
        text = miscStrings[9];
        break;
      case 5:
        text = readString("/story.bin", selectedItem);
        panelStyle = 0;
        break;
      case 6:
        text = readString("/artifacts.bin", selectedItem);
        panelStyle = 0;
        break;
      case 7: {
        String format = miscStrings[12];
        // For example, 3725000 ms is 3725 seconds, giving 1 hour, 02 minutes and 05 seconds.
        int seconds = playTime / 1000;
        int hours = seconds / 3600;
        int rest = seconds - hours * 3600;
        int minutes = rest / 60;
        int secs = rest - minutes * 60;
        String secText = Integer.toString(secs);
        if (secs < 10) {
          secText = new StringBuffer().append("0").append(secText).toString();
        }
        String minText = Integer.toString(minutes);
        if (minutes < 10) {
          minText = new StringBuffer().append("0").append(minText).toString();
        }
        String result = replace(replace(replace(format, "%hrs%", hours), "%mins%", minText), "%secs%", secText);
        // the completion code encodes the play time with two check digits
        long digitSum = 0L;
        for (int value = playTime; value > 0; value /= 10) {
          digitSum += value % 10;
        }
        long checkDigit = digitSum % 10L;
        long base7Sum = 0L;
        for (int value = playTime; value > 0; value /= 7) {
          base7Sum += value % 7;
        }
        long stamp = playTime + 10041979;
        long code = checkDigit + base7Sum % 10L * 10L + stamp % 36000000L * 10L * 10L;
        // The low 32 bits are written as eight letters from A to P, one per 4-bit group, placed by
        // CODE_ORDER.
        for (int i = 8; --i >= 0;) {
          char digit = (char) (code & 0xfL);
          codeChars[CODE_ORDER[i]] = (char) (digit + 65);
          code >>= 4;
        }
        text = replace(result, "%code%", new String(codeChars));
        for (int i = 0; i < 5; i++) {
          if (playTime < RANK_TIMES[i]) {
            text = replace(text, "%rank%", new String(new char[]{RANK_LETTERS[i]}));
            break;
          }
        }
        panelStyle = 0;
        break;
      }
      default:
        break;
    }
    configureScroll(1, 8, 500);
    setupDialog(dialog, text, textMetrics, font, 214, margin);
    resetScroll();
    switch (dialog) {
      // Item messages sit lower on screen over the flying actor and are only as tall as their
      // text.
      case 2:
        panelCenterY = 220;
        panelStyle = 3;
        panelTargetHeight = dialogHeight + 30;
        break;
      default:
        break;
    }
    pendingDialog = dialog;
    returnState = -1;
    pendingMenu = -1;
    setState(80);
  }

  /**
   * Builds the visible item list for a menu id, sizes the panel around it, its title and footer,
   * and opens it either animated through state 80 or straight in state 81.
   */
  private void openMenu(int menu, boolean animate) {
    int[] entries = MENU_ENTRIES[menu];
    String[] items = new String[entries.length];
    int count = 0;
    for (int i = 0; i < entries.length; i++) {
      int entry = entries[i];
      switch (entry) {
        // Entry 2 appears only on the title screen after a level has been visited, entry 3 only
        // once a game is running, and entries 8/9 and 10/11 swap labels to show the current
        // setting.
        case 2:
          if (!gameStarted && visitedCount > 0) {
            break;
          }
          continue;
        case 3:
          if (!gameStarted) {
            continue;
          }
          break;
        case 8:
          if (soundVolume <= 0) {
            entry = 9;
          }
          break;
        case 10:
          if (!vibration) {
            entry = 11;
          }
          break;
        case 21:
          if (!cheatSkip) {
            continue;
          }
          break;
        default:
          break;
      }
      items[count++] = menuStrings[entry];
    }
    String[] visible = new String[count];
    System.arraycopy(items, 0, visible, 0, count);
    setupMenu(menu, visible, font, 1, true);
    int title = MENU_TITLES[menu];
    titleLine = title >= 0 ? menuStrings[title] : null;
    int footer = MENU_FOOTERS[menu];
    subtitleLine = footer >= 0 ? menuStrings[footer] : null;
    hasBackKey = menu == 1 || menu == 4 || menu == 5;
    panelStyle = 1;
    panelCenterY = 195;
    if (menu == 2 || menu == 3) {
      panelCenterY = 144;
      panelStyle = 2;
    }
    panelWidth = menuWidth + 40 + 3 + 1;
    panelHeight = 0;
    panelTargetHeight = menuHeight + 18;
    menuTop = panelCenterY + 10 - (panelTargetHeight >> 1);
    if (titleLine != null) {
      int width = font.textWidth(titleLine) + 22;
      if (width > panelWidth) {
        panelWidth = width;
      }
      menuTop += 15;
      panelTargetHeight += 30;
    }
    if (subtitleLine != null) {
      layoutText(font, subtitleLine, 214, textMetrics, 0);
      int height = textMetrics[0] + 20;
      menuTop -= height >> 1;
      panelTargetHeight += height;
      subtitleY = menuTop + menuHeight + 20;
      panelWidth = 240;
    }
    // A panel reaching below y 312 is moved up by the overflow, together with its text positions.
    int bottom = panelCenterY + (panelTargetHeight >> 1);
    if (bottom > 312) {
      int overflow = bottom - 312;
      panelCenterY -= overflow;
      menuTop -= overflow;
      subtitleY -= overflow;
    }
    pendingDialog = returnState - 1;
    pendingMenu = menu;
    waveStep = 0;
    if (menuId == 0) {
      playEffect(0, 0, true);
    }
    if (animate) {
      resetMenuScroll();
      setState(80);
    } else {
      panelHeight = panelTargetHeight;
      setState(81);
    }
  }

  /**
   * Handles menu and dialog callbacks from the superclass; event 2 is an item choice, 3 the back
   * key, 6 a closed dialog and 7 a code entered during play.
   */
  public final void onMenuAction(int event, int menu, int index) {
    switch (event) {
      case 0:
      case 1:
        contentRedraw = 2;
        return;
      case 2: {
        resetMenuScroll();
        String label = menuItems[index];
        int entry = menuStrings.length;
        // Matches by reference, which works because the item list holds the same String objects as
        // menuStrings; -1 results when nothing matches.
        while (--entry >= 0 && label != menuStrings[entry]) {
        }
        switch (menu) {
          case 0: {
            // With a save present, new game first asks for confirmation in menu 5.
            boolean hasSave = visitedCount > 1 || gameStarted;
            switch (entry) {
              case 2:
                resumeHubSound();
                enterLevel(previousLevel, true, false);
                return;
              case 3:
                resumeHubSound();
                pendingMenu = 2;
                panelStyle = 2;
                closePanel(20);
                return;
              case 4:
                if (hasSave) {
                  openMenu(5, true);
                  menuSelection = 1;
                  return;
                }
                newGame();
                return;
              case 5:
                openMenu(1, true);
                return;
              case 6:
                openMenu(4, true);
                menuSelection = 1;
                return;
              case 7:
                showMessage(0, null, null);
                return;
              case 13:
                showMessage(3, null, null);
                return;
              default:
                return;
            }
          }
          case 1:
            switch (entry) {
              case 8:
              case 9:
                // The volume switches between 0 and 255.
                soundVolume = 255 - soundVolume;
                openMenu(1, false);
                menuSelection = 0;
                if (soundVolume == 0) {
                  stopMusic();
                } else {
                  startMusic();
                }
                return;
              case 10:
              case 11:
                vibration = !vibration;
                openMenu(1, false);
                menuSelection = 1;
                return;
              case 12:
                creditIndex = -1;
                nextCredit();
                openPanel(83);
                panelStyle = 1;
                return;
              default:
                return;
            }
          case 2:
            switch (entry) {
              case 14:
                closePanel(20);
                return;
              case 17:
                stopSound();
                openMenu(0, true);
                return;
              case 22:
                // The collection opens on story pages if any, else on artifacts; moveSelection
                // then moves the cursor onto the first owned item.
                if (storyCount > 0) {
                  selectedFolder = 1;
                } else if (artifactCount > 0) {
                  selectedFolder = 0;
                } else {
                  selectedFolder = -1;
                }
                selectedItem = -1;
                moveSelection(1);
                openPanel(40);
                return;
              default:
                return;
            }
          case 3:
            switch (entry) {
              case 14:
                closePanel(20);
                return;
              case 15:
                startSlide(1, activeActor);
                return;
              case 16:
                startSlide(2, activeActor);
                return;
              case 17:
                stopSound();
                openMenu(0, true);
                return;
              case 21:
                completeLevel();
                return;
              default:
                return;
            }
          case 4:
            switch (entry) {
              case 0:
                midlet.destroyApp(true);
                return;
              case 1:
                openMenu(0, true);
                selectMenuEntry(6);
                return;
              default:
                return;
            }
          case 5:
            switch (index) {
              case 0:
                newGame();
                return;
              case 1:
                openMenu(0, true);
                selectMenuEntry(4);
                return;
              default:
                return;
            }
          default:
            return;
        }
      }
      case 3: {
        if (!hasBackKey) {
          return;
        }
        switch (menuId) {
          case 1:
            openMenu(0, true);
            selectMenuEntry(5);
            return;
          case 4:
            openMenu(0, true);
            selectMenuEntry(6);
            return;
          case 5:
            openMenu(0, true);
            selectMenuEntry(4);
            return;
          default:
            return;
        }
      }
      case 4:
      case 5:
        contentRedraw = 2;
        return;
      case 6: {
        resetScroll();
        switch (dialogId) {
          case 0:
            openMenu(0, true);
            selectMenuEntry(7);
            return;
          case 1:
          case 2:
            closePanel(20);
            break;
          case 3:
            openMenu(0, true);
            selectMenuEntry(13);
            return;
          case 4:
            openMenu(0, true);
            return;
          case 5:
          case 6:
            openPanel(40);
            return;
          case 7:
            closePanel(51);
            break;
          default:
            break;
        }
        break;
      }
      case 7:
        // cheat codes, only while walking the hub
        if (state == 20) {
          if (!isHub) {
            return;
          }
          boolean resume = true;
          switch (menu) {
            case 0:
              cheatDoors = true;
              break;
            case 1:
              cheatSkip = true;
              break;
            case 2:
              for (int i = 10; --i >= 0;) {
                storyFound[i] = true;
              }
              storyCount = 10;
              for (int i = 3; --i >= 0;) {
                artifactFound[i] = true;
              }
              artifactCount = 3;
              break;
            case 3:
              // Level 52 is the level after which soft key 1 on the summary starts the ending
              // scroll.
              currentLevel = 52;
              isHub = false;
              completeLevel();
              resume = false;
              break;
            default:
              break;
          }
          if (resume) {
            startSlide(1, activeActor);
            return;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Shows the next of five credit pages, wrapping around, for 4000 ms each.
   */
  private void nextCredit() {
    creditIndex++;
    if (creditIndex >= 5) {
      creditIndex = 0;
    }
    splashTime = 4000;
    layoutText(font, creditStrings[creditIndex << 1], 214, textMetrics, 1);
    panelRedraw = 2;
  }

  /**
   * Only the selected menu item is drawn with the wave offsets.
   */
  public final void onMenuItem(int item) {
    if (item == menuSelection) {
      font.palette = waveOffsets;
    } else {
      font.palette = null;
    }
    font.paletteOffset = 0;
  }

  /**
   * Reads all queued keys for the current state; during play the first direction key is kept, but
   * a held key overrides it, so movement follows the held direction.
   */
  private void handleInput() {
    int direction = -1;
    int key;
    while ((key = nextKey()) != 0) {
      switch (state) {
        case 20:
          if (direction == -1) {
            if (key == KEY_LEFT) {
              direction = 3;
            }
            if (key == KEY_RIGHT) {
              direction = 1;
            }
            if (key == KEY_UP) {
              direction = 0;
            }
            if (key == KEY_DOWN) {
              direction = 2;
            }
          }
          continue;
        case 40:
          if (key == KEY_LEFT) {
            moveSelection(3);
          }
          if (key == KEY_RIGHT) {
            moveSelection(1);
          }
          if (key == KEY_UP) {
            moveSelection(0);
          }
          // A down key is handled by moveSelection and skips the fire check.
          if (key == KEY_DOWN) {
            moveSelection(2);
            continue;
          }
          if (key == KEY_FIRE) {
            if (selectedFolder == 1) {
              showMessage(5, null, null);
              continue;
            }
            if (selectedFolder == 0) {
              showMessage(6, null, null);
            }
          }
          continue;
        case 90:
          stopMusic();
          continue;
        case 91:
          if (key == KEY_OTHER) {
            openMenu(0, true);
          }
          continue;
        default:
          continue;
      }
    }
    if (state == 20) {
      if ((keyState & KEY_UP) > 0) {
        direction = 0;
      } else if ((keyState & KEY_DOWN) > 0) {
        direction = 2;
      } else if ((keyState & KEY_LEFT) > 0) {
        direction = 3;
      } else if ((keyState & KEY_RIGHT) > 0) {
        direction = 1;
      }
      activeActor.pendingDir = direction;
    }
  }

  public final void keyPressed(int keyCode) {
    if (inputBlockTime <= 0) {
      super.keyPressed(keyCode);
    }
  }

  /**
   * Soft key 1 moves through the results, the summary and the ending; soft key 2 backs out of the
   * collection and the credits; soft key 3 opens the hub or level menu.
   */
  public final void onSoftKey(int key) {
    switch (key) {
      case 1:
        switch (state) {
          case 33:
            setState(41);
            return;
          case 41:
            // After level 52 the summary leads to the scrolling end text instead of back to the
            // previous level.
            if (currentLevel == 52) {
              layoutText(font, miscStrings[11], 228, textMetrics, 1);
              scrollTween.start(0, 160, 0, -textMetrics[0], 18000);
              closePanel(50);
              return;
            }
            enterLevel(previousLevel, true, false);
            break;
          case 51:
            currentLevel = -1;
            previousLevel = 0;
            gameStarted = false;
            stopSound();
            openMenu(0, true);
            return;
          default:
            break;
        }
        return;
      case 2:
        switch (state) {
          case 40:
            openMenu(2, true);
            selectMenuEntry(22);
            break;
          case 83:
            openMenu(1, true);
            selectMenuEntry(12);
            break;
          default:
            return;
        }
        break;
      case 3:
        if (isHub) {
          openMenu(2, true);
          return;
        }
        openMenu(3, true);
        return;
      default:
        break;
    }
  }

  private void selectMenuEntry(int entry) {
    super.selectMenuItem(menuStrings[entry]);
  }

  /**
   * Reads fields in the exact order saveProgress writes them; if reading fails part way, fields
   * already read keep their new values and false is returned.
   */
  private boolean loadProgress() {
    boolean loaded = false;
    byte[] data = loadRecord(0);
    if (data != null) {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      try {
        cheatDoors = in.readBoolean();
        cheatSkip = in.readBoolean();
        soundVolume = in.readInt();
        vibration = in.readBoolean();
        visitedCount = in.readInt();
        completedCount = in.readInt();
        for (int i = 60; --i >= 0;) {
          levelStatus[i] = in.readByte();
          levelScore[i] = in.readInt();
        }
        storyCount = in.readInt();
        for (int i = 10; --i >= 0;) {
          storyFound[i] = in.readBoolean();
        }
        artifactCount = in.readInt();
        for (int i = 3; --i >= 0;) {
          artifactFound[i] = in.readBoolean();
        }
        totalGoals = in.readInt();
        totalBonus = in.readInt();
        playTime = in.readInt();
        currentLevel = in.readInt();
        previousLevel = in.readInt();
        loaded = true;
      } catch (Exception e) {
      }
    }
    return loaded;
  }

  /**
   * Writes the progress record; the field order, including the downward array loops, must match
   * loadProgress.
   */
  private boolean saveProgress() {
    if (saveDisabled) {
      return false;
    }
    byte[] data = null;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeBoolean(cheatDoors);
      out.writeBoolean(cheatSkip);
      out.writeInt(soundVolume);
      out.writeBoolean(vibration);
      out.writeInt(visitedCount);
      out.writeInt(completedCount);
      for (int i = 60; --i >= 0;) {
        out.writeByte(levelStatus[i]);
        out.writeInt(levelScore[i]);
      }
      out.writeInt(storyCount);
      for (int i = 10; --i >= 0;) {
        out.writeBoolean(storyFound[i]);
      }
      out.writeInt(artifactCount);
      for (int i = 3; --i >= 0;) {
        out.writeBoolean(artifactFound[i]);
      }
      out.writeInt(totalGoals);
      out.writeInt(totalBonus);
      out.writeInt(playTime);
      // inside the hub the previous level is stored as the one to resume
      if (isHub) {
        out.writeInt(previousLevel);
        out.writeInt(currentLevel);
      } else {
        out.writeInt(currentLevel);
        out.writeInt(previousLevel);
      }
      data = bytes.toByteArray();
      out.close();
    } catch (Exception e) {
    }
    // A failure while writing leaves data null, and saveRecord receives it as it is.
    return saveRecord(0, data);
  }

  /**
   * Searches from the end and returns the last matching index, or -1.
   */
  private static int indexOf(int[] values, int value) {
    int i = values.length;
    while (--i >= 0 && values[i] != value) {
    }
    return i;
  }

  /**
   * Draws the beam trail oldest first, so the newest point gets index 0: the largest dot and the
   * first colour.
   */
  public final void drawTrail(Graphics graphics, Tweener tween) {
    if (tween == beamTween) {
      int index = trailIndex - trailCount * 2;
      if (index < 0) {
        index += 18;
      }
      for (int i = trailCount; --i >= 0;) {
        if (index >= 18) {
          index = 0;
        }
        int x = trailPoints[index++];
        int y = trailPoints[index++];
        graphics.setColor(TRAIL_COLORS[i]);
        int size = TRAIL_SIZES[i];
        int offset = TRAIL_OFFSETS[i];
        graphics.setClip(x - offset, y - offset, size, size);
        graphics.fillRect(x - offset, y - offset, size, size);
      }
    }
  }

  /**
   * Returns the highest-indexed free tween in the pool, or null when all are busy.
   */
  private Tweener obtainTween() {
    Tweener tween = null;
    for (int i = 8; --i >= 0;) {
      if (tweenPool[i].done) {
        tween = tweenPool[i];
        break;
      }
    }
    return tween;
  }

  /**
   * Picks a random end point just outside the map on the given side, with a duration of 10 ms per
   * pixel and an arc scaled by the path length against the map size.
   */
  public final Tweener createExitTween(int x, int y, int side) {
    Tweener tween = obtainTween();
    int endX = -24;
    int endY = -24;
    int spanX = mapPixelWidth + 48;
    int spanY = mapPixelHeight + 48;
    int arcX = 120;
    int arcY = 144;
    switch (side) {
      case 0:
        endX = -24 + random(spanX);
        endY = -24 + spanY;
        if (endX > x) {
          arcX = -120;
        }
        arcY = 0;
        break;
      case 1:
        endY = -24 + random(spanY);
        arcX = 0;
        if (endY > y) {
          arcY = -144;
        }
        break;
      case 2:
        endX = -24 + random(spanX);
        if (endX > x) {
          arcX = -120;
        }
        arcY = 0;
        break;
      case 3:
        endX = -24 + spanX;
        endY = -24 + random(spanY);
        arcX = 0;
        if (endY > y) {
          arcY = -144;
        }
        break;
      default:
        break;
    }
    int length = distance(x, y, endX, endY);
    int duration = length * 10;
    int bendX = arcX * length / mapPixelWidth;
    int bendY = arcY * length / mapPixelHeight;
    tween.start(x, y, endX, endY, duration);
    tween.setArc(bendX, bendY);
    return tween;
  }

  /** approximate distance: the longer axis plus 5/16 of the shorter one */
  private static int distance(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dy < dx) {
      int swap = dx;
      dx = dy;
      dy = swap;
    }
    return dy + (5 * dx >> 4);
  }

  /**
   * Also counts the artifact picked up in this level before completeLevel commits it.
   */
  public final boolean hasArtifact(int index) {
    return artifactFound[index] | index == newArtifact;
  }

  /**
   * Returns the lowest slot holding the item, or -1.
   */
  private int findInventorySlot(int item) {
    int slot = -1;
    for (int i = 3; --i >= 0;) {
      if (inventory[i] == item) {
        slot = i;
      }
    }
    return slot;
  }

  private boolean useItem(int item) {
    boolean used = false;
    int slot = findInventorySlot(item);
    if (slot >= 0) {
      inventory[slot] = -1;
      used = true;
    }
    return used;
  }

  /**
   * Plays the sound when volume is on, or always when forced.
   */
  private void playEffect(int sound, int priority, boolean force) {
    if (force || soundVolume > 0) {
      super.playSound(sound, priority);
    }
  }
}
