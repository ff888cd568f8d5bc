/*
 * Builds each menu or notice screen from a language-pack frame, fills in its contents by id, then
 * shows it. handleEvent turns button reports into press(tag). Most presses either build the next
 * screen, which the caller stores in Rocky.menu, or start a FightScreen in Rocky.engine. All
 * lasting state, such as world, level, arcade stats, records and sound, lives in static fields of
 * Rocky. Each new screen hides the one that Rocky.menu still holds.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The menu and notice screens. Each is a frame of the current language pack ("Screen" + id);
 * its buttons report 265 with their tag, and the right soft key presses the Back button (tag 9).
 */
public final class GameScreen extends Widget
{
    public static int[][] layoutTable;
    /** The screen that the end of the career (20) leads to. */
    public static int pendingScreen = 4;

    /** Rocky.level needed for arcade fighter art 6..11. */
    private static final byte[] unlockLevels = { 0, 4, 8, 12, 13, 14 };

    /**
     * Chooses the frame, the constructor's setup and where Back leads in press; tests read it by
     * reflection.
     */
    private int screen;

    public GameScreen(int screen)
    {
        // pack() is static because it runs before this object exists; the frame is "Screen" plus
        // the id, such as "Screen4" from "/Rocky1.rsg" for the English main menu.
        super(null, pack(), "Screen" + screen, false);
        this.screen = screen;
        // Rocky.menu still holds the previous screen here; callers assign the new one only after
        // this constructor returns.
        if (null != Rocky.menu)
            Rocky.menu.hide();
        int language = UiLayout.getInstance().getLanguage();
        switch (screen)
        {
            case 0:
                Rocky.display.setCurrent(UiLayout.getInstance());
                break;
            case 4:
                soundLabel();
                Widget operator = findChildByTag(5);
                // Unless both an operator label and a URL exist for this language, tag 5 gets
                // event 260, as Fight does on even worlds.
                if (null == UiLayout.operatorMenus || null == UiLayout.operatorUrls
                        || null == UiLayout.operatorMenus[language] || null == UiLayout.operatorUrls[language])
                    operator.handleEvent(260, 0, 0);
                else
                    operator.text = UiLayout.operatorMenus[language];
                break;
            case 5:
                findChildByTag(21).setText(Rocky.strings.lookupString(602));
                break;
            case 6:
                // only odd worlds hold a fight; even ones train
                if (0 == Rocky.world % 2)
                    findChildByTag(8).handleEvent(260, 0, 0);
                break;
            case 10:
                chooseFighter(0);
                break;
            case 18:
                if (null == Rocky.playerName)
                {
                    // focused first, so the keys go to the name box
                    Widget box = new MultiTapTextBox(this, 40, 100, 25, 160, 20, 0, 0, 0xffffff, 10);
                    children.removeElement(box);
                    children.insertElementAt(box, 0);
                }
                else
                    append(22, Rocky.playerName);
                append(23, String.valueOf(Rocky.bestWins));
                append(24, String.valueOf(Rocky.bestTime));
                break;
        }
        rootWidgets.addElement(this);
        show();
    }

    private static String pack()
    {
        return "/Rocky" + UiLayout.getInstance().getLanguage() + ".rsg";
    }

    /** Called by LanguageMenu on fire: the chosen language's tables and pack, then the main menu. */
    public void languageSelected()
    {
        // The language is applied first because pack() and the new string table read it; the
        // canvas is made current before the main menu is built on it.
        UiLayout.getInstance().applyLanguage();
        Rocky.strings = new Widget(pack(), "RockyStrings");
        Rocky.display.setCurrent(Rocky.gameCanvas);
        Rocky.menu = new GameScreen(4);
    }

    /** The focus mark of a button: a bar in the given colour down the right side of its box. */
    public static void drawScrollbar(Graphics g, int x, int y, int w, int h, int colour)
    {
        g.setColor(colour);
        // For x 10, w 100 and h 20 this is a 3-pixel bar at x 105 to 107, running from y+2 to
        // y+17.
        g.fillRect(x + w - 5, y + 2, 3, h - 4);
    }

    public int handleEvent(int type, int param1, int param2)
    {
        // Order matters: button reports come first, then the left (2) and right (5) game actions
        // on screen 10, then the inherited handling. Only an event none of these take, such as
        // 517, reaches Back, and only if this screen has one.
        if (265 == type)
            press(param1);
        else if (513 == type && 10 == screen && (2 == param1 || 5 == param1))
            chooseFighter(2 == param1 ? -1 : 1);
        else if (0 != super.handleEvent(type, param1, param2))
            return 1;
        else if (517 == type && null != findChildByTag(9))
            press(9);
        else
            return 0;
        return 1;
    }

