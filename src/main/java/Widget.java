import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Portable implementation of Widget class that uses the bitmap font
 * system included in BitmapFont.java.
 */

public class Widget
{
    public static Vector rootWidgets = new Vector();
    private static Widget currentWidget;
    private static Stack widgetStack = new Stack();

    // only one font of each color at a time
    private static Vector fontCache = new Vector();
    private static Vector boldFontCache = new Vector();

    private static String normalFontName = null;    // font name of the basic font
    private static String boldFontName = null;    // font name of the bold font
    private static int normalGlyphWidth;
    private static int boldGlyphWidth;
    private static int normalGlyphHeight;
    private static int boldGlyphHeight;
    private static int normalGlyphSpacing;
    private static int boldGlyphSpacing;
    private static byte [] normalFontData;
    private static byte [] boldFontData;
    public static int defaultColor = 0xffffff;

    public Widget parent;
    public int tag;

    public int x, y;
    public int width, height;
    public int flags;
    public Vector children = new Vector();    // children of the widget

    // state
    private Image image = null;
    public String text = null;
    public BitmapFont font = null;
    public BitmapFont selectedFont = null;
   public int foregroundColor;
    public int backgroundColor = 0xff00ff;
    public int [] lineOffsets;
    public int lineSlots, lineCount = 0;
    public Widget focusedChild = null;
    private Widget defaultFocusChild = null;
    public int selectedIndex = -1;
    private boolean pressed;
    public boolean visible = false;

    // scrolling and timer handling
    private int contentHeight;
    private int scrollOffset;
    private int scrollStep;

    //force suppression
    public boolean suppressed = false;

    private static byte [] resourceBytes = null;
    private String lastResourceName = " ";

    // string table;
    private int stringCount;
    private int [] keys;
    private String [] values;

    public final void setup(Widget aParent, int oTag, int o_x, int o_y, int w, int h, int f)
    {
 parent = aParent;
 tag = oTag;
 x = o_x;
 y = o_y;
 width = w;
 height = h;
 flags = f;
 scrollOffset = 0;
 contentHeight = height;
 scrollStep = 0;
 	if (null == parent)
     rootWidgets.addElement(this);
 	else
     parent.addChild(this);
    }

    /**
     *  Base class constructor.
     */
    public Widget()
    {
    }

    /**
     *  Base class constructor.
     */
    public Widget(Widget aParent, int oTag, int o_x, int o_y, int w, int h, int f)
    {
 setup(aParent, oTag, o_x, o_y, w, h, f);
    }

    /**
     *  Constructor for a widget that displays a pre-loaded image.
     */
    private Widget(Widget aParent, int oTag, int o_x, int o_y, int w, int h, int f, Image img, int dx, int dy)
    {
 image = img;
 lineSlots = dx;
 lineCount = dy;

 // center the image if it's smaller that requested width and/or height
 if (image != null)
 {
     if (image.getWidth() < w)
     {
  o_x += (w - image.getWidth()) / 2;
  w = image.getWidth();
     }
     if (image.getHeight() < h)
     {
  o_y += (h - image.getHeight()) / 2;
  h = image.getHeight();
     }
 }
 setup(aParent, oTag, o_x, o_y, w, h,
       f | 0x8000);
 visible = true;
    }

    /**
     *  Constructor for a text-based widget.
     */
    public Widget(Widget aParent, int oTag, int o_x, int o_y, int w, int h, int f,
    int fgColor, int bgColor, String text)
    {
 foregroundColor = fgColor;
 backgroundColor = bgColor;

 // Reads the flags field while it is still 0 on a new object, so this line block always runs here,
 // including for scrolling (flag 4) text. setText then replaces it in that case. Also, font is
 // null if fonts were not configured, and the division would fail.
 font = getFont(foregroundColor, (f & 0x800) == 0x800);

 // flags is not assigned yet at this point
 if ((flags & 4) == 0)
 {
     lineSlots = h / font.cellHeight;
     if (lineSlots <= 0) lineSlots = 1;
     lineOffsets = new int [2 + (2 * lineSlots)];
 }
 width = w;
 flags = f;
 setup(aParent, oTag, o_x, o_y, w, h,
       f | 0x8000);
 setText(text);
 visible = true;
    }

    /**
     *  Constructor for a text-based button/focusable widget.
     */
    private Widget(Widget aParent, int oTag, int o_x, int o_y, int w, int h, int f,
    int fgColor, int bgColor, int hlColor, String text)
    {
 this.text = text;
 foregroundColor = fgColor;
 backgroundColor = bgColor;
 pressed = false;
 font = getFont(foregroundColor, (f & 0x800) == 0x800);
 selectedFont = getFont(hlColor, (f & 0x800) == 0x800);
 setup(aParent, oTag, o_x, o_y, w, h,
       f | 0x100);
 visible = true;
    }

