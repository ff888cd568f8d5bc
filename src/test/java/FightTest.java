/*
 * Checks the story career, training and the fight rules in two ways. Full fights are driven
 * through the menus, keys and timers of the running MIDlet. Offline FightScreens are taken off the
 * timer, and their private fields and methods are set and called by reflection. Rolls are pinned
 * with fixed() where a result depends on them. Further tests cover animation loading, pack
 * entries, frame unpacking and the story screen's states.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The story career and training: fights load, play, pause and end, with their story pages. */
public class FightTest extends MidletCase
{
    @BeforeClass
    public static void inEnglish() throws Exception
    {
        chooseLanguage(1);
    }

    /** From the career menu at that world, presses Train (7) or Fight (8) and waits for the loading. */
    static FightScreen startFight(int world, int button) throws Exception
    {
        // A fresh Random undoes any fixed() left by an earlier test.
        Rocky.random = new Random();
        // Even worlds train and odd worlds fight, so the world decides which button is there.
        Rocky.world = (byte) world;
        Rocky.menu = new GameScreen(6);
        pressButton(button);
        // Loading is over once loadStep is -1 and the story scene is up.
        waitFor("the loading", () -> Rocky.loadStep == -1 && Rocky.scene != null);
        return Rocky.engine;
    }

    /** Fire through the story pages until the screen closes and hands the fight on. */
    static void readStory() throws Exception
    {
        waitFor("the story's end", () -> {
            // no key once the last page closes, which the next screen would take
            StoryScreen story = Rocky.scene;
            // State 5 is a story that is already closing.
            if (story != null && story.state != 5)
                press(FIRE);
            Thread.sleep(80);
            // Done once the scene is gone and the fight, if any is left, runs unpaused.
            return Rocky.scene == null && (Rocky.engine == null || !(Boolean) get(Rocky.engine, "paused"));
        });
    }

    /** A Random whose every randomRange(min, max) gives min + n. */
    static Random fixed(int n)
    {
        return new Random()
        {
            public int nextInt()
            {
                return n;
            }
        };
    }

    /** A fight off the timer, for its rules alone. */
    static FightScreen offline(int type)
    {
        FightScreen fight = new FightScreen(type);
        // removeTask drops every queued entry of the fight, so only explicit calls move it.
        GameCanvas.removeTask(fight);
        fight.hide();
        return fight;
    }

    @Test
    public void aStoryFightLoadsShowsItsPageAndPunchesHurt() throws Exception
    {
        FightScreen fight = startFight(1, 8);
        // World 1's fight opens on story page 14 and stays paused beneath it.
        assertEquals(14, Rocky.scene.pageIndex);
        assertTrue((Boolean) get(fight, "paused"));
        readStory();
        assertFalse((Boolean) get(fight, "paused"));
        waitForTheBell(fight);
        int health = (Integer) get(fight, "enemyHealth");
        // Up is pressed until a punch lands, since not every press hurts.
        waitFor("a punch that lands", () -> {
            press(UP);
            return (Integer) get(fight, "enemyHealth") < health;
        });
        // The right soft key opens the pause menu, whose button 13 quits the fight.
        press(RIGHT_SOFT);
        pressButton(13);
    }

    @Test
    public void aWonStoryFightShowsItsPagesThenMovesTheCareerOnAndSavesIt() throws Exception
    {
        Rocky.level = 13;
        FightScreen fight = startFight(3, 8);
        readStory();
        waitForTheBell(fight);
        // fixed(0) gives every roll its minimum.
        Rocky.random = fixed(0);
        set(fight, "damageDealt", (short) 400);
        set(fight, "enemyHealth", 0);
        set(fight, "playerBarTarget", (byte) 100);
        // With enemy health 0 and 400 damage dealt, move 29 leads to the knockout. Fire is pressed
        // until outcome 0, a win, is set.
        call(fight, "setMove", 29, false);
        waitFor("the knockout", () -> {
            press(FIRE);
            return Rocky.outcome == 0;
        });
        waitFor("the pages after the fight", () -> Rocky.scene != null);
        // The pages after a world 3 win start at page 22.
        assertEquals(22, Rocky.scene.pageIndex);
        readStory();
        waitForMenu(6);
        assertNull(Rocky.engine);
        // The win moves the career from world 3 to 4, and loadGame shows it was saved.
        assertEquals(4, Rocky.world);
        Rocky.world = 0;
        assertTrue(Rocky.loadGame());
        assertEquals(4, Rocky.world);
    }

