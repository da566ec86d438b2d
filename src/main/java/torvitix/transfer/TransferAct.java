/*
 * Moves subtitle entries from the recent-files database between two devices over Bluetooth, acting
 * as sender or receiver according to the "role" intent extra. The sender picks a paired device,
 * connects a BluetoothClient, and on Send packs each checked entry and its .note and .bookmark
 * companions into one length-prefixed packet on a background thread. Before the next entry it
 * waits up to 30 seconds for a "fileSaved" reply. The receiver runs a BluetoothServer whose
 * callback queues cached file names, and a polling thread parses each one into the database and
 * the files directory. Background threads reach the UI only through postMessage and uiHandler,
 * which use small numeric message codes.
 */
package torvitix.transfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import torvitix.common.CloseableScope;
import torvitix.common.CommonUtils;
import torvitix.common.TagUtils;
import torvitix.common.UiHelper;
import torvitix.srtreader.AppGlobals;
import torvitix.srtreader.MainAct;
import torvitix.srtreader.R;
import torvitix.srtreader.RecentFilesDb;
import torvitix.srtreader.SubtitleLine;
import torvitix.srtreader.Theme;

/**
 * Several fields here are shared between the UI thread and background threads: worker,
 * workerThread, connection, progressView, fileSaved and pendingPaths.
 */
public class TransferAct extends Activity {
    /**
     * Created in onCreate and registered on each BluetoothClient in onStart; it handles state
     * changes (what 2), JSON replies (what 1) and text messages (what 3) from the link.
     */
    protected Handler bluetoothHandler;
    Button sendButton;
    CheckBox allCheckBox = null;

    /**
     * Receiver-side server; while it is non-null, startReceiving returns at once, and onStop
     * closes and clears it.
     */
    ConnectionManager worker = null;
    /**
     * The cleanup thread compares this field with its own server thread, so setting it to null or
     * to a newer thread ends that thread's loop.
     */
    Thread workerThread;
    Thread cleanupThread;

    /**
     * Sender-side link, set once the user picks a device; it is cleared on disconnect and in
     * onStop, and Send can only be enabled while it is non-null and connected.
     */
    TransferBase connection = null;

    RelativeLayout senderLayout;
    RelativeLayout receiverLayout;

    StatusView progressView;

    ListView senderList;
    ListView receiverList;

    FileRowAdapter fileAdapter;
    ArrayAdapter<String> logAdapter;

    /**
     * Any role other than roleSender, including the default -1 when the extra is absent, takes the
     * receiver branch in initViews and onStart.
     */
    public final int roleSender = 0, roleReceiver = 1;

    int role = -1;
    /**
     * Static, so it outlives this activity instance; it is set after each received packet is
     * parsed and is never reset here.
     */
    public static boolean fileReceived = false;

    /**
     * Guarded by synchronizing on the list itself; the server callback appends and the cleanup
     * thread removes from the head, so packets are parsed in arrival order.
     */
    List<String> pendingPaths = new ArrayList<>();

    /**
     * After each file the sending thread waits on this. The Bluetooth handler notifies it when the
     * receiver answers with "fileSaved", and sets fileSaved in case the answer comes first.
     */
    Object fileSavedLock = new Object();
    boolean fileSaved = false;

    /**
     * Written by bluetoothHandler on state messages; a checkbox change enables Send only while
     * this is true.
     */
    boolean connected = false;

    /**
     * Rows are inflated with MainAct.inflater, and each reused view is rebound to the FileRow at
     * its position.
     */
    class FileRowAdapter extends ArrayAdapter<FileRow> {
        int layoutId = 0;
        int rowColor = 0xFF50C0E9;

        public FileRowAdapter(Context context, int resource, List<FileRow> objects) {
            super(context, resource, objects);
            layoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given; otherwise it inflates the layout id
            // stored by the constructor.
            if (convertView == null) {
                convertView = MainAct.inflater.inflate(layoutId, parent, false);
            }

            FileRow fr = getItem(position);
            // bindView reattaches its listeners on every call, so a recycled view always acts on
            // the FileRow bound last.
            fr.bindView(convertView);
            convertView.setTag(fr);
            return convertView;
        }
    }

