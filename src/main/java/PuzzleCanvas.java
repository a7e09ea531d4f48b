/*
 * Runs the whole game on a 176x176 canvas. A background thread loops in run(): it polls keys
 * through Platform, advances the current screen state and repaints, while paint() draws whichever
 * state is active. Nearly all state is static and shared between that thread, the key callbacks
 * and paint. Levels are read from resource files into a byte tile map and a pool of Entity objects
 * sorted into item, goal, prop and walker lists. Scripted sequences are four-field commands on a
 * small stack that updateFrame pops one at a time, and progress lives in record 0 through
 * Platform. Screen changes go through changeState, often behind a sliding panel (12), a curtain
 * (77) or animated text (88) that then switch to pendingState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own Runnable and command listener. The constructor stores itself in the static
 * instance field, which setLoadProgress uses to repaint, so only one canvas is expected at a time.
 */
public final class PuzzleCanvas extends Canvas implements Runnable, CommandListener {
    private static String version = "Build 0.8";
    public static String message = "";
    private static boolean soundOn = true;

    /**
     * Ticks of 40 ms that the splash holds after its 28 animation frames, before assets load and
     * the language menu opens.
     */
    private int splashCountdown = 15;
    private static int splashFrame = 0;
    private boolean splashDone;

    // working game resolution is 176x176 px
    public static final int backColor = pickBackColor();
    /**
     * lightColor, shadowColor and frameColor all equal backColor, which pickBackColor chooses once
     * at class load, so every panel fill in one run uses the same one of its two colours.
     */
    public static final int lightColor = backColor;
    private static final int shadowColor = backColor;
    private static final int frameColor = backColor;
    private static final int barColor = -700250;

    /**
     * Pairs of (tile, mirrored tile) read two at a time by initLevel. Each pair appears in both
     * orders so left- and right-facing tiles swap either way; the scan stops at the first match,
     * so a tile is never swapped back.
     */
    private static final byte[] tileRemap = {
        5, 8,
        8, 5,
        6, 7,
        7, 6,
        21, 22,
        22, 21,
        23, 33,
        33, 23,
        24, 25,
        25, 24,
        29, 30,
        30, 29,
        34, 35,
        35, 34,
        37, 38,
        38, 37,
        51, 53,
        53, 51,
        54, 55,
        55, 54,
        56, 57,
        57, 56
    };
    /**
     * Two-letter code that picks the menu_, names_ and tutorial_ resource files; set in loadAssets
     * and again by the language menu.
     */
    private static String locale;
    private static String[] menuText;
    private static String[] namesText;
    private static HelloKitty midlet;
    private static Display display;
    /**
     * When set, initLevel flips every level horizontally. It is toggled by resetProgress(true) and
     * kept in the save record.
     */
    public static boolean mirrored = false;
    public static boolean resetFlag = false;
    private static InfoPanel infoPanel;
    private static OptionMenu menu;
    private static BitmapFont font;
    /**
     * Top edge of the bottom panel on screen; state 12 moves it up toward panelTargetY and
     * switches to pendingState once they meet.
     */
    private static int panelY;
    private static int panelTargetY;
    /**
     * Kind last passed to openMenu (0–5); input handling, paint, updateLabels and handleMenuSelect
     * all branch on it.
     */
    private static int menuId;
    /**
     * Kind last passed to openDialog; paint adds the minimap for kind 4 and updateLabels picks a
     * different caption for kind 3.
     */
    private static int textId;
    private static String leftLabel;
    private static String rightLabel;

    /**
     * System time at which checkTimer switches to pendingState; 0 means no timer is running.
     */
    private static long timerDeadline = 0L;
    private static long lastFrameTime;
    /**
     * Frames left before levelTime counts up once more.
     */
    private static int clockTicks;
    /**
     * Status panel slide: swayOffset is how many pixels of the 37-pixel panel show, swayStep is
     * added to it each frame, and stepTimer counts frames of waiting before it moves.
     */
    private static int swayStep;
    private static int swayOffset;
    private static int stepTimer;
    /**
     * screenState is the active state, previousState the one to return to when a dialog closes,
     * pendingState the one a panel slide, curtain, text animation or timer switches to.
     */
    private static int screenState;
    private static int previousState;
    private static int pendingState;
    private static boolean needsRepaint;
    private static int repaintCounter;
    /**
     * Set by applyMove when the player moves; updateFrame then lets the companion take one step,
     * and moveCompanion clears it.
     */
    public static boolean playerMoved;
    public static boolean reversedControls;
    public static boolean fastMode;
    /**
     * lastLevel is -1 right after a new game starts, which makes state 5 run the startup script;
     * on the hub it names the doorway the player appears at.
     */
    private static int lastLevel;
    private static int currentLevel;
    /**
     * Raw entries of the current level file: map (width, height, then tiles), spawn triples and
     * entity records. They stay loaded so initLevel can restart the level without reading files.
     */
    private static byte[] levelData;
    private static byte[] entityData;
    private static byte[] scriptData;
    private static int levelWidth;
    private static int levelHeight;
    private static byte[] tileMap;
    /**
     * Copy of tileMap from before a scripted change; updateFrame swaps the two for undoTicks
     * frames to make the change flash.
     */
    private static byte[] tileMapBackup;
    private static int undoTicks;
    /**
     * Level timer shown on the status panel and compared with bestTimes; it stops counting at 999.
     */
    private static int levelTime;
    private static int previousBest;
    /**
     * On a normal level totalGoals comes from the player record's id and goalsDone counts kind 9
     * pickups; on the hub they become 140 and totalScore.
     */
    private static int totalGoals;
    private static int goalsDone;
    private static String tutorialText;
    /**
     * Length of bestTimes and levelCleared, and so of both arrays in the save record.
     */
    private static int levelCount = 22;
    /**
     * Index of the one level without tutorial text; levels below it take tutorial text from two
     * files.
     */
    private static int tutorialCount = 21;
    private static int firstLevel = 0;
    /**
     * Sum of totalGoals over every level cleared at least once; completeLevel adds to it only on a
     * first clear.
     */
    private static int totalScore;
    private static int[] bestTimes = new int[levelCount];
    private static boolean[] levelCleared = new boolean[levelCount];
    /**
     * Set when the first save write fails; saveGame then returns false at once and starting a new
     * game shows dialog 3 first.
     */
    private static boolean saveFailed;
    private static boolean hasSave;
    /**
     * True once a level has been built in this session, which makes the main menu's resume entry
     * re-enter it directly.
     */
    private static boolean levelReady;

    /**
     * Four parallel arrays forming a stack of script commands (param1, opcode, arg1, arg2) with
     * room for 30. queueTop indexes the command that runs next and is -1 when the stack is empty.
     */
    private static int[] queueParam1 = new int[30];
    private static int[] queueOpcode = new int[30];
    private static int[] queueArg1 = new int[30];
    private static int[] queueArg2 = new int[30];
    private static int queueTop;
    /**
     * Frames to wait before the next command runs; executeCommand sets it after player moves,
     * celebrations and mass releases.
     */
    private static int queueDelay;
    /**
     * When true, drawMap shows hintImage while a script runs and key 5 skips the script through
     * trimCommandQueue.
     */
    private static boolean queueWaiting = true;
    /**
     * Top-left pixel of the view over the map, kept inside viewMin and viewMax by clampView and
     * scrollTo.
     */
    private static int viewX;
    private static int viewY;
    private static int viewMinX;
    private static int viewMinY;
    private static int viewMaxX;
    private static int viewMaxY;
    /**
     * -1 means no scroll is in progress; otherwise updateFrame spends each frame moving the view
     * toward this target.
     */
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int scrollSpeed;
    /**
     * While true the view follows the player every frame; command 112 toggles it.
     */
    private static boolean showGrid;
    /**
     * Frames of shaking left, pixels per shake step, and the horizontal offset drawMap applies
     * this frame.
     */
    private static int shakeTime;
    private static int shakeStrength;
    private static int shakeOffset;
    /**
     * While set, updateFrame only updates this entity each frame, so the script waits for it;
     * trimCommandQueue and initLevel clear it.
     */
    public static Entity focusEntity;
    private static boolean paused = false;
    /**
     * Frames the script stack stays idle, set by command 102.
     */
    public static int waitTicks;
    /**
     * Entity drawn specially at its cell with tile 44 and the cursor; heldTile is that cell's map
     * index and -1 when nothing is held.
     */
    private static Entity heldEntity;
    private static int heldPixelX;
    private static int heldPixelY;
    private static int heldTile;
    private static PuzzleCanvas instance;
    private static Command okCommand;
    private static Command backCommand;
    private static byte[] startupScript;
    private static byte[] endingScript;
    /**
     * Raised by completeLevel only when an earlier best time was beaten; the results text then
     * adds the previous best.
     */
    private static boolean newRecordFlag = true;
    /**
     * Up to six lines of animated text with one horizontal pixel offset per character; addTextLine
     * appends a line and state 88 eases the offsets to zero.
     */
    private static int maxTextLines = 6;
    private static char[][] textLines = new char[maxTextLines][];
    private static int[][] textWaves = new int[maxTextLines][];
    private static int textLineCount = 0;
    /**
     * Collected icon kinds in pickup order, at most five.
     */
    private static int[] iconStack = new int[5];
    private static int iconCount = 0;
    /**
     * Tile indices that get no 24x24 image cut from the tile sheet.
     */
    private static final byte[] skipTiles = {
        61
    };
    private static Image titleTop;
    private static Image titleBottom;
    private static Image titleMiddle;
    private static Image splashTileA;
    private static Image splashTileB;
    private static Image[] tileImages;
    private static Image cursorImage;
    private static Image wallImage;
    private static Image floorImage;
    public static Image objectSheet;    // object sprite sheet
    private static Image backgroundTile;
    private static Image spriteSheet;
    /**
     * 75x37 off-screen status panel holding the goal counter, timer and icon row; drawMap slides
     * it in from the bottom edge.
     */
    private static Image dialogImage;
    private static Graphics dialogGraphics;
    private static Image hintImage;
    /**
     * Shared input stream used by readImage, readByteArray, readStringTable and skipEntries, so
     * only one resource can be read at a time.
     */
    private static DataInputStream dataStream;
    private static Image copyrightImage;
    private static Image legalImage;
    /**
     * Loading bar progress on a 0–64 scale; paint draws the bar only while it is above 0.
     */
    private static int loadProgress = 0;
    /**
     * Fixed sequence cycled by nextWaveValue to give the screen shake its offsets.
     */
    private static final int[] waveTable = {
        6, 1, 2, 7, 5, 4, 8, 5, 9, 7, 8, 3, 4, 1, 2, 1, 9, 4, 9, 3
    };
    private static int waveIndex = -1;
    private static Random random;
    private static boolean minimapDirty = false;
    /**
     * Screen position, size in tiles and first map cell of the minimap window, set by drawMinimap
     * and read by drawEntity.
     */
    private static int minimapX;
    private static int minimapY;
    private static int minimapCols;
    private static int minimapRows;
    private static int minimapStartCol;
    private static int minimapStartRow;
    /**
     * Five shorts per sprite on the main menu: x, y, x step, y step and frame row in objectSheet.
     */
    private static short[] particles;
    /**
     * Fixed pool: the first staticCount slots hold entities from the level's records, and the
     * slots up to entityCount hold spawned ones. removeFromList reorders slots by swapping.
     */
    private static Entity[] entityPool = new Entity[50];
    private static int entityCount = 0;
    public static int staticCount;
    public static Entity[] goals;
    public static int goalCount;
    public static Entity[] props;
    public static int propCount;
    public static Entity[] items;
    public static int itemCount;
    public static Entity[] walkers;
    public static int walkerCount;
    public static Entity player;
    /**
     * Single kind 16 entity outside the pool, uid -2, drawn and updated only while
     * companionActive.
     */
    public static Entity companion;
    public static boolean companionActive;
    /**
     * Width of the curtain drawn from the right edge in state 77, and its direction: +1 closing,
     * -1 opening, 11 pixels per tick.
     */
    private static int transitionWidth;
    private static int transitionDirection;
    /**
     * Loop thread and its stop flag; run() checks the flag once per pass.
     */
    public Thread gameThread = null;
    public boolean stopRequested;
    /**
     * Capacities of the pool and of each list; spawnEntity returns null rather than exceed them.
     */
    private static final byte entityLimit = 50;
    private static final byte goalLimit = 9;
    private static final byte propLimit = 50;
    private static final byte itemLimit = 25;
    private static final byte walkerLimit = 10;
    /**
     * Tile steps per direction as (dx, dy) with y growing downward: 0 up, 1 right, 2 down, 3 left.
     * Adding 2 modulo 4 gives the opposite direction.
     */
    private static final byte[][] directionDeltas = new byte[][]{
        {
            0, -1
        }, {
            1, 0
        }, {
            0, 1
        }, {
            -1, 0
        }
    };

    static {
        // Allocates the lists and the pool once. Pool entities get uids 0 to 49 equal to their
        // starting slot, the player -1 and the companion -2, which destroyEntity treats specially.
        goals = new Entity[goalLimit];
        props = new Entity[propLimit];
        items = new Entity[itemLimit];
        walkers = new Entity[walkerLimit];
        int poolIndex = entityLimit;
        while (--poolIndex >= 0) {
            entityPool[poolIndex] = new Entity(poolIndex);
        }
        player = new Entity(-1);
        companion = new Entity(-2);
    }

    /**
     * Registers two blank-labelled soft commands that commandAction turns into key codes -7 and
     * -6. Without a readable save, progress is reset and a fresh record written; a failed write
     * sets saveFailed.
     */
    public PuzzleCanvas(HelloKitty newMidlet, Display newDisplay) {
        midlet = newMidlet;
        display = newDisplay;
        instance = this;
        okCommand = new Command(" ", Command.SCREEN, 1);
        backCommand = new Command(" ", Command.SCREEN, 1);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        hasSave = loadSave();
        if (hasSave) {
            saveFailed = false;
        } else {
            resetProgress(false);
            saveFailed = !saveGame();
        }
        clearTextLines();
        shakeOffset = 0;
        shakeTime = 0;
        screenState = 0;
        needsRepaint = false;
        levelReady = false;
    }

