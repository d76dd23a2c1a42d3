import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from one image strip: the glyphs side by side, each with its x and width. File
 * order: short height, the glyph characters (UTF), per glyph a short x and a byte width, then an
 * int length and that many bytes of PNG.
 */
public final class BitmapFont {
   private int height;
   private String chars;
   private short[] glyphX;
   private byte[] glyphWidth;
   private Image strip;

   /**
    * Fields are read in exactly the file order given above, so one wrong glyph count shifts every
    * later field.
    */
   public final void load(String path) throws Exception {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
      this.height = stream.readShort();
      this.chars = stream.readUTF();
      this.glyphX = new short[this.chars.length()];
      this.glyphWidth = new byte[this.chars.length()];

      for(int i = 0; i < this.chars.length(); ++i) {
         this.glyphX[i] = stream.readShort();
         this.glyphWidth[i] = stream.readByte();
      }

      byte[] data = new byte[stream.readInt()];
      stream.readFully(data);
      this.strip = Image.createImage(data, 0, data.length);
      stream.close();
   }

   public final int getHeight() {
      return this.height;
   }

   // Characters the font lacks are skipped and take no room.
   public final int measure(String text) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         // If a character appears twice in the glyph set, its first glyph is used.
         int glyph = this.chars.indexOf(text.charAt(i));
         if(0 <= glyph) {
            width += this.glyphWidth[glyph];
         }
      }

      return width;
   }

   public final void draw(Graphics g, String text, int x, int y, int anchor) {
      // HCENTER is tested before RIGHT. The halving rounds down, so a width of 7 shifts x by 3.
      if(0 != (anchor & Graphics.HCENTER)) {
         x -= this.measure(text) / 2;
      } else if(0 != (anchor & Graphics.RIGHT)) {
         x -= this.measure(text);
      }

      // Any vertical anchor other than VCENTER or BOTTOM, BASELINE included, draws from the top.
      if(0 != (anchor & Graphics.VCENTER)) {
         y -= this.height / 2;
      } else if(0 != (anchor & Graphics.BOTTOM)) {
         y -= this.height;
      }

      for(int i = 0; i < text.length(); ++i) {
         int glyph = this.chars.indexOf(text.charAt(i));
         if(0 <= glyph) {
            g.drawRegion(this.strip, this.glyphX[glyph], 0, this.glyphWidth[glyph], this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.glyphWidth[glyph];
         }
      }
   }

   // Breaks text into lines no wider than width at spaces; a '|' always starts a new line. A word
   // wider than width stands alone on its line.
   public final String[] wrap(String text, int width) {
      Vector lines = new Vector();
      int start = 0;

      // Uses <= so that empty text, or text ending in '|', still yields a last empty line; "a|"
      // gives "a" and "".
      while(start <= text.length()) {
         int end = text.indexOf('|', start);
         if(end < 0) {
            end = text.length();
         }

         String line = "";
         int wordStart = start;
         while(wordStart < end) {
            int wordEnd = text.indexOf(' ', wordStart);
            // A space beyond the next '|' belongs to the next line, so the word ends at the '|'.
            if(wordEnd < 0 || end < wordEnd) {
               wordEnd = end;
            }

            String word = text.substring(wordStart, wordEnd);
            // The width is checked only when the line already holds a word, so a lone word is
            // never split.
            if(0 < line.length() && width < this.measure(line + " " + word)) {
               lines.addElement(line);
               line = word;
            } else {
               line = 0 < line.length() ? line + " " + word : word;
            }

            // Skips the space or '|' that ended the word. Two spaces in a row give an empty word,
            // which keeps the extra space.
            wordStart = wordEnd + 1;
         }

         lines.addElement(line);
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   // Puts value in place of every token in text.
   public static final String replace(String value, String token, String text) {
      StringBuffer result = new StringBuffer();
      int start = 0;
      int found;

      while((found = text.indexOf(token, start)) != -1) {
         result.append(text.substring(start, found)).append(value);
         start = found + token.length();
      }

      return result.append(text.substring(start)).toString();
   }
}
