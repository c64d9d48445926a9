/*
 * Holds the shared lobby state in one lazily created instance: up to four player slots, game level
 * and difficulty, and the local player's number. On the server, setFirstPlayer registers the host
 * and addNewPlayer is called once per accepted client; send then serializes the whole table for
 * broadcast. Clients overwrite their copy from such a packet with receive, which reads the fields
 * in the same order send writes them. Player numbers start at 1, while the array starts at 0.
 */
package com.evsavex.net;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * This is a singleton class.
 */
public final class NetGameSession {
  public static final int MAX_PLAYERS = 4;
  
  private int nPlayers;
  private NetPlayerInfo[] playerInfo;
  private int iGameLevel;
  private int iGameDifficulty;
  private int iLocalPlayerNum;
  private ByteBuffer bSaveState;
  private int iSaveStateLength;
  
  private static NetGameSession singleton = null;
  
  /**
   * The instance is created on first use. After destroy, the next call builds a fresh, cleared
   * session.
   */
  public static NetGameSession getInstance() {
    if (singleton == null) {
      singleton = new NetGameSession();
    }
    
    return singleton;
  }
  
  private NetGameSession() {
    this.clear();
  }
  
  public final void destroy() {
    singleton = null;
  }
  
  public final void clear() {
    // All slots start null; entries are created as players are added or received.
    this.playerInfo = new NetPlayerInfo[MAX_PLAYERS];
    this.iGameLevel = 0;
    this.iGameDifficulty = 1;
    this.iLocalPlayerNum = 0;
    this.bSaveState = null;
    this.iSaveStateLength = 0;
    this.nPlayers = 0;
  }

  public final int setFirstPlayer(ServerSocket serverSocket,
			      String name,
			      int iCharacter,
			      int iState) {
    // The count is reset, so the host always takes slot 0 as player 1 and becomes local player 1,
    // and the method returns 1.
    this.nPlayers = 0;
    playerInfo[nPlayers] = new NetPlayerInfo();
    playerInfo[nPlayers].setPlayerNum(nPlayers + 1);
    playerInfo[nPlayers].setCharacter(iCharacter);
    playerInfo[nPlayers].setState(iState);
    playerInfo[nPlayers].setIpAddress(serverSocket.getInetAddress());
    playerInfo[nPlayers].setName(name);
    setLocalPlayerNum(1);
    
    return (++nPlayers);
  }
  
  /**
   * Synchronized because each server client thread calls it. With only the host present, nPlayers
   * is 1, so the new entry goes to index 1 as player 2 and the method returns 2. The server
   * accepts at most three clients, which keeps the total within four slots.
   */
  public final synchronized int addNewPlayer(Socket socket,
  			      String name,
  			      int iCharacter,
  			      int iState) {
    playerInfo[nPlayers] = new NetPlayerInfo();
    playerInfo[nPlayers].setPlayerNum(nPlayers + 1);
    playerInfo[nPlayers].setCharacter(iCharacter);
    playerInfo[nPlayers].setState(iState);
    playerInfo[nPlayers].setIpAddress(socket.getInetAddress());
    playerInfo[nPlayers].setName(name);
    
    return (++nPlayers);
  }
  
  public final NetPlayerInfo getPlayerInfo(int iPlayer) {
    // Any number outside 1..nPlayers, such as 0 or 5, gives null.
    return (iPlayer < 1 || iPlayer > nPlayers) ? null : playerInfo[iPlayer - 1];
  }
  
  public final boolean isSlotFree() {
    return (nPlayers < MAX_PLAYERS);
  }
  
  /**
   * Disconnected and joined players count as not ready. With no players the method returns true.
   */
  public final boolean isEverybodyReady() {
    for (int nPlayerCount = 0; nPlayerCount < nPlayers; nPlayerCount++) {
      if (playerInfo[nPlayerCount].getState() != NetPlayerInfo.STATE_READY &&
				  playerInfo[nPlayerCount].getState() != NetPlayerInfo.STATE_PLAYING) {
	return false;
      }
    }
    
    return true;
  }
  
  public final int getConnectedPlayers() {
    return nPlayers;
  }
  
  /**
   * Disconnected players keep their slot and stay included in nPlayers.
   */
  public final int nbPlayersDisconnected() {
    int count = 0;

    for (int nPlayerCount = 0; nPlayerCount < nPlayers; nPlayerCount++) {
      if (playerInfo[nPlayerCount].getState() == NetPlayerInfo.STATE_DISCONNECTED) {
	count++;
      }
    }
    
    return count;
  }
  
  public final void setLocalPlayerNum(int localPlayerNum) {
    this.iLocalPlayerNum = localPlayerNum;
  }
  
  public final int getLocalPlayerNum() {
    return this.iLocalPlayerNum;
  }
  
  /**
   * The number is 1-based and is not range-checked here; the method returns true in every case.
   */
  public final boolean setPlayerCharacter(int iPlayerNum, int iCharacter) {
    playerInfo[iPlayerNum - 1].setCharacter(iCharacter);
    return true;
  }
  
  public final boolean setPlayerState(int iPlayerNum, int iState) {
    playerInfo[iPlayerNum - 1].setState(iState);
    return true;
  }
  
  /**
   * The packet must already be past its request code. Slots beyond the new count keep their old
   * objects, but getPlayerInfo no longer returns them.
   */
  public final void receive(ByteBuffer packet) {
    nPlayers = packet.getInt();
    iGameLevel = packet.getInt();
    iGameDifficulty = packet.getInt();

    for (int nPlayerCount = 0; nPlayerCount < nPlayers; nPlayerCount++) {
      if (playerInfo[nPlayerCount] == null) {
        playerInfo[nPlayerCount] = new NetPlayerInfo();
      }
      
      playerInfo[nPlayerCount].read(packet);
    }
  }

  /**
   * For example, one player with an IPv4 address and the name "Server" takes 4+5+4+4+7 = 24 bytes.
   * The content is then 16+24 = 40 bytes, and createPacket adds the 4-byte length.
   */
  public final ByteBuffer send() {
    int size = 0;
    
    // Calculate packet size.
    size += Integer.SIZE / Byte.SIZE; // REQUEST_SESSION_UPDATES
    size += Integer.SIZE / Byte.SIZE; // nPlayers
    size += Integer.SIZE / Byte.SIZE; // iGameLevel
    size += Integer.SIZE / Byte.SIZE; // iGameDifficulty
    for (int i = 0; i < nPlayers; i++) {
      size += playerInfo[i].getSize();
    }

    // Create packet.
    ByteBuffer packet = PacketOutputStream.createPacket(size);
    packet.putInt(NetPlayManager.REQUEST_SESSION_UPDATES);
    packet.putInt(nPlayers);
    packet.putInt(iGameLevel);
    packet.putInt(iGameDifficulty);
    for (int i = 0; i < nPlayers; i++) {
      playerInfo[i].write(packet);
    }

    return packet;
  }
  
  public final int getDifficulty() {
    return iGameDifficulty;
  }
  
  public final void setDifficulty(int diff) {
    iGameDifficulty = diff;
  }
  
  public final int getLevel() {
    return iGameLevel;
  }
}