    /**
     * Tells the platform to destroy the application and that it has ended.
     */
    public void exitGame() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Marks an entity that drawMap draws separately. Example: target (3, 2) on a 10-wide map gives
     * pixel position (72, 48) and cell index 3 + 2 * 10 = 23.
     */
    public static void holdEntity(Entity held) {
        heldEntity = held;
        int heldX = held.targetX;
        int heldY = held.targetY;
        heldPixelX = heldX * 24;
        heldPixelY = heldY * 24;
        heldTile = heldX + heldY * levelWidth;
    }

    /**
     * Clears the mark only if this entity is the one held, so releasing another entity has no
     * effect.
     */
    public static void releaseEntity(Entity released) {
        if (heldEntity == released) {
            heldEntity = null;
            heldTile = -1;
        }
    }

    /**
     * Skips a scripted sequence: removes pending waits (102), scrolls (104) and shakes (108),
     * shifting the entries above each removed one down, and turns focused steps (120) into plain
     * steps (110). The state changes still happen, only without camera work. Setting the scroll
     * target to the current view lets stepScroll finish on its next call.
     */
    private static void trimCommandQueue() {
        waitTicks = 0;
        focusEntity = null;
        scrollTargetX = viewX;
        scrollTargetY = viewY;
        for (int qi = queueTop; qi >= 0; qi--) {
            int opcode = queueOpcode[qi];
            if (opcode == 102 || opcode == 104 || opcode == 108) {
                for (int j = qi; j < queueTop; j++) {
                    queueParam1[j] = queueParam1[j + 1];
                    queueOpcode[j] = queueOpcode[j + 1];
                    queueArg1[j] = queueArg1[j + 1];
                    queueArg2[j] = queueArg2[j + 1];
                }
                queueTop--;
            } else if (opcode == 120) {
                queueOpcode[qi] = 110;
            }
        }
    }

    /**
     * Runs the command on top of the stack and pops it. Returns true when updateFrame should end
     * the frame; only player moves (100) return false. Example: (0, 100, 1, 3) moves the player
     * right, leaves (0, 100, 1, 2) on top and waits 6 frames, for three moves in total.
     */
    private static boolean executeCommand() {
        int param1 = queueParam1[queueTop];
        int opcode = queueOpcode[queueTop];
        int arg1 = queueArg1[queueTop];
        int arg2 = queueArg2[queueTop];
        switch (opcode) {
            case 1:
                setTile(arg1, arg2, param1);
                break;
            case 100:
                movePlayer(arg1);
                if (--arg2 == 0) {
                    queueTop--;
                } else {
                    queueArg2[queueTop]--;
                }
                queueDelay = 6;
                return false;
            case 101:
                openDialog(2, true, 0);
                break;
            case 102:
                waitTicks = arg1;
                break;
            case 103:
                scrollTo(player.tileX, player.tileY, 12, -8);
                break;
            case 104:
                scrollTo(arg1, arg2, 12, 0);
                break;
            case 105:
                paused = !paused;
                break;
            case 108:
                startShake(arg1, 2);
                break;
            case 110: {
                stepEntity(findEntityByUid(arg1), false);
                break;
            }
            // Releases every spawned entity, counting down from the top of the pool, and the
            // companion; static entities stay.
            case 111: {
                int entityIndex = entityCount;
                while (true) {
                    entityIndex--;
                    if (entityIndex < staticCount) {
                        break;
                    }
                    entityPool[entityIndex].release();
                }
                if (companionActive) {
                    companion.release();
                }
                queueDelay = 10;
                break;
            }
            case 112:
                showGrid = !showGrid;
                break;
            case 113:
                player.setDirection(arg1);
                break;
            case 114:
                player.placeAt(arg1, arg2, 2);
                break;
            case 116:
                player.celebrate();
                queueDelay = 25;
                break;
            case 117:
                playSound(param1, arg1);
                break;
            case 118:
                changeState(13);
                break;
            case 119: {
                spawnEntity(param1, arg1, arg2);
                break;
            }
            case 120: {
                stepEntity(findEntityByUid(arg1), true);
                break;
            }
            case 121:
                openDialog(9, true, 0);
                break;
        }
        // Every other opcode, including unknown ones, ends here and is popped.
        queueTop--;

        // Once the stack is empty the skip flag is reset for the next script.
        if (queueTop < 0) {
            queueWaiting = true;
        }

        return true;
    }

    /**
     * Pushes the commands that play one entity's step. The stack runs the last push first, so an
     * off-screen step plays as: scroll to the start cell (only if that is off screen), wait,
     * scroll to the target, wait, focused step (120), wait, scroll back to the player. State 14
     * steps at once without camera work and cannot be skipped.
     */
    public static void queueEntityMove(Entity moved) {
        if (moved.state == 14) {
            queueCommand(0, 110, moved.uid, 0);
            queueWaiting = false;
            return;
        }
        int tileX = moved.tileX;
        int tileY = moved.tileY;
        int targetX;
        int targetY;
        // Modes 3 and 67 (3 plus the 64 flag) aim at the static kind 10 entity whose id is arg, so
        // its cell is the target.
        if (moved.mode == 3 || moved.mode == 67) {
            Entity linked = findEntityOfType(10, moved.arg);
            targetX = linked.tileX;
            targetY = linked.tileY;
        } else {
            targetX = moved.arg;
            targetY = moved.arg2;
        }
        boolean startClear = isOnScreen(tileX, tileY);
        if (startClear && isOnScreen(targetX, targetY)) {
            queueCommand(0, 110, moved.uid, 0);
        } else {
            queueCommand(12, 103, 0, 0);
            queueCommand(0, 102, 10, 0);
            queueCommand(0, 120, moved.uid, 0);
            queueCommand(0, 102, 10, 0);
            queueCommand(12, 104, targetX, targetY);
        }
        if (!startClear) {
            queueCommand(0, 102, 10, 0);
            queueCommand(12, 104, tileX, tileY);
        }
    }

    /**
     * Applies an entity's action, from mode with the 64 flag removed, to cell (arg, arg2) and
     * keeps in linkId what undoEntity needs to reverse it. Returns false without acting when
     * something occupies the target, releasing that occupant instead. pushNow makes the affected
     * entity the focus and takes a tile backup so the change flashes.
     */
    private static boolean stepEntity(Entity stepped, boolean pushNow) {
        int value = stepped.id;
        int action = stepped.mode;
        int arg = stepped.arg;
        int arg2 = stepped.arg2;
        if (action > 63) {
            action -= 64;
        }
        switch (action) {
            // Spawns an entity of kind id and links the pair both ways through linkId; linkId -1
            // records a full pool or list. Occupants of kind 15 and above do not block the spawn.
            case 0: {
                Entity blocking = findEntityAt(arg, arg2);
                if (blocking != null && blocking.kind < 15) {
                    blocking.release();
                    if (pushNow) {
                        focusEntity = blocking;
                    }
                    return false;
                }
                Entity created = spawnEntity(value, arg, arg2);
                if (created == null) {
                    stepped.linkId = -1;
                    break;
                }
                created.activate();
                stepped.linkId = created.uid;
                created.linkId = stepped.uid;
                if (pushNow) {
                    focusEntity = created;
                }
                break;
            }
            // Replaces one tile, keeping the old tile in linkId. Tile 48 is written as 47 when all
            // goals are already done.
            case 1: {
                Entity blocking = findEntityAt(arg, arg2);
                if (blocking != null) {
                    blocking.release();
                    if (pushNow) {
                        focusEntity = blocking;
                    }
                    return false;
                }
                if (pushNow) {
                    saveTileBackup();
                }
                stepped.linkId = getTile(arg, arg2);
                if (value == 48 && totalGoals == goalsDone) {
                    value = 47;
                }
                setTile(arg, arg2, value);
                playSoundAt(2, arg, arg2);
                break;
            }
            // Flood-fills the region of the cell's current tile with tile id, keeping the old tile
            // in linkId.
            case 2: {
                int savedTile = getTile(arg, arg2);
                stepped.linkId = savedTile;
                if (pushNow) {
                    saveTileBackup();
                }
                floodFill(value, arg, arg2, savedTile);
                break;
            }
            // Gives the kind 10 entity with id arg this entity's arg2 as its new arg, keeping the
            // old arg in linkId.
            case 3: {
                Entity linked = findEntityOfType(10, arg);
                stepped.linkId = linked.arg;
                linked.arg = stepped.arg2;
                break;
            }
        }
        playSoundAt(5, stepped.tileX, stepped.tileY);
        return true;
    }

    /**
     * The old backup is dropped and collected before allocating the new one. With undoTicks 6,
     * updateFrame swaps the maps six times, an even count, so the newer map is current again when
     * the flash ends.
     */
    public static void saveTileBackup() {
        int length = tileMap.length;
        tileMapBackup = null;
        System.gc();
        tileMapBackup = new byte[length];
        System.arraycopy(tileMap, 0, tileMapBackup, 0, length);
        undoTicks = 6;
    }

    /**
     * Reverses stepEntity using the value kept in linkId: releases the spawned entity, restores
     * the single tile, refills the region with the old tile, or restores the linked kind 10
     * entity's arg.
     */
    public static void undoEntity(Entity undone) {
        int action = undone.mode;
        int value = undone.id;
        int arg = undone.arg;
        int arg2 = undone.arg2;
        switch (action) {
            case 0:
                if (undone.linkId != -1) {
                    Entity linked = findEntityByUid(undone.linkId);
                    if (linked != null) {
                        linked.release();
                    }
                }
                break;
            case 1: {
                int savedTile = undone.linkId;
                setTile(arg, arg2, savedTile);
                // Restoring the exit tile redraws the counters, which reopens the exit if all
                // goals are already done.
                if (savedTile == 47 || savedTile == 48) {
                    drawCounters();
                }
                break;
            }
            case 2: {
                int currentTile = getTile(arg, arg2);
                floodFill(undone.linkId, arg, arg2, currentTile);
                break;
            }
            case 3:
                findEntityOfType(10, arg).arg = undone.linkId;
                break;
        }
        playSoundAt(6, undone.tileX, undone.tileY);
    }

    /**
     * Pushes on top of the stack, so the command runs before anything already queued.
     */
    public static void queueCommand(int param1, int opcode, int arg1, int arg2) {
        queueTop++;
        queueParam1[queueTop] = param1;
        queueOpcode[queueTop] = opcode;
        queueArg1[queueTop] = arg1;
        queueArg2[queueTop] = arg2;
    }

    /**
     * Replaces the stack with a script of four-byte commands (param1, opcode, arg1, arg2). Reading
     * from the end puts the script's first command on top, so it runs first. Example: a 20-byte
     * script gives queueTop 4, with bytes 0–3 at index 4 and bytes 16–19 at index 0.
     */
    public static void loadScript(byte[] script, boolean waiting) {
        queueTop = -1;
        queueDelay = 0;
        queueWaiting = waiting;
        int length = script.length;
        while (length > 0) {
            queueTop++;
            length--;
            queueArg2[queueTop] = script[length];
            length--;
            queueArg1[queueTop] = script[length];
            length--;
            queueOpcode[queueTop] = script[length];
            length--;
            queueParam1[queueTop] = script[length];
        }
    }

