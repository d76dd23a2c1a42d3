/**
 * The rectangle an object can be touched in, in fixed-point.
 */
public final class HitBox {
   public int x;
   public int y;
   public int width;
   public int height;

   /**
    * All four values are fixed-point, 256 per pixel.
    */
   public final void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
