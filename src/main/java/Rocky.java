/*
 * Runs the game's MIDlet lifecycle and keeps most of its shared state in static fields that other
 * classes read and write. startApp sets up the display and canvas, then initGame loads fonts,
 * sounds and strings, reads JAD properties, and restores the profile and save from RMS record
 * stores. Sounds use one MMAPI Player at a time: a request made while it is busy is parked, and
 * handlePlayerEvent plays it once the "closed" event arrives. Palette-swapped images are built by
 * reading a palette from a packed resource, patching the PNG's PLTE chunk and recomputing its CRC
 * before decoding.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The single instance is stored in instance and registered as the listener of every Player created
 * in playSound.
 */
public class Rocky extends MIDlet implements PlayerListener
{
	public static GameCanvas gameCanvas;
	public static FightScreen engine;
	public static StoryScreen scene;

	public static Rocky instance;
	/**
	 * Stays null until the first startApp, so a non-null value means the MIDlet is resuming rather
	 * than starting.
	 */
	public static Display display;
	public static Widget strings;
	public static GameScreen menu;

	public static Random random;
	public static int loadStep;
	public static String playerName;
	public static boolean musicOn;

	public static boolean audioOn;
	public static boolean effectsOn;
	public static boolean introSeen;
	public static boolean tutorialDone;
	public static boolean hintsOn;
	public static boolean hasSave;
	public static byte world;
	public static byte level;
	public static byte bestWins;
	public static byte difficulty;
	public static byte opponentStyle;
	public static byte outcome;
	public static byte storyIndex;
	/**
	 * Lazily filled byte cache, indexed like resourceNames and mimeTypes; initResources allocates
	 * it and loadResource fills one slot at a time.
	 */
	private static byte[][] resourceCache;
	private static String[] resourceNames;
	private static String[] mimeTypes;
	/**
	 * Only one Player exists at a time; playerActive stays true from a successful start until the
	 * "closed" event is handled.
	 */
	private static Player player;
	/**
	 * One parked request at most: a later request while busy overwrites pendingSound and
	 * pendingLoop.
	 */
	private static boolean pendingPlay;
	private static boolean playerActive;
	private static boolean stopRequested;
	private static boolean looping;
	private static int pendingSound;
	/**
	 * -1 means loop forever and 1 means play once, matching the loop counts passed to
	 * setLoopCount.
	 */
	private static int pendingLoop = 1;
	private static long now;
	/**
	 * Time of the last accepted request, used by the 500 ms throttle in playSound.
	 */
	private static long lastPlayTime;
	/**
	 * The pack buffer and the three parallel entry tables below are filled once, on the first
	 * openPackEntry call.
	 */
	private static byte[] packData;
	private static int entryCount;

	private static String[] entryNames;
	private static int[] entryOffsets;
	private static int[] entryLengths;
	private static int[] crcTable = new int[256];
	private static boolean crcReady;

	private static byte[] smallFontWidths = { 2, 6, 10, 8, 9, 8, 3, 7, 7, 3, 3, 4, 5, 2, 4, 5, 3, 5, 5, 7, 6, 6, 6, 6, 6, 2, 3, 6, 6, 6, 5, 11, 10, 5, 7, 7, 5, 5, 7, 7, 2, 5, 7, 5, 10, 7, 7, 7, 8, 7, 6, 7, 7, 10, 12, 9, 6, 5, 5, 5, 4, 5, 5, 5, 5, 5, 2, 3, 5, 2, 7, 5, 5, 5, 5, 5, 4, 4, 7, 7, 7, 7, 7, 6, 10, 7, 3, 7, 10, 5, 5, 7, 5, 5, 5, 5, 5, 5, 3, 5, 5, 7, 4, 5, 5, 3, 3, 7, 5, 7, 7, 10, 2, 5, 4, 4, 5, 7, 10, 7, 7, 5, 5, 7, 7, };

