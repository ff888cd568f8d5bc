/*
 * Shows a language picker on a full-screen canvas and, through applyLanguage, hands the chosen
 * language's layout tables to the game and fight screens. The constructor splits UiLayout.title
 * into up to ten lines at each '[' and builds one set of rectangle tables per instance. paint
 * draws those lines in white above the six language names and marks the selected name. keyPressed
 * moves the selection with wraparound and, on FIRE, calls Rocky.menu.languageSelected().
 * applyLanguage and getLanguage both report the same selected index, so the case order in
 * applyLanguage must match the languages array.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * After construction, selected is the only field that changes, and only keyPressed changes it;
 * paint and applyLanguage read it.
 */
public final class LanguageMenu extends FullCanvas {

    /**
     * The order of this array fixes what each selected index means in applyLanguage. Its length
     * also drives the wraparound in keyPressed and the number of rows paint draws. It is public,
     * static and not final, so replacing it elsewhere changes all three.
     */
    public static String[] languages = { "Deutsch", "English", "Espa\u00f1ol", "Fran\u00e7ais", "Italiano", "Portugu\u00eas" };
    private String defaultText;
    /**
     * Holds the title lines cut from defaultText; only the first itemCount entries are meaningful.
     */
    private String[] items;
    private int itemCount;
    /**
     * Top y of the first title line, in pixels; the language list is placed relative to it.
     */
    private int startY;
    /**
     * Vertical gap in pixels between language rows, and also the extra gap between the last title
     * line and the first language.
     */
    private int itemSpacing;
    private int selected;
    /**
     * Each of these six tables has 37 rows of four values. The first 23 rows are identical across
     * languages. From row 23 on, rows come in pairs that share the same last two values, so an
     * edit to one row of a pair may need its partner changed too.
     */
    private int[][] englishRects;
    private int[][] italianRects;
    private int[][] frenchRects;
    private int[][] spanishRects;
    private int[][] deutschRects;
    private int[][] portugueseRects;
    /**
     * Each glyph table has 19 rows of four values in the same row order for every language. Some
     * rows are all zeros, and the last ten rows are identical across languages. After
     * applyLanguage runs, the table is read through FightScreen.textRects.
     */
    private static final int[][] englishGlyphs = { { 66, 16, 54, 16 }, { 0, 0, 0, 0 }, { 106, 0, 21, 16 }, { 0, 0, 6, 16 }, { 0, 48, 76, 16 }, { 54, 32, 65, 16 }, { 12, 16, 54, 16 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 6, 0, 10, 16 }, { 16, 0, 10, 16 }, { 26, 0, 10, 16 }, { 96, 0, 10, 16 }, { 86, 0, 10, 16 }, { 76, 0, 10, 16 }, { 66, 0, 10, 16 }, { 56, 0, 10, 16 }, { 46, 0, 10, 16 }, { 36, 0, 10, 16 } };
    private static final int[][] frenchGlyphs = { { 63, 16, 59, 16 }, { 0, 0, 0, 0 }, { 69, 36, 22, 16 }, { 0, 0, 6, 16 }, { 0, 52, 78, 16 }, { 0, 32, 69, 20 }, { 0, 16, 63, 16 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 6, 0, 10, 16 }, { 16, 0, 10, 16 }, { 26, 0, 10, 16 }, { 96, 0, 10, 16 }, { 86, 0, 10, 16 }, { 76, 0, 10, 16 }, { 66, 0, 10, 16 }, { 56, 0, 10, 16 }, { 46, 0, 10, 16 }, { 36, 0, 10, 16 } };
    private static final int[][] italianGlyphs = { { 78, 48, 59, 16 }, { 0, 0, 0, 0 }, { 93, 32, 22, 16 }, { 0, 0, 6, 16 }, { 0, 48, 78, 16 }, { 1, 32, 92, 16 }, { 0, 16, 89, 16 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 6, 0, 10, 16 }, { 16, 0, 10, 16 }, { 26, 0, 10, 16 }, { 96, 0, 10, 16 }, { 86, 0, 10, 16 }, { 76, 0, 10, 16 }, { 66, 0, 10, 16 }, { 56, 0, 10, 16 }, { 46, 0, 10, 16 }, { 36, 0, 10, 16 } };
    private static final int[][] spanishGlyphs = { { 67, 16, 59, 16 }, { 0, 0, 0, 0 }, { 78, 32, 22, 16 }, { 0, 0, 6, 16 }, { 0, 48, 79, 16 }, { 1, 32, 77, 16 }, { 0, 16, 67, 16 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 6, 0, 10, 16 }, { 16, 0, 10, 16 }, { 26, 0, 10, 16 }, { 96, 0, 10, 16 }, { 86, 0, 10, 16 }, { 76, 0, 10, 16 }, { 66, 0, 10, 16 }, { 56, 0, 10, 16 }, { 46, 0, 10, 16 }, { 36, 0, 10, 16 } };
    private static final int[][] deutschGlyphs = { { 65, 16, 57, 16 }, { 0, 0, 0, 0 }, { 70, 36, 22, 16 }, { 0, 0, 6, 16 }, { 0, 52, 37, 16 }, { 0, 36, 70, 16 }, { 0, 16, 65, 20 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 6, 0, 10, 16 }, { 16, 0, 10, 16 }, { 26, 0, 10, 16 }, { 96, 0, 10, 16 }, { 86, 0, 10, 16 }, { 76, 0, 10, 16 }, { 66, 0, 10, 16 }, { 56, 0, 10, 16 }, { 46, 0, 10, 16 }, { 36, 0, 10, 16 } };
    private static final int[][] portugueseGlyphs = { { 54, 16, 59, 16 }, { 0, 0, 0, 0 }, { 77, 32, 22, 16 }, { 0, 0, 6, 16 }, { 0, 48, 68, 20 }, { 0, 32, 77, 16 }, { 0, 16, 54, 16 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 6, 0, 10, 16 }, { 16, 0, 10, 16 }, { 26, 0, 10, 16 }, { 96, 0, 10, 16 }, { 86, 0, 10, 16 }, { 76, 0, 10, 16 }, { 66, 0, 10, 16 }, { 56, 0, 10, 16 }, { 46, 0, 10, 16 }, { 36, 0, 10, 16 } };
    /**
     * Each size table has six rows in the same order for every language, and each row's last value
     * is 11. After applyLanguage runs, the table is read through FightScreen.layoutTable.
     */
    private static final int[][] englishSizes = { { 35, 0, 42, 11 }, { 77, 0, 44, 11 }, { 219, 0, 54, 11 }, { 0, 0, 34, 11 }, { 121, 0, 46, 11 }, { 168, 0, 51, 11 } };
    private static final int[][] frenchSizes = { { 35, 0, 42, 11 }, { 77, 0, 44, 11 }, { 167, 0, 54, 11 }, { 0, 0, 34, 11 }, { 121, 0, 47, 11 }, { 223, 0, 79, 11 } };
    private static final int[][] deutschSizes = { { 35, 0, 42, 11 }, { 77, 0, 44, 11 }, { 219, 0, 54, 11 }, { 0, 0, 34, 11 }, { 121, 0, 46, 11 }, { 168, 0, 51, 11 } };
    private static final int[][] italianSizes = { { 35, 0, 42, 11 }, { 77, 0, 44, 11 }, { 169, 0, 54, 11 }, { 0, 0, 34, 11 }, { 121, 0, 47, 11 }, { 223, 0, 70, 11 } };
    private static final int[][] spanishSizes = { { 35, 0, 42, 11 }, { 77, 0, 44, 11 }, { 169, 0, 54, 11 }, { 0, 0, 34, 11 }, { 121, 0, 47, 11 }, { 223, 0, 72, 11 } };
    private static final int[][] portugueseSizes = { { 35, 0, 42, 11 }, { 77, 0, 44, 11 }, { 218, 0, 54, 11 }, { 0, 0, 34, 11 }, { 121, 0, 47, 11 }, { 168, 0, 50, 11 } };

