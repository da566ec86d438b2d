package torvitix.srtreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: files to open, MainAct started on one, and its rows read back. */
public class Hosts {
    /** Settings are statics that outlive a test: back to the values the class starts with. */
    static void resetSettings() {
        Settings.lineMode = 1;
        Settings.modeA = Settings.modeB = false;
        Settings.volume = Settings.pitch = Settings.speechRate = 100;
        Settings.textSize = 28;
        Settings.showTimecode = Settings.showReadingNote = true;
        Settings.copyHighlight = false;
        Settings.language = "en_US";
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the latest dialog's OK button. */
    public static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Row i of MainAct's list as laid out on screen. */
    public static View rowView(MainAct act, int i) {
        idle();
        ListView list = act.findViewById(R.id.am_lvLines);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    public static File write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Starts MainAct as a user would, with the file as the Intent's data (null: none). */
    public static ActivityController<MainAct> open(File file) {
        resetSettings();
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
