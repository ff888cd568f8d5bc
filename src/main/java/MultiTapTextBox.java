/*
 * A keypad text box in which repeated presses of one digit key cycle through that key's letters,
 * with a caret that moves by character and by line. handleEvent turns digit presses into a
 * character from keyTable and passes it to insertChar. insertChar edits text, uses isWithinLimit
 * to check the result still fits, then calls updateLayout to rebuild lineOffsets and repaint.
 * While a character is pending, the caret rests on it and a 1000 ms timed task is registered;
 * another key or scrollBy commits it by stepping the caret past it. drawCaret records currentLine
 * while painting, and the up and down keys read that value, so line moves rely on an earlier
 * paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MultiTapTextBox extends Widget
{
    /**
     * Upper bound on characters; the constructor derives it from the box width when given zero or
     * less.
     */
    private int maxLength;
    /**
     * Index into text; while a multi-tap character is pending it is the index of that character,
     * not the slot after it.
     */
    private int caretPos;
    /**
     * First visible character, used only when flag 4 (single-line horizontal scroll) is set.
     */
    private int viewStart;
    /**
     * True while the character under the caret may still be replaced by another tap of the same
     * key.
     */
    private boolean multiTapPending;
    /**
     * Line holding the caret, written by drawCaret and read by the up and down key cases.
     */
    private int currentLine;
    /**
     * One row per digit key, each ended by '\0', whose last real entry is the digit itself;
     * tapIndex walks a row and wraps when it reaches the terminator.
     */
    private static final char[][] keyTable = {
        { ' ', '0', '\0' },
        { '.', ',', '?', '!', '-', '1', '\0' },
        { 'A', 'B', 'C', '2', '\0' },
        { 'D', 'E', 'F', '3', '\0' },
        { 'G', 'H', 'I', '4', '\0' },
        { 'J', 'K', 'L', '5', '\0' },
        { 'M', 'N', 'O', '6', '\0' },
        { 'P', 'Q', 'R', 'S', '7', '\0' },
        { 'T', 'U', 'V', '8', '\0' },
        { 'W', 'X', 'Y', 'Z', '9', '\0' }
    };
    /**
     * keyCode of the last digit press, or 517 after a deletion.
     */
    private int lastKey;
    private long lastKeyTime;
    /**
     * Position within keyTable[digit] of the character being cycled.
     */
    private int tapIndex;
    /**
     *  The box's font ({@code font2 == font}).
     */
    public BitmapFont font2;

    /** The caret colour. */
    public static int textColor = 0;

    /**
     *  Constructor.
     *
     *  @param owner the parent.
     *  @param ox the x coordinate.
     *  @param oy the y coordinate.
     *  @param fg the event tag.
     *  @param ow the box width.
     *  @param oh the box height.
     *  @param flags the box flags.
     *  @param color_fg the foreground colour.
     *  @param color_bg the background colour.
     *  @param maxLength the most characters the box holds.
     */
    public MultiTapTextBox(Widget owner, int ox, int oy, int fg, int ow, int oh, int flags, int color_fg, int color_bg, int maxLength)
    {
        this.foregroundColor = color_fg;
        this.backgroundColor = color_bg;
        font = Widget.getFont(foregroundColor, (2048 == (2048 & flags)));
        font2 = font;
        this.flags = flags;
        // Number of text lines the box shows, e.g. height 40 with cellHeight 12 gives 3, and never
        // less than 1.
        lineSlots = oh / font2.cellHeight;
        if (0 >= lineSlots)
        {
            lineSlots = 1;
        }
        // Start/length pairs per line, line k at [2k] and [2k+1]; room for two extra pairs because
        // isWithinLimit lays out lineSlots + 1 lines to detect overflow.
        lineOffsets = new int[4 + 2 * (lineSlots)];
        this.maxLength = maxLength;
        if (0 >= this.maxLength)
        {
            // Example: width 120 and a 'W' advance of 8 give 120 / 8 - 1 = 14 characters.
            this.maxLength = ow / font2.charAdvance('W') - 1;
        }
        if (1 == lineSlots && this.maxLength * font2.charAdvance('W') > this.width)
        {
            // Flag 4 switches updateLayout, drawCaret and isWithinLimit to a one-line mode that
            // scrolls sideways via viewStart instead of limiting by line count.
            this.flags |= 4;
        }
        caretPos = 0;
        viewStart = 0;
        multiTapPending = false;
        currentLine = 0;
        width = ow;
        setup(owner, fg, ox, oy, ow, oh, flags | 2);
        this.flags &= ~1;
        lineCount = 0;
        text = "";
        visible = true;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
        // The caret is drawn only while flag 8192 is set.
        if (8192 == (flags & 8192))
        {
            drawCaret(g);
        }
    }

    public final int handleEvent(int message, int param, int keyCode)
    {
        int i;
        int delta;
        switch (message)
        {
            case 514:
                return 1;
            case 258:
            case 263:
                // Puts the caret after the last character; the break hands the event on to Widget
                // as well.
                caretPos = text.length();
                viewStart = 0;
                break;
            case 513:
                // Any key event cancels the pending commit timer; each branch below decides for
                // itself whether a pending character ends.
                GameCanvas.removeTask(this);
                switch (param)
                {
                    case 5:
                        multiTapPending = false;
                        // Right moves past one character, never beyond the end of text.
                        if (caretPos < text.length() && caretPos <= maxLength)
                        {
                            caretPos++;
                        }
                        break;
                    case 2:
                        multiTapPending = false;
                        if (0 != caretPos)
                        {
                            caretPos--;
                        }
                        break;
                    case 1:
                        multiTapPending = false;
                        if (1 < lineSlots && 0 < currentLine)
                        {
                            delta = lineOffsets[(currentLine) * 2] -
                                    lineOffsets[(currentLine - 1) * 2];
                            caretPos -= delta;
                            i = lineOffsets[(currentLine - 1) * 2] +
                                lineOffsets[(currentLine - 1) * 2 + 1];
                            if (caretPos > i)
                            {
                                caretPos = i;
                            }
                        }
                        else
                        {
                            return 0;
                        }
                        break;
                    case 6:
                        multiTapPending = false;
                        if (1 < lineSlots && (currentLine + 1) < lineSlots &&
                                0 != lineOffsets[(currentLine + 1) * 2 + 1])
                        {
                            delta = lineOffsets[(currentLine + 1) * 2] -
                                    lineOffsets[currentLine * 2];
                            caretPos += delta;
                            i = lineOffsets[(currentLine + 1) * 2] +
                                lineOffsets[(currentLine + 1) * 2 + 1];
                            if (caretPos > i)
                            {
                                caretPos = i;
                            }
                        }
                        else
                        {
                            return 0;
                        }
                        break;
                    case 8:
                        multiTapPending = false;
                        // Only a one-line box with text forwards event 265 to its parent; the key
                        // is consumed either way.
                        if (null != parent && 1 >= lineSlots && text.length() > 0)
                        {
                            parent.handleEvent(265, tag, 0);
                        }
                        return 1;
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        boolean noWrap = false;

                        int digit = (param - 48);

                        long nowTime = System.currentTimeMillis();

                        // the same key again within 1 s steps to its next letter
                        if (multiTapPending && param == lastKey && (nowTime - lastKeyTime) < 1000)
                        {
                            ++tapIndex;
                            if ('\0' == keyTable[digit][tapIndex])
                            {
                                tapIndex = 0;
                            }
                        }
                        else
                        {
                            // A different key or a late tap first commits the pending character by
                            // moving the caret past it.
                            if (multiTapPending)
                            {
                                multiTapPending = false;
                                ++caretPos;
                            }
                            tapIndex = 0;
                        }
                        // a repeated tap replaces the pending character; a fresh one is inserted
                        boolean replace = multiTapPending;

                        // With flags 32 and 16 both set, key 1 is swallowed and inserts nothing.
                        if (32 == (flags & 32) &&
                                Canvas.KEY_NUM1 == keyCode &&
                                16 == (flags & 16) &&
                                Canvas.KEY_NUM1 == keyCode)
                        {
                            return 1;
                        }
                        else if ((8 == (flags & 8) &&
                                Canvas.KEY_NUM1 != keyCode) ||
                                (16 == (flags & 16) &&
                                 Canvas.KEY_NUM1 == keyCode))
                        {
                            // Flag 8 (keys other than 1) or flag 16 (key 1) jumps straight to the
                            // row's digit, e.g. key 2 gives '2', which is committed at once with
                            // no timer.
                            while ('\0' != keyTable[digit][tapIndex + 1])
                            {
                                ++tapIndex;
                            }
                            noWrap = true;
                        }
                        else if (32 == (flags & 32) &&
                                '\0' == keyTable[digit][tapIndex + 1])
                        {
                            tapIndex = 0;
                        }

                        if (!noWrap)
                        {
                            multiTapPending = true;
                            // Starts the 1000 ms window within which another tap of this key
                            // replaces the character.
                            GameCanvas.addTimedTask(this, 1000);
                        }
                        else
                        {
                            multiTapPending = false;
                        }

                        lastKey = keyCode;
                        lastKeyTime = nowTime;
                        insertChar(keyTable[digit][tapIndex], noWrap, replace);

                        return 1;
                    default:
                        break;
                }
                updateLayout();
                return 1;
            case 517:
                // Deletes the character before the caret and tells the parent with event 272;
                // returns 0 when the caret is at the start.
                multiTapPending = false;
                if (caretPos > 0)
                {
                    lastKey = 517;
                    --caretPos;
                    text = text.substring(0, (caretPos)) +
                           text.substring(caretPos + 1);
                    if (null != parent)
                    {
                        parent.handleEvent(272, tag, 0);
                    }
                    updateLayout();
                    return 1;
                }
                return 0;
            case 518:
                // Handled exactly like key param 8.
                handleEvent(513, 8, 0);
                return 1;
            default:
                break;
        }
        return super.handleEvent(message, param, keyCode);
    }

    public final String getText()
    {
        // Returns a fresh String with the same characters as text.
        return new String(text);
    }

    /**
     * Commits a pending character by stepping past it and re-laying out.
     */
    public final void scrollBy(int lines, int pages)
    {
        GameCanvas.removeTask(this);
        multiTapPending = false;
        ++caretPos;
        updateLayout();
    }

    public final void setText(String text)
    {
        this.text = text;
        // Lays out at the full width with lineSlots lines and false as the last argument, unlike
        // updateLayout, then clamps the caret into the new text.
        lineCount = Widget.layoutText(font2, this.text, lineOffsets, width, lineSlots,
                           false);
        int len = this.text.length();
        if (caretPos > len)
        {
            caretPos = len;
        }
    }

    private void insertChar(char c, boolean noWrap, boolean replace)
    {
        // Refuses the character when the caret is at the limit or a new insertion would exceed
        // maxLength, and drops any pending state.
        if (caretPos >= maxLength || (!replace && text.length() >= maxLength))
        {
            GameCanvas.removeTask(this);
            multiTapPending = false;
            return;
        }
        else if (caretPos <= maxLength - 1 &&
                caretPos >= text.length())
        {
            // Appending at the end: the character is removed again if the text no longer fits, and
            // the caret stays on it unless it was committed directly.
            text = text.substring(0, (caretPos)) + c;
            if (!isWithinLimit())
            {
                text = text.substring(0, (caretPos));
            }
            else if (noWrap)
            {
                ++caretPos;
            }
        }
        else
        {
            // Mid-text edit: replace swaps out the pending character, otherwise c is inserted
            // before it.
            text = text.substring(0, (caretPos)) + c +
                   text.substring(replace ? caretPos + 1 : caretPos);
            if (noWrap)
            {
                ++caretPos;
            }
            // Trims characters from the end until the layout fits, pulling the caret back when it
            // sits on or after the last character.
            while (!isWithinLimit())
            {
                int len = text.length();
                if (caretPos >= (len - 1))
                {
                    --caretPos;
                }
                text = text.substring(0, len - 1);
            }
        }
        if (null != parent)
        {
            parent.handleEvent(272, tag, 0);
        }
        updateLayout();
    }

    private boolean isWithinLimit()
    {
        // In scroll mode the length limit alone bounds the text.
        if (4 == (flags & 4))
        {
            return true;
        }
        else
        {
            // Lays out one spare line at width minus one 'W', so any wrap into an extra line
            // reports too many lines.
            lineCount = Widget.layoutText(font2, text, lineOffsets, width -
                               font2.charAdvance('W'), lineSlots + 1, true);
            if (lineCount > lineSlots)
            {
                return false;
            }
            else if (lineCount == lineSlots &&
                     0 <= text.indexOf('\n', lineOffsets[(lineSlots - 1) * 2]))
            {
                return false;
            }
        }
        return true;
    }

    private void drawCaret(Graphics g)
    {
        int startCharIdx;
        int line;
        if (4 == (flags & 4))
        {
            startCharIdx = viewStart;
            line = 0;
        }
        else
        {
            for (line = 0;
                    line < lineSlots && 0 != lineOffsets[line * 2 + 1]; ++line)
            {
                startCharIdx = lineOffsets[line * 2];
                if (startCharIdx > caretPos)
                {
                    break;
                }
            }
            if (0 != line)
            {
                --line;
            }
            startCharIdx = lineOffsets[line * 2];
        }
        int caretIdx = caretPos - startCharIdx;
        int caretHeight = font2.cellHeight;
        int toY;
        int caretWidth;
        int caretX;
        int caretY;
        int textLength = text.length();
        if (caretPos < textLength)
        {
            // toY first holds the character under the caret to size the caret, then the pixel
            // width up to the caret.
            toY = text.charAt(caretPos);
        }
        else
        {
            toY = '\0';
        }
        if ('\0' == toY || '\n' == toY || '\r' == toY)
        {
            // At the end of text or on a line break, the caret takes the width of 'H'.
            toY = 'H';
        }
        caretWidth = font2.charAdvance((char)toY);
        toY = font2.measureRange(text, startCharIdx, caretPos);
        caretX = x + 2 + toY;
        // Centres all lineSlots lines vertically in the box, then moves down to the caret's line.
        caretY = y + (height - lineSlots * font2.cellHeight) / 2 + line *
                 font2.cellHeight;
        currentLine = line;
        // A caret past the right edge, or after a trailing '\r', wraps to the start of the next
        // line, and currentLine follows it.
        if (caretX + caretWidth > x + width ||
                (0 != caretPos && caretPos >= text.length() &&
                 '\r' == text.charAt(caretPos - 1)))
        {
            caretX = x;
            caretY += font2.cellHeight;
            ++currentLine;
        }
        if (caretY + caretHeight > y + height)
        {
            return;
        }
        g.setColor(textColor);
        g.setClip(x, y, width, height);
        // A pending character is shown as a filled block with that character drawn on it;
        // otherwise the caret is a one-pixel bar.
        if (multiTapPending)
        {
            g.fillRect(caretX, caretY, caretWidth, caretHeight);
            font2.drawString(g, caretX, caretY, text.substring(
                                 startCharIdx + caretIdx,
                                 startCharIdx + caretIdx + 1), -1, 0);
        }
        else
        {
            g.fillRect(caretX, caretY, 1, caretHeight);
        }
    }

    private void updateLayout()
    {
        int j;
        if (4 == (flags & 4))
        {
            if (caretPos > viewStart)
            {
                // Measures through the character under the caret and drops characters from the
                // left while that exceeds the width.
                j = font2.measureRange(text, viewStart, Math.min(caretPos + 1, text.length()));
                while (j > width)
                {
                    j -= font2.charAdvance(text.charAt(viewStart++));
                }
            }
            // Pulls viewStart back until the caret is at least two characters past it, e.g.
            // viewStart 5 and caret 6 become 4.
            for (; viewStart > 0 && caretPos < viewStart + 2; --viewStart)
            {
            }
        }
        if (1 < lineSlots)
        {
            lineCount = Widget.layoutText(font2, text, lineOffsets, width -
                               font2.charAdvance('W'), lineSlots, true);
        }
        else
        {
            int len = text.length();
            int i = viewStart;
            int w = 0;
            lineOffsets[0] = viewStart;
            lineOffsets[1] = 0;
            lineCount = 1;
            // Counts the character that crosses the width too: at 8 pixels each with width 50,
            // seven characters are counted (w reaches 56).
            while (w <= width && i < len)
            {
                char c = text.charAt(i++);
                w += font2.charAdvance(c);
                lineOffsets[1]++;
            }
        }
        repaint2();
    }
}
