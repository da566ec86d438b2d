/*
 * Drives MainAct through Robolectric on a three-block file written before each test, with native
 * graphics so text is measured and a tap lands on a real character. The tests cover speaking a row
 * or its tapped word with the Settings values, highlighting and copying words, and marking two
 * ranges. They also cover bookmarks, settings and the chosen voice kept across a restart, line
 * modes and word boundaries. Hosts.open(null) stands for that restart: it resets Settings and
 * builds a new MainAct that reloads them from the database and shows the newest stored file.
 */
package torvitix.srtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import torvitix.common.HighlightTextView;
import torvitix.common.MySpinner;

/** Native graphics measure text, so a tap lands on a real character. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingJobsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    File srt;

    @Before
    public void writeFile() throws Exception {
        // Block 2 has two text lines for the line-mode and bookmark checks; the others have one.
        srt = Hosts.write(dir.getRoot(), "talk.srt", ("1\n00:00:01,000 --> 00:00:02,000\nHello there friend\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nFirst line\nSecond line\n\n"
                + "3\n00:00:05,000 --> 00:00:06,000\nGood night\n").getBytes(StandardCharsets.UTF_8));
    }

    static HighlightTextView text(View row) {
        return row.findViewById(R.id.vmr_txtMsg);
    }

    /** A finger down on the character at offset, as the screen delivers it. */
    static void tap(TextView view, int offset) {
        Layout layout = view.getLayout();
        float x = (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        float y = (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f;
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, x, y, 0);
        // Only the down event is sent; the highlight checks below show it is enough.
        view.dispatchTouchEvent(down);
    }

    @Test
    public void speechButtonSpeaksRowWithSettings() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "POSIX"));
        MainAct act = Hosts.open(srt).get();
        View row = Hosts.rowView(act, 0);
        // Disabled until the engine reports, since onCreate resets ttsReady.
        assertFalse(row.findViewById(R.id.vmr_ibnSpeech).isEnabled());
        // The init callback is invoked by hand with SUCCESS.
        shadowOf(act.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Settings.pitch = 150;
        Settings.speechRate = 80;
        Settings.volume = 50;
        // With nothing highlighted the whole row is spoken; pitch 150 and rate 80 read back from
        // the engine's parameter bundle as 150 and 80, and volume 50 arrives as 0.5 in the params
        // passed to speak.
        assertTrue(row.findViewById(R.id.vmr_ibnSpeech).performClick());
        assertEquals("Hello there friend", shadowOf(act.tts).getLastSpokenText());
        Bundle engine = ReflectionHelpers.getField(act.tts, "mParams");
        assertEquals(150, engine.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(80, engine.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat("volume"), 0.001f);

        // the highlighted word alone is spoken; a language the engine lacks is refused
        tap(text(row), 7);
        // Offset 7 is the h of there, so only that word is spoken.
        row.findViewById(R.id.vmr_ibnSpeech).performClick();
        assertEquals("there", shadowOf(act.tts).getLastSpokenText());
        // xx_YY matches no available locale, so speak refuses with the toast.
        Settings.language = "xx_YY";
        row.findViewById(R.id.vmr_ibnSpeech).performClick();
        assertEquals(act.getString(R.string.msg_language_unavailable2),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapHighlightsWordCopiesItAndTouchElsewhereClearsIt() {
        MainAct act = Hosts.open(srt).get();
        // Set after open, because Hosts.open resets Settings.
        Settings.copyHighlight = true;
        HighlightTextView first = text(Hosts.rowView(act, 0));
        tap(first, 7);
        assertEquals("there", first.getHighlightText());
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        HighlightTextView third = text(Hosts.rowView(act, 2));
        // Tapping a word in row 3 must clear row 1's highlight, as onAction's type 5 does for the
        // previous row.
        tap(third, 1);
        assertEquals("Good", third.getHighlightText());
        assertFalse(first.hasSelection());
    }

    @Test
    public void highlightRangeMarksTwoRangesOfListedRow() {
        MainAct act = Hosts.open(srt).get();
        // The row is laid out first so it has a view to mark.
        Hosts.rowView(act, 0);
        // Starts {0, 6} and ends {5, 11}: 0 to 5 is Hello, 6 to 11 is there.
        assertTrue(act.rows.get(0).highlightRange(new int[]{0, 6}, new int[]{5, 11}));
        Spanned shown = (Spanned) text(Hosts.rowView(act, 0)).getText();
        BackgroundColorSpan[] spans = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals("Hello", shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());
        assertEquals("there", shown.subSequence(shown.getSpanStart(spans[1]), shown.getSpanEnd(spans[1])).toString());
    }

    @Test
    public void longClickBookmarksRowThatPersistsPreviewsAndDeletes() {
        MainAct act = Hosts.open(srt).get();
        // A long click bookmarks row 1 with its joined text and writes the bookmark file.
        assertTrue(Hosts.rowView(act, 1).performLongClick());

        // The new MainAct shows the newest stored file, talk.srt, and loads its bookmarks from
        // disk.
        act = Hosts.open(null).get();
        assertEquals(1, act.bookmarks.size());
        assertEquals("First line Second line", act.bookmarks.get(0).text);
        shadowOf(act).clickMenuItem(R.id.menu_bookmarks);
        Hosts.idle();
        View panel = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The preview for tag 1 shows rows 0, 1 and 2.
        assertEquals("Hello there friend", ((TextView) panel.findViewById(R.id.lb_txtLine1)).getText().toString());
        assertEquals("First line Second line", ((TextView) panel.findViewById(R.id.lb_txtLine2)).getText().toString());
        assertEquals("Good night", ((TextView) panel.findViewById(R.id.lb_txtLine3)).getText().toString());
        ListView list = panel.findViewById(R.id.lb_lvData);
        // The list shows tag 1 as #2, counted from one.
        assertEquals("#2 First line Second line",
                ((TextView) list.getChildAt(0).findViewById(R.id.vbr_txtItem)).getText().toString());
        // Delete, then OK on the latest dialog; the file is rewritten without the bookmark.
        list.getChildAt(0).findViewById(R.id.vbr_ibnDel).performClick();
        Hosts.clickOk();

        // A further restart reads the rewritten file and finds no bookmarks.
        assertTrue(Hosts.open(null).get().bookmarks.isEmpty());
    }

    @Test
    public void settingsAreSavedReadBackAndApplied() {
        MainAct act = Hosts.open(srt).get();
        // Gray is the theme before anything is saved.
        assertEquals(R.style.AppThemeGray, Theme.themeStyle);
        shadowOf(act).clickMenuItem(R.id.menu_settings);
        Hosts.idle();
        View root = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((SeekBar) root.findViewById(R.id.lo_sbTextSize)).setProgress(19);
        ((SeekBar) root.findViewById(R.id.lo_sbPitch)).setProgress(119);
        ((CheckBox) root.findViewById(R.id.lo_chkShowTimecode)).setChecked(false);
        ((Spinner) root.findViewById(R.id.lo_spnThemes)).setSelection(1);
        // Progress 19 saves text size 20 and progress 119 pitch 120; theme position 1 changes the
        // index, so OK also recreates the activity in the dark theme.
        Hosts.clickOk();
        assertEquals(R.style.AppThemeDark, Theme.themeStyle);

        act = Hosts.open(null).get();
        // The values come back from the database after resetSettings put the defaults back.
        assertEquals(20, Settings.textSize);
        assertEquals(120, Settings.pitch);
        assertEquals(R.style.AppThemeDark, Theme.themeStyle);
        assertEquals(act.getColor(R.color.color_row_dark), Theme.rowColor);
        View row = Hosts.rowView(act, 0);
        // Text size is in sp: 20 times scaledDensity pixels.
        assertEquals(20 * act.getResources().getDisplayMetrics().scaledDensity,
                text(row).getTextSize(), 0.01f);
        // With timecodes hidden the time view shows only the number.
        assertEquals("#1 ", ((TextView) row.findViewById(R.id.vmr_txtTime)).getText().toString());
    }

    @Test
    public void chosenVoiceIsKept() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "POSIX"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("fr", "FR", "POSIX"));
        MainAct act = Hosts.open(srt).get();
        shadowOf(act).clickMenuItem(R.id.menu_voice);
        Hosts.idle();
        Spinner languages = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()
                .findViewById(R.id.lmc_spnLanguage);
        for (int i = 0; i < languages.getCount(); i++) {
            // The spinner lists display names, so the entry is found by Locale.FRANCE's.
            if (Locale.FRANCE.getDisplayName().equals(languages.getItemAtPosition(i))) languages.setSelection(i);
        }
        Hosts.clickOk();
        assertEquals("fr_FR", Settings.language);

        Hosts.open(null);
        // resetSettings set en_US again, so fr_FR here must come from the stored value.
        assertEquals("fr_FR", Settings.language);
    }

    @Test
    public void sampleWithoutAnyVoiceSaysUnavailable() {
        // No voice is made available in this test, so the sample's speak button gets the
        // unavailable toast.
        MainAct act = Hosts.open(srt).get();
        shadowOf(act).clickMenuItem(R.id.menu_voice);
        Hosts.idle();
        View root = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((TextView) root.findViewById(R.id.lmc_edtExample)).setText("Hello");
        root.findViewById(R.id.lmc_ibnSpeak).performClick();
        assertEquals(act.getString(R.string.msg_language_unavailable2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lineModeHidesOneLineOfTwo() {
        MainAct act = Hosts.open(srt).get();
        Spinner modes = act.findViewById(R.id.am_spnLineMode);
        // Position 1 is mode 2, which sets modeA and leaves block 2 showing only its second line.
        modes.setSelection(1);
        Hosts.idle();
        assertTrue(Settings.modeA);
        assertEquals("#2 00:00:03,000->00:00:04,000|Second line", Hosts.rows(act).get(1));
        // Position 2 is mode 3, which shows the first line instead.
        modes.setSelection(2);
        Hosts.idle();
        assertEquals("#2 00:00:03,000->00:00:04,000|First line", Hosts.rows(act).get(1));
        assertTrue(Settings.modeB);
        // Only requires that selecting on a MySpinner with no listener set does not throw.
        MySpinner unheard = new MySpinner(act, null);
        unheard.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_spinner_item, new String[]{"one"}));
        unheard.setSelection(0, false);
    }

    @Test
    public void tappedWordEndsAtSeparatorsAndTextEnds() {
        MainAct act = Hosts.open(null).get();
        HighlightTextView view = new HighlightTextView(act, null);
        view.setText("pi 3.14 ok");
        // 600 pixels keeps the text on one line, which tap needs.
        view.setLayoutParams(new ViewGroup.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 600, view.getMeasuredHeight());
        // Space and dot both end a word: offset 3 gives 3, offset 5 gives 14, and offset 9, the
        // last character, gives ok.
        String[] expected = {"pi", "3", "14", "ok"};
        int[] offsets = {0, 3, 5, 9};
        for (int i = 0; i < offsets.length; i++) {
            tap(view, offsets[i]);
            assertEquals(expected[i], view.getHighlightText());
        }
        // Offset 2 is the space, which selects nothing.
        tap(view, 2);
        assertFalse(view.hasSelection());
    }

    @Test
    public void lineModeHidesWordsByPattern() {
        // No activity is opened here, so Settings are reset directly.
        Hosts.resetSettings();
        SpacedText three = new SpacedText();
        three.words = new String[]{"a", "b", "c"};
        Settings.modeA = true;
        // Under modeA the words a, b, c show as b and c on separate lines; under modeB only a.
        assertEquals("b\nc", three.toString());
        Settings.modeA = false;
        Settings.modeB = true;
        // The cached text is dropped so the new flag takes effect, as initLineMode does.
        three.cache = null;
        assertEquals("a", three.toString());
        SpacedText one = new SpacedText();
        one.words = new String[]{"only"};
        // Still under modeB, a single word and seven words are shown whole, one word per line.
        assertEquals("only", one.toString());
        SpacedText seven = new SpacedText();
        seven.words = "1,2,3,4,5,6,7".split(",");
        assertEquals("1\n2\n3\n4\n5\n6\n7", seven.toString());
    }
}
