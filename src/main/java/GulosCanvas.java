import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * This class is the main canvas, it draws all the screens.
 */
public class GulosCanvas extends JavaMagicGameCanvas implements Runnable,
        PlayerListener {

    //when false, the tutorial entry (chapter 2, stage 0) starts chapter 1, stage 1 instead
    public boolean paused = false;

    //player position and state

    public int playerX; //higher 16 bits = actual position
    /**
     * Both coordinates are 16.16 fixed point, so pixel position is playerY>>16 and adding 1<<16
     * moves one pixel.
     */
    public int playerY; //higher 16 bits = actual position
    public int hitTimer;
    public byte facing;
    public byte state;
    public byte phase;
    public int prevX;
    public int prevY;
    public int hitCount;
    public int health;
    public byte collected;  //number of tomatoes
    public int counter;

    //used for the boss battle

    public boolean bossMode; //indicates boss battle
    public int startX; //in tiles
    public int startY; //in tiles
    public int maxHealth;

    public byte fontStyle; //count shown against the collected tomatoes

    //camera position
    public int cameraX2;
    public int cameraY2;

    /**
     * Stored as bytes, so counts are limited to 127.
     */
    public byte [] bestCounts; //best number of tomatoes collected, -1 if not yet completed
    public int [] bestTimes; //best time, -1 if not yet completed

    public boolean hasKey=false;

    private byte spikeType;

    public boolean bossActive; //set once the special boss level has been reached

    //pointer to gulostale midlet
    public GulosTale game=null;

    public byte difficulty=3;   //game state

    public byte chapter=0;  //chapter range 1-3

    public byte chapterSelect=0;

    public int levelIndex=0;   //level index into the GulosTale.levelData array
    public Graphics g; //pointer to graphics

    //various usage counters
    public int frameCounter2=0;    //general purpose counter
    public long time2=0L;

    public int delta=0; //time step added to the animation timer each frame

    public boolean bounceUp=false;

    public int animOffset=0;  //scroll offset of the background, or elapsed time of the end animation

    public int animTime=0;

    public boolean resetPending=true;

    Font fontSmall=null; //used for menus

    Font fontLarge2=null; //used for bubble text

    byte menuId;  //indicates which screen to display

    byte actionResult; //used by menu for keeping track of selection

    byte menuCount;

    byte subState;

    Image[] images;

    //message currently shown in the title bubble
    private String currentMessage=null;

    private boolean tmpPaint_showTwoBars=false;

    private static boolean firstTime=true;

    //set when a title message is shown while state is 0 or 1
    private boolean titleShownOnGround=false;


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

        // The bubble is the widest line plus 8 pixels, e.g. lines 60 and 40 wide give w=68; an
        // empty line adds no width.
        w=maxW+8;

        //adjust the msg offset if necessary (avoid it hitting the edges of the screen, keep it above the arrow)
        if (x+offsetX<cameraX2) offsetX=cameraX2-x+3;
        // Keeps the right edge 3 pixels inside the 128-pixel screen.
        if (x+offsetX+w>128) offsetX=128-w-x-3;
        // If the bubble's left edge is under 10 pixels left of x, the arrow is moved 10 pixels
        // right.
        if ((x-(x+offsetX))<10) arrow=10;
        if (y+offsetY<16) offsetY=-y+16;
        // These last two clamps run after the screen clamps and win over them, keeping the bubble
        // spanning the arrow at x+arrow.
        if (x+offsetX>x+arrow-10) offsetX=arrow-10;
        if (x+offsetX<x+arrow+10-w) offsetX=arrow+10-w;


        //draw bubble shadow
        g.setColor(0x6666);
        g.fillRoundRect(x+offsetX+2,y+offsetY+2, w+1, msgHeight, 5, 5);
        //draw bubble using white
        g.setColor(0xffffff);
        g.fillRoundRect(x+offsetX+1,y+offsetY+1, w+1, msgHeight, 5, 5);
        //draw bubble arrow
        g.drawImage(images[72], x+arrow,y+offsetY+msgHeight+2-1, g.LEFT|g.TOP);
        //draw bubble text using black
        g.setFont(fontLarge2);
        g.setColor(0x0);
        // Two lines sit 16 pixels apart; a single line is drawn at offset 16.
        if (line1!="" && line2!="")
        {
            g.drawString(line1, x+offsetX+5-1,y+offsetY+8-2, g.LEFT|g.TOP);
            g.drawString(line2, x+offsetX+5-1,y+offsetY+8+14+2-2, g.LEFT|g.TOP);
        }
        else
        {
            if (line1!="") g.drawString(line1, x+offsetX+5-1,y+offsetY+16, g.LEFT|g.TOP);
            else g.drawString(line2, x+offsetX+5-1,y+offsetY+16, g.LEFT|g.TOP);
        }
    } //drawExtraMessage()


    /* Draws a message centered in a bubble */
    private void drawTitleMessage(String msg)
    {
        if (state==0 || state==1) titleShownOnGround=true;

        //returned int holds the width in the lower 16 bits and the height in the upper 16 bits
        int wh;
        if (msg==currentMessage)
        {
            wh=wrapText(msg, 96, 5, 0);
        }
        else
        {
            wh=wrapText(msg, 96, 5, 0);
            if (tmpPaint_showTwoBars)
            {
                wrapText("abra cadabra", 100, 5, 0);
                wh=wrapText(msg, 112, 5, 0);
            }
        }

        // wrapText packs its result, so a text block 90 wide and 30 high comes back as
        // (30<<16)|90.
        int w=wh&0xffff;
        int h=wh>>>16;

        // Subtraction binds tighter than the shift, so this is (128-w)>>1; a width of 80 gives
        // xx=24, centring the text on the 128-pixel screen.
        int xx=128-w>>1;
        int yy=24;
        // For spikeType 4 or 9 the bubble moves to the bottom, 16 pixels above the lower edge.
        if (this.spikeType==4 || this.spikeType==9) yy=128-h-16;

        //draw bubble shadow
        g.setColor(0x6666);
        // The shadow is the same rounded rectangle offset one pixel right and down.
        g.fillRoundRect(xx-4, yy-4, w+10, h+10, 5, 5);
        //draw bubble using white
        g.setColor(0xffffff);
        g.fillRoundRect(xx-5,yy-5, w+10, h+10, 5, 5);
        //draw bubble text using black
        g.setColor(0x0);
        // drawText takes no string; it draws whatever the last wrapText call laid out, so the
        // final wrapText call must be for msg.
        drawText(xx, yy, false, this.g);

    } //drawTitleMessage()


    /**
     * Draws the level end screen (menuId 2) and the screen shown
     * after the player fell (menuId 3), and handles their selection.
     */
    private void paintPlayingScreen()
    {
        g.setFont(fontLarge2);

        if (menuId==2)
        {
            a(21, 1);
            if (!bounceUp)
            {
                //scrolling tiled background
                for (int nn=-1;nn<6;nn++)
                {
                    g.drawImage(images[13],-0-32+animOffset,nn*32+animOffset,g.LEFT|g.TOP);
                    g.drawImage(images[13],0+animOffset,nn*32+animOffset,g.LEFT|g.TOP);
                    g.drawImage(images[13],32+animOffset,nn*32+animOffset,g.LEFT|g.TOP);
                    g.drawImage(images[13],64+animOffset,nn*32+animOffset,g.LEFT|g.TOP);
                    g.drawImage(images[13],96+animOffset,nn*32+animOffset,g.LEFT|g.TOP);
                    // This runs once per row, seven times per frame; every 500 accumulated units
                    // the background shifts one pixel, wrapping at 32 (the tile size) so the
                    // tiling stays seamless.
                    animTime+=delta;
                    if (animTime>=500)
                    {
                        animTime-=500;
                        animOffset++;
                        if (animOffset>=32)
                            animOffset=0;
                    }
                }

                for (int nn=0;nn<3;nn++)
                {
                    int tmp=32;

                    g.drawImage(images[17], 0, 15+nn*tmp, g.LEFT|g.TOP);
                    g.drawImage(images[17], 32, 15+nn*tmp, g.LEFT|g.TOP);
                    g.drawImage(images[17], 64, 15+nn*tmp, g.LEFT|g.TOP);
                    g.drawImage(images[17], 96, 15+nn*tmp, g.LEFT|g.TOP);

                    if (nn==2)
                    {
                        g.setClip(0, 0, 128,128);
                    }
                }//for

                //frame borders
                g.drawImage(images[6], 0, 12, g.LEFT|g.TOP);
                g.drawImage(images[6], 118, 12, g.LEFT|g.TOP);
                g.drawImage(images[6], 0, 62, g.LEFT|g.TOP);
                g.drawImage(images[6], 118, 62, g.LEFT|g.TOP);
                g.drawImage(images[20], 0, 10, g.LEFT|g.TOP);
                g.drawImage(images[20], 0, 60, g.LEFT|g.TOP);
                g.drawImage(images[20], 0, 110, g.LEFT|g.TOP);

                //draw mini text info about chapter, best scores ..
                if (bossMode)
                {
                    g.setColor(0x0);
                    // The value is shown as minutes and seconds with two second digits, e.g. 125
                    // gives "2:05".
                    g.drawString(TextResources.strings[40]+maxHealth/60+":"+(maxHealth-maxHealth/60*60)/10+""+(maxHealth-maxHealth/60*60)%10, 10,22,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[44]+health/60+":"+(health-health/60*60)/10+""+(health-health/60*60)%10, 10,34,g.LEFT|g.TOP);

                    if (health<maxHealth)
                    {
                        if (health<bestTimes[levelIndex])
                            g.drawString(TextResources.strings[34], 10,46,g.LEFT|g.TOP);
                        else
                            g.drawString(TextResources.strings[38], 10,46,g.LEFT|g.TOP);
                    }
                    else
                        g.drawString(TextResources.strings[39], 10,46,g.LEFT|g.TOP);

                    // The black text above, drawn one pixel lower, acts as a shadow for this white
                    // pass, so both passes must keep the same strings.
                    g.setColor(0xffffff);
                    g.drawString(TextResources.strings[40]+maxHealth/60+":"+(maxHealth-maxHealth/60*60)/10+""+(maxHealth-maxHealth/60*60)%10, 10,21,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[44]+health/60+":"+(health-health/60*60)/10+""+(health-health/60*60)%10, 10,33,g.LEFT|g.TOP);


                    if (health<maxHealth)
                    {
                        if (health<bestTimes[levelIndex])
                            g.drawString(TextResources.strings[34], 10,45,g.LEFT|g.TOP);
                        else
                            g.drawString(TextResources.strings[38], 10, 45,g.LEFT|g.TOP);
                    }
                    else
                        g.drawString(TextResources.strings[39], 10,45,g.LEFT|g.TOP);
                }
                else if (chapterSelect==5)
                {
                    g.setColor(0x0);
                    g.drawString(TextResources.strings[27], 10,22,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[28], 10,34,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[29], 10,46,g.LEFT|g.TOP);

                    g.setColor(0xffffff);
                    g.drawString(TextResources.strings[27], 10,21,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[28], 10,33,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[29], 10,45,g.LEFT|g.TOP);

                }
                else
                {
                    g.setColor(0x0);
                    g.drawString(TextResources.strings[43]+this.fontStyle, 10,22,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[42]+collected, 10,34,g.LEFT|g.TOP);

                    if (collected>=this.fontStyle)
                    {
                        // An uncompleted level stores -1, so any count at or above the target
                        // beats it.
                        if (collected>bestCounts[levelIndex])
                            g.drawString(TextResources.strings[35],10,46,g.LEFT|g.TOP);
                        else
                            g.drawString(TextResources.strings[38], 10,46,g.LEFT|g.TOP);
                    }
                    else
                        g.drawString(TextResources.strings[39], 10,46,g.LEFT|g.TOP);

                    g.setColor(0xffffff);
                    g.drawString(TextResources.strings[43]+this.fontStyle, 10,21,g.LEFT|g.TOP);
                    g.drawString(TextResources.strings[42]+collected, 10,33,g.LEFT|g.TOP);

                    if (collected>=this.fontStyle)
                    {
                        if (collected>bestCounts[levelIndex])
                            g.drawString(TextResources.strings[35],10,45,g.LEFT|g.TOP);
                        else
                            g.drawString(TextResources.strings[38], 10,45,g.LEFT|g.TOP);
                    }
                    else
                        g.drawString(TextResources.strings[39], 10,45,g.LEFT|g.TOP);

                }

                g.setFont(fontSmall);

                //two item menu, first drawn as shadow, then in the highlight colors
                g.setColor(0x0);
                wrapText(TextResources.strings[37], 64, 2, 0);
                drawText(30, 72, false, g);
                g.drawString(TextResources.strings[33], 30, 98, g.LEFT|g.TOP);
                // Selected item is yellow, the other white.
                if (actionResult==0) g.setColor(0xFCFF00); else g.setColor(0xFFFFFF); //white
                drawText(29, 73, false, g);
                if (actionResult==1) g.setColor(0xFCFF00); else g.setColor(0xFFFFFF); //white
                if (chapter==1) g.drawString(TextResources.strings[18], 29, 97, g.LEFT|g.TOP);
                else g.drawString(TextResources.strings[33], 29, 97, g.LEFT|g.TOP);
                // The cursor moves 24 pixels per item, matching the gap between the two options.
                g.drawImage(images[5], 21, 74+actionResult*24, g.LEFT|g.TOP);
                // Returning here leaves the selection untouched until bounceUp is set.
                return;

            }//(!bounceUp)
            else //if bounceUp, act on the selection
            {
                resetPending=true;
                if (actionResult==0) //play again
                {
                    // Shifting puts the start value in the upper 16 bits, matching the fixed-point
                    // position format.
                    playerX=startX<<16;
                    playerY=startY<<16;
                    centerCamera(startX, startY);
                    resetLevel2();
                    this.difficulty=7;
                }
                else
                {
                    if (bossMode)
                    {
                        int cnt=0; //completed levels of the chapter
                        // Only the first five of the chapter's six level slots are counted.
                        for (int ii=0; ii<5; ii++)
                        {
                            if (bestTimes[(chapter-1)*6+ii]>-1) cnt++;
                        }
                        // With exactly four completed and no key, the menu stays open with
                        // resetPending cleared instead of loading a level.
                        if (cnt==4 && !hasKey)
                        {
                            difficulty=8;
                            actionResult=0;
                            resetPending=false;
                        }
                        else
                        {
                            loadLevel((chapter-1)*6);
                            difficulty=7;
                        }
                    }
                    else //NEXT
                    {
                        actionResult=0;
                        // The boss level unlocks only once, from chapter 3 with chapterSelect 4,
                        // when level 16's best count reaches its target in levelData[16][5].
                        if (!bossActive && chapter==3 && this.chapterSelect==4 && bestCounts[16]>=GulosTale.levelData[16][5])
                        {
                            this.bossActive=true;
                            // Saved right after setting the flag, so the unlock is stored before
                            // the screen changes.
                            game.saveGame();
                            difficulty=5;
                            subState=0;
                        }
                        else
                        { //continue to next level
                            // Both this and the fall screen load the chapter's first slot,
                            // (chapter-1)*6.
                            loadLevel((chapter-1)*6);
                            this.difficulty=7;
                        }
                    }//if bossMode else
                }//else if actionResult==0

            }//if bounceUp

        }
        else if (menuId==3) //player fell
        {
            a(6, 0);
            g.setColor(0x0);
            g.fillRect(0,0,128,128);
            if (bounceUp)
            {
                // Here animTime holds a start timestamp rather than an accumulator, and animOffset
                // becomes milliseconds elapsed since it.
                animOffset=(int) System.currentTimeMillis()-animTime;
                // Timeline: flicker until 1000 ms, frame 0 until 1700, frames 1,2,1,2,3 in 200 ms
                // steps, frames 4/5 alternating until 3500, then the selection is acted on.
                if (animOffset<1000)
                {
                    if (frameCounter2%2==0)
                        g.drawImage(images[16], 0, 0, g.LEFT|g.TOP);
                    else
                    {
                        g.drawImage(images[15], 0, 0, g.LEFT|g.TOP);
                        drawSprite(images[12], 48, 11, 0, 31, 15);
                    }

                }
                else
                {
                    g.drawImage(images[15], 0, 0, g.LEFT|g.TOP);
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
                            resetLevel2();
                            this.difficulty=7;
                        }
                        else if (chapter==1)
                        {
                            actionResult=1;
                            menuCount=8;
                            menuId = 0;
                            difficulty=3;
                            this.game.showBackCommand();
                        }
                        else
                        {
                            loadLevel((chapter-1)*6);
                            difficulty=7;
                        }
                    }
                }
            }
            else
                g.drawImage(images[16], 0, 0, g.LEFT|g.TOP);

            g.drawImage(images[28],128/2,51+15, g.HCENTER|g.TOP);
            g.setFont(fontSmall);

                //draw the option text (2 item menu)
                int fontHeight=g.getFont().getHeight()+2;
                if (actionResult==0)
                {
                    g.setColor(0xFCFF00);
                    g.drawString(TextResources.strings[37], 10, 128-2*fontHeight-2-3, g.LEFT|g.TOP);
                    g.setColor(0xffffff);
                    if (chapter==1) g.drawString(TextResources.strings[18], 10, 128-fontHeight-2-3, g.LEFT|g.TOP);
                    else g.drawString(TextResources.strings[33], 10, 128-fontHeight-2-3, g.LEFT|g.TOP);
                }
                else
                {
                    g.setColor(0xffffff);
                    g.drawString(TextResources.strings[37], 10, 128-2*fontHeight-2-3, g.LEFT|g.TOP);
                    g.setColor(0xFCFF00);
                    if (chapter==1) g.drawString(TextResources.strings[18], 10, 128-fontHeight-2-3, g.LEFT|g.TOP);
                    else g.drawString(TextResources.strings[33], 10, 128-fontHeight-2-3, g.LEFT|g.TOP);
                }

            // With a font height of 12, the cursor sits at y=102 for the first option and 114 for
            // the second, three pixels below each text top.
            g.drawImage(images[5], 2, 130-(2-actionResult)*fontHeight-1-3, g.LEFT|g.TOP);

         }


        return;
    }//paintPlayingScreen()


    private void paintIntroScreen() {
        g.setColor(0xffffff);
        g.fillRect(0,0,128,128);

        g.drawImage(images[2], 23, 55, g.LEFT|g.TOP);
        animTime += delta;

        a(21, 0);

        // delta accumulates in animTime, so the intro ends after 3000 units.
        if (animTime > 3000)
        {
            handleSelect();
        }
    }//paintIntroScreen()


    /* player falling */

    private void updateFall() {
        // hitTimer acts as vertical speed reduced by 26 per delta unit; while it is positive the
        // player rises, then falls faster each frame.
        hitTimer -= 26*((int)delta);
        playerY -= hitTimer*((int)delta);

        // Horizontal drift is 2620 per delta unit in 16.16 units, about 0.04 pixel, away from the
        // facing direction 1.
        if (this.facing==1)
            playerX-=(1310)*((int)delta)*2;
        else playerX+=(1310)*((int)delta)*2;

        //once the player has dropped below the screen, show the fall screen
        if ((playerY>>16)>cameraY2+128+17)
        {
            // Reached once the player is more than 17 pixels below the bottom of the 128-pixel
            // view; clears the tomato count and opens the fall screen with the first option
            // selected.
            resetPending = true;
            collected=0;
            bounceUp=false;
            animTime=0;
            actionResult=0;
            menuCount=2;
            menuId = 3;
            difficulty=6;
            this.game.showBackCommand();
        }

    }


    private void finishLoading()
    {
        //load any saved game stats
        if (this.game.loadGame())
        {
            resetPending=true;
            // Frees memory and gives other threads a turn before the level loads.
            System.gc();
            Thread.yield();

            //chapter 1 starts at level index 1
            if (chapter==1) loadLevel(1);
            else loadLevel((chapter-1)*6);
            difficulty = 7;
        }

    }//finishLoading()



    private void selectLevel(byte chapter, byte stage)
    {
        //clear best scores
        for (int nn=0; nn<GulosTale.levelData.length; nn++)
        {
            // Every best count and time is wiped, so all levels read as not completed.
            bestCounts[nn]=-1;
            bestTimes[nn]=-1;
        }

        //by default we're not in boss mode
        bossActive=false;

        // Remapping happens before this.chapter is set, so the field receives the adjusted
        // chapter.
        if (!paused && chapter==2 && stage==0)
        {
            chapter=1;
            stage=1;
        }

        chapterSelect=-1;
        // The parameter shadows the field; this.chapter is the stored one.
        this.chapter=chapter;
        // Six slots per chapter: chapter 3, stage 2 loads index 14.
        loadLevel(((this.chapter-1)*6)+stage);
    }


}//class GulosCanvas
