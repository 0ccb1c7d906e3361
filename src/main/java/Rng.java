import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Game state and storage, all static. The slots hold the settings and the ride's mode: 2 language,
 * 3 sound (0 on, 1 off), 4 set at start, 6 no ride in progress (1) or a ride in progress (0), 7
 * continue the ride (1) or a new ride (0), 9 mode (3 tutorial, 4 challenge, 5 free ride, 6
 * multiplayer), 10 challenge number 1 to 10, 11 riders 2 to 4, 13 to 22 challenge states (2 open,
 * 0 completed). A record store keeps one record, the bytes written through openOutput.
 */
public final class Rng {
  public static boolean active = true;
  public static boolean busy;
  public static int selectedItem;
  private static int state;
  /**
   * Indices 0 to 22, with 22 being the last challenge state.
   */
  private static final int[] slots = new int[23];
  private static String storeName;
  private static ByteArrayOutputStream storeBytes;

  /**
   * The screen in view: 0 title menu, 1 the ride, 2 high scores, 3 a title sub-list, 4 exit. Set
   * only on the game thread, in a scene's handleRequests.
   */
  public static final void setState(int s) {
    state = s;
  }

  public static final int getState() {
    return state;
  }

  public static final int getSlot(int i) {
    return slots[i];
  }

  public static final void setSlot(int i, int value) {
    slots[i] = value;
  }

  /**
   * Returns null when the store does not exist or holds no record.
   */
  public static final DataInputStream openInput(String store) {
    try {
      // false: a missing store is not created; it throws and ends in null.
      RecordStore recordStore = RecordStore.openRecordStore(store, false);
      // Only record 1 is used.
      byte[] data = recordStore.getNumRecords() > 0 ? recordStore.getRecord(1) : null;
      // The data is already in the array, so the store can close before the stream is returned.
      recordStore.closeRecordStore();
      return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }
    catch (Exception exception) {
      return null;
    }
  }

  public static final DataOutputStream openOutput(String store) {
    storeName = store;
    storeBytes = new ByteArrayOutputStream();
    // Nothing is stored until flushStore. A second openOutput before that drops the first bytes.
    return new DataOutputStream(storeBytes);
  }

  /**
   * Writes the bytes of the last openOutput as that store's record; without one it does nothing.
   */
  public static final void flushStore() {
    if (storeName == null) {
      return;
    }
    RecordStore recordStore = null;
    try {
      byte[] data = storeBytes.toByteArray();
      // true creates the store on the first save.
      recordStore = RecordStore.openRecordStore(storeName, true);
      // Record 1 is overwritten; otherwise the bytes are added, which in a new store becomes
      // record 1.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, data.length);
      } else {
        recordStore.addRecord(data, 0, data.length);
      }
    }
    catch (Exception exception) {
    }
    if (recordStore != null) {
      try {
        // Closed even when the write failed, so the store is not left open.
        recordStore.closeRecordStore();
      }
      catch (Exception exception) {
      }
    }
    // Reset even after a failed write, so a second flushStore does nothing.
    storeName = null;
    storeBytes = null;
  }
}