	private static byte[] largeFontWidths = { 5, 10, 13, 10, 13, 0, 6, 12, 8, 6, 6, 8, 9, 5, 8, 12, 8, 10, 10, 10, 10, 10, 10, 10, 10, 5, 6, 10, 10, 10, 10, 16, 13, 10, 10, 12, 10, 9, 12, 10, 5, 9, 12, 10, 13, 10, 12, 12, 12, 10, 10, 11, 10, 13, 16, 13, 13, 9, 10, 10, 9, 10, 10, 7, 10, 10, 5, 6, 9, 5, 13, 10, 10, 10, 10, 8, 9, 7, 11, 10, 13, 9, 9, 9, 10, 10, 5, 10, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 10, 10, 0, 0, 0, 0, 0, 10, 0, };

	public static int arcadeFighter;
	public static int carriedHealth;
	public static int arcadeWins;
	/**
	 * Three per-slot records, written to and read from the profile record in slot order and
	 * cleared by resetOptions.
	 */
	public static int[] bestScores = new int[3];

	public static int distance;
	public static int bonus;
	public static int timer;
	public static int[] bestTimes = new int[3];

	public static int[] bestLevels = new int[3];

	public static int bestTime;
	public static int lastArcadeStyle;
	public static int[] bestHits = new int[3];

	public static int stage;
	public static int speed;
	public static byte gearM;
	public static byte gearK;
	public static byte lifeLeft;
	public static byte maxLife;
	public static byte startLife;
	public static byte trainedStrength;
	public static byte trainedHealth;
	public static byte trainedSpeed;
	public static byte roundIndex;
	public static byte opponentIndex;
	public static int arcadeTime;
	public static int arcadeStrength;
	public static int arcadeHealth;
	public static int arcadeSpeed;
	// caps on the three trained stats
	public static final byte maxTrainedSpeed = 100;
	public static final byte maxTrainedStrength = 100;
	public static final byte maxTrainedHealth = 100;

	public static String statusText;
	public static String lastMessage;
	public static int lastKey;

	/**
	 * Sound ids are indexes into this array and soundMimeTypes, so the two must stay parallel;
	 * initGame passes 6 as the count.
	 */
	private static final String[] soundFiles = {
			"/intro.mid", "/bell.amr",
			"/block.amr", "/jab.amr",
			"/body.amr", "/ko.amr"
	};

	private static final String[] soundMimeTypes = { "audio/midi",
			"audio/AMR", "audio/AMR", "audio/AMR", "audio/AMR", "audio/AMR" };

	/**
	 * Allocating a new cache drops any bytes already loaded; count should not exceed names.length,
	 * or loadResource will index past the names.
	 */
	public static void initResources(int count, String[] names, String[] mimes)
	{
		resourceNames = names;
		mimeTypes = mimes;
		resourceCache = new byte[count][];
	}

	/**
	 * A null result from Widget.loadResource stays null, so the load is retried on the next call.
	 */
	private static void loadResource(int index)
	{
		if (resourceCache[index] == null)
			resourceCache[index] = Widget.loadResource(resourceNames[index]);
	}

	public static void playSound(int soundId, boolean loop)
	{
		// Requests within 500 ms of the last accepted one are dropped: with lastPlayTime 1000, a
		// call at 1300 returns at once and one at 1500 goes on.
		now = System.currentTimeMillis();
		if (now - lastPlayTime < 500L)
			return;
		lastPlayTime = now;
		// While a player is busy, it is closed only once and the request is parked;
		// handlePlayerEvent plays it when the "closed" event arrives.
		if (playerActive)
		{
			if (!stopRequested)
			{
				stopRequested = true;
				stopSound();
			}
			pendingPlay = true;
			pendingSound = soundId;
			pendingLoop = loop ? -1 : 1;
			return;
		}
		try
		{
			loadResource(soundId);
			ByteArrayInputStream is = new ByteArrayInputStream(
					resourceCache[soundId]);
			player = Manager.createPlayer(new DataInputStream(is),
					mimeTypes[soundId]);
			// The listener must be attached before start so endOfMedia and closed events reach
			// handlePlayerEvent.
			player.addPlayerListener(instance);
			player.realize();
			if (loop)
			{
				// handlePlayerEvent reads looping, so a looping sound is not closed at endOfMedia.
				looping = true;
				player.setLoopCount(-1);
			} else
			{
				looping = false;
				player.setLoopCount(1);
			}
			player.start();
			// Set only after start succeeds; any exception skips it and falls through to
			// closePlayer.
			playerActive = true;
			return;
		} catch (Exception e)
		{
		}
		// Reached only on failure; releases a partly built player and leaves playerActive false.
		closePlayer();
	}

