/**
 * Two-component vectors kept in int[2].
 */
public final class Vector2 {
   public static final int[] create() {
      return new int[2];
   }

   public static final void set(int[] v, int x, int y) {
      v[0] = x;
      v[1] = y;
   }

   /**
    * A new array, where set writes into an existing one.
    */
   public static final int[] of(int x, int y) {
      return new int[]{x, y};
   }

   // Turns a vector of pixels into fixed-point, in place.
   public static final int[] toFixed(int[] v) {
      set(v, FixedMath.toFixed(v[0]), FixedMath.toFixed(v[1]));
      // The same array, so the call can be chained.
      return v;
   }
}
