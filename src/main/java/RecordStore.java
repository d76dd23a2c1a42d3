/**
 * Keeps the saved state in record 1 of one MIDP record store.
 */
public final class RecordStore {
   private static final String NAME = "state";

   // Throws when nothing was saved yet.
   public static final byte[] read() throws Exception {
      // Opening with false throws when the store does not exist, which is how "nothing saved"
      // shows.
      javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(NAME, false);
      try {
         return store.getRecord(1);
      } finally {
         store.closeRecordStore();
      }
   }

   public static final void write(byte[] data, int offset, int length) throws Exception {
      javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(NAME, true);
      try {
         // The first record added to a new store gets id 1, so later saves overwrite that record.
         if(0 == store.getNumRecords()) {
            store.addRecord(data, offset, length);
         } else {
            store.setRecord(1, data, offset, length);
         }
      } finally {
         store.closeRecordStore();
      }
   }
}
