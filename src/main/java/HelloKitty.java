/*
 * Builds one PuzzleCanvas on the first start and makes it current; every later start, pause and
 * destroy only starts or stops that canvas's game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HelloKitty extends MIDlet {
    private PuzzleCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new PuzzleCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.startGame();
    }

    public void pauseApp() {
        canvas.stopGame();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopGame();
    }
}
