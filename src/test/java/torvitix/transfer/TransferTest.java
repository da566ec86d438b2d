package torvitix.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
    static TransferAct startFromMenu(MainAct main, int item, int role) {
        shadowOf(main).clickMenuItem(item);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(role, intent.getIntExtra("role", -1));
        return Robolectric.buildActivity(TransferAct.class, intent).setup().get();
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
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        TransferAct receiver = startFromMenu(main, R.id.menu_receive, 1);
        TransferAct sender = startFromMenu(main, R.id.menu_send, 0);
        Hosts.clickOk();
        BluetoothSocket client = ((BluetoothClient) sender.connection).socket;
        BluetoothSocket server = shadowOf(((BluetoothServer) receiver.worker).serverSocket).deviceConnected(device);
        pipe(shadowOf(client).getOutputStreamSink(), shadowOf(server).getInputStreamFeeder());
        pipe(shadowOf(server).getOutputStreamSink(), shadowOf(client).getInputStreamFeeder());
        Hosts.idle();

        assertEquals(2, sender.fileAdapter.getCount());
        assertEquals("one.srt", sender.fileAdapter.getItem(0).entry.startTime);
        sender.allCheckBox.setChecked(true);
        Hosts.idle();
        assertTrue(sender.sendButton.isEnabled());
        long start = System.currentTimeMillis();
        sender.sendButton.performClick();
        StatusView status = sender.progressView;
        while (receiver.logAdapter.getCount() < 2 || status.progressBar.getProgress() < 2) {
            assertTrue(System.currentTimeMillis() - start < 20000);
            CommonUtils.sleep(20);
            Hosts.idle();
        }
        assertEquals(2, status.progressBar.getMax());

        List<SubtitleLine> stored = new ArrayList<>();
        AppGlobals.database.loadAll(stored);
        assertEquals(4, stored.size());
        Map<String, String> originals = new HashMap<>();
        for (SubtitleLine line : stored.subList(2, 4)) originals.put(line.startTime, line.text);
        for (SubtitleLine received : stored.subList(0, 2)) {
            String original = originals.get(received.startTime);
            assertTrue(receiver.logAdapter.getPosition(received.startTime) >= 0);
            assertEquals(CommonUtils.toMd5Hex(read(original)), received.endTime);
            assertArrayEquals(read(original), read(received.text));
            assertArrayEquals(read(original + ".bookmark"), read(received.text + ".bookmark"));
        }
        assertEquals("0\tSecond file\n", new String(read(originals.get("two.srt") + ".bookmark"), StandardCharsets.UTF_8));
    }

    static byte[] read(String storedName) {
        return CommonUtils.readFileBytes(AppGlobals.filesFile(storedName).getPath());
    }

    @Test
    public void senderWithoutPairedDeviceSaysSo() {
        MainAct main = Hosts.open(null).get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startFromMenu(main, R.id.menu_send, 0);
        assertEquals(BluetoothClient.MSG_NO_PAIRED_DEVICES, ShadowToast.getTextOfLatestToast());
    }
}
