import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameScreen extends JavaMagicGameCanvas implements Runnable,
		PlayerListener {
	private int lastLayoutKey;
	private int layoutCache;
	Image cachedImage = null;
	boolean cachedValid = false;
	public int playerX;
	public int playerY;
	public byte facing;
	public byte state;
	public int animFrame;
	public byte phase;
	public byte animBaseIndex;
	public int prevX;
	public int prevY;
	public byte lives;
	public int coins;
	public int health;
	public int cameraY3;
	public int hundredsDigit;
	public byte collected;
	public int comboCount;
	public boolean blinkOn;
	public boolean charging;
	public int counter;
	public boolean dying;
	public boolean deathPending;
	public boolean bossMode;
	public byte hitStun;
	public byte attackStep;
	public byte level;
	public int hitCounter;
	public int missCounter;
	int blinkOffset = -1;
	public int mapWidth;
	public int mapHeight;
	public byte fontStyle;
	public int backgroundIndex;
	public byte gameMode;
	public int cameraX2;
	public int cameraY2;
	public int[][] platforms;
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
	public static int[][] actors;
	public static int[] highScores;
	public static int[][] effects;
	public static int[][] blinkingPickups;
	public static long[][] blinkTimers;
	private int activeHazardIndex;
	private int attackX;
	private int hazardPhase;
	private boolean muted;
	private byte hazardType;
	private byte hazardFlags;
	public int heroX;
	private byte cooldown;
	private int projX;
	private int projY;
	private byte lastFacing;
	private byte effectStage;
	public byte orbCount = 0;
	private int[][] particles;
	public boolean bossActive;
	public GulosTale game = null;
	public boolean demoMode = false;
	public byte chapter = 0;
	public byte chapterSelect = 0;
	public Graphics graphics;
	public int frameCounter = 0;
	public int frameCounter2 = 0;
	public long elapsedMillis = 0L;
	public int frameDelta = 0;
	public int animOffset = 0;
	public int collectFlashTime = 0;
	Font fontSmall = null;
	Image[] images;
	public byte activePlayer = 0;
	private boolean confirmed = false;

	/**
	 * Draws one frame back to front: background, platforms, pickups, blinking pickups, extra
	 * objects, enemies, grid sprites, hazards and signs, title box, actors, particles, the
	 * highScores sprite, effects, the player, then the HUD. It also advances animation timers and
	 * one-shot states, so calling it twice in a frame runs those sequences twice as fast.
	 */
	private void drawScene() {
		try {
			// The camera freezes once no lives remain.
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
			// Anchor 20 is TOP|LEFT. Without the image the 128 by 128 screen is filled instead.
			if (this.images != null && this.images[this.backgroundIndex] != null) {
				this.graphics
						.drawImage(this.images[this.backgroundIndex], 0, 0, 20);
			} else {
				this.graphics.setColor(0, 100, 0);
				this.graphics.fillRect(0, 0, 128, 128);
			}

			if (null != this.platforms) {
				for (int index = 0; index < this.platforms.length; ++index) {
					// Bit activePlayer of element 3 decides which players see this platform.
					// Example: activePlayer 1 tests bit value 2. Platforms are culled with a fixed
					// 20 px height.
					if ((this.platforms[index][3] & 1 << this.activePlayer) != 0
							&& this.platforms[index][0] <= this.cameraX2 + 128
							&& this.platforms[index][0] + this.platforms[index][2] >= this.cameraX2
							&& this.platforms[index][1] <= this.cameraY2 + 128
							&& this.platforms[index][1] + 20 >= this.cameraY2) {
						// bonusCount and loadTotal act as per-platform scratch. They hold the
						// width hidden more than 20 px beyond the left and right screen edges, and
						// are reset for each visible platform.
						this.bonusCount = 0;
						this.loadTotal = 0;
						// Sprite frames are gameMode * 4 plus 0 for the left cap, 1 for the right
						// cap, 2 for the middle and 3 for a single tile.
						if (this.platforms[index][2] <= 20) {
							this.drawImageSprite(this.images[50],
									this.platforms[index][0] - this.cameraX2,
									this.platforms[index][1] - this.cameraY2,
									3 + this.gameMode * 4, 20, 20);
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
										0 + this.gameMode * 4, 20, 20);
							}

							if (this.platforms[index][0]
									+ this.platforms[index][2] > this.cameraX2
									+ 128 + 20) {
								this.loadTotal = this.platforms[index][0]
										+ this.platforms[index][2]
										- (this.cameraX2 + 128 + 20);
							}

							if (this.platforms[index][2] > 20) {
								// innerEnd stops one tile before the right cap. It is pulled in
								// further by whole tiles lying past the right margin.
								int innerEnd = this.platforms[index][2]
										- 20
										- (this.loadTotal - this.loadTotal % 20);

								// Both bounds are rounded down to whole 20 px tiles, so the tiling
								// stays aligned to the platform origin when either end is off
								// screen. Example: x 0, width 200, cameraX2 75 gives bonusCount
								// 55, so drawing starts at offset 60.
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
												this.gameMode, 60, 20);
										// Together with the loop's += 20 this advances 60 px.
										// Width 200 from offset 20: wide pieces at 20 and 80, then
										// 20 px pieces at 140 and 160, then the right cap at 180.
										offset += 40;
									} else {
										this.drawImageSprite(
												this.images[50],
												this.platforms[index][0] + offset
														- this.cameraX2,
												this.platforms[index][1]
														- this.cameraY2,
												2 + this.gameMode * 4, 20, 20);
									}
								}
							}

							// The right cap is drawn only when the platform end lies within 20 px
							// past the right screen edge.
							if (this.loadTotal == 0) {
								this.drawImageSprite(
										this.images[50],
										this.platforms[index][0]
												+ this.platforms[index][2] - 20
												- this.cameraX2,
										this.platforms[index][1]
												- this.cameraY2,
										1 + this.gameMode * 4, 20, 20);
							}
						}
					}
				}
			}

			if (this.cachedImage != null) {
				this.noOp();
				this.cachedValid = true;
			}

			if (null != this.pickups) {
				for (int index = 0; index < this.pickups.length; ++index) {
					// Pickups are culled vertically only. Bit 0 of element 3 marks them active.
					if (this.pickups[index][1] + 10 >= this.cameraY2
							&& this.pickups[index][1] - 10 <= this.cameraY2
									+ 128 && (this.pickups[index][3] & 1) != 0) {
						if (this.pickups[index][2] == 6) {
							this.graphics.drawImage(this.images[19],
									this.pickups[index][0] - 10 - this.cameraX2,
									this.pickups[index][1] - 10 - this.cameraY2,
									4 | 16);
							// The three sparkles show for 3 frames out of 13, 9 and 17. Their
							// combined pattern repeats only every 1989 frames.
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
							// Frame steps 0, 1, 2, 1, each held 4 ticks of frameCounter2, giving a
							// ping-pong cycle of 16 ticks.
							int frame = (this.frameCounter2 >> 2) % 4;
							if (frame == 3) {
								frame = 1;
							}

							// The sheet holds 4 pickup types per row, so the frame selects the row
							// and element 2 the column.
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

					// Timer row layout: 0 is the current interval, 1 is the visible flag, 2 is the
					// next toggle time. Each toggle shortens the interval by 33, so a start of 330
					// gives intervals 297, 264 and so on down to 0 after ten toggles.
					if (this.elapsedMillis >= blinkTimers[index][2]) {
						blinkTimers[index][0] -= 33L;
						blinkTimers[index][1] = blinkTimers[index][1] == 0L ? 1L
								: 0L;
						blinkTimers[index][2] = this.elapsedMillis
								+ blinkTimers[index][0];
					}

					// Once the interval runs out, the pickup is forced visible and stops toggling.
					// blinkTimers must have at least as many rows as blinkingPickups.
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
						// Kinds 1 and 2 shift by the 16.16 offset in element 7, vertically or
						// horizontally. They are drawn without screen culling.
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
								// hazardPhase is 16.16 fixed point and only advances while the
								// bumped object is on screen. It reaches 196608 (3.0) after about
								// 371 units of frameDelta (196608 / 531). This method never resets
								// it.
								this.hazardPhase += 531 * this.frameDelta;
								int lift;
								// The full 10 px lift applies only in the middle third of the
								// bump, phase 1.0 to 2.0. The first and last thirds use 6 px.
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
										// The column under attackX rises by the full lift and its
										// direct neighbours by half. Every other column stays
										// flat.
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

								// Ends the bump once the phase passes 3.0. From the next frame
								// this object takes the plain path.
								if (this.hazardPhase >= 196608) {
									this.activeHazardIndex = -1;
								}
								// This break leaves the switch, not the loops, so the bumped
								// object skips the plain redraw below. The other objects carry on
								// as normal.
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
						// A kind-5 object is drawn only while element 6 is 0.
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
							// Element 7 is 16.16. Frames 0 to 2 are drawn and the sprite
							// disappears once it reaches 3.0.
							int frame = this.extraObjects[index][7] / 65536;
							if (frame < 3) {
								this.drawSprite(this.images[54],
										this.extraObjects[index][0]
												- this.cameraX2,
										this.extraObjects[index][1]
												- this.cameraY2, frame, 20, 20);
							}

							// A value of 0 stays put here. The sequence runs only after element 7
							// has been made positive, and it stops advancing at 196608.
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
					// Bit 0 of element 6 marks the enemy shown. Elements 8 and 9 are its pixel
					// position, with the sprite anchored at its bottom centre.
					if ((this.enemies[index][6] & 1) != 0
							&& this.enemies[index][9] + 8 >= this.cameraY2
							&& this.enemies[index][9] - 8 <= this.cameraY2 + 128) {
						// Bit 3 of element 6 selects the fixed frame 3, or frame 3 plus the
						// per-facing offset. Type 7's facing offset is 5 frames; the other types
						// use 4.
						if ((this.enemies[index][6] & 8) == 0) {
							if (this.enemies[index][2] == 7) {
								// For type 7, element 10 is rewritten every frame from the timer
								// in element 7, or from element 14 once the timer is negative.
								// Anything else stored in element 10 is lost. Timer 150 gives
								// frame 4; 0, 200 to 699, and 1000 or more give frame 0.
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
									// The head sits 4 px above the body, 3 px higher again on body
									// frame 2. With no timer it also sinks by element 14 / 2000 -
									// 4; element 14 of 0 gives -4.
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
								// The head offset is element 14 / 1500 minus 2 across and minus 6
								// down, mirrored horizontally for the other facing. Element 14 of
								// 3000 gives 0 across and -4 down.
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
				// Grid positions and frames are 16.16 and are drawn only while energy is positive.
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
					// The flag bits are tested in the order 1, 4, 8, 16, so a hazard with several
					// bits set is drawn only as the first match.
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
								// Six level slots per chapter. Chapter 2 with element 5 equal to 3
								// gives index 9 into bestCounts and levelData.
								this.heroX = (this.chapter - 1) * 6
										+ this.hazards[index][5];
								// Slot 5 is drawn only once hasKey is set.
								if (this.hazards[index][5] != 5
										|| this.hasKey
										&& this.hazards[index][5] == 5) {
									// Frame 1 shows once the best count reaches the level's target
									// in element 5.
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

								if (this.muted
										&& this.hazardType == this.hazards[index][5]
										&& this.hazardFlags == this.hazards[index][4]) {
									if (this.hazards[index][5] == 5) {
										if (this.hasKey) {
											if (this.bestCounts[this.heroX] > 0) {
												this.drawSpeechBubble(
														this.hazards[index][0]
																- this.cameraX2,
														this.hazards[index][1]
																- this.cameraY2,
														TextResources.strings[27],
														TextResources.strings[28]);
											} else {
												this.drawSpeechBubble(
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
										// When string 46 is empty, the target number is appended
										// to the title instead and the detail line stays empty.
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

										this.drawSpeechBubble(
												this.hazards[index][0]
														- this.cameraX2,
												this.hazards[index][1]
														- this.cameraY2, title,
												detail);
									} else if (this.bestCounts[this.heroX] == 20
											&& this.bossActive) {
										// Times are seconds shown as m:ss. The tens and units of
										// seconds are appended separately to keep the leading
										// zero: 125 becomes "2:05".
										if (this.bestTimes[this.heroX] == -1) {
											this.drawSpeechBubble(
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
											this.drawSpeechBubble(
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
										this.drawSpeechBubble(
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
								if (this.muted
										&& this.hazardType == this.hazards[index][5]
										&& this.hazardFlags == this.hazards[index][4]) {
									if (this.chapter == 1) {
										switch (this.chapterSelect) {
										case 1:
											this.drawSpeechBubble(
													this.hazards[index][0]
															- this.cameraX2,
													this.hazards[index][1]
															- this.cameraY2,
													TextResources.strings[52],
													TextResources.strings[53]);
											break;
										case 2:
											this.drawSpeechBubble(
													this.hazards[index][0]
															- this.cameraX2,
													this.hazards[index][1]
															- this.cameraY2,
													TextResources.strings[54],
													TextResources.strings[55]);
											break;
										case 3:
											if (this.demoMode) {
												this.drawSpeechBubble(
														this.hazards[index][0]
																- this.cameraX2,
														this.hazards[index][1]
																- this.cameraY2,
														TextResources.strings[56],
														TextResources.strings[57]);
											} else {
												this.drawSpeechBubble(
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
										this.drawSpeechBubble(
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
							if (this.muted
									&& this.hazardType == this.hazards[index][5]
									&& this.hazardFlags == this.hazards[index][4]) {
								// The shown number is element 5 minus 1.
								this.drawSpeechBubble(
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
							&& this.muted
							&& this.hazardType == this.hazards[index][5]
							&& this.hazardFlags == this.hazards[index][4]) {
						// Only the last matching trigger is kept. The box is drawn after the loop
						// so it lies over every hazard.
						titleHazard = index;
					}
				}
			}

			if (titleHazard != -1) {
				this.drawTitleBox(TextResources.strings[GulosTale.keyCodesFire[this.hazardType]]);
			}

			for (int index = 0; index < 3; ++index) {
				if (actors[index][3] > 0) {
					// In its last 1.0 of 16.16 time the actor is skipped on odd frames, which
					// makes it blink.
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
						// Kind 3 treats element 5 as an enemy index and takes that enemy's type as
						// the frame. A set facing bit remaps the type to its mirrored frame.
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
					// A finished actor plays a two-frame burst. Values below 6 draw the first
					// frame and move to 6; 6 draws the second and clears the slot to 0.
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
				// Exactly 9 particle rows are read. Each active one cycles frames 1 to 3 by its
				// index.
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

			// A negative element 2 hides this sprite; otherwise element 2 holds its 16.16 frame.
			if (highScores[2] > -1) {
				this.drawSprite(this.images[31], highScores[0]
						- this.cameraX2, highScores[1]
						- this.cameraY2, highScores[2] >> 16, 24, 24);
			}

			for (int index = 0; index < 3; ++index) {
				// Above 2000 the effect is drawn steadily; below that it shows on odd frames only.
				// Element 3 flips between frames 0 and 1 on every drawn frame.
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
				// While comboCount is positive the player blinks every frame, except while
				// charging.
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
					// Starts a 5-frame effect at the player's world position, shifted 3 px against
					// the facing. It is not restarted while one is still running.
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
						// phase must be nonzero. A zero makes the % throw, and the catch at the
						// bottom then destroys the app. Facing 1 uses frames 0 to 14 of this
						// sheet; the other facing adds 15.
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

					// A pending death becomes dying only on a frame where the player was visible.
					// The dying sprite then shows for exactly one frame.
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

				if (this.cooldown > 0 || this.hitStun > 0) {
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
					// effectStage -1 is idle. Stage 0 draws a single image, stages 1 to 3 draw
					// frames 0 to 2 (plus 3 for the other facing), then it returns to -1.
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

				// level counts 1 to 5 and draws frames 0 to 4, then returns to 0.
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
				// States 8 and 9 take their frame from animFrame. Values 0 to 3 use player frames
				// 9 to 12, 4 to 10 use the 32 px sheet frames 0 to 6, and larger values draw
				// nothing.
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
				// Three digit cells. Health 257 gives units 7, hundreds 2 and tens (257 - 200 - 7)
				// / 10 = 5.
				this.cameraY3 = this.health % 10;
				this.hundredsDigit = this.health / 100;
				// The hundreds cell is clamped to sprite frame 10.
				if (this.hundredsDigit > 10) {
					this.hundredsDigit = 10;
				}

				// Low health flashes on the second half of each 500 ms period, using the alternate
				// digit sheet and the warning box.
				if (!this.bossMode && this.health <= 30
						&& this.elapsedMillis % 500L >= 250L) {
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
					// Restores the full 128 by 128 clip for the drawing that follows.
					this.graphics.setClip(0, 0, 128, 128);
					// Runs on every visible half-period frame while health stays exactly 30, not
					// just once.
					if (30 == this.health) {
						this.selectLevel((byte) 11, (byte) 1);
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
					// Adding half of frameDelta before the full subtraction below makes this
					// banner last twice as long. 1000 with frameDelta 50 falls by 25 per frame,
					// lasting 40 frames.
					this.frameCounter += this.frameDelta / 2;
				} else {
					// The slide is 16.16 and capped at 94.0 (6160384). It is not reset here.
					this.animOffset += this.frameDelta * 10240;
					if (this.animOffset > 6160384) {
						this.animOffset = 6160384;
					}

					// Shown steadily above 2000, then blinking with a 400 period.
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

						// Text wider than 72 px widens the box, and the box always gets 4 px of
						// padding.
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

			if (this.chapterSelect != 0 && !this.bossMode) {
				this.graphics.drawImage(this.images[27], 82, 1, 4 | 16);
				// Reaching fontStyle makes the counter flash for about 3000 units of frameDelta.
				// After that it switches to the third digit sheet.
				if (this.collected >= this.fontStyle && this.chapter != 1) {
					if (this.collectFlashTime <= 3000) {
						this.collectFlashTime += this.frameDelta;
						if (this.elapsedMillis % 500L < 250L) {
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
			// The clip reveals one 5 px icon per life plus 1 px, so 3 lives show 16 px of the
			// strip.
			this.graphics.setClip(17, 3, 1 + this.lives * 5, 11);
			this.graphics.drawImage(this.images[46], 17, 3, 4 | 16);
			this.graphics.setClip(0, 0, 128, 128);
			if (this.chapterSelect != 0 && this.chapter != 1 && this.health <= 0
					&& !this.bossMode) {
				this.graphics.setFont(this.fontSmall);
				this.graphics.setColor(16777215);
				this.graphics.drawString(
						TextResources.strings[41],
						66, 66, 16 | 1);
			}
		} catch (Exception ex) {
			// Any runtime exception while drawing, such as a bad index or a null image, ends the
			// application rather than skipping the frame.
			this.game.destroyApp(true);
		}

	}

}
