/*
 * Shared state and sending for a client transfer connection: the stream fields, the connection
 * flags, and a list of Android Handlers that receive events as Messages. Subclasses fill reader
 * and writer once connected and override onError and onClosed. To upload a file, sendHandshake
 * writes the "+++A" command line and sendStream then writes the length-prefixed payload, which
 * ConnectionBase reads on the other side.
 */
package torvitix.transfer;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import torvitix.common.CloseableScope;
import torvitix.common.CommonUtils;

public class TransferBase {
    CloseableScope wrapper;
    BufferedReader reader;
    DataOutputStream writer;
    InputStream input;
    int timeoutMillis=3000;
    /**
     * Monitor guarding handlers; BluetoothClient locks the same object when it copies the list.
     */
    byte[] lock=new byte[0];
    List<Handler> handlers=new ArrayList<Handler>();

    boolean connected=false;
    boolean stopRequested=false;
    boolean running=false;

    public TransferBase() {
    }
    
    static public void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void addHandler(Handler handler) {
        synchronized (lock) {
            // A handler already registered is not added again, so it gets each message once.
            if (handlers.indexOf(handler) ==-1) handlers.add(handler);
        }
    }

    public List<Handler> getHandlers() {
        // A copy is returned so callers can send messages without holding the lock.
        List<Handler> objs=new ArrayList<Handler>();
        synchronized(lock) {
            objs.addAll(handlers);
        }
        return objs;
    }

    public void sendStream(InputStream stream, int length) {
        // Before a connection, or after disconnect has cleared writer, this silently sends
        // nothing.
        if (writer ==null) return;
        
        try {
            byte[] bytes = new byte[1024];

            if (length==-1) {
                // available() need not be the whole size, so the stream is read first to count it.
                byte[] all=CommonUtils.readAll(stream);
                // For example, a 3000-byte stream with length -1 sends the int 3000, then chunks
                // of 1024, 1024 and 952 bytes.
                writer.writeInt(all.length);
                stream=new ByteArrayInputStream(all);
            } else {
                // A given length must match the bytes the stream yields, because the receiver
                // reads exactly that many after the prefix.
                writer.writeInt(length);
            }

            int len;
            while ((len = stream.read(bytes, 0, bytes.length)) != -1) {
                writer.write(bytes, 0, len);
            }
            writer.flush();
        } catch (IOException ex) {
            onError();
        }
    }

    public void sendHandshake() {
        if (writer ==null) return;

        try {
            writer.write("+++A".getBytes("UTF-8"));
            // The receiver reads the text after "+++A" as the file name, so these 8 random
            // characters name the saved file.
            writer.write(CommonUtils.randomString(8).getBytes("UTF-8"));
            writer.writeBytes(CommonUtils.LINE_SEPARATOR);
            writer.flush();
            pause(100);
        } catch (IOException ex) {
            onError();
        }
    }

    public void notifyError(String msg) {
        // what=3 carries an error text
        for (Handler handler : getHandlers()) {
            handler.sendMessage(Message.obtain(handler,3,0,0,msg));
        }
    }

    public void waitForConnection() {
        // Polls every 200 ms and returns once connected is set, once timeoutMillis (3000 by
        // default) has passed, or on interrupt, restoring the interrupt flag.
        long endMillis=System.currentTimeMillis()+timeoutMillis;
        while (endMillis>System.currentTimeMillis() && !connected) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void onError() {
        throw null;
    }

    public void onClosed(int len) {
        throw null;
    }
}