    // ------------------------------------------------------------
    //  generic widget handling
    // ------------------------------------------------------------
    /**
     *  Destroys all root widgets together with their children.
     */
    public static void disposeAll()
    {
 if (null == rootWidgets)
     return;

 while (!rootWidgets.isEmpty())

 {
     Widget w = (Widget) rootWidgets.firstElement();
     w.dispose();
 }
    }

    /**
     *   Dispose of the widget and all of its children.  The garbage collector
     *  will take care of the actual object deletion for us.
     */
    public final void dispose()
    {
 image = null;
 text = null;
 lineOffsets = null;

 widgetStack.removeElement(this);

 while ((null != children) && (!children.isEmpty()))

 {
     Widget child = (Widget) children.firstElement();
     child.dispose();
 }
 children = null;

 if (null == parent)
     rootWidgets.removeElement(this);
 else if (parent != null)
     parent.removeChild(this);

 parent = null;
 selectedFont = null;
 font = null;

 GameCanvas.removeTask(this);
    }

    /**
     *  Adds a child the the widget's list of children.
     */
    public final void addChild(Widget w)
    {
 children.addElement(w);
    }

    /**
     *  Removes a child (which should also be dispose()d) from a widget's
     *  list of children.
     */
    public final boolean removeChild(Widget w)
    {
 return children.removeElement(w);
    }

    public void setText(String newText)
    {
 int textWidth = width;
 // leave room for the scrollbar
 if ((flags & 8) == 8)
     textWidth -= 7;

 text = newText;
 // Button widgets (0x100) draw their text elsewhere and get no layout.
 if ((text != null) && (0x100 != (flags & 0x100)))
 {
     if (4 == (flags & 4))
     {
  // scrolling text: lay out all lines and start the scroll timer
  int dx = layoutText(font, text, null,
          textWidth, 32767, false);
  if (dx <= 0) dx = 1;
  lineSlots = dx;
  lineOffsets = new int[2 + (2 * lineSlots)];
  lineCount = layoutText(font, text, lineOffsets,
            textWidth, lineSlots, false);
  // The extra 2 px is padding. When content fits, the height is held at the widget height so it
  // never scrolls. scrollStep 1 lets the 125 ms timer crawl the text one pixel per tick.
  contentHeight = 2 + font.cellHeight * lineCount;
  if (contentHeight < height)
      contentHeight = height;
  else
      scrollStep = 1;

  GameCanvas.removeTask(this);
  GameCanvas.addTimedTask(this, 125);
  // Starting at minus half the height makes the text enter from mid-widget.
  scrollOffset = -height / 2;
  return;
     }
     lineCount = layoutText(font, text, lineOffsets,
            textWidth, lineSlots, false);
 }
 else
     lineCount = 0;
    }

    public static void paintAll(Graphics g)
    {
 try
 {
     int size = rootWidgets.size();
     for (int i = 0; i < size; i++)

     {
  Widget w = (Widget) rootWidgets.elementAt(i);
  w.paintChildren(g);
     }

 }
 catch (RuntimeException re)
 {
 }

    }

    public void paintChildren(Graphics g)
    {
 if (((flags & 0x1000) == 0) && (null != children) && (visible))
 {
     g.setClip(x, y, width, height);

     paint(g);
     if (null == children)
  return;

     try
     {
  int size = children.size();

  for (int i = 0; i < size; i++)
  {
      Widget w = (Widget) children.elementAt(i);
      w.paintChildren(g);
  }

     }
     catch (RuntimeException re)
     {
     }

 }

    }

