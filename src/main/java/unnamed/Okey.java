/*
 * MIDlet entry point. startApp builds the canvas only on the first call, then on every call shows
 * it and starts its thread. destroyApp stops that thread, and quit runs destroyApp before
 * notifyDestroyed.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import logic.OkeyCanvas;

public class Okey extends MIDlet {
    private OkeyCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new OkeyCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        OkeyCanvas.stopThread();
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
