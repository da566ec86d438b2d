/*
 * Opens files through MainAct as a host would: a UTF-8 file with a byte order mark and a GBK file
 * both become rows, and an empty file lists nothing and shows a toast. TextReader is checked on
 * plain bytes and a null stream, and parseSrt on malformed blocks.
 */
package torvitix.srtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import torvitix.common.TextReader;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Four %s slots: block 2 takes two text lines, and block 3 has no closing blank line, so only
     * the end of input ends it.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\n%s\n\n"
            + "2\n00:00:03,000 --> 00:00:04,500\n%s\n%s\n\n"
            + "3\n00:00:05,000 --> 00:00:06,000\n%s\n";

    @Test
    public void opensUtf8WithBomAndGbkAndListsTheirRows() throws Exception {
        byte[] text = String.format(SRT, "Héllo wörld", "Zwei", "Zeilen", "Ende").getBytes(StandardCharsets.UTF_8);
        byte[] bom = new byte[text.length + 3];
        // EF BB BF is the UTF-8 byte order mark, put before the text.
        bom[0] = (byte) 0xEF; bom[1] = (byte) 0xBB; bom[2] = (byte) 0xBF;
        System.arraycopy(text, 0, bom, 3, text.length);
        MainAct act = Hosts.open(Hosts.write(dir.getRoot(), "bom.srt", bom)).get();
        // Each row reads number and times, a bar, then the text; block 2's two lines are joined
        // with a space.
        assertEquals(Arrays.asList("#1 00:00:01,000->00:00:02,000|Héllo wörld",
                "#2 00:00:03,000->00:00:04,500|Zwei Zeilen", "#3 00:00:05,000->00:00:06,000|Ende"),
                Hosts.rows(act));

        String[] chinese = {"你好，欢迎来到这个城市。", "我们今天去公园散步吧，", "天气非常好，阳光明媚。", "明天见，祝你晚安！"};
        byte[] gbk = String.format(SRT, (Object[]) chinese).getBytes(Charset.forName("GBK"));
        act = Hosts.open(Hosts.write(dir.getRoot(), "gbk.srt", gbk)).get();
        List<String> rows = Hosts.rows(act);
        assertEquals(3, rows.size());
        // Only the joined middle row is compared, enough to show the GBK bytes were read as GBK.
        assertEquals("#2 00:00:03,000->00:00:04,500|" + chinese[1] + " " + chinese[2], rows.get(1));
    }

    @Test
    public void emptyFileListsNoRowsAndSaysSo() throws Exception {
        MainAct act = Hosts.open(Hosts.write(dir.getRoot(), "empty.srt", new byte[0])).get();
        assertTrue(Hosts.rows(act).isEmpty());
        // Zero bytes are refused by openUri with the unreadable-file toast.
        assertEquals(act.getString(R.string.msg_file_unreadable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerFallsBackToUtf8AndReadsNothingFromNull() {
        byte[] ascii = "plain ascii line\nsecond".getBytes(StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("plain ascii line", "second"), TextReader.readLines(new ByteArrayInputStream(ascii)));
        assertTrue(TextReader.readLines(null).isEmpty());
    }

    @Test
    public void parseSkipsBlocksWithoutTimeLineOrText() {
        // Block 1 (no time line) and block 2 (no text) are dropped, block 3 is kept, and the last
        // has no number and ends with the input.
        List<SpacedText> entries = MainAct.parseSrt(Arrays.asList(
                "1", "no time line here", "", "2", "00:00:01,000 --> 00:00:02,000", "",
                "", "3", "00:00:03,000 --> 00:00:04,000", "kept", "", "00:00:05,000-->00:00:06,000", "no number"));
        assertEquals(2, entries.size());
        assertEquals(3, entries.get(0).lineIndex);
        assertEquals("kept", entries.get(0).words[0]);
        assertEquals("00:00:06,000", entries.get(1).endTime);
        // With no number line the index stays at what the cleared block holds, 0 here.
        assertEquals(0, entries.get(1).lineIndex);
    }
}