    public void paint(Graphics g)
    {
 if (!visible) return;
 if (((flags & 0x100) == 0x100) && (Rocky.drawWidget(g, this)))
     return;

 if (image != null)
 {
     g.drawImage(image, x - lineSlots, y - lineCount, Graphics.TOP | Graphics.LEFT);
     return;
 }

 int bgColor = backgroundColor;
 // 0x2100 means focused (0x2000) and a button (0x100).
 BitmapFont curFont = ((flags & 0x2100) == 0x2100) ? selectedFont : font;

 // 0xff00ff is the "no background" color, which the default backgroundColor also uses.
 if (0xff00ff != bgColor)
 {
     if ((flags & 0x4000) != 0)
      bgColor = (bgColor & 0xfefefe) >> 1;

     g.setColor(bgColor);
     g.fillRect(x, y, width, height);

     if ((flags & 0x200) == 0x200) return;
     // draw some borders around the focused button
     if ((flags & 0x2100) == 0x2100)
     {
  g.setColor(0x000099);
  g.fillRect(x, y, width, 1);
  g.setColor(0xffffff);
  g.fillRect(x, y + height - 1, width, 1);
     }
 }

 // The width is narrowed temporarily to exclude the 7 px scrollbar and restored after
 // drawScrollbar. An exception in between would leave it narrowed.
 if ((flags & 8) == 8)
     width -= 7;

 if ((text != null) && (null != curFont))
 {
     if (0 != lineCount)
     {
  // set the justification
  int xPos;
  int justify;
  if (0 != (flags & 1))
  {
      xPos = x + width;
      justify = 4;
  }
  else if (0 != (flags & 2))
  {
      xPos = x + 2;
      justify = 0;
  }
  else
  {
      xPos = x + (width / 2);
      justify = 2;
  }

  // vertical position of the first line
  int yPos;
  if (contentHeight <= height)
  {
      if (0 != (flags & 0x10))
   yPos = y + 1;
      else
   yPos = y + ((height - (lineCount * font.cellHeight)) / 2);
  }
  else
      yPos = y - scrollOffset;

  // do the justification!
  for (int i = 0; i < lineCount; i++)
  {
      // draw only non-empty lines that are inside the widget
      if (lineOffsets[(i*2) + 1] > 0)
     if ((yPos + curFont.cellHeight >= y) && (yPos < y + height))
     {
  // Lines are drawn with the clip opened to the full screen, after the range test above has kept
  // only lines overlapping the widget.
  g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
  curFont.drawString(g, xPos, yPos,
  	text.substring(lineOffsets[i*2],
  	lineOffsets[(i*2)+1]),
  	-1, justify);
     }
     yPos += font.cellHeight;
  }
     }
     else
  // center the string inside the widget
  curFont.drawString(g, x + (width / 2), y + (height / 2),
       text, -1, 10);
 }


 if ((flags & 8) == 8)
 {
     g.setColor(foregroundColor);
     drawScrollbar(g, (x + width), y, height - 5, scrollOffset, contentHeight);
     width += 7;
 }

	 if ((flags & 8) == 8)
		 {
     g.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
     
	 g.setColor(0x000000);
     g.fillRect(1, UiLayout.screenHeight - 19, UiLayout.screenWidth - 2, 18);
     }
     
     /////////////////////CINEMATICA
     
     if(flags == 0x8004 && suppressed == false)
    {
	 	if((System.currentTimeMillis() - StoryScreen.shownTime) > 1000 && StoryScreen.restartMusic)
    	{
    		if(Rocky.effectsOn)
    		{
    			StoryScreen.stopMusic(); 
    			StoryScreen.startMusic();
    		}
    		StoryScreen.restartMusic = false;
    	}

    	g.setColor(0x000000);
    	g.fillRect(0, 0, UiLayout.screenWidth, 5);
    	g.fillRect(0, UiLayout.screenHeight - 5, UiLayout.screenWidth, 5);

    }
    
 }

    public final void repaint2()
    {
 Rocky.gameCanvas.repaint(x, y, width, height);
    }

