/*
 * Holds SLOTS Profile objects, made once at class load and reused; count tracks how many are in
 * use and selected which one current returns. load and save use the same layout: count, selected,
 * then per used profile its name, mode, track cursor and, for each of its 100 levels, done, time,
 * stars and keys.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The players' profiles, kept in a fixed number of slots, and the current one.
 */
public final class ProfileStore {
   public static final int SLOTS = 4;

   private static Profile[] profiles = new Profile[SLOTS];
   private static int count;
   private static int selected;

   static {
      for(int i = 0; i < SLOTS; ++i) {
         profiles[i] = new Profile();
      }
   }

   public static final int count() {
      return count;
   }

   public static final Profile current() {
      return profiles[selected];
   }

   public static final Profile get(int index) {
      return profiles[index];
   }

   public static final void add(String name) {
      // The caller must leave a free slot; GameWorld's profile list offers the new row only below
      // SLOTS.
      profiles[count++].name = name;
   }

   public static final void select(int index) {
      selected = index;
   }

   public static final void load(DataInputStream in) throws Exception {
      count = in.readInt();
      selected = in.readInt();

      // Slots past the count read keep their old contents.
      for(int i = 0; i < count; ++i) {
         Profile profile = profiles[i];
         profile.name = in.readUTF();
         profile.mode = in.readInt();
         profile.trackCursor = in.readInt();

         for(int level = 0; level < profile.done.length; ++level) {
            profile.done[level] = in.readBoolean();
            profile.bestTimes[level] = in.readInt();
            profile.stars[level] = in.readByte();
            profile.keys[level] = in.readByte();
         }
      }

   }

   public static final void save(DataOutputStream out) throws Exception {
      out.writeInt(count);
      out.writeInt(selected);

      for(int i = 0; i < count; ++i) {
         Profile profile = profiles[i];
         out.writeUTF(profile.name);
         out.writeInt(profile.mode);
         out.writeInt(profile.trackCursor);

         for(int level = 0; level < profile.done.length; ++level) {
            out.writeBoolean(profile.done[level]);
            out.writeInt(profile.bestTimes[level]);
            // One byte each, so stars and keys above 127 read back negative.
            out.writeByte(profile.stars[level]);
            out.writeByte(profile.keys[level]);
         }
      }

   }
}
