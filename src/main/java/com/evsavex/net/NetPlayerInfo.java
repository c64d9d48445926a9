/*
 * One player's lobby entry (state, character, number, address, name) and its wire format. write
 * and read mirror each other: an int player number, a one-byte address length followed by the
 * address bytes, an int state, an int character, then the name bytes ended by a zero byte. getSize
 * returns the byte count that write produces, and NetGameSession.send uses it to size its buffer.
 */
package com.evsavex.net;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public final class NetPlayerInfo {
  // Session states
  public static final int STATE_DISCONNECTED = 0;
  public static final int STATE_JOINED       = 1;
  public static final int STATE_READY        = 2;
  public static final int STATE_PLAYING      = 3;
  public static final int STATE_PAUSED       = 4;
  
  // Character & gametype specs
  public static final int CHARACTER_UNKNOWN 		= 0;
  public static final int CHARACTER_CYCLOPS 		= 1;
  public static final int CHARACTER_COLOSSUS		= 2;
  public static final int CHARACTER_WOLVERINE   = 4;
  public static final int CHARACTER_STORM       = 8;
  public static final int CHARACTER_NIGHTCRAWLER= 16;
  public static final int CHARACTER_DAZZLER		  = 32;

  private int iState;
  private int iCharacter;
  private int iPlayerNum;
  private InetAddress ipAddr;
  private String name;
  
  public NetPlayerInfo() {
    this.clear();
  }
  
  public final void clear() {
    this.iState = STATE_DISCONNECTED;
    this.iCharacter = CHARACTER_UNKNOWN;
    this.ipAddr = null;
    this.name = null;
    this.iPlayerNum = 0;
  }
  
  public final boolean isConnected() {
    return iState != STATE_DISCONNECTED;
  }
  
  public final String getName() {
    return name;
  }
  
  public final InetAddress getIpAddress() {
    return ipAddr;
  }
  
  public final int getCharacter() {
    return iCharacter;
  }
  
  public final int getPlayerNum() {
    return iPlayerNum;
  }
  
  public final int getState() {
    return iState;
  }
  
  public final void setState(int state) {
    iState = state;
  }
  
  public final void setPlayerNum(int num) {
    iPlayerNum = num;
  }
  
  public final void setCharacter(int character) {
    iCharacter = character;
  }
  
  public final void setName(String name) {
    this.name = name;
  }
  
  public final void setIpAddress(InetAddress address) {
    this.ipAddr = address;
  }
  
  /**
   * Needs a non-null address and name. For example, IPv4 with "Player" gives 4+5+4+4+7 = 24.
   */
  public final int getSize() {
    int size = 0;
    
    size += Integer.SIZE / Byte.SIZE; // iPlayerNum
    size += 1 + ipAddr.getAddress().length; // address length, address
    size += Integer.SIZE / Byte.SIZE; // iState
    size += Integer.SIZE / Byte.SIZE; // iCharacter
    size += (name.getBytes().length + 1);    // Name
    
    return size;
  }
  
  public final void read(ByteBuffer buffer) {
    iPlayerNum = buffer.getInt();
    
    // The length byte is 4 for an IPv4 address and 16 for IPv6.
    byte[] ipBytes = new byte[buffer.get()];
    buffer.get(ipBytes);
    try {
      // getByAddress accepts only 4 or 16 bytes. On failure the error is printed and the old
      // address is kept, while reading continues because the bytes are already consumed.
      this.ipAddr = InetAddress.getByAddress(ipBytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    this.iState = buffer.getInt();
    this.iCharacter = buffer.getInt();
    
    // Each byte is cast to a char, so names match what write sent only when every character is
    // encoded in one byte, as with ASCII.
    String text = "";
    byte tmp;
    while(true) {
      tmp = buffer.get();
      if (tmp == 0) {
        break;
      }
      
      text += (char)tmp;
    }
    
    this.name = text;
  }
  
  public final void write(ByteBuffer buffer) {
    buffer.putInt(iPlayerNum);
    buffer.put((byte)ipAddr.getAddress().length);
    buffer.put(ipAddr.getAddress());
    buffer.putInt(iState);
    buffer.putInt(iCharacter);
    // read stops at the first zero byte, so a name must contain none.
    buffer.put(name.getBytes());
    buffer.put((byte)0);
  }
}