	/**
	 * Unlike stopSound, this clears the reference at once, so no queued replay is triggered
	 * through it.
	 */
	private static void closePlayer()
	{
		if (player != null)
		{
			player.close();
			player = null;
		}
	}

	/**
	 * The reference is left set here; the resulting "closed" event clears it and starts any parked
	 * sound.
	 */
	public static void stopSound()
	{
		if (player != null)
			player.close();
	}

	public static void stopSoundUnless(boolean keepPlaying)
	{
		if (!keepPlaying)
			stopSound();
	}

	/**
	 * Called at launch and again on every resume.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		if (null != display)
		{
			GameCanvas.unfreeze();
			return;
		}
		try
		{
			// A missing language prompt property falls back to the built-in English prompt.
			UiLayout.title = getAppProperty("Select-your-language");
			if (UiLayout.title == null)
				throw new Exception("languages select");
		} catch (Exception x)
		{
			System.out.println("couldnt read language select on jad");
			UiLayout.title = "Select your Language:";
		}
		// instance must be set before Display.getDisplay and the GameCanvas constructor use it;
		// initGame runs last, after the canvas is current.
		instance = this;
		display = Display.getDisplay(instance);
		gameCanvas = new GameCanvas(instance);
		random = new Random();
		display.setCurrent(gameCanvas);
		Widget.defaultColor = 13041663;
		initGame();
	}

	/**
	 * Only requests garbage collection; saving is done elsewhere through saveProfile and saveGame.
	 */
	public void destroyApp(boolean unconditional)
	{
		collectGarbage();
	}

	public void pauseApp()
	{
	}