    // loads level map and entity data
    private static void loadLevel(int levelIndex) {
        // The previous level's arrays are dropped before loading so their memory can be reclaimed
        // first.
        tutorialText = null;
        levelData = null;
        scriptData = null;
        entityData = null;
        System.gc();
        try {
            // Levels 0–9 take their tutorial text from the first file and levels 10–20 from the
            // second, indexed from 10; the level at tutorialCount has none. A failure only leaves
            // the text null.
            if (levelIndex != tutorialCount) {
                if (levelIndex >= 0 && levelIndex <= 9) {
                    tutorialText = readStringTable(new StringBuffer().append("/tutorial_").append(locale).append("_1.dat").toString())[levelIndex];
                } else if (levelIndex >= 10 && levelIndex <= (tutorialCount - 1)) {
                    tutorialText = readStringTable(new StringBuffer().append("/tutorial_").append(locale).append("_2.dat").toString())[levelIndex - 10];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        Object loader = new Object();
        // each level takes three entries in its file
        int skipCount = 0;
        // Five levels per file, three in the last. Example: level 7 opens lvs2.dat and skips (7 -
        // 5) * 3 = 6 entries to reach its map.
        if (levelIndex <= 4) {
            dataStream = new DataInputStream(loader.getClass().getResourceAsStream("/lvs1.dat"));
            skipCount = levelIndex * 3;
        } else if (levelIndex >= 5 && levelIndex <= 9) {
            dataStream = new DataInputStream(loader.getClass().getResourceAsStream("/lvs2.dat"));
            skipCount = (levelIndex - 5) * 3;
        } else if (levelIndex >= 10 && levelIndex <= 14) {
            dataStream = new DataInputStream(loader.getClass().getResourceAsStream("/lvs3.dat"));
            skipCount = (levelIndex - 10) * 3;
        } else if (levelIndex >= 15 && levelIndex <= 19) {
            dataStream = new DataInputStream(loader.getClass().getResourceAsStream("/lvs4.dat"));
            skipCount = (levelIndex - 15) * 3;
        } else if (levelIndex >= 20 && levelIndex <= 22) {
            dataStream = new DataInputStream(loader.getClass().getResourceAsStream("/lvs5.dat"));
            skipCount = (levelIndex - 20) * 3;
        }
        try {
            skipEntries(skipCount);
            levelData = readByteArray();
            scriptData = readByteArray();
            entityData = readByteArray();
            dataStream.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first two map bytes are width and height; the rest is the tile grid row by row,
        // which initLevel copies into tileMap.
        levelWidth = levelData[0];
        levelHeight = levelData[1];
        tileMap = new byte[levelData.length - 2];
        initLevel();
    }

    /**
     * Rebuilds the level from the loaded arrays, which lets state 8 restart it without reading
     * files. It resets lists and counters, copies and optionally mirrors the map, sets up static
     * entities from the records, spawns the spawn list, resets timer and status panel and centres
     * the view on the player.
     */
    private static void initLevel() {
        System.gc();
        tileMapBackup = null;
        undoTicks = 0;
        System.gc();
        entityCount = 0;
        walkerCount = 0;
        goalCount = 0;
        itemCount = 0;
        propCount = 0;
        staticCount = 0;
        iconCount = 0;
        companionActive = false;
        System.arraycopy(levelData, 2, tileMap, 0, tileMap.length);
        // Mirroring reverses each row in place, then swaps direction-specific tiles through
        // tileRemap. Example: on a 7-wide row, 7 >> 1 = 3 swaps exchange cells 0↔6, 1↔5 and 2↔4,
        // leaving the middle cell.
        if (mirrored) {
            int row = 0;
            int rowStart = 0;
            while (row < levelHeight) {
                int col = 0;
                int left = rowStart;
                int right = rowStart + (levelWidth - 1);
                while (col < (levelWidth >> 1)) {
                    byte swap = tileMap[left];
                    tileMap[left] = tileMap[right];
                    tileMap[right] = swap;
                    col++;
                    left++;
                    right--;
                }
                row++;
                rowStart += levelWidth;
            }
            for (int ti = 0; ti < tileMap.length; ti++) {
                byte tile = tileMap[ti];
                for (int ri = 0; ri < tileRemap.length; ri += 2) {
                    if (tile == tileRemap[ri]) {
                        tileMap[ti] = tileRemap[ri + 1];
                        break;
                    }
                }
            }
        }
        // Each entity record is seven bytes: kind, x, y, id, mode, arg, arg2; the last four are
        // read unsigned.
        int ei = 0;
        while (ei < entityData.length) {
            int kindSub = 0;
            int kind = entityData[ei++];
            int entityX = entityData[ei++];
            int entityY = entityData[ei++];
            // Raw kinds from 15 up pack four sub-types each. Example: raw 22 gives sub-type (22 -
            // 15) % 4 = 3 and kind 15 + (7 >> 2) = 16.
            if (kind >= 15) {
                kindSub = (kind - 15) % 4;
                kind = 15 + (kind - 15 >> 2);
            }
            Entity created;
            // The kind 15 record sets up the shared player object instead of taking a pool slot or
            // counting as static.
            if (kind == 15) {
                created = player;
            } else {
                created = entityPool[entityCount++];
            }
            // Sub-types 1 and 3 match right and left in directionDeltas, so they trade places in a
            // mirrored level.
            if (mirrored) {
                entityX = levelWidth - (entityX + 1);
                if (kindSub == 1) {
                    kindSub = 3;
                } else if (kindSub == 3) {
                    kindSub = 1;
                }
            }
            created.init(entityX, entityY, kindSub, kind);
            created.id = entityData[ei++] & 0xff;
            int mode = entityData[ei++] & 0xff;
            int argX = entityData[ei++] & 0xff;
            created.arg2 = entityData[ei++] & 0xff;
            // Only these kind and mode combinations hold an x coordinate in arg, so only they are
            // flipped.
            if (mirrored && (kind == 10 && mode == 1 || kind == 12 && mode != 3)) {
                argX = levelWidth - (argX + 1);
            }
            created.mode = mode;
            created.arg = argX;
            // The player record's id carries the number of goals in the level.
            if (kind == 15) {
                totalGoals = created.id;
                created.onSpawn();
            } else {
                staticCount++;
            }
        }
        // On the hub level the counter compares the overall score with a total of 140.
        if (currentLevel == firstLevel) {
            goalsDone = totalScore;
            totalGoals = 140;
        } else {
            goalsDone = 0;
        }
        // The spawn list starts after one leading byte, followed by triples of x, y and kind
        // spawned as dynamic entities.
        int si = 1;
        while (si < scriptData.length) {
            int sx = scriptData[si++];
            int sy = scriptData[si++];
            int sKind = scriptData[si++];
            if (mirrored) {
                sx = levelWidth - (sx + 1);
            }
            spawnEntity(sKind, sx, sy);
        }
        // slide the status panel in
        stepTimer = 30;
        swayOffset = 0;
        swayStep = 8;
        clockTicks = 12;
        // reset the level timer
        levelTime = 0;
        heldEntity = null;
        heldTile = -1;
        playerMoved = false;
        reversedControls = false;
        fastMode = false;
        drawLevelTime();
        drawCounters();
        drawIcons();
        // Back on the hub, the player starts one cell below the doorway (kind 11) whose id is the
        // level just left.
        if (currentLevel == firstLevel && lastLevel > 0) {
            Entity doorway = findEntityOfType(11, lastLevel);
            player.placeAt(doorway.tileX, doorway.tileY + 1, 2);
        }
        showGrid = true;
        scrollTargetX = -1;
        viewMinX = 0;
        viewMinY = 0;
        // View limits in pixels, 176 being the screen size. Centring subtracts 76, half the screen
        // minus half a 24-pixel tile; a player at tile x 10 gives 240 - 76 = 164.
        viewMaxX = levelWidth * 24 - 176;
        viewMaxY = levelHeight * 24 - 176;
        clampView(player.pixelX - 76, player.pixelY - 76);
        focusEntity = null;
        // Any leftover script is dropped and the level is marked as built.
        queueTop = -1;
        levelReady = true;
    }

    /**
     * Closes the curtain; when it finishes, state 3 shows the level name and goes on to loading.
     */
    public static void selectLevel(int levelIndex) {
        lastLevel = currentLevel;
        currentLevel = levelIndex;
        startTransitionOut();
        pendingState = 3;
    }

    /**
     * A first clear adds the level's goal count to totalScore. The time is recorded when there was
     * none (0) or it is faster. Example: best 120 and time 95 raise newRecordFlag with
     * previousBest 120; best 0 stores 95 without the flag.
     */
    public static void completeLevel() {
        newRecordFlag = false;
        int recordedBest = bestTimes[currentLevel];
        if (!levelCleared[currentLevel]) {
            levelCleared[currentLevel] = true;
            totalScore += totalGoals;
        }
        if (recordedBest == 0 || levelTime < recordedBest) {
            newRecordFlag = recordedBest > 0 && levelTime < recordedBest;
            previousBest = bestTimes[currentLevel];
            bestTimes[currentLevel] = levelTime;
        }
        saveGame();
        playSound(11, 1);
        startTransitionOut();
        pendingState = 9;
    }

    // clears the swaying text
    private static void clearTextLines() {
        textLineCount = 0;
    }

    // add text line to swaying text
    private static void addTextLine(String line) {
        // Gives each character a starting offset of 154 pixels (11 * 14), flipping sign at every
        // space scanned from the line's end, so words fly in from alternating sides. Even-numbered
        // lines start their last word at -154, odd ones at +154; at 11 pixels per tick a character
        // settles in 14 ticks.
        int length = line.length();
        int sign = 1;
        int[] waves = new int[length];
        int ci = length;
        while (--ci >= 0) {
            if (line.substring(ci, ci + 1).equals(" ")) {
                sign *= -1;
            }
            waves[ci] = sign * ((((textLineCount & 1) << 1) - 1) * 11 * 14);
        }
        textLines[textLineCount] = line.toCharArray();
        textWaves[textLineCount] = waves;
        textLineCount++;
    }

    // main loop
    public void run() {
        // Each pass checks the state timer, handles input, advances the current screen state and
        // repaints when asked. An exception from any step leaves the loop and so ends the thread.
        try {
            while (!stopRequested) {
                if (timerDeadline > 0L) {
                    checkTimer();
                }
                handleInput();
                switch (screenState) {
                    case 0:
                        loadIntroImages();
                        repaintScreen();
                        sleepMillis(2000L);
                        screenState = 15;
                        break;
                    case 2:
                        // Only the main menu animates: sprites move every 100 ms and bounce at 0
                        // and 152, the last position where a 24-pixel sprite fits in 176.
                        if (menuId == 0) {
                            sleepMillis(100L);
                            for (int pi = 0; pi < particles.length; pi += 5) {
                                particles[pi] += particles[pi + 2];
                                particles[pi + 1] += particles[pi + 3];
                                if (particles[pi] < 0 || particles[pi] > 152) {
                                    particles[pi + 2] *= -1;
                                }
                                if (particles[pi + 1] < 0 || particles[pi + 1] > 152) {
                                    particles[pi + 3] *= -1;
                                }
                            }
                            needsRepaint = true;
                        }
                        break;
                    case 4: {
                        // State 99 has no handler, so after the synchronous load the loop only
                        // waits; the timer moves on to state 5 two seconds after it was set.
                        screenState = 99;
                        scheduleState(2000, 5);
                        loadLevel(currentLevel);
                        saveGame();
                        break;
                    }
                    case 6: {
                        // Frames are paced to 75 ms; with 20 ms or less left the frame runs at
                        // once. Example: a frame that took 30 ms waits 45 ms.
                        long frameWait = 75L - (System.currentTimeMillis() - lastFrameTime);
                        if (frameWait > 20) {
                            sleepMillis(frameWait);
                        }
                        lastFrameTime = System.currentTimeMillis();
                        updateFrame();
                        needsRepaint = true;
                        break;
                    }
                    case 11:
                        // The splash animates 28 frames, then holds for splashCountdown ticks of
                        // 40 ms before loading assets and showing the language menu.
                        if (!splashDone) {
                            if (splashFrame < 28) {
                                splashFrame++;
                            } else {
                                splashDone = true;
                            }
                        } else {
                            if (splashCountdown <= 0) {
                                splashTileA = null;
                                splashTileB = null;
                                System.gc();
                                loadAssets();
                                loadProgress = 0;
                                openMenu(5, -1);
                                break;
                            }
                            splashCountdown--;
                        }
                        sleepMillis(40L);
                        needsRepaint = true;
                        break;
                    case 12: {
                        // Moves the panel up at most 5 pixels per tick; when no step remains it
                        // switches to pendingState.
                        int step = panelY - panelTargetY;
                        if (step > 5) {
                            step = 5;
                        }
                        panelY -= step;
                        if (step == 0) {
                            changeState(pendingState);
                        }
                        needsRepaint = true;
                        break;
                    }
                    case 15:
                        // This repaint draws the legal image once, then the intro data loads
                        // during the two-second pause.
                        repaintScreen();
                        loadIntro();
                        sleepMillis(2000L);
                        screenState = 11;
                        break;
                    case 77:
                        // Opens or closes the curtain one step per pass and switches to
                        // pendingState when it is done.
                        if (advanceTransition()) {
                            changeState(pendingState);
                        }
                        needsRepaint = true;
                        break;
                    case 88: {
                        // Only the first line that still has offsets moves on each tick, so lines
                        // settle one after another from the top; when none move, the text is
                        // cleared and pendingState follows.
                        sleepMillis(50);
                        boolean allDone = true;
                        for (int ti = 0; ti < textLineCount; ti++) {
                            int[] waves = textWaves[ti];
                            int waveLength = waves.length;
                            while (--waveLength >= 0) {
                                int wave = waves[waveLength];
                                if (wave != 0) {
                                    allDone = false;
                                    if (wave < 0) {
                                        waves[waveLength] += 11;
                                    } else {
                                        waves[waveLength] -= 11;
                                    }
                                }
                            }
                            if (!allDone) {
                                break;
                            }
                        }
                        if (allDone) {
                            clearTextLines();
                            changeState(pendingState);
                        }
                        needsRepaint = true;
                        break;
                    }
                }
                if (needsRepaint) {
                    repaintScreen();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // sleeps current thread in millis
    public void sleepMillis(long millis) {
        // An interrupted sleep just returns early.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    // key event handling procedure
    private void handleInput() {
        // Gameplay movement reads held keys every pass, so a held key keeps walking; other actions
        // come from Platform's queue of presses. While a script runs, key 5 skips it only when
        // queueWaiting allows, and all queued presses are discarded.
        int key;
        if (screenState == 6) {
            if (queueTop >= 0) {
                if (queueWaiting && Platform.isKeyDown(5)) {
                    trimCommandQueue();
                }
                Platform.clearKeys();
                return;
            }
            // Moves only while the player's state is below 3: keys 10 or 2 go up, 11 or 8 down, 12
            // or 4 left and 13 or 6 right in directionDeltas terms.
            if (player.state < 3) {
                if (Platform.isKeyDown(10) || Platform.isKeyDown(2)) {
                    movePlayer(0);
                } else if (Platform.isKeyDown(11) || Platform.isKeyDown(8)) {
                    movePlayer(2);
                } else if (Platform.isKeyDown(12) || Platform.isKeyDown(4)) {
                    movePlayer(3);
                } else if (Platform.isKeyDown(13) || Platform.isKeyDown(6)) {
                    movePlayer(1);
                }
            }
        }
        // -66 means no key is waiting
        while ((key = Platform.pollKey()) != -66) {
            switch (screenState) {
                case 2:
                    switch (key) {
                        case 2:
                        case 10:
                            menu.onKey(0);
                            break;
                        case 5:
                        case 14:
                        case 18:
                            handleMenuSelect();
                            break;
                        case 8:
                        case 11:
                            menu.onKey(1);
                            break;
                        case 15:
                            // Key 15 frees the menu except on the language menu; from the main
                            // menu it opens the exit prompt, from the pause menu it resumes play,
                            // and other prompts return to the main menu.
                            if (menuId != 5) {
                                menu = null;
                                System.gc();
                            }
                            switch (menuId) {
                                case 0:
                                    openMenu(2, -1);
                                    break;
                                case 1:
                                    changeState(6);
                                    break;
                                case 2:
                                case 3:
                                    openMenu(0, -1);
                                    break;
                                case 4:
                                    openMenu(0, -1);
                            }
                    }
                    needsRepaint = true;
                    break;
                case 6:
                    switch (key) {
                        // Key 3 restarts the status panel slide from hidden, key 5 opens the
                        // minimap dialog (4) and key 15 opens the pause menu.
                        case 3:
                            stepTimer = 0;
                            swayOffset = 0;
                            swayStep = 8;
                            break;
                        case 5:
                            openDialog(4, true, 0);
                            break;
                        case 15:
                            openMenu(1, -1);
                    }
                    break;
                case 66: {
                    // Bit 2 of the panel state marks that more pages follow; keys 5, 15 and 18
                    // then turn the page instead of closing.
                    boolean morePages = (infoPanel.getState() & 2) > 0;
                    switch (key) {
                        case 5:
                        case 15:
                        case 18:
                            if (morePages) {
                                infoPanel.setState(2);
                                updateLabels();
                                needsRepaint = true;
                            } else if (previousState == 14) {
                                openMenu(0, -1);
                                movePlayer(2);
                            } else if (previousState == 0) {
                                openMenu(0, -1);
                            } else {
                                changeState(previousState);
                            }
                            break;
                        // Key 14 closes the panel only while more pages are reported.
                        case 14:
                            if (morePages) {
                                if (previousState == 14) {
                                    openMenu(0, -1);
                                    movePlayer(2);
                                } else if (previousState == 0) {
                                    openMenu(0, -1);
                                } else {
                                    changeState(previousState);
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Turns the player, then uses an icon on a locked cell, moves, or explains why it cannot.
     * Reversed controls add 2 modulo 4, so right (1) becomes left (3). A blocked move up shows the
     * tutorial at tile 42, dialog 2 (8 when mirrored) at tile 40, or the goals still missing at
     * the exit (48) or at a doorway.
     */
    public static void movePlayer(int direction) {
        if (reversedControls) {
            direction += 2;

            if (direction > 3) {
                direction -= 4;
            }
        }

        player.setDirection(direction);

        int targetX = player.tileX + directionDeltas[direction][0];
        int targetY = player.tileY + directionDeltas[direction][1];
        int aboveTile = getTile(targetX, targetY - 1);

        // With tile 63 above the target the player never walks this turn: holding icon 0 turns
        // that cell into tile 62, otherwise nothing happens.
        if (aboveTile == 63) {
            int iconIndex = aboveTile - 63;

            if (hasIcon(iconIndex)) {
                removeIcon(iconIndex);
                setTile(targetX, targetY - 1, 62);
                player.playAnim(5);
                return;
            }
        } else if (!tryMoveEntity(player, direction)) {
            int goalsNeeded = 0;

            if (direction == 0) {
                int facingTile = getTile(targetX, targetY);

                if (facingTile == 42) {
                    openDialog(0, true, 0);
                    return;
                }

                if (facingTile == 40) {
                    if (mirrored) {
                        openDialog(8, true, 0);
                    } else {
                        openDialog(2, true, 0);
                    }
                    return;
                }

                if (facingTile == 48) {
                    goalsNeeded = totalGoals - goalsDone;
                } else {
                    Entity facing = entityAt(targetX, targetY);

                    if (facing != null && facing.kind == 11) {
                        goalsNeeded = facing.arg - goalsDone;
                    }
                }
            }

            // Zero needed means nothing to report, so the player just goes idle.
            if (goalsNeeded != 0) {
                openDialog(1, true, goalsNeeded);
            } else {
                player.idle();
            }
        }
    }

    /**
     * Moves the entity only when canMoveTo allows the step; returns whether it moved.
     */
    public static boolean tryMoveEntity(Entity mover, int direction) {
        if (canMoveTo(mover.tileX, mover.tileY, mover.kind, direction, mover.solid)) {
            applyMove(mover, direction);
            return true;
        }
        return false;
    }

    /**
     * Moves the entity one tile and, if a prop occupies the target cell, pushes the first such
     * prop the same way, recursively. canPassAlways always gives false here. A player move
     * restarts the status panel slide.
     */
    public static void applyMove(Entity mover, int direction) {
        int moverX = mover.tileX;
        int moverY = mover.tileY;
        int targetX = moverX + directionDeltas[direction][0];
        int targetY = moverY + directionDeltas[direction][1];
        int targetTile = getTile(targetX, targetY);
        int aboveTile = getTile(targetX, targetY - 1);
        boolean canEnter = canPassAlways(targetTile, mover.tileUnder, aboveTile, mover.solid);
        boolean pushedOther = false;
        // Props are searched from the end of the list; only the first one found on the target is
        // pushed, before the mover itself moves.
        int hi = propCount;
        while (--hi >= 0) {
            Entity other = props[hi];
            if (other.occupies(targetX, targetY, canEnter, direction)) {
                applyMove(other, direction);
                pushedOther = true;
                break;
            }
        }
        mover.onMoved(direction, targetTile, canEnter, pushedOther);
        if (mover == player) {
            playerMoved = true;
            stepTimer = 30;
            swayStep = 8;
            swayOffset = 0;
        }
    }

    /**
     * Takes at most one companion step after each player move. With id 0 or more it always keeps
     * away; otherwise it stays when adjacent, follows when farther, and on the player's cell
     * follows if icons are held, else steps away. Example: following with the player three cells
     * up (dxRaw 0, dyRaw -3) allows only direction 0.
     */
    public static void moveCompanion() {
        if (companion.state != 0) {
            return;
        }

        playerMoved = false;

        int companionX = companion.tileX;
        int companionY = companion.tileY;
        int dxRaw = player.targetX - companionX;
        int dyRaw = player.targetY - companionY;
        int dx = dxRaw;
        int dy = dyRaw;

        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        // Manhattan distance to the cell the player is heading to.
        int distance = dx + dy;
        boolean keepAway = false;
        boolean follow = false;
        int[] order = null;
        boolean[] allowed = null;

        if (companion.id >= 0) {
            keepAway = true;
        } else if (distance == 0) {
            if (iconCount > 0) {
                follow = true;
            } else {
                keepAway = true;
            }
        } else if (distance == 1) {
            return;
        } else {
            follow = true;
        }

        // Keeping away, a direction is allowed unless it steps toward the player on its own axis.
        if (keepAway) {
            allowed = new boolean[]{
                dyRaw >= 0, dxRaw <= 0, dyRaw <= 0, dxRaw >= 0
            };
            if (dx > dy) {
                order = new int[]{
                    2, 0, 3, 1
                };
            } else {
                order = new int[]{
                    3, 1, 2, 0
                };
            }
        }

        // Following, only directions that close the gap are allowed.
        if (follow) {
            allowed = new boolean[]{
                dyRaw < 0, dxRaw > 0, dyRaw > 0, dxRaw < 0
            };
            if (dx < dy) {
                order = new int[]{
                    0, 2, 1, 3
                };
            } else {
                order = new int[]{
                    1, 3, 0, 2
                };
            }
        }

        // order is tried from its last entry back, and the first allowed direction canMoveTo
        // accepts is taken.
        int oi = 4;
        while (--oi >= 0) {
            int dir = order[oi];
            if (allowed[dir] && canMoveTo(companionX, companionY, 16, dir, companion.solid)) {
                applyMove(companion, dir);
                return;
            }
        }
    }

    /**
     * Decides whether an entity of this kind at (fromX, fromY) may step one cell. Tiles 49 and up
     * are one-way: left downward and entered upward only at 62. Tiles 18–42 block, 43–46 defer to
     * the static entity on them, 17 blocks kinds 16 and 17, 47 is entered only upward and 48
     * never. Then an entity on the target may block or be pushed, checked recursively a cell
     * further.
     */
    public static boolean canMoveTo(int fromX, int fromY, int kind, int direction, boolean flag) {
        int fromTile = getTile(fromX, fromY);
        int toX = fromX + directionDeltas[direction][0];
        int toY = fromY + directionDeltas[direction][1];

        // Leaving the map is always blocked.
        if (toX < 0 || toX >= levelWidth || toY < 0 || toY >= levelHeight) {
            return false;
        }

        int toTile = getTile(toX, toY);
        boolean canEnter = canPassAlways(toTile, fromTile, getTile(toX, toY - 1), flag);
        boolean isPlayer = kind == 15;

        if (fromTile >= 49 && direction == 2 && fromTile != 62) {
            return false;
        }

        if (toTile >= 49) {
            if (direction == 0 && toTile != 62) {
                return false;
            }
        } else {
            if (toTile >= 18 && toTile <= 42) {
                return false;
            } else if (toTile >= 43 && toTile <= 46) {
                Entity special = entityAt(toX, toY);
                if (special != null) {
                    int specialKind = special.kind;
                    // Kind 10 is entered only upward: the player always, other kinds only when
                    // arg2 is 0 and the linked kind 10 entity (id arg) could move them down out of
                    // its own cell.
                    if (specialKind == 10) {
                        if (direction != 0) {
                            return false;
                        }
                        if (isPlayer) {
                            return true;
                        }
                        if (special.arg2 == 0) {
                            Entity linked = findEntityOfType(10, special.arg);
                            return canMoveTo(linked.tileX, linked.tileY, kind, 2, false);
                        }
                    } else if (specialKind == 11) {
                        if (goalsDone < special.arg) {
                            return false;
                        }
                        if (special.id > 0) {
                            if (direction == 0) {
                                return true;
                            }
                            return false;
                        }
                    }
                }
            } else {
                switch (toTile) {
                    case 17:
                        if (kind != 16 && kind != 17) {
                            return true;
                        }
                        return false;
                    case 47:
                        return direction == 0;
                    case 48:
                        return false;
                }
            }
        }

        // Dynamic entities are searched from the top of the pool, then the player and the
        // companion.
        Entity blocker = null;
        int di = entityCount;
        while (true) {
            di--;
            if (di < staticCount) {
                break;
            }
            Entity candidate = entityPool[di];
            if (candidate.occupies(toX, toY, canEnter, direction)) {
                blocker = candidate;
                break;
            }
        }

        if (blocker == null && player.occupies(toX, toY, canEnter, direction)) {
            blocker = player;
        }

        if (blocker == null && companionActive && companion.occupies(toX, toY, canEnter, direction)) {
            blocker = companion;
        }

        if (blocker != null) {
            // Pushable kinds 13 and 14 cannot push anything themselves.
            if (kind == 13 || kind == 14) {
                return false;
            }

            int blockerKind = blocker.kind;
            int blockerState = blocker.state;
            // A blocker that is sliding (3), appearing (15) or vanishing (16) cannot be pushed.
            boolean blockerMoving = blockerState == 3 || blockerState == 15 || blockerState == 16;

            // Kind 13 yields to any kind below 18 except the companion, kind 14 only to the
            // player, both only when not moving; the player blocks the companion. Any other
            // blocker lets the move through.
            switch (blockerKind) {
                case 13:
                    if (!blockerMoving && kind < 18 && kind != 16) {
                        return canMoveTo(toX, toY, 13, direction, canEnter);
                    }
                    return false;
                case 14:
                    if (isPlayer && !blockerMoving) {
                        return canMoveTo(toX, toY, 14, direction, canEnter);
                    }
                    return false;
                case 15:
                    if (kind == 16) {
                        return false;
                    }
            }
        }
        return true;
    }

    /**
     * Shakes the screen for time frames with offsets of the given strength.
     */
    public static void startShake(int time, int strength) {
        shakeTime = time;
        shakeStrength = strength;
    }

    // advances the game by one frame
    private static void updateFrame() {
        // After the shake, the first pending item takes the whole frame: tile flash, scroll,
        // focused entity, wait, then a script command. Only when none claims it do entities,
        // player and companion update, the view follow the player and the status panel and clock
        // run.
        if (shakeTime > 0) {
            shakeTime--;
            if (shakeTime == 0) {
                shakeOffset = 0;
            } else {
                // Wave values 1–9 give offsets from -4 to 4 times the strength; command 108 uses
                // strength 2, so up to 8 pixels each way.
                shakeOffset = (nextWaveValue() - 5) * shakeStrength;
            }
        }
        if (undoTicks > 0) {
            undoTicks--;
            byte[] swap = tileMap;
            tileMap = tileMapBackup;
            tileMapBackup = swap;
            return;
        }
        if (scrollTargetX != -1) {
            stepScroll();
            return;
        }
        if (focusEntity != null) {
            focusEntity.update();
            return;
        }
        if (waitTicks > 0) {
            waitTicks--;
            return;
        }
        if (queueDelay > 0) {
            queueDelay--;
        }
        if (queueTop >= 0 && queueDelay == 0 && executeCommand()) {
            return;
        }
        // Props update only when their state is not 0 and items only while appearing or vanishing
        // (15, 16); walkers and goals update every frame.
        if (!paused) {
            int mi = propCount;
            while (--mi >= 0) {
                Entity prop = props[mi];
                if (prop.state != 0) {
                    prop.update();
                }
            }
            int bi = walkerCount;
            while (--bi >= 0) {
                walkers[bi].update();
            }
            int ci = goalCount;
            while (--ci >= 0) {
                goals[ci].update();
            }
            int ii = itemCount;
            while (--ii >= 0) {
                Entity item = items[ii];
                int itemState = item.state;
                if (itemState == 15 || itemState == 16) {
                    item.update();
                }
            }
        }
        // The player updates even while paused.
        player.update();
        if (!paused) {
            if (companionActive) {
                companion.update();
            }
            if (playerMoved && companionActive) {
                moveCompanion();
            }
        }
        if (showGrid && scrollTargetX == -1) {
            clampView(player.pixelX - 76, player.pixelY - 76);
        }
        if (paused) {
            return;
        }
        // The hub runs no status panel, death check or timer.
        if (currentLevel == firstLevel) {
            return;
        }
        if (stepTimer > 0) {
            stepTimer--;
        } else if (swayStep != 0) {
            swayOffset += swayStep;
            // fully shown: hold, then slide back out
            if (swayOffset >= 37) {
                swayOffset = 37;
                stepTimer = 30;
                swayStep = -8;
            } else if (swayOffset == 0) {
                // stop swaying
                swayStep = 0;
            }
        }
        // Player state 6 restarts the level through state 7.
        if (player.state == 6) {
            changeState(7);
            return;
        }
        // Counting 12 down to 0 and then resetting takes 13 frames per timer step, about 975 ms at
        // 75 ms per frame.
        if (clockTicks > 0) {
            clockTicks--;
        } else {
            clockTicks = 12;
            // the counter stops at 999
            if (levelTime < 999) {
                levelTime++;
                drawLevelTime();
            }
        }
    }

    /**
     * Applies replaceTileAt to the 3x3 block centred on the cell, the centre included.
     */
    public static void replaceTilesAround(int tileX, int tileY, int fromTile, int toTile) {
        for (int dx = tileX - 1; dx <= tileX + 1; dx++) {
            for (int dy = tileY - 1; dy <= tileY + 1; dy++) {
                replaceTileAt(dx, dy, fromTile, toTile);
            }
        }
    }

    /**
     * Only cells holding fromTile change; cells outside the map read as 2.
     */
    public static void replaceTileAt(int tileX, int tileY, int fromTile, int toTile) {
        System.out.println(new StringBuffer().append("x = ").append(tileX).append(", y = ").append(tileY).toString());
        if (getTile(tileX, tileY) == fromTile) {
            setTile(tileX, tileY, toTile);
        }
    }

    /**
     * Appends an icon and redraws the icon row on the status panel.
     */
    public static void pushIcon(int icon) {
        iconStack[iconCount++] = icon;
        drawIcons();
    }

    /**
     * Applies a pickup: kinds 4, 5 and unlisted kinds join the icon stack, 6 turns on fast mode, 7
     * reverses controls, 8 turns both off, 9 counts a goal. Kind 4 also turns tile 13 under it
     * into 11 and neighbouring 13s into 12; the centre has already changed, so it stays 11. A
     * linked entity gets mode -1 before the item leaves the lists.
     */
    public static void collectItem(Entity collected) {
        boolean addsIcon = false;
        switch (collected.kind) {
            case 4:
                addsIcon = true;
                replaceTileAt(collected.tileX, collected.tileY, 13, 11);
                replaceTilesAround(collected.tileX, collected.tileY, 13, 12);
                break;
            case 5:
                addsIcon = true;
                break;
            case 6:
                openDialog(7, true, 0);
                fastMode = true;
                break;
            case 7:
                openDialog(5, true, 0);
                reversedControls = true;
                break;
            case 8:
                openDialog(6, true, 0);
                fastMode = false;
                reversedControls = false;
                break;
            case 9:
                goalsDone++;
                playSound(13, 1);
                drawCounters();
                break;
            default:
                addsIcon = true;
                break;
        }
        if (addsIcon) {
            pushIcon(collected.kind);
        }
        if (collected.linkId != -1) {
            findEntityByUid(collected.linkId).mode = -1;
        }
        destroyEntity(collected.uid);
    }

    // returns the tile at the given cell, or 2 outside the map
    public static int getTile(int tileX, int tileY) {
        if (tileY < 0) {
            return 2;
        }
        if (tileY >= levelHeight) {
            return 2;
        }
        if (tileX < 0) {
            return 2;
        }
        if (tileX >= levelWidth) {
            return 2;
        }
        // Cells are stored row by row, so the index is x plus width times y.
        return tileMap[tileX + levelWidth * tileY];
    }

    /**
     * Writes without range checks, so callers must pass a cell inside the map.
     */
    public static void setTile(int tileX, int tileY, int tile) {
        int index = tileX + levelWidth * tileY;
        tileMap[index] = (byte) tile;
    }

    // passability override for the target cell; always false
    public static boolean canPassAlways(int tile, int fromTile, int aboveTile, boolean flag) {
        return false;
    }

    /**
     * Removes the newest matching icon and shifts the later ones down one place, keeping pickup
     * order, then redraws the row.
     */
    private static void removeIcon(int icon) {
        int iconIndex = iconCount;
        while (--iconIndex >= 0) {
            if (iconStack[iconIndex] != icon) {
                continue;
            }
            iconCount--;
            while (iconIndex < iconCount) {
                iconStack[iconIndex] = iconStack[++iconIndex];
            }
            break;
        }
        drawIcons();
    }

    /**
     * Returns the newest icon, or -1 when none are held.
     */
    public static int popIcon() {
        int icon = -1;
        if (iconCount > 0) {
            icon = iconStack[--iconCount];
            drawIcons();
        }
        return icon;
    }

    /**
     * True if any held icon has this kind.
     */
    public static boolean hasIcon(int icon) {
        int iconIndex = iconCount;
        while (--iconIndex >= 0) {
            if (iconStack[iconIndex] == icon) {
                return true;
            }
        }
        return false;
    }

    // postpones state change
    // arg0 - how much wait
    // arg1 - new screen state
    private static void scheduleState(int delay, int state) {
        pendingState = state;
        // checkTimer fires on the first loop pass after this moment.
        timerDeadline = System.currentTimeMillis() + delay;
    }

    // switches the screen state and runs its entry actions
    private static void changeState(int newState) {
        System.gc();
        // Leaving the slide state keeps previousState, so a dialog opened from play (6 → 12 → 66)
        // still returns to 6.
        if (screenState != 12) {
            previousState = screenState;
        }
        screenState = newState;
        switch (screenState) {
            // Level intro: the level name wrapped at 168 pixels plus, after the hub, the best time
            // if one exists. The text animates in state 88 and then moves on to state 4, which
            // loads the level.
            case 3: {
                String dialogText = "";
                if (currentLevel > firstLevel) {
                    int bestForLevel = bestTimes[currentLevel];
                    if (bestForLevel > 0) {
                        String[] timePlaceholders = {
                            "%time%"
                        };
                        int[] timeValues = {
                            bestForLevel
                        };
                        dialogText = formatText(menuText[27], timePlaceholders, timeValues);
                    }
                }
                String[] lines = font.wrapText(namesText[currentLevel], 168);
                for (int li = 0; li < lines.length; li++) {
                    addTextLine(lines[li]);
                }
                addTextLine(dialogText);
                changeState(88);
                pendingState = 4;
                break;
            }
            // Opens the curtain on the built level and starts the startup script after a new game
            // or the ending script on level 21.
            case 5:
                startTransitionIn();
                if (lastLevel == -1) {
                    loadScript(startupScript, false);
                    lastLevel = 0;
                } else if (currentLevel == 21) {
                    loadScript(endingScript, false);
                }
                pendingState = 6;
                break;
            // Closes the curtain; state 8 then rebuilds the level in place and opens it again.
            case 7:
                startTransitionOut();
                pendingState = 8;
                break;
            case 8:
                initLevel();
                startTransitionIn();
                pendingState = 6;
                break;
            // Results text: level name, a completion line, the time and, for a new record, the
            // previous best; then state 10.
            case 9: {
                String[] levelLines = font.wrapText(namesText[currentLevel], 168);
                for (int li = 0; li < levelLines.length; li++) {
                    addTextLine(levelLines[li]);
                }
                addTextLine(menuText[24]);
                String[] timeKeys = {
                    "%time%"
                };
                int[] timeValues = {
                    levelTime
                };
                addTextLine(formatText(menuText[25], timeKeys, timeValues));
                if (newRecordFlag) {
                    addTextLine(menuText[26]);
                    int[] bestValues = {
                        previousBest
                    };
                    addTextLine(formatText(menuText[29], timeKeys, bestValues));
                }
                changeState(88);
                pendingState = 10;
                break;
            }
            // Returns to the hub after three seconds, remembering the finished level so the player
            // appears at its doorway.
            case 10:
                lastLevel = currentLevel;
                currentLevel = firstLevel;
                scheduleState(3000, 3);
                break;
            // Starts a new game with the mirror toggled and best times kept, saves it and shows
            // the main menu.
            case 13: {
                resetProgress(true);
                lastLevel = -1;
                currentLevel = firstLevel;
                levelReady = false;
                saveGame();
                hasSave = loadSave();
                startTransitionOut();
                openMenu(0, -1);
                break;
            }
        }

        // Key presses made before the change are dropped, then the soft-key captions are updated.
        Platform.flushKeys();
        updateLabels();
        needsRepaint = true;
    }

    // updates soft key labels for new state
    private static void updateLabels() {
        // Soft-key captions come from menuText by index; states not listed here show none.
        leftLabel = null;
        rightLabel = null;
        switch (screenState) {
            case 2:
                leftLabel = menuText[2];
                if (menuId == 0) {
                    rightLabel = menuText[11];
                } else if (menuId != 5) {
                    rightLabel = menuText[4];
                }
                break;
            case 66: {
                if ((infoPanel.getState() & 2) > 0) {
                    rightLabel = menuText[15];
                    leftLabel = menuText[16];
                } else if (textId == 3) {
                    rightLabel = menuText[17];
                } else {
                    rightLabel = menuText[4];
                }
                break;
            }
        }
    }

    /**
     * Switches to the scheduled state once the deadline has passed and clears the timer.
     */
    private static void checkTimer() {
        if (System.currentTimeMillis() > timerDeadline) {
            changeState(pendingState);
            timerDeadline = 0L;
        }
    }

    /**
     * Recursive four-way fill of the region of oldTile connected to the cell. The current !=
     * newTile test stops it when both tiles are equal; cells outside the map read as 2 and stop it
     * unless oldTile is 2. Recursion depth can reach the region's size.
     */
    private static void floodFill(int newTile, int tileX, int tileY, int oldTile) {
        int current = getTile(tileX, tileY);
        if (current != newTile && current == oldTile) {
            setTile(tileX, tileY, newTile);
            floodFill(newTile, tileX - 1, tileY, oldTile);
            floodFill(newTile, tileX + 1, tileY, oldTile);
            floodFill(newTile, tileX, tileY - 1, oldTile);
            floodFill(newTile, tileX, tileY + 1, oldTile);
        }
    }

    // load intro images
    private static void loadIntroImages() {
        // A failure leaves the images null, and paint then skips drawing them.
        try {
            copyrightImage = Image.createImage("/thq_copyright.png");
            legalImage = Image.createImage("/legal_text.png");
        } catch (Exception e) {
        }
    }

    // progress on a 0-64 scale for the loading bar
    private static void setLoadProgress(int progress) {
        // Repaints at once so the bar advances while loading blocks the loop thread.
        loadProgress = progress;
        instance.repaintScreen();
    }

    /**
     * intro.dat holds five length-prefixed images followed by sound data that Platform reads from
     * the same stream.
     */
    private static void loadIntro() {
        try {
            dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/intro.dat"));
            titleTop = readImage();
            titleBottom = readImage();
            titleMiddle = readImage();
            splashTileA = readImage();
            splashTileB = readImage();
            Platform.loadSounds(dataStream);
            dataStream.close();
            dataStream = null;
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds what gameplay needs and reports on the bar: the status panel image, 24x24 tile
     * images, sprite sheets and scripts from res.dat, the locale, menu strings and the font. Any
     * exception stops loading silently at that point.
     */
    private static void loadAssets() {
        try {
            dialogImage = Image.createImage(75, 37);
            dialogGraphics = dialogImage.getGraphics();
            dialogGraphics.setColor(backColor);
            dialogGraphics.fillRect(0, 0, 75, 37);
            dialogGraphics.setColor(0xFF000000);
            drawFrame(dialogGraphics, 0, 0, 74, 36);
            setLoadProgress(5);
            // Tile ci is cut from column ci & 3 and row ci >> 2 of a sheet four tiles wide; tile 9
            // comes from column 1, row 2, drawn at offset (-24, -48).
            tileImages = new Image[64];
            int ti = 64;
            while (--ti >= 0) {
                boolean skip = false;
                int skipIndex = skipTiles.length;
                while (--skipIndex >= 0) {
                    if (skipTiles[skipIndex] == ti) {
                        skip = true;
                        break;
                    }
                }
                if (!skip) {
                    tileImages[ti] = Image.createImage(24, 24);
                }
            }
            setLoadProgress(10);
            Image tileSheet = Image.createImage("/tiles_3510.png");
            for (int ci = 0; ci < 64; ci++) {
                boolean skipped = false;
                int skipIdx = skipTiles.length;
                while (--skipIdx >= 0) {
                    if (skipTiles[skipIdx] == ci) {
                        skipped = true;
                        break;
                    }
                }
                if (!skipped) {
                    tileImages[ci].getGraphics().drawImage(tileSheet, -((ci & 3) * 24), -((ci >> 2) * 24), 20);
                }
            }
            setLoadProgress(15);
            System.gc();
            objectSheet = Image.createImage("/objects_3510.png");
            setLoadProgress(20);
            dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/res.dat"));
            backgroundTile = readImage();
            spriteSheet = readImage();
            wallImage = readImage();
            floorImage = readImage();
            cursorImage = readImage();
            hintImage = readImage();
            setLoadProgress(25);
            Image cursorPart = readImage();
            // Two 12x12 areas left of the counter and timer fields get parts of one image: its
            // second 12-pixel row at (4, 4) and its first at (28, 4).
            dialogGraphics.setClip(4, 4, 12, 12);
            dialogGraphics.drawImage(cursorPart, 4, -8, 20);
            dialogGraphics.setClip(28, 4, 12, 12);
            dialogGraphics.drawImage(cursorPart, 28, 4, 20);
            setLoadProgress(30);
            endingScript = readByteArray();
            setLoadProgress(35);
            startupScript = readByteArray();
            setLoadProgress(40);
            dataStream.close();
            dataStream = null;
            System.gc();
            setLoadProgress(55);
            // The first two letters of the system locale pick a supported language; anything else
            // falls back to English.
            locale = System.getProperty("microedition.locale");
            if (locale == null) {
                locale = "en";
            } else {
                locale = locale.substring(0, 2).toLowerCase();
                if (locale.equals("en")) {
                    locale = "en";
                } else if (locale.equals("fr")) {
                    locale = "fr";
                } else if (locale.equals("it")) {
                    locale = "it";
                } else if (locale.equals("de")) {
                    locale = "de";
                } else if (locale.equals("es")) {
                    locale = "es";
                } else {
                    locale = "en";
                }
            }
            menuText = readStringTable(new StringBuffer().append("/menu_").append(locale).append(".dat").toString());
            System.gc();
            font = new BitmapFont("/font.font");
            System.gc();
            System.gc();
            setLoadProgress(64);
        } catch (Exception e) {
        }
    }

    /**
     * Redraws the icon row of the status panel. Icons are 8-pixel rows of spriteSheet indexed by
     * kind, laid out 11 pixels apart with the newest on the left.
     */
    private static void drawIcons() {
        dialogGraphics.setColor(backColor);
        dialogGraphics.fillRect(4, 20, 67, 8);
        dialogGraphics.setClip(4, 20, 67, 8);
        int iconIndex = iconCount;
        int iconX = 4;
        while (--iconIndex >= 0) {
            dialogGraphics.drawImage(spriteSheet, iconX, 20 - iconStack[iconIndex] * 8, 20);
            iconX += 11;
        }
    }

    public void keyPressed(int key) {
        // Key events only update Platform's key state; the loop thread reads it.
        Platform.keyDown(key);
    }

    public void keyReleased(int key) {
        Platform.keyUp(key);
    }

    public static void playSound(int sound, int count) {
        // Silent while sound is switched off in the pause menu.
        if (soundOn) {
            Platform.playNote(sound, count);
        }
    }

    /**
     * Waits until the pending paint has completed before returning.
     */
    private void repaintScreen() {
        repaint();
        serviceRepaints();
    }

    // generate random value from min to max
    // arg0 - minimal value
    // arg1 - maximal value
    public static int randomRange(int min, int max) {
        // The unsigned shift keeps the value non-negative before the modulo; randomRange(2, 5)
        // maps it onto 2 plus 0 to 3.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return min + Math.abs(random.nextInt() >>> 1) % (max - min + 1);
    }

    // based on random number picks one of predefined background colors
    public static int pickBackColor() {
        // Picks one of two ARGB colours with equal chance.
        switch (randomRange(0, 1)) {
            case 0:
                return -7816231;
            case 1:
                return -700250;
        }
        return -700250;
    }

    /**
     * Cycles through the 20 table entries, returning entry 0 on the first call.
     */
    public static int nextWaveValue() {
        waveIndex++;
        if (waveIndex >= 20) {
            waveIndex = 0;
        }
        return waveTable[waveIndex];
    }

    public void paint(Graphics graphics) {
        // States that break out of the labelled block skip the splash and loading bar; states 2,
        // 12, 66 and 11 reach them. Every state then draws the soft-key captions at the bottom.
        graphics.setClip(0, 0, 176, 176);
        drawSplash:
        {
            switch (screenState) {
                case 0:
                    if (copyrightImage != null) {
                        graphics.setColor(-1);
                        graphics.fillRect(0, 0, 176, 176);
                        graphics.drawImage(copyrightImage, 88, 88 - (copyrightImage.getHeight() >> 1), 17);
                        copyrightImage = null;
                        System.gc();
                    }
                    break drawSplash;
                case 2:
                case 12:
                case 66: {
                    // if menu or dialog state
                    int panelHeight = 176 - panelY;
                    // Outside the menus, and over the pause menu, the map shows behind the panel
                    // once the panel stops moving.
                    if (screenState != 2 || menuId == 1) {
                        if (panelY == panelTargetY && tileMap != null) {
                            drawMap(graphics);
                            graphics.setClip(0, 0, 176, 176);
                        }
                        graphics.setColor(lightColor);
                        graphics.fillRect(0, panelY, 176, panelHeight);
                        graphics.setColor(0xFF000000);
                        drawFrame(graphics, 0, panelY, 175, panelHeight - 1);
                    }
                    int contentY = panelY;
                    // menu state
                    if (screenState == 2) {
                        // if main menu
                        if (menuId == 0) {
                            // Each main menu sprite is clipped to 24x24 and takes its row of
                            // objectSheet from its frame value.
                            graphics.setColor(backColor);
                            graphics.fillRect(0, 0, 176, 176);
                            for (int pi = 0; pi < particles.length; pi += 5) {
                                graphics.setClip(particles[pi], particles[pi + 1], 24, 24);
                                graphics.drawImage(objectSheet, particles[pi], particles[pi + 1] - particles[pi + 4] * 24, 20);
                            }
                            graphics.setClip(0, 0, 176, 176);
                            graphics.drawImage(titleTop, 88, 15, 17);
                            graphics.drawImage(titleMiddle, 88, 15 + titleTop.getHeight(), 17);
                            graphics.drawImage(titleBottom, 88, 15 + titleTop.getHeight() + titleMiddle.getHeight(), 17);
                        } else {
                            if (menuId != 1) {
                                graphics.setColor(lightColor);
                                graphics.fillRect(0, 0, 176, 176);
                                graphics.setColor(0xFF000000);
                                drawFrame(graphics, 0, 0, 175, 175);
                            }
                        }
                        if (menuId == 3 || menuId == 2 || menuId == 4) {
                            infoPanel.draw(graphics, 4, 4);
                        } else if (menuId == 5) {
                            graphics.drawImage(titleTop, 88, 5, 17);
                            graphics.drawImage(titleMiddle, 88, 5 + titleTop.getHeight(), 17);
                            graphics.drawImage(titleBottom, 88, 5 + titleTop.getHeight() + titleMiddle.getHeight(), 17);
                        }
                        // The menu is centred horizontally, and a dotted box 5 pixels wider on
                        // each side frames the selected item's bounds.
                        int menuX = 176 - menu.width >> 1;
                        contentY += 4;
                        int selected = menu.selected;
                        int[] bounds = menu.getItemBounds(selected);
                        int boxTop = contentY + bounds[1] + 2;
                        int boxLeft = menuX + bounds[0] - 5;
                        int boxRight = menuX + bounds[0] + bounds[2] + 5;
                        graphics.setColor(0xFF000000);
                        drawFrame(graphics, boxLeft - 2, boxTop - 2, boxRight - boxLeft + 4, font.lineHeight + 4);
                        menu.draw(graphics, menuX, contentY);
                    }
                    // if dialog state
                    if (screenState == 66) {
                        contentY += 4;
                        infoPanel.draw(graphics, 4, contentY);
                        if (textId == 4) {
                            drawMinimap(graphics);
                        }
                    }
                    break;
                }
                case 15:
                    if (legalImage != null) {
                        graphics.setColor(-7816231);
                        graphics.fillRect(0, 0, 176, 176);
                        graphics.drawImage(legalImage, 88, 88 - (legalImage.getHeight() >> 1), 17);
                        legalImage = null;
                        System.gc();
                    }
                    break drawSplash;
                case 11:
                    break;
                case 77:
                case 6:
                    drawMap(graphics);
                    break drawSplash;
                case 88: {
                    graphics.setClip(0, 0, 176, 176);
                    graphics.setColor(backColor);
                    graphics.fillRect(0, 0, 176, 176);
                    int lineHeight = font.lineHeight + 2;
                    // Lines are centred vertically: with 12-pixel lines, 4 lines start at (176 -
                    // 48) / 2 = 64.
                    int lineY = 176 - lineHeight * textLineCount >> 1;
                    for (int li = 0; li < textLineCount; li++) {
                        // charOffsets is a shared static in BitmapFont, set for each line and
                        // cleared afterwards.
                        BitmapFont.charOffsets = textWaves[li];
                        font.drawText(graphics, textLines[li], 88, lineY, 1);
                        lineY += lineHeight;
                    }
                    BitmapFont.charOffsets = null;
                    graphics.setColor(0xFF000000);
                    drawFrame(graphics, 0, 0, 175, 175);
                    break drawSplash;
                }
                default:
                    break drawSplash;
            }
            graphics.setClip(0, 0, 176, 176);
            // Splash images alternate along each row and each row starts opposite the one before,
            // giving a checkerboard.
            if (!splashDone) {
                graphics.setColor(-7816231);
                graphics.fillRect(0, 0, 176, 176);
                boolean parity = true;
                boolean rowParity = parity;
                int tx;
                for (int ty = 13; ty < 176; ty += splashTileA.getHeight() + 13) {
                    for (tx = 12; tx < 176; tx += splashTileA.getWidth() + 12) {
                        if (parity) {
                            graphics.drawImage(splashTileA, tx, ty, 20);
                        } else {
                            graphics.drawImage(splashTileB, tx, ty, 20);
                        }
                        parity = !parity;
                    }
                    rowParity = !rowParity;
                    parity = rowParity;
                }
                graphics.drawImage(titleTop, 88, 20, 17);
                graphics.drawImage(titleMiddle, 88, 20 + titleTop.getHeight(), 17);
                graphics.drawImage(titleBottom, 88, 20 + titleTop.getHeight() + titleMiddle.getHeight(), 17);
            }
            if (loadProgress > 0) {
                graphics.setColor(0);
                graphics.drawRect(15, 148, 149, 11);
                graphics.setColor(barColor);
                // Progress 0–64 maps to 0–146 pixels; 32 gives 73, drawn 72 wide.
                graphics.fillRect(17, 150, (loadProgress * 146 >> 6) - 1, 7);
                graphics.drawRect(17, 150, (loadProgress * 146 >> 6) - 1, 7);
            }
        }
        if (leftLabel != null) {
            int labelWidth = font.textWidth(leftLabel) + 2;
            graphics.setColor(lightColor);
            graphics.fillRect(0, 163, labelWidth, 13);
            font.drawText(graphics, leftLabel, 1, 176, 36);
        }
        if (rightLabel != null) {
            int labelWidth = font.textWidth(rightLabel) + 2;
            graphics.setColor(lightColor);
            graphics.fillRect(176 - labelWidth, 163, labelWidth, 13);
            font.drawText(graphics, rightLabel, 175, 176, 40);
        }
        repaintCounter--;
        needsRepaint = false;
    }

    /**
     * Draws the visible part of the level in layers: base tiles, entities not marked onTop, tiles
     * 49 and up that cover entities, onTop entities, then hintImage or the status panel and the
     * curtain. The held entity's cell is drawn first and skipped in both tile passes.
     */
    private void drawMap(Graphics graphics) {
        // A shake fills the screen black first, then shifts all later drawing sideways.
        if (shakeOffset != 0) {
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 176, 176);
            graphics.translate(shakeOffset, 0);
        }
        if (heldEntity != null) {
            int heldDrawX = heldPixelX - viewX;
            int heldDrawY = heldPixelY - viewY;
            graphics.setClip(heldDrawX, heldDrawY, 24, 24);
            graphics.drawImage(tileImages[44], heldDrawX, heldDrawY, 20);
            heldEntity.draw(graphics, viewX, viewY);
            graphics.setClip(heldDrawX, heldDrawY, 24, 24);
            graphics.drawImage(cursorImage, heldDrawX, heldDrawY, 20);
        }
        int centerX = viewX + 88;
        int centerY = viewY + 88;
        int firstCol = viewX / 24;
        int firstRow = viewY / 24;
        int offsetX = -(viewX % 24);
        int offsetY = -(viewY % 24);
        int tileIndex = firstCol + levelWidth * firstRow;
        // Eight 24-pixel tiles cover 192 pixels, enough for 176 unless the first tile is shifted
        // by more than 16; an offset of -20 needs a ninth column.
        int visibleCols = 8;
        int visibleRows = 8;
        if (offsetX < -16) {
            visibleCols++;
        }
        if (offsetY < -16) {
            visibleRows++;
        }
        int tileCount = visibleCols * visibleRows;
        int skipPerRow = levelWidth - visibleCols;
        // Slots 60 and 61 draw as tile 2 in the base pass and as the floor and wall images in the
        // overlay pass.
        tileImages[60] = tileImages[2];
        tileImages[61] = tileImages[2];
        graphics.setClip(0, 0, 176, 176);
        int drawX = offsetX;
        int drawY = offsetY;
        int idx = tileIndex;
        int drawn = 0;
        int colLeft = visibleCols - 1;
        while (drawn < tileCount) {
            if (idx != heldTile) {
                byte tile = tileMap[idx];
                if (tile <= 49 || tile == 60 || tile == 61) {
                    graphics.drawImage(tileImages[tile], drawX, drawY, 20);
                }
            }
            drawX += 24;
            idx++;
            if (colLeft == 0) {
                idx += skipPerRow;
                drawX = offsetX;
                drawY += 24;
                colLeft = visibleCols;
            }
            drawn++;
            colLeft--;
        }
        for (int ei = 0; ei < entityCount; ei++) {
            Entity entity = entityPool[ei];
            if (entity != heldEntity && !entity.onTop) {
                int distX = entity.pixelX - centerX;
                int distY = entity.pixelY - centerY;
                if (distX < 0) {
                    distX = -distX;
                }
                if (distY < 0) {
                    distY = -distY;
                }
                // Entities are skipped when their Manhattan distance from the view centre is 224
                // pixels or more.
                if (distX + distY < 224) {
                    entity.draw(graphics, viewX, viewY);
                }
            }
        }
        if (!player.onTop && player != heldEntity) {
            player.draw(graphics, viewX, viewY);
        }
        if (companionActive && !companion.onTop && companion != heldEntity) {
            companion.draw(graphics, viewX, viewY);
        }
        graphics.setClip(0, 0, 176, 176);
        tileImages[60] = floorImage;
        tileImages[61] = wallImage;
        int drawX2 = offsetX;
        int drawY2 = offsetY;
        int idx2 = firstCol + levelWidth * firstRow;
        int drawn2 = 0;
        int colLeft2 = visibleCols - 1;
        while (drawn2 < tileCount) {
            if (idx2 != heldTile) {
                byte tile = tileMap[idx2];
                if (tile >= 49) {
                    graphics.drawImage(tileImages[tile], drawX2, drawY2, 20);
                }
            }
            drawX2 += 24;
            idx2++;
            if (colLeft2 == 0) {
                idx2 += skipPerRow;
                drawX2 = offsetX;
                drawY2 += 24;
                colLeft2 = visibleCols;
            }
            drawn2++;
            colLeft2--;
        }
        // The onTop pass covers only spawned entities, from staticCount up.
        for (int oi = staticCount; oi < entityCount; oi++) {
            Entity entity = entityPool[oi];
            if (entity.onTop) {
                int distX = entity.pixelX - centerX;
                int distY = entity.pixelY - centerY;
                if (distX < 0) {
                    distX = -distX;
                }
                if (distY < 0) {
                    distY = -distY;
                }
                if (distX + distY < 224) {
                    entity.draw(graphics, viewX, viewY);
                }
            }
        }
        if (player.onTop) {
            player.draw(graphics, viewX, viewY);
        }
        if (companionActive && companion.onTop) {
            companion.draw(graphics, viewX, viewY);
        }
        graphics.setClip(0, 0, 176, 176);
        // While a script runs, hintImage shows only when it can be skipped; otherwise the status
        // panel rises swayOffset pixels from the bottom.
        if (queueTop >= 0) {
            if (queueWaiting) {
                graphics.drawImage(hintImage, 4, 4, 20);
            }
        } else if (swayOffset > 0) {
            graphics.drawImage(dialogImage, 50, 176 - swayOffset, 20);
        }
        if (screenState == 77) {
            graphics.setColor(lightColor);
            graphics.fillRect(176 - transitionWidth, 0, transitionWidth, 176);
        }
    }

    /**
     * Draws an entity as an 8x8 minimap cell if its target cell lies inside the window. Its frame
     * is row kind of spriteSheet; a doorway whose requirement is met uses row 20, or 21 on the hub
     * for a cleared level. Kinds outside 10–12 are raised 3 pixels.
     */
    public static void drawEntity(Graphics graphics, Entity entity) {
        int entityX = entity.targetX;
        int entityY = entity.targetY;
        if (entityX >= minimapStartCol && entityX < minimapStartCol + minimapCols && entityY >= minimapStartRow && entityY < minimapStartRow + minimapRows) {
            int kind = entity.kind;
            int drawX = minimapX + (entityX - minimapStartCol) * 8;
            int drawY = minimapY + (entityY - minimapStartRow) * 8;
            int frameOffset = kind * 8;
            if (entity.kind == 11 && entity.arg <= goalsDone) {
                if (currentLevel == firstLevel && levelCleared[entity.id]) {
                    frameOffset = 168;
                } else {
                    frameOffset = 160;
                }
            }
            if (entity.kind < 10 || entity.kind > 12) {
                drawY -= 3;
            }
            graphics.setClip(0, minimapY, 176, 176);
            graphics.clipRect(drawX, drawY, 8, 8);
            graphics.drawImage(spriteSheet, drawX, drawY - frameOffset, 20);
        }
    }

    /*
     * the minimap shows at most 13 x 9 tiles
     */
    private static void drawMinimap(Graphics graphics) {
        // Centres the window on the player (6 columns left, 4 rows up) within the map; a narrower
        // map is centred on screen instead. A 9-wide map moves minimapX from 36 to 36 + (4 * 8) /
        // 2 = 52. Cells use 8x8 tiles of backgroundTile, four per row, and entities are drawn in
        // two passes so onTop ones cover the rest.
        minimapDirty = false;
        minimapX = 36;
        minimapY = 52;
        minimapCols = 13;
        minimapRows = 9;
        if (levelWidth < minimapCols) {
            minimapX += (minimapCols - levelWidth) * 8 >> 1;
            minimapCols = levelWidth;
        }
        if (levelHeight < minimapRows) {
            minimapY += (minimapRows - levelHeight) * 8 >> 1;
            minimapRows = levelHeight;
        }
        minimapStartCol = player.tileX - 6;
        minimapStartRow = player.tileY - 4;
        if (minimapStartCol < 0) {
            minimapStartCol = 0;
        } else if (minimapStartCol + minimapCols >= levelWidth) {
            minimapStartCol = levelWidth - minimapCols;
        }
        if (minimapStartRow < 0) {
            minimapStartRow = 0;
        } else if (minimapStartRow + minimapRows >= levelHeight) {
            minimapStartRow = levelHeight - minimapRows;
        }
        graphics.setColor(0xFF000000);
        drawFrame(graphics, minimapX - 2, minimapY - 2, minimapCols * 8 + 3, minimapRows * 8 + 3);
        int drawX = minimapX;
        int colsLeft = minimapCols;
        int srcCol = minimapStartCol;
        while (--colsLeft >= 0) {
            int drawY = minimapY;
            int rowsLeft = minimapRows;
            int srcRow = minimapStartRow;
            while (--rowsLeft >= 0) {
                byte tile = tileMap[srcCol + levelWidth * srcRow];
                graphics.setClip(drawX, drawY, 8, 8);
                graphics.drawImage(backgroundTile, drawX - (tile & 3) * 8, drawY - (tile >> 2) * 8, 20);
                drawY += 8;
                srcRow++;
            }
            drawX += 8;
            srcCol++;
        }
        for (int ei = 0; ei < entityCount; ei++) {
            Entity entity = entityPool[ei];
            if (!entity.onTop) {
                drawEntity(graphics, entity);
            }
        }
        if (!player.onTop) {
            drawEntity(graphics, player);
        }
        if (companionActive && !companion.onTop) {
            drawEntity(graphics, companion);
        }
        for (int ei = 0; ei < entityCount; ei++) {
            Entity entity = entityPool[ei];
            if (entity.onTop) {
                drawEntity(graphics, entity);
            }
        }
        if (player.onTop) {
            drawEntity(graphics, player);
        }
        if (companionActive && companion.onTop) {
            drawEntity(graphics, companion);
        }
    }

    private static void clampView(int targetX, int targetY) {
        // Targets below the minimum snap to 0, the minimum, and targets above the maximum snap to
        // it.
        viewX = targetX < viewMinX ? 0 : targetX > viewMaxX ? viewMaxX : targetX;
        viewY = targetY < viewMinY ? 0 : targetY > viewMaxY ? viewMaxY : targetY;
    }

    /**
     * Sets a clamped scroll target that centres the tile, moved vertically by offsetY pixels, and
     * the pixels per frame.
     */
    public static void scrollTo(int tileX, int tileY, int speed, int offsetY) {
        int targetX = tileX * 24 - 76;
        int targetY = tileY * 24 - 76 + offsetY;
        scrollTargetX = targetX < viewMinX ? 0 : targetX > viewMaxX ? viewMaxX : targetX;
        scrollTargetY = targetY < viewMinY ? 0 : targetY > viewMaxY ? viewMaxY : targetY;
        scrollSpeed = speed;
    }

    /**
     * Moves each axis by scrollSpeed without overshooting; speed 12 from 0 to 30 gives 12, 24, 30.
     * When neither axis moves, scrollTargetX -1 marks the scroll finished.
     */
    private static void stepScroll() {
        boolean arrived = true;
        if (scrollTargetX < viewX) {
            viewX -= scrollSpeed;
            if (scrollTargetX > viewX) {
                viewX = scrollTargetX;
            }
            arrived = false;
        }
        if (scrollTargetX > viewX) {
            viewX += scrollSpeed;
            if (scrollTargetX < viewX) {
                viewX = scrollTargetX;
            }
            arrived = false;
        }
        if (scrollTargetY < viewY) {
            viewY -= scrollSpeed;
            if (scrollTargetY > viewY) {
                viewY = scrollTargetY;
            }
            arrived = false;
        }
        if (scrollTargetY > viewY) {
            viewY += scrollSpeed;
            if (scrollTargetY < viewY) {
                viewY = scrollTargetY;
            }
            arrived = false;
        }
        if (arrived) {
            scrollTargetX = -1;
        }
    }

    /**
     * True when the tile's top-left pixel lies at most 12 pixels beyond the left or top edge and
     * at least 12 pixels inside the right or bottom edge.
     */
    private static boolean isOnScreen(int tileX, int tileY) {
        int pixelX = tileX * 24;
        int pixelY = tileY * 24;
        return pixelX >= viewX - 12 && pixelX < viewX + 164 && pixelY >= viewY - 12 && pixelY < viewY + 164;
    }

    /**
     * Plays a sound only for cells the player can see.
     */
    public static void playSoundAt(int sound, int tileX, int tileY) {
        if (isOnScreen(tileX, tileY)) {
            playSound(sound, 1);
        }
    }

    // redraws the goal counter and opens the exit once all goals are done
    private static void drawCounters() {
        dialogGraphics.setClip(0, 0, 75, 37);
        dialogGraphics.setColor(backColor);
        dialogGraphics.fillRect(17, 4, 10, 12);
        // The hub shows no remaining-goal count.
        if (currentLevel > firstLevel) {
            font.drawText(dialogGraphics, Integer.toString(totalGoals - goalsDone), 17, 4, 0);
        }
        // Doorways whose requirement is met get animation frame 0, or 2 on the hub for cleared
        // levels.
        int entityIndex = staticCount;
        while (--entityIndex >= 0) {
            Entity entity = entityPool[entityIndex];
            if (entity.kind == 11 && entity.arg <= goalsDone) {
                if (currentLevel == firstLevel && levelCleared[entity.id]) {
                    entity.animFrame = 2;
                } else {
                    entity.animFrame = 0;
                }
            }
        }
        // The exit tile 48 is found by searching the map from its end. On screen it opens at once;
        // otherwise a script scrolls there, waits, sets tile 47, waits and scrolls back.
        if (totalGoals == goalsDone) {
            int length = tileMap.length;
            while (--length >= 0 && tileMap[length] != 48) {
            }
            if (length > 0) {
                int goalY = length / levelWidth;
                int goalX = length - levelWidth * goalY;
                if (isOnScreen(goalX, goalY)) {
                    setTile(goalX, goalY, 47);
                } else {
                    loadScript(new byte[]{12, 104, (byte) goalX, (byte) goalY, 0, 102, 10, 0, 47, 1, (byte) goalX, (byte) goalY, 0, 102, 10, 0, 12, 103, 0, 0}, true);
                    queueDelay = 5;
                }
            }
        }
    }

    /**
     * Pads the timer to three digits, so 7 shows as 007.
     */
    private static void drawLevelTime() {
        dialogGraphics.setClip(0, 0, 75, 37);
        dialogGraphics.setColor(backColor);
        dialogGraphics.fillRect(41, 4, 30, 12);
        String timeText;
        for (timeText = Integer.toString(levelTime); timeText.length() < 3; timeText = new StringBuffer().append('0').append(timeText).toString()) {
        }
        font.drawText(dialogGraphics, timeText, 41, 4, 0);
    }

    // menu types:
    // 0 - main menu
    // 1 - game pause or restart
    // 2 - exit prompt
    // 3 - new game reset prompt
    // 4 - info text
    // 5 - language
    private static void openMenu(int menuKind, int selectIndex) {
        // Builds the captions from menuText ids and sizes the panel: its top sits the menu height
        // plus 18 above the bottom, the height capped at 158. The pause menu (1) slides in through
        // state 12; other menus appear at once, and during a curtain they wait for it to finish.
        int[] itemIds = null;
        boolean pushed = false;
        switch (menuKind) {
            case 0: {
                // The main menu also seeds ten bouncing sprites with random positions, steps of 2
                // to 5 and one of three frames.
                particles = new short[50];
                int pi = 0;
                while (pi < particles.length) {
                    particles[pi++] = (short) randomRange(0, 152);
                    particles[pi++] = (short) randomRange(0, 152);
                    particles[pi++] = (short) randomRange(2, 5);
                    particles[pi++] = (short) randomRange(2, 5);
                    particles[pi++] = (short) randomRange(Entity.frameRanges[9], Entity.frameRanges[9] + 2);
                }
                // A save or a built level puts the resume entry (text 17) first, which
                // handleMenuSelect offsets by one.
                if (hasSave || levelReady) {
                    itemIds = new int[]{17, 13, 30};
                } else {
                    itemIds = new int[]{13, 30};
                }
                break;
            }
            case 1: {
                int soundItem;
                if (soundOn) {
                    soundItem = 5;
                } else {
                    soundItem = 6;
                }
                // On the hub the pause menu holds only sound and text 14, without the two level
                // entries.
                if (currentLevel == firstLevel) {
                    itemIds = new int[]{soundItem, 14};
                } else {
                    itemIds = new int[]{9, 10, soundItem, 14};
                }
                pushed = true;
                break;
            }
            case 2: {
                itemIds = new int[]{14, 11};
                infoPanel = new InfoPanel(menuText[12], tileImages, 168, 158, font);
                break;
            }
            case 3: {
                itemIds = new int[]{0, 1};
                infoPanel = new InfoPanel(menuText[18], tileImages, 168, 158, font);
                break;
            }
            case 4: {
                itemIds = new int[]{14};
                infoPanel = new InfoPanel(menuText[31], tileImages, 168, 158, font);
                break;
            }
            case 5: {
                itemIds = new int[]{32, 33, 34, 35, 36};
                break;
            }
        }
        String[] itemTexts = new String[itemIds.length];
        int ii = itemIds.length;
        while (--ii >= 0) {
            itemTexts[ii] = menuText[itemIds[ii]];
        }
        menu = new OptionMenu(null, itemTexts, font, 2);
        menuId = menuKind;
        int menuHeight = menu.height;
        if (menuHeight >= 158) {
            menuHeight = 158;
        }
        panelTargetY = 176 - (menuHeight + 18);
        if (pushed) {
            panelY = 176;
            pendingState = 2;
            changeState(12);
        } else {
            panelY = panelTargetY;
            if (screenState == 77) {
                pendingState = 2;
            } else {
                changeState(2);
            }
        }
        if (selectIndex >= 0) {
            menu.selected = selectIndex;
        }
    }

    /**
     * Opens an InfoPanel with text chosen by dialogKind; kind 1 fills in the missing goal count
     * and uses the singular text for 1. Kind 4 has empty text and is not laid out, and paint adds
     * the minimap for it. pushNow slides the panel in through state 12; otherwise it appears at
     * once.
     */
    public static void openDialog(int dialogKind, boolean pushNow, int count) {
        String dialogText = null;
        switch (dialogKind) {
            case 0:
                dialogText = tutorialText;
                break;
            case 1: {
                String[] skullKeys = {
                    "%skulls%"
                };
                int[] skullValues = {
                    count
                };
                if (count == 1) {
                    dialogText = formatText(menuText[22], skullKeys, skullValues);
                } else {
                    dialogText = formatText(menuText[23], skullKeys, skullValues);
                }
                break;
            }
            case 2:
                dialogText = menuText[41];
                break;
            case 3:
                dialogText = menuText[21];
                break;
            case 4:
                dialogText = "";
                break;
            case 5:
                dialogText = menuText[37];
                break;
            case 6:
                dialogText = menuText[38];
                break;
            case 7:
                dialogText = menuText[39];
                break;
            case 8:
                dialogText = menuText[42];
                break;
            case 9:
                dialogText = menuText[40];
                break;
        }
        infoPanel = new InfoPanel(dialogText, tileImages, 168, 158, font);
        textId = dialogKind;
        if (dialogKind != 4) {
            infoPanel.layout();
        }
        int dialogHeight = infoPanel.height;
        if (dialogHeight >= 158) {
            dialogHeight = 158;
        }
        panelTargetY = 176 - (dialogHeight + 18);
        if (pushNow) {
            panelY = 176;
            pendingState = 66;
            changeState(12);
        } else {
            panelY = panelTargetY;
            changeState(66);
        }
    }

    /**
     * Acts on the selected item of the open menu. Main and pause menus shift the index to one
     * layout: with a save, main menu item 0 becomes -1 (resume), and on the hub pause item 0
     * becomes 2 (sound). Only the sound toggle saves at the end.
     */
    public void handleMenuSelect() {
        boolean saveNeeded = false;
        int selection = menu.selected;
        switch (menuId) {
            case 0:
                if (levelReady || hasSave) {
                    selection--;
                }
                switch (selection) {
                    case -1:
                        if (levelReady) {
                            changeState(5);
                        } else {
                            currentLevel = firstLevel;
                            changeState(3);
                        }
                        break;
                    case 0:
                        // With existing progress a new game asks first, preselecting the second
                        // item, which returns to the main menu.
                        if (hasSave || levelReady) {
                            openMenu(3, 1);
                        } else {
                            resetProgress(false);
                            lastLevel = -1;
                            currentLevel = firstLevel;
                            // If the first save failed, dialog 3 shows first and closing it enters
                            // state 3.
                            if (!saveFailed) {
                                changeState(3);
                            } else {
                                screenState = 3;
                                openDialog(3, false, 0);
                            }
                        }
                        break;
                    case 1:
                        openMenu(4, -1);
                }
                break;
            case 1:
                if (currentLevel == firstLevel) {
                    selection += 2;
                }
                switch (selection) {
                    case 0:
                        changeState(7);
                        break;
                    case 1:
                        selectLevel(firstLevel);
                        break;
                    case 2:
                        soundOn = !soundOn;
                        if (!soundOn) {
                            Platform.stopSound();
                        }
                        saveNeeded = true;
                        changeState(6);
                        break;
                    case 3:
                        openMenu(0, -1);
                }
                break;
            case 2:
                switch (selection) {
                    case 0:
                        openMenu(0, -1);
                        break;
                    case 1:
                        exitGame();
                }
                break;
            case 3:
                switch (selection) {
                    case 0:
                        resetProgress(false);
                        lastLevel = -1;
                        currentLevel = firstLevel;
                        changeState(3);
                        break;
                    case 1:
                        openMenu(0, -1);
                }
                break;
            case 4:
                switch (selection) {
                    case 0:
                        openMenu(0, -1);
                }
                break;
            case 5: {
                String localeChoice = "";
                switch (selection) {
                    case 0:
                        localeChoice = "en";
                        break;
                    case 1:
                        localeChoice = "fr";
                        break;
                    case 2:
                        localeChoice = "it";
                        break;
                    case 3:
                        localeChoice = "de";
                        break;
                    case 4:
                        localeChoice = "es";
                        break;
                }
                try {
                    // Choosing the current language only loads the level names; another language
                    // reloads the menu strings too.
                    if (localeChoice.equals(locale.toLowerCase())) {
                        namesText = readStringTable(new StringBuffer().append("/names_").append(locale).append(".dat").toString());
                    } else {
                        locale = localeChoice;
                        menuText = readStringTable(new StringBuffer().append("/menu_").append(locale).append(".dat").toString());
                        namesText = readStringTable(new StringBuffer().append("/names_").append(locale).append(".dat").toString());
                    }
                } catch (IOException e) {
                }
                openMenu(0, -1);
                playSound(12, 1);
                break;
            }
        }
        if (saveNeeded) {
            saveGame();
        }
    }

    // kinds above 15 carry a sub-type in their low two bits;
    // returns null when the pool or the matching list is full
    private static Entity spawnEntity(int kind, int tileX, int tileY) {
        if (entityCount >= entityLimit) {
            return null;
        }
        int kindSub = 0;
        int spawnKind = kind;
        if (spawnKind > 15) {
            kindSub = (spawnKind - 15) % 4;
            spawnKind = 15 + (spawnKind - 15 >> 2);
        }
        // Kind 16 reuses the single companion and takes no pool slot.
        if (spawnKind == 16) {
            companion.init(tileX, tileY, kindSub, spawnKind);
            companionActive = true;
            return companion;
        }
        // Kinds below 9 are items, 9 goes into both items and goals, 10–14 are props and the rest
        // walkers; a full list gives the pool slot back.
        Entity created = entityPool[entityCount++];
        if (spawnKind < 9) {
            if (itemCount < itemLimit) {
                items[itemCount++] = created;
            } else {
                entityCount--;
                created = null;
            }
        } else if (spawnKind == 9) {
            if (itemCount < itemLimit && goalCount < goalLimit) {
                items[itemCount++] = created;
                goals[goalCount++] = created;
            } else {
                entityCount--;
                created = null;
            }
        } else if (spawnKind <= 14) {
            if (propCount < propLimit) {
                props[propCount++] = created;
            } else {
                entityCount--;
                created = null;
            }
        } else if (walkerCount < walkerLimit) {
            walkers[walkerCount++] = created;
        } else {
            entityCount--;
            created = null;
        }
        if (created != null) {
            created.init(tileX, tileY, kindSub, spawnKind);
        }
        return created;
    }

    /**
     * Finds the entity with this uid among the first count entries, searching from the end, and
     * swaps it into the last of them; the caller then lowers the count, which drops it. Removing
     * index 1 of 4 swaps slots 1 and 3.
     */
    private static Entity removeFromList(int uid, int count, Entity[] list) {
        Entity found = null;
        int index = count;
        while (--index >= 0) {
            found = list[index];
            if (found.uid == uid) {
                break;
            }
        }
        if (index != --count) {
            Entity swap = list[index];
            list[index] = list[count];
            list[count] = swap;
        }
        return found;
    }

    /**
     * Removes an entity from the pool and from the list its kind belongs to; the companion (uid
     * -2) is only deactivated.
     */
    public static void destroyEntity(int uid) {
        if (uid == -2) {
            companionActive = false;
            return;
        }
        Entity doomed = removeFromList(uid, entityCount, entityPool);
        entityCount--;
        int doomedKind = doomed.kind;
        if (doomedKind < 9) {
            removeFromList(uid, itemCount, items);
            itemCount--;
        } else if (doomedKind == 9) {
            removeFromList(uid, itemCount, items);
            itemCount--;
            removeFromList(uid, goalCount, goals);
            goalCount--;
        } else if (doomedKind <= 14) {
            removeFromList(uid, propCount, props);
            propCount--;
        } else {
            removeFromList(uid, walkerCount, walkers);
            walkerCount--;
        }
    }

    /**
     * Searches only static entities, by the cell they stand on.
     */
    public static Entity entityAt(int tileX, int tileY) {
        int staticIndex = staticCount;
        while (--staticIndex >= 0) {
            Entity entity = entityPool[staticIndex];
            if (entity.tileX == tileX && entity.tileY == tileY) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Searches every pool slot in use; null when none has this uid.
     */
    private static Entity findEntityByUid(int uid) {
        int entityIndex = entityCount;
        while (--entityIndex >= 0) {
            Entity entity = entityPool[entityIndex];
            if (entity.uid == uid) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Searches only spawned entities, topmost first, by the cell they are heading to. The first
     * match counts, and if it is vanishing (state 16) the result is null.
     */
    private static Entity findEntityAt(int tileX, int tileY) {
        int entityIndex = entityCount;
        Entity entity;
        do {
            entityIndex--;
            if (entityIndex < staticCount) {
                return null;
            }
            entity = entityPool[entityIndex];
        } while (entity.targetX != tileX || entity.targetY != tileY);
        if (entity.state == 16) {
            return null;
        }
        return entity;
    }

    /**
     * Searches only static entities for this kind and id; null when none matches.
     */
    public static Entity findEntityOfType(int kind, int id) {
        int staticIndex = staticCount;
        while (--staticIndex >= 0) {
            Entity entity = entityPool[staticIndex];
            if (entity.id == id && entity.kind == kind) {
                return entity;
            }
        }
        return null;
    }

    // go through all keys and replace the first occurrence of each
    public static String formatText(String text, String[] keys, int[] values) {
        // Keys are applied from last to first; "%time%" with 42 turns "Best %time%" into "Best
        // 42".
        int length = keys.length;
        while (--length >= 0) {
            text = replacePlaceholder(text, keys[length], values[length]);
        }
        return text;
    }

    /**
     * Replaces only the first occurrence; text without the placeholder comes back unchanged.
     */
    public static String replacePlaceholder(String text, String placeholder, int value) {
        int index = text.indexOf(placeholder);
        if (index > -1) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, index));
            buffer.append(value);
            buffer.append(text.substring(index + placeholder.length()));
            return buffer.toString();
        }
        return text;
    }

    private static void startTransitionIn() {
        // Starts fully closed; 11 pixels per tick opens it in 16 ticks (176 / 11).
        transitionWidth = 176;
        transitionDirection = -1;
        changeState(77);
    }

    private static void startTransitionOut() {
        // Starts fully open and closes in 16 ticks of 11 pixels.
        transitionWidth = 0;
        transitionDirection = 1;
        changeState(77);
    }

    // returns flag if transition completed
    private static boolean advanceTransition() {
        // Returns true once the curtain reaches fully closed (176) or fully open (0).
        transitionWidth += transitionDirection * 11;
        if (transitionDirection == 1) {
            return transitionWidth >= 176;
        } else {
            return transitionWidth <= 0;
        }
    }

    // reads the saved progress; returns false if there is none or it is unreadable
    private static boolean loadSave() {
        // Record 0 holds the sound flag, total score, last level, 22 best times and 22 cleared
        // flags (both stored from index 21 down), then the mirror flag: 1 + 4 + 4 + 88 + 22 + 1 =
        // 120 bytes. A short record throws and counts as unreadable, possibly after some fields
        // were already replaced.
        byte[] saveBytes = Platform.loadRecord(0);
        if (saveBytes == null) {
            return false;
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(saveBytes));
            soundOn = input.readBoolean();
            totalScore = input.readInt();
            lastLevel = input.readInt();
            int bestIndex = levelCount;
            while (--bestIndex >= 0) {
                bestTimes[bestIndex] = input.readInt();
            }
            int clearedIndex = levelCount;
            while (--clearedIndex >= 0) {
                levelCleared[clearedIndex] = input.readBoolean();
            }
            mirrored = input.readBoolean();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // writes the progress; returns false if it could not be stored
    private static boolean saveGame() {
        // Writes the layout loadSave reads. On the hub it stores lastLevel, otherwise the current
        // level, so resuming builds the hub with the player at that level's doorway.
        if (saveFailed) {
            return false;
        }
        byte[] saveBytes;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            output.writeBoolean(soundOn);
            output.writeInt(totalScore);
            if (currentLevel == firstLevel) {
                output.writeInt(lastLevel);
            } else {
                output.writeInt(currentLevel);
            }
            int bestIndex = levelCount;
            while (--bestIndex >= 0) {
                output.writeInt(bestTimes[bestIndex]);
            }
            int clearedIndex = levelCount;
            while (--clearedIndex >= 0) {
                output.writeBoolean(levelCleared[clearedIndex]);
            }
            output.writeBoolean(mirrored);
            saveBytes = stream.toByteArray();
            output.close();
            stream.close();
        } catch (Exception e) {
            return false;
        }
        return Platform.saveRecord(0, saveBytes);
    }

    // resets game state to initial; when toggling the mirror, best results are kept
    public static void resetProgress(boolean toggleMirror) {
        totalScore = 0;
        if (toggleMirror) {
            mirrored = !mirrored;
            int clearedIndex = levelCount;
            while (--clearedIndex >= 0) {
                levelCleared[clearedIndex] = false;
            }
        } else {
            // A full reset also clears the best times and switches mirroring off.
            int bestIndex = levelCount;
            while (--bestIndex >= 0) {
                bestTimes[bestIndex] = 0;
            }
            int clearedIndex = levelCount;
            while (--clearedIndex >= 0) {
                levelCleared[clearedIndex] = false;
            }
            mirrored = false;
        }
    }

    // start a thread
    public void startGame() {
        // Starts the loop thread only if none is running.
        if (gameThread == null) {
            gameThread = new Thread(this);
            stopRequested = false;
            gameThread.start();
        }
    }

    // set stop flag
    public void stopGame() {
        // The loop ends after its current pass.
        if (gameThread != null) {
            stopRequested = true;
            gameThread = null;
        }
    }

    // on pause
    public void hideNotify() {
        // Only gameplay is interrupted into the pause menu.
        if (screenState == 6) {
            openMenu(1, -1);
        }
    }

    // on resume
    public void showNotify() {
        // Asks the loop to repaint on its next pass.
        needsRepaint = true;
        repaintCounter = 2;
    }

    /**
     * Each image in dataStream is an int length followed by that many encoded image bytes.
     */
    public static Image readImage() throws IOException {
        System.gc();
        byte[] imageBytes = new byte[dataStream.readInt()];
        dataStream.readFully(imageBytes);
        return Image.createImage(imageBytes, 0, imageBytes.length);
    }

    // reads a string table from a resource
    private static String[] readStringTable(String path) throws IOException {
        // Format: an int count, then that many modified UTF-8 strings read with readUTF; the
        // stream is closed afterwards.
        dataStream = new DataInputStream(path.getClass().getResourceAsStream(path));
        int tableLength = dataStream.readInt();
        String[] table = new String[tableLength];
        for (int ti = 0; ti < tableLength; ti++) {
            table[ti] = dataStream.readUTF();
        }
        dataStream.close();
        dataStream = null;
        System.gc();
        return table;
    }

    // skips length-prefixed entries in the data stream
    private static void skipEntries(int count) throws IOException {
        // Each entry is an int length followed by that many bytes to skip.
        for (; count > 0; count--) {
            int entrySize = dataStream.readInt();
            dataStream.skip(entrySize);
        }
    }

    /**
     * Reads one entry stored as an int length followed by that many bytes.
     */
    private static byte[] readByteArray() throws IOException {
        System.gc();
        byte[] bytes = new byte[dataStream.readInt()];
        dataStream.readFully(bytes);
        return bytes;
    }

    /**
     * Leaves the stroke style dotted for later drawing on the same Graphics.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Sends both soft commands through the same key path as hardware keys, as codes -7 and -6.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            keyPressed(-7);
        } else if (command == backCommand) {
            keyPressed(-6);
        }
    }
}
