/*
 * Holds the codec, flag, online count, size and timestamp of one frame. The values are filled
 * either from an AVFrameHead or from a raw little-endian header buffer.
 */
package com.ixrelor.ipcam.lib.control;

import com.p2p.pppp_api.AVFrameHead;
import com.tutk.IOTC.Packet;

public class FrameInfo {
  public int codecId = 0;
  public byte onlineNum = 0;
  public byte flag = 0;
  public long dataSize = 0L;
  public long timeStamp = 0L;

  public void copyFrom(AVFrameHead frameHead) {
    this.codecId = frameHead.getCodecID();
    this.onlineNum = toByte(frameHead.getOnlineNum());
    this.flag = toByte(frameHead.getFlag());
    this.dataSize = frameHead.getDataSize();
    this.timeStamp = frameHead.getTimeStamp();
  }

  /**
   * Narrowing keeps only the low eight bits, so 300 becomes 44.
   */
  private byte toByte(int i) {
    return (byte) i;
  }

  /**
   * Codec is read at offset 0, the flag at byte 2, the online count at byte 4 and the timestamp at
   * offset 12; the size comes from the caller, not from the buffer.
   */
  public void parseHeader(byte[] buffer, long dataSize) {
    this.codecId = Packet.byteArrayToShort_Little(buffer, 0);
    this.flag = buffer[2];
    this.onlineNum = buffer[4];
    this.timeStamp = Packet.byteArrayToInt_Little(buffer, 12);
    this.dataSize = dataSize;
  }
}
