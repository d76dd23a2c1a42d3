import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * The play field of one level. /levels.txt holds [types], one row of numbers per type (0 width,
 * 1 height, 2 animation group, 3 class: 0 GameSprite, 1 PatrolSprite, 7-8 pivot, 9-10 strip
 * offset, both fixed-point), and per level a section [level<id>] of lines type,x,y,flipped.
 */
public final class World {
   public static GameObject[] objects;
   public static int objectCount;
   public static int viewWidth;
   // the ids of every level of /levels.txt, ascending
   public static int[] levelIds;

   private static ResourceReader levels;
   private static GameObject[] layout;
   private static int frames;

   // A fixed-point amount per 50 ms frame for the given amount of pixels per second.
   public static final int perFrame(int perSecond) {
      // Converts before dividing by the 20 frames of a second.
      return FixedMath.toFixed(perSecond) / 20;
   }

   public static final void loadData() throws Exception {
      levels = new ResourceReader("/levels.txt");
      String[] rows = levels.readLines("types");
      // A type id is its row's position in [types].
      GameObject.typeData = new int[rows.length][];

      for(int i = 0; i < rows.length; ++i) {
         GameObject.typeData[i] = numbers(rows[i]);
      }

      // every section but [types] is a level
      levelIds = new int[levels.entries.size() - 1];
      int count = 0;

      for(Enumeration names = levels.entries.keys(); names.hasMoreElements(); ) {
         String name = (String)names.nextElement();
         if(!"types".equals(name)) {
            // Drops "level". Any other section name that isn't level<number> makes parseInt throw.
            int id = Integer.parseInt(name.substring(5));
            int at = count++;
            // Insertion sort, because Hashtable enumerates keys in no set order.
            for(; 0 < at && id < levelIds[at - 1]; --at) {
               levelIds[at] = levelIds[at - 1];
            }

            levelIds[at] = id;
         }
      }
   }

   private static int[] numbers(String line) {
      // Always 11 slots: missing numbers stay 0, and a twelfth throws. Because the loop runs while
      // start <= length, the field after the last comma is read, and an empty field makes parseInt
      // throw.
      int[] values = new int[11];
      int start = 0;

      for(int i = 0; start <= line.length(); ++i) {
         int end = line.indexOf(',', start);
         if(end < 0) {
            end = line.length();
         }

         values[i] = Integer.parseInt(line.substring(start, end).trim());
         start = end + 1;
      }

      return values;
   }

   // Places the objects of level id, each synced to its type and laid out.
   public static final void load(int id) {
      // readLines gives null for an id without a section, so id should come from levelIds.
      String[] lines = levels.readLines("level" + id);
      layout = new GameObject[lines.length];

      for(int i = 0; i < lines.length; ++i) {
         int[] values = numbers(lines[i]);
         // Class 1 makes a PatrolSprite. Every other class makes a GameSprite.
         GameSprite sprite = 1 == GameObject.typeData[values[0]][3] ? new PatrolSprite(values[0]) : new GameSprite(values[0]);
         Vector2.set(sprite.location, FixedMath.toFixed(values[1]), FixedMath.toFixed(values[2]));
         sprite.flipped = 0 != values[3];
         sprite.syncFrame();
         sprite.resetOnLayout();
         layout[i] = sprite;
      }

      viewWidth = FixedMath.toFixed(MainCanvas.screenWidth);
      reset();
   }

   // Every object back as laid out, and the run's counts back to 0.
   public static final void reset() {
      // A fresh array lets update remove entries without touching layout. The same instances are
      // reused and reset, so references kept across a restart stay valid.
      objects = new GameObject[layout.length];
      objectCount = layout.length;

      for(int i = 0; i < layout.length; ++i) {
         objects[i] = layout[i];
         objects[i].reset();
      }

      frames = 0;
      LevelProgress.runTime = 0L;
      LevelProgress.moves = 0;
      LevelProgress.keys = 0;
   }

   // One frame: every object updates; one whose update returns true is removed, and a removed
   // type 3 is a key collected.
   public static final void update() {
      // Two 50 ms frames are 100 ms, so runTime counts tenths of a second.
      LevelProgress.runTime = ++frames / 2;

      for(int i = 0; i < objectCount; ) {
         if(objects[i].update()) {
            if(3 == objects[i].type) {
               ++LevelProgress.keys;
            }

            // Shifts the rest down over the removed object, keeping order. i stays put, so the
            // object moved into slot i still updates this frame.
            System.arraycopy(objects, i + 1, objects, i, --objectCount - i);
         } else {
            ++i;
         }
      }
   }

   public static final int keysLeft() {
      int count = 0;

      for(int i = 0; i < objectCount; ++i) {
         if(3 == objects[i].type) {
            ++count;
         }
      }

      return count;
   }

   public static final void paint(Graphics g) {
      Screen.prepare(g);
      // The fill covers the whole screen, but the clip from prepare limits it to the play area.
      g.setColor(1268568);
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

      for(int i = 0; i < objectCount; ++i) {
         objects[i].paint(g);
      }
   }
}
