/**
 * Shared layout values for a 240×320 screen, with some fields derived from others, plus a lazily
 * created LanguageMenu and menu strings that start out null.
 */
public final class UiLayout {
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    public static int headerHeight  = 74;
    public static int rowHeight     = 32;
    /**
     * Derived values are fixed once at class initialisation: 32 / 2 + 14 = 30, so podRadius is 38.
     */
    public static int centerX       = rowHeight/2 + 14;
    public static int podRadius     = centerX + 5 + 3;
    public static int iconSize      = 9;
    public static int fontHeight    = 18;

    public static int paddingLeft = 7;
    public static int paddingTop = 7;

    private static LanguageMenu sharedInstance = null;
    
    public static int labelWidth = 15;
    public static int buttonY = 55;
    public static int originX = 0;
    
    public static int buttonHeight = 30;
    /**
     * (240 - 10) / 2 - 2 = 113; assigning screenWidth later does not update it.
     */
    public static int centerLeft = (screenWidth - 10)/2 - 2;
    public static int smallGap = 15;
    
    public static int marginX      = 15;
    public static int optionHeight = 30;
    public static int marginY      = 15;
    /** y of the training knockdown lamps, below the power bars and above the clock */
    public static int bodyTop      = 40;
    /** 
     *  list height = screen height - 16
     */
    public static int listHeight   = screenHeight - 16;

    /**
     * Creates the LanguageMenu on the first call and returns that same instance on every later
     * call.
     */
    public static LanguageMenu getInstance(){
        if(sharedInstance == null){
            sharedInstance = new LanguageMenu();
        }
        return sharedInstance;
    }

    public static String title = null;
    public static String[] quitBrowse = null;
    public static String[] browserUnderJvm = null;
    public static String[] operatorUrls = null;
    public static String[] operatorMenus = null;
    public static String operatorLogo = null;
    public static int operatorMode = -1;
}
