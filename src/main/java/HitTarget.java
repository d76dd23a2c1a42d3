/**
 * Something that reacts to being touched.
 */
public interface HitTarget {
   /**
    * Called when the player fires on the chosen object; each call counts as one move.
    */
   void onHit();
}