    private void press(int tag)
    {
        switch (tag)
        {
            case 1:
                Rocky.menu = new GameScreen(6);
                break;
            case 2:
                Rocky.menu = new GameScreen(10);
                break;
            case 3:
                Rocky.menu = new GameScreen(18);
                break;
            case 4:
                // Both flags take the negation of effectsOn, so they stay equal, and the saved
                // profile keeps the choice.
                Rocky.audioOn = Rocky.effectsOn = !Rocky.effectsOn;
                Rocky.saveProfile();
                soundLabel();
                break;
            case 5:
                try
                {
                    Rocky.instance.platformRequest(UiLayout.operatorUrls[UiLayout.getInstance().getLanguage()]);
                } catch (Exception e)
                {
                }
                break;
            case 6:
                Rocky.instance.quit();
                break;
            case 7:
                startFight(1);
                break;
            case 8:
                startFight(0);
                break;
            case 9:
                // Back depends on the screen: 5 quits, 19 and 25 resume the fight or its loading,
                // 20 goes to pendingScreen, 26 goes to the career menu, and any other goes to the
                // main menu.
                switch (screen)
                {
                    case 5:
                        Rocky.instance.quit();
                        break;
                    case 19:
                    case 25:
                        // continue the fight, or its loading
                        hide();
                        Rocky.engine.setPaused(false);
                        break;
                    case 20:
                        Rocky.menu = new GameScreen(pendingScreen);
                        break;
                    case 26:
                        Rocky.menu = new GameScreen(6);
                        break;
                    default:
                        Rocky.menu = new GameScreen(4);
                }
                break;
            case 11:
                // Arcade stats start from the trained ones, with 100 added to health, so trained
                // health 20 gives 120.
                Rocky.arcadeStrength = Rocky.trainedStrength;
                Rocky.arcadeHealth = Rocky.trainedHealth;
                Rocky.arcadeSpeed = Rocky.trainedSpeed;
                Rocky.carriedHealth = 100 + Rocky.arcadeHealth;
                Rocky.arcadeWins = 0;
                Rocky.arcadeTime = 0;
                startFight(2);
                break;
            case 13:
                // quit the fight as FightScreen does while loading
                if (25 == screen)
                {
                    // Stops the loading that screen 25 paused; the tests treat loadStep -1 as
                    // loading over.
                    Rocky.loadStep = -1;
                    Rocky.gameCanvas.finish();
                }
                // Read before the engine is cleared: story fights return to menu 6, and arcade
                // runs return to 10.
                boolean story = Rocky.engine.isNotArcade();
                Rocky.engine.releaseAssets();
                Rocky.engine.hide();
                Rocky.engine = null;
                Rocky.menu = new GameScreen(story ? 6 : 10);
                break;
            case 25:
                Rocky.playerName = ((MultiTapTextBox) findChildByTag(25)).getText();
                Rocky.saveProfile();
                Rocky.menu = new GameScreen(18);
                break;
        }
    }

    private void startFight(int type)
    {
        // Rocky.engine is set before startStyle and resetFight, and resetFight locks the keys
        // until the round's bell.
        hide();
        Rocky.gameCanvas.startProgress(20);
        Rocky.engine = new FightScreen(type);
        Rocky.engine.startStyle(Rocky.opponentStyle);
        Rocky.engine.resetFight();
        Rocky.engine.show();
    }

    /** Steps the arcade fighter (Rocky.arcadeFighter) through the unlocked ones and names it. */
    private void chooseFighter(int step)
    {
        // Entry 0 is always open, and each later entry opens once Rocky.level reaches it. Level 8
        // passes 4 and 8 but stops at 12, giving 3 fighters, 6 to 8.
        int unlocked = 1;
        while (unlocked < unlockLevels.length && Rocky.level >= unlockLevels[unlocked])
            unlocked++;
        int i = Rocky.arcadeFighter - 6;
        if (i < 0 || i >= unlocked)
            i = 0;
        // Adding the count keeps the result non-negative: at fighter 6 with 3 unlocked, step -1
        // gives (0 - 1 + 3) % 3 = 2, which is fighter 8. Names start at string 604 + 6 = 610.
        Rocky.arcadeFighter = 6 + (i + step + unlocked) % unlocked;
        findChildByTag(21).setText(Rocky.strings.lookupString(604 + Rocky.arcadeFighter));
    }

    private void soundLabel()
    {
        Widget sound = findChildByTag(4);
        // String 600 reads "SOUND ON" and string 601 reads "SOUND OFF" in English.
        sound.text = Rocky.strings.lookupString(Rocky.effectsOn ? 600 : 601);
        sound.repaint2();
    }

    private void append(int tag, String value)
    {
        Widget w = findChildByTag(tag);
        w.setText(w.text + value);
    }
}
