/*
 * Connects to a game server as a client, then reads packets in a loop and acts on the request code
 * each one starts with. A player-number packet stores the local number in the NetGameSession
 * singleton and posts MESSAGE_CONNECTED. A session update replaces the session's player table and
 * posts MESSAGE_UPDATE_LOBBY. sendNetMessage builds character and state requests from that same
 * session and writes them once the output stream exists. cancel closes the socket, which makes the
 * blocking read throw, so runIO ends through NetThread.run.
 */
package com.evsavex.net;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class NetClientThread extends NetThread {
  private Socket socket;
  private InetSocketAddress socketAddr;
	private PacketInputStream inputStream = null;
	private PacketOutputStream outputStream = null;
	
	public NetClientThread(Handler handler, InetAddress addr, int port) {
		super(handler);
		this.socketAddr = new InetSocketAddress(addr, port);
		this.socket = new Socket();
	}
	
	@Override
	protected void runIO() throws IOException {
		ByteBuffer packet;
		NetPlayManager npManager = NetPlayManager.getInstance(null, handler);

		// Connection establishment
		socket.connect(socketAddr);
		socketAddr = null;
		
		inputStream = new PacketInputStream(socket.getInputStream());
		outputStream = new PacketOutputStream(socket.getOutputStream());
		
		// readPacket throws at end of stream instead of returning null, so this loop ends through
		// an IOException that NetThread.run turns into MESSAGE_DISCONNECTED.
		while ((packet = inputStream.readPacket()) != null) {
		  // The buffer holds only the content, since readPacket has already consumed the length
		  // prefix. Its first int is the request code, and any code not matched here is ignored.
		  switch (packet.getInt()) {
		    case NetPlayManager.REQUEST_YOUR_PLAYER_NUM: {
	        int localPlayerNum = packet.getInt();	        
		      NetGameSession.getInstance().setLocalPlayerNum(localPlayerNum);
		      npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_CONNECTED));
		    } break;
		    
		    case NetPlayManager.REQUEST_SESSION_UPDATES: {
	        NetGameSession.getInstance().receive(packet);
	        // Ask the lobby to refresh with the received session data.
		      npManager.sendMessage(handler.obtainMessage(NetPlayManager.MESSAGE_UPDATE_LOBBY));
		    } break;
		  }
		}
	}
	
	@Override
	public void sendNetMessage(int iMessage, int iParam) {
	  ByteBuffer packet = null;
	  NetGameSession ngSession = NetGameSession.getInstance();
	  
	  // Until runIO has connected and built its streams, outputStream is null, so a request sent
	  // that early is dropped without notice.
	  if (outputStream == null || ngSession == null) {
	    return;
	  }
	  
	  switch (iMessage) {
     case NetPlayManager.REQUEST_CHANGING_CHARACTER: {
       // 12 content bytes hold three ints: the request code, the local player number and the
       // requested character. With the length prefix the buffer is 16 bytes.
       packet = PacketOutputStream.createPacket(12);
       packet.putInt(NetPlayManager.REQUEST_CHANGING_CHARACTER);
       packet.putInt(NetGameSession.getInstance().getLocalPlayerNum());
       packet.putInt(iParam);
     } break;
	    
     case NetPlayManager.REQUEST_CHANGED_STATE: {
       packet = PacketOutputStream.createPacket(12);
       packet.putInt(NetPlayManager.REQUEST_CHANGED_STATE);
       packet.putInt(NetGameSession.getInstance().getLocalPlayerNum());
       // The state sent is the local player's entry as last received from the server, so the local
       // number must lie within the received player count.
       packet.putInt(ngSession.getPlayerInfo(NetGameSession.getInstance().getLocalPlayerNum()).getState());
     } break;
    }
  
    try {
      outputStream.writePacket(packet);
    } catch (Exception e) {
      e.printStackTrace();
    }
	}
	
	  /**
	   * Disconnect.
	   */
	  @Override
	  public void cancel() {
	    try {
	      socket.close();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	  }
}
