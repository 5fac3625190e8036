import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, PlayerListener  {  

    int lastKey = -1;
    public boolean paused = false;
    // true while a key is still being held
    boolean holding = false;
    // player position in 16.16 fixed point
    public int playerX;
    public int playerY;
    public int attackTimer;
    public int hitTimer;
    public byte facing;
    public byte state;
    public int animFrame;
    public byte phase;
    public byte animBaseIndex;
    public int score;
    public int bestScore;
    public byte lives;
    public int fadeLevel;
    public int scoreHigh;
    public int scoreLow;
    public int hitCount;
    public int health;
    public int cameraY3;
    public byte collected;
    public int counter;
    public boolean timeAttackMode;
    public int initialized;
    public int[][] actionQueue;
    public int stageTimer;
    public byte attackReady;
    public byte attackStep;
    public int mapWidth;
    public int mapHeight;
    public int maxHealth;
    public byte fontStyle;
    public int cameraX2;
    public int cameraY2;
    public int cameraX;
    public int cameraY;
    public int[][] extraObjects;
    /**
     * Per enemy: [6] flag bits (1 must be set for shots and blocks to interact, 4 marks a block
     * sitting on it, 8 marks it already hit); [8],[9] its bottom-centre point in pixels; [12],[13]
     * its position in 16.16.
     */
    public int[][] enemies;
    public int[][] hazards;
    public int[][] backgroundGrid;
    public byte[] bestCounts;
    public int[] bestTimes;
    public byte activeSlot = 0;
    // 0 = left, 1 = right, 2 = straight
    public byte facingDir = 0;
    /**
     * Three block slots used round-robin. Per slot: [0],[1] top-left in pixels on a 20-pixel grid,
     * [3] remaining life in 16.16 (zero or less means gone), [4] drawing stage 0 to 3, [5] index
     * into enemies of the enemy it sits on, or -1.
     */
    public static int[][] actors;
    /**
     * [0],[1] popup position in pixels, [2] its 16.16 timer; -1 in [2] hides it.
     */
    public static int[] popupState;
    public byte effectIndex = 0;
    public static int[][] effects;
    public static int[][] blinkingPickups;
    public static long[][] blinkTimers;
    private byte hazardType;
    private boolean ceilingHazard;
    private byte cooldown;
    // thrown shot position and vertical speed
    private int projX;
    private int projY;
    private int dashTimer;
    // direction the shot was thrown in
    private byte lastFacing;
    private byte effectStage;
    public byte orbCount = 0;
    private int[][] particles;
    private byte particleBias;
    public byte introPhase = 0;
    public GulosTale game = null;
    public byte difficulty = 3;
    public boolean demoMode = false;
    public byte chapter = 0;
    public byte chapterSelect = 0;
    public int levelIndex = 0;
    public int inputKey;
    public int frameCounter2 = 0;
    public int bonus2 = 0;
    public long startTime = 0L;
    public int frameDelta = 0;
    public boolean bounceUp = false;
    public int animOffset = 0;
    public int elapsedMillis = 0;
    public boolean resetPending = true;
    byte menuId;
    byte actionResult;
    byte menuCount;
    public byte activePlayer = 0;
    private static int heldKeys = 0;
    boolean keyConsumed = false;
    private boolean loading = false;
    private static boolean firstRun = true;
    // camera movement of the last update
    private int lastX = 0;
    private int lastY = 0;
    private static boolean allowLanding = true;

    /**
     * The target keeps the player 64 pixels from the left and 60 above the bottom of a 128-pixel
     * view, clamped to the map. cameraX2/cameraY2 trail the target by at most 12 pixels per call
     * and lastX/lastY record the actual move: cameraY2 0 with target 30 goes 12, 24, 30, lastY 12,
     * 12, 6.
     */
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

    /**
     * Each call lowers animFrame by 0xFFFF in total; at or below 0x10000 the sound plays and
     * walking starts.
     */
    private void tickStateTimer() {
        animFrame++;
        animFrame -= 0x10000;
        if (animFrame <= 0x10000) {
            playSound((byte) 5, (byte) 0);
            updateWalking();
        }
    }

    /**
     * Each call adds 1.0 in 16.16, so nothing happens until the twelfth call from zero reaches
     * 0xC0000. A chapter spans six level indices, so chapter 2 starts at loadLevel(6).
     */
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
                    difficulty = 3;
                    game.showBackCommand();
                    resetPending = true;
                } else {
                    chapterSelect = -1;
                    chapter = 2;
                    loadLevel((chapter - 1) * 6);

                }
            } else {
                if (timeAttackMode) { // if timeAttack_mode

                    // In this mode health carries the run's result and passes only below
                    // maxHealth.
                    if (health < maxHealth) {
                        // Lower is better and -1 means no record yet; the record is written and
                        // saved only on improvement, with the saveGame result landing in paused.
                        if (health < bestTimes[levelIndex] || bestTimes[levelIndex] == -1) {
                            bestTimes[levelIndex] = health;
                            paused = game.saveGame();
                        }
                        actionResult = 1;
                    } else {
                        actionResult = 0;
                    }

                } else if (chapterSelect == 5) {
                    bestCounts[levelIndex] = 1;
                    actionResult = 1;
                    paused = game.saveGame();
                } else if (collected < fontStyle) { // if not all collected
                    actionResult = 0;
                } else {
                    // bestCounts only rises, so a replay with fewer items keeps the old count and
                    // skips the save.
                    if (collected > bestCounts[levelIndex]) {
                        bestCounts[levelIndex] = collected;
                        paused = game.saveGame();
                    }
                    actionResult = 1;
                }
                bounceUp = false;
                elapsedMillis = 0;
                animOffset = 0;
                menuCount = 2;
                menuId = 2;
                difficulty = 6;
                resetPending = true;
                game.showBackCommand();
            }
        }
    }

    /**
     * Drops to idle first, then dispatches on MIDP number-key codes: 0x32 ('2') jumps, 0x31/0x33
     * ('1','3') place a block, 0x34/0x36 ('4','6') walk, 0x35 ('5') acts only while attackReady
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
            if (attackReady == 0 && cooldown == 0) {
                beginAction();
            }
            resetKeyState();
        }
    }

    private void handleJumpState() { 

        // hitTimer is set only on entering state 2, so repeated calls do not restart the jump.
        if (state != 2) {
            animFrame = 0;
            state = 2;
            phase = 1;
            animBaseIndex = 0;
            hitTimer = 0x2600;
            attackTimer = 0;
            playSound((byte) 0xE, (byte) 0);
            resetKeyState();
        } else if (attackReady > 0) {
            animFrame += 0x20c * frameDelta;
        }

        // Bits 4 and 32 are the GameCanvas LEFT_PRESSED and RIGHT_PRESSED masks, so a held
        // direction steers as well as a fresh press. facing 1 is left, 2 is right.
        if (inputKey == 0x34 || (heldKeys & 4) != 0) {
            facing = 1;
            attackTimer = -3328;
        } else if (inputKey == 0x36 || (heldKeys & 32) != 0) {
            facing = 2;
            attackTimer = 3328;
        }  else if (inputKey == 0x33 || inputKey == 0x31) {
            advancePlatform();
        }  else if (inputKey == 0x35) {
            if (attackReady == 0 && cooldown == 0) {
                beginAction();
            }
            resetKeyState();
        }

    }

    private void updateAirborne() {
    	
        animFrame += 0x20c * frameDelta;
        // Integer part 4 ends the move and returns to phase 1.
        if ((animFrame >> 16) >= 4) {				
            animFrame = 0;
            phase = 1;
            animBaseIndex = 0;
        } else if (animFrame >= 0x20000) {
            // From 2.0 on, with the feet at or above the block top, attackTimer is set at 176 per
            // pixel of distance to the block edge: facingDir 1 with the player 10 pixels right of
            // the block's left edge gives 3840 - 1760 = 2080.
            if ((playerY >> 16) <= actors[activeSlot][1]) { 
                if (facingDir == 0) {
                    attackTimer = -3840 - ((((playerX >> 16) - actors[activeSlot][0]) - 20) * 176);
                } else if (facingDir == 1) {
                    attackTimer = 3840 - (((playerX >> 16) - actors[activeSlot][0]) * 176);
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

        // A new placement mid-move is allowed only once the feet are more than 20 pixels below the
        // block top.
        if ((inputKey == 0x33 || inputKey == 0x31) && (playerY >> 16) > actors[activeSlot][1] + 20) {
            handleTurn();
            advancePlatform();
        }
    }

    /**
     * Also called in state 6 or 3, where only the stage update after resetKeyState runs.
     */
    private void advancePlatform() {
        // check if the current beam can be placed

        if (state != 6 && state != 3) {
            // The slot advances before the checks; every rejection steps it back, wrapping -1 to
            // 2, so a refused placement uses up no slot.
            activeSlot++;
            activeSlot %= 3;


            if (inputKey == 0x31) {
                facing = 1;
                facingDir = 0;


                // scoreHigh and scoreLow are scratch x and y of the target cell. A left placement
                // is refused once the cell would start left of -5.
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

            // Snap y to a 20-pixel row: y=47 gives 47-7-20=20, and since 47-20=27>20 it moves to
            // 40; y=40 stays at 20.
            scoreLow = (playerY >> 16) - (playerY >> 16) % 20 - 20;
            if ((playerY >> 16) - scoreLow > 20) {
                scoreLow += 20;
            }
            // Round x to the nearest multiple of 20, remainders above 10 going up: 34 gives 40, 29
            // gives 20. Java's % keeps the sign, so -5 gives 0.
            if (scoreHigh % 20 > 10) {
                scoreHigh = scoreHigh - scoreHigh % 20 + 20;
            } else {
                scoreHigh -= scoreHigh % 20;
            }
                   
            // The cell and its neighbour on the side opposite facing must both be free.
            if (isBlocked(scoreHigh, scoreLow) || isBlocked(scoreHigh + (facing == 1 ? 20 : -20), scoreLow)) {
                activeSlot--;
                if (activeSlot < 0) {
                    activeSlot = 2;
                }

                resetKeyState();
                return;
            }
                   
            // A fresh block lives 229376 (56<<12). One landing within 10 pixels of an active
            // enemy's centre snaps 20 pixels above its feet, latches with 114688 (28<<12) and sets
            // bit 4 on the enemy; only the first match counts.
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
            attackTimer = 0;
            hitTimer = 0;
            
        }
        resetKeyState();


        // Stage follows remaining life: above 54<<12 stage 0, above 52<<12 stage 1, then 2 for a
        // free block and 3 for a latched one, which goes straight to 3.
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
            // When fadeLevel is 1 the move is abandoned for idle and the flag cleared, leaving
            // hitTimer untouched.
            if(fadeLevel == 1) {
              handleKeyState() ;
              fadeLevel = 0 ; 

              return;
            }

            // hitTimer grows 192 per pixel the feet sit below the block top beyond 20: 20 gives
            // 9175, 30 gives 11095.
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
     * attackTimer moves 16*frameDelta per call in the held direction; idle resumes only when it is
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
                attackTimer -= 16 * frameDelta;
                if (keyConsumed) {
                    resetKeyState();
                }
            } else if (inputKey == 0x36) {
                facing = 2;
                attackTimer += 16 * frameDelta;
                if (keyConsumed) {
                    resetKeyState();
                }
            }  
            if (attackTimer == 0) {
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
        } else if (attackReady > 0) {
            animFrame += 0x20c * frameDelta;
        }

        if (inputKey == 0x33 || inputKey == 0x31) {
            advancePlatform();
        } else if (inputKey == 0x34) { 
            facing = 1;
            attackTimer = -3328;

        } else if (inputKey == 0x36) {
            facing = 2;
            attackTimer = 3328;

        }
    }

    /**
     * hitTimer is set only on entry and the turn state follows once it drops below zero. A block
     * still being placed is forced to stage 2.
     */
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
                attackTimer = 0;
            } else {
                attackTimer = 0;
            }
            playSound((byte) 9, (byte) 0);
        }
        if (hitTimer < 0) {
            handleTurn();
        }
    }
    
    /**
     * Writes three consecutive rows from introPhase, which steps 0, 3, 6 and wraps, so particles
     * needs at least nine rows. particleBias keeps the three split: after two going one way, the
     * third goes the other. [4] of 1 moves left.
     */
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
        if (popupState[2] > -1) {
            // The popup timer is cleared to -1 once its integer part passes 3.
            popupState[2] += 0x20c * frameDelta;
            if ((popupState[2] >> 16) > 3) {
                popupState[2] = -1;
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
                    // [3] is upward speed losing 0x1a per frameDelta; a particle is freed once
                    // below the view bottom, cameraY2 + 128.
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
            // dashTimer is the shot's upward speed, falling the same way; the shot ends 20 pixels
            // past either view edge.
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
                        // The enemy box is 16x17 above its bottom-centre point. Enemies not
                        // active, carrying a block or already hit are skipped, only the first hit
                        // counts, and clearing cooldown ends the shot.
                        if ((enemies[i2][6] & 1) != 0 && (enemies[i2][6] & 4) == 0 && (enemies[i2][6] & 8) == 0) {
                            if (game.rectanglesOverlap(projX >> 16, projY >> 16, 20, 20, enemies[i2][8] - 8, enemies[i2][9] - 17, 16, 17)) {
                                if (enemies[i2][2] == 5) {
                                    backgroundGrid[enemies[i2][11]][2] = 0;
                                }	
                                playSound((byte) 2, (byte) 0);
                                handleItemHit(i2);
                                enemies[i2][6] |= 8;
                                enemies[i2][14] = 0x1A00;
                                popupState[0] = (enemies[i2][8] - 8) - 4;
                                popupState[1] = (enemies[i2][9] - 17) - 4;
                                popupState[2] = 0;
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
                                    popupState[0] = (projX >> 16) - 6;
                                    popupState[1] = projY >> 16;
                                } else {
                                    popupState[0] = extraObjects[i2][0] - 6;
                                    popupState[1] = extraObjects[i2][1];
                                }

                                popupState[2] = 0;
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
            // When a block's life runs out its latched enemy is released: hit effect, bit 1
            // cleared, link reset to -1.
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

                // Type 1 moves vertically and type 2 horizontally by the 16.16 offset [7]. The
                // rider test needs the feet exactly on top and uses the offset from before this
                // call's move.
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

                // [7] bounces between 0 and [4]<<16 at speed [6]; a negative [4] travels the other
                // way. [4]=3 bounces between 0 and 196608.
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
                // carryOffset keeps the rider's x relative to a type-2 platform's moving left
                // edge.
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
        // Item popups show only outside time attack. Effect slots cycle 0, 1, 2, overwriting the
        // oldest; [2] counts 0x2EE0 (12000) down by frameDelta.
        if (!timeAttackMode && enemies[itemIdx][16] == 1) {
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

    /**
     * Both tables are indexed by enemy index, so each needs at least as many rows as enemies. The
     * pickup variant is itemIdx % 4.
     */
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

    /**
     * Probes 8 pixels ahead in the walking direction ([3]==2 means +x) at foot height; the point
     * must lie within the block's 20 columns and in the 20 rows below its top, top row excluded.
     * Latched blocks are ignored. Returns the first slot or -1.
     */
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

    /**
     * Overlap of the enemy's 16x17 box with a free block, shrunk by extry on the left and top and
     * 2*extry on the right and bottom; with 0, touching edges count. Leaves the box corner in
     * scoreHigh and scoreLow.
     */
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

    /**
     * Same probe as findPlatformBelow on a backgroundGrid row ([0],[1] in 16.16, [3] direction);
     * latched blocks count too.
     */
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

}