    @Test
    public void trainingPointsRaiseTheStatsThatAreKeptAndTheWorldMovesOn() throws Exception
    {
        Rocky.trainedSpeed = 10;
        FightScreen fight = startFight(0, 7);
        // Training at world 0 opens on page 0.
        assertEquals(0, Rocky.scene.pageIndex);
        readStory();
        waitForTheBell(fight);
        set(fight, "stylePoints", (byte) 6);
        // Six style points raise the saved speed from 10 to 11.
        waitFor("the speed raise", () -> (Byte) get(fight, "savedSpeed") == 11);
        set(fight, "enemyKnockdowns", (byte) 3);
        // Three enemy knockdowns and move 35 end the session.
        call(fight, "setMove", 35, false);
        waitForMenu(6);
        assertEquals(11, Rocky.trainedSpeed);
        // Training also moves world 0 on to 1; both values are saved, as loadGame shows.
        assertEquals(1, Rocky.world);
        Rocky.trainedSpeed = 0;
        Rocky.world = 0;
        assertTrue(Rocky.loadGame());
        assertEquals(11, Rocky.trainedSpeed);
        assertEquals(1, Rocky.world);
    }

    @Test
    public void theRightSoftKeyPausesAFightThatContinuesOrQuits() throws Exception
    {
        FightScreen fight = startFight(1, 8);
        readStory();
        press(RIGHT_SOFT);
        // Screen 19 is the pause menu; fire presses its focused entry, which resumes the fight.
        assertEquals(19, screen());
        assertTrue((Boolean) get(fight, "paused"));
        press(FIRE);
        assertFalse((Boolean) get(fight, "paused"));
        press(RIGHT_SOFT);
        pressButton(13);
        // Quitting a story fight returns to career menu 6 and drops the engine.
        assertEquals(6, screen());
        assertNull(Rocky.engine);
    }

    @Test
    public void hidingTheCanvasPausesTheLoadingThatContinuesOrQuits() throws Exception
    {
        Rocky.world = 1;
        Rocky.menu = new GameScreen(6);
        pressButton(8);
        // Hiding the canvas mid-load opens screen 25 with progress back at 0. After showNotify,
        // fire resumes the loading.
        Rocky.gameCanvas.hideNotify();
        assertEquals(25, screen());
        assertEquals(0, Rocky.gameCanvas.progress);
        Rocky.gameCanvas.showNotify();
        press(FIRE);
        waitFor("the loading's end", () -> Rocky.scene != null);

        readStory();
        press(RIGHT_SOFT);
        pressButton(13);
        pressButton(8);
        Rocky.gameCanvas.hideNotify();
        Rocky.gameCanvas.showNotify();
        // Quitting the paused loading ends it: loadStep is -1, there is no engine, and half a
        // second later there is still no story scene.
        pressButton(13);
        assertEquals(6, screen());
        assertEquals(-1, Rocky.loadStep);
        assertNull(Rocky.engine);
        Thread.sleep(500);
        assertNull(Rocky.scene);
    }

    /** Ends a won story fight at that world, its pages read, as the last story page does. */
    static void endWonFight(int world, int level)
    {
        Rocky.level = (byte) level;
        Rocky.world = (byte) world;
        Rocky.outcome = 4;
        // offline(0) gives a story fight for endFight(true) to close.
        offline(0).endFight(true);
    }

    @Test
    public void theCareerEndsAfterWorldThirteenAndMilestonesOpenTheNewFighterNotice() throws Exception
    {
        // Winning world 13 ends the career: screen 20 opens and the world goes back to 0. Fire
        // there opens pendingScreen, here main menu 4.
        endWonFight(13, 14);
        assertEquals(20, screen());
        assertEquals(0, Rocky.world);
        press(FIRE);
        assertEquals(4, screen());

        // Level 3 becomes 4, the first unlock level, so new-fighter notice 26 opens; its Back
        // leads to career menu 6.
        endWonFight(3, 3);
        assertEquals(26, screen());
        assertEquals(4, Rocky.level);
        press(FIRE);
        assertEquals(6, screen());
        assertNull(Rocky.engine);
    }

