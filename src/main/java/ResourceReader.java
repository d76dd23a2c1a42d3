/*
 * Reads the whole resource into memory in 512-byte chunks, decodes it as UTF-8 and splits it on
 * '\n'. Each line is trimmed, so a trailing '\r' of CRLF text is dropped. A bracketed line opens a
 * new Vector stored under its name, and non-empty lines are appended to the section last opened.
 * Lines before the first section are ignored. readLines hands a section out as a fresh array, and
 * close empties the table.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a UTF-8 text resource of sections: a line [name] opens section name, and each following
 * non-empty line is one entry of it.
 */
public final class ResourceReader {
   /**
    * Maps each section name to a Vector of its lines; a name seen twice keeps only the later
    * section, because put replaces the first.
    */
   public Hashtable entries;

   public ResourceReader(String path) throws Exception {
      InputStream in = this.getClass().getResourceAsStream(path);
      if(null == in) {
         throw new Exception(path + " not found");
      }

      byte[] buffer = new byte[512];
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      int count;
      while((count = in.read(buffer)) > 0) {
         data.write(buffer, 0, count);
      }

      in.close();
      String text = new String(data.toByteArray(), "UTF-8");
      this.entries = new Hashtable();
      Vector section = null;
      int start = 0;
      while(start < text.length()) {
         int end = text.indexOf('\n', start);
         if(end < 0) {
            end = text.length();
         }

         String line = text.substring(start, end).trim();
         // Skipping past the '\n' lets the last line, which has no newline, end the loop once
         // start passes the length.
         start = end + 1;
         if(line.startsWith("[") && line.endsWith("]")) {
            section = new Vector();
            this.entries.put(line.substring(1, line.length() - 1), section);
         } else if(0 < line.length() && null != section) {
            section.addElement(line);
         }
      }
   }

   public final String[] readLines(String name) {
      Vector section = (Vector)this.entries.get(name);
      if(null == section) {
         // An unknown section gives null, not an empty array, so callers must check.
         return null;
      }

      String[] lines = new String[section.size()];
      section.copyInto(lines);
      return lines;
   }

   public final void close() {
      this.entries.clear();
   }
}
