/*
 * Drives the multiplayer menus on a loopback Wi-Fi setup while a raw socket plays the remote side.
 * Peer connects to the port that createGame reads from the host's waiting dialog and takes its
 * player number from the first packet. It then reads session-update packets and writes three-int
 * requests to move through character choice and the ready states. Each test relies on setUp
 * loading the ROM images and loopback Wi-Fi before any activity starts. The join, back-key and
 * no-address tests cover the error paths, and the last test round-trips one NetPlayerInfo through
 * a buffer.
 */
package com.obririx.xmen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evsavex.net.NetGameSession;
import com.evsavex.net.NetPlayManager;
import com.evsavex.net.NetPlayerInfo;
import com.evsavex.net.PacketInputStream;
import com.evsavex.net.PacketOutputStream;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Wi-Fi net play on loopback: the app hosts and a peer joins speaking the project's own packet
 * protocol, or the app joins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class NetPlayTest {

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		Host.loadRoms();
		Host.loopbackWifi();
	}

	/** A joined player on the other end of a socket. */
	static class Peer {
		final Socket socket;
		final PacketInputStream in;
		final PacketOutputStream out;
		/**
		 * Set once by the constructor and stamped into every request that send writes; difficulty
		 * and players are overwritten by each session update that awaitUpdate parses.
		 */
		int playerNum;
		int difficulty;
		NetPlayerInfo[] players = new NetPlayerInfo[0];

		Peer(int port) throws Exception {
			socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
			// A ten-second read timeout makes a packet that never comes fail the test with a
			// SocketTimeoutException instead of hanging it.
			socket.setSoTimeout(10000);
			in = new PacketInputStream(socket.getInputStream());
			out = new PacketOutputStream(socket.getOutputStream());
			// The host must open with a REQUEST_YOUR_PLAYER_NUM packet whose next int is the slot
			// assigned to this peer.
			ByteBuffer first = in.readPacket();
			assertEquals(NetPlayManager.REQUEST_YOUR_PLAYER_NUM, first.getInt());
			playerNum = first.getInt();
		}

		/** Reads session updates until one shows what is awaited. */
		void awaitUpdate(java.util.function.Predicate<Peer> done) throws Exception {
			while (true) {
				ByteBuffer p = in.readPacket();
				// Packets of any other kind are skipped, so the loop ends only on a matching
				// update or on the socket timeout.
				if (p.getInt() != NetPlayManager.REQUEST_SESSION_UPDATES)
					continue;
				// An update carries the player count, one int not used here, the difficulty, and
				// then that many player records read in order.
				players = new NetPlayerInfo[p.getInt()];
				p.getInt();
				difficulty = p.getInt();
				for (int i = 0; i < players.length; i++)
					(players[i] = new NetPlayerInfo()).read(p);
				// The predicate sees the freshly parsed state, so callers can wait for a specific
				// change rather than for the next packet.
				if (done.test(this))
					return;
			}
		}

		void send(int request, int value) throws Exception {
			// Twelve bytes hold three 4-byte ints: the request, this peer's number and the value.
			ByteBuffer p = PacketOutputStream.createPacket(12);
			p.putInt(request).putInt(playerNum).putInt(value);
			out.writePacket(p);
		}
	}

	private int createGame(Activity menu) {
		menu.findViewById(R.id.button_create_game).performClick();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(wait).getMessage().toString();
		Matcher m = Pattern.compile("127\\.0\\.0\\.1, port (\\d+)").matcher(message);
		assertTrue(message, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void hostAndPeerGoThroughTheLobbyIntoTheGameAndLeavingEndsIt() throws Exception {
		Activity menu = Host.start(MultiMenuActivity.class);
		Peer peer = new Peer(createGame(menu));
		// The host holds player 1, so the first peer to join gets number 2.
		assertEquals(2, peer.playerNum);
		assertTrue(((XMenApplication) RuntimeEnvironment.getApplication()).lockWifi(
				(WifiManager) menu.getSystemService(Context.WIFI_SERVICE)));

		Activity setup = Host.next(menu, 5000);
		assertTrue(setup instanceof GameMultiMenuActivity);
		// Two clicks on the difficulty button lead to the difficulty 2 that the peer later reads
		// from the session update.
		setup.findViewById(R.id.button_difficulty).performClick();
		setup.findViewById(R.id.button_difficulty).performClick();
		setup.findViewById(R.id.button_start).performClick();
		Activity lobby = Host.next(setup, 5000);
		// the host took the first free character, and its difficulty reached the peer
		peer.awaitUpdate(p -> p.players[0].getCharacter() == 0);
		assertEquals(2, peer.difficulty);

		// Character 0 is already the host's, so the next update still shows the peer at -1: the
		// request is refused.
		peer.send(NetPlayManager.REQUEST_CHANGING_CHARACTER, 0);
		peer.awaitUpdate(p -> true);
		assertEquals(-1, peer.players[1].getCharacter());
		peer.send(NetPlayManager.REQUEST_CHANGING_CHARACTER, 3);
		peer.awaitUpdate(p -> p.players[1].getCharacter() == 3);
		// Character 3 shows on the host's lobby as the Storm button being selected.
		Host.waitFor("the peer's character in the lobby", 5000, () -> lobby.findViewById(R.id.btn_storm).isSelected());

		lobby.findViewById(R.id.btn_start_game).performClick();
		// The peer reports JOINED, the test expects its own slot to come back as READY, and once
		// it sends READY the host's slot turns PLAYING.
		peer.send(NetPlayManager.REQUEST_CHANGED_STATE, NetPlayerInfo.STATE_JOINED);
		peer.awaitUpdate(p -> p.players[1].getState() == NetPlayerInfo.STATE_READY);
		peer.send(NetPlayManager.REQUEST_CHANGED_STATE, NetPlayerInfo.STATE_READY);
		peer.awaitUpdate(p -> p.players[0].getState() == NetPlayerInfo.STATE_PLAYING);

		Activity game = Host.next(lobby, 5000);
		assertTrue(game instanceof GameActivity);
		Host.waitFor("player 2's HUD", 8000, () -> game.findViewById(R.id.game_hud_p2_score).getVisibility() == View.VISIBLE);
		// The emulator's value (1, 2) must equal 3, the character the peer picked.
		assertEquals(3, com.evsavex.core.Emulator.getInstance(game).getGameValue(1, 2));

		// Closing the socket is the peer dropping; the host is expected to return to the main menu
		// with no connected players.
		peer.socket.close();
		Activity after = Host.next(game, 8000);
		assertTrue(after instanceof MainMenuActivity);
		assertEquals(0, NetGameSession.getInstance().getConnectedPlayers());
	}

	@Test
	public void joiningRefusesABadAddressOrPortAndAClosedPortShowsConnectionClosed() throws Exception {
		Activity menu = Host.start(MultiMenuActivity.class);
		// Binding to port 0 and closing at once yields a port known to be free, so a connection to
		// it is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		// Each try pairs by index with the toast in the next array: an octet of 300 is out of
		// range, port 80 is refused by the dialog, and the freed port gives connection_closed.
		String[][] tries = { { "300.1.1.1", "5000" }, { "127.0.0.1", "80" }, { "127.0.0.1", String.valueOf(port) } };
		int[] toasts = { R.string.invalid_ip_address, R.string.invalid_port, R.string.connection_closed };
		for (int i = 0; i < tries.length; i++) {
			menu.findViewById(R.id.button_join_game).performClick();
			AlertDialog join = (AlertDialog) ShadowDialog.getLatestDialog();
			((TextView) join.findViewById(R.id.ip_address)).setText(tries[i][0]);
			((TextView) join.findViewById(R.id.port)).setText(tries[i][1]);
			join.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			final String expected = menu.getString(toasts[i]);
			Host.waitFor(expected, 5000, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
		// After the tries, the latest dialog is the connection ProgressDialog, which must already
		// be dismissed.
		Dialog latest = ShadowDialog.getLatestDialog();
		assertTrue(latest instanceof ProgressDialog);
		assertTrue(!latest.isShowing());
	}

	@Test
	public void backFromTheWaitingHostFreesThePort() throws Exception {
		Activity menu = Host.start(MultiMenuActivity.class);
		int port = createGame(menu);
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Binding the same port again succeeds only if the waiting host closed its server socket;
		// otherwise a BindException fails the test.
		ServerSocket again = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		assertNotNull(again);
		again.close();
	}

	@Test
	public void creatingWithoutAUsableWifiAddressOnlyShowsAToast() throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// no address, then one that no socket can listen on
		for (String address : new String[] { "0.0.0.0", "0.0.0.1" }) {
			// The shadowed connection info reports each address in turn, and a fresh menu is
			// started for it after the toasts are cleared.
			shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName(address));
			ShadowToast.reset();
			Activity menu = Host.start(MultiMenuActivity.class);
			menu.findViewById(R.id.button_create_game).performClick();
			assertEquals(menu.getString(R.string.wifi_not_available), ShadowToast.getTextOfLatestToast());
			// Neither address may get as far as the waiting dialog.
			assertTrue(ShadowDialog.getLatestDialog() == null);
		}
	}

	@Test
	public void aPeerThatDropsIsDisconnectedForTheOthers() throws Exception {
		Activity menu = Host.start(MultiMenuActivity.class);
		int port = createGame(menu);
		Peer first = new Peer(port);
		// Each join grows the list: the first peer sees two players, the host and itself, and the
		// second peer sees three.
		first.awaitUpdate(p -> p.players.length == 2);
		Peer second = new Peer(port);
		second.awaitUpdate(p -> p.players.length == 3);
		first.socket.close();
		// The second peer sees slot 1, the first peer, marked DISCONNECTED once that socket
		// closes.
		second.awaitUpdate(p -> p.players[1].getState() == NetPlayerInfo.STATE_DISCONNECTED);
		second.socket.close();
		// Ends the host session that this test opened.
		NetPlayManager.getInstance(null, null).disconnect();
	}

	@Test
	public void aPlayersIpv6AddressDoesNotShiftTheFieldsAfterIt() throws Exception {
		NetPlayerInfo sent = new NetPlayerInfo();
		// An IPv6 address takes 16 bytes against 4 for IPv4, so the name and character read after
		// it show whether the record's layout kept its size.
		sent.setIpAddress(InetAddress.getByName("::1"));
		sent.setName("Player");
		sent.setCharacter(3);
		// The buffer is sized exactly by getSize, so a write larger than that size would overflow
		// it.
		ByteBuffer packet = ByteBuffer.allocate(sent.getSize());
		sent.write(packet);
		// Flipping resets the position to zero so that read starts at the first byte written.
		packet.flip();
		NetPlayerInfo received = new NetPlayerInfo();
		received.read(packet);
		assertEquals(3, received.getCharacter());
		assertEquals("Player", received.getName());
	}
}
