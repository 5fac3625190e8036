/*
 * Runs a 128x128 platform game on one canvas. The run loop measures the frame time into
 * frameDelta, replays held direction keys and calls renderFrame. renderFrame draws into an
 * off-screen buffer according to screenState (3 menus, 4 story pages, 5 ending, 6 level-end and
 * fall screens, 7 play, 8 slot message) and then copies the buffer to the screen. Key events
 * become inputKey digit codes and heldKeys bits, which the player state machine in updatePlayer
 * reads on the next frame. In play, updateGame moves entities, enemies and the player and resolves
 * collisions against arrays that loadLevel fills from a binary resource; drawScene then draws the
 * frame and also advances several animations. Positions are mostly 16.16 fixed point, the level
 * file stores coordinates divided by 10, and sounds queued by playSound are started by resumeSound
 * after each frame.
 */
import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * This class is the main canvas, it draws all the screens.
 * It also receives Player events as their PlayerListener.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, PlayerListener {
    /**
     * Set by resumeSound when starting a player throws IllegalStateException. The next renderFrame
     * then stops and releases every player and sets canRender before it draws.
     */
    private static boolean loadPending = false;
    /**
     * While true, loadSounds, stopSound, playSound and releaseSounds return at once, and drawMenu
     * replaces the text of the sound rows. It starts true, and renderFrame sets it to true after a
     * sound failure.
     */
    private static boolean canRender = true;
    /**
     * loadLevel sets this to 250 ms after the level's start time.
     */
    long lastTickTime;
    int lastIndex = -1;
    //when false, the tutorial entry (chapter 2, stage 0) starts chapter 1, stage 1 instead
    public boolean hasSavedGame = false;
    /**
     * Set to true when the first item of the pause menu resumes the game.
     */
    public boolean menuReady = false;
    /**
     * beginAction stores here whether the actor it starts with held an enemy.
     */
    boolean busy;
    // true while a key is still being held
    boolean holding = false;
    /**
     * Kept in 16.16 fixed point, like playerY, prevX and prevY. The point is the bottom centre of
     * the player: hitTest builds a 10x17 box from x-5 to x+5 and from y-17 to y, and the sprite is
     * drawn 10 pixels left of and 21 above it.
     */
    public int playerX; //higher 16 bits = actual position
    public int playerY;
    /**
     * Horizontal speed in 16.16 pixels per frameDelta unit; negative values move left.
     * updatePlayer decays it toward zero and clamps it to plus or minus 6553.
     */
    public int speedX;
    /**
     * Vertical speed in 16.16 pixels per frameDelta unit, positive upward, because updatePlayer
     * subtracts hitTimer*frameDelta from playerY. In the air, gravity in updatePlayer keeps it
     * between -6553 and 13107; grounded states reset it to 0.
     */
    public int hitTimer;
    /**
     * 1 faces and moves left (key 4), 2 faces and moves right (key 6). Sprite frames for 2 are the
     * left frames plus 15, which drawSprite draws mirrored.
     */
    public byte facing;
    /**
     * Player state read by updatePlayer: 0 idle, 1 walk, 2 jump, 3 climb onto a placed block, 4
     * fall, 6 place a block, 7 hit, 8 level-start pause, 9 leaving through a door. updateGame
     * skips collisions and the clock in states 8 and 9.
     */
    public byte state;
    /**
     * Animation position in 16.16; drawScene shows frame (animFrame>>16) % phase + animBaseIndex.
     * States 8 and 9 use it as a frame timer instead.
     */
    public int animFrame;
    /**
     * Number of frames in the current player animation. It must not be 0, since drawScene takes a
     * remainder by it.
     */
    public byte phase;
    /**
     * First frame of the current player animation in the player sprite sheet.
     */
    public byte animBaseIndex;
    /**
     * Position before the last move. hitTest compares it with the current position to tell which
     * side a contact came from.
     */
    public int prevX;
    public int prevY;
    /**
     * 0 to 5. restartLevel sets 5, the HUD shows a life bar 1+lives*5 pixels wide, and 0 makes
     * updateGame run updateFall instead of play.
     */
    public byte lives;
    /**
     * When 1, the end of a block placement returns to idle instead of starting the climb, and this
     * is reset to 0.
     */
    public int fadeLevel;
    /**
     * Scratch value shared by several methods: hitTest stores the left edge of the player box
     * (x-5) here, advancePlatform the column of a new block, findOverlappingPlatform an enemy's
     * left edge.
     */
    public int scoreHigh;
    /**
     * Scratch value: hitTest stores the top of the player box (y-17), advancePlatform the row of a
     * new block, findOverlappingPlatform an enemy's top.
     */
    public int scoreLow;
    /**
     * Scratch value: hitTest stores the previous left edge of the player box; updatePlatforms
     * stores the player's pixel x when a block is bumped from below.
     */
    public int coins;
    /**
     * Scratch value: hitTest stores the previous top of the player box here.
     */
    public int hitCount;
    /**
     * Seconds left on the level clock, or seconds used in a time-attack run. updateGame changes it
     * once per second, but not in the chapter hubs or in chapter 1.
     */
    public int health;
    /**
     * Ones digit of health, computed for the HUD.
     */
    public int cameraY3;
    /**
     * Hundreds digit of health for the HUD, capped at 10.
     */
    public int hundredsDigit;
    public byte collected; //number of tomatoes
    /**
     * Invulnerability or power-up time in frameDelta units: 3000 after a hit, 12000 from a type-6
     * pickup. updatePlayer counts it down. While it is positive the player blinks unless charging,
     * and contact cannot cost a life.
     */
    public int comboCount;
    /**
     * Toggled on each drawn frame while comboCount runs without charging, so the player sprite
     * flickers.
     */
    public boolean blinkOn;
    /**
     * Set together with comboCount 12000 by a type-6 pickup and cleared once comboCount reaches 0.
     * While it is set, the aura sprite is drawn and side contact knocks enemies out.
     */
    public boolean charging;
    /**
     * Frame counter of the aura animation, drawn as counter % 4.
     */
    public int counter;
    /**
     * Together with deathPending this drives the hurt sequence in drawScene: a pending hit draws
     * one more normal frame, then dying draws the hurt sprite once and starts the star effect.
     */
    public boolean dying;
    public boolean deathPending;
    public boolean timeAttack; //time-attack run: health counts the seconds up
    /**
     * When 0, updatePlayer skips gravity for one frame and then sets it back to 1. advancePlatform
     * clears it as the climb starts, so the first upward speed is applied in full.
     */
    public int initialized;
    /**
     * Result of the last hitTest call: -1, or 0x20 plus contact flags.
     */
    public byte hitFlags;
    /**
     * Flags of one platform contact, minus 0x20, as queued by checkCollisions.
     */
    public byte hitType;
    /**
     * Three rows of [contact flags, platform index] that checkCollisions fills with the platforms
     * the player touches in this frame.
     */
    public int[][] actionQueue;
    /**
     * Number of rows queued in actionQueue.
     */
    public int actionCount;
    /**
     * Index of the last queued side contact (flags 8 or 16), where resolution starts; 0 when there
     * is none.
     */
    public int bulletCount;
    /**
     * Keeps the search loop in checkCollisions running until it finds the next row to resolve.
     */
    public boolean firing;
    /**
     * Index of the platform whose queued contact is being resolved.
     */
    public int levelNumber;
    /**
     * Above 0 while the player carries a block or stone overhead; handleFireKey throws it and
     * clears this.
     */
    public byte attackState;
    /**
     * 0 when the carried object is a placed block, 1 when it is a type-5 object. It selects both
     * the sprite and the hit effect.
     */
    public byte attackStep;
    /**
     * Per-frame offsets in pixels of the carried block during animation 13, indexed by its integer
     * frame: speedsA moves it toward the facing side and speedsB moves it down.
     */
    public short[] speedsA;
    public short[] speedsB;
    /**
     * Integer frame of the carry animation, used to index speedsA and speedsB.
     */
    public int attackFrame;
    /**
     * Frame counter of the star effect beside the player after a hit: 0 is off, and 1 to 5 draw
     * frames 0 to 4.
     */
    public byte level;
    /**
     * Pixel position of the star effect.
     */
    public int hitCounter;
    public int missCounter;
    /**
     * Map size in pixels, from levelData columns 0 and 1.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * Spawn point in pixels, given as the feet position.
     */
    public int startX;
    public int startY;
    /**
     * Level time limit from levelData column 2, or from column 6 in time attack.
     */
    public int maxHealth;
    public byte tomatoTarget; //count shown against the collected tomatoes
    /**
     * Index into images of the level background. updateGame draws nothing while that image is
     * null.
     */
    public int backgroundIndex;
    /**
     * Tile row in the platform sheets: platform frames are tileSet*4 plus 0 to 3, and the frame of
     * the wide middle piece is tileSet.
     */
    public byte tileSet;
    //camera position
    public int cameraX2;
    public int cameraY2;
    /**
     * Camera target: the player position with an offset, clamped to the map.
     */
    public int cameraX;
    public int cameraY;
    public int[][] platforms; // [x, y, width, tileMask]
    /**
     * For moving types 1 and 2: [4] signed travel range, [6] velocity, [7] 16.16 offset. For types
     * 3 and up: [4] is the height or a link id, [6] is 0 while the object is solid or intact, and
     * [7] holds an animation or switch value. [8] holds the block bits.
     */
    public int[][] extraObjects; // [x, y, w, type, h, ..., tileMask]
    public int[][] pickups; // [x, y, type, active]
    /**
     * [3] direction (1 left, 2 right, and for type 4 also 4 down and 8 up), [4] and [5] walk
     * bounds, [6] flags (1 alive, 4 trapped in a block, 8 knocked out), [7] jump timer, [8] and
     * [9] pixel position, [10] animation, [11] anchor index or shot row, [12] and [13] 16.16
     * position, [14] vertical speed.
     */
    public int[][] enemies; // [x, y, type, ..., active, ..., startX, startY, ..., tileIndex, fixedX, fixedY, ..., originalY, linked]
    /**
     * [4] holds flags: 1 deadly strip, 4 door to stage [5], 8 door numbered [5], 16 hint zone
     * whose text is chosen by [5].
     */
    public int[][] hazards; // [x, y, width, height, type, link]
    /**
     * One row per type-5 enemy for its shot: [0] and [1] 16.16 position, [2] 1 while flying, [3]
     * direction, [4] animation. It is null when the level has no type-5 enemy.
     */
    public int[][] backgroundGrid;
    public byte[] bestCounts; //best number of tomatoes collected, -1 if not yet completed
    public int[] bestTimes; //best time, -1 if not yet completed
    /**
     * Set in the hub when exactly four of the chapter's first five levels have a best time; it
     * makes the stage-5 door usable.
     */
    public boolean hasKey = false;
    /**
     * Scratch values for drawing platforms: how many pixels of the platform are hidden left of the
     * view (bonusCount) and right of it (loadTotal).
     */
    public int bonusCount;
    public int loadTotal;

    /**
     * Number of type-5 enemies in the level, which is also the row count of backgroundGrid; set by
     * loadLevel.
     */
    public byte energy;
    /**
     * Row in actors of the newest placed block. advancePlatform cycles it 0, 1, 2, so a fourth
     * block replaces the oldest.
     */
    public byte activeSlot = 0;
    // 0 = left, 1 = right, 2 = straight
    public byte facingDir = 0;
    /**
     * Up to three placed blocks: [0] and [1] top-left pixel, [3] remaining life in 16.16 (3.5 or
     * 1.75 when placed), [4] look (0 and 1 appearing, 2 plain, 3 holding an enemy, 6 breaking),
     * [5] index of the trapped enemy or -1.
     */
    public static int[][] actors;
    /**
     * Hit popup: [0] and [1] pixel position, [2] 16.16 frame, or -1 when hidden.
     */
    public static int[] popup;
    public byte effectIndex = 0;
    /**
     * Three dropped bonuses: [0] and [1] position, [2] remaining time, [3] frame toggled on each
     * draw, [4] 0 for small (one life) or 1 for large (all lives).
     */
    public static int[][] effects;
    /**
     * Per enemy, the pickup a linked enemy drops: [0] and [1] position, [2] frame, [3] 1 while
     * present.
     */
    public static int[][] blinkingPickups;
    /**
     * Per enemy: [0] blink interval in ms, shrinking to 0; [1] 1 while visible; [2] time of the
     * next toggle.
     */
    public static long[][] blinkTimers;
    /**
     * Index of the type-3 object bumped from below, or -1. drawScene animates its tiles while this
     * is set.
     */
    private int activeHazardIndex;
    /**
     * x of the bump, snapped down to a multiple of 20, marking the tile that lifts the most.
     */
    private int attackX;
    /**
     * 16.16 progress of the bump animation, which ends at 3.0.
     */
    private int hazardPhase;
    /**
     * Set by checkHazardTouch when the player overlaps a door or hint zone; hazardType and
     * hazardFlags then hold that hazard's [5] and [4].
     */
    private boolean touchingHazard;
    private byte hazardType;
    private byte hazardFlags;
    /**
     * Set by checkHazardTouch once its scan has passed a hazard with flag 8. resolveChoice then
     * treats hazardType as a chapter number.
     */
    private boolean ceilingHazard;
    /**
     * Level index of the hub door being drawn: (chapter-1)*6 plus the door's stage.
     */
    public int heroX;
    /**
     * 1 while a thrown block or stone is flying, 0 otherwise.
     */
    private byte cooldown;
    // thrown shot position and vertical speed
    private int projX;
    private int projY;
    /**
     * Vertical speed of the thrown object, reduced by 0x11 per frameDelta unit.
     */
    private int dashTimer;
    // direction the shot was thrown in
    private byte lastFacing;
    /**
     * Hit effect after a thrown block hits: 0 draws one frame of image 57, 1 to 3 draw frames of
     * image 66, and -1 draws nothing.
     */
    private byte effectStage;
    /**
     * Number of active particles.
     */
    public byte orbCount = 0;
    /**
     * Nine particles in three groups of three: [0] and [1] 16.16 position, [3] vertical speed, [4]
     * 1 for left or 2 for right, [5] 1 while active.
     */
    private int[][] particles;
    /**
     * Running balance of left against right directions within one particle group.
     */
    private byte particleBias;

    /**
     * First particle row of the next group: 0, 3 or 6.
     */
    public byte introPhase = 0;
    private byte subMenu;
    public boolean bossActive; //set once the special boss level has been reached
    long randomSeed = -2706522385L;
    //pointer to gulostale midlet
    public GulosTale game = null;
    /**
     * Values are 3 menus, 4 story, 5 ending, 6 level end or fall screen, 7 play and 8 slot
     * message; renderFrame and handleKeyAction both switch on it.
     */
    public byte screenState = 3; //game state
    /**
     * screenState to restore when the pause menu resumes.
     */
    public byte returnState = 3;
    /**
     * Menu to return to when help or about closes: the main menu (0) or the pause menu (1).
     */
    public byte savedMenu = 3;
    /**
     * Set for the run started from the main menu's first item; when that run finishes chapter 1,
     * resolveChoice returns to the main menu.
     */
    public boolean demoMode = false;

    /**
     * When true, drawing goes straight to the Graphics passed to renderFrame. The constructor sets
     * it to false, so the back buffer is used.
     */
    public boolean offscreen;
    public byte chapter = 0; //chapter range 1-3
    /**
     * Stage within the chapter: 0 is the hub and 1 to 5 are the levels. -1 before a fresh load
     * makes loadLevel place the player at the start point.
     */
    public byte chapterSelect = 0;

    public int levelIndex = 0; //level index into the GulosTale.levelData array

    /**
     * chapterSelect as it was before the last loadLevel; on a return to the hub it picks the door
     * the player appears at.
     */
    public int previousStage = 0;
    /**
     * Current action as a MIDP digit key code (KEY_NUM2 jump, KEY_NUM4 and KEY_NUM6 walk, KEY_NUM1
     * and KEY_NUM3 place a block, KEY_NUM5 throw or lift, KEY_NUM8 lift), or 666 for none.
     */
    public int inputKey;
    public Image backBuffer = null;
    public Graphics backGraphics = null;

    public Graphics graphics; //pointer to graphics

    /**
     * Banner timer, set to 3000 by restartLevel and counted down by drawScene.
     */
    public int frameCounter = 0;
    public int frameCounter2 = 0; //general purpose counter
    /**
     * Second count from GulosTale.currentTimeSeconds at the last update; the level clock moves
     * when it changes.
     */
    public int lastSecond = 0;
    /**
     * Times of the previous and current frame, from which run derives frameDelta.
     */
    public long prevTime = 0;
    public long startTime = 0;
    public int frameDelta = 0; //time step added to the animation timer each frame
    /**
     * Flag with a different meaning per screen: bounce direction of the menu arrows, an intro or
     * ending animation that is running, or a confirmed choice on screen 6.
     */
    public boolean bounceUp = false;
    public int animOffset = 0; //scroll offset of the background, or elapsed time of the end animation
    /**
     * Accumulator or start timestamp depending on the screen; animations compare the current time
     * against it.
     */
    public int elapsedMillis = 0;
    /**
     * False while renderFrame is drawing, so a nested call skips drawing.
     */
    private boolean painting = true;
    /**
     * False until the first loading frame. That frame only draws the bar; later loading frames
     * also load the screen images.
     */
    public boolean introShown = false;
    /**
     * While true, renderFrame draws the loading bar and calls game.loadScreenImages instead of the
     * screen, and handleKeyAction ignores keys. It is set before screen changes that need new
     * images.
     */
    public boolean resetPending = true;
    Font fontSmall = null; //used for menus
    Font fontLarge2 = null; //used for bubble text
    Font fontLarge = null;

    byte menuId; //indicates which screen to display
    /**
     * Menu restored when the pause menu resumes.
     */
    byte nextMenu;
    byte actionResult; //used by menu for keeping track of selection
    /**
     * Selection restored when the pause menu resumes.
     */
    byte nextIndex;
    /**
     * Number of items in the current menu; selections wrap within 0 to menuCount-1.
     */
    byte menuCount;
    /**
     * Page of wrapped text shown on the story, ending and slot screens.
     */
    byte subState;
    /**
     * Sprite sheets and backgrounds, addressed by fixed indices throughout the drawing code.
     */
    Image images[];
    /**
     * Reads the level resource; loadLevel opens and closes it.
     */
    DataInputStream dataStream;
    /**
     * Seven-byte chunk header: chapter, stage, and the counts of platforms, extra objects,
     * pickups, enemies and hazards.
     */
    byte[] dataBuffer;
    /**
     * One record from the level resource, three or six bytes long.
     */
    byte rowBuffer[];

    // Index of the 128-pixel block being processed / holding the spawn point
    public byte activePlayer = 0;
    // Per block: [up, right, down, left neighbour, x0/10, x1/10, y0/10, y1/10]
    public byte[][] blocks;

    // checks to see what keys pressed
    private static int heldKeys = 0;
    /**
     * Set when a key is released while inputKey still points against the facing; updateWalking
     * then applies the key once more and clears it.
     */
    boolean keyConsumed = false;

    // text to display when using draw text
    private String wrappedText = null;
    /**
     * Layout of the last wrapText call, reused when the same String instance is passed again: the
     * characters, the font, the page number, the packed size, and lineBreaks, the start of each
     * line.
     */
    private char wrappedChars[] = null;
    private Font wrapFont = null;
    private int wrappedPage;
    private int wrappedSize;
    private int lineBreaks[] = null;

    // total number of lines in current message
    private int lineCount = 0;
    /**
     * True when wrapText stopped at maxLines with text still left; a key then advances subState to
     * the next page.
     */
    private boolean textTruncated = false;
    /**
     * drawText draws nothing while this is false.
     */
    private static boolean drawTextEnabled = true;
    /**
     * Slide step of the two boxes in the closing bubble, from 16 down to -32, and the time of the
     * next step.
     */
    private int bubbleOffset = 0;
    private long bubbleTime = 0;
    /**
     * Version string from the manifest, read once for the about screen.
     */
    private String ownerName = null;
    int helpPage = 2;
    /**
     * cachedValid becomes true in drawScene when cachedImage exists, and false in updateGame
     * during states 8 and 9.
     */
    Image cachedImage = null;
    Graphics cachedGraphics = null;
    boolean cachedValid = false;
    int hoverIndex = 0;
    int pressIndex = 0;
    //set when a title message is shown while state is 0 or 1
    private boolean confirmed = false;
    // camera movement of the last update
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Cleared by hitTest when the head hits something from below; advancePlatform sets it again.
     */
    private static boolean allowLanding = true;
    private long lastActive = 0;
    /**
     * Row in actors of the block the player last landed on; beginAction lifts that block.
     */
    int standingActor = 0;
    /**
     * Track that resumeSound should start, or -1.
     */
    private static int pendingSound;
    /**
     * MIDI players by track number; loadSounds fills up to 22 of the 23 slots.
     */
    private Player[] players;
    /**
     * Sound on or off, saved through game.saveSoundSetting.
     */
    private boolean soundAllowed;
    /**
     * Time of the last stop or deallocation; resumeSound waits 300 ms after it.
     */
    private long lastStopTime;
    /**
     * Track that was last started, or -1.
     */
    private int currentSound = -1;
    /**
     * Set when playSound is called with c == 1. resumeSound then keeps pendingSound, so the track
     * starts again after it ends.
     */
    private boolean flashing;
    /**
     * True between a STARTED event and a STOPPED or END_OF_MEDIA event; resumeSound does nothing
     * in that time.
     */
    private boolean dirty = false;
    /**
     * Result of the last cycleFrame call.
     */
    private byte frameIndex;
    /**
     * Vertical offset applied when drawing blinking pickups.
     */
    int blinkOffset = -1;
    private static boolean stomped = true;

    /**
     * Keeps the MIDlet for callbacks and creates the 128x128 back buffer and the fonts; initGame
     * must still run before the first frame.
     */
    public GameScreen(GulosTale game) {
        super(false);
        this.game = game;

        offscreen = false;
        // Create main off screen render target for drawing actual game screens.
        if (!offscreen) {
            // The whole game is drawn at 128x128, and renderFrame copies it to the screen at
            // (0,0).
            backBuffer = Image.createImage(128, 128);
            backGraphics = backBuffer.getGraphics();
        }
        // Create fonts for text display.
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // All three fonts are the same small plain system font.
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontLarge2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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

        // startTime also serves as the previous-frame time that run uses for the first frameDelta.
        startTime = System.currentTimeMillis();

        // Create all data array which keeps track of the users playing progress.
        bestCounts = new byte[GulosTale.levelData.length];
        // One slot per entry of GulosTale.levelData.
        bestTimes = new int[GulosTale.levelData.length];
        // Fixed-size work arrays: three queued platform contacts, three placed blocks, three
        // dropped bonuses, nine particles and the popup.
        actionQueue = new int[3][2];
        actors = new int[3][6];
        effects = new int[3][5];
        particles = new int[9][6];
        popup = new int[3];
        speedsA = new short[3];
        // Offsets for carry animation frames 0 to 2. They shrink from 15 to 5 pixels as the frame
        // advances, drawing the block toward its place over the head.
        speedsA[0] = 15;
        speedsA[1] = 10;
        speedsA[2] = 5;
        speedsB = new short[3];
        speedsB[0] = 15;
        speedsB[1] = 10;
        speedsB[2] = 5;
        soundAllowed = game.loadSoundSetting();

        // hasSavedGame controls whether main menu item 2 is drawn grey and whether selectLevel
        // honours the chapter-2 hub entry.
        hasSavedGame = game.loadGame();
        resetPending = true;

        // Start on the logo screen: menuId 7 inside menu state 3.
        menuId = 7;
        screenState = 3;

        // Init other stuff.
        game.showSelectCommand();

        elapsedMillis = 0;

        // -1 means nothing has stopped yet; resumeSound subtracts this from the current time, so a
        // first track can start at once.
        lastStopTime = -1;

        pendingSound = (-1);

        flashing = false;

        // Tracks 0 to 21 are used; playSound rejects higher numbers.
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
        // A failed start in resumeSound requests this reset; stopping and releasing happen here,
        // before the frame is drawn.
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

                // frameCounter2 counts drawn frames and drives blinking and flicker everywhere.
                frameCounter2++;

                // During loading only the bar is drawn; resetPending is not cleared here.
                if (resetPending) {
                    // Show loading screen with an empty progress bar.
                    game.imagesToLoad = 100;
                    game.loadedImages = 0;
                    drawProgressBar(TextResources.strings[0]);
                    // The first loading frame only shows the bar, so it is on screen before the
                    // blocking image load starts.
                    if (introShown) {
                        game.loadScreenImages();
                    } else {
                        introShown = true;
                    }
                } else {
                    // Screens 3 to 8; any other value draws nothing and leaves the previous buffer
                    // contents.
                    switch (screenState) {
                        // Handle the displaying the main menu of the game.
                        case 3:
                            if (menuId == 5) {
                                drawHelp();
                            } else if (menuId == 6) {
                                drawAbout();
                            } else if (menuId == 7) {
                                paintIntroScreen();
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
                            paintPlayingScreen();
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
                    // The clip is reset because screen code may leave a smaller one, then the
                    // buffer is copied.
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                // Queued sounds start only here, once a frame has been drawn.
                resumeSound();
                painting = true;
            }
        } catch (OutOfMemoryError out) {
            // Errors are drawn as white text at the top left of the real screen instead of the
            // frame.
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
        // Returns action codes: 1 up, 2 left, 5 right, 6 down, 8 fire, 9 for '1', 10 for '3', 0
        // for '#' and '*', and larger bit values for some other keys. Digit codes 48 to 57 are '0'
        // to '9'; for example '4' (52) gives 2 and '5' (53) gives 8. Some negative device codes
        // map to the same direction codes, and unknown codes fall back to 8.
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
            // heldKeys bits are 2 up, 4 left, 32 right and 64 down. Digit keys and the device's
            // game actions set the same bits, so either kind of key counts as held.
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

        // The key is also handled at once; run repeats held keys later, when inputKey has fallen
        // back to 666.
        handleKeyAction(keyCode);
    }

    /**
     * keyConsumed is cleared on every press, so a fresh key is not dropped after one walking step.
     */
    protected void handleKeyAction(int keyCode) {
        keyConsumed = false;

        // Map native key codes to control directions.
        int action = mapKeyToAction(keyCode);

        // Ignore input while scene is loading.
        if (resetPending) {
            return;
        }

        // In play the action only sets inputKey, which updatePlayer reads on the next frame; the
        // fire action also runs handleFireKey at once.
        if (screenState == 7) {
            // Handle scene input.
            switch (action) {
                // Action 0 leaves the switch by its break and reaches the KEY_NUM8 assignment
                // below, as the down action does.
                case 0:
                    if (keyCode == -7) {
                        openPauseMenu();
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

                // Down sets KEY_NUM8 below, which handleKeyState turns into beginAction.
                case 6:
                    break;

                case 8:
                    inputKey = KEY_NUM5;
                    handleFireKey();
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
                    handleFireKey();
                    return;

                case 54:
                    inputKey = KEY_NUM6;
                    return;

                // Any other action drops the current input.
                default:
                    resetKeyState();
                    return;
            }
            inputKey = KEY_NUM8;
        } else if (screenState == 6) {
            // End and fall screens: up and down move the selection, and fire or a digit confirms
            // it by setting bounceUp. elapsedMillis takes the current time so the fall screen can
            // time its animation.
            switch (action) {
                case 0:
                    if (keyCode == -7 && !bounceUp) {
                        elapsedMillis = (int) System.currentTimeMillis();
                        bounceUp = true;
                    }
                    return;
                case 1:
                case 2:
                    if (!bounceUp) {
                        // Wraps from 0 round to menuCount-1.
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
        } else if (screenState == 4) {
            // Handle intro screens
            if (bounceUp) {
                bounceUp = false;
            } else if (textTruncated) {
                subState = (byte) (subState + 1);
            } else if (actionResult < GulosTale.storyTextIds.length - 1) {
                actionResult = (byte) (actionResult + 1);
                subState = 0;
            } else {
                resetPending = true;
                System.gc();
                Thread.yield();
                selectLevel((byte) 2, (byte) 0);
                screenState = 7;
            }

        } else if (screenState == 5) {
            // Handle outro screens
            if (bounceUp) {
                elapsedMillis = (int) System.currentTimeMillis();
                bounceUp = false;
            } else if (animOffset > 2000) {
                if (textTruncated) {
                    subState = (byte) (subState + 1);
                } else if (actionResult < GulosTale.endingTextIds.length - 1) {
                    actionResult = (byte) (actionResult + 1);
                } else {
                    resetPending = true;
                    System.gc();
                    Thread.yield();
                    loadLevel((chapter - 1) * 6);
                    screenState = 7;
                }
            }
        } else if (screenState == 8) {
            // Handle slot menu.
            if (actionResult == 0) {
                actionResult = (byte) (actionResult + 1);
            } else {
                resetPending = true;
                System.gc();
                Thread.yield();
                loadLevel((chapter - 1) * 6);
                screenState = 7;
            }
        } else if (screenState == 3) {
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
                    case 2:
                        actionResult = (byte) (actionResult - 1);

                        if (actionResult == 3) {
                            actionResult = (byte) (actionResult - 1);
                        }

                        if (actionResult == 4 && true == soundAllowed) {
                            actionResult = (byte) (actionResult - 1);
                        }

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
        if ((facing == 2 && inputKey == KEY_NUM4) || (facing == 1 && inputKey == KEY_NUM6)) {
            keyConsumed = true;
        } else {
            resetKeyState();
        }
    }

    private void resetKeyState() {
        inputKey = 666;
    }

    public void run() {
        while (true) {
            while (!GulosTale.paused) {
                // Measure the time elapsed since the previous frame.
                prevTime = startTime;
                startTime = System.currentTimeMillis();
                frameDelta = (int) (startTime - prevTime);
                if (frameDelta < 0) {
                    frameDelta = 0;
                }
                if (frameDelta > 120) {
                    if (frameDelta > 500) {
                        Display.getDisplay(game).setCurrent(this);
                        resetKeyState();
                        keyConsumed = true;
                        heldKeys = 0;
                    }
                    frameDelta = 120;
                    lastSecond = GulosTale.currentTimeSeconds();
                }
                Thread.yield();
                // Check input key.
                if (screenState == 7) {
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
            while (GulosTale.paused) {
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
                    screenState = 7;
                    game.showMenuCommand();
                    return;
                case 1:
                    resetPending = true;
                    demoMode = false;
                    savedMenu = actionResult;
                    actionResult = 0;
                    subState = 0;
                    screenState = 4;
                    bounceUp = true;
                    game.showMenuCommand();
                    return;
                case 2:
                    if (hasSavedGame) {
                        game.showMenuCommand();
                    }
                    finishLoading();
                    return;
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
            chapter = (byte) (actionResult + 1);
            chapterSelect = -1;
            if (chapter == 1) {
                loadLevel(1);
            } else {
                loadLevel(actionResult * 6);
            }
            screenState = 7;
        } else if (menuId == 1) {
            switch (actionResult) {
                case 0:
                    resetPending = true;
                    screenState = returnState;
                    actionResult = nextIndex;
                    menuId = nextMenu;
                    bounceUp = false;
                    menuReady = true;
                    game.showMenuCommand();
                    if (6 == screenState) {
                        elapsedMillis = 0;
                        animOffset = 0;
                        return;
                    }
                    return;
                case 1:
                    actionResult = 1;
                    menuCount = 8;
                    menuId = 0;
                    screenState = 3;
                    return;
                case 2:
                    actionResult = 0;
                    menuCount = 2;
                    savedMenu = menuId;
                    menuId = 5;
                    screenState = 3;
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

    public void drawProgressBar(String label) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        graphics.fillRect(10, 61, 106, 14);
        graphics.setColor(0xff0000);
        // The fill width scales with progress. For example, 50 of 100 images gives 106*50/100 = 53
        // px. imagesToLoad must not be zero.
        graphics.fillRect(10, 61, (106 * game.loadedImages) / game.imagesToLoad, 14);
        graphics.setColor(0x000000);
        graphics.drawRect(10, 61, 106, 13);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(label, 64, 62, Graphics.HCENTER | Graphics.TOP);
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

            drawText(64, (128 - (fontHeight * 3)) - 3, true, graphics);
            return;
        }
        wrapText(TextResources.strings[6], 126, 3, 1);
        drawText(64, (128 - (fontHeight * 3)) - 3, true, graphics);
    }

    private void drawIntroScreen() {
        playSound(12, 1);
        graphics.setClip(0, 0, 128, 128);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        if (bounceUp) {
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
            wrapText(TextResources.strings[GulosTale.storyTextIds[actionResult]], 126, 3, subState);
            int height = graphics.getFont().getHeight();
            drawText(64, ((128 - ((lineCount > 1 ? 3 : 2) * height)) - 3), true, graphics);
        }
    }

	/**
	 * Splits text into lines for the current font, either at spaces or at '|'.
	 * Returns the line height total in the upper 16 bits and the widest line + 2 in the lower ones.
	 */
	private int wrapText(String text, int maxWidth, int maxLines, int page) {
		if (text != null && text.length() != 0) {
			int widest = 0;
			// the same string instance reuses the previous layout
			if (wrappedText != text) {
				wrappedText = text;
				wrappedChars = new char[text.length()];
				wrappedText.getChars(0, wrappedText.length(), wrappedChars, 0);
				if (lineBreaks == null || lineBreaks.length <= maxLines + 1) {
					lineBreaks = new int[maxLines + 2];
				}
				lineBreaks[0] = 0;
				wrapFont = graphics.getFont();
				wrappedPage = -1;
				int stringWidth;
				// a single line without '|' that fits needs no wrapping
				if (text.indexOf('|') < 0 && (stringWidth = wrapFont.stringWidth(text)) <= maxWidth) {
					lineBreaks[0] = 0;
					lineBreaks[1] = text.length();
					lineCount = 1;
					wrappedPage = page;
					widest = stringWidth;
					wrappedSize = wrapFont.getHeight() * lineCount << 16 | 2 + (0xffff & widest);
				}
			} else if (page != wrappedPage) {
				lineBreaks[0] = lineBreaks[lineCount] + 1;
			}
			if (page != wrappedPage) {
				boolean splitOnBars = text.indexOf('|') >= 0;
				int line = 0;
				textTruncated = true;
				while (line < maxLines) {
					int pos = lineBreaks[line];
					int end = pos;
					if (pos >= text.length() - 1) {
						break;
					}
					if (!splitOnBars) {
						// advance to the last space that still fits the width; the first word is
						// taken even when it alone is wider
						while ((pos = text.indexOf(' ', pos + 1)) >= 0
								&& (end == lineBreaks[line] || wrapFont.charsWidth(wrappedChars, lineBreaks[line], pos - lineBreaks[line]) < maxWidth)) {
							end = pos;
						}
					} else {
						end = pos = text.indexOf('|', pos + 1);
					}
					if (pos >= 0) {
						line++;
						lineBreaks[line] = end;
						lineBreaks[line + 1] = end;
						int charsWidth = wrapFont.charsWidth(wrappedChars, lineBreaks[line - 1], lineBreaks[line] - lineBreaks[line - 1]);
						if (charsWidth > widest) {
							widest = charsWidth;
						}
						continue;
					}
					int charsWidth;
					// If the remaining text is wider than maxWidth, break at the last fitting
					// space. If a line is left, the rest goes on it; otherwise the text stays
					// truncated. A single word with no space to break at stays whole.
					if ((charsWidth = wrapFont.charsWidth(wrappedChars, lineBreaks[line], wrappedChars.length - lineBreaks[line])) >= maxWidth && !splitOnBars && end > lineBreaks[line]) {
						line++;
						lineBreaks[line] = end;
						int lastWidth = wrapFont.charsWidth(wrappedChars, lineBreaks[line - 1], lineBreaks[line] - lineBreaks[line - 1]);
						if (lastWidth > widest) {
							widest = lastWidth;
						}
						if (line < maxLines) {
							line++;
							lineBreaks[line] = text.length();
							textTruncated = false;
						}
					} else {
						if (charsWidth > widest) {
							widest = charsWidth;
						}
						line++;
						lineBreaks[line] = text.length();
						textTruncated = false;
					}
					break;
				}
				lineCount = line;
				wrappedPage = page;
				int height = wrapFont.getHeight();
				if (widest == 0) {
					widest = wrapFont.stringWidth(text);
				}
				wrappedSize = height * lineCount << 16 | 2 + (0xffff & widest);
				return wrappedSize;
			}
			return wrappedSize;
		}
		wrappedChars = null;
		return 65537;
	}

	/**
	 * Draws the lines laid out by the last call to wrapText.
	 */
	private void drawText(int x, int y, boolean centered, Graphics g) {
		if (!drawTextEnabled) {
			return;
		}
		if (wrappedChars == null) {
			return;
		}
		if (g == null) {
			g = graphics;
		}
		int height = wrapFont.getHeight();
		int anchor = Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT);
		// skip the separator character at the start of each line
		int skip = wrappedChars[0] != ' ' && wrappedChars[0] != '|' ? 0 : 1;
		for (int line = 0; line < lineCount; line++) {
			g.drawChars(wrappedChars, lineBreaks[line] + skip, lineBreaks[line + 1] - lineBreaks[line] - skip, x, y, anchor);
			y += height;
			skip = 1;
		}
	}

	private void drawSplash() {
		playSound((byte) 15, (byte) 1);
		graphics.setClip(0, 0, 128, 128);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		if (bounceUp) {
			graphics.drawImage(images[18], 0, 4, Graphics.TOP | Graphics.LEFT);
			long currentTimeMillis = System.currentTimeMillis();
			if (wrappedText != TextResources.strings[109]) {
				bubbleOffset = 16;
				bubbleTime = currentTimeMillis + 30L;
			} else if (bubbleOffset > -32 && currentTimeMillis >= bubbleTime) {
				bubbleOffset--;
				bubbleTime = currentTimeMillis + 30L;
			}
			if (bubbleOffset > -32) {
				int size = wrapText(TextResources.strings[109], 96, 3, 0);
				int width = size & 0xffff;
				int height = size >>> 16;
				// the two boxes slide together before the text shows
				int slide = 4 * bubbleOffset;
				if (slide < 0) {
					slide = 0;
				}
				int color = graphics.getColor();
				graphics.setColor(0x660066);
				graphics.fillRoundRect((128 - width - 5 >> 1) - slide, 128 - height - 5 >> 1, width + 10, height + 10, 5, 5);
				graphics.setColor(0x990099);
				graphics.fillRoundRect((128 - width - 5 >> 1) + slide, (128 - height - 5 >> 1) - 2, width + 10, height + 10, 5, 5);
				if (bubbleOffset <= 0) {
					graphics.setColor(0xf8f8f8);
					drawText(64, 128 - height >> 1, true, graphics);
				}
				graphics.setColor(color);
			}
		} else {
			animOffset = (int) System.currentTimeMillis() - elapsedMillis;
			if (animOffset < 1000) {
				graphics.drawImage(images[10], 0, 4, Graphics.TOP | Graphics.LEFT);
			} else if (animOffset < 2000) {
				if (frameCounter2 % 2 == 0) {
					graphics.drawImage(images[10], 0, 4, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(images[11], 0, 4, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				graphics.drawImage(images[11], 0, 4, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xffffff);
				wrapText(TextResources.strings[GulosTale.endingTextIds[actionResult]], 126, 3, subState);
				drawText(64, 128 - (lineCount > 1 ? 3 : 2) * graphics.getFont().getHeight() - 3, true, graphics);
			}
		}
	}

	private void drawAbout() {
		graphics.setColor(0);
 		graphics.fillRect(0, 0, 128, 128);
 		if (actionResult == 0){
		    graphics.setColor(0xffffff);
		    graphics.setFont(fontLarge);
		    wrapText(TextResources.strings[63], 126, 2, 0);
 		   	drawText(64, 20, true, graphics);
 		    graphics.setFont(fontLarge2);
 		    graphics.drawString(TextResources.strings[64], 64, 50, Graphics.TOP | Graphics.HCENTER);
 		    graphics.drawString(TextResources.strings[65], 64, 80, Graphics.TOP | Graphics.HCENTER);
			for (int a = 7; a >= 0; a--)
				graphics.drawLine(64 - a/2, 128 - 11 - a, 64 + a/2, 128 - 11 - a);
		}
		else if (actionResult == 1){
			if (ownerName == null){
				ownerName = readVersion();
			}
			graphics.setColor(0xffffff);
		    graphics.setFont(fontLarge);
		    wrapText(TextResources.strings[66], 126, 2, 0);
 		   	drawText(64, 15, true, graphics);
 		    graphics.setFont(fontLarge2);
 		    graphics.drawString(TextResources.strings[67] + ownerName, 64, 40, Graphics.TOP | Graphics.HCENTER);
 		    graphics.drawString(TextResources.strings[68], 64, 65, Graphics.TOP | Graphics.HCENTER);
 		    graphics.drawString("www.gamestudio.example", 64, 80, Graphics.TOP | Graphics.HCENTER);
		}		
	}
	
	private void drawHelp(){
 		graphics.setColor(0);
 		graphics.fillRect(0, 0, 128, 128);
 		graphics.setFont(fontLarge2);
		if (actionResult == 0){
 			graphics.setColor(0);
			graphics.drawString(TextResources.strings[69], 64, 2, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString(TextResources.strings[69], 63, 1, Graphics.TOP | Graphics.HCENTER);
			// help 1
			wrapText(TextResources.strings[70], 126, 8, 0);
			drawText(1, 20, false, graphics);
 			for (int a = 5; a >= 0; a--)
				graphics.drawLine(64 - a/2, 128 - 4 - a, 64 + a/2, 128 - 4 - a);
		}
		else if (actionResult == 1){
 			graphics.setColor(0);
			graphics.drawString(TextResources.strings[71], 64, 2, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString(TextResources.strings[71], 63, 1, Graphics.TOP | Graphics.HCENTER);
			// help 2
			int offY = 18;
			int textH = wrapText(TextResources.strings[72], 126, 2, 0)>>>16;
			drawText(1, offY, false, graphics);
			offY += textH + 2;
			textH = wrapText(TextResources.strings[73], 126, 2, 0)>>>16;
			drawText(1, offY, false, graphics);
			offY += textH + 2;
			textH = wrapText(TextResources.strings[74], 126, 2, 0)>>>16;
			drawText(1, offY, false, graphics);
			offY += textH + 2;
			wrapText(TextResources.strings[75], 126, 2, 0);
			drawText(1, offY, false, graphics);
			for (int a = 5; a >= 0; a--)
				graphics.drawLine(64 - a/2, 128 - 4 - a, 64 + a/2, 128 - 4 - a);
		}
		else if (actionResult == 2){
 			graphics.setColor(0);
			graphics.drawString(TextResources.strings[71], 64, 2, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(0xffffff);
			graphics.drawString(TextResources.strings[71], 63, 1, Graphics.TOP | Graphics.HCENTER);
			// help 3
			int offY = 18;
 			int textH = wrapText(TextResources.strings[110], 126, 2, 0)>>>16;
			drawText(1, offY, false, graphics);
			offY += textH + 2;
			textH = wrapText(TextResources.strings[111], 126, 2, 0)>>>16;
			drawText(1, offY, false, graphics);
			offY += textH + 2;
			wrapText(TextResources.strings[76], 126, 4, 0);
			drawText(1, offY, false, graphics);
		}
	}

	private void drawMenu() {
		graphics.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
		graphics.setFont(fontSmall);

		if (frameCounter2 % 3 == 0){
			// bounce offset for the two indicator sprites
			if (bounceUp){
				animOffset--;
			}
			else{
				animOffset++;
			}
			if (animOffset >= 2){
				animOffset = 2;
				bounceUp = true;
			}
			else if (animOffset <= 0){
				animOffset = 0;
				bounceUp = false;
			}
		}
		drawSprite(images[4], 94, 51 + animOffset - 8, 0, 20 / 2, 12 / 2);
		drawSprite(images[4], 94, 86 - animOffset - 8, 1, 20 / 2, 12 / 2);
		
		int offX;
		if (menuId == 0){
			if (actionResult == 0){
				offX = textX(TextResources.strings[11]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[11], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[11], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[11], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[11], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[11], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 1){
				offX = textX(TextResources.strings[12]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[12], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[12], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[12], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[12], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[12], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 2){
				// Item 2 is drawn grey unless hasSavedGame is set.
				if (hasSavedGame){
					graphics.setColor(0x8D0028);
				}
				else{
					graphics.setColor(0xA7A5AB);
				}
				offX = textX(TextResources.strings[13]);
				graphics.drawString(TextResources.strings[13], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[13], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[13], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[13], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				if (hasSavedGame){
					graphics.setColor(0xFFE532);
				}
				else{
					graphics.setColor(0x574A55);
				}
 				graphics.drawString(TextResources.strings[13], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 4){
				String meh = TextResources.strings[15];
				if (canRender){
					if (GulosTale.locale.equals("en")){
						meh = "Sound: N/A";
					}
				}
				offX = textX(TextResources.strings[15]);
				graphics.setColor(0x8D0028);
				graphics.drawString(meh, offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(meh, offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(meh, offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(meh, offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(meh, offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 3){
				String meh = TextResources.strings[14];
				if (canRender){
					if (GulosTale.locale.equals("en")){
						meh = "Sound: N/A";
					}
					else{
						meh = TextResources.strings[15];
					}
				}
				offX = textX(TextResources.strings[14]);
				graphics.setColor(0x8D0028);
				graphics.drawString(meh, offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(meh, offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(meh, offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(meh, offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(meh, offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 5){
				offX = textX(TextResources.strings[20]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[20], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[20], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[20], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[20], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[20], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 6){
				offX = textX(TextResources.strings[21]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[21], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[21], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[21], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[21], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[21], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 7){
				offX = textX(TextResources.strings[22]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[22], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[22], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[22], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[22], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[22], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (menuId == 1){
			if (actionResult == 0){
				offX = textX(TextResources.strings[17]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[17], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[17], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[17], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[17], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[17], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 1){
				offX = textX(TextResources.strings[18]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[18], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[18], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[18], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[18], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[18], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 3){
				offX = textX(TextResources.strings[14]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[14], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[14], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[14], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[14], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[14], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 4){
				offX = textX(TextResources.strings[15]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[15], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[15], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[15], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[15], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[15], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 2){
				offX = textX(TextResources.strings[20]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[20], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[20], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[20], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[20], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[20], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
			else if (actionResult == 5){
				offX = textX(TextResources.strings[22]);
				graphics.setColor(0x8D0028);
				graphics.drawString(TextResources.strings[22], offX, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[22], offX, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[22], offX+2, 57, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(TextResources.strings[22], offX+2, 57-2, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0xFFE532);
 				graphics.drawString(TextResources.strings[22], offX+1, 56, Graphics.TOP | Graphics.LEFT);
			}
		}
		else{
 			graphics.setColor(0x000000);
			graphics.drawString(TextResources.strings[24], 27, 86, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(TextResources.strings[25], 27, 99, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(TextResources.strings[26], 27, 112, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0xffffff);
			graphics.drawString(TextResources.strings[24], 27 - 1, 86 - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(TextResources.strings[25], 27 - 1, 99 - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(TextResources.strings[26], 27 - 1, 112 - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(images[5], 16, 92 + actionResult * 13 - 8 + 3, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private final int textX(String text){
 		int WIDTH = 99;
		int textWidth = fontSmall.stringWidth(text);
		int textOffX = WIDTH - (textWidth / 2);
		if (textOffX + textWidth > 123){
			textOffX = 128 - textWidth - 5;
		}
		return textOffX;
	}

	/**
	 * Tests the player box against a rectangle. Returns -1 when they do not overlap,
	 * otherwise 0x20 plus contact flags 1, 2, 4, 8 and 16.
	 */
	private final byte hitTest(int newX, int newY, int sprW, int sprH, boolean checkOnly) {
		hitFlags = -1;
		scoreHigh = (playerX >> 16) - 10 + 5;
		scoreLow = (playerY >> 16) - 21 + 4;
		
		coins = (prevX >> 16) - 10 + 5;
		hitCount = (prevY >> 16) - 21 + 4;
		
		if (scoreHigh + 10 <= newX || scoreHigh >= newX + sprW || scoreLow + 17 < newY || scoreLow > newY + sprH)
			return hitFlags;
 		hitFlags = 0x20;
 		if (checkOnly)
			return hitFlags;
		if (hitTimer == 0 && (playerY >> 16) == newY && scoreHigh + 10 > newX && scoreHigh < newX + sprW)
			hitFlags++;
		if ((hitTimer < 0 && (playerY >> 16) == newY ||
				hitTimer < 0 && (playerY >> 16) >= newY && (prevY >> 16) <= newY)
				&& scoreHigh + 10 > newX && scoreHigh < newX + sprW)
			hitFlags += 2;
		if (hitTimer > 0 && scoreLow <= newY + sprH && hitCount >= newY + sprH && scoreHigh + 10 > newX && scoreHigh < newX + sprW) {
			hitFlags += 4;
			allowLanding = false;
		}
		// Flags 16 and 8 mark horizontal contact while speedX is negative or positive and the
		// box moved left or right. Neither is set when flag 1 is.
		if (speedX < 0 && scoreHigh < newX + sprW && coins > scoreHigh
				&& (hitFlags & 1) == 0)
			hitFlags += 16;
		if (speedX > 0 && scoreHigh + 10 > newX && coins < scoreHigh
				&& (hitFlags & 1) == 0)
			hitFlags += 8;
		return hitFlags;
	}
	
	private void drawImageSprite(Image img, int x, int y, int frame, int w, int h) {
		drawSprite(img, x, y, frame, w, h);
	}

	private void drawSprite(Image spriteSheet, int x, int y, int sprIdx, int w, int h){
        if (x > 128 || y > 128){
        	return;
        }
        int sx = x;
        int sy = y;
        int sw = w;
        int sh = h;
        if (x<0){
        	sx = 0;
        	sw += x;
        }
        if (y<0){
        	sy = 0;
        	sh += y;
        }   
        int idx1 = sprIdx, idx2 = 0;
        // frames above 14 are drawn mirrored
        if (sprIdx > 14){
        	idx1 = sprIdx - 15;
        	idx2 = 2;
        }
        int sx2 = idx1 * w;
        int sy2 = 0;
        if (x!=sx){
        	sx2 -= x;
        }
        if (y!=sy){
        	sy2 -= y;
        }
        if (sw < 0)
        	return;
        if (sh < 0)
        	return;
        if (sh > spriteSheet.getHeight()){
        	sh = spriteSheet.getHeight();
        }
        try{
        	graphics.drawRegion(spriteSheet, sx2, sy2, sw, sh, idx2, sx, sy, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex){
                System.out.print("EXCEPTION >>> imgSprite ");

                if (spriteSheet != null){
                System.out.print("" + spriteSheet.getWidth() + " x " + spriteSheet.getHeight() + " ");
                }
                else{
                        System.out.print("null ");
                }

                System.out.print(">>> x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ", f: " + sprIdx);
                System.out.println(" === X: " + sx + ", Y: " + sy + ", W: " + sw + ", H: " + sh + ", F: " + idx1 + ", SX: " + sx2 + ", SY: " + sy2);
        }
	}

	// ====================================================================
	// LEVEL LOADING
	// ====================================================================

	/**
	 * Loads the level with the given index from myfile.bin, places the player,
	 * resets the level and builds the 128-pixel block grid with the block
	 * masks of platforms and extra objects.
	 */
	private void loadLevel(int levelNum) {
		this.levelIndex = levelNum;

		previousStage=chapterSelect;
		chapterSelect=(byte) (levelNum - ((chapter - 1) * 6));

		// 1. Clean up memory
		platforms = null;
		extraObjects = null;

		enemies = null;
		blinkingPickups = null;
		blinkTimers = null;
		pickups = null;
		hazards = null;
		backgroundGrid = null;
		dataBuffer = null;
		rowBuffer = null;

		activeHazardIndex = -1;
		cooldown = 0;
		effectStage = -1;
		energy = 0;

		timeAttack = false;
		// 2. LOAD LEVEL METADATA
		mapWidth = GulosTale.levelData[levelIndex][0];
		mapHeight = GulosTale.levelData[levelIndex][1];
		startX = GulosTale.levelData[levelIndex][3];
		startY = GulosTale.levelData[levelIndex][4];
		maxHealth = GulosTale.levelData[levelIndex][2];
		tomatoTarget = (byte)GulosTale.levelData[levelIndex][5];
		backgroundIndex = 0 + GulosTale.levelData[levelIndex][7];
		tileSet = (byte)GulosTale.levelData[levelIndex][8];

		// 3. ALLOCATE BUFFERS
		dataBuffer = new byte[7];
		rowBuffer = new byte[6];

		// 4. PARSING LOOP
		boolean dataFound = false;
		int tempInt = 0;
		try {
			dataStream = new DataInputStream(getClass().getResourceAsStream("myfile.bin"));

			while (dataFound == false && dataStream.read(dataBuffer, 0, 1) != -1) {
				dataStream.readFully(dataBuffer, 1, 6);
				// Chunk header: [chapter, level, counts of the five sections]
				if ( dataBuffer[0] == chapter && dataBuffer[1] == chapterSelect) {
					dataFound = true;

					// --- DATAPACK EXTRACTION ---

					// Platforms [x*10, y*10, w*10]
					platforms = new int[dataBuffer[2]][4];
					for (int j = 0; j < dataBuffer[2]; j++) {
						dataStream.readFully(rowBuffer, 0, 3);
						platforms[j][0] = rowBuffer[0] * 10;
						platforms[j][1] = rowBuffer[1] * 10;
						platforms[j][2] = rowBuffer[2] * 10;

					}

					// Obstacles
					extraObjects = new int[dataBuffer[3]][9];
					for (int j = 0; j < dataBuffer[3]; j++) {
						dataStream.readFully(rowBuffer, 0, 6);
						extraObjects[j][0] = rowBuffer[0] * 10;
						extraObjects[j][1] = rowBuffer[1] * 10;
						extraObjects[j][2] = rowBuffer[2] * 10;
						extraObjects[j][3] = rowBuffer[3];
						extraObjects[j][4] = rowBuffer[4] * 10;
						extraObjects[j][5] = rowBuffer[5] * 327;
					}

					// Coins
					pickups = new int[dataBuffer[4]][4];
					for (int j = 0; j < dataBuffer[4]; j++) {
						dataStream.readFully(rowBuffer, 0, 3);
						pickups[j][0] = rowBuffer[0] * 10;
						pickups[j][1] = rowBuffer[1] * 10;
						pickups[j][2] = rowBuffer[2];
					}

					// Enemies
					enemies = new int[dataBuffer[5]][17];
					blinkingPickups = new int[dataBuffer[5]][4];
					blinkTimers = new long[dataBuffer[5]][3];

					for (int j = 0; j < dataBuffer[5]; j++) {
						dataStream.readFully(rowBuffer, 0, 6);
						enemies[j][0] = rowBuffer[0] * 10;
						enemies[j][1] = rowBuffer[1] * 10;
						enemies[j][2] = rowBuffer[2];
						enemies[j][3] = rowBuffer[3];
						enemies[j][4] = rowBuffer[4] * 10;
						enemies[j][5] = rowBuffer[5] * 10;
						enemies[j][15] = enemies[j][1]; // origY

						// Flag enemies listed in the level's link table (type 4 excluded)
						enemies[j][16] = 0;
						for (int t = 0; t < GulosTale.levelLinks[levelNum].length; t++) {
							if (enemies[j][2] != 4) {
								if (GulosTale.levelLinks[levelNum][t] == j) {
									enemies[j][16] = 1;
									break;
								}
							}
						}
					}

					// Level Traps
					hazards = new int[dataBuffer[6]][6];
					for (int j = 0; j < dataBuffer[6]; j++) {
						dataStream.readFully(rowBuffer, 0, 6);
						hazards[j][0] = rowBuffer[0] * 10;
						hazards[j][1] = rowBuffer[1] * 10;
						hazards[j][2] = rowBuffer[2] * 10;
						hazards[j][3] = rowBuffer[3] * 10;
						hazards[j][4] = rowBuffer[4];
						hazards[j][5] = rowBuffer[5];
					}
				} else {
					// Skip chunks of other levels
					dataStream.skipBytes((dataBuffer[2] * 3) + (dataBuffer[3] * 6) + (dataBuffer[4] * 3) +
							(dataBuffer[5] * 6) + (dataBuffer[6] * 6));
				}
			}
			dataStream.close();
		} catch (Exception e) {
		}
		if(dataFound==false){game.destroyApp(true);}

			if (null != enemies) {
				for (int i5 = 0; i5 < enemies.length; i5++) {
					if (enemies[i5][2] == 5) {
						enemies[i5][11] = energy;
						energy++;
					}
				}
			}

			if(energy>0){
				// One row per type-5 enemy; left null when there are none, and restartLevel loops
				// only up to energy.
				backgroundGrid=new int[energy][5];

				for (int i = 0; i < energy; i++) {

					backgroundGrid[i][0] = 0;
					backgroundGrid[i][1] = 0;
					backgroundGrid[i][2] = 0;
					backgroundGrid[i][3] = 0;
					backgroundGrid[i][4] = 0;
				}
			}

		if(chapterSelect==0 && previousStage!=-1){
				tempInt=0;
				if(previousStage==0){
					if (null != hazards) {
						while (tempInt < hazards.length  && hazards[tempInt][4]!=8) {
						tempInt++;
						}
						}

					} else{

						if (null != hazards) {
							while (tempInt < hazards.length && hazards[tempInt][5]!=previousStage) {
								tempInt++;
							}
						}

					}

				playerX = (hazards[tempInt][0]+10) << 16;
				playerY = (hazards[tempInt][1]+40) << 16;

				centerCamera(hazards[tempInt][0]+10, hazards[tempInt][1]+40);
			}
			else

			{
				playerX = startX << 16;
				playerY = startY << 16;

				centerCamera(startX, startY);

			}

			// Time attack: hide all pickups
			if (bestCounts[levelIndex] == 20 && bossActive) {
				timeAttack = true;
				if (null != pickups) {
					for (int i3 = 0; i3 < pickups.length; i3++) {
						pickups[i3][3] = 0;
					}
				}
			}
			restartLevel();

			// This unlock runs after restartLevel, which zeroes fields 6 and 7 of types 4 and up;
			// moving it before the reset would undo it.
			if(chapterSelect==0){

				boolean levelsUnlocked = true;
				int levelsAtTarget=0;

				// Level 0 is left out; levelsAtTarget counts levels whose best count has reached that
				// level's target in column 5.
				for (int i9 = 1; i9 < bestCounts.length; i9++) {
					if (bestCounts[i9] < GulosTale.levelData[i9][5]) {
						levelsUnlocked = false;
					}
					else{
						levelsAtTarget++;

					}

				}

				if (null != extraObjects) {
					for (int i5 = 0; i5 < extraObjects.length; i5++) {
						if (extraObjects[i5][3] == 6) {
							if (extraObjects[i5][4] / 10 <= levelsAtTarget) {
								if (extraObjects[i5][7] <= 65536*3) {
									extraObjects[i5][7] = 65536*3;
								}
								extraObjects[i5][6] = 1;

							}

						}
					}
				}

			int timedLevels=0;
			for (int i9 = 0; i9 < 5; i9++) {
				if(bestTimes[((chapter-1)* 6)+i9]>-1)
				{
					timedLevels++;
				}
				}

			hasKey=false;
				if(timedLevels==4){hasKey=true;}

			}

		tempInt = 0;

		int cellW=0,cellH=0;
		int blockSize = 128;

    byte cols, rows;

    cellW = mapWidth / blockSize;
          if ((mapWidth % blockSize) > 0)  {       cellW++;}

		cols = (byte) cellW;

		cellH = mapHeight / blockSize;
		if ((mapHeight % blockSize) > 0) {       cellH++;}
		rows = (byte) cellH;

		blocks =null;
		blocks = new byte[rows*cols][8];

		activePlayer=0;
	      for (int j4 = 0; j4 < mapWidth; j4+=  blockSize) {
	        for (int j3 = 0; j3 < mapHeight; j3+= blockSize ) {
	              if (j3 == 0) {
	                      blocks[activePlayer][0] = -1;
	              } else {blocks[activePlayer][0] =(byte)(activePlayer -1);}

	              if (j4 == (cols-1) * blockSize) {
	                      blocks[activePlayer][1] = -1;
	              } else {blocks[activePlayer][1] =
	                      (byte)(activePlayer+rows);}

	              if (j3 == (rows-1) * blockSize ) {
	                      blocks[activePlayer][2] = -1;
	              } else {blocks[activePlayer][2] =
	                      (byte)(activePlayer +1);}

	              if (j4 == 0) {
	                      blocks[activePlayer][3] = -1;
	              } else {blocks[activePlayer][3] =
	                      (byte)(activePlayer -rows);}

	              blocks[activePlayer][4] = (byte)(j4 /10);
	              blocks[activePlayer][5] = (byte)((j4 + blockSize) /10);
	              blocks[activePlayer][6] = (byte)(j3 /10);
	              blocks[activePlayer][7] = (byte)((j3 + blockSize) /10);
	              activePlayer++;
		        }
	    	  }

	      for (int j4 = 0; j4 < (rows * cols); j4++) {
	          if (startX >= blocks[j4][4] * 10 && startX < blocks[j4][5] * 10 &&
	          startY >= blocks[j4][6] * 10 && startY < blocks[j4][7] * 10  ) {
	                    activePlayer = (byte)j4;
	              break;
	          }
	      }

	      for (int j5 = 0; j5 < (rows * cols); j5++) {

		if(null!=platforms){
	      for (int j4 = 0; j4 < platforms.length; j4++) {
	                  if (platforms[j4][0] < blocks[j5][5] * 10 && platforms[j4][0] + platforms[j4][2] >= blocks[j5][4] * 10 && platforms[j4][1] < blocks[j5][7] * 10 && platforms[j4][1] + 20 >= blocks[j5][6] * 10) {
	                        platforms[j4][3] |=1 << j5;
	                      if (blocks[j5][0] != -1) {
	                      platforms[j4][3] |=1 <<
	                              (byte)(blocks[j5][0]);
	                      if (blocks[blocks[j5][0]][1] != -1) {
	                              platforms[j4][3] |=1 <<blocks[blocks[j5][0]][1];
	                       }
	                      if (blocks[blocks[j5][0]][3] != -1) {
	                              platforms[j4][3] |=1 <<
	                                      (byte)(blocks[blocks[j5][0]][3]);
	                      }
	                      }

	                      if (blocks[j5][1] != -1) {
	                              platforms[j4][3] |=1 <<
	                                      (byte)(blocks[j5][1]);
	                      }

	                      if (blocks[j5][3] != -1) {
	                              platforms[j4][3] |=1 <<
	                              (byte)(blocks[j5][3]);
	                      }

	                      if (blocks[j5][2] != -1) {
	                              platforms[j4][3] |=1 <<
	                                      (byte)(blocks[j5][2]);
	                              if (blocks[blocks[j5][2]][1] != -1) {
	                                      platforms[j4][3] |=1 <<
	                                              (byte)(blocks[blocks[j5][2]][1]);
	                              }
	                              if (blocks[blocks[j5][2]][3] != -1) {
	                                      platforms[j4][3] |=1 <<
	                                              (byte)(blocks[blocks[j5][2]][3]);
	                              }
	                      }

	                  }
	              }
		}

		if(null!=extraObjects){
	          for (int j4 = 0; j4 < extraObjects.length; j4++) {
	              if (extraObjects[j4][0] < blocks[j5][5] * 10 && extraObjects[j4][0]  + extraObjects[j4][2] >= blocks[j5][4] * 10 && extraObjects[j4][1] < blocks[j5][7] * 10 && extraObjects[j4][1] + extraObjects[j4][4] >= blocks[j5][6] * 10) {

                            extraObjects[j4][8] |=1 << j5;
	                      if (blocks[j5][0] != -1) {
	                              extraObjects[j4][8] |=1 <<
	                                      (byte)(blocks[j5][0]);
	                              if (blocks[blocks[j5][0]][1] != -1) {
	                                      extraObjects[j4][8] |=1 <<blocks[blocks[j5][0]][1];
	                               }
	                              if (blocks[blocks[j5][0]][3] != -1) {
	                                      extraObjects[j4][8] |=1 <<
	                                              (byte)(blocks[blocks[j5][0]][3]);
	                              }
	                      }

	                      if (blocks[j5][1] != -1) {
	                              extraObjects[j4][8] |=1 <<
	                                      (byte)(blocks[j5][1]);
	                      }

	                      if (blocks[j5][3] != -1) {
	                              extraObjects[j4][8] |=1 <<
	                              (byte)(blocks[j5][3]);
	                      }

	                      if (blocks[j5][2] != -1) {
	                              extraObjects[j4][8] |=1 <<
	                                      (byte)(blocks[j5][2]);
	                              if (blocks[blocks[j5][2]][1] != -1) {
	                                      extraObjects[j4][8] |=1 <<
	                                              (byte)(blocks[blocks[j5][2]][1]);
	                              }
	                              if (blocks[blocks[j5][2]][3] != -1) {
	                                      extraObjects[j4][8] |=1 <<
	                                              (byte)(blocks[blocks[j5][2]][3]);
	                              }
	                      }

	                  }
	              }
		}
	  }

	  startTime=  System.currentTimeMillis();

	  System.gc();
	  lastTickTime = startTime + 250L;

	}

	// ====================================================================
	// CAMERA
	// ====================================================================

	/**
	 * Center camera on a world position, clamped to the map bounds.
	 */
	private void centerCamera(int cx, int cy) {

			cameraX = cx - 64;
			cameraY = cy - 120;

		// Clamp to world bounds
		if (cameraX < 0) { cameraX = 0; }
		if (cameraY < 0) { cameraY = 0; }
		if (cameraX > (mapWidth - 128)) { cameraX = mapWidth - 128; }
		if (cameraY > (mapHeight - 128)) { cameraY = mapHeight - 128; }

cameraX2=cameraX;
cameraY2=cameraY;
	}

	/**
	 * Returns the platform touched at the given point, 1024 + the index of a
	 * touched type-3 extra object, or -1.
	 */
	private int findHitIndex(int hx, int hy) {

		int p = -1;
		if(null!=platforms){p = 0;
		while (p < (int) (platforms.length)) {

			// 1. Check platforms
			if (hy == platforms[p][1]) {
				if (hx >= platforms[p][0] && hx <= platforms[p][0] + platforms[p][2]) {return p;}
			} else if (hy == platforms[p][1] + 20 + 17) {
				if (hx >= platforms[p][0] && hx <= platforms[p][0] + platforms[p][2]) {return p;}
			} else if (hx == platforms[p][0] + platforms[p][2] + 8) {
				if (hy >= platforms[p][1] && hy <= platforms[p][1] + 20) {return p;}
			} else {
				if (hx == platforms[p][0] - 8) {
					if (hy >= platforms[p][1] && hy <= platforms[p][1] + 20) {return p;}
				}
			}

			p++;
		}}

			// 2. Check type-3 extra objects
			int childHit = 0;
			if(null!=extraObjects){while (childHit < (int) (extraObjects.length)) {

				if (extraObjects[childHit][3] == 3) {

					if (hy == extraObjects[childHit][1]) {
						if (hx >= extraObjects[childHit][0] &&
								hx <= extraObjects[childHit][0] + extraObjects[childHit][2]) {
							return 1024 + childHit;
						}
					} else if (hy == extraObjects[childHit][1] + extraObjects[childHit][4] + 17) {
						if (hx >= extraObjects[childHit][0] &&
								hx <= extraObjects[childHit][0] + extraObjects[childHit][2]) {
							return 1024 + childHit;
						}
					} else if (hx == extraObjects[childHit][0] + extraObjects[childHit][2] + 8) {
						if (hy >= extraObjects[childHit][1] &&
								hy <= extraObjects[childHit][1] + extraObjects[childHit][4]) {
							return 1024 + childHit;
						}
					} else {
						if (hx == extraObjects[childHit][0] - 8) {
							if (hy >= extraObjects[childHit][1] &&
									hy <= extraObjects[childHit][1] + extraObjects[childHit][4]) {
								return 1024 + childHit;
							}
						}
					}
				}

				childHit++;
			}}

		return -1;
	}

	private void assignEnemyTile(int enemyIdx) {
		enemies[enemyIdx][11] = findHitIndex(enemies[enemyIdx][0], enemies[enemyIdx][1]);
	}

	// ====================================================================
// RESET

	private void restartLevel() {

		// In time attack the limit comes from column 6 and health starts at 0, then rises in
		// updateGame.
		if (timeAttack) {
			maxHealth = GulosTale.levelData[levelIndex][6];
			health = 0;
		} else {
			health = maxHealth;
		}
		prevX = playerX;
		prevY = playerY;

		lives = 5;
		speedX = 0;
		hitTimer = 0;
		facing = 1;
		state = 0;
		animFrame = 0;
		phase = 1;
		animBaseIndex = 5;
		comboCount = 0;
		charging = false;
		initialized = 1;
		attackState = 0;

		cooldown = 0;
		collected = 0;

		if (null != pickups) {
			for (int i3 = 0; i3 < pickups.length; i3++) {
				if (timeAttack) {
					pickups[i3][3] = 0;
				} else {
					pickups[i3][3] = 1;
				}
			}
		}

		// Reset enemies
		if (null != enemies) {
			for (int i3 = 0; i3 < enemies.length; i3++) {

				if (enemies[i3][2] != 5) {assignEnemyTile(i3);}

				enemies[i3][8] = enemies[i3][0];
				enemies[i3][9] = enemies[i3][1];
				// Fixed-point copies of the position
				enemies[i3][12] = ((int) (enemies[i3][0])) << 16;
				enemies[i3][13] = ((int) (enemies[i3][1])) << 16;

				enemies[i3][7] = 0;
				enemies[i3][10] = 0;
				enemies[i3][6] = 1;
			}
		}

		for (int i = 0; i < energy; i++) {

			backgroundGrid[i][0] = 0;
			backgroundGrid[i][1] = 0;
			backgroundGrid[i][2] = 0;
			backgroundGrid[i][3] = 0;
			backgroundGrid[i][4] = 0;
		}

		// Reset extra objects
		if (null != extraObjects) {
			for (int i3 = 0; i3 < extraObjects.length; i3++) {
				extraObjects[i3][7] = 0;
				if (extraObjects[i3][3] >= 4) {
					extraObjects[i3][6] = 0;
				} else {
					extraObjects[i3][6] = extraObjects[i3][5];
				}
			}
		}

		for (int i = 0; i < 3; i++) {
			actors[i][0] = 0;
			actors[i][1] = 0;
			actors[i][3] = 0;
			actors[i][4] = 0;
			actors[i][5] = -1;
		}

			for (int i = 0; i < 9; i++) {
				particles[i][0] = 0;
				particles[i][1] = 0;
				particles[i][2] = 0;
				particles[i][3] = 0;
				particles[i][4] = 0;
				particles[i][5] = 0;
			}

			for (int i = 0; i < 3; i++) {
				effects[i][0] = 0;
				effects[i][1] = 0;
				effects[i][2] = 0;
				effects[i][4] = 0;
				effects[i][3] = 0;
			}

				popup[0] = 0;
				popup[1] = 0;
				popup[2] = -1;

		animFrame = 0xC0000;
		state = 8;
		frameCounter = 3000;
		elapsedMillis = 0;
		animOffset = 0;

		game.showMenuCommand();
	}

	private void updateGame() {
		try {

			updateEntities();

			updateEnemies();

			// Skip player/physics if dead
			if (lives > 0) {

				// ── UPDATE PLAYER ──
				updatePlayer();

				// ── SKIP PHYSICS WHILE STATE IS 8 OR 9 ──
				if (state != 8 && state != 9) {

					// ── COUNTDOWN TIMER & BOSS REGEN ──
					if (chapterSelect == 0 || chapter == 1) {

						// No countdown here

					} else {

						if (timeAttack) {
							if (health < 999) {

								long currentSeconds = GulosTale.currentTimeSeconds();
								long elapsedSeconds = currentSeconds - lastSecond;
								if (elapsedSeconds > 1L) {
									elapsedSeconds = 0L;
								}

								health = (int) (health + elapsedSeconds);

							}
						} else {

							long currentSeconds = GulosTale.currentTimeSeconds();
							long elapsedSeconds = currentSeconds - lastSecond;
							if (elapsedSeconds > 1L) {
								elapsedSeconds = 0L;
							}

							health = (int) (health - elapsedSeconds);
							if (health <= 0) {
								enterHitState();
								lives = 0;
							}
						}
					}

					// ── COLLISION DETECTION ──

					int found = 0;

					found |= checkCollisions();
					found |= updatePlatforms();
					found |= updateHazards();

					if (found == 0 && (state == 0 || state == 1)) {

						handleTurn();
					}

					collectItems();
					checkEnemyHits();
					updateHitbox();
				} else {
					cachedValid = false;
				}

				lastSecond = GulosTale.currentTimeSeconds();
			} else {
				updateFall();
			}
		} catch (Exception g) {
			// Any error during the update closes the game
			game.destroyApp(true);
		}

		if(images[backgroundIndex]!=null){drawScene();}
	}

	// ====================================================================
	// UTILITY METHODS
	// ====================================================================

	/**
	 * Animation frame cycling: maps the value to the sequence 0,1,2,1.
	 * Used for sprite frame selection.
	 */
	private int cycleFrame(int frameVal) {
		frameIndex =(byte)((frameVal) % 4);
		if (frameIndex == 3) {
			frameIndex = 1;
		}
		return frameIndex;
	}

	/**
	 * Draws one frame back to front: background, platforms, pickups, blinking pickups, extra
	 * objects, enemies, grid sprites, hazards and signs, title box, actors, particles, the
	 * popup sprite, effects, the player, then the HUD. It also advances animation timers and
	 * one-shot states, so calling it twice in a frame runs those sequences twice as fast.
	 */
	private void drawScene() {
		try {
			if (this.lives > 0) {
				this.updateCamera();
			}

			if (this.state == 0 || this.state == 1) {
				this.confirmed = false;
			}

			int scrollX = 0;
			int scrollY = 20;
			if (this.mapWidth > 128) {
				int scrollOffsetX = 0 - 0
						* (this.cameraX2 * 100 / (this.mapWidth - 128)) / 100;
			}

			if (this.mapHeight > 128) {
				scrollY = 0 - 12
						* (this.cameraY2 * 100 / (this.mapHeight - 128)) / 100;
			}

			scrollY += 70;
			if (this.images != null && this.images[this.backgroundIndex] != null) {
				this.graphics
						.drawImage(this.images[this.backgroundIndex], 0, 0, 20);
			} else {
				this.graphics.setColor(0, 100, 0);
				this.graphics.fillRect(0, 0, 128, 128);
			}

			if (null != this.platforms) {
				for (int index = 0; index < this.platforms.length; ++index) {
					if ((this.platforms[index][3] & 1 << this.activePlayer) != 0
							&& this.platforms[index][0] <= this.cameraX2 + 128
							&& this.platforms[index][0] + this.platforms[index][2] >= this.cameraX2
							&& this.platforms[index][1] <= this.cameraY2 + 128
							&& this.platforms[index][1] + 20 >= this.cameraY2) {
						this.bonusCount = 0;
						this.loadTotal = 0;
						// Sprite frames are tileSet * 4 plus 0 for the left cap, 1 for the right
						// cap, 2 for the middle and 3 for a single tile.
						if (this.platforms[index][2] <= 20) {
							this.drawImageSprite(this.images[50],
									this.platforms[index][0] - this.cameraX2,
									this.platforms[index][1] - this.cameraY2,
									3 + this.tileSet * 4, 20, 20);
						} else {
							if (this.platforms[index][0] < this.cameraX2 - 20) {
								this.bonusCount = this.cameraX2 - 20
										- this.platforms[index][0];
							} else {
								this.drawImageSprite(this.images[50],
										this.platforms[index][0]
												- this.cameraX2,
										this.platforms[index][1]
												- this.cameraY2,
										0 + this.tileSet * 4, 20, 20);
							}

							if (this.platforms[index][0]
									+ this.platforms[index][2] > this.cameraX2
									+ 128 + 20) {
								this.loadTotal = this.platforms[index][0]
										+ this.platforms[index][2]
										- (this.cameraX2 + 128 + 20);
							}

							if (this.platforms[index][2] > 20) {
								int innerEnd = this.platforms[index][2]
										- 20
										- (this.loadTotal - this.loadTotal % 20);

								for (int offset = 20
										+ (this.bonusCount - this.bonusCount
												% 20); offset < innerEnd; offset += 20) {
									// Wide middle pieces cover three tiles at once
									if (innerEnd - offset > 60) {
										this.drawImageSprite(
												this.images[51],
												this.platforms[index][0] + offset
														- this.cameraX2,
												this.platforms[index][1]
														- this.cameraY2,
												this.tileSet, 60, 20);
										offset += 40;
									} else {
										this.drawImageSprite(
												this.images[50],
												this.platforms[index][0] + offset
														- this.cameraX2,
												this.platforms[index][1]
														- this.cameraY2,
												2 + this.tileSet * 4, 20, 20);
									}
								}
							}

							if (this.loadTotal == 0) {
								this.drawImageSprite(
										this.images[50],
										this.platforms[index][0]
												+ this.platforms[index][2] - 20
												- this.cameraX2,
										this.platforms[index][1]
												- this.cameraY2,
										1 + this.tileSet * 4, 20, 20);
							}
						}
					}
				}
			}

			if (this.cachedImage != null) {
				this.cachedValid = true;
			}

			if (null != this.pickups) {
				for (int index = 0; index < this.pickups.length; ++index) {
					if (this.pickups[index][1] + 10 >= this.cameraY2
							&& this.pickups[index][1] - 10 <= this.cameraY2
									+ 128 && (this.pickups[index][3] & 1) != 0) {
						if (this.pickups[index][2] == 6) {
							this.graphics.drawImage(this.images[19],
									this.pickups[index][0] - 10 - this.cameraX2,
									this.pickups[index][1] - 10 - this.cameraY2,
									4 | 16);
							if (this.frameCounter2 % 13 > 9) {
								this.drawSprite(this.images[67],
										this.pickups[index][0] - 10
												- this.cameraX2 + 1,
										this.pickups[index][1] - 10
												- this.cameraY2 + 2,
										this.frameCounter2 % 2, 8, 8);
							}

							if (this.frameCounter2 % 9 > 5) {
								this.drawSprite(this.images[67],
										this.pickups[index][0] - 10
												- this.cameraX2 + 6,
										this.pickups[index][1] - 10
												- this.cameraY2 + 13,
										this.frameCounter2 % 2, 8, 8);
							}

							if (this.frameCounter2 % 17 > 13) {
								this.drawSprite(this.images[67],
										this.pickups[index][0] - 10
												- this.cameraX2 + 14,
										this.pickups[index][1] - 10
												- this.cameraY2 + 7,
										this.frameCounter2 % 2, 8, 8);
							}
						} else if (this.pickups[index][2] == 5) {
							this.drawSprite(this.images[43],
									this.pickups[index][0] - 10 - this.cameraX2,
									this.pickups[index][1] - 10 - this.cameraY2,
									0, 16, 16);
						} else {
							int frame = (this.frameCounter2 >> 2) % 4;
							if (frame == 3) {
								frame = 1;
							}

							this.drawSprite(
									this.images[26],
									this.pickups[index][0] - 10 - this.cameraX2,
									this.pickups[index][1] - 10 - this.cameraY2,
									this.pickups[index][2] + frame * 4, 20, 20);
						}
					}
				}
			}

			// Blinking pickups flicker ever faster until they stay visible
			for (int index = 0; index < blinkingPickups.length; ++index) {
				if (blinkingPickups[index][3] == 1) {
					if (blinkingPickups[index][1] + 10 >= this.cameraY2
							&& blinkingPickups[index][1] - 10 <= this.cameraY2 + 128
							&& blinkTimers[index][1] != 0L) {
						this.drawSprite(
								this.images[26],
								blinkingPickups[index][0] - 10 - this.cameraX2,
								blinkingPickups[index][1] - 10 - this.cameraY2
										+ this.blinkOffset, blinkingPickups[index][2],
								20, 20);
					}

					if (this.startTime >= blinkTimers[index][2]) {
						blinkTimers[index][0] -= 33L;
						blinkTimers[index][1] = blinkTimers[index][1] == 0L ? 1L
								: 0L;
						blinkTimers[index][2] = this.startTime
								+ blinkTimers[index][0];
					}

					if (blinkTimers[index][0] <= 0L) {
						blinkTimers[index][1] = 1L;
						blinkTimers[index][0] = 0L;
					}
				}
			}

			if (null != this.extraObjects) {
				for (int index = 0; index < this.extraObjects.length; ++index) {
					switch (this.extraObjects[index][3]) {
					case 1:
						for (int offset = 0; offset < this.extraObjects[index][2]; offset += 20) {
							this.graphics.drawImage(this.images[53],
									this.extraObjects[index][0] + offset
											- this.cameraX2,
									this.extraObjects[index][1]
											+ (this.extraObjects[index][7] >> 16)
											- this.cameraY2, 4 | 16);
						}
						break;
					case 2:
						for (int offset = 0; offset < this.extraObjects[index][2]; offset += 20) {
							this.graphics.drawImage(this.images[53],
									this.extraObjects[index][0]
											+ (this.extraObjects[index][7] >> 16)
											+ offset - this.cameraX2,
									this.extraObjects[index][1]
											- this.cameraY2, 4 | 16);
						}
						break;
					case 3:
						if (this.extraObjects[index][0] <= this.cameraX2 + 128
								&& this.extraObjects[index][0]
										+ this.extraObjects[index][2] >= this.cameraX2
								&& this.extraObjects[index][1] <= this.cameraY2 + 128
								&& this.extraObjects[index][1]
										+ this.extraObjects[index][4] >= this.cameraY2) {
							if (this.activeHazardIndex == index) {
								this.hazardPhase += 531 * this.frameDelta;
								int lift;
								if (this.hazardPhase >= 65536
										&& this.hazardPhase <= 131072) {
									lift = 10;
								} else {
									lift = 6;
								}

								for (int row = 0; row < this.extraObjects[index][4]; row += 20) {
									for (int column = 0; column < this.extraObjects[index][2]; column += 20) {
										int distance = Math
												.abs(this.attackX
														- (this.extraObjects[index][0] + column));
										if (distance == 0) {
											this.graphics
													.drawImage(
															this.images[48],
															this.extraObjects[index][0]
																	+ column
																	- this.cameraX2,
															this.extraObjects[index][1]
																	+ row
																	- this.cameraY2
																	- lift,
															4 | 16);
										} else if (distance == 20) {
											this.graphics
													.drawImage(
															this.images[48],
															this.extraObjects[index][0]
																	+ column
																	- this.cameraX2,
															this.extraObjects[index][1]
																	+ row
																	- this.cameraY2
																	- lift
																	/ 2, 4 | 16);
										} else {
											this.graphics
													.drawImage(
															this.images[48],
															this.extraObjects[index][0]
																	+ column
																	- this.cameraX2,
															this.extraObjects[index][1]
																	+ row
																	- this.cameraY2,
															4 | 16);
										}
									}
								}

								if (this.hazardPhase >= 196608) {
									this.activeHazardIndex = -1;
								}
								break;
							}

							for (int row = 0; row < this.extraObjects[index][4]; row += 20) {
								for (int column = 0; column < this.extraObjects[index][2]; column += 20) {
									this.graphics.drawImage(
											this.images[48],
											this.extraObjects[index][0] + column
													- this.cameraX2,
											this.extraObjects[index][1] + row
													- this.cameraY2, 4 | 16);
								}
							}
						}
						break;
					case 5:
						if (this.extraObjects[index][0] <= this.cameraX2 + 128
								&& this.extraObjects[index][0] + 20 >= this.cameraX2
								&& this.extraObjects[index][1] <= this.cameraY2
										+ 128
								&& this.extraObjects[index][1] + 20 >= this.cameraY2
								&& this.extraObjects[index][6] == 0) {
							this.drawSprite(
									this.images[49],
									this.extraObjects[index][0] - this.cameraX2,
									this.extraObjects[index][1] - this.cameraY2,
									0, 20, 20);
						}
						break;
					case 6:
						if (this.extraObjects[index][0] <= this.cameraX2 + 128
								&& this.extraObjects[index][0] + 20 >= this.cameraX2
								&& this.extraObjects[index][1] <= this.cameraY2
										+ 128
								&& this.extraObjects[index][1] + 20 >= this.cameraY2) {
							int frame = this.extraObjects[index][7] / 65536;
							if (frame < 3) {
								this.drawSprite(this.images[54],
										this.extraObjects[index][0]
												- this.cameraX2,
										this.extraObjects[index][1]
												- this.cameraY2, frame, 20, 20);
							}

							if (this.extraObjects[index][7] > 0
									&& this.extraObjects[index][7] < 196608) {
								this.extraObjects[index][7] += 524 * this.frameDelta;
							}
						}
						break;
					case 7:
						if (this.extraObjects[index][0] <= this.cameraX2 + 128
								&& this.extraObjects[index][0] + 20 >= this.cameraX2
								&& this.extraObjects[index][1] <= this.cameraY2
										+ 128
								&& this.extraObjects[index][1] + 20 >= this.cameraY2) {
							this.drawSprite(this.images[55],
									this.extraObjects[index][0] - this.cameraX2,
									this.extraObjects[index][1] - this.cameraY2,
									this.extraObjects[index][7], 20, 20);
						}
						break;
					default:
						break;
					}
				}
			}

			if (null != this.enemies) {
				for (int index = 0; index < this.enemies.length; ++index) {
					if ((this.enemies[index][6] & 1) != 0
							&& this.enemies[index][9] + 8 >= this.cameraY2
							&& this.enemies[index][9] - 8 <= this.cameraY2 + 128) {
						if ((this.enemies[index][6] & 8) == 0) {
							if (this.enemies[index][2] == 7) {
								if (this.enemies[index][7] > -1) {
									if (this.enemies[index][7] < 100
											&& this.enemies[index][7] > 0) {
										this.enemies[index][10] = 65536;
									} else if (this.enemies[index][7] >= 100
											&& this.enemies[index][7] < 200) {
										this.enemies[index][10] = 262144;
									} else if (this.enemies[index][7] >= 700
											&& this.enemies[index][7] < 800
											|| this.enemies[index][7] >= 900
											&& this.enemies[index][7] < 1000) {
										this.enemies[index][10] = 262144;
									} else if (this.enemies[index][7] >= 800
											&& this.enemies[index][7] < 900) {
										this.enemies[index][10] = 65536;
									} else {
										this.enemies[index][10] = 0;
									}
								} else if (this.enemies[index][14] > 0) {
									this.enemies[index][10] = 131072;
								} else {
									this.enemies[index][10] = 0;
								}

								if ((this.enemies[index][3] & 1) != 0) {
									this.drawSprite(
											this.images[40],
											this.enemies[index][8] - 8
													- this.cameraX2,
											this.enemies[index][9] - 17
													- this.cameraY2,
											this.enemies[index][10] >> 16, 16, 17);
									this.drawSprite(
											this.images[41],
											this.enemies[index][8] - 8
													- this.cameraX2,
											this.enemies[index][9] - 17
													- this.cameraY2 - 4
													- (this.enemies[index][10] >> 16 == 2 ? 3
															: 0)
													+ (this.enemies[index][14] <= 0
															&& this.enemies[index][7] <= -1 ? this.enemies[index][14]
															/ 2000 - 4 : 0),
											this.enemies[index][10] >> 16 == 2 ? 2
													: 0, 16, 16);
								} else {
									this.drawSprite(
											this.images[40],
											this.enemies[index][8] - 8
													- this.cameraX2,
											this.enemies[index][9] - 17
													- this.cameraY2,
											cycleFrame(this.enemies[index][10] >> 16) + 5,
											16, 17);
									this.drawSprite(
											this.images[41],
											this.enemies[index][8] - 8
													- this.cameraX2,
											this.enemies[index][9] - 17
													- this.cameraY2 - 4
													- (this.enemies[index][10] >> 16 == 2 ? 3
															: 0)
													+ (this.enemies[index][14] <= 0
															&& this.enemies[index][7] <= -1 ? this.enemies[index][14]
															/ 2000 - 4 : 0),
											(this.enemies[index][10] >> 16 == 2 ? 2
													: 0) + 5, 16, 16);
								}
							} else if ((this.enemies[index][3] & 1) != 0) {
								this.drawSprite(
										this.images[33 + this.enemies[index][2]],
										this.enemies[index][8] - 8
												- this.cameraX2,
										this.enemies[index][9] - 17
												- this.cameraY2,
										cycleFrame(this.enemies[index][10] >> 16),
										16, 17);
							} else {
								this.drawSprite(
										this.images[33 + this.enemies[index][2]],
										this.enemies[index][8] - 8
												- this.cameraX2,
										this.enemies[index][9] - 17
												- this.cameraY2,
										cycleFrame(this.enemies[index][10] >> 16) + 4,
										16, 17);
							}
						} else if ((this.enemies[index][3] & 1) != 0) {
							this.drawSprite(
									this.images[33 + this.enemies[index][2]],
									this.enemies[index][8] - 8
											- this.cameraX2,
									this.enemies[index][9] - 17
											- this.cameraY2, 3, 16, 17);
							if (this.enemies[index][2] == 7) {
								this.drawSprite(
										this.images[41],
										this.enemies[index][8] - 8
												- this.cameraX2
												+ (this.enemies[index][14]
														/ 1500 - 2),
										this.enemies[index][9] - 17
												- this.cameraY2
												+ (this.enemies[index][14]
														/ 1500 - 6), 4,
										16, 16);
							}
						} else {
							this.drawSprite(
									this.images[33 + this.enemies[index][2]],
									this.enemies[index][8] - 8
											- this.cameraX2,
									this.enemies[index][9] - 17
											- this.cameraY2,
									3
											+ (this.enemies[index][2] == 7 ? 5
													: 4), 16, 17);
							if (this.enemies[index][2] == 7) {
								this.drawSprite(
										this.images[41],
										this.enemies[index][8] - 8
												- this.cameraX2
												- (this.enemies[index][14]
														/ 1500 - 2),
										this.enemies[index][9] - 17
												- this.cameraY2
												+ (this.enemies[index][14]
														/ 1500 - 6), 9,
										16, 16);
							}
						}
					}
				}
			}

			if (this.energy > 0) {
				for (int index = 0; index < this.backgroundGrid.length; ++index) {
					if (this.backgroundGrid[index][2] == 1) {
						this.drawSprite(
								this.images[42],
								(this.backgroundGrid[index][0] >> 16) - 8
										- this.cameraX2,
								(this.backgroundGrid[index][1] >> 16) - 17
										- this.cameraY2,
								cycleFrame(this.backgroundGrid[index][4] >> 16),
								16, 17);
					}
				}
			}

			this.checkHazardTouch();
			int titleHazard = -1;
			if (null != this.hazards) {
				for (int index = 0; index < this.hazards.length; ++index) {
					if ((this.hazards[index][4] & 1) != 0) {
						if (this.hazards[index][0] <= this.cameraX2 + 128
								&& this.hazards[index][0]
										+ this.hazards[index][2] >= this.cameraX2
								&& this.hazards[index][1] <= this.cameraY2 + 128
								&& this.hazards[index][1] + 20 >= this.cameraY2) {
							if (this.hazards[index][2] <= 20) {
								this.drawSprite(this.images[52],
										this.hazards[index][0] - this.cameraX2,
										this.hazards[index][1] - this.cameraY2,
										3, 20, 20);
							} else {
								this.drawSprite(this.images[52],
										this.hazards[index][0] - this.cameraX2,
										this.hazards[index][1] - this.cameraY2,
										0, 20, 20);
								if (this.hazards[index][2] > 20) {
									for (int offset = 20; offset < this.hazards[index][2] - 20; offset += 20) {
										this.drawSprite(
												this.images[52],
												this.hazards[index][0] + offset
														- this.cameraX2,
												this.hazards[index][1]
														- this.cameraY2, 2,
												20, 20);
									}
								}

								this.drawSprite(this.images[52],
										this.hazards[index][0]
												+ this.hazards[index][2] - 20
												- this.cameraX2,
										this.hazards[index][1] - this.cameraY2,
										1, 20, 20);
							}
						}
					} else if ((this.hazards[index][4] & 4) != 0) {
						if (this.hazards[index][0] <= this.cameraX2 + 128
								&& this.hazards[index][0] + 20 >= this.cameraX2
								&& this.hazards[index][1] <= this.cameraY2 + 128
								&& this.hazards[index][1] + 40 >= this.cameraY2) {
							if (this.chapterSelect == 0) {
								this.heroX = (this.chapter - 1) * 6
										+ this.hazards[index][5];
								if (this.hazards[index][5] != 5
										|| this.hasKey
										&& this.hazards[index][5] == 5) {
									if (this.bestCounts[this.heroX] < GulosTale.levelData[this.heroX][5]) {
										this.drawSprite(
												this.images[68],
												this.hazards[index][0]
														- this.cameraX2,
												this.hazards[index][1]
														- this.cameraY2, 0, 26,
												40);
									} else {
										this.drawSprite(
												this.images[68],
												this.hazards[index][0]
														- this.cameraX2,
												this.hazards[index][1]
														- this.cameraY2, 1, 26,
												40);
									}
								}

								if (this.touchingHazard
										&& this.hazardType == this.hazards[index][5]
										&& this.hazardFlags == this.hazards[index][4]) {
									if (this.hazards[index][5] == 5) {
										if (this.hasKey) {
											if (this.bestCounts[this.heroX] > 0) {
												this.drawExtraMessage(
														this.hazards[index][0]
																- this.cameraX2,
														this.hazards[index][1]
																- this.cameraY2,
														TextResources.strings[27],
														TextResources.strings[28]);
											} else {
												this.drawExtraMessage(
														this.hazards[index][0]
																- this.cameraX2,
														this.hazards[index][1]
																- this.cameraY2,
														TextResources.strings[30],
														TextResources.strings[31]);
											}
										}
									} else if (this.bestCounts[this.heroX] < GulosTale.levelData[this.heroX][5]) {
										String title = null;
										String detail = null;
										if (TextResources.strings[46] != null
												&& TextResources.strings[46]
														.length() != 0) {
											title = TextResources.strings[45];
											detail = TextResources.strings[46]
													+ GulosTale.levelData[this.heroX][5];
										} else {
											title = TextResources.strings[45]
													+ GulosTale.levelData[this.heroX][5];
											detail = "";
										}

										this.drawExtraMessage(
												this.hazards[index][0]
														- this.cameraX2,
												this.hazards[index][1]
														- this.cameraY2, title,
												detail);
									} else if (this.bestCounts[this.heroX] == 20
											&& this.bossActive) {
										if (this.bestTimes[this.heroX] == -1) {
											this.drawExtraMessage(
													this.hazards[index][0]
															- this.cameraX2,
													this.hazards[index][1]
															- this.cameraY2,
													TextResources.strings[47],
													TextResources.strings[48]
															+ GulosTale.levelData[this.heroX][6]
															/ 60
															+ ":"
															+ (GulosTale.levelData[this.heroX][6]
																	- GulosTale.levelData[this.heroX][6]
																	/ 60 * 60)
																	/ 10
															+ (GulosTale.levelData[this.heroX][6]
																	- GulosTale.levelData[this.heroX][6]
																	/ 60 * 60)
																	% 10);
										} else {
											this.drawExtraMessage(
													this.hazards[index][0]
															- this.cameraX2,
													this.hazards[index][1]
															- this.cameraY2,
													TextResources.strings[47],
													TextResources.strings[49]
															+ this.bestTimes[this.heroX]
															/ 60
															+ ":"
															+ (this.bestTimes[this.heroX]
																	- this.bestTimes[this.heroX]
																	/ 60 * 60)
																	/ 10
															+ (this.bestTimes[this.heroX]
																	- this.bestTimes[this.heroX]
																	/ 60 * 60)
																	% 10);
										}
									} else {
										this.drawExtraMessage(
												this.hazards[index][0]
														- this.cameraX2,
												this.hazards[index][1]
														- this.cameraY2,
												TextResources.strings[50],
												TextResources.strings[51]
														+ this.bestCounts[this.heroX]
														+ ".");
									}
								}
							} else {
								this.drawSprite(this.images[68],
										this.hazards[index][0] - this.cameraX2,
										this.hazards[index][1] - this.cameraY2,
										0, 26, 40);
								if (this.touchingHazard
										&& this.hazardType == this.hazards[index][5]
										&& this.hazardFlags == this.hazards[index][4]) {
									if (this.chapter == 1) {
										switch (this.chapterSelect) {
										case 1:
											this.drawExtraMessage(
													this.hazards[index][0]
															- this.cameraX2,
													this.hazards[index][1]
															- this.cameraY2,
													TextResources.strings[52],
													TextResources.strings[53]);
											break;
										case 2:
											this.drawExtraMessage(
													this.hazards[index][0]
															- this.cameraX2,
													this.hazards[index][1]
															- this.cameraY2,
													TextResources.strings[54],
													TextResources.strings[55]);
											break;
										case 3:
											if (this.demoMode) {
												this.drawExtraMessage(
														this.hazards[index][0]
																- this.cameraX2,
														this.hazards[index][1]
																- this.cameraY2,
														TextResources.strings[56],
														TextResources.strings[57]);
											} else {
												this.drawExtraMessage(
														this.hazards[index][0]
																- this.cameraX2,
														this.hazards[index][1]
																- this.cameraY2,
														TextResources.strings[58],
														TextResources.strings[59]);
											}
											break;
										default:
											break;
										}
									} else {
										this.drawExtraMessage(
												this.hazards[index][0]
														- this.cameraX2,
												this.hazards[index][1]
														- this.cameraY2,
												TextResources.strings[60],
												TextResources.strings[61]);
									}
								}
							}
						}
					} else if ((this.hazards[index][4] & 8) != 0) {
						if (this.hazards[index][0] <= this.cameraX2 + 128
								&& this.hazards[index][0] + 20 >= this.cameraX2
								&& this.hazards[index][1] <= this.cameraY2 + 128
								&& this.hazards[index][1] + 40 >= this.cameraY2) {
							this.drawSprite(this.images[68],
									this.hazards[index][0] - this.cameraX2,
									this.hazards[index][1] - this.cameraY2, 2,
									26, 40);
							if (this.touchingHazard
									&& this.hazardType == this.hazards[index][5]
									&& this.hazardFlags == this.hazards[index][4]) {
								this.drawExtraMessage(
										this.hazards[index][0] - this.cameraX2,
										this.hazards[index][1] - this.cameraY2,
										TextResources.strings[62]
												+ (this.hazards[index][5] - 1)
												+ "?",
										TextResources.strings[112]);
							}
						}
					} else if ((this.hazards[index][4] & 16) != 0
							&& this.hazards[index][0] <= this.cameraX2 + 128
							&& this.hazards[index][0] + 32 >= this.cameraX2
							&& this.hazards[index][1] <= this.cameraY2 + 128
							&& this.hazards[index][1] + 32 >= this.cameraY2
							&& this.touchingHazard
							&& this.hazardType == this.hazards[index][5]
							&& this.hazardFlags == this.hazards[index][4]) {
						titleHazard = index;
					}
				}
			}

			if (titleHazard != -1) {
				this.drawTitleMessage(TextResources.strings[GulosTale.hintTextIds[this.hazardType]]);
			}

			for (int index = 0; index < 3; ++index) {
				if (actors[index][3] > 0) {
					if (actors[index][3] <= 65536
							&& this.frameCounter2 % 2 != 1) {
						if (actors[this.activeSlot][5] == -1) {
							this.graphics.drawImage(this.images[60],
									actors[index][0] - this.cameraX2,
									actors[index][1] - this.cameraY2,
									4 | 16);
						} else {
							this.graphics.drawImage(this.images[63],
									actors[index][0] - this.cameraX2,
									actors[index][1] - this.cameraY2,
									4 | 16);
						}
					} else if (actors[index][4] == 3) {
						int frame = this.enemies[actors[index][5]][2];
						if ((this.enemies[actors[index][5]][3] & 1) != 0) {
							short[] frameMap;
							frameMap = new short[] { 0, 9, 10, 11, 4, 12, 13, 8 };
							frame = frameMap[frame];
						}

						this.drawSprite(this.images[21],
								actors[index][0] - this.cameraX2,
								actors[index][1] - this.cameraY2,
								frame, 20, 20);
					} else {
						this.graphics.drawImage(this.images[56
								+ actors[index][4]],
								actors[index][0] - this.cameraX2,
								actors[index][1] - this.cameraY2,
								4 | 16);
					}
				} else if (actors[index][4] != 0) {
					if (actors[index][4] < 6) {
						if (actors[this.activeSlot][5] == -1) {
							this.graphics.drawImage(this.images[61],
									actors[index][0] - this.cameraX2
											- 6,
									actors[index][1] - this.cameraY2
											- 6, 4 | 16);
						} else {
							this.graphics.drawImage(this.images[64],
									actors[index][0] - this.cameraX2
											- 6,
									actors[index][1] - this.cameraY2
											- 6, 4 | 16);
						}

						actors[index][4] = 6;
					} else {
						if (actors[this.activeSlot][5] == -1) {
							this.graphics.drawImage(this.images[62],
									actors[index][0] - this.cameraX2
											- 6,
									actors[index][1] - this.cameraY2
											- 6, 4 | 16);
						} else {
							this.graphics.drawImage(this.images[65],
									actors[index][0] - this.cameraX2
											- 6,
									actors[index][1] - this.cameraY2
											- 6, 4 | 16);
						}

						actors[index][4] = 0;
					}
				}
			}

			if (this.orbCount > 0) {
				for (int index = 0; index < 9; ++index) {
					if (this.particles[index][5] == 1) {
						this.drawSprite(this.images[49],
								(this.particles[index][0] >> 16)
										- this.cameraX2,
								(this.particles[index][1] >> 16)
										- this.cameraY2, index % 3 + 1, 20, 20);
					}
				}
			}

			if (popup[2] > -1) {
				this.drawSprite(this.images[31], popup[0]
						- this.cameraX2, popup[1]
						- this.cameraY2, popup[2] >> 16, 24, 24);
			}

			for (int index = 0; index < 3; ++index) {
				if (effects[index][2] > 0
						&& (effects[index][2] > 2000 || this.frameCounter2 % 2 == 1)) {
					if (effects[index][4] == 0) {
						this.drawSprite(this.images[47],
								effects[index][0] - this.cameraX2,
								effects[index][1] - this.cameraY2,
								effects[index][3], 6, 10);
					} else {
						this.drawSprite(this.images[45],
								effects[index][0] - this.cameraX2,
								effects[index][1] - this.cameraY2,
								effects[index][3], 10, 16);
					}

					effects[index][3] = 1 - effects[index][3];
				}
			}

			if (this.state != 9 && this.state != 8) {
				if (this.comboCount > 0) {
					if (this.charging) {
						this.blinkOn = true;
					} else {
						this.blinkOn = !this.blinkOn;
					}
				} else {
					this.blinkOn = true;
				}

				if (this.dying) {
					if (this.facing == 1) {
						this.drawSprite(this.images[30],
								(this.playerX >> 16) - 10 - this.cameraX2 - 5,
								(this.playerY >> 16) - 21 - this.cameraY2 - 5,
								0, 31, 30);
					} else {
						this.drawSprite(this.images[30],
								(this.playerX >> 16) - 10 - this.cameraX2 - 5,
								(this.playerY >> 16) - 21 - this.cameraY2 - 5,
								1, 31, 30);
					}

					this.dying = false;
					if (this.level == 0) {
						if (this.facing == 1) {
							this.hitCounter = (this.playerX >> 16) - 10 - 3;
						} else {
							this.hitCounter = (this.playerX >> 16) - 10 + 3;
						}

						this.missCounter = (this.playerY >> 16) - 21 - 6;
						this.level = 1;
					}
				} else if (this.blinkOn) {
					if (this.facing == 1) {
						this.drawSprite(this.images[29],
								(this.playerX >> 16) - 10 - this.cameraX2,
								(this.playerY >> 16) - 21 - this.cameraY2,
								(this.animFrame >> 16) % this.phase
										+ this.animBaseIndex, 20, 21);
					} else {
						this.drawSprite(this.images[29],
								(this.playerX >> 16) - 10 - this.cameraX2,
								(this.playerY >> 16) - 21 - this.cameraY2,
								(this.animFrame >> 16) % this.phase
										+ this.animBaseIndex + 15, 20, 21);
					}

					if (this.deathPending) {
						this.deathPending = false;
						this.dying = true;
					}
				}

				if (this.charging) {
					this.drawSprite(this.images[32],
							(this.playerX >> 16) - 10 - this.cameraX2 - 6,
							(this.playerY >> 16) - 21 - this.cameraY2 - 5,
							this.counter % 4, 32, 31);
					++this.counter;
				}

				if (this.cooldown > 0 || this.attackState > 0) {
					if (this.attackStep == 0) {
						this.graphics.drawImage(this.images[58],
								(this.projX >> 16) - this.cameraX2,
								(this.projY >> 16) - this.cameraY2, 4 | 16);
					} else {
						this.drawSprite(this.images[49], (this.projX >> 16)
								- this.cameraX2, (this.projY >> 16)
								- this.cameraY2, 0, 20, 20);
					}
				} else if (this.effectStage > -1) {
					if (this.effectStage == 0) {
						this.graphics.drawImage(this.images[57],
								(this.projX >> 16) - this.cameraX2,
								(this.projY >> 16) - this.cameraY2, 4 | 16);
						this.effectStage = 1;
					} else {
						if (this.lastFacing == 1) {
							this.drawSprite(this.images[66],
									(this.projX >> 16) - this.cameraX2 - 12,
									(this.projY >> 16) - this.cameraY2 - 6,
									this.effectStage - 1, 25, 32);
						} else {
							this.drawSprite(this.images[66],
									(this.projX >> 16) - this.cameraX2 - 12,
									(this.projY >> 16) - this.cameraY2 - 6,
									this.effectStage - 1 + 3, 25, 32);
						}

						if (this.effectStage == 3) {
							this.effectStage = -1;
						} else {
							++this.effectStage;
						}
					}
				}

				if (this.level > 0) {
					this.drawSprite(this.images[25],
							this.hitCounter - this.cameraX2, this.missCounter
									- this.cameraY2, this.level - 1, 16, 16);
					++this.level;
					if (this.level > 5) {
						this.level = 0;
					}
				}
			} else {
				switch (this.animFrame >> 16) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (this.facing == 1) {
						this.drawSprite(this.images[29],
								(this.playerX >> 16) - 10 - this.cameraX2,
								(this.playerY >> 16) - 21 - this.cameraY2,
								9 + (this.animFrame >> 16), 20, 21);
					} else {
						this.drawSprite(this.images[29],
								(this.playerX >> 16) - 10 - this.cameraX2,
								(this.playerY >> 16) - 21 - this.cameraY2,
								9 + (this.animFrame >> 16) + 15, 20, 21);
					}
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					this.drawSprite(this.images[70],
							(this.playerX >> 16) - 10 - this.cameraX2 - 6,
							(this.playerY >> 16) - 21 - this.cameraY2 - 6, -4
									+ (this.animFrame >> 16), 32, 32);
					break;
				default:
					break;
				}
			}

			if (this.chapterSelect != 0 && this.chapter != 1) {
				this.graphics.drawImage(this.images[71], 53, 3, 4 | 16);
				this.cameraY3 = this.health % 10;
				this.hundredsDigit = this.health / 100;
				if (this.hundredsDigit > 10) {
					this.hundredsDigit = 10;
				}

				if (!this.timeAttack && this.health <= 30
						&& this.startTime % 500L >= 250L) {
					this.drawSprite(this.images[24], 54, 10,
							this.hundredsDigit, 7, 8);
					this.drawSprite(
							this.images[24],
							61,
							10,
							(this.health - this.hundredsDigit * 100 - this.cameraY3) / 10,
							7, 8);
					this.drawSprite(this.images[24], 68, 10, this.cameraY3, 7, 8);
					this.graphics.setFont(this.fontSmall);
					int boxWidth = this.fontSmall
							.stringWidth(TextResources.strings[32]) + 10;
					this.graphics.setColor(255);
					this.graphics.fillRect(64 - (boxWidth >> 1), 20, boxWidth, 13);
					this.graphics.setColor(16777215);
					this.graphics.drawRect(64 - (boxWidth >> 1), 20, boxWidth - 1, 12);
					this.graphics.drawString(
							TextResources.strings[32],
							66, 22, 16 | 1);
					this.graphics.setClip(0, 0, 128, 128);
					if (30 == this.health) {
						this.playSound((byte) 11, (byte) 1);
					}
				} else {
					this.drawSprite(this.images[23], 54, 10,
							this.hundredsDigit, 7, 8);
					this.drawSprite(
							this.images[23],
							61,
							10,
							(this.health - this.hundredsDigit * 100 - this.cameraY3) / 10,
							7, 8);
					this.drawSprite(this.images[23], 68, 10, this.cameraY3, 7,
							8);
				}
			}

			if (this.frameCounter > 0) {
				if (this.chapterSelect == 0) {
					int savedColor = this.graphics.getColor();
					int textWidth = this.graphics.getFont().stringWidth(
							TextResources.strings[107]);
					int boxHeight = 12;
					this.graphics.setColor(6684774);
					this.graphics.fillRoundRect((128 - textWidth >> 1) - 5, 82,
							textWidth + 10, 12, 5, 5);
					this.graphics.setColor(10027161);
					this.graphics.fillRoundRect((128 - textWidth >> 1) - 5, 80,
							textWidth + 10, 12, 5, 5);
					this.graphics.setColor(16316664);
					this.graphics.drawString(TextResources.strings[107], 64, 81,
							16 | 1);
					this.graphics.setColor(savedColor);
					this.frameCounter += this.frameDelta / 2;
				} else {
					this.animOffset += this.frameDelta * 10240;
					if (this.animOffset > 6160384) {
						this.animOffset = 6160384;
					}

					if (this.frameCounter > 2000
							|| this.frameCounter % 400 > 200) {
						String message;
						if (this.chapter == 1) {
							message = TextResources.strings[108];
						} else {
							message = TextResources.strings[106]
									+ " "
									+ this.chapterSelect % 5;
						}

						int extraWidth = this.graphics.getFont().stringWidth(message) - 72;
						if (extraWidth < 0) {
							extraWidth = 0;
						}

						extraWidth += 4;
						int savedColor = this.graphics.getColor();
						// Shadow and banner slide in from opposite sides
						this.graphics.setColor(6684774);
						this.graphics.fillRoundRect(
								124 - (this.animOffset >> 16) - (extraWidth >> 1),
								75, extraWidth + 72, 12, 5, 5);
						this.graphics.setColor(10027161);
						this.graphics.fillRoundRect(
								(this.animOffset >> 16) - 68 - (extraWidth >> 1),
								73, extraWidth + 72, 12, 5, 5);
						this.graphics.setColor(16316664);
						this.graphics.drawString(message,
								(this.animOffset >> 16) - 68 + 36, 74, 16 | 1);
						this.graphics.setColor(savedColor);
					}
				}

				this.frameCounter -= this.frameDelta;
				if (this.frameCounter < 0) {
					this.frameCounter = 0;
				}
			}

			if (this.chapterSelect != 0 && !this.timeAttack) {
				this.graphics.drawImage(this.images[27], 82, 1, 4 | 16);
				// Reaching tomatoTarget makes the counter flash for about 3000 units of frameDelta.
				// After that it switches to the third digit sheet.
				if (this.collected >= this.tomatoTarget && this.chapter != 1) {
					if (this.elapsedMillis <= 3000) {
						this.elapsedMillis += this.frameDelta;
						if (this.startTime % 500L < 250L) {
							this.drawSprite(this.images[24], 84, 4,
									this.collected / 10, 7, 8);
							this.drawSprite(this.images[24], 91, 4,
									this.collected % 10, 7, 8);
						} else {
							this.drawSprite(this.images[23], 84, 4,
									this.collected / 10, 7, 8);
							this.drawSprite(this.images[23], 91, 4,
									this.collected % 10, 7, 8);
						}
					} else {
						this.drawSprite(this.images[22], 84, 4,
								this.collected / 10, 7, 8);
						this.drawSprite(this.images[22], 91, 4,
								this.collected % 10, 7, 8);
					}
				} else {
					this.drawSprite(this.images[23], 84, 4, this.collected / 10,
							7, 8);
					this.drawSprite(this.images[23], 91, 4,
							this.collected % 10, 7, 8);
				}
			}

			this.graphics.drawImage(this.images[44], 1, 1, 4 | 16);
			this.graphics.setClip(17, 3, 1 + this.lives * 5, 11);
			this.graphics.drawImage(this.images[46], 17, 3, 4 | 16);
			this.graphics.setClip(0, 0, 128, 128);
			if (this.chapterSelect != 0 && this.chapter != 1 && this.health <= 0
					&& !this.timeAttack) {
				this.graphics.setFont(this.fontSmall);
				this.graphics.setColor(16777215);
				this.graphics.drawString(
						TextResources.strings[41],
						66, 66, 16 | 1);
			}
		} catch (Exception ex) {
			this.game.destroyApp(true);
		}

	}

    private void updateCamera() {
    	
        int pace = 500 / (frameDelta + 1);

        cameraX = (playerX >> 16) - 64;
        cameraY = (playerY >> 16) + 60 - 128;
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > mapHeight - 128) {
            cameraY = mapHeight - 128;
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > mapWidth - 128) {
            cameraX = mapWidth - 128;
        }

        if(pace == 0){
          pace = 1;
        }

        int preCamY = cameraY2;
        int postCamY = cameraY2;

        if (cameraY2 < cameraY) {
            cameraY2 += 12;
            if (cameraY2 > cameraY) {
                cameraY2 = cameraY;
            }
            postCamY = cameraY2;
        } else if (cameraY2 > cameraY) {
            cameraY2 -= 12;
            if (cameraY2 < cameraY) {
                cameraY2 = cameraY;
            }
            postCamY = cameraY2;
        }
        preCamY = (postCamY - preCamY);

        int preCamX = cameraX2;
        int postCamX = cameraX2;

        if (cameraX2 < cameraX) {
            cameraX2 += 12;
            if (cameraX2 > cameraX) {
                cameraX2 = cameraX;
            }
            postCamX = cameraX2;
        } else if (cameraX2 > cameraX) {
            cameraX2 -= 12;
            if (cameraX2 < cameraX) {
                cameraX2 = cameraX;
            }
            postCamX = cameraX2;
        }
        preCamX = (postCamX - preCamX);

        lastY = preCamY;
        lastX = preCamX;
    }

    private void tickStateTimer() {
        animFrame++;
        animFrame -= 0x10000;
        if (animFrame <= 0x10000) {
            playSound((byte) 5, (byte) 0);
            updateWalking();
        }
    }

    private void resolveChoice() {
        animFrame += 0x10000;
        if (animFrame < 0xC0000) {
            return;
        }
        if (hazardType != 0) { // if retry_selected
            if (ceilingHazard) {
                chapter = hazardType;
                loadLevel((chapter - 1) * 6);
                resetPending = true;
                return;
            }
            loadLevel((chapter - 1) * 6 + hazardType);
        } else if (chapterSelect != 0) { // if level_select
            if (chapter == 1) {
                if (demoMode) {
                    actionResult = 1;
                    menuCount = 8;
                    menuId = 0;
                    screenState = 3;
                    game.showSelectCommand();
                    resetPending = true;
                } else {
                    chapterSelect = -1;
                    chapter = 2;
                    loadLevel((chapter - 1) * 6);

                }
            } else {
                if (timeAttack) {

                    if (health < maxHealth) {
                        // Lower is better and -1 means no record yet; the record is written and
                        // saved only on improvement, with the saveGame result landing in
                        // hasSavedGame.
                        if (health < bestTimes[levelIndex] || bestTimes[levelIndex] == -1) {
                            bestTimes[levelIndex] = health;
                            hasSavedGame = game.saveGame();
                        }
                        actionResult = 1;
                    } else {
                        actionResult = 0;
                    }

                } else if (chapterSelect == 5) {
                    bestCounts[levelIndex] = 1;
                    actionResult = 1;
                    hasSavedGame = game.saveGame();
                } else if (collected < tomatoTarget) { // if not all collected
                    actionResult = 0;
                } else {
                    if (collected > bestCounts[levelIndex]) {
                        bestCounts[levelIndex] = collected;
                        hasSavedGame = game.saveGame();
                    }
                    actionResult = 1;
                }
                bounceUp = false;
                elapsedMillis = 0;
                animOffset = 0;
                menuCount = 2;
                menuId = 2;
                screenState = 6;
                resetPending = true;
                game.showSelectCommand();
            }
        }
    }

    /**
     * Drops to idle first, then dispatches on MIDP number-key codes: 0x32 ('2') jumps, 0x31/0x33
     * ('1','3') place a block, 0x34/0x36 ('4','6') walk, 0x35 ('5') acts only while attackState
     * and cooldown are both zero.
     */
    private void handleKeyState() { 
        animFrame = 0;
        state = 0;
        phase = 1;
        animBaseIndex = 5;

        if (inputKey == 0x32) {
            handleJumpState();
        } else if (inputKey == 0x33 || inputKey == 0x31) {
            advancePlatform();
        } else if (inputKey == 0x36 || inputKey == 0x34) {
            animFrame = 0;
            state = 1;
            phase = 4;
            animBaseIndex = 6;
        } else if (inputKey == 0x38) {
            beginAction();
            resetKeyState();
            
        } else if (inputKey == 0x35) {
            if (attackState == 0 && cooldown == 0) {
                beginAction();
            }
            resetKeyState();
        }
    }

    private void handleJumpState() { 

        if (state != 2) {
            animFrame = 0;
            state = 2;
            phase = 1;
            animBaseIndex = 0;
            hitTimer = 0x2600;
            speedX = 0;
            playSound((byte) 0xE, (byte) 0);
            resetKeyState();
        } else if (attackState > 0) {
            animFrame += 0x20c * frameDelta;
        }

        if (inputKey == 0x34 || (heldKeys & 4) != 0) {
            facing = 1;
            speedX = -3328;
        } else if (inputKey == 0x36 || (heldKeys & 32) != 0) {
            facing = 2;
            speedX = 3328;
        }  else if (inputKey == 0x33 || inputKey == 0x31) {
            advancePlatform();
        }  else if (inputKey == 0x35) {
            if (attackState == 0 && cooldown == 0) {
                beginAction();
            }
            resetKeyState();
        }

    }

    private void updateAirborne() {
    	
        animFrame += 0x20c * frameDelta;
        if ((animFrame >> 16) >= 4) {				
            animFrame = 0;
            phase = 1;
            animBaseIndex = 0;
        } else if (animFrame >= 0x20000) {
            // From 2.0 on, with the feet at or above the block top, speedX is set at 176 per
            // pixel of distance to the block edge: facingDir 1 with the player 10 pixels right of
            // the block's left edge gives 3840 - 1760 = 2080.
            if ((playerY >> 16) <= actors[activeSlot][1]) { 
                if (facingDir == 0) {
                    speedX = -3840 - ((((playerX >> 16) - actors[activeSlot][0]) - 20) * 176);
                } else if (facingDir == 1) {
                    speedX = 3840 - (((playerX >> 16) - actors[activeSlot][0]) * 176);
                }
            }
        } else if (holding) {
            if (facingDir == 0) {
                if ((playerX >> 16) - 5 > (actors[activeSlot][0] + 20) + 1) {
                    playerX -= 0x10000;
                }
            } else {
                if ((playerX >> 16) + 5 < actors[activeSlot][0] - 1) {
                    playerX += 0x10000;
                }
            }
        }

        if ((inputKey == 0x33 || inputKey == 0x31) && (playerY >> 16) > actors[activeSlot][1] + 20) {
            handleTurn();
            advancePlatform();
        }
    }

    private void advancePlatform() {
        // check if the current beam can be placed

        if (state != 6 && state != 3) {
            activeSlot++;
            activeSlot %= 3;

            if (inputKey == 0x31) {
                facing = 1;
                facingDir = 0;

                scoreHigh = (playerX >> 16) - 20 - 5;
                if (scoreHigh < -5) {
                    activeSlot--;
                    if (activeSlot < 0) {
                        activeSlot = 2;
                    }
                    resetKeyState();
                    return;
                }
            } else if (inputKey == 0x33) {
                facing = 2;
                facingDir = 1;

                scoreHigh = (playerX >> 16) + 5;
                if (scoreHigh > mapWidth - 20 + 5) {
                    activeSlot--;
                    if (activeSlot < 0) {
                        activeSlot = 2;
                    }
                    resetKeyState();
                    return;
                }
            } else {
                facingDir = 2;

                         scoreHigh = (playerX >> 16) - 5;
            }

            scoreLow = (playerY >> 16) - (playerY >> 16) % 20 - 20;
            if ((playerY >> 16) - scoreLow > 20) {
                scoreLow += 20;
            }
            if (scoreHigh % 20 > 10) {
                scoreHigh = scoreHigh - scoreHigh % 20 + 20;
            } else {
                scoreHigh -= scoreHigh % 20;
            }
                   
            if (isBlocked(scoreHigh, scoreLow) || isBlocked(scoreHigh + (facing == 1 ? 20 : -20), scoreLow)) {
                activeSlot--;
                if (activeSlot < 0) {
                    activeSlot = 2;
                }

                resetKeyState();
                return;
            }
                   
            actors[activeSlot][0] = scoreHigh;
            actors[activeSlot][1] = scoreLow;
            actors[activeSlot][3] = 229376;
            actors[activeSlot][5] = -1;

            boolean processed = false;
            if (null != enemies) {
                for (int i2 = 0; i2 < enemies.length; ++i2) {
                    if (!processed) {
                        if ((enemies[i2][6] & 1) != 0 && (enemies[i2][6] & 8) == 0) {
                            int dY = Math.abs((actors[activeSlot][1] + 10) - (enemies[i2][9] - 8));
                            if (Math.abs((actors[activeSlot][0] + 10) - enemies[i2][8]) <= 10 && dY <= 10) {
                                actors[activeSlot][3] = 114688;
                                actors[activeSlot][1] = enemies[i2][9] - 20;
                                actors[activeSlot][0] = enemies[i2][8] - 10;

                                actors[activeSlot][5] = i2;
                                enemies[i2][6] |= 4;

                                processed = true;
                                if (enemies[i2][2] == 5) {
                                    backgroundGrid[enemies[i2][11]][2] = 0;
                                }
                            }
                        }
                    }
                }
            }
            playSound((byte) 1, (byte) 0);
            animFrame = 0;
            state = 6;
            phase = 2;
            animBaseIndex = 10;
            speedX = 0;
            hitTimer = 0;
            
        }
        resetKeyState();

        if (actors[activeSlot][3] > 54 << 12) {
            animFrame = 0;
            actors[activeSlot][4] = 0;
        } else if (actors[activeSlot][3] > 52 << 12) {
            animFrame = 65536;
            actors[activeSlot][4] = 1;
        } else {
            if (actors[activeSlot][5] == -1) {
                actors[activeSlot][4] = 2;
            } else {
                actors[activeSlot][4] = 3;
            }
            if(fadeLevel == 1) {
              handleKeyState() ;
              fadeLevel = 0 ; 

              return;
            }

            hitTimer = 9175 + (((playerY >> 16) - actors[activeSlot][1] - 20) * 192);
            initialized = 0;

            animFrame = 0;
            state = 3;
            holding = true;
            allowLanding = true;
            phase = 4;
            animBaseIndex = 1;
        }
    }

    /**
     * speedX moves 16*frameDelta per call in the held direction; idle resumes only when it is
     * exactly zero.
     */
    private void updateWalking() {
        if (state != 1) {
            animFrame = 0;
            state = 1;
            phase = 4;
            animBaseIndex = 6;
        }

        animFrame += 0x20c * frameDelta;
        

        if (inputKey == 0x32) {
            handleJumpState();
        } else if (inputKey == 0x33 || inputKey == 0x31) {
            advancePlatform();
        } else {
            if (inputKey == 0x34) {
                facing = 1;
                speedX -= 16 * frameDelta;
                if (keyConsumed) {
                    resetKeyState();
                }
            } else if (inputKey == 0x36) {
                facing = 2;
                speedX += 16 * frameDelta;
                if (keyConsumed) {
                    resetKeyState();
                }
            }  
            if (speedX == 0) {
                handleKeyState();
            }
        }
    }

    private void handleTurn() {
        if (state != 4) {
            animFrame = 0;
            state = 4;
            phase = 1;
            animBaseIndex = 0;
        } else if (attackState > 0) {
            animFrame += 0x20c * frameDelta;
        }

        if (inputKey == 0x33 || inputKey == 0x31) {
            advancePlatform();
        } else if (inputKey == 0x34) { 
            facing = 1;
            speedX = -3328;

        } else if (inputKey == 0x36) {
            facing = 2;
            speedX = 3328;

        }
    }

    private void enterHitState() {
        if (state != 7) {
            if (state == 6) {
                actors[activeSlot][4] = 2;
            }
            animFrame = 0;
            state = 7;
            phase = 1;
            animBaseIndex = 12;
            hitTimer = 0x2200;
            if (facing == 1) {
                speedX = 0;
            } else {
                speedX = 0;
            }
            playSound((byte) 9, (byte) 0);
        }
        if (hitTimer < 0) {
            handleTurn();
        }
    }
    
    private void spawnParticles(int particleX, int particleY) {
        particleBias = 0;
        int p = 0;
        for (p = 0; p < 3; p++) {
            particles[introPhase + p][0] = particleX;
            particles[introPhase + p][1] = particleY;
            particles[introPhase + p][3] = ((frameCounter2 * (particleX + (particleY / (p + 1))) % 7) + 4) * 0x44c;
            if (particleBias > 1) {
                particles[introPhase + p][4] = 2;
            } else if (particleBias < -1) {
                particles[introPhase + p][4] = 1;
            } else if ((frameCounter2 * (particleX + (particleY / (p + 1))) % 10) < 5) {
                particles[introPhase + p][4] = 1;
                particleBias++;
            } else {
                particles[introPhase + p][4] = 2;
                particleBias--;
            }
            particles[introPhase + p][5] = 1;
            orbCount++;
        }
        introPhase += p;
        if (introPhase >= 9) {
            introPhase = 0;
        }
    }

    private void updateEntities() {
		boolean carried = false;
		int carryOffset = 0;
        
        // handle enemy/collectible processing
        boolean hit;

        // move the popup
        if (popup[2] > -1) {
            popup[2] += 0x20c * frameDelta;
            if ((popup[2] >> 16) > 3) {
                popup[2] = -1;
            }
        }

        // move effects
        for (int ie = 0; ie < 3; ie++) {
            if (effects[ie][2] > 0) {
                effects[ie][2] -= frameDelta;
            }
        }

        // check particles
        if (orbCount > 0) {
            for (int i = 0; i < 9; i++) {
                if (particles[i][5] == 1) {
                    particles[i][3] -= (0x1a * frameDelta);
                    particles[i][1] -= particles[i][3] * frameDelta;

                    if (particles[i][4] == 1) {
                        particles[i][0] -= 0x51E * frameDelta * 2;
                    } else {
                        particles[i][0] += 0x51E * frameDelta * 2;
                    }

                    if ((particles[i][1] >> 16) > cameraY2 + 128) {
                        particles[i][5] = 0;
                        orbCount--;
                    }
                }
            }
        }

        // check projectiles
        if (cooldown > 0) {
            dashTimer -= 0x11 * frameDelta;
            projY -= dashTimer * frameDelta;
            if (lastFacing == 2) {
                projX += 0x51E * frameDelta * 6;

                if ((projX >> 16) > cameraX2 + 128 + 20) {
                    cooldown = 0;
                }
            } else {
                projX -= 0x51E * frameDelta * 6;
                if ((projX >> 16) < cameraX2 - 20) {
                    cooldown = 0;
                }
            }

            hit = false;
            if (null != enemies) {
                for (int i2 = 0; i2 < enemies.length; ++i2) {
                    if (!hit) {
                        if ((enemies[i2][6] & 1) != 0 && (enemies[i2][6] & 4) == 0 && (enemies[i2][6] & 8) == 0) {
                            if (game.rectanglesOverlap(projX >> 16, projY >> 16, 20, 20, enemies[i2][8] - 8, enemies[i2][9] - 17, 16, 17)) {
                                if (enemies[i2][2] == 5) {
                                    backgroundGrid[enemies[i2][11]][2] = 0;
                                }	
                                playSound((byte) 2, (byte) 0);
                                handleItemHit(i2);
                                enemies[i2][6] |= 8;
                                enemies[i2][14] = 0x1A00;
                                popup[0] = (enemies[i2][8] - 8) - 4;
                                popup[1] = (enemies[i2][9] - 17) - 4;
                                popup[2] = 0;
                                if (attackStep == 0) {
                                    effectStage = 0;
                                } else {
                                    spawnParticles(projX, projY);
                                }

                                cooldown = 0;
                                hit = true;
                            }
                        }
                    }
                }
            }
            // kill projectiles upon collisions with objects
            if (cooldown > 0) {
                if (null != extraObjects) {
                    for (int i2 = 0; i2 < extraObjects.length; ++i2) {
                        if (extraObjects[i2][3] == 5 && extraObjects[i2][6] == 0 && (extraObjects[i2][8] & (1 << activePlayer)) != 0) {
                            if (game.rectanglesOverlap(projX >> 16, projY >> 16, 20, 20, extraObjects[i2][0], extraObjects[i2][1], 20, 20)) {

                                extraObjects[i2][6] = 1;
                                spawnParticles(extraObjects[i2][0] << 16, extraObjects[i2][1] << 16);

                                if (extraObjects[i2][0] - (projX >> 16) < 0) {
                                    popup[0] = (projX >> 16) - 6;
                                    popup[1] = projY >> 16;
                                } else {
                                    popup[0] = extraObjects[i2][0] - 6;
                                    popup[1] = extraObjects[i2][1];
                                }

                                popup[2] = 0;
                                if (attackStep == 0) {
                                    effectStage = 0;
                                } else {
                                    spawnParticles(projX, projY);
                                }

                                cooldown = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // move beam shots

        for (int i = 0; i < 3; ++i) {
            if (actors[i][3] > 0) {
                actors[i][3] -= 0x41 * frameDelta;
                if (actors[i][3] <= 0) {
                    if (actors[i][5] != -1) {
                        handleItemHit(actors[i][5]);
                        enemies[actors[i][5]][6] &= ~1;
                        actors[i][5] = -1;
                    }
                }
            }
        }

        if (null != extraObjects) {
            for (int i2 = 0; i2 < extraObjects.length; ++i2) {

                boolean carrying = false;

                switch (extraObjects[i2][3]) {
                    case 1:
                        if (((playerY >> 16) == extraObjects[i2][1] + (extraObjects[i2][7] >> 16))
                                && ((playerX >> 16) + 5 >= extraObjects[i2][0])
                                && ((playerX >> 16) - 5 <= extraObjects[i2][0] + extraObjects[i2][2])) {
                            carrying = true;
                        }
                        break;
                    case 2:
                        if (((playerY >> 16) == extraObjects[i2][1])
                                && ((playerX >> 16) + 5 >= extraObjects[i2][0] + (extraObjects[i2][7] >> 16))
                                && ((playerX >> 16) - 5 <= extraObjects[i2][0] + (extraObjects[i2][7] >> 16) + extraObjects[i2][2])) {
                            carrying = true;
                            carryOffset = (playerX >> 16) - (extraObjects[i2][0] + (extraObjects[i2][7] >> 16));
                        }
                        break;
                }

                if (extraObjects[i2][4] > 0) {
                    extraObjects[i2][7] += (extraObjects[i2][6] * frameDelta);
                    if (extraObjects[i2][7] >= (extraObjects[i2][4] << 16)) {
                        extraObjects[i2][7] = extraObjects[i2][4] << 16;
                        extraObjects[i2][6] *= -1;
                    } else if (extraObjects[i2][7] <= 0) {
                        extraObjects[i2][7] = 0;
                        extraObjects[i2][6] *= -1;
                    }
                } else {
                    extraObjects[i2][7] += (extraObjects[i2][6] * frameDelta);
                    if (extraObjects[i2][7] <= (extraObjects[i2][4] << 16)) {
                        extraObjects[i2][7] = extraObjects[i2][4] << 16;
                        extraObjects[i2][6] *= -1;
                    } else if (extraObjects[i2][7] >= 0) {
                        extraObjects[i2][7] = 0;
                        extraObjects[i2][6] *= -1;
                    }
                }
                if (carrying) {
                    switch (extraObjects[i2][3]) {
                        case 1:
                            playerY = ((extraObjects[i2][1] << 16) + extraObjects[i2][7]);
                            break;
                        case 2:
                            playerX = ((extraObjects[i2][0] + (extraObjects[i2][7] >> 16)) + carryOffset) << 16;
                            break;
                    }
                    carried = false;
                }
            }
        }
    }  // void updateEntities() 

    // update the visual effect for a hit enemy or item
    private void handleItemHit(int itemIdx) {
        if (!timeAttack && enemies[itemIdx][16] == 1) {
            showItemPopup(itemIdx);
        } else if (lives < frameDelta % 7) {
            ++effectIndex;
            effectIndex %= 3;
            if ((int) ((frameDelta % 8) - 3) - lives > 0) {
                effects[effectIndex][4] = 1;

                effects[effectIndex][0] = (enemies[itemIdx][8]) - 7;
                effects[effectIndex][1] = (enemies[itemIdx][9]) - 17;
            } else {
                effects[effectIndex][4] = 0;

                effects[effectIndex][0] = (enemies[itemIdx][8]) - 4;
                effects[effectIndex][1] = ((enemies[itemIdx][9]) - 17) + 3;
            }
            effects[effectIndex][2] = 0x2EE0;
            effects[effectIndex][3] = 0;
        }
    }

    private void showItemPopup(int itemIdx) {
        blinkingPickups[itemIdx][3] = 1;
        blinkingPickups[itemIdx][2] = itemIdx % 4;
        blinkingPickups[itemIdx][0] = (enemies[itemIdx][8]) + 1;
        blinkingPickups[itemIdx][1] = ((enemies[itemIdx][9]) - 17) + 6;
        blinkTimers[itemIdx][0] = 300L;
        blinkTimers[itemIdx][1] = 1L;
        blinkTimers[itemIdx][2] = startTime + 300L;

        playSound((byte) 7, (byte) 0);
    }

    private int findPlatformBelow(int enemyIdx) {
        int stx;
        int retVal = -1;
        if (enemies[enemyIdx][3] == 2) {
            stx = 8;
        } else {
            stx = -8;
        }
        for (int cnt = 0; cnt < 3; ++cnt) {
            if (actors[cnt][3] > 0 && actors[cnt][5] == -1) {
                if ((enemies[enemyIdx][12] >> 16) + stx >= actors[cnt][0] && (enemies[enemyIdx][12] >> 16) + stx <= actors[cnt][0] + 20) {
                    if (enemies[enemyIdx][13] >> 16 > actors[cnt][1] && enemies[enemyIdx][13] >> 16 <= actors[cnt][1] + 20) {

                        retVal = cnt;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    private int findOverlappingPlatform(int enemyIdx, int extry) {
        int retVal = -1;
        scoreHigh = (enemies[enemyIdx][12] >> 16) - 8;
        scoreLow = (enemies[enemyIdx][13] >> 16) - 17;

        for (int cnt = 0; cnt < 3; ++cnt) {
            if (actors[cnt][3] > 0 && actors[cnt][5] == -1) {
                if (scoreHigh - extry * 2 + 16 >= actors[cnt][0] && scoreHigh + extry <= actors[cnt][0] + 20) {
                    if (scoreLow - extry * 2 + 17 >= actors[cnt][1] && scoreLow + extry <= actors[cnt][1] + 20) {

                        retVal = cnt;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    private int findPlatformAhead(int enemyIdx) {
        int stx;
        int retVal = -1;
        for (int cnt = 0; cnt < 3; ++cnt) {
            if (actors[cnt][3] > 0) {

                if (backgroundGrid[enemyIdx][3] == 2) {
                    stx = 8;
                } else {
                    stx = -8;
                }

                if ((backgroundGrid[enemyIdx][0] >> 16) + stx >= actors[cnt][0] && (backgroundGrid[enemyIdx][0] >> 16) + stx <= actors[cnt][0] + 20) {
                    if (backgroundGrid[enemyIdx][1] >> 16 > actors[cnt][1] && backgroundGrid[enemyIdx][1] >> 16 <= actors[cnt][1] + 20) {

                        retVal = cnt;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    private void updateEnemy(int i) {
            int anchorX = 0;
            int anchorY = 0;
            int anchorWidth = 0;
            int anchorHeight = 0;
            // Indices of 1024 and above refer to extraObjects, lower ones to platforms.
            if (enemies[i][11] != -1) {
                if (enemies[i][11] < 1024) {
                    anchorX = platforms[enemies[i][11]][0];
                    anchorY = platforms[enemies[i][11]][1];
                    anchorWidth = platforms[enemies[i][11]][2];
                    anchorHeight = 20;
                } else {
                    anchorX = extraObjects[enemies[i][11] - 1024][0];
                    anchorY = extraObjects[enemies[i][11] - 1024][1];
                    anchorWidth = extraObjects[enemies[i][11] - 1024][2];
                    anchorHeight = extraObjects[enemies[i][11] - 1024][4];
                }
            }
            switch (enemies[i][2]) {
                case 0:
                case 7:
                    if (enemies[i][7] > -1) {
                        if (enemies[i][7] > 1000) {
                            enemies[i][7] = -1;
                            enemies[i][14] = 14000;
                        } else {
                            enemies[i][7] += frameDelta;
                        }
                    } else {
                        enemies[i][14] -= 26 * frameDelta;
                        enemies[i][13] -= enemies[i][14] * frameDelta;
                        enemies[i][10] += 524 * frameDelta;
                        if (enemies[i][13] >= enemies[i][15] << 16) {
                            enemies[i][13] = enemies[i][15] << 16;
                            enemies[i][7] = 0;
                        }
                        int hitActor = findOverlappingPlatform(i, 4);
                        if (hitActor != -1) {
                            enemies[i][6] &= ~1;
                            actors[hitActor][4] = 3;
                            actors[hitActor][3] = 114688;
                            actors[hitActor][5] = i;
                        }
                    }
                break;
                case 1:
                case 2:
                case 6:
                    if (enemies[i][11] != -1) {
                        enemies[i][10] += 524 * frameDelta;
                        if (enemies[i][3] == 2) {
                            enemies[i][12] += 1310 * frameDelta;
                            int blocker = findPlatformBelow(i);
                            if (blocker != -1) {
                                enemies[i][12] = -8 + actors[blocker][0] << 16;
                                enemies[i][3] = 1;
                            } else if (enemies[i][12] >> 16 >= enemies[i][5] - 8) {
                                enemies[i][12] = enemies[i][5] - 8 << 16;
                                enemies[i][3] = 1;
                            }
                        } else {
                            enemies[i][12] -= 1310 * frameDelta;
                            int blocker = findPlatformBelow(i);
                            if (blocker != -1) {
                                enemies[i][12] = 8 + (actors[blocker][0] + 20) << 16;
                                enemies[i][3] = 2;
                            } else if (enemies[i][12] >> 16 <= enemies[i][4] + 8) {
                                enemies[i][12] = enemies[i][4] + 8 << 16;
                                enemies[i][3] = 2;
                            }
                        }
                    }
                break;
                case 3:
                    enemies[i][10] += 524 * frameDelta;
                    if (enemies[i][3] == 2) {
                        enemies[i][12] += 2620 * frameDelta;
                        int blocker = findPlatformBelow(i);
                        if (blocker != -1) {
                            enemies[i][12] = -8 + actors[blocker][0] << 16;
                            enemies[i][3] = 1;
                        } else if (enemies[i][12] >> 16 >= enemies[i][5] - 8) {
                            enemies[i][12] = enemies[i][5] - 8 << 16;
                            enemies[i][3] = 1;
                        }
                    } else {
                        enemies[i][12] -= 2620 * frameDelta;
                        int blocker = findPlatformBelow(i);
                        if (blocker != -1) {
                            enemies[i][12] = 8 + (actors[blocker][0] + 20) << 16;
                            enemies[i][3] = 2;
                        } else if (enemies[i][12] >> 16 <= enemies[i][4] + 8) {
                            enemies[i][12] = enemies[i][4] + 8 << 16;
                            enemies[i][3] = 2;
                        }
                    }
                break;
                case 4:
                    // Crawls around the edges of its anchor object.
                    if (enemies[i][11] != -1) {
                        enemies[i][10] += 524 * frameDelta;
                        int hitActor = findOverlappingPlatform(i, 3);
                        if (hitActor != -1) {
                            enemies[i][6] &= ~1;
                            actors[hitActor][4] = 3;
                            actors[hitActor][3] = 114688;
                            actors[hitActor][5] = i;
                        }
                        if (enemies[i][3] == 2) {
                            enemies[i][12] += 1310 * frameDelta;
                            if (enemies[i][12] >> 16 >= anchorX + anchorWidth + 8) {
                                enemies[i][12] = anchorX + anchorWidth + 8 << 16;
                                if (enemies[i][9] == anchorY) {
                                    enemies[i][3] = 4;
                                } else {
                                    enemies[i][3] = 8;
                                }
                            }
                        } else if (enemies[i][3] == 1) {
                            enemies[i][12] -= 1310 * frameDelta;
                            if (enemies[i][12] >> 16 <= anchorX - 8) {
                                enemies[i][12] = anchorX - 8 << 16;
                                if (enemies[i][9] == anchorY) {
                                    enemies[i][3] = 4;
                                } else {
                                    enemies[i][3] = 8;
                                }
                            }
                        } else if (enemies[i][3] == 4) {
                            enemies[i][13] += 1310 * frameDelta;
                            if (enemies[i][13] >> 16 >= anchorY + anchorHeight + 17) {
                                enemies[i][13] = anchorY + anchorHeight + 17 << 16;
                                if (enemies[i][8] > anchorX) {
                                    enemies[i][3] = 1;
                                } else {
                                    enemies[i][3] = 2;
                                }
                            }
                        } else {
                            enemies[i][13] -= 1310 * frameDelta;
                            if (enemies[i][13] >> 16 <= anchorY) {
                                enemies[i][13] = anchorY << 16;
                                if (enemies[i][8] > anchorX) {
                                    enemies[i][3] = 1;
                                } else {
                                    enemies[i][3] = 2;
                                }
                            }
                        }
                    }
                break;
                case 5:
                    // Shooter: moves its projectile while it is active, else fires when the player is in line.
                    if (backgroundGrid[enemies[i][11]][2] == 1) {
                        if (enemies[i][10] != 0) {
                            if (enemies[i][10] >= 196608) {
                                enemies[i][10] = 0;
                            } else if (enemies[i][10] >= 131072) {
                                enemies[i][10] += 131 * frameDelta;
                            } else {
                                enemies[i][10] += 524 * frameDelta;
                            }
                        }
                        backgroundGrid[enemies[i][11]][4] += 524 * frameDelta;
                        if (enemies[i][3] == 2) {
                            backgroundGrid[enemies[i][11]][0] += 1310 * frameDelta;
                            if ((backgroundGrid[enemies[i][11]][0] >> 16) > cameraX2 + 128 + 16) {
                                backgroundGrid[enemies[i][11]][2] = 0;
                            }
                        } else {
                            backgroundGrid[enemies[i][11]][0] -= 1310 * frameDelta;
                            if ((backgroundGrid[enemies[i][11]][0] >> 16) < cameraX2 - 16) {
                                backgroundGrid[enemies[i][11]][2] = 0;
                            }
                        }
                        if (backgroundGrid[enemies[i][11]][2] == 1 && findPlatformAhead(enemies[i][11]) != -1) {
                            backgroundGrid[enemies[i][11]][2] = 0;
                            enemies[i][10] = 0;
                        }
                    } else if (Math.abs(enemies[i][9] - (playerY >> 16)) < 17 && enemies[i][0] <= cameraX2 + 128 && enemies[i][0] + 16 >= cameraX2 && enemies[i][1] <= cameraY2 + 128 && enemies[i][1] + 17 >= cameraY2 && ((enemies[i][3] == 1 && (playerX >> 16) < enemies[i][8]) || (enemies[i][3] == 2 && (playerX >> 16) > enemies[i][8]))) {
                        enemies[i][10] = 65536;
                        backgroundGrid[enemies[i][11]][1] = enemies[i][9] << 16;
                        backgroundGrid[enemies[i][11]][2] = 1;
                        backgroundGrid[enemies[i][11]][3] = enemies[i][3];
                        backgroundGrid[enemies[i][11]][4] = 0;
                        if (enemies[i][3] == 2) {
                            backgroundGrid[enemies[i][11]][0] = enemies[i][8] + 8 << 16;
                        } else {
                            backgroundGrid[enemies[i][11]][0] = enemies[i][8] - 8 << 16;
                        }
                    }
                break;
            }
            enemies[i][8] = enemies[i][12] >> 16;
            enemies[i][9] = enemies[i][13] >> 16;
    }

    private void updateEnemies() {
        if (null != enemies)
        {
            for (int i2 = 0; i2 < enemies.length; i2++) {
                if ((enemies[i2][6] & 8) != 0) {
                    // Knocked out: falls off the screen.
                    enemies[i2][14] -= 26 * frameDelta;
                    enemies[i2][13] -= enemies[i2][14] * frameDelta;
                    if (enemies[i2][3] == 1) {
                        enemies[i2][12] -= 1310 * frameDelta;
                    } else {
                        enemies[i2][12] += 1310 * frameDelta;
                    }
                    enemies[i2][8] = enemies[i2][12] >> 16;
                    enemies[i2][9] = enemies[i2][13] >> 16;
                    if (enemies[i2][9] > cameraY2 + 128) {
                        enemies[i2][6] &= ~1;
                    }
                } else if ((enemies[i2][6] & 1) != 0 && (enemies[i2][6] & 4) == 0 && Math.abs(enemies[i2][1] - (cameraY2 + 64)) <= 128) {
                    updateEnemy(i2);
                }
            }
            return;
        }
    }

    private void updatePlayer() {
        switch (state) {
            case 0:
                handleKeyState();
                break;
            case 1:
                updateWalking();
                break;
            case 2:
                handleJumpState();
                break;
            case 3:
                updateAirborne();
                break;
            case 4:
                handleTurn();
                break;
            case 6:
                advancePlatform();
                return;
            case 7:
                enterHitState();
                break;
            case 8:
                tickStateTimer();
                break;
            case 9:
                resolveChoice();
                break;
        }
        if (comboCount > 0) {
            comboCount -= frameDelta;
        }
        if (charging && comboCount <= 0) {
            charging = false;
        }
        if (speedX != 0) {
            // speedX acts as horizontal speed in 16.16 pixels per frameDelta unit. It decays
            // by 11 per unit, times 0.875 (57344/65536) in states 2, 3 and 4. For example,
            // frameDelta 40 gives 440 on the ground and 385 in the air.
            int i = 11 * frameDelta;
            if (state == 2 || state == 3 || state == 4) {
                i = (int) (i * 57344L >> 16);
            }
            if (facing == 1) {
                speedX += i;
                if (speedX > 0) {
                    speedX = 0;
                }
                if (speedX < -6553) {
                    speedX = -6553;
                }
            } else {
                speedX -= i;
                if (speedX < 0) {
                    speedX = 0;
                }
                if (speedX > 6553) {
                    speedX = 6553;
                }
            }
        }
        if (initialized == 1) {
            if (state == 4 || state == 2 || state == 3 || state == 7) {
                if (state == 2) {
                    hitTimer -= (26 * frameDelta) / 2;
                } else {
                    hitTimer -= 26 * frameDelta;
                }
                if (hitTimer > 13107) {
                    hitTimer = 13107;
                } else if (hitTimer < -6553) {
                    hitTimer = -6553;
                }
            } else {
                hitTimer = 0;
            }
        } else {
            initialized = 1;
        }
        prevX = playerX;
        prevY = playerY;
        playerX += speedX * frameDelta;
        playerY -= hitTimer * frameDelta;
        if (0 == speedX && 0 == hitTimer && actors[activeSlot][1] > 0 && actors[activeSlot][0] > 0) {
            if (playerX >> 16 > actors[activeSlot][0] + 4 && playerX >> 16 < actors[activeSlot][0] + 14 && actors[activeSlot][1] == playerY >> 16) {
                playerX = (actors[activeSlot][0] + 9) << 16;
            }
        }
        // Limit the movement of one frame to 20 pixels in each direction.
        if ((playerX - prevX) >> 16 > 20) {
            playerX = prevX + 1310720;
        }
        if ((playerX - prevX) >> 16 < -20) {
            playerX = prevX - 1310720;
        }
        if ((playerY - prevY) >> 16 > 20) {
            playerY = prevY + 1310720;
        }
        if ((playerY - prevY) >> 16 < -20) {
            playerY = prevY - 1310720;
        }
        if (playerX >> 16 < 5) {
            playerX = 327680;
        } else if (playerX >> 16 > mapWidth - 5) {
            playerX = (mapWidth - 5) << 16;
        }
        if (playerY >> 16 < 17) {
            prevY = playerY;
            playerY = 1114112;
            hitTimer = 0;
        } else if (playerY >> 16 > mapHeight + 17) {
            lives = 0;
        }
        // Switch to the neighbouring block once the player leaves the bounds of the current one.
        if ((playerX >> 16) < blocks[activePlayer][4] * 10) {
            activePlayer = blocks[activePlayer][3];
        } else if ((playerX >> 16) >= blocks[activePlayer][5] * 10) {
            activePlayer = blocks[activePlayer][1];
        }
        if ((playerY >> 16) < blocks[activePlayer][6] * 10) {
            activePlayer = blocks[activePlayer][0];
        } else if ((playerY >> 16) >= blocks[activePlayer][7] * 10) {
            activePlayer = blocks[activePlayer][2];
        }
        if (playerX < 524288) {
            playerX = 524288;
        }
    }
    
    private void updateHitbox() {
        // While an attack runs, the hitbox sits 10 pixels left of and 38 above the player. For
        // animation 13, the integer part of animFrame picks offsets from speedsA and speedsB,
        // mirrored for facing 1. Past frame phase, it switches to animation 0 (phase 1) in states
        // 3 and 4, else to animation 6 (phase 4).
        if (attackState > 0) {
            projX = playerX - 655360;
            projY = playerY - 2490368;
            if (animBaseIndex == 13) {
                attackFrame = animFrame >> 16;
                if (attackFrame <= phase) {
                    if (facing == 1) {
                        projX -= speedsA[attackFrame] << 16;
                    } else {
                        projX += speedsA[attackFrame] << 16;
                    }
                    projY += speedsB[attackFrame] << 16;
                } else if (state == 4 || state == 3) {
                    animFrame = 0;
                    phase = 1;
                    animBaseIndex = 0;
                } else {
                    animFrame = 0;
                    phase = 4;
                    animBaseIndex = 6;
                }
            }
        }
    }
    
    /**
     * Starts an attack with the actor in standingActor, where -1 means none. It refuses while
     * attackState or cooldown is at least 1, or while the actor's field 5 is set.
     */
    void beginAction() {
        if (standingActor == -1) {
            return;
        }
        if (attackState >= 1 || cooldown >= 1 || actors[standingActor][5] != -1) {
            return;
        }
        actors[standingActor][3] = 0;
        actors[standingActor][4] = 0;
        attackState = 1;
        attackStep = 0;
        busy = actors[standingActor][5] != -1;
        if (busy) {
            handleItemHit(actors[standingActor][5]);
            actors[standingActor][5] = -1;
        }
        animFrame = 0;
        phase = 2;
        animBaseIndex = 13;
        projX = playerX + 327680;
        projY = playerY - 1310720;
        playSound((byte) 8, (byte) 0);
    }

    private int checkCollisions() {
        int result = 0;
        int spare = 0;
        int hitIndex = -1;
        for(int idx = 0; idx < 3; idx++) {
            if (actors[idx][3] > 0) {
                switch (hitTest(actors[idx][0], actors[idx][1], 20, 20, false) - 32) {
                    case 1: case 2: case 10: case 18:
                        prevY = playerY;
                        playerY = actors[idx][1] << 16;
                        if(state == 2 || state == 3 || state == 4) {
                            handleKeyState();
                            // Landing on an actor records it in standingActor, which beginAction
                            // uses.
                            standingActor = idx;
                        }
                        result = 1;
                        break;
                    case 4: case 12: case 20:
                        if (holding && state == 3) continue;
                        prevY = playerY;
                        playerY = actors[idx][1] + 20 + 17 + 1 << 16;
                        hitTimer = 0;
                        break;
                    case 8:
                        if ((holding && state == 3) || Math.abs(actors[idx][1] + 20 - (playerY >> 16)) > 10) continue;
                        if (attackState >= 1 || cooldown >= 1 || actors[activeSlot][5] != -1) continue;
                        actors[idx][3] = 0;
                        actors[idx][4] = 0;
                        attackState = 1;
                        attackStep = 0;
                        animFrame = 0;
                        phase = 2;
                        animBaseIndex = 13;
                        projX = playerX + 327680;
                        projY = playerY - 1310720;
                        playSound((byte) 8, (byte) 0);
                        break;
                    case 16:
                        if ((holding && state == 3) || Math.abs(actors[idx][1] + 20 - (playerY >> 16)) > 10) continue;
                        if (attackState >= 1 || cooldown >= 1 || actors[activeSlot][5] != -1) continue;
                        actors[idx][3] = 0;
                        actors[idx][4] = 0;
                        attackState = 1;
                        attackStep = 0;
                        animFrame = 0;
                        phase = 2;
                        animBaseIndex = 13;
                        projX = playerX - 1638400;
                        projY = playerY - 1310720;
                        playSound((byte) 8, (byte) 0);
                        break;
                }
            }
        }
        actionCount = 0;
        bulletCount = 0;
        if (null != platforms)
        {
            for (int idx = 0; idx < platforms.length; idx++) {
                if ((platforms[idx][3] & 1 << activePlayer) != 0)
                {
                    hitType = hitTest(platforms[idx][0], platforms[idx][1], platforms[idx][2], 20, false);
                    if (hitType != -1 && hitType != 32)
                    {
                        hitType = (byte) (hitType - 32);
                        actionQueue[actionCount][1] = idx;
                        actionQueue[actionCount][0] = hitType;
                        if (hitType == 8 || hitType == 16) {
                            bulletCount = actionCount;
                        }
                        actionCount++;
                    }
                }
            }
        }
        if (holding && state == 3) {
            actionCount = 0;
        }
        // Resolve the collected hits, starting with the side hit if there is one.
        int idx = actionCount == 0 ? -1 : bulletCount;
        while (idx > -1)
        {
            firing = true;
            levelNumber = actionQueue[idx][1];
            switch (actionQueue[idx][0])
            {
                case 1: case 2:
                    prevY = playerY;
                    playerY = (platforms[levelNumber][1] << 16);
                    if(state == 2 || state == 3 || state == 4) {
                        handleKeyState();
                    }
                    result = 1;
                    break;
                case 4:
                    prevY = playerY;
                    playerY = (platforms[levelNumber][1] + 20 + 17 + 1 << 16);
                    hitTimer = 0;
                    break;
                case 10: case 18: {
                    int savedPrevY = prevY;
                    int savedY = playerY;
                    prevY = playerY;
                    playerY = platforms[levelNumber][1] << 16;
                    int current = levelNumber;
                    boolean foundBlock = false;
                    if (null != platforms) {
                        for (int i = 0; i < platforms.length; i++) {
                            if (i != current && (platforms[i][3] & 1 << activePlayer) != 0 && -1 != hitTest(platforms[i][0], platforms[i][1], platforms[i][2], 20, false))
                            {
                                hitIndex = i;
                                foundBlock = true;
                            }
                        }
                    }
                    if (foundBlock)
                    {
                        prevY = savedPrevY;
                        playerY = savedY;
                        if (actionQueue[idx][0] == 18)
                        {
                            prevX = playerX;
                            playerX = platforms[hitIndex][0] + platforms[hitIndex][2] + 5 + 1 << 16;
                            speedX = 0;
                        } else {
                            prevX = playerX;
                            playerX = platforms[hitIndex][0] - 5 << 16;
                            speedX = 0;
                        }
                        if (-1 != hitTest(platforms[levelNumber][0], platforms[levelNumber][1], platforms[levelNumber][2], 20, false))
                        {
                            prevY = playerY;
                            playerY = platforms[levelNumber][1] << 16;
                            if (state == 2 || state == 3 || state == 4) {
                                handleKeyState();
                            }
                            result = 1;
                        }
                        break;
                    }
                    prevY = playerY;
                    playerY = platforms[levelNumber][1] << 16;
                    if(state == 2 || state == 3 || state == 4) {
                        handleKeyState();
                    }
                    result = 1;
                    break;
                }
                case 12: case 20: {
                    int savedPrevY = prevY;
                    int savedY = playerY;
                    prevY = playerY;
                    playerY = platforms[levelNumber][1] + 20 + 17 + 1 << 16;
                    int current = levelNumber;
                    boolean foundBlock2 = false;
                    if (null != platforms) {
                        for (int i2 = 0; i2 < platforms.length; i2++) {
                            if (i2 != current && (platforms[i2][3] & 1 << activePlayer) != 0 && -1 != hitTest(platforms[i2][0], platforms[i2][1], platforms[i2][2], 20, false))
                            {
                                hitIndex = i2;
                                foundBlock2 = true;
                            }
                        }
                    }
                    if (foundBlock2)
                    {
                        prevY = savedPrevY;
                        playerY = savedY;
                        if (actionQueue[idx][0] != 20) {
                            prevX = playerX;
                            playerX = platforms[hitIndex][0] - 5 << 16;
                            speedX = 0;
                        } else {
                            prevX = playerX;
                            playerX = platforms[hitIndex][0] + platforms[hitIndex][2] + 5 + 1 << 16;
                            speedX = 0;
                        }
                        if (-1 != hitTest(platforms[levelNumber][0], platforms[levelNumber][1], platforms[levelNumber][2], 20, false))
                        {
                            prevY = playerY;
                            playerY = platforms[levelNumber][1] + 20 + 17 + 1 << 16;
                            hitTimer = 0;
                        }
                        break;
                    }
                    prevY = playerY;
                    playerY = platforms[levelNumber][1] + 20 + 17 + 1 << 16;
                    hitTimer = 0;
                    break;
                }
                case 8:
                    prevX = playerX;
                    playerX = platforms[levelNumber][0] - 5 << 16;
                    speedX = 0;
                    break;
                case 16:
                    prevX = playerX;
                    playerX = platforms[levelNumber][0] + platforms[levelNumber][2] + 5 + 1 << 16;
                    speedX = 0;
                    break;
            }
            ++idx;
            // Find the next entry that still collides after the correction above.
            while (firing)
            {
                if (idx > actionCount - 1) {
                    idx = 0;
                }
                if (idx == bulletCount)
                {
                    idx = -1;
                    firing = false;
                } else {
                    actionQueue[idx][0] = hitTest(platforms[actionQueue[idx][1]][0], platforms[actionQueue[idx][1]][1], platforms[actionQueue[idx][1]][2], 20, false);
                    if (actionQueue[idx][0] != -1 && actionQueue[idx][0] != 32)
                    {
                        actionQueue[idx][0] -= 32;
                        firing = false;
                    } else {
                        ++idx;
                    }
                }
            }
        }
        return result;
    }

    // platform-related per-frame logic
    private int updatePlatforms() {
        boolean onPlatform = false;
        if (null != extraObjects) {
            for (int i = 0; i < extraObjects.length; i++) {
                switch (extraObjects[i][3]) {
                    case 1: { // vertical moving platform
                        int r2 = hitTest(extraObjects[i][0], extraObjects[i][1] + (extraObjects[i][7] >> 16), extraObjects[i][2], 20, false) - 32;
                        switch (r2) {
                            case 1:
                            case 2:
                            case 0xa:
                            case 0x12: {
                                onPlatform = true;
                                playerY = (extraObjects[i][1] << 16) + extraObjects[i][7];
                                prevY = playerY;
                                // Landing while state is 2, 3 or 4 runs handleKeyState.
                                if (state == 2 || state == 3 || state == 4) {
                                    handleKeyState();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2: { // horizontal moving platform
                        int r2 = hitTest(extraObjects[i][0] + (extraObjects[i][7] >> 16), extraObjects[i][1], extraObjects[i][2], 20, false) - 32;
                        switch (r2) {
                            case 1:
                            case 2:
                            case 10:
                            case 0x12: {
                                onPlatform = true;
                                playerY = (extraObjects[i][1] << 16);
                                prevY = playerY;
                                if (state == 2 || state == 3 || state == 4) {
                                    handleKeyState();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // While holding during state 3, the player passes through this
                        // object.
                        if (holding && state == 3) {
                            break;
                        }
                        if (0 == (extraObjects[i][8] & (1 << activePlayer))) {
                            break;
                        }
                        int r2 = hitTest(extraObjects[i][0], extraObjects[i][1], extraObjects[i][2], extraObjects[i][4], false) - 32;
                        switch (r2) {
                            case 1:
                            case 2:
                            case 10:
                            case 0x12: { // landed on top
                                onPlatform = true;
                                prevY = playerY;
                                playerY = extraObjects[i][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    handleKeyState();
                                }
                                break;
                            }
                            case 4:
                            case 12:
                            case 20: { // bumped from below; knocks out the nearest enemy standing on it
                                coins = playerX >> 16;
                                activeHazardIndex = i;
                                attackX = coins - coins % 20;
                                hazardPhase = 0;
                                prevY = playerY;
                                playerY = extraObjects[i][1] + extraObjects[i][4] + 17 + 1 << 16;
                                hitTimer = 0;
                                int bestDist = 65535;
                                int bestIdx = -1;
                                if (null != enemies) {
                                    for (int j = 0; j < enemies.length; j++) {
                                        if ((enemies[j][6] & 1) != 0) {
                                            if (enemies[j][9] == extraObjects[i][1]) {
                                                int dist = Math.abs(enemies[j][8] - coins);
                                                if (dist < bestDist) {
                                                    bestDist = dist;
                                                    bestIdx = j;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (bestIdx >= 0 && bestDist < 20 && enemies[bestIdx][2] != 3) {
                                    if (enemies[bestIdx][2] == 5) {
                                        backgroundGrid[enemies[bestIdx][11]][2] = 0;
                                    }
                                    handleItemHit(bestIdx);
                                    enemies[bestIdx][6] |= 8;
                                    enemies[bestIdx][14] = 9984;
                                }
                                break;
                            }
                            case 8: { // blocked from the left
                                prevX = playerX;
                                playerX = (extraObjects[i][0] - 5) << 16;
                                speedX = 0;
                                break;
                            }
                            case 16: { // blocked from the right
                                prevX = playerX;
                                playerX = extraObjects[i][0] + extraObjects[i][2] + 5 + 1 << 16;
                                speedX = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 5:
                    case 6: {
                        if (holding && state == 3) {
                            break;
                        }
                        if (0 != extraObjects[i][6]) {
                            break;
                        }
                        int r2 = hitTest(extraObjects[i][0], extraObjects[i][1], 20, 20, false) - 32;
                        switch (r2) {
                            case 1:
                            case 2:
                            case 10:
                            case 0x12: {
                                prevY = playerY;
                                playerY = extraObjects[i][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    handleKeyState();
                                }
                                onPlatform = true;
                                break;
                            }
                            case 4:
                            case 0xc:
                            case 0x14: {
                                prevY = playerY;
                                playerY = extraObjects[i][1] + 20 + 17 + 1 << 16;
                                hitTimer = 0;
                                break;
                            }
                            case 8: {
                                prevX = playerX;
                                playerX = (extraObjects[i][0] - 5) << 16;
                                if (extraObjects[i][3] == 5 && attackState < 1 && cooldown < 1) {
                                    attackState = 1;
                                    attackStep = (byte) 1;
                                    animFrame = 0;
                                    phase = (byte) 2;
                                    animBaseIndex = (byte) 0xd;
                                    projX = playerX + 327680;
                                    projY = playerY - 1310720;
                                    extraObjects[i][6] = 1;
                                } else {
                                    speedX = 0;
                                }
                                break;
                            }
                            case 16: {
                                prevX = playerX;
                                playerX = ((extraObjects[i][0] + 20) + 5 + 1) << 16;
                                if (extraObjects[i][3] == 5 && attackState < 1 && cooldown < 1) {
                                    attackState = 1;
                                    attackStep = (byte) 1;
                                    animFrame = 0;
                                    phase = (byte) 2;
                                    animBaseIndex = (byte) 0xd;
                                    projX = playerX - 1638400;
                                    projY = playerY - 1310720;
                                    extraObjects[i][6] = 1;
                                } else {
                                    speedX = 0;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (holding && state == 3) {
                            break;
                        }
                        if (0 == (extraObjects[i][8] & (1 << activePlayer))) {
                            break;
                        }
                        int r2 = hitTest(extraObjects[i][0], extraObjects[i][1], 20, 20, false) - 32;
                        switch (r2) {
                            case 1:
                            case 2:
                            case 10:
                            case 0x12: { // landed on top
                                prevY = playerY;
                                playerY = extraObjects[i][1] << 16;
                                if (state == 2 || state == 3 || state == 4) {
                                    handleKeyState();
                                }
                                onPlatform = true;
                                break;
                            }
                            case 4:
                            case 0xc:
                            case 0x14: { // bumped from below; activates the linked objects once
                                coins = playerX >> 16;
                                prevY = playerY;
                                playerY = extraObjects[i][1] + 20 + 17 + 1 << 16;
                                hitTimer = 0;
                                if (extraObjects[i][7] == 0) {
                                    extraObjects[i][7] = 1;
                                    if (null != extraObjects) {
                                        for (int j = 0; j < extraObjects.length; j++) {
                                            if (extraObjects[j][3] == 6 && extraObjects[j][4] == extraObjects[i][4]) {
                                                extraObjects[j][7] = 196608;
                                                extraObjects[j][6] = 1;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            case 8: { // blocked from the left
                                prevX = playerX;
                                playerX = (extraObjects[i][0] - 5) << 16;
                                speedX = 0;
                                break;
                            }
                            case 16: { // blocked from the right
                                prevX = playerX;
                                playerX = extraObjects[i][0] + extraObjects[i][2] + 5 + 1 << 16;
                                speedX = 0;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return onPlatform ? 1 : 0;
    }

    // hazard updates per-frame
    private int updateHazards() {
        boolean onHazard = false;
        if (null != hazards) {
            for (int i = 0; i < hazards.length; i++) {
                byte hit = hitTest(hazards[i][0], hazards[i][1] + 1, hazards[i][2], hazards[i][3], false);
                if (hit != -1) {
                    switch (hazards[i][4]) {
                        case 1:
                            if (comboCount <= 0) {
                                dying = true;
                                deathPending = true;
                                lives--;
                                comboCount = 3000;
                                enterHitState();
                            }
                            break;
                    }
                }
            }
        }
        return onHazard ? 1 : 0;
    }

    // item collection
    private void collectItems() {
        if (null != pickups) {
            for (int i = 0; i < pickups.length; i++) {
                if ((pickups[i][3] & 1) != 0 &&
                        hitTest(pickups[i][0] - 10, pickups[i][1] - 10, 20, 20, true) != -1) {
                    pickups[i][3] &= ~1;
                    if (pickups[i][2] == 6) {
                        // Type 6 sets comboCount to 12000 and charging. Together these let side
                        // contact knock out any enemy in checkEnemyHits.
                        comboCount = 12000;
                        charging = true;
                        playSound(13, 0);
                    } else if (pickups[i][2] == 5) {
                        health += 5;
                        playSound(19, 0);
                    } else {
                        collected++;
                        playSound(7, 0);
                    }
                }
            }
        }
        for (int i = 0; i < blinkingPickups.length; i++) {
            if (blinkingPickups[i][3] == 1 &&
                    hitTest(blinkingPickups[i][0] - 10, blinkingPickups[i][1] - 10, 20, 20, true) != -1 &&
                    blinkTimers[i][0] == 0) {
                blinkingPickups[i][3] = 0;
                collected++;
            }
        }
        if (lives < 5) {
            for (int i = 0; i < 3; i++) {
                if (effects[i][2] > 0) {
                    if (effects[i][4] == 1) {
                        if (hitTest(effects[i][0], effects[i][1], 14, 16, true) != -1) {
                            lives = 5;
                            effects[i][2] = 0;
                            playSound(4, 0);
                        }
                    } else if (hitTest(effects[i][0], effects[i][1], 8, 10, true) != -1) {
                        lives++;
                        effects[i][2] = 0;
                        playSound(4, 0);
                    }
                }
            }
        }
    }

    // enemy collision & combat
    private void checkEnemyHits() {
        if (energy > 0 && comboCount <= 0) {
            for (int i = 0; i < backgroundGrid.length; i++) {
                if (backgroundGrid[i][2] == 1 &&
                        hitTest((backgroundGrid[i][0] >> 16) - 8, (backgroundGrid[i][1] >> 16) - 17, 16, 17, true) != -1) {
                    backgroundGrid[i][2] = 0;
                    dying = true;
                    deathPending = true;
                    lives--;
                    comboCount = 3000;
                    if (playerX >> 16 > backgroundGrid[i][0] >> 16) {
                        facing = 1;
                    } else {
                        facing = 2;
                    }
                    enterHitState();
                }
            }
        }
        if (null != enemies) {
            for (int i = 0; i < enemies.length; i++) {
                if ((enemies[i][6] & 1) == 0) continue;
                if ((enemies[i][6] & 4) != 0) continue;
                if ((enemies[i][6] & 8) != 0) continue;
                int r2 = hitTest(enemies[i][8] - 8, enemies[i][9] - 17, 16, 17, false);
                if (-1 == r2) continue;
                r2 = r2 - 32;
                switch (r2) {
                    case 1:
                    case 2:
                    case 0xa:
                    case 0x12: { // landing on the enemy
                        if (comboCount <= 0) {
                            if (enemies[i][2] != 1 && enemies[i][2] != 3 && enemies[i][2] != 6) {
                                dying = true;
                                deathPending = true;
                                lives--;
                                comboCount = 3000;
                                if (playerX >> 16 > enemies[i][8]) {
                                    facing = 1;
                                } else {
                                    facing = 2;
                                }
                                enterHitState();
                                break;
                            }
                            prevY = playerY;
                            // The stomp starts a bounce. popup[0] and [1] get a point offset
                            // from the enemy, and [2] is reset.
                            hitTimer = 6552;
                            state = 3;
                            holding = false;
                            stomped = true;
                            phase = 4;
                            animBaseIndex = 1;
                            animFrame = 0;
                            popup[0] = enemies[i][8] - 8 - 4;
                            popup[1] = enemies[i][9] - 25 - 4;
                            popup[2] = 0;
                            playSound(3, 0);
                            handleItemHit(i);
                            enemies[i][6] |= 8;
                            enemies[i][14] = 6656;
                        }
                        break;
                    }
                    case 0:
                    case 4:
                    case 8:
                    case 0xc:
                    case 0x10:
                    case 0x14: { // side or bottom contact
                        if (comboCount > 0 && charging ||
                                ((r2 == 0xc || r2 == 0x14 || r2 == 4) && enemies[i][2] == 3)) {
                            if (enemies[i][2] == 5) {
                                backgroundGrid[enemies[i][11]][2] = 0;
                            }
                            playSound(3, 0);
                            handleItemHit(i);
                            enemies[i][6] |= 8;
                            if (comboCount <= 0) {
                                enemies[i][14] = 9984;
                            } else {
                                enemies[i][14] = 6656;
                            }
                            if (r2 == 4) {
                                popup[0] = enemies[i][8] - 8 - 4;
                                popup[1] = enemies[i][9] - 8 - 4;
                            } else if (r2 == 8) {
                                popup[0] = enemies[i][8] - 16 - 4;
                                popup[1] = enemies[i][9] - 17 - 4;
                            } else if (r2 == 0x10) {
                                popup[0] = enemies[i][8] - 4;
                                popup[1] = enemies[i][9] - 17 - 4;
                            } else {
                                popup[0] = enemies[i][8] - 8 - 4;
                                popup[1] = enemies[i][9] - 17 - 4;
                            }
                            popup[2] = 0;
                        } else if (comboCount <= 0) {
                            if (enemies[i][2] != 1) {
                                dying = true;
                                deathPending = true;
                                lives--;
                                comboCount = 3000;
                            }
                            if (playerX >> 16 > enemies[i][8]) {
                                facing = 1;
                            } else {
                                facing = 2;
                            }
                            enterHitState();
                        }
                        break;
                    }
                }
            }
        }
    }

    // hazard touch logic
    private void checkHazardTouch() {
        touchingHazard = false;
        ceilingHazard = false;
        hazardType = 0;
        if (null != hazards) {
            for (int i = 0; i < hazards.length; i++) {
                if ((hazards[i][4] & 8) != 0) {
                    ceilingHazard = true;
                }
                if ((hazards[i][4] & 4) != 0 || ceilingHazard) {
                    if (hitTest(hazards[i][0], hazards[i][1],
                            4 + hazards[i][2], hazards[i][3], true) != -1) {
                        touchingHazard = true;
                        hazardType = (byte) hazards[i][5];
                        hazardFlags = (byte) hazards[i][4];
                        return;
                    }
                }
                if ((hazards[i][4] & 16) != 0) {
                    if (hitTest(hazards[i][0], hazards[i][1] + 8,
                            4 + hazards[i][2], hazards[i][3] + 8, true) != -1) {
                        touchingHazard = true;
                        hazardType = (byte) hazards[i][5];
                        hazardFlags = (byte) hazards[i][4];
                        return;
                    }
                }
            }
        }
    }

    // key 5 in play: ends a launch, or else enters the touched door
    private void handleFireKey() {
        // An active launch (attackState > 0) ends here instead of checking hazards. cooldown = 1
        // keeps a type 5 block from launching again at once. The offsets are 10<<16 = 655360 and
        // 38<<16 = 2490368.
        if (attackState > 0) {
            if (state == 4 || state == 3 || state == 2) {
                animFrame = 0;
                phase = (byte) 1;
                animBaseIndex = (byte) 0;
            }
            playSound(20, 0);
            attackState = 0;
            cooldown = 1;
            effectStage = -1;
            dashTimer = 1664;
            projX = playerX - 655360;
            projY = playerY - 2490368;
            lastFacing = facing;
            resetKeyState();
            return;
        }
        // state 8 and 9 are left alone, so a touch cannot restart state 9 while it runs.
        if (state == 9 || state == 8) {
            return;
        }
        checkHazardTouch();
        if (touchingHazard && hazardFlags != 16) {
            if (hazardType != 5 || (hazardType == 5 && hasKey != false)) {
                animFrame = 0;
                state = 9;
                speedX = 0;
                hitTimer = 0;
            }
        }
    }

    // checks whether a solid block covers the given point
    private boolean isBlocked(int px, int py) {
        boolean blocked = false;
        px += 10;
        py -= 10;
        if (null != platforms) {
            for (int i = 0; i < platforms.length; i++) {
                if ((platforms[i][3] & (1 << activePlayer)) != 0 &&
                        px > platforms[i][0] &&
                        px < platforms[i][0] + platforms[i][2] &&
                        py > platforms[i][1] &&
                        py < platforms[i][1] + 20) {
                    blocked = true;
                    break;
                }
            }
        }
        if (null != extraObjects) {
            for (int i = 0; i < extraObjects.length; i++) {
                if ((extraObjects[i][8] & (1 << activePlayer)) != 0) {
                    if (extraObjects[i][3] >= 5) {
                        if (extraObjects[i][6] == 0 &&
                                px > extraObjects[i][0] &&
                                px < extraObjects[i][0] + extraObjects[i][2] &&
                                py > extraObjects[i][1] &&
                                py < extraObjects[i][1] + 20) {
                            return true;
                        }
                    } else if (extraObjects[i][3] == 3 &&
                            px > extraObjects[i][0] &&
                            px < extraObjects[i][0] + extraObjects[i][2] &&
                            py > extraObjects[i][1] &&
                            py < extraObjects[i][1] + extraObjects[i][4]) {
                        return true;
                    }
                }
            }
        }
        return blocked;
    }

    public void loadSounds(int levelId) {
        if (canRender) return;
        try {
            Thread.yield();
            byte[] tmp = new byte[8];
            stopSound();
            releaseSounds();
            try {
                DataInputStream is = new DataInputStream(getClass().getResourceAsStream("sound.bin"));
                for (int i = 0; i < 22; i++) {
                    // each entry starts with its length as zero-terminated decimal digits
                    is.readFully(tmp);
                    int l = 0;
                    for (int k = 0; 0 != tmp[k]; k++) {
                        l = l * 10 + tmp[k] - 48;
                    }
                    boolean blocked = false;
                    switch (levelId) {
                        case 3:
                            if (i == 16 || i == 17 || i == 18 || i == 21) {
                                blocked = true;
                            }
                            break;
                        case 4:
                            if (i == 12) blocked = true;
                            break;
                        case 5:
                            if (i == 15) blocked = true;
                            break;
                        case 6:
                            if (i == 6 || i == 21) {
                                blocked = true;
                            }
                            break;
                        case 7:
                            if (i == 0 || i == 1 || i == 2 || i == 3 ||
                                    i == 4 || i == 5 || i == 7 || i == 8 ||
                                    i == 10 || i == 9 || i == 11 ||
                                    i == 13 || i == 14 || i == 19 || i == 20) {
                                blocked = true;
                            }
                            break;
                        default:
                            if (i == 21) {
                                blocked = true;
                            }
                            break;
                    }
                    if (true == blocked) {
                        byte[] data = new byte[l];
                        is.readFully(data, 0, l);
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        players[i] = Manager.createPlayer(bais, "audio/midi");
                        players[i].addPlayerListener(this);
                        game.loadedImages += 1;
                        drawProgressBar(TextResources.strings[0]);
                        flushGraphics();
                    } else {
                        is.skipBytes(l);
                    }
                }
                is.close();
            } catch (Exception ex) {
            }
        } catch (Exception e) {
        }
    }

    // sound playback controls
    public synchronized void stopSound() {
        if (canRender) return;
        try {
            if (-1 != currentSound) {
                players[currentSound].stop();
                players[currentSound].deallocate();
                lastStopTime = System.currentTimeMillis();
                currentSound = -1;
                pendingSound = -1;
            }
        } catch (Exception e) {
        }
    }

    public void playSound(int track, int c) {
        if (canRender) return;
        if (players == null) return;
        if (players[track] == null) return;
        if (0 > track || 21 < track) return;
        if (false == soundAllowed) return;
        if (-1 != currentSound) {
            if (Player.STARTED == players[currentSound].getState()) {
                if (21 != currentSound && 11 != currentSound) return;
                if (track == currentSound) return;
                try {
                    players[currentSound].stop();
                } catch (Exception e) {
                }
            }
        }
        pendingSound = track;
        flashing = (1 == c);
        try {
            if (-1 != currentSound) {
                if (Player.PREFETCHED == players[currentSound].getState()) {
                    players[currentSound].deallocate();
                    lastStopTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
        }
    }

    public synchronized void resumeSound() {
        if (dirty) return;
        if (-1 == pendingSound) return;
        if (null == players) return;
        if (null == players[pendingSound]) return;
        try {
            if (-1 != currentSound) {
                if (null != players[currentSound]) {
                    if (Player.STARTED == players[currentSound].getState()) return;
                }
            }
        } catch (Exception e) {
        }
        if ((System.currentTimeMillis() - lastStopTime) > 300) {
            try {
                players[pendingSound].realize();
                players[pendingSound].start();
                currentSound = pendingSound;
                if (!flashing) pendingSound = -1;
            } catch (MediaException e) {
            } catch (IllegalStateException e2) {
                loadPending = true;
            }
        }
    }

    public synchronized void releaseSounds() {
        if (canRender) return;
        if (null == players) return;
        for (int i = 0; i < 22; i++) {
            if (null != players[i]) {
                try {
                    players[i].close();
                } catch (Exception e) {
                }
                players[i] = null;
            }
        }
    }

    public synchronized void playerUpdate(Player arg0, String arg1, Object arg2) {
        if (arg1 == PlayerListener.STARTED) {
            dirty = true;
        } else if (arg1 == PlayerListener.STOPPED) {
            dirty = false;
        } else if (arg1 == PlayerListener.END_OF_MEDIA) {
            dirty = false;
        }
    }

    public void drawLoading() {
        Graphics g = this.getGraphics();
        g.setClip(0, 0, 128, 128);
        g.setColor(0x00ffffff);
        g.fillRect(10, 62, 106, 14);
        g.setColor(0x00000000);
        g.drawRect(10, 62, 106, 13);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(TextResources.strings[0], 64, 62, Graphics.TOP | Graphics.HCENTER);
        flushGraphics();
    }

    public void openPauseMenu() {
        resetPending = true;
        // The current screenState and menuId are saved into returnState and nextMenu before they
        // are overwritten.
        returnState = screenState;
        nextMenu = menuId;
        screenState = 3;
        menuId = 1;
        actionResult = 0;
        menuCount = 6;
        resetKeyState();
        keyConsumed = true;
        heldKeys = 0;
        game.showSelectCommand();
    }

    private String readVersion() {
        InputStream in = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
        if (in == null) {
            return null;
        }
        InputStreamReader stream = new InputStreamReader(in);
        char[] buf = new char[512];
        int n = 0;
        try {
            int r;
            while (n < 512 && (r = stream.read(buf, n, 512 - n)) > 0) {
                n += r;
            }
            stream.close();
        } catch (IOException ioe) {
            return null;
        }
        if (n <= 0) {
            return null;
        }
        String file = new String(buf, 0, n);
        String field = "MIDlet-Version";
        int idx = file.indexOf("\n" + field + ":");
        if (idx < 0) {
            return null;
        }
        idx += 2 + field.length();
        if (idx >= n) {
            return null;
        }
        int listIdx = file.indexOf('\n', idx);
        if (listIdx < 0) {
            listIdx = n - 1;
        }
        while (idx < n && file.charAt(idx) == ' ') {
            idx++;
        }
        char chr;
        while (listIdx > 0) {
            chr = file.charAt(listIdx);
            if (chr == '\n' || chr == '\r' || chr == ' ') {
                listIdx--;
            } else {
                break;
            }
        }
        if (listIdx < n-1) {
            listIdx++;
        }
        if (idx > listIdx) {
            return null;
        }
        return file.substring(idx, listIdx);
    }

    private void drawExtraMessage(int x, int y, String line1, String line2)
    {
        int msgHeight=40;
        int offsetX=-40;
        int offsetY=-40;
        int arrow=5;

        int w=80;           //store the message's width
        int maxW=0;
        if (line1.length()>0) maxW=fontLarge2.stringWidth(line1);
        if (line2.length()>0)
        {
            int tmpW=fontLarge2.stringWidth(line2);
            if (tmpW>maxW) maxW=tmpW;
        }

        w=maxW+8;

        //adjust the msg offset if necessary (avoid it hitting the edges of the screen, keep it above the arrow)
        if (x+offsetX<cameraX2) offsetX=cameraX2-x+3;
        if (x+offsetX+w>128) offsetX=128-w-x-3;
        if ((x-(x+offsetX))<10) arrow=10;
        if (y+offsetY<16) offsetY=-y+16;
        if (x+offsetX>x+arrow-10) offsetX=arrow-10;
        if (x+offsetX<x+arrow+10-w) offsetX=arrow+10-w;

        //draw bubble shadow
        graphics.setColor(0x6666);
        graphics.fillRoundRect(x+offsetX+2,y+offsetY+2, w+1, msgHeight, 5, 5);
        //draw bubble using white
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(x+offsetX+1,y+offsetY+1, w+1, msgHeight, 5, 5);
        //draw bubble arrow
        graphics.drawImage(images[72], x+arrow,y+offsetY+msgHeight+2-1, graphics.LEFT|graphics.TOP);
        //draw bubble text using black
        graphics.setFont(fontLarge2);
        graphics.setColor(0x0);
        if (line1!="" && line2!="")
        {
            graphics.drawString(line1, x+offsetX+5-1,y+offsetY+8-2, graphics.LEFT|graphics.TOP);
            graphics.drawString(line2, x+offsetX+5-1,y+offsetY+8+14+2-2, graphics.LEFT|graphics.TOP);
        }
        else
        {
            if (line1!="") graphics.drawString(line1, x+offsetX+5-1,y+offsetY+16, graphics.LEFT|graphics.TOP);
            else graphics.drawString(line2, x+offsetX+5-1,y+offsetY+16, graphics.LEFT|graphics.TOP);
        }
    } //drawExtraMessage()

    /* Draws a message centered in a bubble */
    private void drawTitleMessage(String msg)
    {
        if (state==0 || state==1) confirmed=true;

        //returned int holds the width in the lower 16 bits and the height in the upper 16 bits
        int wh;
        if (msg==wrappedText)
        {
            wh=wrapText(msg, 96, 5, 0);
        }
        else
        {
            wh=wrapText(msg, 96, 5, 0);
            if (textTruncated)
            {
                wrapText("abra cadabra", 100, 5, 0);
                wh=wrapText(msg, 112, 5, 0);
            }
        }

        int w=wh&0xffff;
        int h=wh>>>16;

        int xx=128-w>>1;
        int yy=24;
        // For hazardType 4 or 9 the bubble moves to the bottom, 16 pixels above the lower edge.
        if (this.hazardType==4 || this.hazardType==9) yy=128-h-16;

        //draw bubble shadow
        graphics.setColor(0x6666);
        graphics.fillRoundRect(xx-4, yy-4, w+10, h+10, 5, 5);
        //draw bubble using white
        graphics.setColor(0xffffff);
        graphics.fillRoundRect(xx-5,yy-5, w+10, h+10, 5, 5);
        //draw bubble text using black
        graphics.setColor(0x0);
        drawText(xx, yy, false, this.graphics);

    } //drawTitleMessage()

    /**
     * Draws the level end screen (menuId 2) and the screen shown
     * after the player fell (menuId 3), and handles their selection.
     */
    private void paintPlayingScreen()
    {
        graphics.setFont(fontLarge2);

        if (menuId==2)
        {
            playSound(21, 1);
            if (!bounceUp)
            {
                //scrolling tiled background
                for (int nn=-1;nn<6;nn++)
                {
                    graphics.drawImage(images[13],-0-32+animOffset,nn*32+animOffset,graphics.LEFT|graphics.TOP);
                    graphics.drawImage(images[13],0+animOffset,nn*32+animOffset,graphics.LEFT|graphics.TOP);
                    graphics.drawImage(images[13],32+animOffset,nn*32+animOffset,graphics.LEFT|graphics.TOP);
                    graphics.drawImage(images[13],64+animOffset,nn*32+animOffset,graphics.LEFT|graphics.TOP);
                    graphics.drawImage(images[13],96+animOffset,nn*32+animOffset,graphics.LEFT|graphics.TOP);
                    elapsedMillis+=frameDelta;
                    if (elapsedMillis>=500)
                    {
                        elapsedMillis-=500;
                        animOffset++;
                        if (animOffset>=32)
                            animOffset=0;
                    }
                }

                for (int nn=0;nn<3;nn++)
                {
                    int tmp=32;

                    graphics.drawImage(images[17], 0, 15+nn*tmp, graphics.LEFT|graphics.TOP);
                    graphics.drawImage(images[17], 32, 15+nn*tmp, graphics.LEFT|graphics.TOP);
                    graphics.drawImage(images[17], 64, 15+nn*tmp, graphics.LEFT|graphics.TOP);
                    graphics.drawImage(images[17], 96, 15+nn*tmp, graphics.LEFT|graphics.TOP);

                    if (nn==2)
                    {
                        graphics.setClip(0, 0, 128,128);
                    }
                }//for

                //frame borders
                graphics.drawImage(images[6], 0, 12, graphics.LEFT|graphics.TOP);
                graphics.drawImage(images[6], 118, 12, graphics.LEFT|graphics.TOP);
                graphics.drawImage(images[6], 0, 62, graphics.LEFT|graphics.TOP);
                graphics.drawImage(images[6], 118, 62, graphics.LEFT|graphics.TOP);
                graphics.drawImage(images[20], 0, 10, graphics.LEFT|graphics.TOP);
                graphics.drawImage(images[20], 0, 60, graphics.LEFT|graphics.TOP);
                graphics.drawImage(images[20], 0, 110, graphics.LEFT|graphics.TOP);

                //draw mini text info about chapter, best scores ..
                if (timeAttack)
                {
                    graphics.setColor(0x0);
                    graphics.drawString(TextResources.strings[40]+maxHealth/60+":"+(maxHealth-maxHealth/60*60)/10+""+(maxHealth-maxHealth/60*60)%10, 10,22,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[44]+health/60+":"+(health-health/60*60)/10+""+(health-health/60*60)%10, 10,34,graphics.LEFT|graphics.TOP);

                    if (health<maxHealth)
                    {
                        if (health<bestTimes[levelIndex])
                            graphics.drawString(TextResources.strings[34], 10,46,graphics.LEFT|graphics.TOP);
                        else
                            graphics.drawString(TextResources.strings[38], 10,46,graphics.LEFT|graphics.TOP);
                    }
                    else
                        graphics.drawString(TextResources.strings[39], 10,46,graphics.LEFT|graphics.TOP);

                    graphics.setColor(0xffffff);
                    graphics.drawString(TextResources.strings[40]+maxHealth/60+":"+(maxHealth-maxHealth/60*60)/10+""+(maxHealth-maxHealth/60*60)%10, 10,21,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[44]+health/60+":"+(health-health/60*60)/10+""+(health-health/60*60)%10, 10,33,graphics.LEFT|graphics.TOP);

                    if (health<maxHealth)
                    {
                        if (health<bestTimes[levelIndex])
                            graphics.drawString(TextResources.strings[34], 10,45,graphics.LEFT|graphics.TOP);
                        else
                            graphics.drawString(TextResources.strings[38], 10, 45,graphics.LEFT|graphics.TOP);
                    }
                    else
                        graphics.drawString(TextResources.strings[39], 10,45,graphics.LEFT|graphics.TOP);
                }
                else if (chapterSelect==5)
                {
                    graphics.setColor(0x0);
                    graphics.drawString(TextResources.strings[27], 10,22,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[28], 10,34,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[29], 10,46,graphics.LEFT|graphics.TOP);

                    graphics.setColor(0xffffff);
                    graphics.drawString(TextResources.strings[27], 10,21,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[28], 10,33,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[29], 10,45,graphics.LEFT|graphics.TOP);

                }
                else
                {
                    graphics.setColor(0x0);
                    graphics.drawString(TextResources.strings[43]+this.tomatoTarget, 10,22,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[42]+collected, 10,34,graphics.LEFT|graphics.TOP);

                    if (collected>=this.tomatoTarget)
                    {
                        if (collected>bestCounts[levelIndex])
                            graphics.drawString(TextResources.strings[35],10,46,graphics.LEFT|graphics.TOP);
                        else
                            graphics.drawString(TextResources.strings[38], 10,46,graphics.LEFT|graphics.TOP);
                    }
                    else
                        graphics.drawString(TextResources.strings[39], 10,46,graphics.LEFT|graphics.TOP);

                    graphics.setColor(0xffffff);
                    graphics.drawString(TextResources.strings[43]+this.tomatoTarget, 10,21,graphics.LEFT|graphics.TOP);
                    graphics.drawString(TextResources.strings[42]+collected, 10,33,graphics.LEFT|graphics.TOP);

                    if (collected>=this.tomatoTarget)
                    {
                        if (collected>bestCounts[levelIndex])
                            graphics.drawString(TextResources.strings[35],10,45,graphics.LEFT|graphics.TOP);
                        else
                            graphics.drawString(TextResources.strings[38], 10,45,graphics.LEFT|graphics.TOP);
                    }
                    else
                        graphics.drawString(TextResources.strings[39], 10,45,graphics.LEFT|graphics.TOP);

                }

                graphics.setFont(fontSmall);

                //two item menu, first drawn as shadow, then in the highlight colors
                graphics.setColor(0x0);
                wrapText(TextResources.strings[37], 64, 2, 0);
                drawText(30, 72, false, graphics);
                graphics.drawString(TextResources.strings[33], 30, 98, graphics.LEFT|graphics.TOP);
                if (actionResult==0) graphics.setColor(0xFCFF00); else graphics.setColor(0xFFFFFF); //white
                drawText(29, 73, false, graphics);
                if (actionResult==1) graphics.setColor(0xFCFF00); else graphics.setColor(0xFFFFFF); //white
                if (chapter==1) graphics.drawString(TextResources.strings[18], 29, 97, graphics.LEFT|graphics.TOP);
                else graphics.drawString(TextResources.strings[33], 29, 97, graphics.LEFT|graphics.TOP);
                graphics.drawImage(images[5], 21, 74+actionResult*24, graphics.LEFT|graphics.TOP);
                return;

            }//(!bounceUp)
            else //if bounceUp, act on the selection
            {
                resetPending=true;
                if (actionResult==0) //play again
                {
                    playerX=startX<<16;
                    playerY=startY<<16;
                    centerCamera(startX, startY);
                    restartLevel();
                    this.screenState=7;
                }
                else
                {
                    if (timeAttack)
                    {
                        int cnt=0; //completed levels of the chapter
                        for (int ii=0; ii<5; ii++)
                        {
                            if (bestTimes[(chapter-1)*6+ii]>-1) cnt++;
                        }
                        if (cnt==4 && !hasKey)
                        {
                            screenState=8;
                            actionResult=0;
                            resetPending=false;
                        }
                        else
                        {
                            loadLevel((chapter-1)*6);
                            screenState=7;
                        }
                    }
                    else //NEXT
                    {
                        actionResult=0;
                        if (!bossActive && chapter==3 && this.chapterSelect==4 && bestCounts[16]>=GulosTale.levelData[16][5])
                        {
                            this.bossActive=true;
                            game.saveGame();
                            screenState=5;
                            subState=0;
                        }
                        else
                        { //continue to next level
                            loadLevel((chapter-1)*6);
                            this.screenState=7;
                        }
                    }//if timeAttack else
                }//else if actionResult==0

            }//if bounceUp

        }
        else if (menuId==3) //player fell
        {
            playSound(6, 0);
            graphics.setColor(0x0);
            graphics.fillRect(0,0,128,128);
            if (bounceUp)
            {
                // Here elapsedMillis holds a start timestamp rather than an accumulator, and animOffset
                // becomes milliseconds elapsed since it.
                animOffset=(int) System.currentTimeMillis()-elapsedMillis;
                if (animOffset<1000)
                {
                    if (frameCounter2%2==0)
                        graphics.drawImage(images[16], 0, 0, graphics.LEFT|graphics.TOP);
                    else
                    {
                        graphics.drawImage(images[15], 0, 0, graphics.LEFT|graphics.TOP);
                        drawSprite(images[12], 48, 11, 0, 31, 15);
                    }

                }
                else
                {
                    graphics.drawImage(images[15], 0, 0, graphics.LEFT|graphics.TOP);
                    if (animOffset<1700)
                    {
                        drawSprite(images[12], 48, 11, 0, 31, 15);

                    }
                    else if (animOffset<1900) drawSprite(images[12], 48, 11, 0+1, 31, 15);
                    else if (animOffset<2100) drawSprite(images[12], 48, 11, 0+2, 31, 15);
                    else if (animOffset<2300) drawSprite(images[12], 48, 11, 0+1, 31, 15);
                    else if (animOffset<2500) drawSprite(images[12], 48, 11, 0+2, 31, 15);
                    else if (animOffset<2700) drawSprite(images[12], 48, 11, 0+3, 31, 15);
                    else if (animOffset<3500)
                    {
                        if (frameCounter2 % 4 < 2)
                            drawSprite(images[12], 48, 11, 0+4, 31, 15);
                        else
                            drawSprite(images[12], 48, 11, 0+5, 31, 15);
                    }
                    else
                    {
                        resetPending=true;
                        if (this.actionResult==0)
                        {
                            playerX=startX<<16;
                            playerY=startY<<16;
                            centerCamera(startX, startY);
                            restartLevel();
                            this.screenState=7;
                        }
                        else if (chapter==1)
                        {
                            actionResult=1;
                            menuCount=8;
                            menuId = 0;
                            screenState=3;
                            this.game.showSelectCommand();
                        }
                        else
                        {
                            loadLevel((chapter-1)*6);
                            screenState=7;
                        }
                    }
                }
            }
            else
                graphics.drawImage(images[16], 0, 0, graphics.LEFT|graphics.TOP);

            graphics.drawImage(images[28],128/2,51+15, graphics.HCENTER|graphics.TOP);
            graphics.setFont(fontSmall);

                //draw the option text (2 item menu)
                int fontHeight=graphics.getFont().getHeight()+2;
                if (actionResult==0)
                {
                    graphics.setColor(0xFCFF00);
                    graphics.drawString(TextResources.strings[37], 10, 128-2*fontHeight-2-3, graphics.LEFT|graphics.TOP);
                    graphics.setColor(0xffffff);
                    if (chapter==1) graphics.drawString(TextResources.strings[18], 10, 128-fontHeight-2-3, graphics.LEFT|graphics.TOP);
                    else graphics.drawString(TextResources.strings[33], 10, 128-fontHeight-2-3, graphics.LEFT|graphics.TOP);
                }
                else
                {
                    graphics.setColor(0xffffff);
                    graphics.drawString(TextResources.strings[37], 10, 128-2*fontHeight-2-3, graphics.LEFT|graphics.TOP);
                    graphics.setColor(0xFCFF00);
                    if (chapter==1) graphics.drawString(TextResources.strings[18], 10, 128-fontHeight-2-3, graphics.LEFT|graphics.TOP);
                    else graphics.drawString(TextResources.strings[33], 10, 128-fontHeight-2-3, graphics.LEFT|graphics.TOP);
                }

            graphics.drawImage(images[5], 2, 130-(2-actionResult)*fontHeight-1-3, graphics.LEFT|graphics.TOP);

         }

        return;
    }//paintPlayingScreen()

    private void paintIntroScreen() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0,0,128,128);

        graphics.drawImage(images[2], 23, 55, graphics.LEFT|graphics.TOP);
        elapsedMillis += frameDelta;

        playSound(21, 0);

        // frameDelta accumulates in elapsedMillis, so the intro ends after 3000 units.
        if (elapsedMillis > 3000)
        {
            handleSelect();
        }
    }//paintIntroScreen()

    /* player falling */

    private void updateFall() {
        // hitTimer acts as vertical speed reduced by 26 per frameDelta unit; while it is positive the
        // player rises, then falls faster each frame.
        hitTimer -= 26*((int)frameDelta);
        playerY -= hitTimer*((int)frameDelta);

        // Horizontal drift is 2620 per frameDelta unit in 16.16 units, about 0.04 pixel, away from the
        // facing direction 1.
        if (this.facing==1)
            playerX-=(1310)*((int)frameDelta)*2;
        else playerX+=(1310)*((int)frameDelta)*2;

        //once the player has dropped below the screen, show the fall screen
        if ((playerY>>16)>cameraY2+128+17)
        {
            resetPending = true;
            collected=0;
            bounceUp=false;
            elapsedMillis=0;
            actionResult=0;
            menuCount=2;
            menuId = 3;
            screenState=6;
            this.game.showSelectCommand();
        }

    }

    private void finishLoading()
    {
        //load any saved game stats
        if (this.game.loadGame())
        {
            resetPending=true;
            System.gc();
            Thread.yield();

            //chapter 1 starts at level index 1
            if (chapter==1) loadLevel(1);
            else loadLevel((chapter-1)*6);
            screenState = 7;
        }

    }//finishLoading()

    private void selectLevel(byte chapter, byte stage)
    {
        //clear best scores
        for (int nn=0; nn<GulosTale.levelData.length; nn++)
        {
            bestCounts[nn]=-1;
            bestTimes[nn]=-1;
        }

        //by default we're not in boss mode
        bossActive=false;

        if (!hasSavedGame && chapter==2 && stage==0)
        {
            chapter=1;
            stage=1;
        }

        chapterSelect=-1;
        this.chapter=chapter;
        loadLevel(((this.chapter-1)*6)+stage);
    }
}
