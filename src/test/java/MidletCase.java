import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once a test class, headless in MicroEmulator and in this class loader, and
 * drives it as a player would: keys on the game canvas, time through the timed tasks.
 */
public abstract class MidletCase
{
    /**
     * The key codes the game canvas gets from the host for these keys.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        // The system class loader keeps the MIDlet's statics the ones the tests read. As a daemon
        // thread the host never keeps the JVM alive.
        Thread host = new Thread(() -> Headless.main(new String[] { "--appclassloader", "system",
                "--resizableDevice", "240", "320", "Rocky", "--propertiesjad", "Rocky.jad" }));
        host.setDaemon(true);
        host.start();
        // The first menu, screen 0, is the language list.
        waitFor("the language list", () -> Rocky.menu != null);
        waitForShown(UiLayout.getInstance());
    }

    /**
     * Waits until the host shows that screen and has run the hide events it queues after the
     * show, which would otherwise reach the game's next screen.
     */
    static void waitForShown(Displayable shown) throws Exception
    {
        waitFor("the screen shown", () -> shown == Rocky.display.getCurrent());
        boolean[] ran = { false };
        Rocky.display.callSerially(() -> ran[0] = true);
        waitFor("the host's queued events", () -> ran[0]);
    }

    interface Check
    {
        boolean done() throws Exception;
    }

    /**
     * Waits up to 30 s for the game, running on its own timer and the host's event thread, to
     * reach a state.
     */
    static void waitFor(String what, Check check) throws Exception
    {
        // Polls every 20 ms; the check runs at least once, even if it is already true.
        long end = System.currentTimeMillis() + 30000;
        while (!check.done())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Chooses the language at that index of the list and waits for the main menu. */
    static void chooseLanguage(int index) throws Exception
    {
        for (int i = 0; i < index; i++)
            UiLayout.getInstance().keyPressed(DOWN);
        UiLayout.getInstance().keyPressed(FIRE);
        waitForMenu(4);
        waitForShown(Rocky.gameCanvas);
    }

    /** Waits for the menu screen that the game opens next. */
    static void waitForMenu(int id) throws Exception
    {
        // Visibility is checked too, since Rocky.menu is set before the screen is shown.
        waitFor("screen " + id, () -> Rocky.menu.visible && screen() == id);
    }

    static void press(int key)
    {
        // Both events are sent, since some handlers act on press and some on release.
        Rocky.gameCanvas.keyPressed(key);
        Rocky.gameCanvas.keyReleased(key);
    }

    /** Moves the focus down to the button with that tag and presses it. */
    static void pressButton(int tag) throws Exception
    {
        // Focus wraps, so ten DOWN presses reach any button of a frame that has at most ten. Fails
        // if the tag is absent.
        for (int i = 0; i < 10 && Rocky.menu.focusedChild.tag != tag; i++)
            press(DOWN);
        if (Rocky.menu.focusedChild.tag != tag)
            throw new AssertionError("no button " + tag);
        press(FIRE);
    }

    /** Waits for the bell that ends the round's intro and lets the keys through. */
    static void waitForTheBell(FightScreen fight) throws Exception
    {
        waitFor("the round's start", () -> !(Boolean) get(fight, "inputLocked"));
    }

    static int screen() throws Exception
    {
        // -1 while no menu exists.
        return Rocky.menu == null ? -1 : (Integer) get(Rocky.menu, "screen");
    }

    static Object get(Object target, String name) throws Exception
    {
        // A Class target means a static field.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception
    {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up to fields inherited from superclasses; the miss is rethrown at the top of the
        // chain.
        for (; ; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e)
            {
                if (c.getSuperclass() == null)
                    throw e;
            }
    }

    /** Calls a private method of the game by name. */
    static Object call(Object target, String name, Object... args) throws Exception
    {
        // Only methods declared on that class itself. The first with that name and argument count
        // is taken, so overloads of the same arity are not told apart.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        throw new NoSuchMethodException(name);
    }
}
