/*
 * Connects as a Bluetooth RFCOMM client to one already paired device and relays the text lines it
 * receives to registered Android Handlers. connect runs on the caller's thread: it picks the
 * bonded device whose address equals deviceAddress, starts run on a new thread, then blocks in
 * waitForConnection until run sets connected or the timeout passes. After a successful connect,
 * run reads lines until a stop request, end of stream or a read error, and then calls disconnect.
 * onError and onClosed lead to disconnect too.
 */
package torvitix.transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import torvitix.common.CloseableScope;
import torvitix.common.CommonUtils;

public class BluetoothClient extends TransferBase implements Runnable {
    static final UUID SERVICE_UUID= UUID.fromString("ea4d1b81-200a-11e0-ac64-0800200c9a66");
    public static String MSG_NO_BLUETOOTH="Bluetooth is not available";
    public static String MSG_NO_PAIRED_DEVICES="No devices have been paired";
    public static String MSG_NO_DEVICES_FOUND="No devices found";
    public static String MSG_SOCKET_FAILURE="Socket during connection failure";
    public static String MSG_SELECT_DEVICE="Select a device to connect";
    BluetoothAdapter adapter;
    BluetoothDevice device;
    BluetoothSocket socket;
    public String deviceAddress="";

    @Override
    public void onError() {
        // Setting stopRequested makes run's read loop end at its next check, while disconnect
        // closes the socket under it.
        stopRequested=true;
        disconnect();
    }

    @Override
    public void onClosed(int len) {
        stopRequested=true;
        disconnect();
    }

    public void disconnect () {
        // Repeat calls do nothing: socket is set to null below, so only the first call after a
        // connect closes the streams and tells handlers of the disconnect.
        if (socket==null) return;
        stopRequested=true;
        // Closing the scope closes the reader and writer it tracks. Clearing writer makes
        // sendStream and sendHandshake send nothing afterwards, since both test it for null.
        CommonUtils.closeQuietly(wrapper);
        wrapper=null;
        reader=null;
        writer=null;
        try {
            if (socket!=null) socket.close();
        } catch (Exception ex) {
        }
        socket=null;
        connected=false;

        // what=2 is a connection state change, arg1=2 means disconnected
        for (Handler handler : getHandlers()) {
            handler.sendMessage(Message.obtain(handler,2,2,0,null));
        }
    }

    public void connect() {
        stopRequested=false;
        // deviceAddress must be set before this call, because only already bonded devices are
        // searched.
        adapter=BluetoothAdapter.getDefaultAdapter();
        if (adapter==null) {
            notifyError(MSG_NO_BLUETOOTH);
            return;
        }

        Set<BluetoothDevice> pairedDevices=adapter.getBondedDevices();
        if (pairedDevices.size()<=0) {
            notifyError(MSG_NO_PAIRED_DEVICES);
            return;
        }

        device=null;
        for (BluetoothDevice dev : pairedDevices) {
            if (deviceAddress.equals(dev.getAddress())) {
                device=dev;
                break;
            }
        }

        if (device==null) {
            notifyError(MSG_NO_DEVICES_FOUND);
            return;
        }

        // If the socket fails to connect, run returns without setting connected. waitForConnection
        // then waits out the whole timeoutMillis, and handlers learn of the failure only from the
        // error message.
        new Thread(this).start();
        waitForConnection();
    }

    @Override
    public void run() {
        try {
            // Each connection gets a fresh scope, which disconnect closes and drops.
            wrapper=new CloseableScope();
            try {
                socket=device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                socket.connect();
            } catch (IOException ex) {
                CommonUtils.closeQuietly(socket);
                socket=null;
                notifyError(MSG_SOCKET_FAILURE+ex.getMessage());
                return;
            }

            input=socket.getInputStream();
            // Incoming lines are decoded as UTF-8, and the raw stream stays available in input.
            reader=wrapper.track(new BufferedReader(wrapper.track(new InputStreamReader(input, "UTF-8"))));
            writer=wrapper.track(new DataOutputStream(socket.getOutputStream()));
            connected=true;
        } catch (IOException ex) {
            notifyError(MSG_SOCKET_FAILURE+ex.getMessage());
            return;
        }

        if (socket!=null) {
            running=true;

            // what=2 is a connection state change, arg1=1 means connected
            for (Handler handler : getHandlers()) {
                handler.sendMessage(Message.obtain(handler,2,1,0,null));
            }

            while (!stopRequested && socket!=null && socket.isConnected()) {
                try {
                    String line=reader.readLine();
                    // A null line means the peer closed the stream.
                    if (line==null) break;
                    if (line.length()>0) {
                        // Handlers are copied under lock so that messages are sent without holding
                        // it, and addHandler can run in the meantime.
                        List<Handler> objs1=new ArrayList<Handler>();
                        synchronized(lock) {
                            if (line.length()>0) objs1.addAll(handlers);
                        }

                        // what=1 carries a received line
                        for (Handler handler : objs1) {
                            handler.sendMessage(Message.obtain(handler,1,0,0,line));
                        }
                    }
                } catch (IOException ex) {
                    break;
                }
            }
            running=false;
        }
        disconnect();
    }
}
