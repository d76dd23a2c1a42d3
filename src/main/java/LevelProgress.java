/**
 * The level being played and the counts of its run.
 */
public final class LevelProgress {
   public static int worldIndex;
   /**
    * The row chosen per stage; ten stages, since level ids are stage * 10 + row.
    */
   public static int[] levelInWorld = new int[10];
   // tenths of a second of the run
   public static long runTime;
   // touches in the run
   public static int moves;
   // keys collected in the run
   public static int keys;
}
