import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one MainCanvas, whose thread runs the game.
 */
public final class GameMidlet extends MIDlet {
   private MainCanvas canvas;

   protected final void startApp() {
      Display display = Display.getDisplay(this);
      // startApp runs again after a pause, so the canvas and its game thread are made only once.
      if(null == this.canvas) {
         this.canvas = new MainCanvas(this, display);
      }

      display.setCurrent(this.canvas);
   }

   protected final void pauseApp() {
      // the canvas's hideNotify stops the music and saves
   }

   protected final void destroyApp(boolean unconditional) {
      if(null != this.canvas) {
         // Ends the canvas's thread loop; nothing is saved here.
         this.canvas.running = false;
      }

   }
}
