/*
 * Robolectric tests for the transfer screen, which is opened from the main activity's menu as a
 * sender (role 0) or receiver (role 1). Shadow Bluetooth sockets are not linked to each other, so
 * the end-to-end test joins them with daemon pipe threads that copy bytes both ways. The helpers
 * poll threads and connection counts against fixed deadlines rather than blocking forever. The
 * tests cover a full send with bookmarks, a sender with no paired device, peers that hang up
 * early, the receiver's threads across stop and start, and framing of a stream whose length is not
 * known in advance.
 */
package torvitix.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torvitix.common.CommonUtils;
import torvitix.srtreader.AppGlobals;
import torvitix.srtreader.Hosts;
import torvitix.srtreader.MainAct;
import torvitix.srtreader.R;
import torvitix.srtreader.SubtitleLine;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Starts TransferAct as MainAct's menu item does. */
    static ActivityController<TransferAct> startFromMenu(MainAct main, int item, int role) {
        // The menu click only records the intent it would start, so the activity is then built
        // from that intent; setup() drives it through create, start and resume.
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A missing "role" extra reads as -1 and fails this check.
        assertEquals(role, intent.getIntExtra("role", -1));
        return Robolectric.buildActivity(TransferAct.class, intent).setup();
    }

    static void await(Thread thread) throws InterruptedException {
        // join returns after 5 seconds even if the thread is still running, so the next check
        // turns a timeout into a test failure.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    static void awaitConnections(ConnectionManager server, int count) {
        long start = System.currentTimeMillis();
        // Polls every 20 ms until the count is exactly equal, failing once 5 seconds have passed.
        while (server.connectionCount() != count) {
            assertTrue(System.currentTimeMillis() - start < 5000);
            CommonUtils.sleep(20);
        }
    }


    /** The radio link: copies one socket's output to another's input until the test ends. */
    static Thread pipe(InputStream from, OutputStream to) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (true) {
                try {
                    int n = from.read(buffer);
                    if (n < 0) return;
                    to.write(buffer, 0, n);
                    to.flush();
                } catch (IOException e) {
                    // the app's short-lived threads come and go: "Write end dead", "Read end dead"
                    CommonUtils.sleep(5);
                }
            }
        });
        // As a daemon, the copier never keeps the JVM alive after the test, since its loop ends
        // only on end of stream.
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void sendsStoredFilesWithBookmarkToReceiver() throws Exception {
        Hosts.open(Hosts.write(dir.getRoot(), "one.srt",
                "1\n00:00:01,000 --> 00:00:02,000\nFirst file\n".getBytes(StandardCharsets.UTF_8)));
        MainAct main = Hosts.open(Hosts.write(dir.getRoot(), "two.srt",
                "1\n00:00:01,000 --> 00:00:02,000\nSecond file\n".getBytes(StandardCharsets.UTF_8))).get();
        Hosts.rowView(main, 0).performLongClick();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        // The single bonded device is the only one the sender can connect to.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        // The receiver starts first, so its server socket exists before a peer is connected to it
        // below.
        TransferAct receiver = startFromMenu(main, R.id.menu_receive, 1).get();
        TransferAct sender = startFromMenu(main, R.id.menu_send, 0).get();
        Hosts.clickOk();
        // The client socket is read only after the OK click, once the sender holds its connection.
        BluetoothSocket client = ((BluetoothClient) sender.connection).socket;
        BluetoothSocket server = shadowOf(((BluetoothServer) receiver.worker).serverSocket).deviceConnected(device);
        // Each side's output sink is fed into the other side's input, one thread per direction,
        // making a two-way link.
        pipe(shadowOf(client).getOutputStreamSink(), shadowOf(server).getInputStreamFeeder());
        pipe(shadowOf(server).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());
        Hosts.idle();

        assertEquals(2, sender.fileAdapter.getCount());
        // In the sender's list, entry.startTime holds the file name.
        assertEquals("one.srt", sender.fileAdapter.getItem(0).entry.startTime);
        sender.allCheckBox.setChecked(true);
        Hosts.idle();
        assertTrue(sender.sendButton.isEnabled());
        long start = System.currentTimeMillis();
        sender.sendButton.performClick();
        StatusView status = sender.progressView;
        // Waits up to 20 seconds for two receiver log rows and sender progress of 2, idling the
        // main looper each pass so posted UI updates run.
        while (receiver.logAdapter.getCount() < 2 || status.progressBar.getProgress() < 2) {
            assertTrue(System.currentTimeMillis() - start < 20000);
            CommonUtils.sleep(20);
            Hosts.idle();
        }
        assertEquals(2, status.progressBar.getMax());

        List<SubtitleLine> stored = new ArrayList<>();
        AppGlobals.database.loadAll(stored);
        // Four rows are expected: the two files that were opened and the two copies the receiver
        // stored.
        assertEquals(4, stored.size());
        Map<String, String> originals = new HashMap<>();
        // Rows 2 and 3 are taken as the originals, keyed by file name in startTime. Rows 0 and 1
        // are the received copies, whose text names the stored file and whose endTime holds the
        // MD5 hex of the original's bytes.
        for (SubtitleLine line : stored.subList(2, 4)) originals.put(line.startTime, line.text);
        for (SubtitleLine received : stored.subList(0, 2)) {
            String original = originals.get(received.startTime);
            assertTrue(receiver.logAdapter.getPosition(received.startTime) >= 0);
            assertEquals(CommonUtils.toMd5Hex(read(original)), received.endTime);
            assertArrayEquals(read(original), read(received.text));
            assertArrayEquals(read(original + ".bookmark"), read(received.text + ".bookmark"));
        }
        // two.srt's bookmark is expected to read "0\tSecond file\n".
        assertEquals("0\tSecond file\n", new String(read(originals.get("two.srt") + ".bookmark"), StandardCharsets.UTF_8));
    }

    static byte[] read(String storedName) {
        // Resolves a stored name through AppGlobals.filesFile and returns that file's bytes.
        return CommonUtils.readFileBytes(AppGlobals.filesFile(storedName).getPath());
    }

    @Test
    public void senderWithoutPairedDeviceSaysSo() {
        MainAct main = Hosts.open(null).get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startFromMenu(main, R.id.menu_send, 0);
        // The sender reports the missing pairing with a toast of
        // BluetoothClient.MSG_NO_PAIRED_DEVICES.
        assertEquals(BluetoothClient.MSG_NO_PAIRED_DEVICES, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiverDropsPeerThatEndsEarly() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        TransferAct receiver = startFromMenu(Hosts.open(null).get(), R.id.menu_receive, 1).get();
        BluetoothServer server = (BluetoothServer) receiver.worker;

        // The first peer connects and closes its stream without sending anything; the server must
        // drop it, bringing the count back to 0.
        BluetoothSocket silent = shadowOf(server.serverSocket).deviceConnected(device);
        awaitConnections(server, 1);
        shadowOf(silent).getInputStreamFeeder().close();
        awaitConnections(server, 0);

        BluetoothSocket cut = shadowOf(server.serverSocket).deviceConnected(device);
        awaitConnections(server, 1);
        DataOutputStream peer = new DataOutputStream(shadowOf(cut).getInputStreamFeeder());
        // The second peer sends a header line, then after 300 ms declares 10 bytes but sends only
        // 3 and closes. The server must drop it and write nothing back, so the sink stays empty.
        peer.writeBytes("+++Acut\n");
        peer.flush();
        CommonUtils.sleep(300);
        peer.writeInt(10);
        peer.writeBytes("abc");
        peer.close();
        awaitConnections(server, 0);
        assertEquals(0, shadowOf(cut).getOutputStreamSink().available());
    }

    @Test
    public void receiverThreadsEndWhenListeningStopsAndStartAgain() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<TransferAct> controller = startFromMenu(Hosts.open(null).get(), R.id.menu_receive, 1);
        TransferAct receiver = controller.get();
        // Both threads are captured here, because a later start replaces receiver.cleanupThread.
        Thread listening = receiver.workerThread, cleanup = receiver.cleanupThread;
        BluetoothServerSocket socket = ((BluetoothServer) receiver.worker).serverSocket;
        socket.close();
        // the shadow's pending accept wakes on a peer; the accepts after it fail
        shadowOf(socket).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"));
        // The listening thread must end once its accepts fail.
        await(listening);
        // stop() must end the cleanup thread; start() must then give the receiver a new, running
        // one.
        controller.stop();
        await(cleanup);
        controller.start();
        assertTrue(receiver.cleanupThread.isAlive());
    }

    @Test
    public void streamOfUnknownLengthIsFramedWithItsWholeSize() throws Exception {
        TransferBase sender = new TransferBase();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        sender.writer = new DataOutputStream(sent);
        // A length of -1 marks the size as unknown. The 2 + 3 chunked bytes must still be framed
        // as one int, 5, followed by exactly those 5 bytes.
        sender.sendStream(new SequenceInputStream(new ByteArrayInputStream(new byte[]{1, 2}),
                new ByteArrayInputStream(new byte[]{3, 4, 5})), -1);
        DataInputStream framed = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
        assertEquals(5, framed.readInt());
        assertEquals(5, framed.available());
    }
}