    public int handleEvent(int eventType, int param1, int param2)
    {
 // containers pass input events on to their children
 if (((flags & 0x200) == 0x200) &&
     ((eventType == 513) ||
      (eventType == 514) ||
      (eventType == 515) ||
      (eventType == 517) ||
      (eventType == 518)))
 {
     if (!visible) return 1;
     // nested event processing (lets the default child consume event first)
     if (null != defaultFocusChild)
     {
  if (((eventType == 513) ||
       (eventType == 514)) &&
      (0 != defaultFocusChild.handleEvent(eventType, param1, param2)))
      return 1;
     }

     if (eventType == 513)
     {
  if ((flags & 1) != 0)
  {
      if (param1 == 1)  // up
      {
   moveFocus(0, -1);
   return 1;
      }
      else if (param1 == 6)  // down
      {
   moveFocus(0, 1);
   return 1;
      }
  }
  if ((flags & 2) != 0)
  {
      if (param1 == 2)  // left
      {
   moveFocus(-1, 0);
   return 1;
      }
      else if (param1 == 5)  // right
      {
   moveFocus(1, 0);
   return 1;
      }
  }
     }
     else if ((eventType == 517) &&
       (-1 != selectedIndex))
     {
  // Event 517 with a selection is re-sent to this widget as an activation (265) of the selected
  // index.
  return handleEvent(265, selectedIndex, 0);
     }

     if (null != focusedChild)
     {
  return focusedChild.handleEvent(eventType, param1, param2);
     }
 }

 switch (eventType)
 {
     case 256 :
  flags |= 0xc000;
  if (0 == param1)
      repaint2();
  return 1;

     case 257 :
  flags &= ~0xc000;
  if (0 == param1)
      repaint2();
  return 1;

     case 258 :  // gain focus
  if (0 == (flags & 0x2000))
  {
      flags |= 0x2000;

      if (null != focusedChild)
  focusedChild.handleEvent(eventType, param1, param2);
      repaint2();
  }
  return 1;

     case 259 :  // lose focus
  pressed = false;

  if (0 != (flags & 0x2000))
  {
      flags &= ~0x2000;

      if (null != focusedChild)
  focusedChild.handleEvent(eventType, param1, param2);

      repaint2();
  }

  return 1;

     case 260 :  // param1 != 0 shows the widget, 0 hides it
  if (0 != param1)
  {
      // 0x1000 is the hidden flag, and the case returns early when the state is unchanged to avoid
      // a redundant repaint.
      if (0 == (flags & 0x1000))
  return 1;

      flags &= ~0x1000;
  }
  else
  {
      if (0 != (flags & 0x1000))
  return 1;

      flags |= 0x1000;
  }

  repaint2();
  return 1;

     case 261 :

     case 262 :
  // Repainting both before and after the move or resize clears the old area and draws the new one.
  repaint2();

  if (261 == eventType)
  {
      x = param1;
      y = param2;
  }
  else
  {
      width = param1;
      height = param2;
  }

  repaint2();
  return 1;

     case 263 :
  pressed = false;
  return 1;

     case 513 :
  if (contentHeight > height)  // we're scrolling!
  {
      if (param1 == 1)
      {
   scrollStep = -font.cellHeight;
   scrollBy(0, 0);
   return 1;
      }
      else if (param1 == 6)
      {
   scrollStep = font.cellHeight;
   scrollBy(0, 0);
   return 1;
      }
  }

  if ((visible) && (0 != (flags & 0x100)))
  {
      if (param1 == 8)
      {
   pressed = true;
   return 1;
      }
  }
  return 0;

     case 514 :
  // A step of 1 is the automatic crawl, and only a key-driven scroll is stopped on release.
  if (1 != scrollStep)  // if scrolling, leave it be
  {
      scrollStep = 0;  // stop any scroll that might be happening
  }

  if ((visible) && (pressed))
      break;

  return 0;

     case 518 :
  break;

     default :
  return 0;
 }

 // activate the button and report it to the parent
 if ((visible) && (0 != (flags & 0x100)))
 {
     // pressed is cleared before it is reported, so the parent always receives 0 as param2.
     pressed = false;
     if (null != parent)
  parent.handleEvent(265,
  			 tag, pressed ? 1 : 0);
     return 1;
 }

 return 0;
    }

    public void scrollBy(int dx, int dy)
    {
 if (scrollStep != 0)
 {
     scrollOffset += scrollStep;
     if ((scrollOffset < 0) && (scrollStep < 0))
     {
  scrollOffset = 0;
  scrollStep = 0;
     }

     // Overrun past the end is clamped, which also stops the timed crawl once the bottom is
     // reached.
     if (scrollOffset + height > contentHeight)
     {
  scrollOffset = contentHeight - height;
  scrollStep = 0;
     }

     repaint2();
 }
    }

    public static Widget setCurrent(Widget w)
    {
 if (w == currentWidget) return currentWidget;
 if (null != currentWidget)
 {
     // Removing before pushing keeps each widget in the stack at most once.
     widgetStack.removeElement(currentWidget);
     widgetStack.push(currentWidget);
     currentWidget.handleEvent(259, 0, 0);
 }

 Widget oldCurrent = currentWidget;
 currentWidget = w;
 // w must be non-null here.
 currentWidget.handleEvent(258, 0, 0);

 return oldCurrent;
    }

    public static void popCurrent(Widget w)
    {
 if (w != currentWidget) return;

 currentWidget.handleEvent(259, 0, 0);
 if (widgetStack.empty())
     currentWidget = null;
 else
 {
     currentWidget = (Widget) widgetStack.pop();
     currentWidget.handleEvent(258, 0, 0);
 }
    }

    public static int dispatchEvent(Widget w, int eventType, int param1, int param2)
    {
 try
 {
     if ((null == w) && (null != currentWidget))
  w = currentWidget;
     if (null == w) return 0;

     return w.handleEvent(eventType, param1, param2);
 }
 catch (RuntimeException re)
 {
 }

 return 0;
    }

    // ------------------------------------------------------------
    //  bitmap font handling
    // ------------------------------------------------------------
    public static void configureFonts(String normalFontName, int normalFontWidth,
    int normalFontHeight, int normalFontSpacing, byte [] normalFontData,
    String boldFontName, int boldFontWidth, int boldFontHeight,
    int boldFontSpacing, byte [] boldFontData)
    {
 Widget.normalFontName = normalFontName;
 Widget.boldFontName = boldFontName;
 Widget.normalGlyphWidth = normalFontWidth;
 Widget.boldGlyphWidth = boldFontWidth;
 Widget.normalGlyphHeight = normalFontHeight;
 Widget.boldGlyphHeight = boldFontHeight;
 Widget.normalGlyphSpacing = normalFontSpacing;
 Widget.boldGlyphSpacing = boldFontSpacing;
 Widget.normalFontData = normalFontData;
 Widget.boldFontData = boldFontData;
    }

