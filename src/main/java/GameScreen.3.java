import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, PlayerListener {

	byte menuCount;

	// ====================================================================
	// CORE GAME STATE

	public GulosTale game = null;

	// Chapter Info
	public  byte chapter = 0;
	public  byte chapterSelect = 0;

	// Current level index and progression
	public int levelIndex = 0;

	public int bonus = 0;

	public int frameCounter = 0;
	public int bonus2= 0;

	// ====================================================================
	// PLAYER STATE

	// Player position (fixed-point 16.16)
	public int playerX;
	public  int playerY;

	// Previous position
	public int prevX;
	public  int prevY;

	// Health and status
	public byte lives;
	public int hitCount;
	public int health;

	public byte collected;

	// Animation
	public byte facing;
	public byte state;
	public  int animFrame;
	public byte phase;
	public byte animBaseIndex;

	// Combo system
	public int comboCount;
	public boolean charging;
	public int counter;

	// Timers
	public int attackTimer ;
	public int hitTimer;

	public  boolean bossMode;

	// Game state flags
	public int initialized;
	public int bulletCount;

	public byte actionState;

	// ====================================================================
	// LEVEL STATE

	// Current level dimensions in pixels
	public int mapWidth;
	public int mapHeight;

	// Player spawn position
	public int startX;
	public int startY;

	public int maxHealth;

	public byte fontStyle;

	// Index into images
	public int backgroundIndex;

	public byte gameMode;

	public int cameraX2;
	public int cameraY2;

	// ====================================================================
	// CAMERA

	public int cameraX;
	public int cameraY;

	// ====================================================================
	// ENTITY ARRAYS

	public int[][] platforms; // [x, y, width, tileMask]
	public int[][] extraObjects;  // [x, y, w, type, h, ..., tileMask]

	public int[][] pickups;  // [x, y, type, active]

	public int[][] enemies;  // [x, y, type, ..., active, ..., startX, startY, ..., tileIndex, fixedX, fixedY, ..., originalY, linked]

	public int[][] hazards;  // [x, y, width, height, type, link]

	public int[][] backgroundGrid;
	public  byte[] bestCounts;
	public int[] bestTimes;

	public boolean hasKey = false;

	public int bonusCount;
	public byte energy;

	public static int[][] actors;
	public static int[] status;
	public static int[][] effects;

	private int activeHazardIndex;
	private byte cooldown;
	private int dashTimer ;

	private byte effectStage;

	private int[][] particles ;

	public static int[][] blinkingPickups;
	public static long[][] blinkTimers;

	private byte frameIndex;

	public boolean bossActive ;

	public long startTime = 0L;

	public int animOffset = 0;

	public int elapsedMillis = 0;

	Image images[];

	InputStream dataStream;
	byte[] dataBuffer;
	byte[] rowBuffer;

	long lastTickTime ;

	// Index of the 128-pixel block being processed / holding the spawn point
	public byte activePlayer = 0;
	// Per block: [up, right, down, left neighbour, x0/10, x1/10, y0/10, y1/10]
	public byte[][] blocks;

	private int storedValue;
	private static boolean startupFlag = true;
	boolean cachedValid = false;
	private boolean pendingFlag = false;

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

		// Keeps the previous chapterSelect so the spawn below can use the level the player came
		// from.
		bonus=chapterSelect;
		// Level number within the chapter, six per chapter; for example chapter 2, level 8 gives
		// 2. Zero is the chapter's first level.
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

		bossMode = false;
		// 2. LOAD LEVEL METADATA
		mapWidth = GulosTale.levelData[levelIndex][0];
		mapHeight = GulosTale.levelData[levelIndex][1];
		startX = GulosTale.levelData[levelIndex][3];
		startY = GulosTale.levelData[levelIndex][4];
		maxHealth = GulosTale.levelData[levelIndex][2];
		fontStyle = (byte)GulosTale.levelData[levelIndex][5];
		backgroundIndex = 0 + GulosTale.levelData[levelIndex][7];
		gameMode = (byte)GulosTale.levelData[levelIndex][8];

		// 3. ALLOCATE BUFFERS
		dataBuffer = new byte[7];
		rowBuffer = new byte[6];

		// 4. PARSING LOOP
		boolean dataFound = false;
		int tempInt = 0;
		try {
			dataStream = getClass().getResourceAsStream("myfile.bin");

			// Each chunk starts with 7 header bytes; chunks of other levels are skipped by their
			// summed row sizes (3 bytes per platform and coin, 6 per other row).
			while (dataFound == false && dataStream.read(dataBuffer) != -1) {
				// Chunk header: [chapter, level, counts of the five sections]
				if ( dataBuffer[0] == chapter && dataBuffer[1] == chapterSelect) {
					dataFound = true;

					// --- DATAPACK EXTRACTION ---

					// Platforms [x*10, y*10, w*10]
					platforms = new int[dataBuffer[2]][4];
					for (int j = 0; j < dataBuffer[2]; j++) {
						dataStream.read(rowBuffer, 0, 3);
						platforms[j][0] = rowBuffer[0] * 10;
						platforms[j][1] = rowBuffer[1] * 10;
						platforms[j][2] = rowBuffer[2] * 10;

					}

					// Obstacles
					extraObjects = new int[dataBuffer[3]][9];
					for (int j = 0; j < dataBuffer[3]; j++) {
						dataStream.read(rowBuffer, 0, 6);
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
						dataStream.read(rowBuffer, 0, 3);
						pickups[j][0] = rowBuffer[0] * 10;
						pickups[j][1] = rowBuffer[1] * 10;
						pickups[j][2] = rowBuffer[2];
					}

					// Enemies
					enemies = new int[dataBuffer[5]][17];
					blinkingPickups = new int[dataBuffer[5]][4];
					blinkTimers = new long[dataBuffer[5]][3];

					for (int j = 0; j < dataBuffer[5]; j++) {
						dataStream.read(rowBuffer, 0, 6);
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
							// Type-4 enemies never get the link flag, even when the table lists
							// them.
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
						dataStream.read(rowBuffer, 0, 6);
						hazards[j][0] = rowBuffer[0] * 10;
						hazards[j][1] = rowBuffer[1] * 10;
						hazards[j][2] = rowBuffer[2] * 10;
						hazards[j][3] = rowBuffer[3] * 10;
						hazards[j][4] = rowBuffer[4];
						hazards[j][5] = rowBuffer[5];
					}
				} else {
					// Skip chunks of other levels
					dataStream.skip((dataBuffer[2] * 3) + (dataBuffer[3] * 6) + (dataBuffer[4] * 3) +
							(dataBuffer[5] * 6) + (dataBuffer[6] * 6));
				}
			}
			dataStream.close();
		} catch (Exception e) {
		}
		// No chunk for this chapter and level, or an exception before one was read, shuts down the
		// app.
		if(dataFound==false){game.destroyApp(true);}

			// Type-5 enemies get a running number in field 11 and energy counts them;
			// assignEnemyTile skips type 5 so this number stays.
			if (null != enemies) {
				for (int i5 = 0; i5 < enemies.length; i5++) {
					if (enemies[i5][2] == 5) {
						enemies[i5][11] = energy;
						energy++;
					}
				}
			}

			if(energy>0){
				// One row per type-5 enemy; left null when there are none, and resetLevel2 loops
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

		// On a chapter's level 0, the player spawns at a hazard: the first type-8 hazard when
		// coming from level 0, or the hazard whose link field equals the previous level. Such a
		// hazard must exist in the data.
		if(chapterSelect==0 && bonus!=-1){
				tempInt=0;
				if(bonus==0){
					if (null != hazards) {
						while (tempInt < hazards.length  && hazards[tempInt][4]!=8) {
						tempInt++;
						}
						}

					} else{

						if (null != hazards) {
							while (tempInt < hazards.length && hazards[tempInt][5]!=bonus) {
								tempInt++;
							}
						}

					}

				// Offsets of 10 and 40 pixels from the hazard corner, converted to 16.16; for
				// example x 200 gives 210 << 16.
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

			// Boss mode: hide all pickups
			if (bestCounts[levelIndex] == 20 && bossActive) {
				bossMode = true;
				if (null != pickups) {
					for (int i3 = 0; i3 < pickups.length; i3++) {
						pickups[i3][3] = 0;
					}
				}
			}
			resetLevel2();

			// This unlock runs after resetLevel2, which zeroes fields 6 and 7 of types 4 and up;
			// moving it before the reset would undo it.
			if(chapterSelect==0){

				boolean levelsUnlocked = true;
				int esu=0;

				// Level 0 is left out; esu counts levels whose best count has reached that level's
				// target in column 5.
				for (int i9 = 1; i9 < bestCounts.length; i9++) {
					if (bestCounts[i9] < GulosTale.levelData[i9][5]) {
						levelsUnlocked = false;
					}
					else{
						esu++;

					}

				}

				if (null != extraObjects) {
					for (int i5 = 0; i5 < extraObjects.length; i5++) {
						if (extraObjects[i5][3] == 6) {
							// Field 4 was stored times 10, so dividing gives the file value back;
							// an object opens once that many levels meet their target, and field 7
							// is raised to at least 3.0 in 16.16.
							if (extraObjects[i5][4] / 10 <= esu) {
								if (extraObjects[i5][7] <= 65536*3) {
									extraObjects[i5][7] = 65536*3;
								}
								extraObjects[i5][6] = 1;

							}

						}
					}
				}

			int btsu=0;
			// Counts recorded times among the chapter's first five levels; the key is granted only
			// when exactly four have one.
			for (int i9 = 0; i9 < 5; i9++) {
				if(bestTimes[((chapter-1)* 6)+i9]>-1)
				{
					btsu++;
				}
				}

			hasKey=false;
				if(btsu==4){hasKey=true;}

			}

		tempInt = 0;

		int cellW=0,cellH=0;
		int blockSize = 128;

    byte cols, rows;

    // Rounded up, so a partial block still gets a cell; for example width 300 gives 3 columns.
    cellW = mapWidth / blockSize;
          if ((mapWidth % blockSize) > 0)  {       cellW++;}

		cols = (byte) cellW;

		cellH = mapHeight / blockSize;
		if ((mapHeight % blockSize) > 0) {       cellH++;}
		rows = (byte) cellH;

		blocks =null;
		// Index = column * rows + row, because the outer loop walks x; up/down neighbours are
		// index -1/+1 and left/right are -rows/+rows, with -1 at the map edge.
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

	              // Bounds are stored divided by 10 in a byte, so a block edge must stay at or
	              // below 1279 pixels; a block starting at 1152 would give 128, which wraps
	              // negative.
	              blocks[activePlayer][4] = (byte)(j4 /10);
	              blocks[activePlayer][5] = (byte)((j4 + blockSize) /10);
	              blocks[activePlayer][6] = (byte)(j3 /10);
	              blocks[activePlayer][7] = (byte)((j3 + blockSize) /10);
	              activePlayer++;
		        }
	    	  }

	      // The spawn block is looked up from startX and startY, not from a hazard spawn; if no
	      // block contains the point, activePlayer keeps rows*cols from the loop above.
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
	                  // A platform counts as 20 pixels tall; its mask gets every block it overlaps
	                  // plus all eight neighbours of each such block.
	                  if (platforms[j4][0] < blocks[j5][5] * 10 && platforms[j4][0] + platforms[j4][2] >= blocks[j5][4] * 10 && platforms[j4][1] < blocks[j5][7] * 10 && platforms[j4][1] + 20 >= blocks[j5][6] * 10) {
	                        // Java uses only the low five bits of the shift count, so the mask
	                        // gives each block its own bit only while rows*cols is at most 32;
	                        // block 32 would share block 0's bit.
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
	              // Same neighbourhood marking as for platforms, but the height comes from field 4
	              // of the object.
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
	  // The first tick is held back 250 ms after loading.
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

// Both camera copies start equal after a jump.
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

	private void resetLevel2() {

		// In boss mode the limit comes from column 6 and health starts at 0, then rises in
		// updateGame.
		if (bossMode) {
			maxHealth = GulosTale.levelData[levelIndex][6];
			health = 0;
		} else {
			health = maxHealth;
		}
		prevX = playerX;
		prevY = playerY;

		lives = 5;
		attackTimer = 0;
		hitTimer = 0;
		facing = 1;
		state = 0;
		animFrame = 0;
		phase = 1;
		animBaseIndex = 5;
		comboCount = 0;
		charging = false;
		initialized = 1;
		actionState = 0;

		cooldown = 0;
		collected = 0;

		if (null != pickups) {
			for (int i3 = 0; i3 < pickups.length; i3++) {
				if (bossMode) {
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

				// Fields 8 and 9 keep the start position for later resets; 12 and 13 are the 16.16
				// copies.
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
				// Types 4 and up start closed; lower types start from the value loaded into field
				// 5.
				if (extraObjects[i3][3] >= 4) {
					extraObjects[i3][6] = 0;
				} else {
					extraObjects[i3][6] = extraObjects[i3][5];
				}
			}
		}

		// The shared static arrays need at least 3 rows for actors and effects, 3 status entries
		// and 9 particle rows of 6.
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

				status[0] = 0;
				status[1] = 0;
				status[2] = -1;

		// 12.0 in 16.16; state 8 keeps physics off until the player leaves it.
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

						if (bossMode) {
							// Health can reach 999 at most, since it grows by one only while below
							// it.
							if (health < 999) {

								// A gap over one second counts as zero, so a pause or stall costs
								// no health; normally one point per second changes.
								long currentSeconds = GulosTale.currentTimeSeconds();
								long bonus4l = currentSeconds - bonus2;
								if (bonus4l > 1L) {
									bonus4l = 0L;
								}

								health = (int) (health + bonus4l);

							}
						} else {

							// Countdown only outside a chapter's level 0 and chapter 1; reaching
							// zero starts the hit state and ends all lives.
							long currentSeconds = GulosTale.currentTimeSeconds();
							long bonus4l = currentSeconds - bonus2;
							if (bonus4l > 1L) {
								bonus4l = 0L;
							}

							health = (int) (health - bonus4l);
							if (health <= 0) {
								initHitState();
								lives = 0;
							}
						}
					}

					// ── COLLISION DETECTION ──

					int found = 0;

					found |= checkCollisions();
					found |= updatePlatforms();
					found |= updateHazards();

					// handleTurn runs only when no collision check reported contact and state is 0
					// or 1.
					if (found == 0 && (state == 0 || state == 1)) {

						handleTurn();
					}

					collectItems();
					updateEnemies2();
					updateHitbox();
				} else {
					cachedValid = false;
				}

				// Updated only while alive, so after a death the next second delta is ignored by
				// the cap above.
				bonus2 = GulosTale.currentTimeSeconds();
			} else {
				updateFall();
			}
		} catch (Exception g) {
			// Any error during the update closes the game
			game.destroyApp(true);
		}

		// Drawing runs even when the update threw, as long as the background image is loaded.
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

}
