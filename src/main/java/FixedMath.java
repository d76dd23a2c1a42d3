/**
 * Fixed-point numbers with 8 fraction bits; every world coordinate is one.
 */
public final class FixedMath {
   public static final int toFixed(int pixels) {
      return pixels << 8;
   }

   public static final int toPixels(int value) {
      // The arithmetic shift rounds toward minus infinity: -1 gives -1, and 384 (1.5 pixels) gives
      // 1.
      return value >> 8;
   }
}