    @Test
    public void aBlockHalvesTheDamageAndKeepsTheBalance() throws Exception
    {
        FightScreen fight = offline(0);
        set(fight, "enemyLightDamage", 6);
        set(fight, "playerHealth", 100);
        set(fight, "maxHealth", 100);
        set(fight, "enemyMove", 1);
        set(fight, "moveState", 21);
        // Move state 21 blocks: the 6 damage is halved to 3, health goes from 100 to 97, and
        // balance stays 0.
        call(fight, "checkEnemyHit");
        assertEquals(97, get(fight, "playerHealth"));
        assertEquals((short) 0, get(fight, "balance"));
        set(fight, "moveState", 24);
        // Move state 24 takes the full 6, so health goes from 97 to 91 and balance rises to 2.
        call(fight, "checkEnemyHit");
        assertEquals(91, get(fight, "playerHealth"));
        assertEquals((short) 2, get(fight, "balance"));
    }

    @Test
    public void freshPressesWhileStaggeredOrDownCountAndRepeatsDoNot() throws Exception
    {
        FightScreen fight = offline(0);
        Rocky.world = 1;
        set(fight, "moveState", 36);
        set(fight, "rageCount", 1);
        // In state 36 a fresh press (513) raises rageCount from 1 to 2. A repeat (515) changes
        // neither rageCount nor the state.
        fight.handleEvent(513, 50, 0);
        assertEquals(2, get(fight, "rageCount"));
        fight.handleEvent(515, 50, 0);
        assertEquals(2, get(fight, "rageCount"));
        assertEquals(36, get(fight, "moveState"));

        set(fight, "moveState", 35);
        set(fight, "moveTimer", 5000);
        // In state 35 a fresh press cuts 100 from moveTimer, 5000 to 4900.
        fight.handleEvent(513, 50, 0);
        assertEquals(4900, get(fight, "moveTimer"));
    }

    @Test
    public void theKnockoutChanceFollowsTheLeadAndTheRoundUpToItsCap() throws Exception
    {
        FightScreen fight = offline(0);
        Rocky.world = 3;
        set(fight, "roundNumber", (byte) 2);
        set(fight, "damageDealt", (short) 190);
        // (190 - 0 - 100) / 3 + 2 * 5 = 40: rolls 1..39 knock out
        Rocky.random = fixed(38);
        assertEquals(true, call(fight, "rollKnockout", false));
        Rocky.random = fixed(39);
        assertEquals(false, call(fight, "rollKnockout", false));
        set(fight, "damageDealt", (short) 1000);
        // (1000 - 0 - 100) / 3 + 2 * 5 = 310 passes the cap. Rolls up to 74 still knock out and 75
        // does not, so the cap is 75.
        Rocky.random = fixed(73);
        assertEquals(true, call(fight, "rollKnockout", false));
        Rocky.random = fixed(74);
        assertEquals(false, call(fight, "rollKnockout", false));
        Rocky.random = fixed(0);
        // Passing true gives no knockout even on the lowest roll, and neither does world 1.
        assertEquals(false, call(fight, "rollKnockout", true));
        Rocky.world = 1;
        assertEquals(false, call(fight, "rollKnockout", false));
        Rocky.random = new Random();
    }

    @Test
    public void aNewRoundHealsAndAfterTheFifthTheFightIsDecidedOnPoints() throws Exception
    {
        FightScreen fight = offline(0);
        Rocky.world = 3;
        Rocky.audioOn = false;
        set(fight, "maxHealth", 150);
        set(fight, "playerHealth", 10);
        set(fight, "maxEnemyHealth", 150);
        set(fight, "enemyHealth", 140);
        set(fight, "roundNumber", (byte) 2);
        call(fight, "nextRound");
        // The next round puts player health at 10 + 90 - 20 = 80 and the enemy back to a full 150,
        // and round 2 becomes 3.
        assertEquals(10 + 90 - 20, get(fight, "playerHealth"));
        assertEquals(150, get(fight, "enemyHealth"));
        assertEquals((byte) 3, get(fight, "roundNumber"));

        set(fight, "roundNumber", (byte) 4);
        set(fight, "damageDealt", (short) 50);
        set(fight, "enemyDamageDealt", (short) 10);
        // From round 4 the next round ends the fight on points: 50 dealt against 10 gives outcome
        // 2, and the reverse gives outcome 3.
        call(fight, "nextRound");
        assertEquals(2, Rocky.outcome);
        set(fight, "roundNumber", (byte) 4);
        set(fight, "damageDealt", (short) 10);
        set(fight, "enemyDamageDealt", (short) 50);
        call(fight, "nextRound");
        assertEquals(3, Rocky.outcome);
    }

