// Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui), which no registry serves:
// a full-screen MIDP 2.0 Canvas. Soft keys arrive in keyPressed as their raw codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
