import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, PlayerListener  {
	private static boolean canRender = true;
	public boolean paused = false;
	/**
	 * playerX, playerY, prevX and prevY are 16.16 fixed point; hitTest uses only the integer part.
	 */
	public int playerX;
	public int playerY;
	public int attackTimer;
	public int hitTimer;
	public int prevX;
	public int prevY;
	public int scoreHigh;
	public int scoreLow;
	public int coins;
	public int hitCount;
	public int scrollX;
	public int scrollY;
	public byte hitFlags;
	public int tickCount;
	private byte pendingMode;
	public int stateCounter = 0;
	public Graphics graphics;
	public int frameCounter2 = 0;
	public boolean bounceUp = false;
	public int animOffset = 0;
	public int elapsedMillis = 0;
	Font fontSmall = null;
	Font fontLarge2 = null;
	Font fontLarge = null;
	byte menuId;
	byte actionResult;
	byte textPage;
	Image[] images;
	private String wrappedText = null;
	private char[] wrappedChars = null;
	private Font wrapFont = null;
	private int wrappedPage;
	private int wrappedSize;
	/**
	 * Line i spans lineBreaks[i] to lineBreaks[i + 1]; every start but the first sits on its
	 * separator.
	 */
	private int[] lineBreaks = null;
	private int lineCount = 0;
	private boolean textTruncated = false;
	private static boolean drawTextEnabled = true;
	private int bubbleOffset = 0;
	private long bubbleTime = 0L;
	private String ownerName = null;
	private static boolean allowLanding = true;
	private boolean flagActive;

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
				// Two slots beyond maxLines are needed because a break is also written one entry
				// past the newest line. The array only grows and is otherwise reused.
				if (lineBreaks == null || lineBreaks.length <= maxLines + 1) {
					lineBreaks = new int[maxLines + 2];
				}
				lineBreaks[0] = 0;
				wrapFont = graphics.getFont();
				// Forces the layout loop below unless the single-line shortcut has already set the
				// page.
				wrappedPage = -1;
				int stringWidth;
				// a single line without '|' that fits needs no wrapping
				if (text.indexOf('|') < 0 && (stringWidth = wrapFont.stringWidth(text)) <= maxWidth) {
					lineBreaks[0] = 0;
					lineBreaks[1] = text.length();
					lineCount = 1;
					wrappedPage = page;
					widest = stringWidth;
					// Example: font height 12, one line, width 50 gives (12 << 16) | 52. Callers
					// read the height with >>> 16 and the width with & 0xffff.
					wrappedSize = wrapFont.getHeight() * lineCount << 16 | 2 + (0xffff & widest);
				}
			} else if (page != wrappedPage) {
				// The page number is only compared, never used as an index. Any change lays out
				// the page after the one last laid out, starting one character past its last break
				// so that separator is skipped.
				lineBreaks[0] = lineBreaks[lineCount] + 1;
			}
			if (page != wrappedPage) {
				boolean splitOnBars = text.indexOf('|') >= 0;
				int line = 0;
				// Stays true unless the end of the text is reached within maxLines.
				textTruncated = true;
				while (line < maxLines) {
					int pos = lineBreaks[line];
					int end = pos;
					if (pos >= text.length() - 1) {
						break;
					}
					if (!splitOnBars) {
						// advance to the last space that still fits the width
						while ((pos = text.indexOf(' ', pos + 1)) >= 0
								&& wrapFont.charsWidth(wrappedChars, lineBreaks[line], pos - lineBreaks[line]) < maxWidth) {
							end = pos;
						}
					} else {
						// With '|' separators, each line ends at the next bar and its width is
						// never checked.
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
					// truncated.
					if ((charsWidth = wrapFont.charsWidth(wrappedChars, lineBreaks[line], wrappedChars.length - lineBreaks[line])) >= maxWidth && !splitOnBars) {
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
				// Falls back to the whole string's width when no measured line came out wider than
				// zero.
				if (widest == 0) {
					widest = wrapFont.stringWidth(text);
				}
				wrappedSize = height * lineCount << 16 | 2 + (0xffff & widest);
				return wrappedSize;
			}
			return wrappedSize;
		}
		wrappedChars = null;
		// Null or empty text yields height 1 and width 1. Clearing wrappedChars makes the next
		// drawText draw nothing.
		return 65537;
	}

	/**
	 * Draws the lines laid out by the last call to wrapText.
	 */
	private void drawText(int x, int y, boolean centered, Graphics g) {
		// Draws with g's current font but steps by wrapFont's height, so the font must match the
		// one active when wrapText laid the text out.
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
		setMode((byte) 15, (byte) 1);
		graphics.setClip(0, 0, 128, 128);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		if (bounceUp) {
			graphics.drawImage(images[18], 0, 4, Graphics.TOP | Graphics.LEFT);
			long currentTimeMillis = System.currentTimeMillis();
			// A different cached string means the bubble has just appeared: start 16 steps apart
			// and restart the 30 ms step timer. The wrapText call below caches strings[109], so
			// later frames take the other branch.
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
				// Centred on the measured size. For example, width 90 gives x 16 and a 100 px box.
				// This darker box shifts left by slide, and the lighter one moves right and 2 px
				// up.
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
			// Here animOffset holds milliseconds since elapsedMillis. Image 10 shows for the first
			// second, then alternates with image 11 on frameCounter2's parity for the next second,
			// then image 11 shows with text.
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
				wrapText(TextResources.strings[GulosTale.splashTextIds[actionResult]], 126, 3, textPage);
				// Placed up from the bottom by line count. With a 12 px font and one line, y = 128
				// - 24 - 3 = 101.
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
			// Down-pointing arrow: 7 px wide at y 110, narrowing to a point at y 117.
			for (int a = 7; a >= 0; a--)
				graphics.drawLine(64 - a/2, 128 - 11 - a, 64 + a/2, 128 - 11 - a);
		}
		else if (actionResult == 1){
			if (ownerName == null){
				// readVersion runs only once; its result is kept in ownerName.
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
 			// Same arrow, smaller: 5 px wide at y 119, with its point at y 124.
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
			// The upper 16 bits are the block height. Each block starts 2 px below the last, so
			// two 12 px lines move the next one down 26 px.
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

		// Every third frame, animOffset moves one step within 0 to 2 and reverses at either end.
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
		// The two sprites move in opposite directions, using frames 0 and 1 of a sheet of 10 x 6
		// frames.
		drawSprite(images[4], 94, 51 + animOffset - 8, 0, 20 / 2, 12 / 2);
		drawSprite(images[4], 94, 86 - animOffset - 8, 1, 20 / 2, 12 / 2);
		
		int offX;
		if (menuId == 0){
			if (actionResult == 0){
				offX = textX(TextResources.strings[11]);
				// Four dark copies at the diagonal offsets around the light copy at (offX + 1, 56)
				// give the label a 1 px outline. Every item below repeats this.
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
				// Item 2 is drawn grey unless paused is set.
				if (paused){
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
				if (paused){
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
			// The cursor follows rows 13 px apart: actionResult 0 puts it at y 87, beside the row
			// at 86.
			graphics.drawImage(images[5], 16, 92 + actionResult * 13 - 8 + 3, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Centres the label on x 99 unless its right edge would pass 123; then it ends 5 px before
	 * 128. Example: width 60 gives 69, which would end at 129, so 63.
	 */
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
		// scoreHigh and scoreLow take the left and top of the player's box, and coins and hitCount
		// those of the box at prevX and prevY. Every call overwrites all four. Example: playerX =
		// 40 << 16 gives a box from x 35 to 44, whose top lies 17 px above the player's y.
		hitFlags = -1;
		scoreHigh = (playerX >> 16) - 10 + 5;
		scoreLow = (playerY >> 16) - 21 + 4;
		
		coins = (prevX >> 16) - 10 + 5;
		hitCount = (prevY >> 16) - 21 + 4;
		
		// Boxes that only touch horizontally do not overlap, while touching vertical edges count.
		if (scoreHigh + 10 <= newX || scoreHigh >= newX + sprW || scoreLow + 17 < newY || scoreLow > newY + sprH)
			return hitFlags;
 		hitFlags = 0x20;
 		// With checkOnly set, only the overlap is reported: no contact flags, and allowLanding is
 		// left as it is.
 		if (checkOnly)
			return hitFlags;
		// Flag 1: standing on the top edge while hitTimer is zero.
		if (hitTimer == 0 && (playerY >> 16) == newY && scoreHigh + 10 > newX && scoreHigh < newX + sprW)
			hitFlags++;
		// Flag 2: while hitTimer is negative, the feet are on the top edge or crossed it since the
		// previous position.
		if ((hitTimer < 0 && (playerY >> 16) == newY ||
				hitTimer < 0 && (playerY >> 16) >= newY && (prevY >> 16) <= newY)
				&& scoreHigh + 10 > newX && scoreHigh < newX + sprW)
			hitFlags += 2;
		// Flag 4: while hitTimer is positive, the head reached the bottom edge from below. This
		// also clears the static allowLanding.
		if (hitTimer > 0 && scoreLow <= newY + sprH && hitCount >= newY + sprH && scoreHigh + 10 > newX && scoreHigh < newX + sprW) {
			hitFlags += 4;
			allowLanding = false;
		}
		// Flags 16 and 8 mark horizontal contact while attackTimer is negative or positive and the
		// box moved left or right. Neither is set when flag 1 is.
		if (attackTimer < 0 && scoreHigh < newX + sprW && coins > scoreHigh
				&& (hitFlags & 1) == 0)
			hitFlags += 16;
		if (attackTimer > 0 && scoreHigh + 10 > newX && coins < scoreHigh
				&& (hitFlags & 1) == 0)
			hitFlags += 8;
		return hitFlags;
	}
	
	private void drawImageSprite(Image img, int x, int y, int frame, int w, int h) {
		drawSprite(img, x, y, frame, w, h);
	}

	private void noOp(){
		
	}
 
	/**
	 * Frames sit side by side, w pixels apart, in one row. Frames 15 and above reuse frame n - 15
	 * with transform 2, the mirror. Example: x = -3, w = 10, frame 2 draws 7 px from source x 23
	 * at screen x 0.
	 */
	private void drawSprite(Image spriteSheet, int x, int y, int sprIdx, int w, int h){
        // Only the right and bottom edges are culled here; overhang on the left and top is cut off
        // below.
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
        // A sprite lying wholly past the left or top edge draws nothing.
        if (sw < 0)
        	return;
        if (sh < 0)
        	return;
        if (sh > spriteSheet.getHeight()){
        	sh = spriteSheet.getHeight();
        }
        // drawRegion throws for a region outside the sheet; it is only logged, so the frame goes
        // on without this sprite.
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
}
