/*
 * Reads command responses from channel 0 of the PPCS session while sessionRunning holds, and only
 * while connectStatus is DEV_CONNECTED. A fixed-size head is read and checked for HEAD_FLAG, and
 * its length and command type are taken in little-endian order. The payload is then read and
 * posted to the event handler as an Action_CmdIn response, and each pass sleeps 150 ms.
 */
package com.ixrelor.ipcam.lib.control;

import android.os.Message;

import com.p2p.pppp_api.AVIOCtrlHead;
import com.p2p.pppp_api.PPCS_APIs;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class RetCmdReader extends Thread {

  final PpcsConnection owner;

  RetCmdReader(PpcsConnection owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // 接收结果命令响应
    int[] readLen = new int[1];
    byte[] buffer = new byte[0x100000];
    byte[] cmdBuffer = null;
    int[] retCmdType = new int[1];
    // 连接断开(disConnect, stopCheckSession)后结束,下次连接时重新启动
    while (owner.sessionRunning) {
      try {
        // An exception ends the inner loop; the outer loop prints it and re-enters while
        // sessionRunning is still true.
        while (owner.sessionRunning) {
          if (owner.connectStatus == IpCamManager.DEV_CONNECTED) {
            readLen[0] = AVIOCtrlHead.SIZE;
            int ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 0, buffer, readLen, -1);
            if (ret == 0 && readLen[0] > 0) {
              ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
              byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
              ((Buffer) byteBuffer).position(0);
              int head_flag = byteBuffer.getInt();
              //看是不是结果命令响应类型
              if (head_flag != AVIOCtrlHead.HEAD_FLAG) {
                continue;
              }
              // A fresh one-element array is used because PPCS_Read takes the wanted length from
              // it and writes back the length actually read.
              int[] dataLen = new int[1];
              dataLen[0] = byteBuffer.getInt(); //实际的命令数据长度
              int cmdType = byteBuffer.getInt();
              // A negative length, or one larger than the 1 MiB buffer, skips the payload read.
              if (dataLen[0] < 0 || dataLen[0] > buffer.length) {
                continue;
              }
              //读取真正的结果命令响应
              ret = PPCS_APIs.PPCS_Read(owner.sessionHandle, (byte) 0, buffer, dataLen, -1);
              if (dataLen[0] > 0 && ret == 0) {
                int capacity = dataLen[0];			//命令数据段
                // The type is put in front of the payload and read back. For a 12-byte payload the
                // buffer holds 16 bytes, retCmdType[0] gets the type and cmdBuffer gets the 12
                // payload bytes.
                ByteBuffer retCmdBuffer = ByteBuffer.allocate(capacity + 4);
                retCmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
                retCmdBuffer.putInt(cmdType);		//把类型放到缓存的前四个字节
                retCmdBuffer.put(buffer, 0, capacity);		//后面是真正的命令数据数据值
                ((Buffer) retCmdBuffer).position(0);
                retCmdBuffer.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) retCmdBuffer).position(0);
                retCmdType[0] = retCmdBuffer.getInt();

                cmdBuffer = new byte[retCmdBuffer.capacity() - 4];
                retCmdBuffer.get(cmdBuffer);
                if (owner.eventHandler != null && cmdBuffer.length > 0) {
                  Ret_Cmd rcmd = new Ret_Cmd(retCmdType, cmdBuffer);
                  P2p_Action_Response rsp = new P2p_Action_Response(
                      IpCamManager.Action_CmdIn,
                      owner.base_did,
                      0,
                      0,
                      false, rcmd, null);

                  Message msg = new Message();
                  msg.what = rsp.action_Type;
                  msg.obj = rsp;
                  owner.eventHandler.sendMessage(msg);
                }
              }
            }
          }
          Thread.sleep(150);
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

}
