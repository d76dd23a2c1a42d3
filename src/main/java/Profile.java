/**
 * One player: the name, the music style and, per level id (world * 10 + level), whether it is
 * done, the best time and the most stars and keys.
 */
public final class Profile {
   public String name = "";
   // music style 0..5
   public int mode;
   public int trackCursor;
   public boolean[] done = new boolean[100];
   public int[] bestTimes = new int[100];
   public int[] stars = new int[100];
   public int[] keys = new int[100];

   public final void recordScore(int levelId, int time) {
      int runStars = 1;
      // Stars by moves per key: at most one each gives 3, at most two gives 2, else 1. 5 keys in 8
      // moves gives 2.
      if(LevelProgress.moves <= LevelProgress.keys) {
         runStars = 3;
      } else if(LevelProgress.moves <= 2 * LevelProgress.keys) {
         runStars = 2;
      }

      // A first finish always sets the time; later ones only replace it with a lower time.
      if(!this.done[levelId] || time < this.bestTimes[levelId]) {
         this.bestTimes[levelId] = time;
      }

      this.done[levelId] = true;
      // Stars and keys each keep their best over all runs, which need not be the same run.
      this.stars[levelId] = Math.max(this.stars[levelId], runStars);
      this.keys[levelId] = Math.max(this.keys[levelId], LevelProgress.keys);
   }

   public final boolean isLevelDone(int levelId) {
      return this.done[levelId];
   }

   public final int getStars(int levelId) {
      return this.stars[levelId];
   }

   public final int getKeys(int levelId) {
      return this.keys[levelId];
   }

   // The medal: 0 for a level not done, else its stars.
   public final int getIconIndex(int levelId) {
      return this.done[levelId] ? this.stars[levelId] : 0;
   }

   // Percent of the levels of /levels.txt that are done.
   public final int getProgress() {
      int count = 0;

      for(int i = 0; i < World.levelIds.length; ++i) {
         if(this.done[World.levelIds[i]]) {
            ++count;
         }
      }

      // Rounds down: 7 of 30 levels gives 23.
      return count * 100 / World.levelIds.length;
   }

   public final boolean isItemUnlocked(int row) {
      int count = 0;

      // Counts done levels over all 100 ids, not only those in /levels.txt. Row n unlocks once n +
      // 1 levels are done.
      for(int i = 0; i < this.done.length; ++i) {
         if(this.done[i]) {
            ++count;
         }
      }

      return row < count;
   }
}
