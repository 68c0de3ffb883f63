/*
 * Declares what an overlay offers: per-frame painting with keys, timed messages, visibility and
 * reset control, a player id and sending bytes to a target.
 */
package bluetooth;

import javax.microedition.lcdui.Graphics;

public interface Overlay {

    public void paint(Graphics g, int keySet) ;


    public byte getPlayerId() ;


    public void showMessage(String message, int duration, int delay, int y, boolean dismissable, int anchor) ;


    public boolean isActive() ;


    public void hide() ;


    public boolean isVisible();


    public void reset() ;


    public void sendData(byte target, byte[] data) ;


    public int gameKeys(int keys) ;

}
