/*
 * Runs the two-player Wi-Fi menu: host a game, join one by IP address and port, or go back to the
 * main menu. Hosting and joining both need application.lockWifi to succeed first. They then get
 * the shared NetPlayManager with netPlayHandler, so network events come back to this activity.
 * While an attempt is running, netPlayService and waitDialog hold the live service and its
 * progress dialog. The back key, the back button, cancelling the dialog, a closed-connection
 * message and onStart each disconnect the service and dismiss the dialog. A connected message
 * passes the server address and port to the next activity and finishes this one.
 */
package com.obririx.xmen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavex.core.Emulator;
import com.evsavex.core.SoundManager;
import com.evsavex.net.NetPlayManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

public class MultiMenuActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Id passed to showDialog; onCreateDialog and onPrepareDialog switch on it to build and
     * prepare the join dialog.
     */
    private static final int DIALOG_WIFI_CONNECT = 1;

    // Netplay service connection
    private NetPlayManager netPlayService = null;
    /**
     * The same object as this, kept so the anonymous handler can pass the activity to
     * NetPlayManager, startActivity and finish.
     */
    private Activity activity = null;

    private Button button_create_game;
    private Button button_join_game;
    private Button button_back_to_main_menu;

    private WifiManager wifiManager;

    private XMenApplication application;

    /**
     * Port returned by listen when hosting, and 0 before that. It is handed to
     * GameMultiMenuActivity once a client connects.
     */
    private int server_tcp_port;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Add fullscreen flag to window
        WindowManager.LayoutParams windowLayoutParams = super.getWindow().getAttributes();
        // Keeping the screen on stops the display from sleeping while one player waits for the
        // other.
        windowLayoutParams.flags |= (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.getWindow().setAttributes(windowLayoutParams);

        setContentView(R.layout.multi_second_menu);

        activity = this;

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        application = (XMenApplication)getApplication();

        button_create_game = (Button) findViewById(R.id.button_create_game) ;
        button_create_game.setOnClickListener(this);
        button_create_game.setOnTouchListener(this);
        button_create_game.setFocusable(false);

        button_join_game = (Button) findViewById(R.id.button_join_game) ;
        button_join_game.setOnClickListener(this);
        button_join_game.setOnTouchListener(this);
        button_join_game.setFocusable(false);

        button_back_to_main_menu = (Button) findViewById(R.id.button_back_to_main_menu) ;
        button_back_to_main_menu.setOnClickListener(this);
        button_back_to_main_menu.setOnTouchListener(this);
        button_back_to_main_menu.setFocusable(false);

        server_tcp_port = 0;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        SoundManager.getInstance(this).playMenuMusic();

        // If net service was previously started, for instance during an activity
        // change, stop it.
        if (waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }

        if (netPlayService != null)
        {
            netPlayService.disconnect();
            netPlayService = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume runs again after every pause, so the application's current activity always
        // points at whichever menu is in front.
        application.setActivity(this);
        SoundManager.getInstance(this).ResumeMusic();
    }

    @Override
    public void onPause(){
        super.onPause();
        SoundManager.getInstance(this).PauseMusic();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Do not handle volume keys
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;

        // Every key other than volume is consumed, so back is the only key with an effect here.
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            // Stop the netplay service
            if (waitDialog != null)
            {
                waitDialog.dismiss();
                waitDialog = null;
            }

            if (netPlayService != null)
            {
                netPlayService.disconnect();
                netPlayService = null;
            }

            // Back starts MainMenuActivity explicitly and finishes, so this menu does not stay on
            // the back stack.
            Intent i1 = new Intent(this, MainMenuActivity.class);
            startActivity(i1);
            finish();
            return true;

        default:
            return true;
        }
    }

    /**
     * Mirrors onKeyDown: volume releases go to the system and all other key releases are
     * swallowed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Do not handle volume keys
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            return false;
        }
        return true;
    }

    /**
     * Trackball events are consumed and ignored.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        return true;
    }

    /**
     * Create and join do nothing, not even the click sound, when lockWifi returns false. Both set
     * netplay mode 1 before going on. The back button tears down the same way as the back key.
     */
    public void onClick(View v) {
        if (v == button_create_game)
        {

            if (application.lockWifi(wifiManager))
            {
                SoundManager.getInstance(this).playClicMusic();
                // Start wifi server
                application.setNetplayMode(1);
                onWifiServer();
            }
        }
        else if (v == button_join_game)
        {
            if (application.lockWifi(wifiManager))
            {
                SoundManager.getInstance(this).playClicMusic();
                // Start wifi client
                application.setNetplayMode(1);
                // Opens the managed join dialog. No network work starts until its OK button is
                // pressed.
                showDialog(DIALOG_WIFI_CONNECT);
            }
        }
        else if (v == button_back_to_main_menu)
        {
            // Stop the netplay service
            if (waitDialog != null)
            {
                waitDialog.dismiss();
                waitDialog = null;
            }

            if (netPlayService != null)
            {
                netPlayService.disconnect();
                netPlayService = null;
            }

            SoundManager.getInstance(this).playClicMusic();
            Intent i1 = new Intent(this, MainMenuActivity.class);
            startActivity(i1);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_WIFI_CONNECT:
            // The managed dialog mechanism builds this once per activity and reuses it on later
            // showDialog calls, so the fields keep what was last typed.
            dialog = createWifiConnectDialog();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_WIFI_CONNECT: {
            TextView port = (TextView) dialog.findViewById(R.id.port);
            break;
        }
        }
    }

    private Dialog createWifiConnectDialog() {
        // Reads both fields from the inflated wifi_connect layout when OK is pressed. Cancel has
        // no listener and only closes the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Dialog d = (Dialog)dialog;
                String ip = ((TextView)d.findViewById(R.id.ip_address)).getText().toString();
                String port = ((TextView)d.findViewById(R.id.port)).getText().toString();
                onWifiConnect(ip, port);
            }
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.wifi_client);
        adb.setView(getLayoutInflater().inflate(R.layout.wifi_connect, null));
        adb.setPositiveButton(android.R.string.ok, listener);
        adb.setNegativeButton(android.R.string.cancel, null);

        return adb.create();
    }

    /**
     * Hosts a game on this device's Wi-Fi address. An address of 0 (no Wi-Fi service, no
     * connection info, or no address assigned) only shows a toast.
     */
    private void onWifiServer() {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo info = (wifi != null) ? wifi.getConnectionInfo() : null;
        int ip = (info != null) ? info.getIpAddress() : 0;

        if (ip == 0) {
            Toast.makeText(this, R.string.wifi_not_available, Toast.LENGTH_SHORT).show();
        } else {
            InetAddress addr = null;
            try {
                // getIpAddress packs the address low byte first, so the bytes are taken from the
                // lowest up: 0x0100A8C0 gives 0xC0, 0xA8, 0x00, 0x01, which is 192.168.0.1.
                addr = InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24) });
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            // Start the netplay service
            server_tcp_port = 0;

            try
            {
                // The host path passes 1 as the middle argument and the join path passes 2. The
                // call runs before listen, so it has already happened even if listening then
                // fails.
                Emulator.getInstance(this).setGameValue(7, 1, 0);
                NetPlayManager np = NetPlayManager.getInstance(activity, netPlayHandler);
                // listen returns the port actually bound, which the wait dialog shows and which is
                // later passed on. netPlayService is only assigned after listen returns, so an
                // exception leaves no service and no dialog, only the toast.
                server_tcp_port = np.listen(addr);
                netPlayService = np;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(this, R.string.wifi_not_available, Toast.LENGTH_SHORT).show();
                return;
            }

            // Show a modal dialog while we are listening
            createNetWaitDialog(getText(R.string.wifi_server),
                    getString(R.string.wifi_server_listening, addr.getHostAddress(), server_tcp_port)).show();
        }
    }

    /**
     * Formats the Wi-Fi address as dotted text, using the same low-byte-first order as
     * onWifiServer. Returns the empty string if the conversion throws.
     */
    private String getServerIP()
    {
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo info = (wifi != null) ? wifi.getConnectionInfo() : null;
        int ip = info.getIpAddress();
        String sIP = "";
        try
        {
            sIP = InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24) }).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        return sIP;
    }

    /**
     * Validates the text typed in the join dialog, then starts an outgoing connection and shows
     * the wait dialog.
     */
    private void onWifiConnect(String ip, String port)
    {
        InetAddress addr = null;
        int tcpPort = -1;

        try
        {
            // Get the remote address
            if (InetAddressUtils.isIPv4Address(ip))
                addr = InetAddress.getByName(ip);

            // Parse the port
            tcpPort = Integer.parseInt(port);
            if (tcpPort <= 1023 || tcpPort >= 65536)  // not privileged port
                tcpPort = -1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The address is checked first. Only IPv4 literals are looked up, so a hostname or
        // malformed text leaves addr null and shows the address toast even when the port is also
        // bad. The port must be 1024 to 65535: "80" or "70000" become -1, and non-numeric text
        // throws before assignment, so it stays -1.
        if (addr == null) {
            Toast.makeText(this, R.string.invalid_ip_address, Toast.LENGTH_SHORT).show();
        } else if (tcpPort == -1) {
            Toast.makeText(this, R.string.invalid_port, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Connect to the remote server
            Emulator.getInstance(this).setGameValue(7, 2, 0);
            // The service is stored before connect is called, so messages this connection sends
            // pass the handler's check for a live service.
            netPlayService = NetPlayManager.getInstance(activity, netPlayHandler);
            netPlayService.connect(addr, tcpPort);
            // Remembered so the connected handler can give MultiCharSelectActivity the server
            // address and port that this client dialled.
            port_server_used_by_client = tcpPort;
            ip_server_used_by_client = ip;
            // Show a modal dialog while we try connecting
            createNetWaitDialog(getText(R.string.wifi_client), getString(R.string.client_connecting)).show();
        }
    }

    /**
     * The wait dialog on screen, or null. createNetWaitDialog replaces it and each teardown path
     * sets it back to null.
     */
    private NetWaitDialog waitDialog;

    private int port_server_used_by_client;
    private String ip_server_used_by_client;

    /**
     * Indeterminate, cancellable progress dialog shown while hosting or connecting. Cancelling it
     * ends the attempt through onCancel.
     */
    private class NetWaitDialog extends ProgressDialog implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener
    {
        private DialogInterface.OnClickListener onClickListener;

        public NetWaitDialog()
        {
            super(MultiMenuActivity.this);
            setIndeterminate(true);
            setCancelable(true);
            setOnCancelListener(this);
            setOnKeyListener(this);
        }

        public void setOnClickListener(DialogInterface.OnClickListener listener)
        {
            onClickListener = listener;
        }

        /**
         * When a click listener has been set, any finger lift on the dialog counts as the positive
         * button and is consumed. Without a listener, touches get the dialog's normal handling.
         */
        @Override
        public boolean dispatchTouchEvent (MotionEvent ev)
        {
            if (onClickListener != null && ev.getAction() == MotionEvent.ACTION_UP)
            {
                onClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                return true;
            }
            else
            {
                return super.dispatchTouchEvent(ev);
            }
        }

        /**
         * Runs when the dialog is cancelled, for example by the back key, which onKey lets through
         * to the default handling.
         */
        public void onCancel(DialogInterface dialog)
        {
            // Mirror the activity behavior, remove the dialog and stop the service if canceled
            if (waitDialog != null)
            {
                waitDialog.dismiss();
                waitDialog = null;
            }

            if (netPlayService != null)
            {
                netPlayService.disconnect();
                netPlayService = null;
            }
        }

        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Let volume, home and back keys through, swallow the rest
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return false;
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                return false;
            default:
                return true;
            }
        }
    }

    /**
     * Dismisses any earlier wait dialog, so at most one is referenced. The new dialog is returned
     * unshown; callers call show.
     */
    private Dialog createNetWaitDialog(CharSequence title, CharSequence message) {
        if (waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }

        waitDialog = new NetWaitDialog();
        waitDialog.setTitle(title);
        waitDialog.setMessage(message);
        return waitDialog;
    }

    /**
     * Created as a field on the main thread, so it is bound to that thread's looper. Its messages
     * run on the UI thread, where views can be touched and activities started.
     */
    private Handler netPlayHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Messages that arrive after a cancel or a back press find no service and are dropped.
            if (netPlayService == null )
                return;

            switch (msg.what)
            {
            // Message 1 means connected. The server goes to GameMultiMenuActivity with its own
            // address and bound port. A client goes to MultiCharSelectActivity with the address
            // and port it dialled. Either way this activity finishes.
            case 1 :
            {
                if( waitDialog != null )
                {
                    waitDialog.dismiss();
                    waitDialog = null;
                }

                // Launch the game menu activity for the server
                Bundle b = new Bundle();

                if ( netPlayService.isServer() )
                {
                    b.putInt("port", server_tcp_port);
                    b.putString("ip", getServerIP());
                    Intent i = new Intent(activity, GameMultiMenuActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                    activity.finish();
                }
                else
                {
                    b.putInt("port", port_server_used_by_client);
                    b.putString("ip", ip_server_used_by_client);
                    Intent i = new Intent(activity, MultiCharSelectActivity.class);
                    i.putExtras(b);
                    activity.startActivity(i);
                    activity.finish();
                }
                break;
            }

            // Message 2 means the connection closed. Everything is torn down, the user stays on
            // this menu, and a long toast is shown.
            case 2 :
                if (netPlayService != null)
                {
                    netPlayService.disconnect();
                    netPlayService = null;
                }
                if (waitDialog != null)
                {
                    waitDialog.dismiss();
                    waitDialog = null;
                }

                int error = R.string.connection_closed;
                Toast.makeText(MultiMenuActivity.this, error, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
            }
        }
    };


    public boolean onTouch(View v, MotionEvent event)
    {
        // A pressed button gets a white glow, restored to black on release, outside or cancel.
        // Returning false lets onClick still fire.
        if (v == button_create_game || v == button_join_game || v == button_back_to_main_menu)
        {
            Button b = (Button) v;

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                b.setShadowLayer(3.0f, 3.0f, 3.0f, Color.WHITE);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                b.setShadowLayer(2.0f, 2.0f, 2.0f, Color.BLACK);
            }
        }

        return false;
    }
}
