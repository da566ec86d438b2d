/*
 * Tracks the live connections of a transfer server and forwards connection and file events to a
 * TransferCallback. Connections register through addConnection and leave through removeConnection.
 * Each fires its callback outside the list lock and swallows any exception the callback throws.
 * EventCallback turns these events into TransferParams objects carrying an ACT_ code and delivers
 * them to a single run method. BluetoothServer supplies the listening socket and the accept loop.
 */
package torvitix.transfer;

import java.util.ArrayList;
import java.util.List;

import torvitix.common.CommonUtils;
import torvitix.srtreader.AppGlobals;

public class ConnectionManager {
    interface TransferCallback {
        boolean saveFile(byte[] bytes, String fn); // return true if saved
        /**
         * Receives each answer line before it is sent to the peer and returns the text to send;
         * null or empty sends nothing.
         */
        String processCommand(String command);
        void onStarted();
        void onStopped();
        void onConnected(String device);
        void onDisconnected(String device);
    }

    public static final int ACT_STARTED=1, ACT_STOPPED=2, ACT_CONNECTED=3, ACT_DISCONNECTED=4,
            ACT_FILE_ADDED=5;

    /**
     * The TransferCallback that an activity hands in: each event reaches run as a TransferParams.
     * A received file is written to the cache dir and announced as ACT_FILE_ADDED with its name.
     */
    public abstract static class EventCallback<T> implements TransferCallback {
        public abstract void run(T param);

        /**
         * T must be TransferParams or a supertype of it. Otherwise a subclass's run fails with a
         * ClassCastException when it receives the object.
         */
        @SuppressWarnings("unchecked")
        void post(int action, Object item) {
            run((T) new TransferParams(action, item));
        }

        @Override
        public boolean saveFile(byte[] bytes, String fn) {
            // A write failure returns false and posts no event, and ConnectionBase then sends no
            // acknowledgment.
            boolean saved=CommonUtils.writeFile(bytes, AppGlobals.cacheFile(fn).getPath());
            if (saved) post(ACT_FILE_ADDED, fn);
            return saved;
        }

        @Override
        public String processCommand(String command) {
            // The answer is returned unchanged, so the fileSaved line is sent back exactly as
            // built.
            return command;
        }

        @Override
        public void onStarted() {
            post(ACT_STARTED, null);
        }

        @Override
        public void onStopped() {
            post(ACT_STOPPED, null);
        }

        @Override
        public void onConnected(String device) {
            post(ACT_CONNECTED, device);
        }

        @Override
        public void onDisconnected(String device) {
            post(ACT_DISCONNECTED, device);
        }
    }

    boolean stopped=false;
    /**
     * This is the default limit; BluetoothServer lowers it to 1.
     */
    int maxConnections=2;
    int idleSeconds=60;
    List<ConnectionBase> connections=new ArrayList<ConnectionBase>();
    TransferCallback callback;

    public void setStopped(boolean stopped) {
        this.stopped=stopped;
    }

    public void addConnection(ConnectionBase ic) {
        String label=ic.getLabel();
        synchronized(connections) {
            connections.add(ic);
        }
        if (callback!=null) {
            try {
                callback.onConnected(label);
            } catch (Exception ex) {
            }
        }
    }

    public void closeAll() {
        synchronized(connections) {
            // onClose runs while the lock is held, so connections finishing on their own threads
            // wait in removeConnection until this loop is done.
            for (ConnectionBase ic : connections) {
                ic.onClose();
            }
        }
    }

    public int connectionCount() {
        synchronized(connections) {
            return connections.size();
        }
    }

    public void removeConnection(ConnectionBase ic) {
        String label=ic.getLabel();
        synchronized(connections) {
            connections.remove(ic);
        }
        if (callback!=null) {
            try {
                callback.onDisconnected(label);
            } catch (Exception ex) {
            }
        }
    }

    public void openServerSocket() {
        throw null;
    }
}
