/*
 * A sprite that stays still until onHit starts it; each update then slides its hit box sideways in
 * the facing direction while the box is on screen, calling onHit on every overlapping object of
 * type 3. Collision sizes, the strip offset, the speed and the effect animation are statics shared
 * by all instances and set once in the static block. paint draws the effect and advances the
 * sprite's own non-looping animation only while it is moving.
 */
import javax.microedition.lcdui.Graphics;

public final class PatrolSprite extends GameSprite {
   /**
    * Held in fixed point, converted with FixedMath.toFixed in the static block.
    */
   public static int hitWidth;
   public static int hitHeight;
   public static int[] stripOffset;
   public static int speed;
   public boolean moving;
   public int[] position;
   public int scrollX;
   public static Animator effect;

   public PatrolSprite(int id) {
      super(id);
      this.position = Vector2.create();
      // Starts the pivot at the sprite's centre; syncFrame later replaces it with per-type values.
      Vector2.set(this.pivot, this.getWidth() >> 1, this.getHeight() >> 1);
      this.resetPosition();
      this.setAnimation(89);
      this.animator.looping = false;
   }

   public final void syncFrame() {
      Vector2.set(this.pivot, GameObject.typeData[this.type][7], GameObject.typeData[this.type][8]);
      // stripOffset is static, so this changes the offset for every instance.
      Vector2.set(stripOffset, GameObject.typeData[this.type][9], GameObject.typeData[this.type][10]);
   }

   public final boolean isBlocking() {
      return false;
   }

   public final boolean isTouchable() {
      return true;
   }

   public final void onHit() {
      this.moving = true;
   }

   /**
    * Always returns false.
    */
   public final boolean update() {
      if(this.moving) {
         this.moveStep();
      }

      return false;
   }

   public final void moveStep() {
      int step = this.flipped ? -speed : speed;
      int x = this.location[0] + this.position[0] + this.scrollX;
      int y = this.location[1] + this.position[1];
      // Scrolling stops once the box lies wholly left of 0 or right of viewWidth, so the sprite
      // halts after leaving the view.
      if(x + hitWidth >= 0 && x <= World.viewWidth) {
         this.scrollX += step;
      }

      x = this.location[0] + this.position[0] + this.scrollX;

      // Every object is checked on each step, so a target that stays overlapped gets onHit again
      // on every frame.
      for(int idx = 0; idx < World.objectCount; ++idx) {
         GameObject obj = World.objects[idx];
         if(obj.type == 3 && Collision.intersects(x, y, hitWidth, hitHeight, obj.location[0], obj.location[1], obj.getWidth(), obj.getHeight())) {
            ((HitTarget)obj).onHit();
         }
      }

      this.getHitBox().setBounds(x, y, hitWidth, hitHeight);
   }

   public final void resetPosition() {
      if(!this.flipped) {
         Vector2.set(this.position, stripOffset[0], this.position[1]);
      } else {
         // When flipped, the offset is measured from the right edge, so the box sits mirrored.
         Vector2.set(this.position, this.getWidth() - stripOffset[0] - hitWidth, this.position[1]);
      }

   }

   public final void paint(Graphics graphics) {
      Screen.prepare(graphics);
      // Mirror flag is 1 when not flipped; the shifts below are applied only in that case.
      int mirror = this.flipped?0:1;
      int effectShift = mirror == 0?0:hitWidth;
      int x = this.location[0] + this.position[0] + this.scrollX;
      int y = this.location[1] + this.position[1];
      if(this.moving) {
         effect.draw(graphics, FixedMath.toPixels(x + effectShift), FixedMath.toPixels(y), mirror);
      }

      int mirrorShift = mirror == 0?0:this.getMirrorWidth();
      this.animator.draw(graphics, FixedMath.toPixels(this.location[0] + this.getDrawOffsetX() + mirrorShift), FixedMath.toPixels(this.location[1] + this.getDrawOffsetY()), mirror);
      if(this.moving) {
         this.animator.advance();
      }

   }

   public final void reset() {
      super.reset();
      this.moving = false;
      // Clears the scroll so the next hit starts again from the original position.
      this.scrollX = 0;
   }

   public final void resetOnLayout() {
      super.resetOnLayout();
      this.resetPosition();
   }

   static {
      hitWidth = FixedMath.toFixed(8);
      hitHeight = FixedMath.toFixed(4);
      stripOffset = Vector2.toFixed(Vector2.of(2, 0));
      speed = World.perFrame(60);
      effect = new Animator(Assets.effectSheet, 45);
   }
}
