/*
 * Full-screen widget that plays an illustrated story page as a timed sequence: panels open, then
 * each entry's image slides in while its text is revealed, and the player steps through entries
 * with key releases. pageTable gives each page's entry count and, per entry, a text string id, an
 * image-name id and a flip flag. GameCanvas calls scrollBy on each tick to advance a numbered
 * state, handleEvent reacts to keys and to the canvas hide and show events, and paint draws
 * panels, image and arrow from the fields those two update. On page 27 the screen does not close
 * but reopens its panels and shows a hint, with looping music when effects are on.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen extends Widget
{	
    ////
    //   page data
    ////
    public int      pageIndex, panelHeight, entryCount, entryIndex;
	/**
	 * pageText holds the current entry's full text, and visibleText holds the prefix of
	 * visibleChars characters shown so far.
	 */
	public String			pageText, visibleText;
	public int				textLength, visibleChars;
	public Image			pageImage;
	public int				imageX;
	public int				imageTargetX;
	/**
	 * 0 slides the image in from the left edge; any other value slides it in from the right, drawn
	 * mirrored.
	 */
	public int				imageAlign;
	/**
	 * state is the step number scrollBy advances: 0 initial delay, 1 panels opening, 2 pause, 3
	 * image sliding and text revealing, 4 waiting for a key, 5 panels closing. stateTime counts
	 * milliseconds within a step.
	 */
	public int				state, stateTime;
	
	/**
	 * quitsOnDone marks the page that ends in a hint screen instead of closing; finished is set
	 * once that ending has begun.
	 */
	public boolean 		quitsOnDone;
	public boolean 		finished;
	public Widget			textBox;



	/**
	 * Registering the 40 ms timed task is what drives scrollBy; without it the screen would never
	 * leave state 0.
	 */
	public StoryScreen(int page, Widget parent) {
		super(parent, 0, 0, 0, UiLayout.screenWidth, UiLayout.screenHeight, 0);

		pageIndex = page;
		entryCount = pageTable[pageIndex][0][0];
		// Entries start at 1 because row 0 of each page holds the entry count.
		entryIndex = 1;
		state = 0;
		stateTime = 0;
		panelHeight = 0;
		quitsOnDone = false; 
		if ( page == 27 )
			quitsOnDone = true;
		GameCanvas.addTimedTask( this, 40 );

		Widget.rootWidgets.addElement(this);
		this.show();
	}


	public final int handleEvent(int eventType, int actionType, int obj) {
		switch (eventType) {
			case 265:
				switch (actionType) {
					case 101:

						// On the quitting page this reopens the panels in state 1 with entryIndex
						// at the end, so scrollBy later shows the hint rather than another entry.
						// Other pages drop the image and go to state 5 to close.
						if (quitsOnDone) {
							quitsOnDone = false;
							finished = true;
							state = 1;
							stateTime = 0;
							entryIndex = entryCount;
							if ( textBox != null )
								textBox.setText("");
							pageImage = null;
							System.gc();
                                                        if (Rocky.effectsOn)
                                                                startMusic();
							return 1;
						}

						pageImage = null;
						System.gc();
                                                if ( textBox != null )
						        textBox.setText("");
						state = 5;
						return 1;
					default:
						return 1;
				}

			case 273:
				// fall through
			case 517:
				// Events 273 and 517 are handled exactly like the skip request.
				return handleEvent(265, 101, 0);

			case 274:
				// While the ending is showing, hiding the canvas stops the music.
				if (finished) {
                                        if (Rocky.effectsOn) {
                                                stopMusic();
                                        }
				}
				break;
			case 275:
                                // musicOn is cleared on every show, so a later startMusic call
                                // plays the sound again instead of returning early.
                                Rocky.musicOn = false;
				if (finished) {
                                        if (Rocky.effectsOn) {
                                                stopMusic();
                                                restartMusic = true;
                                                shownTime = System.currentTimeMillis();
                                        }
				}
				break;

			case 514:
				// Once finished, direction and number keys are swallowed. FIRE always gets
				// through, and any other action is ignored.
				switch (actionType) {
					case Canvas.UP: // fall through
					case Canvas.LEFT: // fall through
					case Canvas.RIGHT: // fall through
					case Canvas.DOWN: // fall through
					case Canvas.KEY_POUND: // fall through
					case Canvas.KEY_STAR: // fall through
					case Canvas.KEY_NUM0: // fall through
					case Canvas.KEY_NUM1: // fall through
					case Canvas.KEY_NUM2: // fall through
					case Canvas.KEY_NUM3: // fall through
					case Canvas.KEY_NUM4: // fall through
					case Canvas.KEY_NUM5: // fall through
					case Canvas.KEY_NUM6: // fall through
					case Canvas.KEY_NUM7: // fall through
					case Canvas.KEY_NUM8: // fall through
					case Canvas.KEY_NUM9:
						if (finished) {
							return 1;
						}
						break;
					case Canvas.FIRE:
						break;
					default:
						return 1;
				}

				// A key during the reveal completes it at once rather than moving to the next
				// entry.
				if (state == 3 && !finished) {
					//  skip ahead in the text
					imageX = imageTargetX;
                                        visibleChars = textLength;
					state = 4;
					stateTime = 0;
					parent.repaint2();
					return 1;
				}
				else if (state == 4) {
					// In state 4 a key moves to the next entry, or after the last one ends the
					// page the same way as the skip request.
					++entryIndex;
					//  get next page
					if (entryIndex <= entryCount) {
						visibleText = "";
						state = 3;
						loadPage();
						stateTime = 0;
					}
					else {
						if (quitsOnDone) {
							quitsOnDone = false;
							finished = true;
							state = 1;
							stateTime = 0;
							textBox.setText("");
							pageImage = null;
							System.gc();
                                                        if (Rocky.effectsOn)
                                                                startMusic();
							return 1;
						}
						pageImage = null;
						System.gc();
                                                if ( textBox != null )
						        textBox.setText("");
						state = 5;
					}
				}
				return 1;
			default:
				return 1;
		}

		return 1;
	}

	/**
	 * Row 0 of each page holds its entry count, and each later row is {text string id, image-name
	 * id, flip flag}, the flag becoming imageAlign. The count must match the number of entry rows,
	 * since entryIndex runs from 1 up to it.
	 */
	private static final short pageTable[][][] = {
		//  text string IDs, image name IDs and flip flag for each page
		{	{	7 },
			{ 701, 800, 0 }, { 702, 800, 0 }, { 703, 800, 0 }, { 704, 800, 0 },
			{ 719, 800, 0 }, { 755, 800, 0 }, { 720, 805, 1 }
		},
		{	{	2 }, { 705, 800, 0 }, { 721, 805, 1 } },
		{	{	2 }, { 709, 800, 0 }, { 726, 805, 1 } },
		{	{	2 }, { 710, 800, 0 }, { 700, 805, 1 } },
		{	{	4 }, { 713, 800, 0 }, { 730, 805, 1 }, { 714, 800, 0 }, { 731, 805, 1 } },
		{	{	2 }, { 715, 800, 0 }, { 716, 800, 0 } },
		{	{	3 }, { 764, 821, 0 }, { 734, 805, 1 }, { 765, 821, 0 } },
		{	{	1 }, { 765, 821, 0 } },
		{	{	3 }, { 738, 805, 1 }, { 767, 821, 0 }, { 700, 805, 1 } },
		{	{	2 }, { 739, 805, 1 }, { 768, 821, 0 } },
		{	{	2 }, { 785, 830, 0 }, { 700, 805, 1 } },
		{	{	2 }, { 786, 830, 0 }, { 741, 805, 1 } },
		{	{	2 }, { 793, 831, 0 }, { 794, 831, 0 } },
		{	{	1 }, { 794, 831, 0 } },
		{	{	3 }, { 760, 821, 0 }, { 706, 800, 1 }, { 722, 805, 1 } },
		{	{	5 }, { 762, 821, 0 }, { 727, 805, 1 }, { 711, 800, 1 }, { 728, 805, 1 }, { 756, 800, 1 } },
		{	{	3 }, { 780, 840, 0 }, { 717, 801, 1 }, { 732, 805, 1 } },
		{	{	2 }, { 783, 840, 0 }, { 736, 805, 1 } },
		{	{	3 }, { 760, 821, 1 }, { 700, 845, 0 }, { 700, 805, 1 } },
		{	{	2 }, { 700, 805, 1 }, { 790, 845, 0 } },
		{	{	5 }, { 747, 808, 1 }, { 700, 835, 0 }, { 748, 808, 1 }, { 795, 836, 0 }, { 749, 808, 1 } },
		{	{	4 }, { 761, 821, 0 }, { 723, 805, 1 }, { 708, 800, 1 }, { 724, 806, 1 } },
		{	{	3 }, { 763, 821, 0 }, { 729, 806, 1 }, { 712, 800, 1 } },
		{	{	5 }, { 781, 840, 0 }, { 718, 801, 1 }, { 732, 805, 1 }, { 700, 801, 1 }, { 733, 806, 1 } },
		{	{	2 }, { 737, 805, 1 }, { 766, 821, 1 } },
		{	{	4 }, { 769, 822, 1 }, { 740, 806, 1 }, { 700, 822, 1 }, { 733, 806, 1 } },
		{	{	2 }, { 742, 805, 1 }, { 743, 806, 1 } },
		{	{	1 }, { 750, 809, 1 } }
	};

	public final void paint(Graphics gr) {
		Image img = null;
		int x, w, sy;
		gr.setClip(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
		
		// Once the ending hint is up, only a plain dark background is drawn here.
		if ( finished && state == 4 )
		{
                    gr.setColor( 0x1f1f1f );
                    gr.fillRect( 0, 0, UiLayout.screenWidth, UiLayout.screenHeight );
                    return;
		}
	   	
		// Without a fight engine behind the story, the whole screen is first filled with a solid
		// colour.
		if ( Rocky.engine == null )
		{
		    gr.setColor(0xff);
		    gr.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
		}
			
		gr.setColor( 0x1f1f1f );
		// The top panel is panelHeight tall; the bottom one adds UiLayout.optionHeight so it also
		// covers the option bar.
		gr.fillRect(0, 0, UiLayout.screenWidth, panelHeight);
		gr.fillRect(0, UiLayout.screenHeight - panelHeight - UiLayout.optionHeight, UiLayout.screenWidth, panelHeight + UiLayout.optionHeight);
	
		  	
		if ( pageImage != null )
		{
			img = pageImage;
			w = img.getWidth();

		    // imageX counts how far the image has slid in. Unflipped, the right edge is at imageX,
		    // so at 0 the image is fully off the left edge and at its target of width plus 3 it
		    // sits 3 pixels in. Flipped, the left edge is at screen width minus imageX, mirroring
		    // that from the right.
		    x = ( imageAlign == 0 ) ? imageX : ( UiLayout.screenWidth - imageX );
			x -= (imageAlign == 0) ? w : 0;   
	
			if ( imageAlign != 0 )
			{
				DirectGraphics dgr = DirectUtils.getDirectGraphics( gr );
		        dgr.drawImage(img, x, 74, 0, DirectGraphics.FLIP_HORIZONTAL);
			}
			else
			gr.drawImage(img, x, 74, 0);
		
			if (textBox != null && !finished) {
				// Only the first visibleChars characters are shown, so the reveal advances as
				// scrollBy raises visibleChars.
				visibleText = pageText.substring(0, visibleChars);
			        textBox.setText(visibleText);
			}
			visibleText = pageText.substring(0, visibleChars);
			if (textBox != null)
			    textBox.setText(visibleText);
			
		}

		// The arrow shows only during the first 500 ms of each 1000 ms cycle that scrollBy counts
		// in state 4.
		if (state == 4 && stateTime <= 500) {
			//  small down arrow at the bottom
			gr.setColor(0xffffff);
			x = ((UiLayout.screenWidth - 5) / 2);
			sy = UiLayout.screenHeight - 4;
			gr.fillRect(x, sy, 5, 1);
			gr.fillRect(x + 1, sy + 1, 3, 1);
			gr.fillRect(x + 2, sy + 2, 1, 1);
		}

			
		if ( finished && state == 4 )
		{
		    System.out.println( "creditooosss" );
                    if ( System.currentTimeMillis() - shownTime > 2000 )
                    {
                        if ( restartMusic )
                        {
                            System.out.println( "pausedd" );
                            if (Rocky.effectsOn) {
                                stopMusic();
                                startMusic();
                            }
                            restartMusic = false;
                        }
                    }
		    gr.setColor( 0xffffff );
		    gr.fillRect( 0, 0, UiLayout.screenWidth, 5 );
		    gr.fillRect( 0, UiLayout.screenHeight - 5, UiLayout.screenWidth, 5 );             
		}									
		
	}

	/**
	 * distance is the elapsed milliseconds passed in by GameCanvas, and elapsedTime is the task
	 * interval. The timed states add distance to stateTime, while the sliding states move a fixed
	 * step per call whatever time has passed.
	 */
	public final void scrollBy(int distance, int elapsedTime) {
		// Panels open to 66 pixels normally and to just past half the screen for the ending.
		int panelTarget = 66;

		if ( finished )
			panelTarget = UiLayout.screenHeight/2 + 1;

		switch (state) {
			case 0:
				//  first state is to delay a second before opening
				stateTime += distance;
				if (stateTime > 1000) {
					++state;
					stateTime = 0;
				}
				break;
			case 1:
				//  open the panels
				if (panelHeight < panelTarget) {
					panelHeight += 8;
				}
				if (panelHeight >= panelTarget) {
					panelHeight = panelTarget;
					++state;
				}
				break;
			case 2:
				//  pause half a sec between images
				stateTime += distance;
				if (stateTime > 500) {
					// Before the ending the next entry is loaded and revealed; after it, the hint
					// is shown instead.
					if (!finished) {
						//  go to the next item
						loadPage();
						++state;
					}
					else {
						//  load the prompt and wait for input
						showHint();
						state = 4;
					}
					stateTime = 0;
					return;
				}
				return;
			case 3:
				//  slide image in and reveal text
				if (imageX < imageTargetX) {
					// The image moves 10 pixels and the text 2 characters per call, each clamped,
					// and the state advances only when both are complete. For a 40-pixel image the
					// target is 43, reached on the fifth call.
					imageX += 10;
				}
				if (imageX > imageTargetX) {
					imageX = imageTargetX;
				}
				
				visibleChars +=  2;
				if (visibleChars >= textLength)
					visibleChars = textLength;
					
				if (imageX == imageTargetX && visibleChars == textLength)
				{
					++state;
					stateTime = 0;
				}
				break;
			case 4:
				if ( finished )
					return;
				//  blink the arrow: shown for the first half of each second
				stateTime += distance;
				// Wrapping at 1000 ms gives the arrow a one-second blink cycle.
				if (stateTime >= 1000)
					stateTime = 0;
				break;
			case 5:
				// Panels shrink 8 pixels per call; once they reach 0, or at once when finished,
				// the screen hides and clears Rocky.scene.
				if (panelHeight > 0 && !finished) {
					panelHeight -= 8;
				}
				if (panelHeight > 0 && !finished) {
					break;
				}
				hide();
				Rocky.scene = null;
				System.gc();
				if (Rocky.engine != null) {
					// Outcomes 0, 1 and 2 are replaced by 4 before the fight ends; any other
					// outcome only unpauses the engine.
					if (Rocky.outcome == 1 || Rocky.outcome == 0 || Rocky.outcome == 2 ) {
						Rocky.outcome = 4;
						Rocky.engine.endFight( true );
					}
					else {
						Rocky.engine.setPaused(false);
					}
				}
				return;
			default:
				return;
		}
		// Only states that break out of the switch request a repaint; states 2 and 5 return
		// without one.
		parent.repaint2();
	}

	/**
	 * The old image is released and garbage collected before the next one loads. The text box is
	 * created on the first call and reused afterwards. imageTargetX is the image width plus 3,
	 * which leaves the image 3 pixels from the edge at rest.
	 */
	private void loadPage() {
		pageText = Rocky.strings.lookupString(pageTable[pageIndex][entryIndex][0]);
		textLength = pageText.length();
		visibleChars = 0;
		pageImage = null;
		System.gc();
		if (textBox == null)
            textBox =  new Widget(this, 100, 0, UiLayout.screenHeight - 66, UiLayout.screenWidth - 4, 66, 18, 0xffffff, 0xff00ff, "");
		else 
			textBox.setText("");
		imageAlign = pageTable[pageIndex][entryIndex][2];
		pageImage = Rocky.loadImage( Rocky.strings.lookupString(pageTable[pageIndex][entryIndex][1]) );
		imageX = 0;
		imageTargetX = pageImage.getWidth() + 3;
	}

	private void showHint() {
		//  clear the prompt txt widget, load the prompt txt
		if ( textBox != null )
			textBox.setText("");
		// The hint widget covers the screen inset by 2 pixels on each side and shows string 599.
		new Widget(this, 100, 2, 2, UiLayout.screenWidth - 4, UiLayout.screenHeight - 4, 4, 0xffffff, 0xff00ff, 
			Rocky.strings.lookupString(599));
	}
        
        /**
         * Clearing musicOn lets the next startMusic call play the sound again.
         */
        public static void stopMusic() {
                Rocky.stopSound();
                Rocky.musicOn = false;
        }

        /**
         * Starts the looping music only if it is not on already, so repeated calls do not restart
         * it.
         */
        public static boolean startMusic() {
                if ( Rocky.musicOn )
                        return true;
                Rocky.playSound(0, true);
                Rocky.musicOn = true;
                return true;
        }
        
        /**
         * Set together with shownTime when the canvas is shown again after the ending has begun.
         */
        public static boolean restartMusic = false;
        public static long shownTime = 0;

}
