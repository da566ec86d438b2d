package torvitix.example;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import torvitix.srtreader.MainAct;
import torvitix.srtreader.R;

/**
 * The README's start: Robolectric is the Android host here. This does the host's part (it starts
 * MainAct with an Intent whose data is the file named by -Dsrt) and prints the rows MainAct lists.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSrtExample {
    @Test
    public void open() {
        Uri uri = Uri.fromFile(new File(System.getProperty("srt")).getAbsoluteFile());
        MainAct act = Robolectric.buildActivity(MainAct.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
        ListView list = act.findViewById(R.id.am_lvLines);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.vmr_txtTime)).getText());
            System.out.println(((TextView) row.findViewById(R.id.vmr_txtMsg)).getText());
        }
        if (adapter.getCount() == 0) System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
