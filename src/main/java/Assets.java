/**
 * The loaded animation sheet the play field draws from, the same one the menus use.
 */
public final class Assets {
   public static AnimationLoader effectSheet;

   static {
      // Shares the menus' sheet and loads it only if no one has yet.
      if(null == Sprite.cache) {
         Sprite.loadCache();
      }

      effectSheet = Sprite.cache;
   }
}
