/*
 * Reads an animation resource in one pass. The pass covers a header with three counts, per-part
 * frame tables, per-group part and tick lists, and one record per animation holding an embedded
 * image plus optional frame rectangles. load builds the tables and AnimationClip objects but
 * leaves each image null, recording only where its bytes lie. getAnimation later reopens the
 * resource, skips to that offset and decodes the image on first use, and releaseImages drops
 * images so they are decoded again on demand. Every read goes through the helper methods, so
 * bytesRead always equals the bytes consumed since openResource reset it, which makes recorded
 * offsets absolute.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AnimationLoader {

      /**
       * Counts read from the header; they size the part, group and animation arrays.
       */
      private short partCount;
      private short groupCount;
      private short animCount;
      /**
       * Per-part arrays indexed [part][entry], all of one length for a given part; each entry
       * comes from an 8-byte record read as short, byte, byte, short, short into frameX,
       * clipIndex, frameFlag, frameY, clipFrame.
       */
      public short[][] frameX;
      public byte[][] clipIndex;
      public short[][] frameY;
      public short[][] clipFrame;
      public short[][] frameFlag;
      /**
       * Per-group lists of equal length, filled from pairs of shorts.
       */
      public  short[][] groupParts;
      public  short[][] groupTicks;
      private AnimationClip[] animations;
   /**
    * Bytes consumed since the stream was opened, so at any moment it is the file offset of the
    * next byte.
    */
   private int bytesRead = 0;

   public AnimationLoader(String path) {
      this.load(path);
   }

   /**
    * Returns the clip, decoding its image only on the first call. If reading or decoding fails,
    * the error is printed, the image stays null and the clip is still returned, so a later call
    * tries again.
    */
   public final AnimationClip getAnimation(int index) {
      if(null == this.animations[index].image) {
         DataInputStream stream = null;
         try {
            stream = this.openResource("/GameAnimation.ani");
            byte[] bytes = new byte[this.animations[index].dataLength];
            this.skipBytes(stream, this.animations[index].dataOffset);
            this.readBytes(stream, bytes);
            this.animations[index].image = Image.createImage(bytes, 0, bytes.length);
            stream.close();
            System.gc();
         } catch (Exception e) {
            e.printStackTrace();
            this.closeResource(stream);
         }
      }

      return this.animations[index];
   }

   private DataInputStream openResource(String path) {
      // Resets the counter so offsets are measured from the start of each opened resource.
      this.bytesRead = 0;
      return new DataInputStream(this.getClass().getResourceAsStream(path));
   }

   private byte readByte(DataInputStream stream) throws IOException {
      ++this.bytesRead;
      return stream.readByte();
   }

   private short readShort(DataInputStream stream) throws IOException {
      this.bytesRead += 2;
      return stream.readShort();
   }

   private int readInt(DataInputStream stream) throws IOException {
      this.bytesRead += 4;
      return stream.readInt();
   }

   private void readBytes(DataInputStream stream, byte[] bytes) throws IOException {
      this.bytesRead += bytes.length;
      stream.readFully(bytes);
   }

   private void skipBytes(DataInputStream stream, int count) throws IOException {
        // Counted up front, since the loop below either consumes all count bytes or throws.
        bytesRead += count;
        // A stream may skip fewer bytes than asked; a skip of none reads a byte, which ends the file
        // with an EOFException.
        while(count > 0) {
           long skipped = stream.skip(count);
           if(skipped <= 0) {
              stream.readByte();
              skipped = 1;
           }
           count -= (int)skipped;
        }
   }

   private void closeResource(DataInputStream stream) {
      try {
         if(null != stream) {
            stream.close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Parses the whole resource in file order; any exception stops parsing, is printed, and leaves
    * whatever fields were filled so far.
    */
   private void load(String path) {
      DataInputStream stream = null;
      try {
         stream = this.openResource(path);
         // Eight header bytes are skipped unread; the three counts follow, then two more ignored
         // bytes.
         this.skipBytes(stream, 8);
         this.partCount = this.readShort(stream);
         this.groupCount = this.readShort(stream);
         this.animCount = this.readShort(stream);
         this.skipBytes(stream, 2);
         this.frameX = new short[this.partCount][];
         this.clipIndex = new byte[this.partCount][];
         this.frameY = new short[this.partCount][];
         this.clipFrame = new short[this.partCount][];
         this.frameFlag = new short[this.partCount][];

         int i;
         short count;
         int j;
         for(i = 0; i < this.partCount; ++i) {
            count = this.readShort(stream);
            this.frameX[i] = new short[count];
            this.clipIndex[i] = new byte[count];
            this.frameY[i] = new short[count];
            this.clipFrame[i] = new short[count];
            this.frameFlag[i] = new short[count];

            for(j = 0; j < count; ++j) {
               this.frameX[i][j] = this.readShort(stream);
               this.clipIndex[i][j] = this.readByte(stream);
               // A signed byte is widened into the short array, so file values 0x80 to 0xFF arrive
               // as -128 to -1.
               this.frameFlag[i][j] = this.readByte(stream);
               this.frameY[i][j] = this.readShort(stream);
               this.clipFrame[i][j] = this.readShort(stream);
            }
         }

         this.groupParts = new short[this.groupCount][];
         this.groupTicks = new short[this.groupCount][];

         for(i = 0; i < this.groupCount; ++i) {
            count = this.readShort(stream);
            this.groupParts[i] = new short[count];
            this.groupTicks[i] = new short[count];

            for(j = 0; j < count; ++j) {
               this.groupParts[i][j] = this.readShort(stream);
               this.groupTicks[i][j] = this.readShort(stream);
            }
         }

         this.animations = new AnimationClip[this.animCount];
         // Skips a table of four bytes per animation that sits before the animation records.
         this.skipBytes(stream, this.animCount * 4);

         for(i = 0; i < this.animCount; ++i) {
            this.animations[i] = new AnimationClip();
            // Each record holds 10 skipped bytes, the frame count, 8 skipped bytes, then a 4-byte
            // length followed by that many image bytes.
            this.skipBytes(stream, 10);
            short frameCount = this.readShort(stream);
            this.animations[i].frameCount = frameCount;
            this.skipBytes(stream, 8);
            int dataLength = this.readInt(stream);
            // The length int has just been consumed, so bytesRead now equals the offset of the
            // first image byte.
            this.animations[i].setDataRange(this.bytesRead, dataLength);
            byte[] header = new byte[24];
            // Only the first 24 image bytes are read, enough for the size fields; the rest are
            // skipped, so no image is decoded at load time.
            this.readBytes(stream, header);
            // image width and height, big-endian, from the embedded PNG header
            int width = (header[16] & 0xFF) << 24 | (header[17] & 0xFF) << 16 | (header[18] & 0xFF) << 8 | (header[19] & 0xFF);
            int height = (header[20] & 0xFF) << 24 | (header[21] & 0xFF) << 16 | (header[22] & 0xFF) << 8 | (header[23] & 0xFF);
            this.skipBytes(stream, dataLength - header.length);
            this.animations[i].image = null;
            // Single-frame clips carry no rectangle data and their frames field is not assigned
            // here.
            if(frameCount > 1) {
               // Each row is a rectangle {x, y, width, height} within the image.
               int[][] frames = new int[frameCount][4];
               int[][] mirroredFrames = new int[frameCount][4];
               // A 4-byte tag selects how rectangles are encoded, and four more bytes after it are
               // skipped. An unrecognised tag leaves every rectangle zero.
               int chunkType = this.readInt(stream);
               short mode = 0;
               this.skipBytes(stream, 4);
               switch(chunkType) {
                  case 1162758476:
                     // Mode 0 is a horizontal strip: frameCount x starts, then one end value; each
                     // width is the next start minus this start. Example: starts 0, 10, 25 and end
                     // 40 give widths 10, 15, 15.
                     if((mode = this.readShort(stream)) == 0) {
                        for(int k = 0; k < frameCount; ++k) {
                           frames[k][0] = this.readShort(stream);
                           frames[k][1] = 0;
                           frames[k][3] = height;
                        }

                        for(int k = 0; k < frameCount; ++k) {
                           if(k == frameCount - 1) {
                              frames[k][2] = this.readShort(stream) - frames[k][0];
                           } else {
                              frames[k][2] = frames[k + 1][0] - frames[k][0];
                           }
                        }

                        for(int k = 0; k < frameCount; ++k) {
                           // The mirrored list reverses the order and reflects x. With image width
                           // 40 and the example above, entry 0 takes the last frame, 40 - (25 +
                           // 15) = 0, and entry 2 takes the first, 40 - (0 + 10) = 30.
                           mirroredFrames[k][0] = width - (frames[frameCount - 1 - k][0] + frames[frameCount - 1 - k][2]);
                           mirroredFrames[k][1] = 0;
                           mirroredFrames[k][2] = frames[frameCount - 1 - k][2];
                           mirroredFrames[k][3] = height;
                        }
                     } else if(mode == 1) {
                        for(int k = 0; k < frameCount; ++k) {
                           frames[k][0] = 0;
                           frames[k][1] = this.readShort(stream);
                           frames[k][2] = width;
                        }

                        for(int k = 0; k < frameCount; ++k) {
                           if(k == frameCount - 1) {
                              frames[k][3] = this.readShort(stream) - frames[k][1];
                           } else {
                              frames[k][3] = frames[k + 1][1] - frames[k][1];
                           }
                        }

                        for(int k = 0; k < frameCount; ++k) {
                           mirroredFrames[k][0] = 0;
                           mirroredFrames[k][1] = height - (frames[frameCount - 1 - k][1] + frames[frameCount - 1 - k][1]);
                           mirroredFrames[k][2] = width;
                           mirroredFrames[k][3] = frames[frameCount - 1 - k][3];
                        }
                     }
                     break;
                  // Each frame stores its four rectangle values directly as shorts.
                  case 1413694802:
                     for(int k = 0; k < frameCount; ++k) {
                        for(int l = 0; l < 4; ++l) {
                           frames[k][l] = this.readShort(stream);
                        }
                     }
                     break;
                  case 1146636614:
                     // Fixed-size cells: layout 0 places frames across at x = size * k with full
                     // height, layout 1 places them down at y = size * k with full width; with
                     // size 16, frame 2 starts at 32.
                     short layout = this.readShort(stream);
                     short size = this.readShort(stream);
                     if(layout == 0) {
                        for(int k = 0; k < frameCount; ++k) {
                           frames[k][0] = size * k;
                           frames[k][1] = 0;
                           frames[k][2] = size;
                           frames[k][3] = height;
                        }

                        for(int k = 0; k < frameCount; ++k) {
                           mirroredFrames[k][0] = frames[frameCount - 1 - k][0];
                           mirroredFrames[k][1] = 0;
                           mirroredFrames[k][2] = size;
                           mirroredFrames[k][3] = height;
                        }
                     } else if(layout == 1) {
                        for(int k = 0; k < frameCount; ++k) {
                           frames[k][0] = 0;
                           frames[k][1] = size * k;
                           frames[k][2] = width;
                           frames[k][3] = size;
                        }

                        for(int k = 0; k < frameCount; ++k) {
                           mirroredFrames[k][0] = 0;
                           mirroredFrames[k][1] = frames[frameCount - 1 - k][1];
                           mirroredFrames[k][2] = width;
                           mirroredFrames[k][3] = size;
                        }
                     }
               }

               // Assigned for every multi-frame clip, whichever tag was read.
               this.animations[i].frames = frames;
            }
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         this.closeResource(stream);
         System.gc();
      }

   }

   /**
    * Drops every decoded image; getAnimation decodes each again from the resource on its next
    * request.
    */
   public final void releaseImages() {
      for(int i = 0; i < this.animations.length; ++i) {
         this.animations[i].image = null;
      }

      System.gc();
   }
}
