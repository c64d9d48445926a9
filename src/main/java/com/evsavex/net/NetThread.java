/*
 * Base for the server and client network threads. run calls the subclass's runIO and turns any
 * IOException it throws into MESSAGE_DISCONNECTED on the current Handler. A normal return posts
 * nothing. NetPlayManager may swap the handler while the thread runs. sendNetMessage does nothing
 * unless a subclass overrides it.
 */
package com.evsavex.net;

import android.os.Handler;

import java.io.IOException;

public abstract class NetThread extends Thread {
  protected static final int E_CONNECTION_CLOSED       = 3;
  protected static final int E_PROTOCOL_INCOMPATIBLE   = 2;
  protected static final int E_CONNECT_FAILED          = 1;
  
  protected Handler handler;
  
  public NetThread(Handler handler) {
    this.handler = handler;
  }
  
  public void setHandler(Handler handler) {
    this.handler = handler;
  }
  
  public void sendNetMessage(int iMessage, int iParam) {
  }
  
  @Override
  public void run() {
    try {
      runIO();
    } catch (IOException x) {
      // Connection closed or failed: the handler is told, and the thread ends.
      handler.obtainMessage(NetPlayManager.MESSAGE_DISCONNECTED).sendToTarget();
    }
  };
  
  protected abstract void runIO() throws IOException;
  public abstract void cancel();
}
