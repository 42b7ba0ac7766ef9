/*
 * MIDlet entry point: the constructor stores a static instance for getInstance and starts the game
 * on a new MainCanvas, and startApp then shows it. showAlert overlays a six-second alarm, and
 * destroyApp saves options before it signals exit.
 */
package MiroNex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MiroNex extends MIDlet {

    /** main canvas */
    private MainCanvas canvas;
    private static MiroNex instance;

    /** Constructor */
    public MiroNex () {
        instance = this;
        canvas = new MainCanvas();
        canvas.startGame();
    }

    /** applicaion startup or restore */
    protected void startApp () {
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** 
     * Display warning alert 
     * @param alertText alert text
     */
    public final void showAlert (String alertText) {
        Alert warning = new Alert("Внимание", alertText, null, AlertType.ALARM);
        warning.setTimeout(6000);
        // Passing the canvas as the next screen brings it back once the alert times out.
        Display.getDisplay(this).setCurrent(warning, canvas);
    }

    protected void pauseApp () {
    }

    /** application exit */
    protected synchronized void destroyApp (boolean flag) {
        canvas.saveOptions();
        System.gc();
        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        notifyDestroyed();
    }

    public static MiroNex getInstance() {
        return instance;
    }
}
