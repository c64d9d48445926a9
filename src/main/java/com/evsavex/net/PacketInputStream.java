/*
 * Reads packets framed by a 4-byte big-endian length followed by that many content bytes, and
 * returns the content wrapped in a ByteBuffer at position 0. Both read paths loop until the exact
 * count has arrived, because InputStream.read may return fewer bytes. End of stream partway
 * through throws IOException, so a closed connection appears as an exception, never as null.
 */
package com.evsavex.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class PacketInputStream {
  private static final int READ_CHUNK_SIZE = 2048;
  private final byte[] fourBytes = new byte[4];
  private final InputStream stream;

  public PacketInputStream(InputStream stream) {
    this.stream = stream;
  }

  public ByteBuffer readPacket() throws IOException {
    readBytes(fourBytes);
    // The masks strip sign extension from each byte. For example, bytes 00 00 00 10 give 16.
    int len = (fourBytes[0] << 24) & 0xff000000
    		| (fourBytes[1] << 16) & 0x00ff0000
    		| (fourBytes[2] << 8) & 0x0000ff00
    		| fourBytes[3] & 0x000000ff;
    // The length is negative whenever the top bit of the first byte is set.
    if (len < 0) {
      throw new IOException("Invalid packet length: " + len);
    }
    if (len > 10) {
    		System.out.println("fuck");
    }
    // Up to 2048 bytes go straight into one array. Larger packets are read in chunks of at most
    // 2048, so 5000 bytes take at least three reads, with no 5000-byte array allocated up front.
    if (len <= READ_CHUNK_SIZE) {
      return ByteBuffer.wrap(readBytes(new byte[len]));
    }
    return ByteBuffer.wrap(readChunked(len));
  }

  private byte[] readChunked(int len) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK_SIZE);
    byte[] chunk = new byte[READ_CHUNK_SIZE];
    int remaining = len;
    while (remaining > 0) {
      int i = stream.read(chunk, 0, Math.min(remaining, chunk.length));
      if (i < 0) {
        throw new IOException();
      }
      out.write(chunk, 0, i);
      remaining -= i;
    }
    return out.toByteArray();
  }

  /**
   * Fills the whole array or throws, and returns the same array.
   */
  public byte[] readBytes(byte[] buf) throws IOException {
    int n = 0;
    while (n < buf.length) {
      int i = stream.read(buf, n, buf.length - n);
      if (i < 0) {
        throw new IOException();
      }
      n += i;
    }
    return buf;
  }
}
