import javax.microedition.lcdui.Graphics;

/**
 * One object of the play field. location is its top left corner in fixed-point; its size comes
 * from its row of typeData (0 width and 1 height in pixels).
 */
public abstract class GameObject {
   /**
    * Indexed by type. Column 0 is width and 1 is height in pixels; GameSprite also reads 2 as the
    * animation group and 7 and 8 as its fixed-point pivot.
    */
   public static int[][] typeData;

   public int type;
   public int[] location;
   private HitBox hitBox;

   public GameObject(int type) {
      this.type = type;
      this.location = Vector2.create();
      this.hitBox = new HitBox();
   }

   public final int getWidth() {
      // Pixels to fixed-point: a width of 16 gives 4096.
      return FixedMath.toFixed(typeData[this.type][0]);
   }

   public final int getHeight() {
      return FixedMath.toFixed(typeData[this.type][1]);
   }

   public final HitBox getHitBox() {
      return this.hitBox;
   }

   // Takes the drawing offsets of the type once the object is placed.
   public abstract void syncFrame();

   public boolean isTouchable() {
      return false;
   }

   // Returns true when the object leaves the play field.
   public abstract boolean update();

   public abstract void paint(Graphics g);

   // Back to the state it was laid out in, for a restart.
   public void reset() {
      this.resetOnLayout();
   }

   // Called once the object is placed: the hit box is its bounds.
   public void resetOnLayout() {
      // Bounds are copied from location at this moment, so moving the object afterwards leaves the
      // hit box where it was.
      this.hitBox.setBounds(this.location[0], this.location[1], this.getWidth(), this.getHeight());
   }
}
