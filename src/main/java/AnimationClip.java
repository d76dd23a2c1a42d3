import javax.microedition.lcdui.Image;

/**
 * One clip of /GameAnimation.ani: where its image bytes sit, the image once decoded, and its frame
 * rectangles (x, y, width, height), or null when the whole image is the one frame.
 */
public final class AnimationClip {
   public Image image;
   public int frameCount;
   public int[][] frames;
   public int dataOffset;
   public int dataLength;

   /**
    * Only records where the clip's bytes lie in /GameAnimation.ani; image and frames are set
    * elsewhere.
    */
   public final void setDataRange(int offset, int length) {
      this.dataOffset = offset;
      this.dataLength = length;
   }
}