    public static BitmapFont getFont(int color, boolean bold)
    {
 if (bold && (null == boldFontName)) return null;
 if ((!bold) && (null == normalFontName)) return null;

 for (Enumeration e = (bold ? boldFontCache : fontCache).elements();
      e.hasMoreElements(); )

 {
     BitmapFont font = (BitmapFont) e.nextElement();
     if (font.hasKey(color))
  return font;
 }

 BitmapFont font = bold ?
     new BitmapFont(boldFontName, boldGlyphWidth, boldGlyphHeight,
      boldGlyphSpacing, boldFontData, color) :
     new BitmapFont(normalFontName, normalGlyphWidth, normalGlyphHeight,
      normalGlyphSpacing, normalFontData, color);
 (bold ? boldFontCache : fontCache).addElement(font);
 return font;

    }

    // ------------------------------------------------------------
    //  resource file handling
    // ------------------------------------------------------------
    public static byte [] loadResource(String k)
    {
	    InputStream rResource = k.getClass().getResourceAsStream(k);
		DataInputStream resource = new DataInputStream(rResource);
		
		int sz = 0;
		try {
			 // Skipping up to Integer.MAX_VALUE measures the resource length. The stream is then
			 // reopened because it cannot be rewound.
			 sz = (int)resource.skip(Integer.MAX_VALUE);
			 resource.close();
		}
		catch (Exception e) { 
			System.out.println("erro getfilebuf 1"); e.printStackTrace();
		}
		byte buf[];
	
		InputStream rResource2 = k.getClass().getResourceAsStream(k);
		DataInputStream resource2 = new DataInputStream(rResource2);
		buf = new byte[sz];
		try {
			resource2.readFully(buf, 0, sz);
			resource2.close();
		}
		catch (Exception e) {
			System.out.println("erro getfilebuf 2"); e.printStackTrace();
		}
		return buf;
	        }

    /**
     *  Attempts to open an entry within a resource package and seek to
     *  the data.  The package bytes are cached between calls for the same
     *  resource name.  On successful completion, the stream will be located
     *  at the first byte of the data that describes the desired object.
     *  Fails if unable to locate a resource with the given name or if the
     *  table of contents (name table) is unreadable.
     *
     *  @return The stream, or null if the entry was not found or the table
     *          could not be read.
     */
    public final DataInputStream openResource(String resourceName, String instanceName)
    {
 // resourceBytes is static and shared by all widgets, but lastResourceName is per instance. A
 // fresh widget starts with " " and so reloads the package on its first open.
 if(resourceBytes == null || !resourceName.equals(lastResourceName))
 {
     resourceBytes = loadResource(resourceName);
     lastResourceName = resourceName;
 }

 ByteArrayInputStream resource = new ByteArrayInputStream(resourceBytes);

 DataInputStream dis = new DataInputStream(resource);

 try
 {
     // Entries are a UTF name followed by an absolute offset int, starting at 0x24 after a 32-byte
     // header and the marker int. The table ends at an empty name. pos tracks the reader position
     // so the skip below lands on the absolute offset.
     dis.skipBytes(0x20);  // Skip the header stuff

     if (0x15000000 != dis.readInt())  // Unrecognized table marker
  return null;

     long pos = 0x24;
     String objName;
     do
     {

  objName = dis.readUTF();
  long posNext = dis.readInt();

  // readUTF consumes 2 length bytes plus the encoded bytes. Using length() assumes single-byte
  // characters in the name, otherwise pos drifts and the skip is off.
  pos += 2 + 4 + objName.length();

  // return positioned to read the data.
  if (0 == instanceName.compareTo(objName))
  {
      dis.skipBytes((int) (posNext - pos));

      return dis;
  }
     } while (0 != objName.length());
 }
 catch (IOException e)
 {
     System.out.println("erro openresource");
     e.printStackTrace();
 }

 return null;
    }

    public Widget(String resourceName, String instanceName)
    {
 // unparented widget => use only to load string table
 loadStrings(resourceName, instanceName);

 parent = null;
    }

    public final void loadStrings(String resourceName, String tag)
    {
 DataInputStream dis = openResource(resourceName, tag);

 if (null != dis)
 {
     try
     {
  stringCount = dis.readInt();

  Rocky.gameCanvas.startProgress(stringCount - 1);

  // Counts of 1000 or more are treated as corrupt, which leaves an empty table.
  if (stringCount < 1000)
  {
      values = new String [stringCount];
      keys = new int [stringCount];
      for (int i = 0; i < stringCount; i++)
      {
   keys[i] = dis.readInt();

   values[i] = dis.readUTF();
   Rocky.gameCanvas.tick();
   if (null == values[i])
   {
       stringCount = i;
       break;
   }
      }
  }
  else
      stringCount = 0;
     }
     catch (IOException ex)
     {
  stringCount = 0;
  keys = null;
  values = null;
  return;
     }
 }
 else
 {
     stringCount = 0;
     keys = null;
     values = null;
 }

 Rocky.gameCanvas.progress = 0;
    }

