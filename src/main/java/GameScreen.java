import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, PlayerListener {
    private static boolean loadPending = false;
    private static boolean canRender = true;
    long lastTickTime;
    int lastIndex = -1;
    public boolean paused = false;
    public boolean menuReady = false;
    boolean busy;
    boolean holding = false;
    public int playerX;
    public int playerY;
    public int attackTimer;
    public int hitTimer;
    public byte facing;
    public byte stageIndex;
    public int animFrame;
    public byte phase;
    public byte animBaseIndex;
    public int prevX;
    public int prevY;
    public byte lives;
    public int fadeLevel;
    public int scoreHigh;
    public int scoreLow;
    public int coins;
    public int hitCount;
    public int health;
    public int cameraY3;
    public int hundredsDigit;
    public byte collected;
    public int comboCount;
    public boolean blinkOn;
    public boolean ready;
    public int counter;
    public boolean dying;
    public boolean deathPending;
    public boolean bossMode;
    public int initialized;
    public byte hitFlags;
    public byte hitType;
    public int[][] lookup;
    public int actionCount;
    public int bulletCount;
    public boolean firing;
    public int levelNumber;
    public byte direction;
    public byte attackStep;
    public short[] speedsA;
    public short[] speedsB;
    public int bossHp;
    public byte level;
    public int hitCounter;
    public int missCounter;
    public int mapWidth;
    public int mapHeight;
    public int startX;
    public int startY;
    public int maxHealth;
    public byte fontStyle;
    public int backgroundIndex;
    public byte cursor;
    public int cameraX2;
    public int cameraY2;
    public int cameraX;
    public int cameraY;
    public int[][] tileGrid;
    public int[][] extraObjects;
    public int[][] pickups;
    public int[][] enemies;
    public int[][] hazards;
    public int[][] backgroundGrid;
    public byte[] bestCounts;
    public int[] bestTimes;
    public boolean hasKey = false;
    public int bonusCount;
    public int loadTotal;

    public byte energy;
    public byte activeSlot = 0;
    public byte facingDir = 0;
    public static int[][] actors;
    public static int[] pageOffsets;
    public byte effectIndex = 0;
    public static int[][] effects;
    public static int[][] blinkingPickups;
    public static long[][] blinkTimers;
    private int activeHazardIndex;
    private int attackX;
    private int hazardPhase;
    private boolean muted;
    private byte hazardType;
    private byte hazardFlags;
    private boolean ceilingHazard;
    public int heroX;
    private byte cooldown;
    private int projX;
    private int projY;
    private int dashTimer;
    private byte lastFacing;
    private byte effectStage;
    public byte orbCount = 0;
    private int[][] hitboxes;
    private byte particleBias;

    public byte introPhase = 0;
    private byte subMenu;
    public boolean flip;
    long randomSeed = -2706522385L;
    public GulosTale game = null;
    public byte state = 3;
    public byte returnState = 3;
    public byte savedMenu = 3;
    public boolean demoMode = false;

    public boolean offscreen;
    public byte chapter = 0;
    public byte chapterSelect = 0;

    public int levelIndex = 0;

    public int bonus = 0;
    public int inputKey;
    public Image backBuffer = null;
    public Graphics backGraphics = null;

    public Graphics graphics;

    public int frameCounter = 0;
    public int frameCounter2 = 0;
    public int bonus2 = 0;
    public long prevTime = 0;
    public long startTime = 0;
    public int frameDelta = 0;
    public boolean bounceUp = false;
    public int animOffset = 0;
    public int elapsedMillis = 0;
    private boolean painting = true;
    public boolean introShown = false;
    public boolean resetPending = true;
    Font fontSmall = null;
    Font fontLarge2 = null;
    Font fontLarge = null;

    byte menuId;
    byte nextMenu;
    byte actionResult;
    byte nextIndex;
    byte menuCount;
    byte subState;
    Image images[];
    InputStream dataStream;
    byte[] dataBuffer;
    byte buffer[];

    public byte activePlayer = 0;
    public byte[][] blocks;

    // checks to see what keys pressed
    private static int heldKeys = 0;
    boolean keyConsumed = false;

    // text to display when using draw text
    private String currentText = null;
    private char messageChars[] = null;
    private Font currentFont = null;
    private int wrapWidth;
    private int wrapHeight;
    private int lineOffsets[] = null;

    // total number of lines in current message
    private int lineCount = 0;
    private boolean hasCompletedLevel = false;
    private static boolean initialized2 = true;
    private int fadeStep = 0;
    private long fadeDeadline = 0;
    private String ownerName = null;
    int helpPage = 2;
    Image cachedImage = null;
    Graphics cachedGraphics = null;
    boolean cachedValid = false;
    int hoverIndex = 0;
    int pressIndex = 0;
    private boolean confirmed = false;
    private int lastX = 0;
    private int lastY = 0;
    private static boolean allowLanding = true;
    private long lastActive = 0;
    int activeMenu = 0;
    private static int soundIndex;
    private Player[] players;
    private boolean soundAllowed;
    private long lastStopTime;
    private int currentSound = -1;
    private boolean flashing;
    private boolean dirty = false;

    public GameScreen(GulosTale game) {
        super(false);
        this.game = game;

        offscreen = false;
        // Create main off screen render target for drawing actual game screens.
        if (!offscreen) {
            // The back buffer size matches the fixed 128x128 clip used by every draw routine.
            // offscreen is always false here, so the buffer is always created.
            backBuffer = Image.createImage(128, 128);
            backGraphics = backBuffer.getGraphics();
        }
        // Create fonts for text display.
        fontSmall = Font.getFont(0, 0, 8);
        fontLarge = Font.getFont(0, 0, 8);
        fontLarge2 = Font.getFont(0, 0, 8);
        backgroundGrid = null;
        fadeLevel = 0;
    }

    /**
     * Sets up the arrays and state used during the game.
     * This must be called before the game can be displayed.
     */
    public void initGame() {

        // Initial timepoint.
        prevTime = System.currentTimeMillis();

        startTime = System.currentTimeMillis();

        // Create all data array which keeps track of the users playing progress.
        bestCounts = new byte[GulosTale.levelData.length];
        bestTimes = new int[GulosTale.levelData.length];
        lookup = new int[3][2];
        actors = new int[3][6];
        effects = new int[3][5];
        hitboxes = new int[9][6];
        pageOffsets = new int[3];
        speedsA = new short[3];
        speedsA[0] = 15;
        speedsA[1] = 10;
        speedsA[2] = 5;
        speedsB = new short[3];
        speedsB[0] = 15;
        speedsB[1] = 10;
        speedsB[2] = 5;
        // The saved sound setting decides which of the two sound menu entries can be reached.
        soundAllowed = game.loadProgress();

        paused = game.loadGame();
        resetPending = true;

        // Starting in state 3 with menu 7 shows the intro page first. A key there opens the
        // 8-entry main menu.
        menuId = 7;
        state = 3;

        // Init other stuff.
        game.showBackCommand();

        elapsedMillis = 0;

        lastStopTime = -1;

        // -1 marks that no sound has been played yet.
        soundIndex = (-1);

        flashing = false;

        // Slots for 23 sound players. They start empty and are filled only when needed.
        players = new Player[23];

        int i = 0;
        while (i < players.length) {
            players[i++] = null;
        }
    }

    /**
     * Renders the current screen, into the off-screen buffer when one is used,
     * and then copies that buffer to the real screen.
     *
     * @param g The graphics context to render on.
     */
    public void renderFrame(Graphics g) {
        // Sounds are released once, on the first frame after a load request. Failures are ignored
        // so that rendering still goes on.
        if (loadPending) {
            loadPending = false;
            try {
                stopSound();
                releaseSounds();

            } catch (Exception e) {
            }

            canRender = true;
        }
        try {
            // If the paint function is not running, process the paint routine.
            if (painting) {

                // Block all other operations.
                painting = false;

                // Depending on the platform, use the provided graphics context or the created off-screen backbuffer graphics.
                if (offscreen) {
                    graphics = g;
                } else {
                    graphics = backGraphics;
                }

                frameCounter2++;

                // While loading, an empty progress bar is drawn. The first such frame only marks
                // the intro as shown. Loading moves forward only from the next frame, after the
                // bar has been displayed.
                if (resetPending) {
                    // Show loading screen with an empty progress bar.
                    game.progressMax = 100;
                    game.loadedImages = 0;
                    drawProgressBar(TextResources.strings[0]);
                    if (introShown) {
                        game.advanceStage();
                    } else {
                        introShown = true;
                    }
                } else {
                    switch (state) {
                        // Handle the displaying the main menu of the game.
                        case 3:
                            if (menuId == 5) {
                                drawHelp();
                            } else if (menuId == 6) {
                                drawAbout();
                            } else if (menuId == 7) {
                                paintIntro();
                            } else {
                                // Show main menu page.
                                drawMenu();
                            }
                            break;

                        case 4:
                            drawIntroScreen();
                            break;
                        case 5:
                            drawSplash();
                            break;
                        case 6:
                            paintScreen();
                            break;
                        case 7:
                            updateGame();
                            break;
                        case 8:
                            drawSlotMenu();
                            break;
                        default:
                            break;
                    }
                }

                // Copy the back buffer to the screen.
                if (!offscreen) {
                    // The clip is reset to the full 128x128 because the screen code may have
                    // narrowed it. Otherwise only part of the buffer would be copied.
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                resumeSound();
                painting = true;
            }
        } catch (OutOfMemoryError out) {
            g.setColor(0xffffff);
            g.drawString("out of memory error", 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e2) {
            g.setColor(0xffffff);
            g.drawString("#" + e2.getMessage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Maps incoming key codes to internal control action references.
     */
    private int mapKeyToAction(int keyCode) {
        switch (keyCode) {
            case -21:
                return 128;
            case -14:
                return 64;
            case -10:
                return 32;
            case -9:
                return 128;
            case -7:
                return 524288;
            case -6:
                return 4096;
            case -5:
                return 16;
            case -4:
                return 5;
            case -3:
                return 2;
            case -2:
                return 6;
            case -1:
                return 1;
            case 22:
                return 64;
            case 35:
                return 0;
            case 42:
                return 0;
            case 48:
                return 131072;
            case 49:
                return 9;
            // The number keys 2, 4, 6 and 8 return the same actions as the codes -1, -3, -4 and
            // -2. Both kinds of keys therefore steer the same way.
            case 50:
                return 1;
            case 51:
                return 10;
            case 52:
                return 2;
            case 53:
                return 8;
            case 54:
                return 5;
            case 55:
                return 16384;
            case 56:
                return 6;
            case 57:
                return 65536;
            // Any key not listed maps to 8, the same action as the number key 5. In play it acts
            // as KEY_NUM5, and in a menu it selects.
            default:
                return 8;
        }
    }

    /**
     * This method is called when a the user presses a key. It records
     * the held direction keys and passes the key on to the key handler.
     *
     * @param keyCode The key pressed.
     */
    protected synchronized void keyPressed(int keyCode) {
        // Set the arrow keys on the main keyboard.
        switch (keyCode) {
            // Bits 2, 4, 32 and 64 record up, left, right and down being held. Both number keys
            // and game actions set the same bits, so releasing either one clears the shared bit.
            // heldKeys is static and is shared by every instance.
            case KEY_NUM2:
                heldKeys = heldKeys | 2;
                break;

            case KEY_NUM4:
                heldKeys = heldKeys | 4;
                break;

            case KEY_NUM6:
                heldKeys = heldKeys | 32;
                break;

            case KEY_NUM8:
                heldKeys = heldKeys | 64;

            default:
                break;
        }

        // Set the arrow keys on the joypad.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                heldKeys = heldKeys | 2;
                break;
            case Canvas.LEFT:
                heldKeys = heldKeys | 4;
                break;
            case Canvas.RIGHT:
                heldKeys = heldKeys | 32;
                break;
            case Canvas.DOWN:
                heldKeys = heldKeys | 64;
                break;
            default:
                break;
        }

        handleKeyAction(keyCode);
    }

    protected void handleKeyAction(int keyCode) {
        keyConsumed = false;

        // Map native key codes to control directions.
        int action = mapKeyToAction(keyCode);

        // Ignore input while scene is loading.
        if (resetPending) {
            return;
        }

        if (state == 7) {
            // Handle scene input.
            switch (action) {
                case 0:
                    if (keyCode == -7) {
                        pauseGame();
                    }
                    break;
                case 1:
                    inputKey = KEY_NUM2;
                    return;

                case 2:
                    inputKey = KEY_NUM4;
                    return;

                case 5:
                    inputKey = KEY_NUM6;
                    return;

                case 6:
                    break;

                case 8:
                    inputKey = KEY_NUM5;
                    checkDamage();
                    return;

                case 9:
                    inputKey = KEY_NUM1;
                    return;

                case 10:
                    inputKey = KEY_NUM3;
                    return;

                case 50:
                    inputKey = KEY_NUM2;
                    return;

                case 52:
                    inputKey = KEY_NUM4;
                    return;

                case 53:
                    inputKey = KEY_NUM5;
                    checkDamage();
                    return;

                case 54:
                    inputKey = KEY_NUM6;
                    return;

                default:
                    resetKeyState();
                    return;
            }
            // Only breaking out of the switch (actions 0 and 6) reaches this line and sets
            // KEY_NUM8. Every other handled action returns first.
            inputKey = KEY_NUM8;
        } else if (state == 6) {
            switch (action) {
                case 0:
                    if (keyCode == -7 && !bounceUp) {
                        // The time is truncated to int. Later differences are also taken in int,
                        // so they stay correct across wraparound as long as the gap is under about
                        // 24 days.
                        elapsedMillis = (int) System.currentTimeMillis();
                        bounceUp = true;
                    }
                    return;
                case 1:
                case 2:
                    if (!bounceUp) {
                        actionResult = (byte) (actionResult - 1);
                        if (actionResult < 0) {
                            actionResult = (byte) (menuCount - 1);
                            return;
                        }
                        return;
                    }
                    return;
                case 5:
                case 6:
                    // The cursor wraps at both ends, and it is frozen while the bounce timer runs.
                    if (!bounceUp) {
                        actionResult = (byte) (actionResult + 1);
                        if (actionResult >= menuCount) {
                            actionResult = 0;
                            return;
                        }
                        return;
                    }
                    return;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    if (!bounceUp) {
                        elapsedMillis = (int) System.currentTimeMillis();
                        bounceUp = true;
                    }
                default:
                    return;
            }
        } else if (state == 4) {
            // Handle intro screens
            if (bounceUp) {
                bounceUp = false;
            } else if (hasCompletedLevel) {
                subState = (byte) (subState + 1);
            } else if (actionResult < GulosTale.keyCodesLow.length - 1) {
                actionResult = (byte) (actionResult + 1);
                subState = 0;
            } else {
                resetPending = true;
                System.gc();
                Thread.yield();
                selectLevel((byte) 2, (byte) 0);
                state = 7;
            }

        } else if (state == 5) {
            // Handle outro screens
            if (bounceUp) {
                elapsedMillis = (int) System.currentTimeMillis();
                bounceUp = false;
            } else if (animOffset > 2000) {
                if (hasCompletedLevel) {
                    subState = (byte) (subState + 1);
                } else if (actionResult < GulosTale.keyCodesHigh.length - 1) {
                    actionResult = (byte) (actionResult + 1);
                } else {
                    resetPending = true;
                    System.gc();
                    Thread.yield();
                    loadLevel((chapter - 1) * 6);
                    state = 7;
                }
            }
        } else if (state == 8) {
            // Handle slot menu.
            if (actionResult == 0) {
                actionResult = (byte) (actionResult + 1);
            } else {
                resetPending = true;
                System.gc();
                Thread.yield();
                loadLevel((chapter - 1) * 6);
                state = 7;
            }
        } else if (state == 3) {
            // Handle menu input.
            if (menuId != 5 && menuId != 6 && menuId != 7) {
                switch (action) {
                    case 0:
                        if (keyCode == -7) {
                            handleSelect();
                            playSound(18, 0); // play key click SFX
                        }
                        break;

                    case 1:
                    // Up and down both step through entries 3 and 4, the sound off/on pair. Only
                    // one of the pair is reachable. With sound on the cursor stops on 3, and with
                    // sound off it stops on 4. Entry 4 is always skipped going down and entry 3
                    // going up, unless the sound setting selects it.
                    case 2:
                        actionResult = (byte) (actionResult - 1);

                        if (actionResult == 3) {
                            actionResult = (byte) (actionResult - 1);
                        }

                        if (actionResult == 4 && true == soundAllowed) {
                            actionResult = (byte) (actionResult - 1);
                        }

                        // Moving above the top wraps to the last entry. With menuCount 8 that is
                        // entry 7.
                        if (actionResult < 0) {
                            actionResult = (byte) (menuCount - 1);
                        }

                        playSound(17, 0); // play key click SFX
                        break;

                    case 5:
                    case 6:
                        actionResult = (byte) (actionResult + 1);

                        if (actionResult == 4) {
                            actionResult = (byte) (actionResult + 1);
                        }

                        if (actionResult == 3 && false == soundAllowed) {
                            actionResult = (byte) (actionResult + 1);
                        }

                        if (actionResult >= menuCount) {
                            actionResult = 0;
                        }

                        playSound(17, 0); // play key click SFX
                        break;

                    case 8:
                        handleSelect();
                        playSound(18, 0); // play key click SFX
                        break;

                    default:
                        break;
                }
            } else if (keyCode != 666) {
                handleSelect();
            }
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        // Set the arrow keys on the main keyboard.
        switch (keyCode) {
            case KEY_NUM2:
                heldKeys = heldKeys & ~2;
                break;

            case KEY_NUM4:
                heldKeys = heldKeys & ~4;
                break;

            case KEY_NUM6:
                heldKeys = heldKeys & ~32;
                break;

            case KEY_NUM8:
                heldKeys = heldKeys & ~64;

            default:
                break;
        }

        // Set the arrow keys on the joypad.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                heldKeys = heldKeys & ~2;
                break;
            case Canvas.LEFT:
                heldKeys = heldKeys & ~4;
                break;
            case Canvas.RIGHT:
                heldKeys = heldKeys & ~32;
                break;
            case Canvas.DOWN:
                heldKeys = heldKeys & ~64;
                break;
            default:
                break;
        }

        handleKeyRelease(keyCode);
    }

    protected void handleKeyRelease(int keyCode) {
        // Releasing a key while still facing the way the last horizontal input points keeps that
        // input and only marks it consumed. Any other release clears the input.
        if ((facing == 2 && inputKey == KEY_NUM4) || (facing == 1 && inputKey == KEY_NUM6)) {
            keyConsumed = true;
        } else {
            resetKeyState();
        }
    }

    private void resetKeyState() {
        // 666 is the "no key" marker. The run loop tests for it before re-feeding held directions,
        // and the menu branch ignores it.
        inputKey = 666;
    }

    public void run() {
        while (true) {
            while (!GulosTale.suspended) {
                // Measure the time elapsed since the previous frame.
                prevTime = startTime;
                startTime = System.currentTimeMillis();
                frameDelta = (int) (startTime - prevTime);
                // The clock can step backwards, so a negative gap counts as zero.
                if (frameDelta < 0) {
                    frameDelta = 0;
                }
                // The frame step is capped at 120 ms, so a long stall cannot make one huge game
                // step. For example, a 2000 ms gap counts as 120.
                if (frameDelta > 120) {
                    // A gap over 500 ms is treated as a return from the background. The canvas is
                    // shown again and all held and pending keys are cleared, so a key released
                    // while away does not stay active.
                    if (frameDelta > 500) {
                        Display.getDisplay(game).setCurrent(this);
                        resetKeyState();
                        keyConsumed = true;
                        heldKeys = 0;
                    }
                    frameDelta = 120;
                    bonus2 = GulosTale.currentTimeSeconds();
                }
                Thread.yield();
                // Check input key.
                if (state == 7) {
                    if (inputKey == 666) {
                        if ((heldKeys & 2) != 0) {
                            handleKeyAction(KEY_NUM2);
                        } else if ((heldKeys & 4) != 0) {
                            handleKeyAction(KEY_NUM4);
                        } else if ((heldKeys & 32) != 0) {
                            handleKeyAction(KEY_NUM6);
                        }
                    } else if (inputKey == KEY_NUM2) {
                        if ((heldKeys & 4) != 0) {
                            handleKeyAction(KEY_NUM4);
                        } else if ((heldKeys & 32) != 0) {
                            handleKeyAction(KEY_NUM6);
                        }
                    } else if ((inputKey == KEY_NUM6 || inputKey == KEY_NUM4) && (heldKeys & 2) != 0) {
                        handleKeyAction(KEY_NUM2);
                    }
                }

                Graphics g = getGraphics();
                renderFrame(g);
                flushGraphics();
            }
            while (GulosTale.suspended) {
                Thread.yield();
            }
        }
    }

    private void handleSelect() {
        if (menuId == 0) {
            switch (actionResult) {
                case 0:
                    resetPending = true;
                    System.gc();
                    Thread.yield();
                    demoMode = true;
                    selectLevel((byte) 1, (byte) 1);
                    state = 7;
                    game.showMenuCommand();
                    return;
                case 1:
                    resetPending = true;
                    demoMode = false;
                    savedMenu = actionResult;
                    actionResult = 0;
                    subState = 0;
                    state = 4;
                    bounceUp = true;
                    game.showMenuCommand();
                    return;
                case 2:
                    if (paused) {
                        game.showMenuCommand();
                    }
                    finishLoading();
                    return;
                // Selecting "disable" moves the cursor onto the matching "enable" entry, and case
                // 4 moves it back. The cursor therefore stays on the visible sound entry.
                case 3:
                    // Disable sound.
                    actionResult = (byte) (actionResult + 1);
                    soundAllowed = false;
                    game.saveSoundSetting(soundAllowed);
                    stopSound();
                    break;
                case 4:
                    // Enable sound.
                    actionResult = (byte) (actionResult - 1);
                    soundAllowed = true;
                    game.saveSoundSetting(soundAllowed);
                    playSound(18, 0); // play key click SFX
                    return;
                case 5:
                    actionResult = 0;
                    menuCount = 2;
                    savedMenu = menuId;
                    menuId = 5;
                    return;
                case 6:
                    actionResult = 0;
                    menuCount = 2;
                    savedMenu = menuId;
                    menuId = 6;
                    return;
                case 7:
                    game.destroyApp(true);
                    break;
            }
        } else if (menuId == 4) {
            resetPending = true;
            System.gc();
            Thread.yield();
            // Chapters are 1-based, and chapter n starts at level (n-1)*6. For example, entry 2
            // gives chapter 3 and level 12. Chapter 1 starts at level 1 instead of 0. The outro
            // and slot menu use the same (chapter-1)*6 rule when they go on.
            chapter = (byte) (actionResult + 1);
            chapterSelect = -1;
            if (chapter == 1) {
                loadLevel(1);
            } else {
                loadLevel(actionResult * 6);
            }
            state = 7;
        } else if (menuId == 1) {
            switch (actionResult) {
                case 0:
                    // Resume restores the state, menu and cursor saved before the pause menu
                    // opened. Going back to state 6 also restarts its timers.
                    resetPending = true;
                    state = returnState;
                    actionResult = nextIndex;
                    menuId = nextMenu;
                    bounceUp = false;
                    menuReady = true;
                    game.showMenuCommand();
                    if (6 == state) {
                        elapsedMillis = 0;
                        animOffset = 0;
                        return;
                    }
                    return;
                case 1:
                    actionResult = 1;
                    menuCount = 8;
                    menuId = 0;
                    state = 3;
                    return;
                case 2:
                    actionResult = 0;
                    menuCount = 2;
                    savedMenu = menuId;
                    menuId = 5;
                    state = 3;
                    return;
                case 3:
                    actionResult = (byte) (actionResult + 1);
                    stopSound();
                    soundAllowed = false;
                    game.saveSoundSetting(soundAllowed);
                    return;
                case 4:
                    actionResult = (byte) (actionResult - 1);
                    soundAllowed = true;
                    game.saveSoundSetting(soundAllowed);
                    playSound(18, 0); // play key click SFX
                    return;
                case 5:
                    game.destroyApp(true);
                    return;
                default:
                    return;
            }
        } else if (menuId == 7) {
            actionResult = 0;
            menuCount = 8;
            menuId = 0;
        } else if (menuId == 5) {
            // Each select turns a help page. Leaving from page 2 puts the cursor back on the help
            // entry of the menu that opened it: entry 2 of the 6-entry menu or entry 5 of the
            // 8-entry menu.
            if (actionResult == 2) {
                if (savedMenu == 1) {
                    actionResult = 2;
                    menuCount = 6;
                } else if (savedMenu == 0) {
                    actionResult = 5;
                    menuCount = 8;
                }
                playSound(16, 0); // play key click SFX
                menuId = savedMenu;
                return;
            }
            actionResult = (byte) (actionResult + 1);
        } else if (6 == menuId) {
            // The about screen has two pages. Leaving puts the cursor back on the about entry, 6,
            // of the main menu.
            if (actionResult == 1) {
                actionResult = 6;
                menuCount = 8;
                menuId = 0;
                playSound(16, 0); // play key click SFX
                return;
            }
            actionResult = (byte) (actionResult + 1);
        }
    }

    public void drawProgressBar(String username) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        graphics.fillRect(10, 61, 106, 14);
        graphics.setColor(0xff0000);
        // The fill width scales with progress. For example, 50 of 100 images gives 106*50/100 = 53
        // px. progressMax must not be zero.
        graphics.fillRect(10, 61, (106 * game.loadedImages) / game.progressMax, 14);
        graphics.setColor(0x000000);
        graphics.drawRect(10, 61, 106, 13);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.drawString(username, 64, 62, Graphics.HCENTER | Graphics.TOP);
        flushGraphics();
    }

    private void drawSlotMenu() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(images[15], 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xffffff);
        graphics.setFont(fontLarge2);
        int fontHeight = graphics.getFont().getHeight();
        if (actionResult == 0) {
            wrapText(new StringBuffer().append(TextResources.strings[3]).append(" ").append(chapter - 1).append(" ").append(TextResources.strings[4]).append(" ")
                    .append(TextResources.strings[5]).toString(), 126, 3, 0);

            // The text block is anchored to the bottom. It leaves room for three lines plus a 3 px
            // margin. For example, a 10 px font starts at y = 95.
            drawText(64, (128 - (fontHeight * 3)) - 3, true, graphics);
            return;
        }
        wrapText(TextResources.strings[6], 126, 3, 1);
        drawText(64, (128 - (fontHeight * 3)) - 3, true, graphics);
    }

    private void drawIntroScreen() {
        playSound(12, 1);
        graphics.setClip(0, 0, 128, 128);
        graphics.setFont(Font.getFont(0, 0, 8));
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        if (bounceUp) {
            // Timeline in ms: image 16 until 1000. It then alternates every frame with image 15
            // plus the sprite until 2000. After that, the sprite frames run 0, 1, 2, 1, 2 and 3 in
            // 200 ms steps from 2700. Frames 4 and 5 toggle every two frames until 4500, and then
            // the animation ends.
            animOffset = ((int) System.currentTimeMillis()) - elapsedMillis;
            if (animOffset < 1000) {
                graphics.drawImage(images[16], 0, 4, Graphics.LEFT | Graphics.TOP);
            } else if (animOffset < 2000) {
                if (frameCounter2 % 2 == 0) {
                    graphics.drawImage(images[16], 0, 4, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(images[15], 0, 4, Graphics.LEFT | Graphics.TOP);
                    drawSprite(images[12], 48, 15, 0, 31, 15);
                }
            } else {
                graphics.drawImage(images[15], 0, 4, Graphics.LEFT | Graphics.TOP);
                if (animOffset < 2700) {
                    drawSprite(images[12], 48, 15, 0, 31, 15);
                } else if (animOffset < 2900) {
                    drawSprite(images[12], 48, 15, 1, 31, 15);
                } else if (animOffset < 3100) {
                    drawSprite(images[12], 48, 15, 2, 31, 15);
                } else if (animOffset < 3300) {
                    drawSprite(images[12], 48, 15, 1, 31, 15);
                } else if (animOffset < 3500) {
                    drawSprite(images[12], 48, 15, 2, 31, 15);
                } else if (animOffset < 3700) {
                    drawSprite(images[12], 48, 15, 3, 31, 15);
                } else if (animOffset < 4500) {
                    if (frameCounter2 % 4 < 2) {
                        drawSprite(images[12], 48, 15, 4, 31, 15);
                    } else {
                        drawSprite(images[12], 48, 15, 5, 31, 15);
                    }
                } else {
                    bounceUp = false;
                }
            }
        } else {
            // Each text page picks its own background image by page index. Pages 4 and 5 share one
            // image, and pages from 6 on reuse image 15.
            if (actionResult < 2) {
                graphics.drawImage(images[15], 0, 4, Graphics.LEFT | Graphics.TOP);
            } else if (actionResult < 3) {
                graphics.drawImage(images[8], 0, 4, Graphics.LEFT | Graphics.TOP);
            } else if (actionResult < 4) {
                graphics.drawImage(images[10], 0, 4, Graphics.LEFT | Graphics.TOP);
            } else if (actionResult < 6) {
                graphics.drawImage(images[9], 0, 4, Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(images[15], 0, 4, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(0xffffff);
            wrapText(TextResources.strings[GulosTale.keyCodesLow[actionResult]], 126, 3, subState);
            int height = graphics.getFont().getHeight();
            // A single line of text is placed two lines up, and longer text three lines up, each
            // time with a 3 px bottom margin.
            drawText(64, ((128 - ((lineCount > 1 ? 3 : 2) * height)) - 3), true, graphics);
        }
    }

}
