import javax.microedition.lcdui.Graphics;

/**
 * The play area: the screen above the bottom bar.
 */
public final class Screen {
   public static final int BAR_HEIGHT = 20;

   /**
    * Clipping keeps everything drawn after this out of the 20-pixel bar at the bottom.
    */
   public static final void prepare(Graphics g) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight - BAR_HEIGHT);
   }
}
