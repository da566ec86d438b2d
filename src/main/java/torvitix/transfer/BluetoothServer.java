/*
 * Listens for Bluetooth RFCOMM clients and hands each accepted socket to an IncomingConnection
 * running on its own thread. openServerSocket must be called before run; if listening failed,
 * serverSocket stays null and run returns at once with no callback. Otherwise run reports
 * onStarted once, then accepts in a loop until stopped or until accept throws, and finally reports
 * onStopped. close makes accept throw by closing the server socket.
 */
package torvitix.transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import torvitix.common.CommonUtils;

public class BluetoothServer extends ConnectionManager implements Closeable, Runnable {
    static final UUID SERVICE_UUID= UUID.fromString("ea4d1b81-200a-11e0-ac64-0800200c9a66");
    BluetoothServerSocket serverSocket;
    final BluetoothAdapter adapter;

    public BluetoothServer () {
        // One client at a time: a socket accepted while another connection is tracked is closed
        // straight away.
        maxConnections=1;
        adapter=BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void setStopped(boolean stopped) {
        super.setStopped(stopped);
        // Stopping closes every tracked connection's socket first, then the server socket, which
        // ends the blocked accept in run.
        if (this.stopped) {
            closeAll();
            close();
        }
    }

    @Override
    public void close() {
        if (serverSocket!=null) {
            stopped=true;
            synchronized(connections) {
                // The list is cleared without removeConnection, so onDisconnected arrives later,
                // from each IncomingConnection's own finish.
                connections.clear();
            }

            CommonUtils.closeQuietly(serverSocket);
            serverSocket=null;
        }
    }

    @Override
    public void openServerSocket() {
        BluetoothServerSocket ret=null;
        try {
            // Insecure listening lets clients connect without authenticated pairing. An
            // IOException leaves serverSocket null.
            ret=adapter.listenUsingInsecureRfcommWithServiceRecord("torvitix.srtreader.bluetooth", SERVICE_UUID);
        } catch (IOException ex) {
        }
        serverSocket=ret;
    }

    @Override
    public void run() {
        if (serverSocket==null) return;

        boolean started=false;
        while (!stopped) {
            try {
                if (!started && callback!=null) {
                    started=true;
                    try {
                        callback.onStarted();
                    } catch (Exception ex) {
                    }
                }

                BluetoothSocket socket=serverSocket.accept();
                if (socket!=null) {
                    synchronized(this) {
                        if (connectionCount()<maxConnections) {
                            IncomingConnection ic=new IncomingConnection(this, socket);
                            // The connection is registered before its thread starts, so the next
                            // accept already counts it toward maxConnections.
                            addConnection(ic);
                            (new Thread(ic)).start();
                        } else {
                            try {
                                socket.close();
                            } catch (IOException ex1) {
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // A failed accept means the socket is closed or Bluetooth is off: stop listening.
                break;
            }
        }

        if (callback!=null) {
            try {
                callback.onStopped();
            } catch (Exception ex) {
            }
        }
    }
}
