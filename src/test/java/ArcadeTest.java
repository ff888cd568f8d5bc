/*
 * Drives arcade play through the running MIDlet. It covers the fighter choice limited by
 * Rocky.level, a run that goes on after a win and records its wins on a loss, and name entry in
 * the multi-tap box. Tests set Rocky's static fields before building a screen, since the
 * constructors read them. Private fight and box fields are reached through MidletCase's reflection
 * helpers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Arcade runs, the records and name entry. */
public class ArcadeTest extends MidletCase
{
    @BeforeClass
    public static void inEnglish() throws Exception
    {
        // Index 1 is English, which the expected strings such as "FIGHTER 1" need.
        chooseLanguage(1);
    }

    /** From the main menu: Arcade, the fighter that many steps right, Start; waits for the loading. */
    static FightScreen startRun(int steps) throws Exception
    {
        Rocky.menu = new GameScreen(4);
        pressButton(2);
        for (int i = 0; i < steps; i++)
            press(RIGHT);
        pressButton(11);
        waitFor("the loading", () -> Rocky.loadStep == -1);
        return Rocky.engine;
    }

    /** Ends the fight as lost, as the fight itself does after a knockout. */
    static void lose(FightScreen fight) throws Exception
    {
        // Outcome 3 is a loss, the same value a points defeat gives in FightTest.
        Rocky.outcome = 3;
        set(fight, "endingTimer", 0);
        set(fight, "endingFight", true);
        waitFor("the fight's end", () -> Rocky.engine == null);
    }

    @Test
    public void theFighterChoiceOffersOnlyTheUnlockedFighters() throws Exception
    {
        // Level 0 unlocks only fighter 6, so right wraps back to it.
        Rocky.level = 0;
        Rocky.menu = new GameScreen(10);
        assertEquals(6, Rocky.arcadeFighter);
        assertEquals("FIGHTER 1", Rocky.menu.findChildByTag(21).text);
        press(RIGHT);
        assertEquals(6, Rocky.arcadeFighter);
        Rocky.level = 8;
        // The new screen keeps fighter 6, and level 8 opens fighters 6 to 8.
        Rocky.menu = new GameScreen(10);
        press(RIGHT);
        assertEquals(7, Rocky.arcadeFighter);
        press(RIGHT);
        assertEquals(8, Rocky.arcadeFighter);
        assertEquals("FIGHTER 3", Rocky.menu.findChildByTag(21).text);
        press(RIGHT);
        assertEquals(6, Rocky.arcadeFighter);
        press(LEFT);
        assertEquals(8, Rocky.arcadeFighter);
    }

    @Test
    public void anArcadeRunFightsOnWhileWinningAndALostRunKeepsItsRecord() throws Exception
    {
        // Level 4 opens fighters 6 and 7, so one step right picks 7.
        Rocky.level = 4;
        Rocky.trainedStrength = 10;
        Rocky.trainedHealth = 20;
        Rocky.trainedSpeed = 30;
        Rocky.bestWins = 0;
        Rocky.playerName = null;
        FightScreen fight = startRun(1);
        assertEquals(7, Rocky.arcadeFighter);
        assertFalse(fight.isNotArcade());
        assertEquals(10, Rocky.arcadeStrength);
        assertEquals(20, Rocky.arcadeHealth);
        assertEquals(30, Rocky.arcadeSpeed);
        // This is 100 plus trained health 20.
        assertEquals(120, get(fight, "maxHealth"));

        waitForTheBell(fight);
        set(fight, "enemyKnockdowns", (byte) 1);
        // With one enemy knockdown set, move 35 ends this fight won and starts the next one.
        call(fight, "setMove", 35, false);
        // the next fight is made before its reset, which locks the keys until its bell
        waitFor("the next fight's reset", () -> Rocky.engine != null && Rocky.engine != fight
                && (Boolean) get(Rocky.engine, "inputLocked"));
        assertEquals(1, Rocky.arcadeWins);

        waitForTheBell(Rocky.engine);
        lose(Rocky.engine);
        // With no player name the lost run returns to the arcade menu; with a name it opens
        // records screen 18, as below.
        waitForMenu(10);
        assertEquals(1, Rocky.bestWins);
        // bestTime is arcadeTime divided by 1000.
        assertEquals(Rocky.arcadeTime / 1000, Rocky.bestTime);
        Rocky.bestWins = 0;
        // loadGame restores the record, which shows the loss saved it.
        assertTrue(Rocky.loadGame());
        assertEquals(1, Rocky.bestWins);

        Rocky.playerName = "ANNA";
        lose(startRun(0));
        waitForMenu(18);
        assertEquals("NAME ANNA", Rocky.menu.findChildByTag(22).text);
        assertEquals("WINS 1", Rocky.menu.findChildByTag(23).text);
    }

    @Test
    public void theNameIsTypedWithTheNumberKeysAndSaved() throws Exception
    {
        Rocky.playerName = null;
        Rocky.menu = new GameScreen(18);
        // Fire with an empty box saves nothing and stays on screen 18.
        press(FIRE);
        assertNull(Rocky.playerName);
        assertEquals(18, screen());

        // two presses of 2 within a second give its second letter; a pause commits it
        Widget box = Rocky.menu.findChildByTag(25);
        press(50);
        press(50);
        waitFor("the letter's commit", () -> !(Boolean) get(box, "multiTapPending"));
        // Key 5 types a letter that the right soft key then erases. Key 8 gives T, still pending
        // when fire saves "BT".
        press(53);
        waitFor("the letter's commit", () -> !(Boolean) get(box, "multiTapPending"));
        press(RIGHT_SOFT);
        press(56);
        press(FIRE);
        assertEquals("BT", Rocky.playerName);
        assertEquals("NAME BT", Rocky.menu.findChildByTag(22).text);
        Rocky.playerName = null;
        assertTrue(Rocky.instance.loadProfile());
        assertEquals("BT", Rocky.playerName);
    }

    /** Types a letter with that number key and commits it, as the box's timer does. */
    static void type(MultiTapTextBox box, int key)
    {
        box.handleEvent(513, key, key);
        box.scrollBy(0, 0);
    }

    @Test
    public void aLetterTypedInsideTheNameIsInsertedAndAOneLineBoxScrollsToTheCaret() throws Exception
    {
        Widget holder = new Widget(null, 0, 0, 0, 240, 320, 0);
        // with no maximum given, the box takes as many letters as its width holds
        MultiTapTextBox box = new MultiTapTextBox(holder, 0, 0, 1, 160, 20, 0, 0, 0xffffff, 0);
        type(box, 50);
        type(box, 51);
        // Left moves the caret between A and D, so key 4's G goes in there.
        box.handleEvent(513, Canvas.LEFT, 0);
        type(box, 52);
        assertEquals("AGD", box.getText());

        MultiTapTextBox line = new MultiTapTextBox(holder, 0, 0, 1, 40, 20, 4, 0, 0xffffff, 10);
        // Four W's overflow the narrower box, so its view starts from the second letter.
        for (int i = 0; i < 4; i++)
            type(line, 57);
        assertEquals("WWWW", line.getText());
        assertEquals(1, get(line, "viewStart"));
        holder.dispose();
    }
}
