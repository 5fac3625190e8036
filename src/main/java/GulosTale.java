/*
 * MIDlet entry point that sets up the text locale, shows the GameScreen canvas, runs that canvas
 * on a maximum-priority thread and routes soft-key commands to canvas actions. Images load in two
 * steps: manageResources(index, 1) marks slots and raises one of five pack flags by index range,
 * then manageResources(0, 3) reads each flagged .bin pack through loadImageRange into
 * gameCanvas.images. loadScreenImages chooses the image set for the current screenState, first
 * freeing all slots with code 5. Chapter progress, best counts and best times persist in the
 * record store "GulosTale", and the sound flag in "Sound".
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GulosTale
extends MIDlet
implements CommandListener
{
	public static long seed          = 1311768467139281697L;
	
	static public final int[] storyTextIds = {77, 78, 79, 80, 81, 82, 83, 84};

	static public final int[] endingTextIds = {85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95};

	static public final int[] hintTextIds = {112, 96, 98, 99, 101, 100, 102, 103, 104, 105, 97};
	
	/**
	 * Eighteen rows of nine ints each, and the //n markers give the index of the row that follows.
	 * Rows 12 to 17 hold 1 in their last two columns, and earlier rows hold 0.
	 */
	static public final int[][] levelData = {
	{600, 540, 65535, 20, 520, 0, 0, 0, 0},
	{780, 600, 0, 80, 540, 0, 60, 0, 0},
	{800, 600, 0, 20, 580, 0, 60, 0, 0},
	{760, 500, 0, 60, 220, 0, 60, 0, 0},
	{600, 600, 0, 0, 0, 0, 60, 0, 0},
	{200, 900, 0, 0, 0, 0, 60, 0, 0},
	//6
	{200, 900, 65535, 20, 120, 0, 0, 0, 0},
	//7
	{200, 900, 200, 30, 60, 5, 75, 0, 0},
	{200, 900, 250, 180, 860, 8, 110, 0, 0},
	//9
	{200, 1000, 250, 20, 980, 12, 110, 0, 0},
	{200, 900, 250, 60, 880, 15, 70, 0, 0},
	{300, 900, 10, 280, 880, 0, 0, 0, 0},
	//12
	{400, 400, 65535, 60, 160, 0, 0, 1, 1},
	{300, 600, 250, 240, 240, 10, 60, 1, 1},
	{300, 900, 200, 280, 140, 12, 50, 1, 1},
	{900, 400, 250, 20, 80, 14, 90, 1, 1},
	{600, 600, 200, 100, 580, 16, 110, 1, 1},
	{900, 300, 20, 30, 220, 0, 0, 1, 1}
	};
	
	/**
	 * Eighteen entries, one per levelData row; an entry is either the single value -1 or five
	 * ascending values.
	 */
	static public final int[][] levelLinks = {
	{-1},
	{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {0, 2, 4, 6, 9}, {1, 2, 8, 9, 11}, {0, 1, 5, 6, 7}, {2, 3, 4, 6, 7}, {-1}, {-1},  {0, 2, 5, 6, 9}, {2, 5, 6, 8, 11}, {0, 8, 9, 10, 11}, {1, 3, 4, 11, 14}, {-1}
	};		
	
	private Display                display;
		
    private GameScreen             gameCanvas;
	
	private Thread                 loaderThread;
	
	/**
	 * Set by pauseApp and read by startApp to choose the resume path instead of first-time setup.
	 */
	static boolean paused = false;
		
	/**
	 * Parameters of the pack being read, filled in by manageResources code 3 just before each
	 * loadImageRange call.
	 */
	String resourceName = null;
	/**
	 * Directory length in bytes: image count in the pack times recordSize.
	 */
	int resourceSize = 0;
	int recordSize = 0;
	/**
	 * Total pack length, used only to size the last image of a range.
	 */
	int resourceLength = 0;
	boolean compressed = false;
	int firstChunkSize = 0;
	/**
	 * Capacity of imageBuffer, so it must be at least the largest image in the pack.
	 */
	int bufferSize = 0;
	private byte[] chunkBuffer;
	private byte[] imageBuffer;
	/**
	 * One mark per image slot (73), parallel to gameCanvas.images; set by code 1, cleared by codes
	 * 2 and 5.
	 */
	private boolean[] loaded;
	/**
	 * One flag per pack, covering slot ranges 0–1, 2–3, 4–18, 19–42 and 43–72; each is cleared
	 * once its pack has been read.
	 */
	private boolean needIntro = false,
					needMenu = false,
					needStage = false,				
					needBoss = false,
					needEnding = false;	
	/**
	 * Counts every slot visited in the current range, including slots that were skipped.
	 */
	int loadedCount = 0;
			
	/**
	 * Null until the first startApp creates them; showSelectCommand and showMenuCommand test this
	 * before touching the canvas.
	 */
	public static Command menuCommand = null,
				selectCommand = null,
				quitCommand = null;

	//for locale management
	public static String locale = null;
	
	/**
	 * Lets setup run once; a later startApp without a preceding pauseApp returns at once.
	 */
	private boolean firstStart = true;
	
	public static boolean initialized = false;		

	/**
	 * Progress pair for the loading bar: loadScreenImages sets both per screen, and loadImageRange
	 * adds one to loadedImages per decoded image.
	 */
	public int imagesToLoad = 100,
	loadedImages = 0;

	//---------------------------------------------------------------------	
	
	public GulosTale()
	{
		display = Display.getDisplay(this);
		
		gameCanvas = new GameScreen(this);	
	}
	
	//---------------------------------------------------------------------	
	
	public void startApp()
	{	
		// Resuming after pauseApp shows the canvas again and resets lastSecond to the current second.
		if(true == paused)
		{
			display.setCurrent(gameCanvas);
			paused = false;
			gameCanvas.lastSecond = GulosTale.currentTimeSeconds();
		}
		else
		{
			// Not paused and not first start, so there is nothing to do.
			if(true == firstStart)
			{
				firstStart = false;
			}		
			else
			{
				return;
			}	
			
			// Falls back to "en" when the device reports no locale or its strings can't be loaded.
			locale = System.getProperty("microedition.locale");
			
			if(null == locale || false == TextResources.loadLocale(locale))
			{
				locale = "en";
				TextResources.loadLocale(locale);
			}	

		    display.setCurrent(gameCanvas);
			
			//Load the game canvas images here
			gameCanvas.images = new Image[73];
			// 73 slots, and the image array and loaded marks share indices 0–72 across the five
			// packs.
			loaded = new boolean[73];
			// The canvas is initialised and the loading screen drawn before the thread starts; the
			// canvas itself is the Runnable.
			gameCanvas.initGame();
			gameCanvas.drawLoading();
		
			loaderThread = new Thread(gameCanvas);
			loaderThread.setPriority(Thread.MAX_PRIORITY);
			loaderThread.start();					

			// For "ua" and "el", the quit label is string 7 cut to its first 5 or 8 characters
			// plus ". "; other locales get string 7 plus a space.
			if(locale.equals("ua"))
				quitCommand = new Command(TextResources.strings[7].substring(0, 5)+". ", Command.EXIT, 1);
			else if(locale.equals("el"))
				quitCommand = new Command(TextResources.strings[7].substring(0, 8)+". ", Command.EXIT, 1);
			else
				quitCommand = new Command(TextResources.strings[7]+" ", Command.EXIT, 1);
				
			menuCommand = new Command(TextResources.strings[8], Command.SCREEN, 1);
			selectCommand = new Command(TextResources.strings[9], Command.SCREEN, 1);
							
			// Only Quit and Select are added here; Menu is swapped in later by showMenuCommand.
			gameCanvas.addCommand(quitCommand);
			gameCanvas.addCommand(selectCommand);
			gameCanvas.setCommandListener(this);						
		}										
	}	

	//---------------------------------------------------------------------	
	

	public void showSelectCommand()
	{
		if(null == selectCommand)
			return;	
			
		// Select and Menu take turns: one is removed before the other is added.
		gameCanvas.removeCommand(menuCommand);
		gameCanvas.addCommand(selectCommand);		
	}	

	//---------------------------------------------------------------------	
	

	public void showMenuCommand()
	{
		if(null == selectCommand)
			return;
			
		gameCanvas.removeCommand(selectCommand);
		gameCanvas.addCommand(menuCommand);
	}	

	//---------------------------------------------------------------------	
			
	public void commandAction(Command com, Displayable dis)
	{
		// Commands are routed by label text, checked against strings[9], then strings[8], then the
		// quit label.
		String commText = com.getLabel();
		
		if(commText.equals(TextResources.strings[9]))
		{
			// The Select label is passed on to the canvas as key code 53.
			gameCanvas.handleKeyAction(53);
		}
		else if(commText.equals(TextResources.strings[8]))
		{
			// The Menu command is ignored while a reset is pending.
			if(true == gameCanvas.resetPending)
				return;
				
			boolean openMenu = false;

			// States 7 and 8 open the pause menu directly, states 4 to 6 first copy actionResult
			// into nextIndex, and any other state does nothing.
			if (gameCanvas.screenState == 7 || gameCanvas.screenState == 8)
				openMenu = true;
			else if(gameCanvas.screenState == 4 || gameCanvas.screenState == 5 || gameCanvas.screenState == 6) 
			{
				gameCanvas.nextIndex = gameCanvas.actionResult;
				openMenu = true;						
			}	
				
			if(true == openMenu)	
				gameCanvas.openPauseMenu();										
		}
		else if(commText.equals(quitCommand.getLabel()))
		{		
			destroyApp(true);
			notifyDestroyed();			
		}			
	}	

	//---------------------------------------------------------------------	
			
	public void pauseApp()
	{
		// Sound stops before the flag is set, so the next startApp resumes rather than rebuilding.
		gameCanvas.stopSound();
		paused = true;
	}
	
	//---------------------------------------------------------------------	

	public void destroyApp(boolean unconditional)
	{
		// Sounds are stopped before they are released, then the display is cleared; destroyApp
		// also calls notifyDestroyed itself.
		gameCanvas.stopSound();
		gameCanvas.releaseSounds();
		clearDisplay();
	    notifyDestroyed();		
	}
	
	private void clearDisplay()
	{
		display.setCurrent(null);
	}	
	
	
	public void loadScreenImages() 
	{
		// Each branch runs only when screenState matches and a sample image slot is still null, so
		// calling again for a loaded screen does nothing. The steps are: free all, mark slots, set
		// progress, load sounds, read packs (code 3), then reset canvas flags. This branch marks
		// backgroundIndex and slots from 19 upward, which lie in packs 4 and 5.
		if(gameCanvas.screenState == 7 && gameCanvas.images[gameCanvas.backgroundIndex] == null)
		{		
			// Freeing every slot first leaves only this screen's images in memory.
			manageResources(0, 5);
			
			manageResources(gameCanvas.backgroundIndex, 1);
			
			manageResources(25, 1);
			manageResources(26, 1);
			manageResources(43, 1);
			manageResources(19, 1);
			manageResources(21, 1);
			
			manageResources(67, 1);
			
			manageResources(29, 1);
			manageResources(30, 1);
			manageResources(32, 1);
			manageResources(31, 1);
			
			manageResources(33, 1);
			manageResources(34, 1);
			manageResources(35, 1);
			manageResources(36, 1);
			manageResources(37, 1);
			manageResources(38, 1);
			manageResources(39, 1);
			manageResources(40, 1);
			manageResources(41, 1);
			manageResources(42, 1);
			manageResources(45, 1);
			manageResources(47, 1);
			manageResources(48, 1);
			
			manageResources(49, 1);
			manageResources(50, 1);
			manageResources(51, 1);
			manageResources(52, 1);
			manageResources(66, 1);
			manageResources(53, 1);
			manageResources(54, 1);
			
			manageResources(55, 1);
			manageResources(56, 1);		
			manageResources(57, 1);		
			manageResources(58, 1);		
			manageResources(59, 1);		
			manageResources(60, 1);	
			manageResources(61, 1);
					
			manageResources(62, 1);		
			manageResources(63, 1);
			manageResources(64, 1);	
			manageResources(65, 1);	
			
			manageResources(68, 1);
			manageResources(69, 1);
			manageResources(70, 1);
			manageResources(72, 1);
					
			manageResources(23, 1);
			manageResources(24, 1);
			manageResources(22, 1);
			
			manageResources(71, 1);
			
			manageResources(27, 1);
			
			manageResources(44, 1);
			manageResources(46, 1);
			
			// The bar starts at 10 of 85 and is drawn before sounds load, so a progress screen
			// shows during that work.
			imagesToLoad = 85;
			loadedImages = 10;
			gameCanvas.drawProgressBar(TextResources.strings[0]);
			gameCanvas.loadSounds(gameCanvas.screenState);
			manageResources(0, 3);
			
			gameCanvas.resetPending  = false;
			gameCanvas.introShown    = false;
			// Only this branch resets lastSecond, and it returns explicitly.
			gameCanvas.lastSecond    = GulosTale.currentTimeSeconds();
			gameCanvas.startTime     = System.currentTimeMillis();
			
			return;
		}
		else if(gameCanvas.screenState == 3 && gameCanvas.images[3] == null)
		{
			// Slots 2–3 and 4–5 are marked, so packs 2 and 3 are read.
			manageResources(0, 5);
			
			manageResources(5, 1);
			manageResources(4, 1);
			manageResources(2, 1);
			manageResources(3, 1);
			
			imagesToLoad = 8;
			loadedImages = 0;
			
			gameCanvas.loadSounds(gameCanvas.screenState);
			
			manageResources(0, 3);
			
			gameCanvas.resetPending  = false;
			gameCanvas.introShown    = false;			
			gameCanvas.startTime     = System.currentTimeMillis();
		}
		else if(gameCanvas.screenState == 6 && gameCanvas.images[17] == null) 
		{		
			// These slots span 5–17 and 20 and 28, so packs 3 and 4 are read.
			manageResources(0, 5);
			
			manageResources(5, 1);
			manageResources(20, 1);
			manageResources(6, 1);
			manageResources(7, 1);				
			manageResources(12, 1);	
			manageResources(15, 1);
			manageResources(16, 1);
			manageResources(28, 1);
			manageResources(17, 1);
			manageResources(13, 1);
			
			imagesToLoad = 12;
			loadedImages = 0;
						
			gameCanvas.loadSounds(gameCanvas.screenState);
			
			manageResources(0, 3);
			
			gameCanvas.resetPending  = false;
			gameCanvas.introShown    = false;
			gameCanvas.startTime     = System.currentTimeMillis();
		}
		else if(gameCanvas.screenState == 4 && gameCanvas.images[8] == null) 
		{
			// Every slot marked here lies in 4–18, so only pack 3 is read.
			manageResources(0, 5);
			
			manageResources(16, 1);
			manageResources(15, 1);
			manageResources(12, 1);
			manageResources(8, 1);
			manageResources(9, 1);
			manageResources(10, 1);
			
			imagesToLoad = 7;
			loadedImages = 0;
						
			gameCanvas.loadSounds(gameCanvas.screenState);
			
			manageResources(0, 3);
			
			gameCanvas.resetPending  = false;
			gameCanvas.introShown    = false;
			gameCanvas.startTime     = System.currentTimeMillis();
			
			// The int cast keeps the low 32 bits of the millisecond clock.
			gameCanvas.elapsedMillis = (int)gameCanvas.startTime;
			
			// bounceUp is set only when menuReady was false, and menuReady is cleared on every
			// entry to this branch.
			if(false == gameCanvas.menuReady)
			{	
				gameCanvas.bounceUp = true;
			}	
							
			gameCanvas.menuReady = false;				
		}
		else if(gameCanvas.screenState == 5 && gameCanvas.images[18] == null) 
		{
			manageResources(0, 5);
			
			manageResources(10, 1);
			manageResources(11, 1);
			manageResources(18, 1);
			
			imagesToLoad = 4;
			loadedImages = 0;
						
			gameCanvas.loadSounds(gameCanvas.screenState);
			manageResources(0, 3);
			
			gameCanvas.resetPending  = false;
			gameCanvas.introShown    = false;
			gameCanvas.startTime     = System.currentTimeMillis();
		}
		else if(gameCanvas.screenState == 8 && gameCanvas.images[15] == null) 
		{
			// In this branch the images are read before sounds load, which is the reverse of the
			// other branches.
			manageResources(0, 5);
			
			manageResources(15, 1);
			
			imagesToLoad = 2;
			loadedImages = 0;
			
			manageResources(0, 3);
			
			gameCanvas.loadSounds(gameCanvas.screenState);
			
			gameCanvas.resetPending  = false;
			gameCanvas.introShown    = false;
			gameCanvas.startTime     = System.currentTimeMillis();
		}
	}
	
	/**
	 * The code selects the action: 1 marks a slot, 2 frees one slot, 3 reads every flagged pack
	 * (index ignored), and 5 frees all slots. Any other code does nothing.
	 */
	public void manageResources(int index, int code) 
	{
		switch(code) 
		{
			case 1:		//mark resource for loading
				// An already marked slot raises no flag again. For example, index 20 falls in
				// 19–42 and sets needBoss.
				if(false == loaded[index]) 
				{
					loaded[index] = true;
					
					if(index < 2)
						needIntro = true;
					else if(index < 4)
						needMenu = true;
					else if(index < 19)
						needStage = true;
					else if(index < 43)
						needBoss = true;
					else
						needEnding = true;
				}
			return;

			case 2:		//free resource
				// Freeing a slot leaves its pack flag as it was.
				loaded[index] = false;
				gameCanvas.images[index] = null;
			return;

			case 3:		//extract and load
				// Packs are read in fixed order 1 to 5. An exception in any pack goes to
				// destroyApp, and later flags stay set.
				try 
				{
					if(needIntro) 
					{
						resourceName = "resource1.bin";
						// The directory holds 3 bytes per image, so for each pack resourceSize
						// equals (lastImg − firstImg) × 3. For example, pack 4 has 19 to 43, which
						// is 24 images and 72 bytes.
						resourceSize = 2*3;					//size of first chunk with directory to load
						firstChunkSize = 3944;
						bufferSize = 3944;
						recordSize = 3;						//size of one record
						resourceLength = 7621;				//full size of resource file
						compressed = false;
						
						loadImageRange(0, 2);	
						needIntro = false;
					}	
					
					if(needMenu) 
					{					
						resourceName = "resource2.bin";
						resourceSize = 2*3;					//size of first chunk with directory to load
						firstChunkSize = 6080;
						bufferSize = 6080;
						recordSize = 3;						//size of one record
						resourceLength = 6299;				//full size of resource file
						compressed = false;
												
						loadImageRange(2, 4);																		
						needMenu = false;
					}	
										
					if(needStage) 
					{					
						resourceName = "resource3.bin";
						resourceSize = 15*3;					//size of first chunk with directory to load
						firstChunkSize = 2615;
						bufferSize = 2615;
						recordSize = 3;							//size of one record
						resourceLength = 14644;					//full size of resource file
						compressed = false;
																
						 loadImageRange(4, 19);
						needStage = false;
					}
							
					if(needBoss) 
					{
						resourceName = "resource4.bin";
						resourceSize = 24*3;					//size of first chunk with directory to load
						firstChunkSize = 2278;
						// Here bufferSize, not firstChunkSize, sizes imageBuffer.
						bufferSize = 2343;
						recordSize = 3;							//size of one record
						resourceLength = 17956;					//full size of resource file
						compressed = false;
																
						 loadImageRange(19, 43);
						needBoss = false;						
					}	
								
					if(needEnding) 
					{
						resourceName = "resource5.bin";
						resourceSize = 30*3;					//size of first chunk with directory to load
						firstChunkSize = 989;
						bufferSize = 989;
						recordSize = 3;							//size of one record
						resourceLength = 10105;					//full size of resource file
						compressed = false;
												
						 loadImageRange(43, 73);												
						needEnding = false;						
					}							
				} 
				catch (Exception ex) 
				{
					destroyApp(true);
				}
			return;
			
			case 5:		//free ALL
				for(int i = 0; i < 73; i++) 
				{
					loaded[i] = false;
					gameCanvas.images[i] = null;
				}
			return;
		}
	}
	
	/**
	 * Reads images firstImg to lastImg−1 from one pack. The pack opens with a directory of 3-byte
	 * little-endian absolute offsets, one per image, followed by the image data. An image's size
	 * is the next offset minus its own, and the last image runs to resourceLength.
	 */
	private void loadImageRange(int firstImg, int lastImg) throws Exception 
	{
		// Collecting garbage before allocating the two buffers leaves room for them.
		System.gc();
		Thread.yield();
		
		loadedCount = 0;
				
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(resourceName));		//open input stream with an actual resource		
		chunkBuffer                  = new byte[resourceSize];				//chunk for storing directory info of image data
		imageBuffer                  = new byte[bufferSize];				//chunk for storing one image data

		int pos       = 0;
		int chunkPos  = 0;		
		int chunkSize = 0;
		// prevPos tracks the stream position, which starts just after the directory.
		int prevPos   = resourceSize;
		
		int i;
		
		is.readFully(chunkBuffer);									//get raw data for reference
		
		for(i = firstImg; i < lastImg; i++) 
		{
			loadedCount++;
			// Only marked slots without an image are read; other slots are passed over, and their
			// bytes are skipped later.
			if(true == loaded[i] && null == gameCanvas.images[i]) 
			{	
				// For example, slot 21 in pack 4 (first slot 19) reads its entry at byte 6. Bytes
				// 0x10, 0x02, 0x00 give 16 + 2·256 = 528.
				pos =  (i - firstImg) * recordSize;								//pointer to reference data
				chunkPos = (chunkBuffer[pos++] & 0xFF) + ((chunkBuffer[pos++] & 0xFF) << 8) + ((chunkBuffer[pos++] & 0xFF) << 16);	//data position
				
				// The size of the last image comes from the file length, because it has no
				// following entry.
				if(i == lastImg - 1) 
					chunkSize = resourceLength - chunkPos;						//size of the last record			
				else 
					chunkSize = ((chunkBuffer[pos++] & 0xFF) + ((chunkBuffer[pos++] & 0xFF) << 8) + ((chunkBuffer[pos++] & 0xFF) << 16)) - chunkPos;

				// The stream only moves forward, so offsets must ascend for the skip to land on
				// the right bytes.
				if(chunkPos > prevPos) 											//skip unwanted data if found beyond current position
				{
					is.skipBytes(chunkPos - prevPos);
					prevPos = chunkPos;
				}
				
				// chunkSize must not exceed bufferSize, or the read overruns imageBuffer.
				is.readFully(imageBuffer, 0, chunkSize);						//read one image data

				// The progress bar is redrawn and flushed after each decoded image.
				gameCanvas.images[i] = Image.createImage(imageBuffer, 0, chunkSize);
				
				loadedImages++;
				
				gameCanvas.drawProgressBar(TextResources.strings[0]);
				gameCanvas.flushGraphics();
				
				// The position advances by the bytes just consumed, so the next skip is measured
				// from there.
				prevPos += chunkSize;
			}			
		}
		
		is.close();
		is = null;
		// The buffers are dropped before gc so the memory is free for the next pack.
		chunkBuffer = null;														//free buffer
		imageBuffer = null;														//free buffer
		System.gc();
		Thread.yield();
	}
	
	
	/**
	 * Saves the game state
	 */
	public boolean saveGame()
	{
		// Writes three records in fixed order: record 1 holds chapter, chapterSelect and the boss
		// byte; record 2 holds bestCounts as-is; record 3 holds each bestTimes value as 4
		// big-endian bytes.
		RecordStore rs          = null;
		boolean     success     = false;
		byte[]      data        = new byte[3];
		byte[]      times       = new byte[gameCanvas.bestTimes.length * 4];
	
		try
		{
		    rs = RecordStore.openRecordStore("GulosTale", true);
			
			data[0] = gameCanvas.chapter;
			data[1] = gameCanvas.chapterSelect;
			
			// The boss byte is inverted: 0 means bossActive is true, and loadGame reads it back
			// the same way.
			data[2] = (byte)(true == gameCanvas.bossActive ? 0 : 1);
			
			for(int i = 0; i < gameCanvas.bestTimes.length; i++)
			{
				// For example, 300 is written as 0x00, 0x00, 0x01, 0x2C.
				times[i * 4] = (byte)(0xFF & (gameCanvas.bestTimes[i] >> 24));
				times[i * 4 + 1] = (byte)(0xFF & (gameCanvas.bestTimes[i] >> 16));
				times[i * 4 + 2] = (byte)(0xFF & (gameCanvas.bestTimes[i] >> 8));
				times[i * 4 + 3] = (byte)(0xFF & gameCanvas.bestTimes[i]);
			}
			
			// An existing store has its records 1–3 overwritten; a fresh store receives IDs 1, 2
			// and 3 from the three addRecord calls in order.
			if(rs.getNumRecords() > 0)
			{
				rs.setRecord(1, data, 0, data.length);
				rs.setRecord(2, gameCanvas.bestCounts, 0, gameCanvas.bestCounts.length);
				rs.setRecord(3, times, 0, times.length);
			}
			else
			{
				rs.addRecord(data, 0, data.length);
				rs.addRecord(gameCanvas.bestCounts, 0, gameCanvas.bestCounts.length);
				rs.addRecord(times, 0, times.length);
			}
			
			rs.closeRecordStore();
			
			success = true;
		}	
		catch(Exception e)
		{
		   success = false;
		   
		   try
		   {
			   rs.closeRecordStore();
		   }
		   catch(Exception ce)
		   {
		   }
		}
		
		data = null;
		rs = null;
		times = null;
		
		return(success);
	}	

	public void saveSoundSetting(boolean enabled)
	{
		RecordStore rs          = null;
		byte[] data = new byte[1];
		
		// The setting is one byte, 1 or 0, kept in record 1 of "Sound"; errors are swallowed.
		data[0] = (enabled == true ? (byte)1 : (byte)0);
		
		try
		{
			rs = RecordStore.openRecordStore("Sound", true);
		    
			if(rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			
			rs.closeRecordStore();			
		}	
		catch(Exception e)
		{
			try
			{
				rs.closeRecordStore();
			}
			catch(Exception ce)
			{
			}
		}
		
		rs = null;
		data = null;
	}	
	
	public boolean loadSoundSetting()
	{
		// The default is true: if the store is missing, opening it with create=false throws, and
		// true is returned. Otherwise the result is true only when the stored byte is 1.
		boolean value           = true;
		RecordStore rs          = null;
		byte[] data             = new byte[1];
	
		try
		{
		    rs = RecordStore.openRecordStore("Sound", false);
			
			if(rs.getNumRecords() > 0)
			{
				rs.getRecord(1, data, 0);
				
				value = (data[0] == 1);
			}
			
			rs.closeRecordStore();
		}	
		catch(Exception e)
		{
		}
		
		rs = null;
		data = null;
		
		return(value);
	}	
	
	
	/**
	 * Loads the saved state
	 */
	public boolean loadGame()
	{
		RecordStore rs          = null;
		boolean     success     = false;
		byte[]      data        = new byte[3];
		// Records are read back in the order saveGame writes them.
		byte[]      times       = new byte[gameCanvas.bestTimes.length * 4];
	
		try
		{
		    rs = RecordStore.openRecordStore("GulosTale", false);
			
			if(rs.getNumRecords() > 0)
			{
				rs.getRecord(1, data, 0);
				rs.getRecord(2, gameCanvas.bestCounts, 0);
				rs.getRecord(3, times, 0);
				
				gameCanvas.chapter       = data[0];
				gameCanvas.chapterSelect = data[1];
				// The inverted boss byte is undone here: 0 means bossActive is true.
				gameCanvas.bossActive    = (data[2] == 0);
				
				for(int i = 0; i < gameCanvas.bestTimes.length; i++)
				{
					// The top byte needs no mask, because the sign-extended bits shift out past
					// bit 31. For example, bytes FF FF FF FE rebuild to -2.
					gameCanvas.bestTimes[i] = times[i * 4] << 24;
					gameCanvas.bestTimes[i] |= (times[i * 4 + 1] & 0xFF) << 16;
					gameCanvas.bestTimes[i] |= (times[i * 4 + 2] & 0xFF) << 8;
					gameCanvas.bestTimes[i] |= (times[i * 4 + 3] & 0xFF);
				}
				
				// Success means the records existed and were read; a missing store throws and
				// leaves it false.
				success = true;
			}
			
			rs.closeRecordStore();
		}	
		catch(Exception e)
		{
		}
		
		data = null;
		rs = null;
		times = null;
		
		return(success);
	}
	
	
	public static int currentTimeSeconds()
	{
		// Returns wall-clock seconds cast to int; it feeds lastSecond in startApp and in screen 7
		// setup.
		return((int)(System.currentTimeMillis() / 1000L));
	}
	
	/**
	 * Edges count as touching. Each axis passes when one edge of A lies within B's span or A spans
	 * all of B. For example, A at x 0 with width 10 and B at x 10 pass on x, because 0 + 10 lies
	 * in 10..20.
	 */
	public final  boolean rectanglesOverlap(int aOfsX, int aOfsY, int aWidth, int aHeight,
							  						int bOfsX, int bOfsY, int bWidth, int bHeight) 
	{
		if(														
		((aOfsY >= bOfsY && aOfsY <= bOfsY + bHeight) || (aOfsY + aHeight >= bOfsY && aOfsY + aHeight <= bOfsY + bHeight) || (aOfsY <= bOfsY && aOfsY + aHeight >= bOfsY + bHeight)) 
		&&
		((aOfsX >= bOfsX && aOfsX <= bOfsX + bWidth) || (aOfsX + aWidth >= bOfsX && aOfsX + aWidth <= bOfsX + bWidth) || (aOfsX <= bOfsX && aOfsX + aWidth >= bOfsX + bWidth))
		)               	
			return true;
		else
			return false;	
	}		
}