    /**
     * Binary search, so keys must be stored ascending in the resource. Returns null if the key is
     * absent or the table failed to load (stringCount 0).
     */
    public final String lookupString(int k)
    {
 int offset = 0;

 for (int count = stringCount; count > 0; )
 {
     int step = count >> 1;
     int midpoint = offset + step;

     if (k == keys[midpoint])
  return values[midpoint];

     if (k < keys[midpoint])
     {
  count = step;
     }
     else
     {
  offset = midpoint + 1;
  count -= (step + 1);
     }
 }

 return null;
    }

    // ------------------------------------------------------------
    //  widget navigation
    // ------------------------------------------------------------
    /**
     *  Moves the focus to the given child, telling the previously focused
     *  child that it lost the focus.
     */
    private void setFocusedChild(Widget newFocus)
    {
 // paint the last button a non-focused state
 if (null != focusedChild)
     focusedChild.handleEvent(259, 0, 0);

 focusedChild = newFocus;
 if (null != focusedChild)
     focusedChild.handleEvent(258, 0, 0);
    }

    private void moveFocus(int dx, int dy)
    {
 if (null == focusedChild)
 {
     Enumeration e = children.elements();
     while (e.hasMoreElements())

     {
  Widget w = (Widget) e.nextElement();
  // 0xd000 covers hidden (0x1000) and the 0xc000 state set by event 256, and such children cannot
  // take focus.
  if (0 == (w.flags & 0xd000))

  {
      setFocusedChild(w);
      return;
  }
     }
     return;
 }

 Widget closiest = null;
 Widget w;
 int bestdx = 10000;

 int tryCount = 0;
 // The search starts one widget-size away in the move direction. thresh starts at the widget's own
 // extent, so nearer candidates win even if they are not strictly in that direction.
 int new_x = focusedChild.x + (dx * focusedChild.width);
 int new_y = focusedChild.y + (dy * focusedChild.height);
 int thresh = 0;

 if (0 != dx)
     thresh = focusedChild.width;
 else if (0 != dy)
     thresh = focusedChild.height;

 do
 {
     Enumeration e = children.elements();

     // Advances the enumeration to the focused child so candidates are visited cyclically starting
     // after it. This needs focusedChild to be a child of this widget.
     do

     {
  w = (Widget) e.nextElement();
     } while (w != focusedChild);


     for (; ; )
     {
  if (!e.hasMoreElements())
   e = children.elements();

  w = (Widget) e.nextElement();
  if (w == focusedChild) break;

  if ((null != w) && (0 == (w.flags & 0xd000)))

  {
      int thresh2 = 0;
      boolean dir_ok = false;
      if (0 != dx)
      {
   int dir = w.x - new_x;
   if (((dir < 0) && (dx < 0)) ||
       ((dir > 0) && (dx > 0)))
      dir_ok = true;
   thresh2 = Math.abs(dir);
   // The first two passes also weigh the perpendicular offset, and the third pass ignores it.
   if (tryCount < 2)
      thresh2 += Math.abs(w.y - new_y);
      }

      if (0 != dy)
      {
   int dir = w.y - new_y;
   if (((dir < 0) && (dy < 0)) ||
       ((dir > 0) && (dy > 0)))
      dir_ok = true;
   thresh2 += Math.abs(dir);
   if (tryCount < 2)
      thresh2 += Math.abs(w.x - new_x);
      }

      if ((thresh2 < thresh) || ((dir_ok) && (thresh2 < bestdx)))
      {
   closiest = w;
   if (thresh > thresh2)
       thresh = thresh2;
   bestdx = thresh2;
      }
  }

  if (null == w)
      break;
     }

     if (null == closiest)
     {
  // Pass 1 restarts from the screen edge opposite the direction, which wraps focus around. Pass 2
  // relaxes the threshold. After that the search gives up.
  if (0 == tryCount)
  {
      // nothing found: search again from the opposite screen edge
      new_x = (dx > 0) ? 0 :
   ((0 == dx) ?
    Rocky.gameCanvas.getWidth() / 2 :
    Rocky.gameCanvas.getWidth());
      new_y = (dy > 0) ? 0 :
   ((0 == dy) ?
    Rocky.gameCanvas.getHeight() / 2 :
    Rocky.gameCanvas.getHeight());
  }
  else if (1 == tryCount)
      thresh = 10000;
  else
      break;
  ++tryCount;
     }
 } while (null == closiest);

 if (null != closiest)
     setFocusedChild(closiest);
    }

