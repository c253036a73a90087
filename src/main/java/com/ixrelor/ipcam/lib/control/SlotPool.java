/*
 * Keeps a fixed array of RawFrame slots marked by inUse, with every method holding the pool's
 * lock. acquire hands out the lowest-index free slot, or null when all are taken, and release or
 * releaseAll free slots again.
 */
package com.ixrelor.ipcam.lib.control;

public class SlotPool {
  private RawFrame[] slots = new RawFrame[0];
  private int slotCount = 0;

  public SlotPool(int count) {
    init(count, 0);
  }

  /**
   * Replaces the whole array with count new free slots; a count of 0 makes acquire always return
   * null.
   */
  public synchronized void init(int count, int initValue) {
    this.slots = new RawFrame[count];
    this.slotCount = count;

    for (int i = 0; i < count; i += 1) {
      this.slots[i] = new RawFrame(i, initValue);
      release(this.slots[i]);
    }
  }

  public synchronized void releaseAll() {
    for (int i = 0; i < this.slotCount; i++) {
      this.slots[i].inUse = false;
    }
  }

  public synchronized void release(RawFrame slot) {
    if (slot != null) {
      slot.inUse = false;
    }
  }

  public synchronized RawFrame acquire() {
    for (int i = 0; i < this.slotCount; i++) {
      RawFrame slot = this.slots[i];
      if (!slot.inUse) {
        slot.inUse = true;
        return slot;
      }
    }

    return null;
  }
}
