import javax.microedition.lcdui.Graphics;

/**
 * Shows one entry of a group of /GameAnimation.ani: an entry names a part, a drawing made of clip
 * frames, and how many ticks it holds (0 holds for ever).
 */
public final class Sprite {
   public static AnimationLoader cache;

   private int group;
   private int entry;
   private int ticks;
   private int offsetX;
   private int offsetY;

   public static final void loadCache() {
      cache = new AnimationLoader("/GameAnimation.ani");
   }

   public static final Sprite create(int group, int entry) {
      Sprite sprite = new Sprite();
      sprite.group = group;
      sprite.entry = entry;
      return sprite;
   }

   public final void setFrame(int entry, boolean restart) {
      // Setting the same entry every frame keeps counting, so the animation still advances.
      if(restart || entry != this.entry) {
         this.ticks = 0;
      }

      this.entry = entry;
   }

   public final void update() {
      int hold = cache.groupTicks[this.group][this.entry];
      // A hold of 0 never advances. A hold of 2 advances on every second update, and the last
      // entry wraps to 0.
      if(0 != hold && hold <= ++this.ticks) {
         this.ticks = 0;
         this.entry = (this.entry + 1) % cache.groupParts[this.group].length;
      }
   }

   public final void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   public final int getLeft() {
      return this.bound(0);
   }

   public final int getTop() {
      return this.bound(1);
   }

   public final int getRight() {
      return this.bound(2);
   }

   // 0 the least x, 1 the least y, 2 the greatest right edge of the shown part's records
   private int bound(int side) {
      int part = cache.groupParts[this.group][this.entry];
      int result = 0;

      // A part with no records gives 0 for every side.
      for(int i = 0; i < cache.frameX[part].length; ++i) {
         int[] rect = frame(cache, part, i);
         int value = 0 == side ? cache.frameX[part][i] : (1 == side ? cache.frameY[part][i] : cache.frameX[part][i] + rect[2]);
         // The first record seeds the result. Side 2 keeps the largest value, the others the
         // smallest.
         if(0 == i || (2 == side ? result < value : value < result)) {
            result = value;
         }
      }

      return result;
   }

   public final void draw(Graphics g, int x, int y) {
      drawPart(g, cache, cache.groupParts[this.group][this.entry], x + this.offsetX, y + this.offsetY, 0);
   }

   // The rectangle of record i of a part within its clip's image.
   private static int[] frame(AnimationLoader sheet, int part, int i) {
      AnimationClip clip = sheet.getAnimation(sheet.clipIndex[part][i]);
      // A clip without a frame table is one frame: its whole image.
      if(null == clip.frames) {
         return new int[]{0, 0, clip.image.getWidth(), clip.image.getHeight()};
      }

      return clip.frames[sheet.clipFrame[part][i]];
   }

   // Draws every record of a part; with mirror 1 the part is mirrored to the left of x.
   public static final void drawPart(Graphics g, AnimationLoader sheet, int part, int x, int y, int mirror) {
      for(int i = 0; i < sheet.frameX[part].length; ++i) {
         int[] rect = frame(sheet, part, i);
         int left = x + sheet.frameX[part][i];
         if(1 == mirror) {
            // Reflects the record about x. For example, x 100, frameX 4 and width 10 give left 86,
            // so it spans 86..96.
            left = x - sheet.frameX[part][i] - rect[2];
         }

         // Flag bit 0 XOR mirror: a record stored mirrored is drawn plain when the whole part is
         // mirrored.
         int transform = 0 == ((sheet.frameFlag[part][i] ^ mirror) & 1) ? javax.microedition.lcdui.game.Sprite.TRANS_NONE : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
         g.drawRegion(sheet.getAnimation(sheet.clipIndex[part][i]).image, rect[0], rect[1], rect[2], rect[3], transform, left, y + sheet.frameY[part][i], Graphics.TOP | Graphics.LEFT);
      }
   }
}
