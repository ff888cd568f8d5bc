/*
 * Full-screen canvas that turns key events into Widget.dispatchEvent calls, paints either a
 * progress bar or all widgets, and drives a small shared queue of timed widget callbacks. A
 * java.util.Timer thread calls tickTasks, which calls scrollBy on each queued widget whose
 * interval has passed. The same thread repaints when the static needsRepaint flag is set.
 * hideNotify and showNotify set and clear the static frozen flag, so queued tasks pause while the
 * canvas is hidden, and forward the change to widgets as events 274 and 275. The progress fields
 * decide whether paint shows the bar or the widgets.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
    public Rocky	game;

    public static boolean needsRepaint = false;

    public GameCanvas(Rocky m) {
        super();
        game = m;

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
                @Override
                public final void run() {
                    try {
                        // Each run sleeps 100 ms before ticking, and runs share the single timer
                        // thread, so the real pace is at least 100 ms even though the period is 40
                        // ms.
                        Thread.sleep(100);
                        GameCanvas.tickTasks();
                        if (needsRepaint) {
                            repaint();
                        }
                    } catch (Exception e) {
                        // Any exception, including an interrupted sleep, only ends this run;
                        // because it is caught here, the timer keeps scheduling later runs.
                        return;
                    }
                }
            };
        timer.schedule(timerTask, 40, 40);
    }

    private Timer                   timer;

    /**
     * Sets the frozen flag once.
     */
    private final static void freezeTimer() {
        if (!frozen) {
            frozen = true;
        }
    }

    public final static void unfreeze() {
        if (frozen) {
            frozen = false;
        }
    }

    @Override
    public final void hideNotify() {
        freezeTimer();
        Widget.dispatchEvent(null, 274, 0, 0);
    }

    @Override
    public final void showNotify() {
        // Widgets hear about the show before queued tasks are allowed to run again.
        Widget.dispatchEvent(null, 275, 0, 0);
        unfreeze();
    }

    private static boolean frozen = false;

    /**
     * Any value above 0 makes paint draw only the progress bar; 0 hands painting back to the
     * widgets.
     */
    public int      progress = 0;
    private int     progressMax = 1;
    private int     savedProgress = 0;
    private boolean suspended = false;
    private boolean finished = false;

    private static int queueSize = 0;
    private static int queueIntervals[] = new int[8];
    private static long queueTimes[] = new long[8];
    private static Widget queueTargets[] = new Widget[8];

    /**
     * Stores progress and zeroes it so the widgets paint again until resume restores the saved
     * value. resume does nothing unless suspend ran first.
     */
    public final void suspend() {
        suspended = true;
        savedProgress = progress;
        progress = 0;
    }

    public final void resume() {
        if (suspended) {
            suspended = false;
            progress = savedProgress;
        }
    }

    /**
     * After finish, tick stops counting until startProgress is called again.
     */
    public final void finish() {
        finished = true;
        progress = 0;
    }

    /**
     * max must be non-zero, since drawProgressBar divides by it. progress starts at 1 so paint
     * switches to the bar at once.
     */
    public final void startProgress(int max) {
        finished = suspended = false;
        progress = 1;
        progressMax = max;
    }

    public final void tick() {
        if (finished || suspended) {
            return;
        }
        progress++;
        repaint(0, 0, getWidth(), getHeight());
        // serviceRepaints makes the repaint complete before tick returns.
        serviceRepaints();
    }

    private void drawProgressBar(Graphics gr) {
        if (finished || suspended) {
            return;
        }
        // The bar occupies the 10 pixels just above UiLayout.listHeight.
        final int height = UiLayout.listHeight;
        gr.setColor(0x0);
        gr.setClip(5, height - 10, getWidth() - 10, 10);
        gr.fillRect(5, height - 10, getWidth() - 10, 10);
        gr.setColor(0x00FFFFFF);
        gr.fillRect(7, height - 8, getWidth() - 14, 6);
        // Fill is the inner width scaled by progress over progressMax, clamped to the inner width.
        // On a 128-pixel canvas the inner width is 114, so progress 3 of 6 fills 57 pixels and
        // progress 9 of 6 is held at 114.
        int spinnerFill = ((getWidth() - 14) * progress) / progressMax;
        if (spinnerFill > (getWidth() - 14)) {
            spinnerFill = (getWidth() - 14);
        }
        gr.setColor(0x00FF0000);
        gr.fillRect(7, height - 8, spinnerFill, 6);
    }

    @Override
    public final void paint(Graphics gr) {
        if (progress > 0) {
            drawProgressBar(gr);
            return;
        }

        Widget.paintAll(gr);
    }
	
    @Override
    public final void keyPressed(int keyCode) {
        // Key code -10 is dropped in all three key handlers.
        if (keyCode == -10) {
            return;
        }

        // 513: key pressed
        if (keyCode == -5) {
            // Event 513 carries the action first and the raw key code second; -5 is sent as FIRE.
            Widget.dispatchEvent(null, 513, Canvas.FIRE, keyCode);
            return;
        } else if (keyCode == -6) {
            Widget.dispatchEvent(null, 518, 0, 0);
            return;
        } else if (keyCode == -7) {
            Widget.dispatchEvent(null, 517, 0, 0);
            return;
        } else if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) 
                   || keyCode == Canvas.KEY_STAR
                   || keyCode == Canvas.KEY_POUND) {
            Widget.dispatchEvent(null, 513, keyCode, keyCode);
            return;
        } else {
            // Keys with no game action fall back to their raw code as the action, so widgets still
            // see them.
            int action = getGameAction(keyCode);
            if (0 == action) {
                action = keyCode;
            }
            Widget.dispatchEvent(null, 513, action, keyCode);
        }

    }

    @Override
    public final void keyReleased(int keyCode) {
        if (keyCode == -10) {
            return;
        }

        // 514: key released
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) 
            || keyCode == Canvas.KEY_STAR
            || keyCode == Canvas.KEY_POUND) {
            Widget.dispatchEvent(null, 514, keyCode, keyCode);
            return;
        } else {
            int action = getGameAction(keyCode);
            if (0 == action) {
                action = keyCode;
            }
            Widget.dispatchEvent(null, 514, action, keyCode);
        }

    }

    @Override
    public final void keyRepeated(int keyCode) {
        if (keyCode == -10) {
            return;
        }

        // 515: key repeated
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) 
            || keyCode == Canvas.KEY_STAR
            || keyCode == Canvas.KEY_POUND) {
            Widget.dispatchEvent(null, 515, keyCode, keyCode);
            return;
        } else {
            int action = getGameAction(keyCode);
            if (0 == action) {
                action = keyCode;
            }
            Widget.dispatchEvent(null, 515, action, keyCode);
        }

    }

    public final void pauseGame() {
        game.quit();
    }

    //////////////////////////////////////////////////
    ///// TIMED TASKS
    //////////////////////////////////////////////////

    public static void addTimedTask(Widget h, int interval) {
        // The queue holds at most 8 tasks, and further adds are dropped without notice. The clock
        // starts now, so the first callback comes once more than interval ms have passed.
        if (queueSize >= 8) {
            return;
        }
        queueTimes[queueSize] = System.currentTimeMillis();
        queueIntervals[queueSize] = interval;
        queueTargets[queueSize] = h;
        ++queueSize;
    }


    /**
     * Each due target gets scrollBy with the elapsed milliseconds and its interval, then its clock
     * resets to now. A task fires only when elapsed strictly exceeds its interval, and the elapsed
     * value is passed so targets can scale by the real delay.
     */
    private static void runTasks() {
        // Nothing runs while the canvas is hidden and the timer frozen.
        if (0 == queueSize || frozen) {
            return;
        }
        long now, timeDiff;
        now = System.currentTimeMillis();
        for (int i = 0; i < queueSize; ++i) {
            if ((timeDiff = now - queueTimes[i]) > queueIntervals[i]) {
                queueTargets[i].scrollBy((int) timeDiff, queueIntervals[i]);
                queueTimes[i] = now;
            }
        }
    }

    /**
     * Removes every entry for h by shifting later entries down one slot. i is stepped back so the
     * entry moved into slot i is checked too.
     */
    public static void removeTask(Widget h) {
        for (int i = 0; i < queueSize; ++i) {
            if (queueTargets[i] == h) {
                final int endIndx = (queueSize - (i+1));
                if (endIndx > 0) {
                    System.arraycopy(queueIntervals, i + 1, queueIntervals, i, endIndx);
                    System.arraycopy(queueTimes, i + 1, queueTimes, i, endIndx);
                    System.arraycopy(queueTargets, i + 1, queueTargets, i, endIndx);
                }
                --i;
                --queueSize;
            }
        }
                                                  
    }

    public final static void tickTasks() {
        runTasks();
    }

}
