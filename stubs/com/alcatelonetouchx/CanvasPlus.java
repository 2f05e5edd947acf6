/*
 * Stand-in for the handset maker's Canvas extension, which no registry serves: a plain MIDP Canvas
 * with only the call this game makes, handing fonts on to MIDP's Font.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}