    /**
     * Needs UiLayout.title to be set beforehand, because calling toCharArray on a null title
     * throws NullPointerException.
     */
    public LanguageMenu() {
        // These tables are built per instance rather than held as static constants. applyLanguage
        // passes these same arrays to GameScreen, so a new LanguageMenu produces new arrays.
        englishRects = new int[][] { { 30, 160, 36, 40 }, { 28, 120, 36, 40 }, { 65, 160, 36, 40 }, { 64, 120, 36, 40 }, { 102, 160, 36, 40 }, { 100, 120, 36, 40 }, { 172, 120, 36, 40 }, { 174, 160, 36, 40 }, { 138, 160, 36, 40 }, { 136, 120, 36, 40 }, { 0, 160, 30, 40 }, { 85, 84, 28, 36 }, { 168, 84, 28, 36 }, { 57, 84, 28, 36 }, { 28, 48, 28, 36 }, { 29, 84, 28, 36 }, { 84, 48, 28, 36 }, { 0, 84, 28, 36 }, { 140, 84, 28, 36 }, { 112, 84, 28, 36 }, { 0, 48, 28, 36 }, { 0, 120, 28, 36 }, { 56, 48, 28, 36 }, { 112, 60, 120, 12 }, { 112, 48, 120, 12 }, { 110, 0, 42, 12 }, { 68, 0, 42, 12 }, { 34, 0, 34, 12 }, { 0, 0, 34, 12 }, { 0, 24, 72, 12 }, { 0, 12, 72, 12 }, { 128, 12, 56, 12 }, { 72, 12, 56, 12 }, { 0, 36, 97, 12 }, { 72, 24, 97, 12 }, { 97, 36, 103, 12 }, { 112, 72, 103, 12 } };
        frenchRects = new int[][] { { 30, 160, 36, 40 }, { 28, 120, 36, 40 }, { 65, 160, 36, 40 }, { 64, 120, 36, 40 }, { 102, 160, 36, 40 }, { 100, 120, 36, 40 }, { 172, 120, 36, 40 }, { 174, 160, 36, 40 }, { 138, 160, 36, 40 }, { 136, 120, 36, 40 }, { 0, 160, 30, 40 }, { 85, 84, 28, 36 }, { 168, 84, 28, 36 }, { 57, 84, 28, 36 }, { 28, 48, 28, 36 }, { 29, 84, 28, 36 }, { 84, 48, 28, 36 }, { 0, 84, 28, 36 }, { 140, 84, 28, 36 }, { 112, 84, 28, 36 }, { 0, 48, 28, 36 }, { 0, 120, 28, 36 }, { 56, 48, 28, 36 }, { 72, 12, 68, 12 }, { 116, 0, 68, 12 }, { 72, 24, 38, 12 }, { 0, 36, 38, 12 }, { 58, 0, 58, 12 }, { 0, 0, 58, 12 }, { 0, 24, 72, 12 }, { 0, 12, 72, 12 }, { 163, 42, 108, 15 }, { 185, 6, 108, 15 }, { 112, 57, 86, 15 }, { 141, 21, 86, 15 }, { 38, 36, 125, 12 }, { 112, 72, 125, 12 } };
        italianRects = new int[][] { { 30, 160, 36, 40 }, { 28, 120, 36, 40 }, { 65, 160, 36, 40 }, { 64, 120, 36, 40 }, { 102, 160, 36, 40 }, { 100, 120, 36, 40 }, { 172, 120, 36, 40 }, { 174, 160, 36, 40 }, { 138, 160, 36, 40 }, { 136, 120, 36, 40 }, { 0, 160, 30, 40 }, { 85, 84, 28, 36 }, { 168, 84, 28, 36 }, { 57, 84, 28, 36 }, { 28, 48, 28, 36 }, { 29, 84, 28, 36 }, { 84, 48, 28, 36 }, { 0, 84, 28, 36 }, { 140, 84, 28, 36 }, { 112, 84, 28, 36 }, { 0, 48, 28, 36 }, { 0, 120, 28, 36 }, { 56, 48, 28, 36 }, { 112, 60, 88, 12 }, { 112, 48, 88, 12 }, { 110, 12, 50, 12 }, { 120, 0, 50, 12 }, { 60, 0, 60, 12 }, { 0, 0, 60, 12 }, { 0, 24, 66, 12 }, { 0, 12, 66, 12 }, { 88, 12, 22, 12 }, { 66, 12, 22, 12 }, { 0, 36, 99, 12 }, { 66, 24, 99, 12 }, { 99, 36, 112, 12 }, { 112, 72, 112, 12 } };
        spanishRects = new int[][] { { 30, 160, 36, 40 }, { 28, 120, 36, 40 }, { 65, 160, 36, 40 }, { 64, 120, 36, 40 }, { 102, 160, 36, 40 }, { 100, 120, 36, 40 }, { 172, 120, 36, 40 }, { 174, 160, 36, 40 }, { 138, 160, 36, 40 }, { 136, 120, 36, 40 }, { 0, 160, 30, 40 }, { 85, 84, 28, 36 }, { 168, 84, 28, 36 }, { 57, 84, 28, 36 }, { 28, 48, 28, 36 }, { 29, 84, 28, 36 }, { 84, 48, 28, 36 }, { 0, 84, 28, 36 }, { 140, 84, 28, 36 }, { 112, 84, 28, 36 }, { 0, 48, 28, 36 }, { 0, 120, 28, 36 }, { 56, 48, 28, 36 }, { 112, 57, 88, 15 }, { 128, 36, 88, 15 }, { 200, 51, 55, 12 }, { 92, 0, 55, 12 }, { 46, 0, 46, 12 }, { 0, 0, 46, 12 }, { 0, 24, 83, 12 }, { 0, 12, 83, 12 }, { 83, 24, 91, 12 }, { 83, 12, 91, 12 }, { 174, 6, 121, 15 }, { 174, 21, 121, 15 }, { 0, 36, 119, 12 }, { 112, 72, 119, 12 } };
        deutschRects = new int[][] { { 30, 160, 36, 40 }, { 28, 120, 36, 40 }, { 65, 160, 36, 40 }, { 64, 120, 36, 40 }, { 102, 160, 36, 40 }, { 100, 120, 36, 40 }, { 172, 120, 36, 40 }, { 174, 160, 36, 40 }, { 138, 160, 36, 40 }, { 136, 120, 36, 40 }, { 0, 160, 30, 40 }, { 85, 84, 28, 36 }, { 168, 84, 28, 36 }, { 57, 84, 28, 36 }, { 28, 48, 28, 36 }, { 29, 84, 28, 36 }, { 84, 48, 28, 36 }, { 0, 84, 28, 36 }, { 140, 84, 28, 36 }, { 112, 84, 28, 36 }, { 0, 48, 28, 36 }, { 0, 120, 28, 36 }, { 56, 48, 28, 36 }, { 112, 60, 91, 12 }, { 112, 48, 91, 12 }, { 166, 12, 46, 12 }, { 204, 48, 46, 12 }, { 95, 0, 95, 12 }, { 0, 0, 95, 12 }, { 83, 12, 83, 12 }, { 0, 12, 83, 12 }, { 212, 18, 32, 12 }, { 212, 3, 32, 12 }, { 0, 36, 165, 12 }, { 0, 24, 165, 12 }, { 165, 36, 103, 12 }, { 112, 72, 103, 12 } };
        portugueseRects = new int[][] { { 30, 160, 36, 40 }, { 28, 120, 36, 40 }, { 65, 160, 36, 40 }, { 64, 120, 36, 40 }, { 102, 160, 36, 40 }, { 100, 120, 36, 40 }, { 172, 120, 36, 40 }, { 174, 160, 36, 40 }, { 138, 160, 36, 40 }, { 136, 120, 36, 40 }, { 0, 160, 30, 40 }, { 85, 84, 28, 36 }, { 168, 84, 28, 36 }, { 57, 84, 28, 36 }, { 28, 48, 28, 36 }, { 29, 84, 28, 36 }, { 84, 48, 28, 36 }, { 0, 84, 28, 36 }, { 140, 84, 28, 36 }, { 112, 84, 28, 36 }, { 0, 48, 28, 36 }, { 0, 120, 28, 36 }, { 56, 48, 28, 36 }, { 195, 48, 83, 12 }, { 112, 48, 83, 12 }, { 128, 0, 54, 12 }, { 74, 0, 54, 12 }, { 37, 0, 37, 12 }, { 0, 0, 37, 12 }, { 0, 30, 66, 18 }, { 0, 12, 66, 18 }, { 195, 30, 55, 12 }, { 182, 0, 55, 12 }, { 112, 60, 121, 12 }, { 112, 72, 121, 12 }, { 66, 27, 130, 15 }, { 66, 12, 130, 15 } };

        defaultText = UiLayout.title;
        // Ten slots allow at most nine '[' in the title. A tenth '[' writes past the array and
        // throws ArrayIndexOutOfBoundsException.
        items = new String[10];
        // itemCount starts at 1 because the text before the first '[' (or the whole title) is
        // always line one.
        itemCount = 1;
        startY = 45;
        itemSpacing = 30;
        selected = 0;

        // Split the title text into lines at each '['
        final char[] chars = defaultText.toCharArray();
        // A value of -1 means no '[' has been seen yet, so the next line starts at index 0.
        int lastIndex = -1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '[') {
                // Takes the text from just after the previous '[' up to, but not including, this
                // one. For "A[B", at i = 1 this stores "A", sets lastIndex to 2 and raises
                // itemCount to 2. Two '[' in a row produce an empty line.
                items[itemCount - 1] = defaultText.substring(lastIndex == -1 ? 0 : lastIndex, i);
                lastIndex = i + 1;
                itemCount++;
            }
        }

        // This stores the text after the last '[', or the whole title when it has no '['. A title
        // ending in '[' stores an empty last line. The else branch runs only for an empty title,
        // which leaves itemCount at 0 and draws no title lines.
        if (0 != chars.length) {
            // Continuing "A[B", this stores substring(2, 3) = "B" in items[1], so two lines are
            // drawn.
            items[itemCount - 1] = defaultText.substring((lastIndex == -1) ? 0 : lastIndex, defaultText.length());
        } else {
            itemCount--;
        }
    }

    private void drawItems(final Graphics graphics) {
        // White (0xFFFFFF). paint relies on this colour still being set when it draws the language
        // names after this call, so drawItems must run before the list.
        graphics.setColor(16777215);
        for (int i = 0; i < itemCount; ++i) {
            // Each line is centred horizontally
            // on the x coordinate and hangs down from y. Title lines are spaced a fixed 19 pixels
            // apart, starting at startY.
            graphics.drawString(items[i], getWidth() / 2, startY + i * 19, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void paint(final Graphics graphics) {
        // The background is filled over UiLayout.screenWidth by screenHeight, while text is
        // centred on getWidth(). The two can differ if those sizes do not match the canvas.
        graphics.setColor(0);
        graphics.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
        drawItems(graphics);

        // The list starts one itemSpacing below the last title line. With one title line it starts
        // at 45 + 30 + 0 = 75, so the six names sit at y = 75, 105, ..., 225. With two lines the
        // start is 94. With an empty title (itemCount 0) it is 45 + 30 − 19 = 56.
        int listY = startY + itemSpacing + (itemCount - 1) * 19;
        for (int i = 0; i < languages.length; i++) {
            String s = languages[i];
            if (i == selected) {
                // Only the selected entry gets the "- " and " -" markers; the languages array
                // itself is not modified.
                s = new StringBuffer().append("- ").append(s).append(" -").toString();
            }
            graphics.drawString(s, getWidth() / 2, listY + i * itemSpacing, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void keyPressed(int keyCode) {
        // Key code -10 is ignored completely: no action is mapped and no repaint is requested.
        if (keyCode == -10) {
            return;
        }
        // Keys that map to actions other than UP, DOWN or FIRE leave selected unchanged but still
        // trigger the repaint below.
        int action = getGameAction(keyCode);
        switch (action) {
            case Canvas.UP:
                // Moving up from the first entry wraps to the last. With six languages, 0 becomes
                // 5.
                selected = (selected == 0) ? (languages.length - 1) : (selected - 1);
                break;
            case Canvas.DOWN:
                // Moving down wraps through the modulo. With six languages, 5 becomes (5 + 1) % 6
                // = 0.
                selected = (selected + 1) % languages.length;
                break;
            case Canvas.FIRE:
                // Only reports the choice; this method does not call applyLanguage itself.
                Rocky.menu.languageSelected();
                break;
        }
        // Requests a repaint after every handled key so the selection markers follow the current
        // index.
        repaint();
    }

    /**
     * Points GameScreen.layoutTable, FightScreen.textRects and FightScreen.layoutTable at the tables for the
     * current selection, then returns that selection index.
     */
    public final int applyLanguage() {
        // The case numbers must follow the order of the languages array, because selected is an
        // index into it. An out-of-range value takes the default branch and leaves the current
        // tables in place. The same array objects are handed to GameScreen and FightScreen as shared
        // references.
        switch (selected) {
            case 0: // Deutsch
                GameScreen.layoutTable = deutschRects;
                FightScreen.textRects = deutschGlyphs;
                FightScreen.layoutTable = deutschSizes;
                break;
            case 1: // English
                GameScreen.layoutTable = englishRects;
                FightScreen.textRects = englishGlyphs;
                FightScreen.layoutTable = englishSizes;
                break;
            case 2: // Español
                GameScreen.layoutTable = spanishRects;
                FightScreen.textRects = spanishGlyphs;
                FightScreen.layoutTable = spanishSizes;
                break;
            case 3: // Français
                GameScreen.layoutTable = frenchRects;
                FightScreen.textRects = frenchGlyphs;
                FightScreen.layoutTable = frenchSizes;
                break;
            case 4: // Italiano
                GameScreen.layoutTable = italianRects;
                FightScreen.textRects = italianGlyphs;
                FightScreen.layoutTable = italianSizes;
                break;
            case 5: // Português
                GameScreen.layoutTable = portugueseRects;
                FightScreen.textRects = portugueseGlyphs;
                FightScreen.layoutTable = portugueseSizes;
                break;
            default:
                break;
        }
        // Returns selected even when the default branch ran, so callers get the index whether or
        // not any tables were assigned.
        return selected;
    }

    /**
     * The selected index, 0 Deutsch .. 5 Portugues, the order of languages.
     */
    public final int getLanguage() {
        return selected;
    }
}
