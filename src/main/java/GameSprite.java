import javax.microedition.lcdui.Graphics;

/**
 * An object drawn with an animation; a plain one is a key, collected when it is hit. The art faces
 * left, so a sprite that is not flipped is drawn mirrored.
 */
public class GameSprite extends GameObject implements HitTarget {
   // where in the object the animation's origin sits
   public int[] pivot;
   public boolean flipped;
   public Animator animator;
   public boolean collected;

   public GameSprite(int type) {
      super(type);
      this.pivot = Vector2.create();
      this.setAnimation(GameObject.typeData[type][2]);
   }

   public final void setAnimation(int group) {
      this.animator = new Animator(Assets.effectSheet, group);
   }

   public final int getMirrorWidth() {
      // The x shift a mirrored drawing needs: the width less twice the pivot, all in fixed-point.
      // A width of 20 with a pivot of 4 gives 12.
      return this.getWidth() - (this.pivot[0] << 1);
   }

   public final int getDrawOffsetX() {
      return this.pivot[0];
   }

   public final int getDrawOffsetY() {
      return this.pivot[1];
   }

   public void syncFrame() {
      Vector2.set(this.pivot, GameObject.typeData[this.type][7], GameObject.typeData[this.type][8]);
   }

   public void onHit() {
      this.collected = true;
   }

   public boolean update() {
      return this.collected;
   }

   public void paint(Graphics graphics) {
      Screen.prepare(graphics);
      // Mirror 1 unless flipped, because the art faces left. Only a mirrored drawing adds the
      // mirror width to x.
      int mirror = this.flipped ? 0 : 1;
      int mirrorShift = mirror == 0 ? 0 : this.getMirrorWidth();
      // The sums stay in fixed-point and are converted once, so pixel fractions add up before
      // rounding down.
      this.animator.draw(graphics, FixedMath.toPixels(this.location[0] + this.getDrawOffsetX() + mirrorShift), FixedMath.toPixels(this.location[1] + this.getDrawOffsetY()), mirror);
   }

   public void reset() {
      // super.reset rebuilds the hit box, and clearing collected stops update from reporting the
      // key as gone.
      super.reset();
      this.collected = false;
      this.animator.reset();
   }
}
