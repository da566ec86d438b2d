package torvitix.transfer;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {
    interface TransferCallback {
        boolean saveFile(byte[] bytes, String fn); // return true if saved
        String processCommand(String command);
        void onStarted();
        void onStopped();
        void onConnected(String device);
        void onDisconnected(String device);
    }

    boolean active=false;
    int maxConnections=2;
    int idleSeconds=60;
    List<ConnectionBase> connections=new ArrayList<ConnectionBase>();
    TransferCallback callback;

    public void setActive(boolean active) {
        this.active=active;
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