	public final void quit()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * The path is given without a leading slash, which is added here; any failure yields null.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(new StringBuffer("/").append(path)
					.toString());
		} catch (Exception ignored)
		{
			return null;
		}
	}

	/**
	 * Both ends are inclusive and the mask clears the sign bit so the remainder is never negative;
	 * with min 3 and max 5 the span is 3, giving 3, 4 or 5. max must not be below min.
	 */
	public static int randomRange(int min, int max)
	{
		return (random.nextInt() & 0x7FFFFFFF) % (1 + (max - min)) + min;
	}

	/**
	 * Fills 256 four-byte entries, each an index byte followed by three colour bytes from the pack
	 * entry, so paletteData needs at least 1024 bytes.
	 */
	public static void readPalette(String paletteFile, byte[] paletteData)
	{
		int i = 0;
		try
		{
			DataInputStream dis = openPackEntry(paletteFile);
			for (; i < 256; i++)
			{
				// Entry i starts at byte 4*i, so entry 2 occupies bytes 8 to 11.
				int idx = i * 4;
				paletteData[idx] = (byte) i;
				dis.read(paletteData, idx + 1, 3);
			}

		} catch (IOException ignored)
		{
			// entries not read yet become black
			for (; i < 256; i++)
			{
				int idx = i * 4;
				paletteData[idx] = (byte) i;
				paletteData[idx + 1] = 0;
				paletteData[idx + 2] = 0;
				paletteData[idx + 3] = 0;
			}
		}
	}

	/**
	 * Both paths get a leading slash; all 256 palette entries are offered to loadPngImage and any
	 * failure yields null.
	 */
	public static Image loadPaletteImage(String imagePath, String paletteFile)
	{
		try
		{
			byte[] paletteData = new byte[1024];
			Rocky.readPalette(new StringBuffer("/").append(paletteFile)
					.toString(), paletteData);
			return Rocky.loadPngImage(new StringBuffer("/").append(imagePath)
					.toString(), paletteData, 256);
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The pack is parsed only once; the lookup then matches the exact name without its leading
	 * slash and returns a stream over a slice of the shared buffer, or null.
	 */
	public static DataInputStream openPackEntry(String path)
	{
		if (null == packData)
		{
			packData = Widget.loadResource("/rockpal.muk");
			// header: entry count, then 24-byte entries (16-byte name, offset, length)
			entryCount = readLittleEndianInt(packData, 0);
			entryNames = new String[entryCount];
			entryOffsets = new int[entryCount];
			entryLengths = new int[entryCount];
			// Entry i's header starts at 4 + 24*i: entry 2 starts at 52, with its name at 52 to
			// 67, offset at 68 and length at 72.
			int offset = 4;
			int i = 0;
			do
			{
				entryNames[i] = readString(packData, offset, 16);
				entryOffsets[i] = readLittleEndianInt(packData, offset + 16);
				entryLengths[i] = readLittleEndianInt(packData, offset + 20);
				offset += 24;
				i++;
			} while (i < entryCount);
		}
		if (null == packData)
		{
			return null;
		}
		// Strips the first character, so "/abc" is searched as "abc".
		String searchName = path.substring(1);
		for (int i = 0; i < entryCount; i++)
		{
			if (0 == entryNames[i].compareTo(searchName))
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(packData,
						entryOffsets[i], entryLengths[i]);
				return new DataInputStream(bis);
			}
		}
		return null;
	}

	/**
	 * Stops at the first zero byte or at maxLen, whichever comes first, and decodes with the
	 * platform's default encoding.
	 */
	public static String readString(byte[] data, int offset, int maxLen)
	{
		int len = 0;
		while (len < maxLen)
		{
			if (data[offset + len] == 0)
				break;
			len++;
		}
		return new String(data, offset, len);
	}

	/**
	 * Least significant byte first: bytes 01 02 03 04 give 0x04030201; the masks discard sign
	 * extension from negative bytes.
	 */
	public static int readLittleEndianInt(byte[] data, int offset)
	{
		return (data[offset + 3] << 24 & 0xFF000000)
				| data[offset + 2] << 16 & 0xFF0000 | data[offset + 1] << 8
				& 0xFF00 | data[offset + 0] & 0xFF;
	}

	/**
	 * Works in two passes: the first measures the file up to and including IEND and records where
	 * the PLTE data lies, and the second reads that many bytes into a buffer that is patched
	 * before decoding.
	 */
	public static Image loadPngImage(String path, byte[] paletteData,
			int colorCount)
	{
		byte[] imgBuffer = null;
		int imgLen = 0;
		int palOffset = 0;
		int palLen = 0;
		try
		{
			// path.getClass() is String's class, so the absolute path is resolved from the root of
			// the application's resources.
			InputStream is = path.getClass().getResourceAsStream(path);
			DataInputStream dis = new DataInputStream(is);
			// The count starts at 8 to cover the PNG signature, which is skipped.
			imgLen = 8;
			is.skip(8L);
			int chunkType;
			// walk the PNG chunks up to IEND, remembering where PLTE lies
			do
			{
				int chunkLen = dis.readInt();
				chunkType = dis.readInt();
				if (1347179589 == chunkType)
				{
					// Each chunk is length, type, data and CRC, so it takes 12 + length bytes, and
					// the data begins 8 bytes after the chunk start; after a 25-byte IHDR, PLTE
					// starts at 33 and its data at 41.
					palOffset = imgLen + 8;
					palLen = chunkLen;
				}
				imgLen += 12 + chunkLen;
				is.skip(chunkLen + 4);
			} while (0x49454E44 != chunkType);
			dis.close();
			imgBuffer = new byte[imgLen];
			is = path.getClass().getResourceAsStream(path);
			dis = new DataInputStream(is);
			dis.readFully(imgBuffer, 0, imgLen);
			dis.close();
		} catch (IOException ignored)
		{
		} catch (Exception ignored)
		{
		}
		// An offset of 0 means no PLTE was seen, and the bytes are decoded unchanged.
		if (0 != palOffset)
		{
			// replace PLTE entries and recompute the chunk CRC
			if (null != paletteData)
				for (int i = 0; i < colorCount; i++)
				{
					// Each palette entry's first byte selects the target colour, 3 bytes each:
					// index 10 writes at palOffset + 30 to 32. With a 48-byte PLTE, index 16 needs
					// bytes 48 to 50, so the loop stops there, and later ascending indexes would
					// also fall outside.
					int r = 4 * i;
					int colorOffset = (paletteData[r] & 0xFF) * 3;
					if (colorOffset + 3 > palLen)
						break;
					int p = colorOffset + palOffset;
					imgBuffer[p] = paletteData[r + 1];
					imgBuffer[p + 1] = paletteData[r + 2];
					imgBuffer[p + 2] = paletteData[r + 3];
				}
			// The PNG CRC covers the 4-byte type plus the data, and is stored big-endian right
			// after the data.
			int crc = crc32(imgBuffer, palOffset - 4, 4 + palLen);
			imgBuffer[palOffset + palLen] = (byte) (crc >> 24 & 0xFF);
			imgBuffer[palOffset + palLen + 1] = (byte) (crc >> 16 & 0xFF);
			imgBuffer[palOffset + palLen + 2] = (byte) (crc >> 8 & 0xFF);
			imgBuffer[palOffset + palLen + 3] = (byte) (crc & 0xFF);
		}
		return Image.createImage(imgBuffer, 0, imgLen);
	}

	/**
	 * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320.
	 */
	private static void buildCrcTable()
	{
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
			{
				c = ((c & 1) == 1) ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
			}
			crcTable[n] = c;
		}
		crcReady = true;
	}

	/**
	 * Builds the table on first use, starts from all ones and inverts the result, as PNG's CRC-32
	 * requires.
	 */
	private static int crc32(byte[] data, int offset, int length)
	{
		if (!crcReady)
			buildCrcTable();
		int crc = -1;
		int end = offset + length;
		for (int i = offset; i < end; i++)
		{
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
		}
		return crc ^ 0xFFFFFFFF;
	}

	/**
	 * Loading runs in this order: fonts, sound tables, language strings, JAD properties, profile,
	 * then the save if one exists. A failed profile load returns early with GameScreen(5) and
	 * leaves the life and stage values below unset.
	 */
	private void initGame()
	{
		Widget.configureFonts("/smlFont.png", 13, 14, 1, smallFontWidths,
				"/lrgFont.png", 17, 19, 0, largeFontWidths);
		initResources(6, soundFiles, soundMimeTypes);
		Widget.defaultColor = 13041663;
		// The strings file name is "/Rocky", then the language from UiLayout, then ".rsg".
		strings = new Widget(new StringBuffer().append("/Rocky")
				.append(UiLayout.getInstance().getLanguage())
				.append(".rsg").toString(), "RockyStrings");
		loadOperatorProps();
		if (!loadProfile())
		{
			System.out.println("not load user prefs");
			menu = new GameScreen(5);
			return;
		}
		if (hasSave)
		{
			if (!loadGame())
			{
				System.out.println("not load game");
				resetGameState();
			}
		} else
		{
			System.out.println("else");
			resetGameState();
		}
		loadStep = -1;
		startLife = 10;
		maxLife = 10;
		lifeLeft = 10;
		stage = 4;
		menu = new GameScreen(0);
	}

	/**
	 * Each group sits in its own try, so a failure in one group nulls only that group. Every array
	 * has 7 slots in the same language order: de 0, en 1, es 2, fr 3, it 4, pt 5, gn 6.
	 */
	private void loadOperatorProps()
	{
		try
		{
			UiLayout.operatorUrls = new String[7];
			UiLayout.operatorUrls[1] = getAppProperty(
					"Operator-URL-en");
			UiLayout.operatorUrls[3] = getAppProperty(
					"Operator-URL-fr");
			UiLayout.operatorUrls[4] = getAppProperty(
					"Operator-URL-it");
			UiLayout.operatorUrls[0] = getAppProperty(
					"Operator-URL-de");
			UiLayout.operatorUrls[2] = getAppProperty(
					"Operator-URL-es");
			UiLayout.operatorUrls[5] = getAppProperty(
					"Operator-URL-pt");
			UiLayout.operatorUrls[6] = getAppProperty(
					"Operator-URL-gn");
		} catch (Exception x)
		{
			System.out.println("couldnt create urls strings");
			UiLayout.operatorUrls = null;
		}

		try
		{
			UiLayout.operatorMenus = new String[7];
			UiLayout.operatorMenus[1] = getAppProperty("Operator-Menu-en");
			UiLayout.operatorMenus[3] = getAppProperty(
					"Operator-Menu-fr");
			UiLayout.operatorMenus[4] = getAppProperty(
					"Operator-Menu-it");
			UiLayout.operatorMenus[0] = getAppProperty(
					"Operator-Menu-de");
			UiLayout.operatorMenus[2] = getAppProperty(
					"Operator-Menu-es");
			UiLayout.operatorMenus[5] = getAppProperty(
					"Operator-Menu-pt");
			UiLayout.operatorMenus[6] = getAppProperty(
					"Operator-Menu-gn");
		} catch (Exception x)
		{
			System.out.println("couldnt create menu strings");
			UiLayout.operatorMenus = null;
		}

		try
		{
			UiLayout.operatorLogo = getAppProperty("Operator-Logo");
			if (UiLayout.operatorLogo == null)
				throw new Exception("operator logo exception");
		} catch (Exception x)
		{
			System.out.println("couldnt create operator string");
			UiLayout.operatorLogo = "gmg.png";
		}

		try
		{
			// A missing property makes parseInt throw, and values outside 1 to 5 are rejected, so
			// both cases fall back to mode 2.
			UiLayout.operatorMode = Integer
					.parseInt(getAppProperty("Operator-Mode"));
			if (UiLayout.operatorMode > 5 || UiLayout.operatorMode < 1)
				throw new Exception("mode exception");
		} catch (Exception x)
		{
			System.out.println("couldnt create mode integer");
			UiLayout.operatorMode = 2;
		}

		try
		{
			UiLayout.quitBrowse = new String[7];
			UiLayout.quitBrowse[1] = getAppProperty("Quit-Browse-en");
			UiLayout.quitBrowse[3] = getAppProperty("Quit-Browse-fr");
			UiLayout.quitBrowse[4] = getAppProperty("Quit-Browse-it");
			UiLayout.quitBrowse[0] = getAppProperty("Quit-Browse-de");
			UiLayout.quitBrowse[2] = getAppProperty("Quit-Browse-es");
			UiLayout.quitBrowse[5] = getAppProperty("Quit-Browse-pt");
			UiLayout.quitBrowse[6] = getAppProperty("Quit-Browse-gn");
		} catch (Exception x)
		{
			System.out.println("couldnt create quit browser strings");
			UiLayout.quitBrowse = null;
		}

		try
		{
			UiLayout.browserUnderJvm = new String[7];
			UiLayout.browserUnderJvm[1] = getAppProperty(
					"Browser-under-JVM-en");
			UiLayout.browserUnderJvm[3] = getAppProperty(
					"Browser-under-JVM-fr");
			UiLayout.browserUnderJvm[4] = getAppProperty(
					"Browser-under-JVM-it");
			UiLayout.browserUnderJvm[0] = getAppProperty(
					"Browser-under-JVM-de");
			UiLayout.browserUnderJvm[2] = getAppProperty(
					"Browser-under-JVM-es");
			UiLayout.browserUnderJvm[5] = getAppProperty(
					"Browser-under-JVM-pt");
			UiLayout.browserUnderJvm[6] = getAppProperty(
					"Browser-under-JVM-gn");
		} catch (Exception x)
		{
			System.out.println("couldnt create quit browser string");
			UiLayout.browserUnderJvm = null;
		}
	}

	private static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Restores the default options, clears the best records and the trained stats, and leaves
	 * playerName and game progress alone; it always returns true.
	 */
	public static boolean resetOptions()
	{
		audioOn = true;
		effectsOn = true;
		introSeen = false;
		tutorialDone = false;
		hintsOn = true;
		hasSave = false;
		for (int i = 0; i < 3; i++)
		{
			bestScores[i] = 0;
			bestTimes[i] = 0;
			bestLevels[i] = 0;
			bestHits[i] = 0;
		}
		trainedSpeed = 0;
		trainedHealth = 0;
		trainedStrength = 0;
		return true;
	}

	/**
	 * Clears progress and hasSave but keeps trained stats, which only resetOptions and loadGame
	 * change.
	 */
	public static void resetGameState()
	{
		hasSave = false;
		world = 0;
		level = 0;
		timer = 0;
		distance = 0;
		bonus = 0;
		bestWins = 0;
		bestTime = 0;
	}

	/**
	 * Record layout: five booleans, then twelve ints in per-slot groups of four, hasSave again,
	 * then the name as UTF, with null stored as "". loadProfile must read in exactly this order.
	 * Only effectsOn is stored, and audioOn is rebuilt from it.
	 */
	public static boolean saveProfile()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(97);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(effectsOn);
			dos.writeBoolean(introSeen);
			dos.writeBoolean(tutorialDone);
			dos.writeBoolean(hintsOn);
			dos.writeBoolean(hasSave);
			for (int i = 0; i < 3; i++)
			{
				dos.writeInt(bestScores[i]);
				dos.writeInt(bestTimes[i]);
				dos.writeInt(bestLevels[i]);
				dos.writeInt(bestHits[i]);
			}
			dos.writeBoolean(hasSave);
			dos.writeUTF((null != playerName) ? playerName : "");
			RecordStore rs = RecordStore.openRecordStore("profile", true);
			// The first save adds record 1; later saves overwrite it.
			if (0 == rs.getNumRecords())
			{
				rs.addRecord(bos.toByteArray(), 0, bos.size());
			} else
			{
				rs.setRecord(1, bos.toByteArray(), 0, bos.size());
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Defaults are set first, so an empty store keeps them. Opening without create throws when the
	 * store is absent, and the catch then writes the defaults and returns saveProfile's result,
	 * which creates the store on first run.
	 */
	public final boolean loadProfile()
	{
		try
		{
			resetOptions();
			RecordStore rs = RecordStore.openRecordStore("profile", false);
			if (0 != rs.getNumRecords())
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(rs
						.getRecord(1));
				DataInputStream dis = new DataInputStream(bis);
				effectsOn = dis.readBoolean();
				audioOn = effectsOn;
				introSeen = dis.readBoolean();
				tutorialDone = dis.readBoolean();
				hintsOn = dis.readBoolean();
				hasSave = dis.readBoolean();
				for (int i = 0; i < 3; i++)
				{
					bestScores[i] = dis.readInt();
					bestTimes[i] = dis.readInt();
					bestLevels[i] = dis.readInt();
					bestHits[i] = dis.readInt();
				}
				// The second hasSave value overwrites the first one read above.
				hasSave = dis.readBoolean();
				playerName = dis.readUTF();
				// An empty name turns back into null, reversing saveProfile's mapping.
				if (playerName.compareTo("") == 0)
					playerName = null;
				dis.close();
			}
			rs.closeRecordStore();
			return true;
		} catch (Exception ex)
		{
			return saveProfile();
		}
	}

	/**
	 * Field order must match loadGame. hasSave changes only in memory here; the profile record
	 * keeps its old value until saveProfile runs.
	 */
	public static boolean saveGame()
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(27);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(world);
			dos.writeByte(trainedSpeed);
			dos.writeByte(trainedHealth);
			dos.writeByte(trainedStrength);
			dos.writeByte(level);
			dos.writeByte(bestWins);
			dos.writeInt(bestTime);
			dos.writeInt(distance);
			dos.writeInt(bonus);
			dos.writeByte(difficulty);
			dos.writeInt(timer);

			rs = RecordStore.openRecordStore("save", true);
			if (0 == rs.getNumRecords())
			{
				rs.addRecord(bos.toByteArray(), 0, bos.size());
			} else
			{
				rs.setRecord(1, bos.toByteArray(), 0, bos.size());
			}
			rs.closeRecordStore();
			hasSave = true;
			return true;
		} catch (Exception e)
		{
			// If openRecordStore threw, rs is still null and the close call throws, which the
			// inner catch absorbs.
			try
			{
				rs.closeRecordStore();
			} catch (Exception closed)
			{
			}
			hasSave = false;
			return false;
		}
	}

	/**
	 * Returns false when the store is missing or empty, or when a read fails; fields read before
	 * such a failure keep their new values.
	 */
	public static boolean loadGame()
	{
		boolean loaded = false;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("save", false);
			if (0 != rs.getNumRecords())
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(rs
						.getRecord(1));
				DataInputStream dis = new DataInputStream(bis);

				world = dis.readByte();
				trainedSpeed = dis.readByte();
				trainedHealth = dis.readByte();
				trainedStrength = dis.readByte();
				level = dis.readByte();
				bestWins = dis.readByte();
				bestTime = dis.readInt();
				distance = dis.readInt();
				bonus = dis.readInt();
				difficulty = dis.readByte();
				timer = dis.readInt();
				loaded = true;
				dis.close();
			}
			rs.closeRecordStore();
			return loaded;
		} catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Fills the widget's rectangle and adds a scrollbar when flag bit 8192 is set; always returns
	 * false.
	 */
	public static boolean drawWidget(Graphics g, Widget w)
	{
		g.setColor(0x845800);
		g.fillRect(w.x, w.y, w.width, w.height);
		if (8192 == (w.flags & 8192))
			GameScreen.drawScrollbar(g, w.x, w.y, w.width, w.height, 0xFFFFFF);
		return false;
	}

	/**
	 * MMAPI calls this on its own thread; callSerially moves the handling onto the display's event
	 * thread, serialised with painting and key events.
	 */
	public void playerUpdate(final Player player, final String event,
			final Object eventData)
	{
		Display.getDisplay(this).callSerially(new Runnable()
		{
			public final void run()
			{
				Rocky.onPlayerEvent(player, event, eventData);
			}
		});
	}

	private static void handlePlayerEvent(Player player,
			String event)
	{
		// A one-shot sound is closed when it ends, and the resulting "closed" event clears the
		// player state.
		if ("endOfMedia" == event && !looping)
		{
			player.close();
			return;
		}
		// Clears the active player and then starts any parked request, so playSound no longer sees
		// a busy player.
		if ("closed" == event)
		{
			Rocky.player = null;
			playerActive = false;
			if (stopRequested)
				stopRequested = false;
			if (pendingPlay)
			{
				pendingPlay = false;
				// the parked request was already let through the 500 ms throttle once
				lastPlayTime = 0L;
				// A parked pendingLoop of -1 restarts the sound as looping.
				playSound(pendingSound, (pendingLoop == -1));
			}
		}
	}

	/**
	 * eventData is not used; every event goes to handlePlayerEvent.
	 */
	public static void onPlayerEvent(Player player,
			String event, Object eventData)
	{
		handlePlayerEvent(player, event);
	}
}
