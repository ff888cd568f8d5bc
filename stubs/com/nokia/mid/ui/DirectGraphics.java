/*
 * Stand-in for the phone's Nokia UI library (com.nokia.mid.ui), which no registry serves:
 * only the mirrored image drawing that the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares one flag only, unlike Nokia's full interface.
 */
public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
