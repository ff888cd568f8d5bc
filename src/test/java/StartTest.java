/*
 * Checks start-up, the language choice and the main menu's sound, operator and exit entries. It
 * also checks lower-level rules: string lookup, pack opening, text layout, PNG palette rewriting,
 * sound queuing and the timed-task queue. Tests run in name order on one MIDlet session. The a_ to
 * d_ prefixes fix the order of the menu steps, and z_ exit, which ends the MIDlet, sorts last.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Start, language choice, main menu, sound setting, operator entry, exit; the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends MidletCase
{
    @Test
    public void a_startShowsTheLanguageList() throws Exception
    {
        // Before any choice the language list is current, the screen is 0, and a string table is
        // already loaded.
        assertSame(UiLayout.getInstance(), Rocky.display.getCurrent());
        assertEquals(0, screen());
        assertNotNull(Rocky.strings.lookupString(600));
    }

    @Test
    public void b_choosingEnglishAppliesItsTablesAndPackThenOpensTheMainMenu() throws Exception
    {
        chooseLanguage(1);
        assertEquals(1, UiLayout.getInstance().getLanguage());
        // Choosing a language applies its layout and text tables as well as its pack.
        assertArrayEquals(new int[] { 112, 60, 120, 12 }, GameScreen.layoutTable[23]);
        assertArrayEquals(new int[] { 66, 16, 54, 16 }, FightScreen.textRects[0]);
        assertArrayEquals(new int[] { 168, 0, 51, 11 }, FightScreen.layoutTable[5]);
        assertEquals("SOUND ON", Rocky.strings.lookupString(600));
        assertSame(Rocky.gameCanvas, Rocky.display.getCurrent());
        // Focus starts on tag 1. From tag 2, up goes to 1 and then wraps to the last entry, 6.
        assertEquals(1, Rocky.menu.focusedChild.tag);
        press(DOWN);
        assertEquals(2, Rocky.menu.focusedChild.tag);
        press(UP);
        press(UP);
        assertEquals(6, Rocky.menu.focusedChild.tag);
    }

    @Test
    public void c_theSoundEntryTurnsSoundOffAndTheSettingIsSaved() throws Exception
    {
        pressButton(4);
        assertFalse(Rocky.effectsOn);
        assertFalse(Rocky.audioOn);
        assertEquals("SOUND OFF", Rocky.menu.findChildByTag(4).text);
        // Flipping the fields back and reloading the profile shows that the off setting was saved.
        Rocky.effectsOn = Rocky.audioOn = true;
        assertTrue(Rocky.instance.loadProfile());
        assertFalse(Rocky.effectsOn);
        assertFalse(Rocky.audioOn);
    }

    @Test
    public void c_aSoundAskedForWhileAnotherPlaysIsPlayedOnceThatOneCloses() throws Exception
    {
        byte[][] sounds = (byte[][]) get(Rocky.class, "resourceCache");
        // With the cache slot empty and a player active, playSound(3) loads nothing yet; the
        // "closed" event then fills the slot.
        sounds[3] = null;
        set(Rocky.class, "lastPlayTime", 0L);
        set(Rocky.class, "playerActive", true);
        Rocky.playSound(3, false);
        assertNull(sounds[3]);
        call(Rocky.class, "handlePlayerEvent", null, "closed");
        assertNotNull(sounds[3]);
    }

    @Test
    public void d_theOperatorEntryOpensItsUrlAndShowsOnlyWhereTheJadGivesIt() throws Exception
    {
        final Vector shown = new Vector();
        // The host reports the platform request as a message, which this listener collects.
        Message.addListener((level, title, text, thrown) -> shown.addElement(text));
        assertEquals("MORE GAMES", Rocky.menu.findChildByTag(5).text);
        pressButton(5);
        waitFor("the URL request", () -> shown.toString().contains("http://localhost:8080/"));

        // Back on the language list, up from English picks language 0, whose operator entry gets
        // the 0x1000 flag.
        Rocky.menu = new GameScreen(0);
        UiLayout.getInstance().keyPressed(UP);
        UiLayout.getInstance().keyPressed(FIRE);
        assertEquals(0, UiLayout.getInstance().getLanguage());
        assertEquals(0x1000, Rocky.menu.findChildByTag(5).flags & 0x1000);
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception
    {
        Rocky.menu = new GameScreen(4);
        pressButton(6);
        // The exit button quits, and the emulator drops the MIDlet's context once it ends.
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(Rocky.instance) == null);
    }

    @Test
    public void stringTableLookupIsABinarySearchOverAscendingKeys() throws Exception
    {
        assertEquals("KNOCKDOWN!", Rocky.strings.lookupString(556));
        assertEquals("story845.png", Rocky.strings.lookupString(845));
        assertEquals("FIGHTER 1", Rocky.strings.lookupString(610));
        // Keys absent from the table give null, whether they fall between, below or above its
        // keys.
        assertNull(Rocky.strings.lookupString(563));
        assertNull(Rocky.strings.lookupString(1));
        assertNull(Rocky.strings.lookupString(9999));
    }

    @Test
    public void aPackWithoutTheTableMarkerOpensNothing() throws Exception
    {
        assertNotNull(new Widget().openResource("/Rocky1.rsg", "Screen4"));
        assertNull(new Widget().openResource("/Rocky1.rsg", "Screen99"));
        // A file without the table marker, such as the animation file, opens nothing, so lookups
        // in it give null.
        assertNull(new Widget().openResource("/rocky.anm", "RockyStrings"));
        assertNull(new Widget("/rocky.anm", "RockyStrings").lookupString(556));
    }

    @Test
    public void layoutTextBreaksAfterTheLastSpaceAndAtLineBreaks() throws Exception
    {
        BitmapFont font = Widget.getFont(0xffffff, false);
        int[] offsets = new int[8];
        // "AAA B" fits, "AAA BB" does not
        int width = 3 * font.charAdvance('A') + font.charAdvance(' ') + font.charAdvance('B');
        // A width for "AAA B" breaks "AAA BBB" into 2 lines at the space, and offsets hold each
        // line's start and end.
        assertEquals(2, Widget.layoutText(font, "AAA BBB", offsets, width, 3, false));
        assertArrayEquals(new int[] { 0, 4, 4, 7, width - font.charAdvance('B'), 0, 0, 0 }, offsets);
        // A line break ends a line without belonging to either line: "AB" is 0 to 2 and "CD" is 3
        // to 5.
        assertEquals(2, Widget.layoutText(font, "AB\nCD", offsets, 100, 3, false));
        assertArrayEquals(new int[] { 0, 2, 3, 5 }, java.util.Arrays.copyOf(offsets, 4));
        assertEquals(1, Widget.layoutText(font, "AAA BBB", null, width, 1, false));
        assertEquals(1, Widget.layoutText(font, "A~~~A", null, 2 * font.charAdvance('A'), 3, false));
    }

    @Test
    public void loadPngImageRewritesThePaletteWithAValidChecksum() throws Exception
    {
        Image image = Rocky.loadPngImage("/R_BODY.png", new byte[] { 0, 0x12, 0x34, 0x56 }, 1);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The one-entry palette makes the pixel 0x123456, and the mask drops alpha.
        assertEquals(0x123456, pixel[0] & 0xffffff);
        // the PNG CRC-32 of the IEND chunk's type
        assertEquals(0xAE426082, call(Rocky.class, "crc32", "IEND".getBytes(), 0, 4));
    }

    @Test
    public void theTimedTaskQueueHoldsEightAndRemovesEveryEntryOfAWidget() throws Exception
    {
        Widget a = new Widget(), b = new Widget();
        assertEquals(0, get(GameCanvas.class, "queueSize"));
        GameCanvas.addTimedTask(a, 1000);
        GameCanvas.addTimedTask(b, 1000);
        for (int i = 0; i < 7; i++)
            GameCanvas.addTimedTask(a, 1000);
        // Nine adds leave 8 entries, the queue's limit.
        assertEquals(8, get(GameCanvas.class, "queueSize"));
        GameCanvas.removeTask(a);
        // removeTask(a) clears all of a's entries and moves b to the front.
        assertEquals(1, get(GameCanvas.class, "queueSize"));
        assertSame(b, ((Widget[]) get(GameCanvas.class, "queueTargets"))[0]);
        // Removing b empties the queue again.
        GameCanvas.removeTask(b);
    }
}
