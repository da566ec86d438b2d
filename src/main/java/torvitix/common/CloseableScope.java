/*
 * Collects Closeable objects and closes them last-registered first, ignoring any exception a close
 * throws; track registers and returns an object in one expression. A scope works once: close drops
 * its list, so a later register or close throws NullPointerException.
 */
package torvitix.common;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class CloseableScope implements Closeable {
    List<Closeable> closeables = new ArrayList<>();

    @Override
    public void close() {
        for (int i = closeables.size() - 1; i >= 0; i--) {
            try {
                if (closeables.get(i) != null) {
                    closeables.get(i).close();
                }
            } catch (Exception ignored) {

            }
        }
        closeables.clear();
        closeables = null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Closeable> T track(Closeable object) {
        register(object);
        return (T) object;
    }

    public void register(Closeable object) {
        // Duplicates are found with equals, so an object registered twice is closed once.
        if (object != null && closeables.indexOf(object) == -1) {
            closeables.add(object);
        }
    }
}
