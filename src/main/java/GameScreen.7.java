import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Gameplay canvas. It also receives Player events as their PlayerListener.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, PlayerListener {
    private static boolean loadPending = false;
    private static boolean canRender = true;
    public boolean paused = false;
    boolean holding = false;
    public byte animBaseIndex;
    public byte attackStep;
    public boolean charging;
    public byte chapterSelect = 0;
    public int comboCount;
    public int coins;
    public int counter;
    public byte difficulty = 3;
    public int[][] enemies;
    public byte energy;
    public byte facing;
    public int[][] hazards;
    public int health;
    public byte lives;
    public byte phase;
    /**
     * Player coordinates are 16.16 fixed point: >>16 gives pixels, and <<16 turns pixels back.
     */
    public int playerX;
    public int playerY;
    public int speedX;
    public int hitTimer;
    public byte attackTimer;
    public int animFrame;
    public int prevX;
    public int prevY;
    public int timer;
    public int total;
    public int index;
    public boolean dying;
    public boolean deathPending;
    public int amount;
    public byte jumpState;
    public int rate;
    public int level;
    public byte mode;
    public int[][] platforms;
    public int[][] extraObjects;
    public int[][] pickups;
    public int[][] backgroundGrid;
    public boolean hasKey = false;
    public static int[] highScores;
    public static int[][] effects;
    public static int[][] blinkingPickups;
    public static long[][] blinkTimers;
    private byte cooldown;
    private int projX;
    private int projY;
    private int dashTimer;
    private byte lastFacing;
    private byte effectStage;
    public GulosTale game = null;
    public boolean resetPending = true;
    boolean keyConsumed = false;
    private static boolean stomped = true;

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
                                // The test is shifted by the integer part of [7], while the snap
                                // adds the full fixed-point [7]. prevY is set after playerY, so
                                // this frame records no vertical movement.
                                playerY = (extraObjects[i][1] << 16) + extraObjects[i][7];
                                prevY = playerY;
                                // Landing while attackTimer is 2, 3 or 4 runs handleKeyState.
                                if (attackTimer == 2 || attackTimer == 3 || attackTimer == 4) {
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
                                // The horizontal platform's offset moves only the test box. The
                                // player snaps to the unshifted top.
                                playerY = (extraObjects[i][1] << 16);
                                prevY = playerY;
                                if (attackTimer == 2 || attackTimer == 3 || attackTimer == 4) {
                                    handleKeyState();
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // While holding during attackTimer 3, the player passes through this
                        // object.
                        if (holding && attackTimer == 3) {
                            break;
                        }
                        // Bit activePlayer of [8] marks the object as present for the current
                        // player. Without that bit the player passes through it.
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
                                if (attackTimer == 2 || attackTimer == 3 || attackTimer == 4) {
                                    handleKeyState();
                                }
                                break;
                            }
                            case 4:
                            case 12:
                            case 20: { // bumped from below; knocks out the nearest enemy standing on it
                                coins = playerX >> 16;
                                activeHazardIndex = i;
                                // coins is reused as the player's pixel column. attackX snaps it
                                // down to the 20-pixel grid, so 47 becomes 40.
                                attackX = coins - coins % 20;
                                hazardPhase = 0;
                                prevY = playerY;
                                // + binds tighter than <<, so the whole sum is shifted. A block
                                // top of 100 and height 20 gives (100+20+17+1)<<16, i.e. 138
                                // pixels, which puts the player just below the block.
                                playerY = extraObjects[i][1] + extraObjects[i][4] + 17 + 1 << 16;
                                hitTimer = 0;
                                int bestDist = 65535;
                                int bestIdx = -1;
                                if (null != enemies) {
                                    for (int j = 0; j < enemies.length; j++) {
                                        if ((enemies[j][6] & 1) != 0) {
                                            // Only active enemies (bit 1 of [6]) whose [9] equals
                                            // the block's top are candidates. The nearest one
                                            // within 20 pixels is knocked out, unless it is type
                                            // 3.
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
                                        // A type 5 enemy clears its linked backgroundGrid entry,
                                        // found through [11], before being knocked out.
                                        backgroundGrid[enemies[bestIdx][11]][2] = 0;
                                    }
                                    handleItemHit(bestIdx);
                                    // Bit 8 makes the main enemy loop skip this enemy from then
                                    // on, so it is hit only once.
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
                        if (holding && attackTimer == 3) {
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
                                if (attackTimer == 2 || attackTimer == 3 || attackTimer == 4) {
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
                                // Only type 5 launches, and only when no launch is running and
                                // cooldown is below 1. Type 6, or a busy type 5, just stops
                                // horizontal speed.
                                if (extraObjects[i][3] == 5 && jumpState < 1 && cooldown < 1) {
                                    jumpState = 1;
                                    attackStep = (byte) 1;
                                    animFrame = 0;
                                    phase = (byte) 2;
                                    animBaseIndex = (byte) 0xd;
                                    // Offsets are in 16.16 units: 327680 = 5<<16 to the right and
                                    // 1310720 = 20<<16 up.
                                    projX = playerX + 327680;
                                    projY = playerY - 1310720;
                                    // Setting [6] removes the block from this switch and from
                                    // isBlocked.
                                    extraObjects[i][6] = 1;
                                } else {
                                    speedX = 0;
                                }
                                break;
                            }
                            case 16: {
                                prevX = playerX;
                                playerX = ((extraObjects[i][0] + 20) + 5 + 1) << 16;
                                if (extraObjects[i][3] == 5 && jumpState < 1 && cooldown < 1) {
                                    jumpState = 1;
                                    attackStep = (byte) 1;
                                    animFrame = 0;
                                    phase = (byte) 2;
                                    animBaseIndex = (byte) 0xd;
                                    // 1638400 = 25<<16 to the left, which mirrors the right-hand
                                    // launch.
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
                        if (holding && attackTimer == 3) {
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
                                if (attackTimer == 2 || attackTimer == 3 || attackTimer == 4) {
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
                                // [7] going from 0 to 1 makes the switch fire once. Every type 6
                                // object with the same [4] gets [7] = 3<<16 and [6] = 1, which
                                // also removes it from collisions.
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
                // The box is tested one pixel lower, so a player standing on the hazard also
                // touches it.
                byte hit = hitTest(hazards[i][0], hazards[i][1] + 1, hazards[i][2], hazards[i][3], false);
                if (hit != -1) {
                    switch (hazards[i][4]) {
                        case 1:
                            // comboCount above 0 is a grace period. A hit sets it to 3000, so
                            // repeated contact costs only one life.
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

    public byte collected;

    // item collection
    private void collectItems() {
        if (null != pickups) {
            for (int i = 0; i < pickups.length; i++) {
                // Bit 1 of pickups[3] marks an item as still available. Clearing it makes each
                // item count once.
                if ((pickups[i][3] & 1) != 0 &&
                        hitTest(pickups[i][0] - 10, pickups[i][1] - 10, 20, 20, true) != -1) {
                    pickups[i][3] &= ~1;
                    if (pickups[i][2] == 6) {
                        // Type 6 sets comboCount to 12000 and charging. Together these let side
                        // contact knock out any enemy in updateEnemies2.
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
        // Life pickups are only checked below 5 lives. Type 1 sets lives to 5, the others add one.
        // Only the first three effects are tested.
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
    private void updateEnemies2() {
        // backgroundGrid entries with [2] == 1 hurt only when energy is above 0 and no grace
        // period runs. Each one is cleared on contact, so it hits once.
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
                // Enemies are skipped when not active (bit 1) or when bit 4 or bit 8 is set. Bit 8
                // is set when an enemy is knocked out.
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
                            // Only types 1, 3 and 6 can be stomped. Landing on any other type
                            // costs a life.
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
                            // The stomp starts a bounce. highScores[0] and [1] get a point offset
                            // from the enemy, and [2] is reset.
                            hitTimer = 6552;
                            attackTimer = 3;
                            holding = false;
                            stomped = true;
                            phase = 4;
                            animBaseIndex = 1;
                            animFrame = 0;
                            highScores[0] = enemies[i][8] - 8 - 4;
                            highScores[1] = enemies[i][9] - 25 - 4;
                            highScores[2] = 0;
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
                        // From the side, a charged grace period defeats any enemy. Type 3 can also
                        // be hit through codes 4, 12 and 20.
                        if (comboCount > 0 && charging ||
                                ((r2 == 0xc || r2 == 0x14 || r2 == 4) && enemies[i][2] == 3)) {
                            if (enemies[i][2] == 5) {
                                backgroundGrid[enemies[i][11]][2] = 0;
                            }
                            playSound(3, 0);
                            handleItemHit(i);
                            enemies[i][6] |= 8;
                            // Which of the two [14] values is used depends on whether the grace
                            // period is running.
                            if (comboCount <= 0) {
                                enemies[i][14] = 9984;
                            } else {
                                enemies[i][14] = 6656;
                            }
                            if (r2 == 4) {
                                highScores[0] = enemies[i][8] - 8 - 4;
                                highScores[1] = enemies[i][9] - 8 - 4;
                            } else if (r2 == 8) {
                                highScores[0] = enemies[i][8] - 16 - 4;
                                highScores[1] = enemies[i][9] - 17 - 4;
                            } else if (r2 == 0x10) {
                                highScores[0] = enemies[i][8] - 4;
                                highScores[1] = enemies[i][9] - 17 - 4;
                            } else {
                                highScores[0] = enemies[i][8] - 8 - 4;
                                highScores[1] = enemies[i][9] - 17 - 4;
                            }
                            highScores[2] = 0;
                        } else if (comboCount <= 0) {
                            // Touching type 1 from the side costs no life but still starts the hit
                            // state.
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
    private int activeHazardIndex;
    private int attackX;
    private int hazardPhase;

    private boolean muted;
    private byte hazardType;
    private byte hazardFlags;
    private boolean ceilingHazard;

    private void checkHazardTouch() {
        muted = false;
        ceilingHazard = false;
        hazardType = 0;
        if (null != hazards) {
            for (int i = 0; i < hazards.length; i++) {
                if ((hazards[i][4] & 8) != 0) {
                    ceilingHazard = true;
                }
                // ceilingHazard is not cleared inside the loop. Once any hazard has bit 8, every
                // later hazard is also tested with this box.
                if ((hazards[i][4] & 4) != 0 || ceilingHazard) {
                    if (hitTest(hazards[i][0], hazards[i][1],
                            4 + hazards[i][2], hazards[i][3], true) != -1) {
                        muted = true;
                        hazardType = (byte) hazards[i][5];
                        hazardFlags = (byte) hazards[i][4];
                        // The first touching hazard in list order decides hazardType and
                        // hazardFlags.
                        return;
                    }
                }
                if ((hazards[i][4] & 16) != 0) {
                    // Bit 16 hazards use a box moved 8 down and made 8 taller. Like the first box,
                    // it is 4 wider than the hazard.
                    if (hitTest(hazards[i][0], hazards[i][1] + 8,
                            4 + hazards[i][2], hazards[i][3] + 8, true) != -1) {
                        muted = true;
                        hazardType = (byte) hazards[i][5];
                        hazardFlags = (byte) hazards[i][4];
                        return;
                    }
                }
            }
        }
    }

    // damage / hazard response
    private void checkDamage() {
        // An active launch (jumpState > 0) ends here instead of checking hazards. cooldown = 1
        // keeps a type 5 block from launching again at once. The offsets are 10<<16 = 655360 and
        // 38<<16 = 2490368.
        if (jumpState > 0) {
            if (attackTimer == 4 || attackTimer == 3 || attackTimer == 2) {
                animFrame = 0;
                phase = (byte) 1;
                animBaseIndex = (byte) 0;
            }
            playSound(20, 0);
            jumpState = 0;
            cooldown = 1;
            effectStage = -1;
            dashTimer = 1664;
            projX = playerX - 655360;
            projY = playerY - 2490368;
            lastFacing = facing;
            resetKeyState();
            return;
        }
        // attackTimer 8 and 9 are left alone, so a touch cannot restart state 9 while it runs.
        if (attackTimer == 9 || attackTimer == 8) {
            return;
        }
        checkHazardTouch();
        // A hazard whose flags are exactly 16 never starts state 9. Type 5 starts it only when
        // hasKey is set.
        if (muted && hazardFlags != 16) {
            if (hazardType != 5 || (hazardType == 5 && hasKey != false)) {
                animFrame = 0;
                attackTimer = 9;
                speedX = 0;
                hitTimer = 0;
            }
        }
    }

    // checks whether a solid block covers the given point
    private boolean isBlocked(int px, int py) {
        boolean czy = false;
        // The point is moved 10 right and 10 up before testing. The strict comparisons mean edges
        // never count as blocked.
        px += 10;
        py -= 10;
        if (null != platforms) {
            for (int i = 0; i < platforms.length; i++) {
                if ((platforms[i][3] & (1 << activePlayer)) != 0 &&
                        px > platforms[i][0] &&
                        px < platforms[i][0] + platforms[i][2] &&
                        py > platforms[i][1] &&
                        py < platforms[i][1] + 20) {
                    czy = true;
                    break;
                }
            }
        }
        if (null != extraObjects) {
            for (int i = 0; i < extraObjects.length; i++) {
                if ((extraObjects[i][8] & (1 << activePlayer)) != 0) {
                    // Types 5 and up are solid only while [6] is 0, using a fixed height of 20.
                    // Type 3 uses its own height [4].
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
        return czy;
    }

    private static boolean allowLanding = true;

    private static int heldKeys = 0;

    public void loadSounds(int levelId) {
        if (canRender) return;
        try {
            Thread.yield();
            byte[] tmp = new byte[8];
            stopSound();
            releaseSounds();
            try {
                InputStream is = getClass().getResourceAsStream("sound.bin");
                for (int i = 0; i < 22; i++) {
                    // each entry starts with its length as zero-terminated decimal digits
                    is.read(tmp);
                    int l = 0;
                    // The length is stored as ASCII decimal digits ended by a zero byte inside the
                    // 8-byte header: "137" then 0 gives 1*100 + 3*10 + 7 = 137. A header without a
                    // zero byte runs past tmp, and the outer catch then ends loading.
                    for (int k = 0; 0 != tmp[k]; k++) {
                        l = l * 10 + tmp[k] - 48;
                    }
                    boolean czy = false;
                    switch (levelId) {
                        case 3:
                            if (i == 16 || i == 17 || i == 18 || i == 21) {
                                czy = true;
                            }
                            break;
                        case 4:
                            if (i == 12) czy = true;
                            break;
                        case 5:
                            if (i == 15) czy = true;
                            break;
                        case 6:
                            if (i == 6 || i == 21) {
                                czy = true;
                            }
                            break;
                        case 7:
                            if (i == 0 || i == 1 || i == 2 || i == 3 ||
                                    i == 4 || i == 5 || i == 7 || i == 8 ||
                                    i == 10 || i == 9 || i == 11 ||
                                    i == 13 || i == 14 || i == 19 || i == 20) {
                                czy = true;
                            }
                            break;
                        default:
                            if (i == 21) {
                                czy = true;
                            }
                            break;
                    }
                    // Only the selected tracks get a Player. Every other slot stays null, and
                    // playSound and resumeSound return early for a null slot.
                    if (true == czy) {
                        byte[] data = new byte[l];
                        is.read(data, 0, l);
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        players[i] = Manager.createPlayer(bais, "audio/midi");
                        players[i].addPlayerListener(this);
                        game.loadedImages += 1;
                        drawProgressBar(TextResources.strings[0]);
                        flushGraphics();
                    } else {
                        // Entries this level doesn't use are still skipped by their length, so the
                        // next 8-byte header starts at the right place.
                        is.skip(l);
                    }
                }
                is.close();
            } catch (Exception ex) {
            }
        } catch (Exception e) {
        }
    }

    // sound playback controls
    private Player[] players;
    private boolean soundAllowed;
    private long lastStopTime;
    private int currentSound = -1;
    private static int pendingSound;
    private boolean flashing;

    public byte activePlayer = 0;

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
                // While a track is playing, only tracks 21 and 11 may be cut off by a different
                // track. Any other playing track drops the request.
                if (21 != currentSound && 11 != currentSound) return;
                if (track == currentSound) return;
                try {
                    players[currentSound].stop();
                } catch (Exception e) {
                }
            }
        }
        // playSound never starts playback. It only records the track for resumeSound and releases
        // a prefetched current player.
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
        // A new track starts only 300 ms or more after the last stop or deallocate, as recorded in
        // lastStopTime. Until then the request stays in pendingSound for a later call.
        if ((System.currentTimeMillis() - lastStopTime) > 300) {
            try {
                players[pendingSound].realize();
                players[pendingSound].start();
                currentSound = pendingSound;
                // When flashing is set, pendingSound keeps the track, so every later resumeSound
                // that finds nothing playing starts it again.
                if (!flashing) pendingSound = -1;
            } catch (MediaException e) {
            } catch (IllegalStateException e2) {
                // An IllegalStateException from realize or start is remembered in loadPending, not
                // retried here.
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
        // The listener constants are compared by identity. dirty stays true from STARTED until
        // STOPPED or END_OF_MEDIA, and resumeSound does nothing while it is set.
        if (arg1 == PlayerListener.STARTED) {
            dirty = true;
        } else if (arg1 == PlayerListener.STOPPED) {
            dirty = false;
        } else if (arg1 == PlayerListener.END_OF_MEDIA) {
            dirty = false;
        }
    }

    private boolean dirty = false;

    public void drawLoading() {
        Graphics g = this.getGraphics();
        g.setClip(0, 0, 128, 128);
        g.setColor(0x00ffffff);
        g.fillRect(10, 62, 106, 14);
        g.setColor(0x00000000);
        // drawRect covers height+1 rows, so an outline of height 13 spans the same 14 rows as the
        // fill.
        g.drawRect(10, 62, 106, 13);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(TextResources.strings[0], 64, 62, Graphics.TOP | Graphics.HCENTER);
        flushGraphics();
    }

    public void resetLevel() {
        resetPending = true;
        // The current difficulty and menuId are saved into returnState and nextMenu before they
        // are overwritten.
        returnState = difficulty;
        nextMenu = menuId;
        difficulty = 3;
        menuId = 1;
        actionResult = 0;
        menuCount = 6;
        resetKeyState();
        keyConsumed = true;
        heldKeys = 0;
        game.showBackCommand();
    }

    byte menuId;
    byte nextMenu;
    public byte returnState = 3;
    byte actionResult;
    byte menuCount;
    private String currentText = null;
    private String readVersion() {
        InputStream in = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
        if (in == null) {
            return null;
        }
        InputStreamReader stream = new InputStreamReader(in);
        char[] buf = new char[512];
        int n = 0;
        try {
            n = stream.read(buf, 0, 512);
            stream.close();
        } catch (IOException ioe) {
            return null;
        }
        if (n <= 0) {
            return null;
        }
        String file = new String(buf, 0, n);
        String field = "MIDlet-Version";
        // The key must follow a newline, so it is never matched on the manifest's first line. Only
        // the first 512 characters are read.
        int idx = file.indexOf("\n" + field + ":");
        if (idx < 0) {
            return null;
        }
        // Skips the newline and the colon after the key, leaving idx at the value.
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
        // Trailing CR, LF and spaces are trimmed backwards. The increment turns the last kept
        // index into the exclusive end for substring.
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

    public long startTime = 0L;
}
