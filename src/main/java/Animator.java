/*
 * Steps through one group of an animation sheet: advance counts ticks against the shown part's
 * hold, reset rewinds, and draw passes that part to Sprite.drawPart.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one group of an animation sheet on the play field, one tick each advance.
 */
public final class Animator {
   public boolean looping;

   private AnimationLoader sheet;
   private int group;
   private int entry;
   private int ticks;

   public Animator(AnimationLoader sheet, int group) {
      this.sheet = sheet;
      this.group = group;
      this.looping = true;
   }

   public final void advance() {
      int hold = this.sheet.groupTicks[this.group][this.entry];
      // A hold of 0 freezes the part; a hold of 3 moves on at the third advance. Without looping,
      // the last part stays.
      if(0 != hold && hold <= ++this.ticks) {
         this.ticks = 0;
         if(this.entry + 1 < this.sheet.groupParts[this.group].length) {
            ++this.entry;
         } else if(this.looping) {
            this.entry = 0;
         }
      }
   }

   public final void reset() {
      this.entry = 0;
      this.ticks = 0;
   }

   public final void draw(Graphics g, int x, int y, int mirror) {
      Sprite.drawPart(g, this.sheet, this.sheet.groupParts[this.group][this.entry], x, y, mirror);
   }
}