    public final void show()
    {
 if (null == children) return;

 defaultFocusChild = null;
 focusedChild = null;
 Enumeration e = children.elements();
 while (e.hasMoreElements())

 {
     Widget w = (Widget) e.nextElement();

     w.handleEvent(263, 0, 0);
     if (null == focusedChild)
     {
  if (0 == (w.flags & 0xd000))

       focusedChild = w;
     }
     // A child with flag 4 becomes the default child that sees key events before focus routing,
     // and it is the focus fallback.
     if (4 == (w.flags & 4))
       defaultFocusChild = w;
 }
 if (null == focusedChild)
     focusedChild = defaultFocusChild;
 handleEvent(263, 0, 0);

 setCurrent(this);
 visible = true;
 repaint2();
    }

    public final void hide()
    {
 visible = false;

 if (null != focusedChild)
 {
     focusedChild.handleEvent(259, 0, 0);
     focusedChild = null;
 }
 handleEvent(264, 0, 0);

 popCurrent(this);

 // hide() disposes the widget, so it cannot be shown again.
 dispose();
 System.gc();
 repaint2();
    }

    public final Widget findChildByTag(int oTag)
    {
 Enumeration e = children.elements();
 while (e.hasMoreElements())

 {
     Widget w = (Widget) e.nextElement();
     if (w.tag == oTag)
  return w;
 }

 return null;
    }

	/////FRAMES DA INTERFACE////
/////////////////////////////////////////////////////////////////
  public Widget(Widget aParent, String resourceName, String instanceName, boolean doProgress)
  {
	parent = aParent;
	tag = 1;
	focusedChild = null;
	backgroundColor = 0;
	
	DataInputStream dis = openResource(resourceName, instanceName);

  if (null != dis)
    try
    {
      // Loaded frames are always containers (0x200). Shorts are read unsigned and clamped to the
      // canvas size.
      flags = 0x200 | dis.readInt();
      int numChildren = dis.readInt();
      x = 0xffff & dis.readShort();
      y = 0xffff & dis.readShort();
      width = 0xffff & dis.readShort();
      height = 0xffff & dis.readShort();
      
      if(width > Rocky.gameCanvas.getWidth())
      {
        width = Rocky.gameCanvas.getWidth();
      }
      
      if(height > Rocky.gameCanvas.getHeight())
      {
        height = Rocky.gameCanvas.getHeight();
      }

      if (doProgress)
      {
        Rocky.gameCanvas.startProgress(numChildren);
        Rocky.gameCanvas.tick();
      }
    
      for (int i = 0; i < numChildren; i++)
      {
				// read different child information regardless of widget type
				int child_tag = dis.readInt();
				int child_flags = dis.readInt();
				int child_fc = dis.readInt();
				int child_bc = dis.readInt();
				byte child_type = dis.readByte();
				
				int child_x = 0xffff & dis.readShort();
				int child_y = 0xffff & dis.readShort();
				int child_width = 0xffff & dis.readShort();
				int child_height = 0xffff & dis.readShort();
				
				System.out.println("wid hgt " + child_width + " / " +child_height );
			
				// switch on widget type for rest of information
				switch (child_type)
				{
		 		 	case 0:
		      		String child_text=dis.readUTF();
		      		// Type 0 is a button, 1 is text and 2 is an image, where the fc/bc ints are
		      		// the image's draw offsets. Unknown types consume no more bytes, so the stream
		      		// would desynchronize.
		      		new Widget(this, child_tag, child_x, child_y, child_width, child_height, child_flags,
					 child_fc, child_bc, defaultColor, child_text);
								break;
		
		  		case 1:
		    		new Widget(this, child_tag, child_x, child_y, child_width, child_height, child_flags,
							 child_fc, child_bc, dis.readUTF());
		      	break;
		
		  		case 2:
		    		new Widget(this, child_tag, child_x, child_y, child_width, child_height, child_flags,
							 Rocky.loadImage(dis.readUTF()),child_fc, child_bc);
							break;
				}
				if (doProgress)
				Rocky.gameCanvas.tick();
      }
      
      dis.close();
    }
    catch (IOException ex)
    {
			flags = height = width = y = x = 0;
			return;
    }
  else
      flags = height = width = y = x = 0;

  if (doProgress)
    Rocky.gameCanvas.progress = 0;
	}