    /**
     * Wraps one SubtitleLine; entry.selected holds the check state across view recycling, while
     * the view fields refer to the most recently bound view.
     */
    public class FileRow {
        public SubtitleLine entry;
        public TextView titleView;
        public CheckBox checkBox;
        public ViewGroup rowLayout;
        public View rowView;


        public FileRow(SubtitleLine entry) {
            this.entry = entry;
        }

        /**
         * Called from onDestroy to drop the database entry; bindView must not run after this,
         * because it reads entry.
         */
        public void clearEntry() {
            entry = null;
        }

        public void bindView(View v) {
            rowView = v;
            // The listeners below read the FileRow from this tag, so they act on whichever row is
            // bound now, not on the one that created them.
            rowView.setTag(this);

            rowLayout = rowView.findViewById(R.id.vtfr_rlRow);
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileRow fr = TagUtils.cast(rowView.getTag(), FileRow.class);
                    if (fr != null) {
                        // Toggling the checkbox goes through its change listener, so the selection
                        // and the Send button are updated in one place.
                        fr.checkBox.setChecked(!fr.checkBox.isChecked());
                    }
                }
            });
            checkBox = rowLayout.findViewById(R.id.vtfr_chk);
            checkBox.setTag(this);
            // The view may be recycled, so the check state comes from the stored entry rather than
            // from the widget.
            checkBox.setChecked(entry.selected);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FileRow fr = TagUtils.cast(rowView.getTag(), FileRow.class);
                    if (fr != null) {
                        fr.entry.selected = isChecked;
                        // Scans every row; for example, unchecking the only checked row of three
                        // leaves anySelected false and disables Send even while connected.
                        boolean anySelected = false;

                        for (int i = 0; i < fileAdapter.getCount(); i++) {
                            if (fileAdapter.getItem(i).entry.selected) {
                                anySelected = true;
                                break;
                            }
                        }
                        sendButton.setEnabled(anySelected && connection != null && connected);
                        fileAdapter.notifyDataSetChanged();
                    }
                }
            });
            titleView = rowLayout.findViewById(R.id.vtfr_txtItem);
            // The label is startTime, which for received entries holds the sender's fileName; the
            // list is also sorted by it.
            titleView.setText(entry.startTime);
        }
    }

    /**
     * Reads the role, hides the other role's layout, loads every database entry into a sorted
     * adapter and attaches an empty log adapter for received names.
     */
    private void initViews() {
        role = getIntent().getIntExtra("role", -1);

        senderLayout = CommonUtils.findViewIn(this, R.id.at_rlSender);
        receiverLayout = CommonUtils.findViewIn(this, R.id.at_rlReceiver);

        senderList = CommonUtils.findViewIn(this, R.id.at_lvSenderData);
        receiverList = CommonUtils.findViewIn(this, R.id.at_lvReceiverData);

        sendButton = CommonUtils.findViewIn(this, R.id.at_btnSend);
        allCheckBox = CommonUtils.findViewIn(this, R.id.at_chkAll);

        sendButton.setBackgroundResource(Theme.buttonSelector);
        sendButton.setEnabled(false);

        sendButton.setOnClickListener(sendClickListener);
        // Sets selected on every entry and refreshes the list; the Send button is not changed
        // directly here.
        allCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < fileAdapter.getCount(); i++)
                    fileAdapter.getItem(i).entry.selected = isChecked;
                fileAdapter.notifyDataSetChanged();
            }
        });

        if (role == roleSender) {
            receiverLayout.setVisibility(View.GONE);
        } else {
            senderLayout.setVisibility(View.GONE);
        }

        // Assigns the shared database before loading; receiveFile on the cleanup thread later uses
        // this same global.
        AppGlobals.database = RecentFilesDb.getInstance(getApplicationContext());

        List<SubtitleLine> fileList = new ArrayList<>();
        AppGlobals.database.loadAll(fileList);

        List<FileRow> fileRowList = new ArrayList<>();
        for (SubtitleLine sl : fileList) {
            fileRowList.add(new FileRow(sl));
        }
        // String.compareTo is case sensitive, so "B.srt" sorts before "a.srt" because 'B' (66) is
        // less than 'a' (97).
        Collections.sort(fileRowList, new Comparator<FileRow>() {
            @Override
            public int compare(FileRow lhs, FileRow rhs) {
                return lhs.entry.startTime.compareTo(rhs.entry.startTime);
            }
        });

        // The adapter's context is AppGlobals.mainActivity, not this activity.
        fileAdapter = new FileRowAdapter(AppGlobals.mainActivity, R.layout.vw_transfer_file_row, fileRowList);

        senderList.setAdapter(fileAdapter);

        logAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        receiverList.setAdapter(logAdapter);
    }

    // queues the paths of received files for processing by the cleanup thread
    ConnectionManager.EventCallback<TransferParams> callback = new ConnectionManager.EventCallback<TransferParams>() {
        @Override
        public void run(TransferParams prm) {
            Object message = null;

            // Only ACT_FILE_ADDED is handled; other actions are ignored.
            switch (prm.action) {
                case ConnectionManager.ACT_FILE_ADDED:
                    message = prm.item;
                    // This runs on the server's thread, hence the lock; items that are not Strings
                    // are not queued.
                    if (message != null && message instanceof String) {
                        synchronized (pendingPaths) {
                            pendingPaths.add(message.toString());
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Writes "response" as "ok" with the tag as "data", or as "error" with the error text; a
     * JSONException is swallowed, so the object may be left partly filled.
     */
    final void putResponse(JSONObject response, boolean ok, String tag, String error) {
        try {
            if (ok) {
                response.put("response", "ok");
                response.put("data", tag);
            } else {
                response.put("response", "error");
                response.put("data", error);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Parses a cached packet laid out as a 4-byte length and UTF-8 JSON header, then a length and
     * the file body, then a length and the bytes of the note and of the bookmark. The entry goes
     * into the database, and the companions are written only if addFile returns true. Once the
     * file opens, the cache file is deleted in finally whatever happens, and parse errors are
     * swallowed.
     */
    void receiveFile(String name) {
        if (name != null && name.length() > 0) {
            File file = AppGlobals.cacheFile(name);
            // A missing or empty cache file is left alone and is neither parsed nor deleted.
            if (file.exists() && file.length() > 0) {
                JSONObject params;
                int jsonLen;
                byte[] jsonBytes;
                int fileLen;

                // Collects the streams opened below so that finally closes them all, even when
                // parsing fails part way.
                CloseableScope scope = new CloseableScope();

                try {
                    FileInputStream fis = scope.track(new FileInputStream(file));
                    DataInputStream dis = scope.track(new DataInputStream(fis));

                    // DataInputStream.readInt reads four big-endian bytes, which matches
                    // DataOutputStream.writeInt on the sending side.
                    jsonLen = dis.readInt();
                    // Each length is checked against the whole cache file size before allocation,
                    // so a corrupt prefix such as -1, or 2,000,000 in a 50,000-byte file, throws
                    // IOException and ends the parse with the cache file deleted.
                    jsonBytes = allocateChecked(jsonLen, file.length());

                    dis.read(jsonBytes);

                    String jsonText = new String(jsonBytes, "UTF-8");
                    params = new JSONObject(jsonText);

                    SubtitleLine subtitleLine = new SubtitleLine();
                    // The cache name is kept in text, and the companion file names below are built
                    // from it.
                    subtitleLine.text = name;
                    // Header mapping: fileType goes to index, fileName to startTime, info to remarks.
                    // The sender's fileMD5 is not read; endTime is recomputed from the bytes
                    // actually received.
                    subtitleLine.index = params.optInt("fileType", 0);
                    subtitleLine.startTime = params.optString("fileName", "");
                    subtitleLine.remarks = params.optString("info", "");

                    // Second length prefix, for the main file body.
                    fileLen = dis.readInt();
                    byte[] fileBytes = allocateChecked(fileLen, file.length());
                    dis.read(fileBytes);
                    // endTime becomes the MD5 hex of the bytes read here; the sender's fileMD5 is
                    // not compared.
                    subtitleLine.endTime = CommonUtils.toMd5Hex(fileBytes);


                    // When this returns false, the companion sections are not read, but the log
                    // line is still posted and the cache file is still deleted.
                    boolean fileAdded = AppGlobals.database.addFile(subtitleLine, fileBytes);

                    if (fileAdded) {
                        String[] extraFiles = new String[]{
                            "%s%s%s.note",
                            "%s%s%s.bookmark"
                        };
                        // The order note then bookmark must match the sender, which writes them
                        // after the main file in the same order.
                        for (int i = 0; i < 2; i++) {
                            String df = extraFiles[i];
                            File extraFile = new File(String.format(df, AppGlobals.filesDir, File.separator, subtitleLine.text));
                            // Canonical paths keep companions inside filesDir; a name that
                            // resolves outside it stops the loop before anything is deleted or
                            // written.
                            if (!isInsideDir(new File(String.valueOf(AppGlobals.filesDir)), extraFile)) {
                                break;
                            }
                            // The old companion is deleted before the new length is read, so a
                            // zero length leaves no companion at all rather than a stale one.
                            extraFile.delete();

                            int dataLen = dis.readInt();
                            byte[] extraBytes;
                            // A zero length means the sender had no such file, so nothing is
                            // written.
                            if (dataLen > 0) {
                                extraBytes = allocateChecked(dataLen, file.length());
                                dis.read(extraBytes);
                                String path = extraFile.getAbsolutePath();
                                CommonUtils.writeFile(extraBytes, path);
                            }
                        }
                    }
                    // log the received file name
                    postMessage(5, subtitleLine.startTime);
                    // Set once the header and body are parsed, whether or not addFile stored the
                    // entry.
                    fileReceived = true;
                } catch (IOException | JSONException e) {
                } finally {
                    // Streams are closed before the cache file is deleted.
                    scope.close();
                    file.delete();
                }
            }
        }
    }

    /**
     * Accepts 0 through limit inclusive: with a limit of 100, a len of 0 gives an empty array, 100
     * is allowed and 101 throws.
     */
    private static byte[] allocateChecked(int len, long limit) throws IOException {
        if (len < 0 || len > limit) {
            throw new IOException("Invalid length: " + len);
        }
        return new byte[len];
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the trailing separator stops
     * "/data/files2/x" from matching the base "/data/files". getCanonicalPath may throw
     * IOException, which the caller's catch handles.
     */
    private static boolean isInsideDir(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Does nothing while a worker exists. onStop clears the worker and its thread, which ends the
     * cleanup thread, so the next onStart opens a fresh server.
     */
    void startReceiving() {
        if (worker != null) {
            return;
        }

        if (worker == null) {
            // The socket is opened and the callback assigned before the thread starts, so
            // Thread.start makes both visible to the server thread.
            worker = new BluetoothServer();
            worker.openServerSocket();
            worker.callback = callback;

            // Kept in a final local so the cleanup thread can compare identities with
            // workerThread.
            final Thread serverThread = new Thread((Runnable) worker);
            workerThread = serverThread;
            workerThread.start();

            // Polls the queue every 100 ms and parses one file at a time off the UI thread. The
            // loop ends once workerThread is no longer its server's thread (onStop nulls it), and
            // any paths still queued then have their cache files deleted.
            cleanupThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        String f = null;
                        if (workerThread != serverThread) break;
                        synchronized (pendingPaths) {
                            if (pendingPaths.size() > 0) {
                                f = pendingPaths.get(0);
                                pendingPaths.remove(0);
                            }
                        }
                        if (f == null) {
                            CommonUtils.sleep(100L);
                        } else {
                            // Parsing runs on this thread, so a slow packet only delays the next
                            // poll and never the UI.
                            receiveFile(f);
                        }
                    }
                    // Clears the field before the leftover paths are deleted.
                    cleanupThread = null;

                    // Paths are copied under the lock and the files are deleted outside it, so the
                    // callback thread never waits on file I/O.
                    List<String> leftovers = new ArrayList<>();
                    synchronized (pendingPaths) {
                        leftovers.addAll(pendingPaths);
                        pendingPaths.clear();
                    }
                    if (leftovers.size() > 0) {
                        for (String item : leftovers) {
                            File file = AppGlobals.cacheFile(item);
                            if (file.exists()) file.delete();
                        }
                    }
                }
            });
            cleanupThread.start();
        }
    }

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id check limits this shared listener to the Send button.
            if (v.getId() == R.id.at_btnSend) {
                sendSelectedFiles();
            }
        }
    };

    /**
     * Collects the selected entries in list order, shows a progress dialog and hands the sending
     * to a new thread; with no connection or no selection it returns without any feedback.
     */
    void sendSelectedFiles() {
        if (connection == null) return;

        List<SubtitleLine> selectedFiles = new ArrayList<>();
        for (int i = 0; i < fileAdapter.getCount(); i++) {
            FileRow fr = fileAdapter.getItem(i);
            SubtitleLine sl = fr.entry;
            if (sl.selected) {
                selectedFiles.add(sl);
            }
        }
        if (selectedFiles.size() <= 0) {
            return;
        }

        // progressView also serves as a cancel flag: dismissing the dialog nulls it, and the send
        // loop stops before the next entry.
        progressView = new StatusView(MainAct.inflater);
        progressView.setProgress(0, selectedFiles.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(progressView.getView());
        // This button only dismisses the dialog, which through the dismiss listener cancels the
        // entries not yet sent.
        builder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressView = null;
            }
        });
        alertDialog.show();
        Runnable sendProc = new Runnable() {
            List<SubtitleLine> lines;
            int count = 0;
            AlertDialog progressDialog;

            // Returns the Runnable itself, so the list and the dialog can be handed over inline.
            public Runnable withArgs(List<SubtitleLine> lines, int count, AlertDialog dialog) {
                this.lines = lines;
                this.count = count;
                this.progressDialog = dialog;
                return this;
            }


            @Override
            public void run() {
                // One 1 KB copy buffer is reused for every part of every entry.
                final byte[] buffer = new byte[1024];
                int len;
                CloseableScope scope;

                // Message codes: 2 starts progress with the total, 3 marks an entry starting, 4
                // marks it done and 1 shows a toast.
                postMessage(2, new Object[]{lines.size()});

                try {
                    for (int i = 0; i < lines.size(); i++) {
                        // Checked once per entry, so an entry already being sent is finished
                        // before the loop stops.
                        if (progressView == null) {
                            break;
                        }

                        scope = new CloseableScope();
                        SubtitleLine line = lines.get(i);
                        postMessage(3, new Object[]{i + 1, lines.size(), line.startTime});

                        File file = AppGlobals.filesFile(line.text);
                        // A missing or empty main file is skipped but still reported as done
                        // through code 4.
                        if (!(file.exists() && file.length() > 0)) {
                            postMessage(4, new Object[]{i + 1});
                            scope.close();
                            continue;
                        }

                        try {
                            JSONObject params = new JSONObject();
                            try {
                                params.put("fileType", line.index);
                                params.put("fileName", line.startTime);
                                params.put("fileMD5", line.endTime);
                                params.put("info", line.remarks);
                            } catch (JSONException e) {
                            }

                            // UTF-8 is always available to Java, so the empty fallback header is
                            // only a formality; it would send just a zero length prefix.
                            byte[] jsonBytes = new byte[0];
                            try {
                                jsonBytes = params.toString().getBytes("UTF-8");
                            } catch (UnsupportedEncodingException e) {
                            }

                            ByteArrayOutputStream baos = scope.track(new ByteArrayOutputStream());
                            DataOutputStream dos = scope.track(new DataOutputStream(baos));

                            // packet: length-prefixed JSON header, then the file, its notes and its bookmarks, each length-prefixed
                            int totalLen = 0;
                            // totalLen counts 4 bytes per prefix plus each payload; for example a
                            // 40-byte header, a 1,000-byte file, no note and a 20-byte bookmark
                            // give 44+1004+4+24 = 1076, the size of the packet.
                            dos.writeInt(jsonBytes.length);
                            totalLen += 4;

                            if (jsonBytes.length > 0) {
                                totalLen += jsonBytes.length;
                                dos.write(jsonBytes);
                            }

                            String[] srcFiles = new String[]{
                                "%s%s%s",
                                "%s%s%s.note",
                                "%s%s%s.bookmark"
                            };

                            // The parts go main, note, bookmark, matching the reads in
                            // receiveFile; an absent part still gets a zero length prefix.
                            for (int s = 0; s < 3; s++) {

                                String df = srcFiles[s];
                                totalLen += 4;

                                File partFile = new File(String.format(df, AppGlobals.filesDir, File.separator, line.text));
                                if (partFile.exists() && partFile.length() > 0) {
                                    // The declared length is the file size checked just above, and
                                    // the loop below then copies the stream's contents after it.
                                    dos.writeInt((int) partFile.length());
                                    totalLen += partFile.length();

                                    FileInputStream fis = scope.track(new FileInputStream(partFile));

                                    while ((len = fis.read(buffer, 0, buffer.length)) > 0) {
                                        dos.write(buffer, 0, len);
                                    }
                                } else {
                                    dos.writeInt(0);
                                }
                            }

                            // Flushes so that baos holds every byte before toByteArray.
                            dos.flush();

                            byte[] data = baos.toByteArray();
                            ByteArrayInputStream byis = scope.track(new ByteArrayInputStream(data));
                            // Both calls block this background thread, not the UI.
                            connection.sendHandshake();
                            connection.sendStream(byis, totalLen);

                            // wait until the receiver confirms with "fileSaved"
                            synchronized (fileSavedLock) {
                                try {
                                    // After 30,000 ms with no reply the loop goes on anyway; the
                                    // flag is then cleared before the next entry is sent.
                                    if (!fileSaved) fileSavedLock.wait(30000);
                                } catch (InterruptedException e) {
                                }
                                fileSaved = false;
                            }
                        } catch (IOException e) {
                            // An I/O failure on one entry shows a toast, and the loop continues
                            // with the next entry.
                            postMessage(1, getString(R.string.str_transfer_error));
                        }
                        postMessage(4, new Object[]{i + 1});
                        scope.close();
                    }
                } catch (Exception e) {
                    // Any other exception ends the whole batch, after which the dialog is still
                    // dismissed below.
                    postMessage(1, getString(R.string.str_transfer_error));
                }
                // Gives the last progress messages time to reach the UI before the dialog is
                // dismissed.
                CommonUtils.sleep(500L);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.withArgs(selectedFiles, selectedFiles.size(), alertDialog);

        Thread t = new Thread(sendProc);
        t.start();
    }

    /**
     * Created with the activity on the UI thread, so messages from the background threads run
     * there. Progress codes are ignored once progressView is null.
     */
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // toast message
                    if (msg.obj != null) {
                        String text = (String) msg.obj;
                        UiHelper.showToastText(text);
                    }
                    break;

                case 4: // item finished
                    if (progressView != null) {
                        int item = (Integer) ((Object[]) msg.obj)[0];
                        // Passes -1 as the total, whereas code 2 passes the real count.
                        progressView.setProgress(item, -1);
                    }
                    break;

                case 2: // transfer begins
                    if (progressView != null) {
                        int total = (Integer) (((Object[]) msg.obj)[0]);
                        progressView.setProgress(0, total);
                    }
                    break;

                case 3: // item starts
                    if (progressView != null) {
                        Object[] objParams = (Object[]) msg.obj;
                        int item = (Integer) objParams[0];
                        int total = (Integer) objParams[1];
                        progressView.setSecondaryProgress(item);
                        String text = String.format("%d / %d", item, total);
                        progressView.setInfo(text);
                        progressView.setItem((String) objParams[2]);
                    }
                    break;

                case 5: // log line
                    if (logAdapter != null) {
                        logAdapter.add((String) msg.obj);
                    }
                    break;
            }
        }
    };

    boolean postMessage(int messageType, Object messageParams) {
        // Message.obtain takes a pooled Message with arg1 and arg2 set to 0; the result is whether
        // the message was queued.
        return uiHandler.sendMessage(Message.obtain(uiHandler, messageType, 0, 0, messageParams));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(Theme.themeStyle);

        setContentView(R.layout.act_transfer);
        initViews();

        // Codes here are separate from uiHandler's; toasts are forwarded through postMessage with
        // code 1.
        bluetoothHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2: // connection state changed
                        switch (msg.arg1) {
                            case 1: // connected
                                connected = true;
                                postMessage(1, getString(R.string.str_connected));
                                break;

                            case 2: // disconnected
                                connected = false;
                                postMessage(1, getString(R.string.str_disconnected));
                                // Clearing the link lets the positive button in onStart's device
                                // dialog create a new client, since it connects only while
                                // connection is null.
                                connection = null;
                                sendButton.setEnabled(false);
                                break;
                        }
                        break;

                    case 1: // JSON response from the receiver
                        String json = TagUtils.cast(msg.obj, String.class);
                        if (!TagUtils.isEmpty(json)) {
                            JSONObject params;
                            try {
                                params = new JSONObject(json);
                                String cmd = params.optString("cmd", "");
                                params.optJSONArray("data");

                                switch (cmd) {
                                    case "fileSaved":
                                        // The flag is set before notify, so a reply that arrives
                                        // before the sender starts waiting is not lost.
                                        synchronized (fileSavedLock) {
                                            fileSaved = true;
                                            fileSavedLock.notify();
                                        }
                                        break;
                                }
                            } catch (JSONException e) {
                            }
                        }
                        break;

                    case 3: // text message
                        postMessage(1, TagUtils.cast(msg.obj, String.class));
                        break;
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Drops each row's entry before clearing the adapter.
        for (int i = 0; i < fileAdapter.getCount(); i++) {
            FileRow fr = fileAdapter.getItem(i);
            fr.clearEntry();
        }
        fileAdapter.clear();
        super.onDestroy();
    }

    /**
     * The sender role shows the device dialog on every start; any other role starts the receiving
     * server, which does nothing if one is already running.
     */
    @Override
    protected void onStart() {
        UiHelper.currentContext = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppGlobals.setActivity(this);

        if (role == roleSender) {
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            if (bta != null) {
                if (bta.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
                        for (BluetoothDevice device : pairedDevices) {
                            // Each item is the name, the line separator and the address; the
                            // positive button splits on the same separator and uses the second
                            // part as the address.
                            adapter.add(device.getName() + CommonUtils.LINE_SEPARATOR + device.getAddress());
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(BluetoothClient.MSG_SELECT_DEVICE);

                        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AlertDialog ad = (AlertDialog) dialogInterface;
                                // The choice is stored on the list view's tag, where the positive
                                // button reads it.
                                ad.getListView().setTag(i);
                            }
                        });
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AlertDialog ad = (AlertDialog) dialogInterface;
                                ArrayAdapter<String> adapter = (ArrayAdapter) ad.getListView().getAdapter();

                                Integer index = TagUtils.cast(ad.getListView().getTag(), Integer.class);
                                // If the user never tapped an item the tag is null, so the first
                                // device, which the dialog shows preselected, is used.
                                if (index == null && adapter.getCount() > 0) {
                                    index = 0;
                                }
                                if (index != null && adapter.getCount() > 0) {
                                    if (index >= 0 && index < adapter.getCount()) {
                                        if (connection == null) {
                                            String item = adapter.getItem(index);
                                            String[] parts = item.split(CommonUtils.LINE_SEPARATOR);
                                            if (parts.length >= 2) {
                                                BluetoothClient cli = new BluetoothClient();
                                                cli.deviceAddress = parts[1];
                                                cli.addHandler(bluetoothHandler);
                                                cli.connect();
                                                // Stored as soon as connect is called; Send stays
                                                // disabled until a "connected" state message arrives
                                                // and a checkbox changes.
                                                connection = cli;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.show();
                    } else {
                        UiHelper.showToastText(BluetoothClient.MSG_NO_PAIRED_DEVICES);
                    }
                }
            } else {
                UiHelper.showToastText(BluetoothClient.MSG_NO_BLUETOOTH);
            }
        } else {
            startReceiving();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Closes the sender link and clears it, so the next onStart can connect again.
        if (connection != null) {
            connection.onClosed(8000);
            connection = null;
        }

        if (worker != null) {
            worker.setStopped(true);
            CommonUtils.closeQuietly((Closeable) worker);
            worker = null;
            // Nulling this field makes the cleanup thread leave its loop and delete any cached
            // files still queued.
            workerThread = null;
        }

        UiHelper.currentContext = null;

        super.onStop();
    }
}
