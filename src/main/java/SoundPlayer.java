import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music tracks through MMAPI, one at a time; "/name" + ".mid" is a track's resource.
 */
public final class SoundPlayer {
   private String[] files;
   private Player player;

   public final void load(String[] files) {
      this.files = files;
   }

   public final void play(int track) {
      // Closing the previous player first keeps at most one track open.
      this.stop();

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.files[track] + ".mid"), "audio/midi");
         this.player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void stop() {
      if(null != this.player) {
         this.player.close();
         this.player = null;
      }

   }

   // The player's state; Player.STARTED while a track plays.
   public final int getState() {
      return null == this.player ? Player.CLOSED : this.player.getState();
   }
}
