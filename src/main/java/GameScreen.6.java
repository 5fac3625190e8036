import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, PlayerListener {
    int selectedIndex = -1;
    public boolean paused = false;
    boolean busy;
    boolean holding = false;
    public int playerX;
    public int playerY;
    public int attackTimer;
    public int hitTimer;
    public byte facing;
    public byte state;
    public int animFrame;
    public byte phase;
    public byte animBaseIndex;
    public int prevX;
    public int prevY;
    public byte lives;
    public int health;
    public byte collected;
    public int comboCount;
    public boolean charging;
    public int counter;
    public int initialized;
    public byte hitType;
    public int[][] actionQueue;
    public int actionCount;
    public int bulletCount;
    public boolean firing;
    public int levelNumber;
    public byte attackState;
    public byte attackStep;
    public short[] frameDx;
    public short[] frameDy;
    public int bossHp;
    public int mapWidth;
    public int mapHeight;
    public int cameraX2;
    public int cameraY2;
    public int[][] platforms;
    public int[][] extraObjects;
    public int[][] pickups;
    public int[][] enemies;
    public int[][] hazards;
    public int[][] backgroundGrid;
    public byte activeSlot = 0;
    public static int[][] actors;
    public static int[][] effects;
    private byte hazardType;
    private byte cooldown;
    private int projX;
    private int projY;
    private int[][] pendingSpawns;
    public int bonus2 = 0;
    public int frameDelta = 0;
    public byte activePlayer = 0;
    public byte[][] blocks;
    private boolean pauseRequested = false;
    int activeMenu = 0;
    private boolean dirty = false;
    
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
                    // Platforms have a fixed height of 20; extra objects carry their own height in
                    // field 4.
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
                    // Types 0 and 7 count field 7 up by frameDelta. Past 1000 the timer becomes -1
                    // and the enemy jumps with upward speed 14000. Reaching field 15 snaps it back
                    // there and restarts the timer at 0.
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
                        // An actor found overlapping takes this enemy: bit 1 is cleared, the
                        // actor's field 4 is set to 3, its field 3 to 114688 (1.75 << 16), and its
                        // field 5 to this index. beginAction refuses while field 5 is not -1.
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
                    // Patrols move 1310 per unit between fields 4 and 5, staying 8 pixels inside
                    // them; direction 2 is right and 1 is left. These types move only while
                    // anchored.
                    if (enemies[i][11] != -1) {
                        enemies[i][10] += 524 * frameDelta;
                        if (enemies[i][3] == 2) {
                            enemies[i][12] += 1310 * frameDelta;
                            int blocker = findPlatformBelow(i);
                            if (blocker != -1) {
                                // The shift binds looser than the addition, so this is (blocker x
                                // - 8) << 16: the enemy turns 8 pixels short of the blocker.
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
                                // Evaluates as (blocker x + 28) << 16, which is 8 pixels past the
                                // right side of a 20-pixel-wide actor.
                                enemies[i][12] = 8 + (actors[blocker][0] + 20) << 16;
                                enemies[i][3] = 2;
                            } else if (enemies[i][12] >> 16 <= enemies[i][4] + 8) {
                                enemies[i][12] = enemies[i][4] + 8 << 16;
                                enemies[i][3] = 2;
                            }
                        }
                    }
                break;
                // Same patrol at double speed and without needing an anchor.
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
                        // Direction here is 2 right, 1 left, 4 down, 8 up. At a horizontal end the
                        // enemy turns down when level with the anchor's top, otherwise up. At a
                        // vertical end it turns back toward the anchor's x, and the lower end is
                        // anchorHeight + 17 below anchorY.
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
                        // Field 10 is set to 1 << 16 on firing, grows by 524 per unit up to 2 <<
                        // 16, then by 131 until 3 << 16 resets it to 0.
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
                            // The projectile is dropped 16 pixels outside the 128-pixel-wide view,
                            // or on reaching a platform.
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
            // Pixel fields 8 and 9 are refreshed from fixed-point fields 12 and 13 for every type.
            enemies[i][8] = enemies[i][12] >> 16;
            enemies[i][9] = enemies[i][13] >> 16;
    }

    private void updateEnemies() {
        if (null != enemies)
        {
            // Enemies with bit 1 set and bit 4 clear update only within 128 pixels of the view's
            // vertical centre, cameraY2 + 64.
            for (int i2 = 0; i2 < enemies.length; i2++) {
                // Bit 8 overrides the other flags: the enemy falls under gravity and drifts in its
                // direction until it passes the bottom of the view, then bit 1 is cleared.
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
                // State 6 returns here, skipping speed decay, gravity, movement, all bounds and
                // the block switch for this frame.
                advancePlatform();
                return;
            case 7:
                a();
                break;
            case 8:
                tickStateTimer();
                break;
            case 9:
                updateAttack();
                break;
        }
        if (comboCount > 0) {
            comboCount -= frameDelta;
        }
        if (charging && comboCount <= 0) {
            charging = false;
        }
        if (attackTimer != 0) {
            // attackTimer acts as horizontal speed in 16.16 pixels per frameDelta unit. It decays
            // by 11 per unit, times 0.875 (57344/65536) in states 2, 3 and 4. For example,
            // frameDelta 40 gives 440 on the ground and 385 in the air.
            int i = 11 * frameDelta;
            if (state == 2 || state == 3 || state == 4) {
                i = (int) (i * 57344L >> 16);
            }
            // Facing 1 keeps the speed in [-6553, 0], any other facing in [0, 6553], so decay
            // never flips its sign.
            if (facing == 1) {
                attackTimer += i;
                if (attackTimer > 0) {
                    attackTimer = 0;
                }
                if (attackTimer < -6553) {
                    attackTimer = -6553;
                }
            } else {
                attackTimer -= i;
                if (attackTimer < 0) {
                    attackTimer = 0;
                }
                if (attackTimer > 6553) {
                    attackTimer = 6553;
                }
            }
        }
        // hitTimer is vertical speed with up positive, since playerY subtracts it. Gravity is 26
        // per unit, halved in state 2, and the result is clamped to [-6553, 13107]. The very first
        // call only sets initialized and leaves hitTimer alone.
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
                // Any other state discards vertical speed.
                hitTimer = 0;
            }
        } else {
            initialized = 1;
        }
        prevX = playerX;
        prevY = playerY;
        playerX += attackTimer * frameDelta;
        playerY -= hitTimer * frameDelta;
        // When the player stands still on the top edge of actors[activeSlot], 4 to 14 pixels right
        // of its x, they are centred at x + 9. This requires both of its coordinates to be
        // positive.
        if (0 == attackTimer && 0 == hitTimer && actors[activeSlot][1] > 0 && actors[activeSlot][0] > 0) {
            if (playerX >> 16 > actors[activeSlot][0] + 4 && playerX >> 16 < actors[activeSlot][0] + 14 && actors[activeSlot][1] == playerY >> 16) {
                playerX = (actors[activeSlot][0] + 9) << 16;
            }
        }
        // Limit the movement of one frame to 20 pixels in each direction.
        if ((playerX - prevX) >> 16 > 20) {
            // 1310720 is 20 << 16.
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
        // The left limit is 5 pixels (327680 = 5 << 16) and the right limit is mapWidth - 5. The
        // check at the end of the method raises the left limit to 8.
        if (playerX >> 16 < 5) {
            playerX = 327680;
        } else if (playerX >> 16 > mapWidth - 5) {
            playerX = (mapWidth - 5) << 16;
        }
        // Rising above y 17 (1114112 = 17 << 16) holds the player there and clears upward speed.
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
        // 524288 is 8 << 16. This runs after the block switch, so activePlayer may have been
        // chosen from an x below 8.
        if (playerX < 524288) {
            playerX = 524288;
        }
    }
    
    private void updateHitbox() {
        // While an attack runs, the hitbox sits 10 pixels left of and 38 above the player. For
        // animation 13, the integer part of animFrame picks offsets from frameDx and frameDy,
        // mirrored for facing 1. Past frame phase, it switches to animation 0 (phase 1) in states
        // 3 and 4, else to animation 6 (phase 4).
        if (attackState > 0) {
            projX = playerX - 655360;
            projY = playerY - 2490368;
            if (animBaseIndex == 13) {
                bossHp = animFrame >> 16;
                if (bossHp <= phase) {
                    if (facing == 1) {
                        projX -= frameDx[bossHp] << 16;
                    } else {
                        projX += frameDx[bossHp] << 16;
                    }
                    projY += frameDy[bossHp] << 16;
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
     * Starts an attack with the actor in activeMenu, where -1 means none. It refuses while
     * attackState or cooldown is at least 1, or while the actor's field 5 is set.
     */
    void beginAction() {
        if (activeMenu == -1) {
            return;
        }
        if (attackState >= 1 || cooldown >= 1 || actors[activeMenu][5] != -1) {
            return;
        }
        actors[activeMenu][3] = 0;
        actors[activeMenu][4] = 0;
        attackState = 1;
        attackStep = 0;
        busy = actors[activeMenu][5] != -1;
        if (busy) {
            handleItemHit(actors[activeMenu][5]);
            actors[activeMenu][5] = -1;
        }
        animFrame = 0;
        phase = 2;
        animBaseIndex = 13;
        projX = playerX + 327680;
        projY = playerY - 1310720;
        playSound((byte) 8, (byte) 0);
    }

    /**
     * Returns 1 when the player landed on an actor or a platform during this call, else 0.
     */
    private int checkCollisions() {
        int result = 0;
        int spare = 0;
        int hitIndex = -1;
        for(int idx = 0; idx < 3; idx++) {
            if (actors[idx][3] > 0) {
                // hitTest results have 32 subtracted and are read as contact flags: 1 and 2 from
                // above, 4 from below, 8 and 16 from the sides, and 10, 18, 12, 20 are side flags
                // combined with 2 or 4.
                switch (hitTest(actors[idx][0], actors[idx][1], 20, 20, false) - 32) {
                    case 1: case 2: case 10: case 18:
                        prevY = playerY;
                        playerY = actors[idx][1] << 16;
                        if(state == 2 || state == 3 || state == 4) {
                            handleKeyState();
                            // Landing on an actor records it in activeMenu, which beginAction
                            // uses.
                            activeMenu = idx;
                        }
                        result = 1;
                        break;
                    case 4: case 12: case 20:
                        // This continue applies to the enclosing for loop, so the actor is skipped
                        // entirely.
                        if (holding && state == 3) continue;
                        prevY = playerY;
                        // (y + 38) << 16 after precedence: 20 for the actor, 17 matching the
                        // top-of-map limit, and a 1-pixel gap, so the player ends up just below
                        // it.
                        playerY = actors[idx][1] + 20 + 17 + 1 << 16;
                        hitTimer = 0;
                        break;
                    case 8:
                        // A side contact with an actor starts an attack instead of pushing the
                        // player. This only happens when the player's y is within 10 pixels of the
                        // actor's bottom edge and no attack or cooldown is running. The guard
                        // reads actors[activeSlot], not this actor.
                        if ((holding && state == 3) || Math.abs(actors[idx][1] + 20 - (playerY >> 16)) > 10) continue;
                        if (attackState >= 1 || cooldown >= 1 || actors[activeSlot][5] != -1) continue;
                        actors[idx][3] = 0;
                        actors[idx][4] = 0;
                        attackState = 1;
                        attackStep = 0;
                        animFrame = 0;
                        phase = 2;
                        animBaseIndex = 13;
                        // The attack starts 5 pixels right of the player and 20 up; the mirrored
                        // case below starts 25 pixels left.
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
                // A platform is tested only when bit activePlayer of its field 3 is set.
                if ((platforms[idx][3] & 1 << activePlayer) != 0)
                {
                    hitType = hitTest(platforms[idx][0], platforms[idx][1], platforms[idx][2], 20, false);
                    if (hitType != -1 && hitType != 32)
                    {
                        hitType = (byte) (hitType - 32);
                        // actionQueue needs a row for every platform hit in one frame. Column 0
                        // holds the flags and column 1 the platform index; more hits than rows
                        // throw ArrayIndexOutOfBoundsException.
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
        // While holding in state 3, all platform contacts are dropped so the player passes
        // through.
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
                // A corner hit first tries landing on top. If another platform of the current
                // block still overlaps at that height, the landing is undone and the player is
                // pushed out sideways from that platform instead (18 to its right, 10 to its
                // left). The player then lands only if the original platform still overlaps.
                // hitIndex keeps the last overlapping platform found.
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
                            attackTimer = 0;
                        } else {
                            prevX = playerX;
                            playerX = platforms[hitIndex][0] - 5 << 16;
                            attackTimer = 0;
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
                // Same as the corner case above but against the underside: 20 pushes right of the
                // other platform, 12 left, and the ceiling placement is retried afterwards.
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
                            attackTimer = 0;
                        } else {
                            prevX = playerX;
                            playerX = platforms[hitIndex][0] + platforms[hitIndex][2] + 5 + 1 << 16;
                            attackTimer = 0;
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
                    attackTimer = 0;
                    break;
                case 16:
                    prevX = playerX;
                    playerX = platforms[levelNumber][0] + platforms[levelNumber][2] + 5 + 1 << 16;
                    attackTimer = 0;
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
}