    @Test
    public void loadAnimRefusesAWrongCountOrVersion() throws Exception
    {
        // "/rocky.anm" holds 30 entries, so a request for 29 is refused.
        assertEquals(30, ((byte[][]) call(FightScreen.class, "loadAnim", "/rocky.anm", 30)).length);
        assertNull(call(FightScreen.class, "loadAnim", "/rocky.anm", 29));
        // its first byte, the palette count, is no version of 16 or lower
        assertNull(call(FightScreen.class, "loadAnim", "/rockpal.muk", 30));
    }

    @Test
    public void openPackEntryFindsAPaletteByName() throws Exception
    {
        // 768 bytes is 256 RGB triples of a .act palette.
        assertEquals(768, Rocky.openPackEntry("/r_body.act").available());
        assertNull(Rocky.openPackEntry("/nothing.act"));
    }

    @Test
    public void applyFrameUnpacksEachPartByItsFlag() throws Exception
    {
        // four parts with flags 1, 2, 3 and 4, so sizes 1, 2, 3, 4 and offsets 0, 1, 3, 6
        byte[][] anim = { { 1, 4, 10, 3, 1, 2, 3, 4, 0, 1, 3, 6, 5, 6, 2, 7, -3, 4, 8, 1, 9, -9 } };
        // Slots a part does not write keep the zero of a new array.
        byte[][] out = new byte[4][4];
        call(FightScreen.class, "applyFrame", anim, 0, 0, out);
        assertArrayEquals(new byte[] { 5, 0, 0, 0 }, out[0]);
        assertArrayEquals(new byte[] { 6, 2, 0, 0 }, out[1]);
        assertArrayEquals(new byte[] { 7, 0, -3, 4 }, out[2]);
        assertArrayEquals(new byte[] { 8, 1, 9, -9 }, out[3]);
    }

    @Test
    public void theStoryScreenOpensRevealsSkipsAndEndsInTheCredits() throws Exception
    {
        Widget holder = new Widget(null, 0, 0, 0, 240, 320, 0);
        StoryScreen story = new StoryScreen(27, holder);
        GameCanvas.removeTask(story);
        // 1001 takes the screen from state 0 to 1. Nine steps of 40 then bring the panels to
        // height 66 and state 2.
        story.scrollBy(1001, 40);
        assertEquals(1, story.state);
        for (int i = 0; i < 9; i++)
            story.scrollBy(40, 40);
        assertEquals(66, story.panelHeight);
        assertEquals(2, story.state);
        // 501 more reaches state 3 with page text 750, and one step of 40 shows 2 letters.
        story.scrollBy(501, 40);
        assertEquals(3, story.state);
        assertEquals(Rocky.strings.lookupString(750), story.pageText);
        story.scrollBy(40, 40);
        assertEquals(2, story.visibleChars);
        // Fire (514) during the reveal jumps to state 4, with all text shown and the image at its
        // target.
        story.handleEvent(514, Canvas.FIRE, 0);
        assertEquals(4, story.state);
        assertEquals(story.textLength, story.visibleChars);
        assertEquals(story.imageTargetX, story.imageX);
        // the last page's last entry ends in the credits: panels meet, then the prompt
        story.handleEvent(514, Canvas.FIRE, 0);
        // The panels close to height 161, then 501 more shows the prompt, string 599, in state 4.
        assertTrue(story.finished);
        for (int i = 0; i < 30 && story.state == 1; i++)
            story.scrollBy(40, 40);
        assertEquals(161, story.panelHeight);
        story.scrollBy(501, 40);
        assertEquals(4, story.state);
        assertEquals(Rocky.strings.lookupString(599), ((Widget) story.children.lastElement()).text);
        story.hide();

        story = new StoryScreen(1, holder);
        GameCanvas.removeTask(story);
        Rocky.scene = story;
        // 517 on another page closes it (state 5), and one step later Rocky.scene is cleared.
        story.handleEvent(517, 0, 0);
        assertEquals(5, story.state);
        story.scrollBy(40, 40);
        assertNull(Rocky.scene);

        // skipped within its first second, before any entry is loaded, the last page still ends
        // in the credits
        story = new StoryScreen(27, holder);
        GameCanvas.removeTask(story);
        story.handleEvent(517, 0, 0);
        for (int i = 0; i < 30 && story.state != 4; i++)
            story.scrollBy(501, 40);
        assertTrue(story.finished);
        assertEquals(Rocky.strings.lookupString(599), ((Widget) story.children.lastElement()).text);
        story.hide();
        holder.dispose();
    }
}
