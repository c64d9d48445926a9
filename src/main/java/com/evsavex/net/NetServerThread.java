/*
 * Hosts a lobby. It binds a ServerSocket on a free port, registers the host as player 1, then
 * accepts up to three clients, each served by its own NetServerClientThread. Each client thread
 * gives its player a number, tells the client, and then handles character and state requests. It
 * applies them to the shared NetGameSession, broadcasts the whole session with sendUpdatedData and
 * posts lobby messages to the Handler. nClients is increased under the same monitor that
 * sendUpdatedData holds. cancel closes the listening socket and the client sockets, then joins the
 * client threads.
 */
package com.evsavex.net;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public final class NetServerThread extends NetThread {
  /**
   * The host takes one of the four player slots, which leaves three for clients.
   */
  private static final int MAX_CLIENTS = NetGameSession.MAX_PLAYERS - 1;
  private ServerSocket serverSocket;
  private Socket[] socket = new Socket[MAX_CLIENTS];
  private Thread[] clientThread = new Thread[MAX_CLIENTS];
  private int nClients = 0;
  
  public NetServerThread(Handler handler, InetAddress ipAddr) throws IOException {
    super(handler);

    try {
      // Port 0 lets the system pick a free port, and the backlog is 1. The exception is rethrown,
      // so listen fails.
      serverSocket = new ServerSocket(0, 1, ipAddr);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
  }
  
  public int getLocalPort() {
    return serverSocket.getLocalPort();
  }

  @Override
  protected void runIO() throws IOException {
    // Initialize new gaming session
    NetGameSession ngSession = NetGameSession.getInstance();
    // A character of -1 means none chosen yet.
    ngSession.setFirstPlayer(serverSocket, "Server", -1, NetPlayerInfo.STATE_JOINED);
    
    // accept blocks. After the third client the listening socket is closed and runIO returns
    // normally, so no disconnect message is posted. If cancel closes the socket first, accept
    // throws instead.
    while (nClients < MAX_CLIENTS) {
      socket[nClients] = serverSocket.accept();
      clientThread[nClients] = new NetServerClientThread(socket[nClients]);
      // Counted before a broadcast can run, so the new client gets the session update too.
      synchronized (this) {
        clientThread[nClients].start();
        nClients++;
      }
    }
   
    serverSocket.close();
    serverSocket = null;
  }
  
  @Override
  public void cancel() {
    try {
      if (serverSocket != null) {
        serverSocket.close();
        serverSocket = null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
      
    // join has no timeout, so cancel waits for each client thread to finish its catch block.
    for (int i = 0; i < nClients; i++) {
      try {
        // The socket is closed first: that is what ends the client thread's blocking read.
        if (socket[i] != null) {
          socket[i].close();
          socket[i] = null;
        }

        if (clientThread[i] != null) {
          clientThread[i].interrupt();
          
          try {
            clientThread[i].join();
          } catch (Exception e) {
            e.printStackTrace();
          }
          clientThread[i] = null;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Send updated data.
   * @param iTargetPlayer If -1, send the data to all clients, else only to the client socket at this index.
   **/
  public final synchronized void sendUpdatedData(int iTargetPlayer) {
    ByteBuffer packet = NetGameSession.getInstance().send();
    
    try {
      if (iTargetPlayer == -1) {
        for (int i = 0; i < nClients; i++) {
          // One client's failed write does not keep the update from the others.
          try {
            PacketOutputStream outputStream = new PacketOutputStream(socket[i].getOutputStream());
            outputStream.writePacket(packet);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else {
        // The index is the position in the socket array, in accept order from 0, not a player
        // number.
        PacketOutputStream outputStream = new PacketOutputStream(socket[iTargetPlayer].getOutputStream());
        outputStream.writePacket(packet);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * An inner class, so it uses the outer thread's current handler field.
   */
  private final class NetServerClientThread extends Thread {
    private Socket socket;
    private PacketInputStream inputStream;
    private PacketOutputStream outputStream;

    /**
     * If getting the streams fails, run throws when it first uses them, and its catch block treats
     * the player as disconnected.
     */
    public NetServerClientThread(Socket socket) {
      this.socket = socket;
      try {
        inputStream = new PacketInputStream(socket.getInputStream());
        outputStream = new PacketOutputStream(socket.getOutputStream());
      } catch (Exception e) {
        // Streams stay null if the socket is unusable.
      }
    }
    
    public final void run() {
      NetPlayManager npManager = NetPlayManager.getInstance(null, handler);
      NetGameSession ngSession = NetGameSession.getInstance();
      int clientPlayerNum = 0;

      try {
        ByteBuffer packet;
        
        // Create the new player profile
        ByteBuffer initBuffer = PacketOutputStream.createPacket(8);
        // addNewPlayer is synchronized, so clients connecting at the same time get distinct
        // numbers.
        clientPlayerNum = ngSession.addNewPlayer(socket, "Player", -1, NetPlayerInfo.STATE_JOINED);

        // Add player to the initial packet
        initBuffer.putInt(NetPlayManager.REQUEST_YOUR_PLAYER_NUM);
        initBuffer.putInt(clientPlayerNum);
        outputStream.writePacket(initBuffer);
        
        // Send the session update to all players
        sendUpdatedData(-1);
        npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_CONNECTED));
        
        // readPacket throws rather than returning null at end of stream, so every end of this loop
        // goes through the catch block.
        while ((packet = inputStream.readPacket()) != null) {
          switch (packet.getInt()) {
            case NetPlayManager.REQUEST_ASKED_FOR_SESSION_UPDATES: {
              // Reply on this client's own connection
              try {
                outputStream.writePacket(ngSession.send());
              } catch (Exception e) {
                e.printStackTrace();
              }
            } break;
            
            case NetPlayManager.REQUEST_CHANGING_CHARACTER: {
              // The player number is taken from the packet, not from clientPlayerNum.
              int iPlayerNum = packet.getInt();
              int iRequestedCharacter = packet.getInt();
              boolean bCharacterAlreadyTaken = false;
              
              // A character counts as taken when a joined or ready player holds it, including the
              // requester. Playing and disconnected players do not block it. A refused request is
              // still broadcast, so the client sees the real choice.
              for (int i = 1; i <= ngSession.getConnectedPlayers(); i++) {
                NetPlayerInfo npInfo = ngSession.getPlayerInfo(i);
                int iState = npInfo.getState();
                int iCharacter = npInfo.getCharacter();
                
                if ((iState == NetPlayerInfo.STATE_JOINED || iState == NetPlayerInfo.STATE_READY) && iCharacter == iRequestedCharacter) {
                  bCharacterAlreadyTaken = true;
                }
              }
              
              if (!bCharacterAlreadyTaken) {
                ngSession.getPlayerInfo(iPlayerNum).setCharacter(iRequestedCharacter);
              }
              
              // Update character selection in the lobby
              npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_UPDATE_LOBBY));
              sendUpdatedData(-1);
            } break;
            
            case NetPlayManager.REQUEST_CHANGED_STATE: {
              int iPlayerNum = packet.getInt();
              NetPlayerInfo npInfo = ngSession.getPlayerInfo(iPlayerNum);
              // The state sent is the client's current state, and the server picks the next step:
              // JOINED with a chosen character becomes READY, and READY starts the game for
              // everyone.
              int iState = packet.getInt();
              int iCharacter = npInfo.getCharacter();
              
              switch (iState) {
                case NetPlayerInfo.STATE_DISCONNECTED: {
                  // Disable the player
                  ngSession.getPlayerInfo(iPlayerNum).setState(NetPlayerInfo.STATE_DISCONNECTED);
                  
                  sendUpdatedData(-1);
                  npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_UPDATE_LOBBY));
                } break;
                
                case NetPlayerInfo.STATE_JOINED: {
                  // -1 means no character, so any value of 0 or more lets the player become ready.
                  if (iCharacter >= 0) {
                    npInfo.setState(NetPlayerInfo.STATE_READY);
                  }
                  
                  sendUpdatedData(-1);
                  npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_UPDATE_LOBBY));
                } break;
                
                case NetPlayerInfo.STATE_READY: {
                  // One ready player's request sets every counted player to PLAYING, disconnected
                  // ones included.
                  for (int i = 1; i <= ngSession.getConnectedPlayers(); i++) {
                    ngSession.getPlayerInfo(i).setState(NetPlayerInfo.STATE_PLAYING);
                  }
                  
                  sendUpdatedData(-1);
                  npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_UPDATE_LOBBY));
                } break;
                
                case NetPlayerInfo.STATE_PLAYING:
                case NetPlayerInfo.STATE_PAUSED:
                default:
                  break;
              }
            } break;
          }
        }
      } catch (Exception e) {
        // This player's connection failed or closed: the player is disconnected, as when he says so.
        NetPlayerInfo npInfo = ngSession.getPlayerInfo(clientPlayerNum);
        // clientPlayerNum is still 0 if the failure came before addNewPlayer, and getPlayerInfo
        // then returns null.
        if (npInfo != null) {
          npInfo.setState(NetPlayerInfo.STATE_DISCONNECTED);
        }
        try {
          socket.close();
        } catch (IOException x) {
        }
        // The remaining clients receive a session where this player is marked disconnected.
        sendUpdatedData(-1);
        npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_UPDATE_LOBBY));
        npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_DISCONNECTED));
      }
    }
  }
}
