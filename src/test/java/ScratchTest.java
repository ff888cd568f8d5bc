import org.junit.Test;

public class ScratchTest extends MidletCase
{
    @Test
    public void story() throws Exception
    {
        chooseLanguage(1);
        System.out.println("MENU " + screen() + " focus " + Rocky.menu.focusedChild.tag);
        pressButton(1);
        System.out.println("MENU " + screen() + " world " + Rocky.world);
        pressButton(7);
        waitFor("loaded", () -> Rocky.menuIndex == -1);
        System.out.println("scene " + Rocky.scene + " page " + (Rocky.scene == null ? -1 : Rocky.scene.pageIndex));
        for (int i = 0; i < 40 && Rocky.scene != null; i++) { Thread.sleep(500); press(FIRE); }
        System.out.println("scene " + Rocky.scene + " paused " + get(Rocky.engine, "paused"));
        Thread.sleep(3000);
        for (int i = 0; i < 20; i++) { press(-1); Thread.sleep(200); }
        System.out.println("enemy " + get(Rocky.engine, "enemyHealth") + " player " + get(Rocky.engine, "playerHealth"));
    }
}
