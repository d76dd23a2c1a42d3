import javax.microedition.lcdui.Graphics;

/**
 * The modal dialog of canvas state 2: a list over the screen. It closes with the chosen row on
 * action, with -1 on the right soft key, and with 4 when the system hides the game; the code stays
 * for its opener.
 */
public final class PopupScreen {
   public boolean active;
   public int code;

   private MainCanvas canvas;

   public PopupScreen(MainCanvas canvas) {
      this.canvas = canvas;
   }

   public final void open(int[] textIds, int type) {
      // The list starts on row 0 each time it opens.
      this.canvas.gameWorld.screen.showListMenu(textIds, 0, type);
      this.active = true;
      // Canvas state 2 hands updates and drawing to the popup until close returns to state 1.
      this.canvas.setState(2);
   }

   public final void update() {
      int selected = this.canvas.gameWorld.screen.updateAndGetSelection();
      if(this.canvas.consumeAction()) {
         this.close(selected);
      } else if(this.canvas.consumeRightSoft()) {
         this.close(-1);
      }

   }

   public final void render(Graphics g) {
      GameScreen screen = this.canvas.gameWorld.screen;
      // The frame covers the whole screen height before the list is drawn on it.
      screen.drawFrame(g, 0, MainCanvas.screenHeight);
      screen.drawList(g);
      screen.drawBottomBar(g);
   }

   public final void close(int code) {
      this.active = false;
      this.code = code;
      this.canvas.setState(1);
   }
}
