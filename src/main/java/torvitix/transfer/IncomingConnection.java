/*
 * Serves one accepted Bluetooth socket on its own thread, passing each non-empty line to
 * handleCommand until the peer closes, a read fails or closed is set. The constructor builds every
 * stream; if any step throws, ready stays false and run ends at once. On exit, the streams are
 * closed, the connection is removed from its manager and the socket is closed.
 */
package torvitix.transfer;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import torvitix.common.CloseableScope;
import torvitix.common.CommonUtils;

public class IncomingConnection extends ConnectionBase implements Runnable {
    CloseableScope wrapper=new CloseableScope();
    BluetoothSocket socket;

    public IncomingConnection(ConnectionManager server, BluetoothSocket socket) {
        this.server=server;
        this.socket=socket;
        try {
            // The label has the form "[address] name", and removeConnection passes it to
            // onDisconnected.
            label="["+socket.getRemoteDevice().getAddress().toString()+"] "+socket.getRemoteDevice().getName();
            dataIn=wrapper.track(new DataInputStream(this.socket.getInputStream()));
            reader=wrapper.track(new BufferedReader(wrapper.track(new InputStreamReader(dataIn, "UTF-8"))));
            writer=wrapper.track(new DataOutputStream(this.socket.getOutputStream()));
            ready=true;
        } catch (IOException ex) {
        }
    }

    @Override
    public void onClose() {
        closed=true;
        // A second call, for example from closeAll and then from run's exit, only sets closed.
        if (socket==null) return;
        try {
            socket.close();
        } catch (IOException ex) {
        }
        socket=null;
    }

    @Override
    public String getLabel() {
        if (socket!=null) {
            return label;
        }
        return super.getLabel();
    }

    public void finish() {
        closed=true;
        CommonUtils.closeQuietly(wrapper);
        server.removeConnection(this);
    }

    @Override
    public void run() {
        while (ready && !closed && socket!=null && socket.isConnected()) {
            try {
                String line=reader.readLine();
                if (line==null) break;
                if (line.length()>0) handleCommand(line);
            } catch (IOException ex) {
                break;
            }
        }
        // finish runs before onClose because getLabel returns the label only while socket is
        // non-null; in the reverse order, onDisconnected would get "Unknown".
        finish();
        onClose();
    }
}
