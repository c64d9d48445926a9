/*
 * The single entry point the UI uses for networking: it starts one NetThread, either a server or a
 * client, and passes requests to it. Later getInstance calls with a non-null Activity or Handler
 * replace the stored ones. A new Handler is also handed to the running thread, so its messages
 * reach the current screen. Only one thread may exist at a time, so disconnect must run before
 * another listen or connect.
 */
package com.evsavex.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;

public class NetPlayManager {
  // Message the game should understand
  public static final int MESSAGE_CONNECTED        = 1; // Connection success
  public static final int MESSAGE_DISCONNECTED     = 2; // Other player disconnect
  public static final int MESSAGE_UPDATE_LOBBY	   = 3; // Lobby should update

  /**
   * REQUEST codes are the first int of a packet's content, while MESSAGE codes are Handler message
   * values; these are separate number spaces.
   */
  public static final int REQUEST_YOUR_PLAYER_NUM	     = 1;
  public static final int REQUEST_SENDING_NAME		     = 2;
  public static final int REQUEST_CHANGING_CHARACTER   = 3;
  public static final int REQUEST_ASKED_FOR_SESSION_UPDATES = 4;
  public static final int REQUEST_SESSION_UPDATES	     = 5;
  public static final int REQUEST_CHANGED_STATE	       = 6;
  
  private static NetPlayManager singleton = null;
  private boolean isServer;
  private NetThread netThread;
  private Handler handler;
  private Activity activity;

  /**
   * Passing null keeps the current value, which is how the network threads call getInstance(null,
   * handler).
   */
  public static NetPlayManager getInstance(Activity activity, Handler handler) {
    if (singleton == null) {
      singleton = new NetPlayManager(activity, handler);
    }
    
    if (activity != null && activity != singleton.activity) {
      singleton.activity = activity;
    }
    
    if (handler != null && handler != singleton.handler) {
      singleton.handler = handler;
      if (singleton.netThread != null) {
        singleton.netThread.setHandler(handler);
      }
    }
    return singleton;
  }

  private NetPlayManager(Activity activity, Handler handler) {
    this.handler = handler;
    this.activity = activity;
  }

  /**
   * Open a server socket and start the server thread. Returns the local port
   * the server listens on.
   */
  public int listen(InetAddress localAddr) throws IOException {
    isServer = true;
    // The ServerSocket is bound in this constructor, so the port is known before the thread
    // starts. A binding failure propagates, and no thread is stored.
    NetServerThread thread = new NetServerThread(handler, localAddr);
    int port = thread.getLocalPort();
    start(thread);
    return port;
  }

  /**
   * Connect to a game session at an address.
   */
  public void connect(InetAddress remoteAddr, int remotePort) {
    isServer = false;
    NetClientThread thread = new NetClientThread(handler, remoteAddr, remotePort);
    start(thread);
  }

  /**
   * Change character.
   */
  public void sendRequestCharacter(int iCharacter) {
    // Must follow listen or connect, since netThread is null before that. On the server,
    // NetServerThread does not override sendNetMessage, so the base version does nothing.
    netThread.sendNetMessage(REQUEST_CHANGING_CHARACTER, iCharacter);
  }
  
  public void sendRequestChangeState() {
    netThread.sendNetMessage(REQUEST_CHANGED_STATE, 0);
  }
  
  /**
   * Server only. Send session information to every client.
   */
  public void sendUpdatedData() {
    // -1 means every connected client.
    if (isServer) {
      ((NetServerThread)netThread).sendUpdatedData(-1);
    }
  }
  
  public final boolean isServer() {
    return isServer;
  }
  
  public final boolean isClient() {
    return !isServer;
  }
  
  /**
   * Disconnect completely.
   */
  public void disconnect() {
    // cancel closes the sockets so that blocked reads and accept return. The join waits at most
    // two seconds, and the reference is cleared either way so that start is allowed again.
    if (netThread != null) {
      netThread.cancel();
      netThread.interrupt();
      try {
        netThread.join(2000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      netThread = null;
    }
  }

  private void start(NetThread netThread) {
    if (this.netThread != null) {
      throw new IllegalStateException();
    } else {
      this.netThread = netThread;
      this.netThread.start();
    }
  }
  
  public void sendMessage(Message msg) {
    // sendToTarget delivers the message to the Handler it was obtained from.
    msg.sendToTarget();
  }
}
