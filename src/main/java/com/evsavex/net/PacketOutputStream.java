/*
 * Writes packets made by createPacket, whose buffer starts with the content length as a big-endian
 * int, matching PacketInputStream. writePacket sends the whole backing array whatever its
 * position, so callers must fill exactly the length they asked for. writeBytes splits the array
 * into writes of at most 2048 bytes and flushes once at the end.
 */
package com.evsavex.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class PacketOutputStream {
  private static final int MAX_PACKET_SIZE = 2048;
  private OutputStream stream;

  /**
   * Create a new packet ByteBuffer.
   * 
   * @param len Content length
   * @return New ByteBuffer
   */
  public static ByteBuffer createPacket(int len) {
    // For example, createPacket(8) gives a 12-byte buffer positioned at 4, ready for the content.
    return ByteBuffer.allocate(len + 4).putInt(len);
  }

  public PacketOutputStream(OutputStream out) {
    stream = out;
  }

  public void writePacket(ByteBuffer buf) throws IOException {
    writeBytes(buf.array());
  }

  public void writeBytes(byte[] buf) throws IOException {
    int n = 0;
    while (n < buf.length) {
      int len = buf.length - n;
      if (len > MAX_PACKET_SIZE) {
        len = MAX_PACKET_SIZE;
      }
      stream.write(buf, n, len);
      n += len;
    }
    stream.flush();
  }
}
