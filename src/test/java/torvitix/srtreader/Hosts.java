package torvitix.srtreader;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: files to open, MainAct started on one, and its rows read back. */
public class Hosts {
    public static File write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    public static ActivityController<MainAct> open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, file == null ? null : Uri.fromFile(file));
        return Robolectric.buildActivity(MainAct.class, intent).setup();
    }

    /** Each row as its time line, a bar, and its text. */
    public static List<String> rows(MainAct act) {
        ListView list = act.findViewById(R.id.am_lvLines);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.vmr_txtTime)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.vmr_txtMsg)).getText());
        }
        return rows;
    }
}