    /**
     *  Breaks the given text into lines that are at most <em>width</em>
     *  pixels wide in the given font.  A line ends where the text no longer
     *  fits (preferably after the last space) or at a line break.  The
     *  character '~' takes no space on the line.
     *
     *  <p>If <em>offsets</em> is not null, two numbers are stored for every
     *  line: the index where the line begins and the index where it ends.
     *  After the last line, the width of the widest line and a zero are
     *  stored.  Pass <em>null</em> to only count the lines.</p>
     *
     *  <p>Layout stops once <em>maxLines</em> lines have been produced.</p>
     *
     *  @return the number of lines the string occupies
     */
    public static int layoutText(BitmapFont bt, String text,
    int [] offsets, int width, int maxLines,
    boolean keepWhitespaces)
    {
	
 // Breaks text into lines no wider than width, measured in the font's char advance. Each produced
 // line stores a start and end index into offsets, and after the last line come the widest line's
 // width and a zero, so offsets needs 2 + 2 * maxLines slots. Layout stops as soon as maxLines
 // lines are produced. An empty string yields 0 lines.
 int i = 0;
 int lineCount = 0, lastBreak = -1, lineStart = 0;
 int currentWidth = 0, lastBreakWidth = 0, longestWidth = 0;

 while (i < text.length())
 {
     // calculate the length of the line until the incoming string
     // width is exceeded or a line break is found.
     char ch = text.charAt(i);
     int nextWidth = currentWidth + bt.charAdvance(ch);

     if (('\r' == ch) || ('\n' == ch) || (nextWidth > width))
     {
  // the line is too long: go back to the last space
  if (('\r' != ch) &&
      ('\n' != ch) &&
      ((' ' != ch) || (keepWhitespaces)) &&

      (lastBreak >= 0))
  {
      // Rewinds to just past the last space so the word that overflowed starts the next line. A
      // space that overflows is not rewound because the whitespace skip below swallows it. With no
      // earlier space the line is cut mid-word.
      i = lastBreak;
      currentWidth = lastBreakWidth;
  }

  if (null != offsets)
  {
      // place the bounds in the line of characters for this row of text
      offsets[lineCount * 2] = lineStart;
      offsets[(lineCount * 2) + 1] = i;
  }

  if (currentWidth > longestWidth)
      longestWidth = currentWidth;

  // skip one line break of each kind and repeated spaces
  int searchFlags = 0;
  char startChar = ch;
  // Consumes at most one '\r' and one '\n', so "\r\n" ends one line, while "\n\n" leaves the
  // second break to end an empty line. Runs of the overflowing space are dropped unless
  // keepWhitespaces is set.
  do

  {
      ch = text.charAt(i);

      if ('\r' == ch)
      {
   if (0 != (searchFlags & 1))
       break;

   searchFlags |= 1;
      }
      else if ('\n' == ch)
      {
   if (0 != (searchFlags & 2))
       break;

   searchFlags |= 2;
      }
      else if ((' ' != ch) ||

      (keepWhitespaces) ||
      (startChar != ch))
     break;

      i++;
  } while (i < text.length());

  lastBreak = -1;
  currentWidth = 0;
  lastBreakWidth = 0;

  lineCount += 1;
  if (lineCount == maxLines)
      return lineCount;
  lineStart = i;
     }
     else
     {
  // '~' takes no width and is never a break point, yet it stays in the line's substring.
  if ('~' != ch)
  {
      currentWidth = nextWidth;

      if (' ' == ch)
      {
   lastBreak = i + 1;
   lastBreakWidth = currentWidth;
      }
  }

  i++;
     }
 }

 // Text after the last break becomes a final line. A trailing break adds no empty line.
 if (i != lineStart)
 {
     if (null != offsets)
     {
  // place the bounds in the line of characters for this row of text
  offsets[lineCount * 2] = lineStart;
  offsets[(lineCount * 2) + 1] = i;
     }

     if (currentWidth > longestWidth)
  longestWidth = currentWidth;

     ++lineCount;
 }

 if (null != offsets)
 {
     offsets[lineCount * 2] = longestWidth;
     offsets[(lineCount * 2) + 1] = 0;
 }

 return lineCount;
    }

   private static void drawScrollbar(Graphics g, int xPos, int yPos,
                        int height, int scrollOffset,
                        int contentHeight)
    {
 g.setClip(xPos, yPos, 7, height);
 g.fillRect(xPos + 3, yPos, 1, height);
 g.fillRect(xPos + 2, yPos + 1, 3, 1);
 g.fillRect(xPos + 1, yPos + 2, 5, 1);
 g.fillRect(xPos + 2, yPos + height - 2, 3, 1);
 g.fillRect(xPos + 1, yPos + height - 3, 5, 1);

 // The thumb is proportional to visible/content height. For example, height 95 and content 200
 // give a 95*87/200 = 41 px thumb. Callers only pass contentHeight >= the widget height here, so
 // the division is by a positive value.
 int barHeight = (height * (height - 8)) / contentHeight;
 yPos += 4;
 // Maps scrollOffset in 0..contentHeight-height onto the free track below the top arrow.
 if ((contentHeight - height > 0) && (scrollOffset > 0))
     yPos += (scrollOffset * (height - 8 - barHeight)) / (contentHeight - height);
 g.fillRect(xPos + 2, yPos, 3, barHeight);

    }

}
