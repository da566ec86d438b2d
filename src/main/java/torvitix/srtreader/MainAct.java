/*
 * Reads the .srt file named by the starting Intent and copies its bytes into app storage through
 * RecentFilesDb. It splits the file into SpacedText entries with parseSrt and shows one MessageRow
 * per entry through LineAdapter. onCreate must fill the globals and the database before
 * loadSettings, and load the settings before the theme and layout are built. Row gestures reach
 * onAction, which appends bookmarks to a tab-separated file beside the stored file, speaks through
 * the TextToSpeech engine, or clears the previous row's highlight. The options menu opens the
 * settings, voice and bookmark dialogs or starts TransferAct.
 */
package torvitix.srtreader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import torvitix.common.CommonUtils;
import torvitix.common.FastScrollController;
import torvitix.common.HighlightTextView;
import torvitix.common.MySpinner;
import torvitix.common.TextReader;
import torvitix.common.UiHelper;
import torvitix.transfer.TransferAct;

/**
 * The reading screen: opens an .srt file (the Intent's data), stores it, lists its lines and
 * handles the rows' actions and the options menu.
 */
public class MainAct extends Activity implements MessageRow.RowListener {
	/**
	 * Static, so the Settings and VoicePicker views built in showSettings and showVoices can use
	 * it; it is set again on each onCreate.
	 */
	public static LayoutInflater inflater;
	/**
	 * Static and reset on every onCreate; only the engine's onInit makes it true, after which
	 * every row refreshes its speech button.
	 */
	public static boolean ttsReady=false;
	/** Files of this size or larger are not opened. */
	static final int MAX_FILE_SIZE=4*1024*1024;

	TextToSpeech tts;
	ListView listView;
	LineAdapter adapter;
	/**
	 * The adapter's own list: a row's rowIndex is its position here, and any change needs
	 * notifyDataSetChanged.
	 */
	List<MessageRow> rows=new ArrayList<MessageRow>();
	/** Shared with BookmarkPanel, which edits it in place. */
	List<TaggedText> bookmarks=new ArrayList<TaggedText>();
	/** Stored name of the file shown, null when none is. */
	String openName;
	/**
	 * Last row that reported action 5; null until a row is touched.
	 */
	MessageRow touchedRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// UiHelper and AppGlobals are pointed at this activity before anything below shows a toast
		// or touches storage.
		UiHelper.appContext=getApplicationContext();
		UiHelper.currentContext=this;
		AppGlobals.setActivity(this);
		// The database must exist before loadSettings, which reads every value through it.
		AppGlobals.database=RecentFilesDb.getInstance(this);
		// A static survives recreate, so speech stays off until the new engine reports in.
		ttsReady=false;
		loadSettings();
		Theme.applyTheme(this, Settings.themeIndex);
		UiHelper.themeResId=Theme.dialogTheme;
		HighlightTextView.setSelectionHighlight(Theme.accentColor);
		inflater=getLayoutInflater();
		setContentView(R.layout.act_main);
		listView=CommonUtils.findViewIn(this, R.id.am_lvLines);
		new FastScrollController(listView, 1000);
		adapter=new LineAdapter(this, R.layout.vw_message_row, rows);
		listView.setAdapter(adapter);
		initLineMode();
		// onInit can arrive after the rows are built, so it refreshes their speech buttons itself.
		tts=new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				ttsReady=status==TextToSpeech.SUCCESS;
				for (MessageRow row:rows) row.updateSpeechButton();
			}
		});
		Uri uri=getIntent().getData();
		// Only a fresh start stores the Intent's file; after recreate, such as a theme change,
		// savedInstanceState is non-null and the newest stored file is shown instead, so the same
		// file is not stored twice.
		if (savedInstanceState==null && uri!=null) openUri(uri);
		else showNewest();
	}

	@Override
	protected void onStart() {
		super.onStart();
		UiHelper.currentContext=this;
		AppGlobals.setActivity(this);
	}

	@Override
	protected void onDestroy() {
		tts.shutdown();
		for (MessageRow row:rows) row.release();
		rows.clear();
		super.onDestroy();
	}

	/** Reads back what Settings.save and the voice picker stored; missing values keep theirs. */
	static void loadSettings() {
		// Each value falls back to its current one, so a missing key keeps the Settings default.
		Settings.volume=savedInt("volume", Settings.volume);
		Settings.pitch=savedInt("pitch", Settings.pitch);
		Settings.speechRate=savedInt("speechRate", Settings.speechRate);
		Settings.textSize=savedInt("textSize", Settings.textSize);
		// Booleans are stored as integers: only 1 reads as true.
		Settings.showTimecode=savedInt("showTimecode", Settings.showTimecode?1:0)==1;
		Settings.showReadingNote=savedInt("showReadingNote", Settings.showReadingNote?1:0)==1;
		Settings.copyHighlight=savedInt("copyHighlihgt", Settings.copyHighlight?1:0)==1;
		// Unlike the rest, a missing theme falls back to Settings.defaultTheme, not to the current
		// index.
		Settings.themeIndex=savedInt("themeIndex", Settings.defaultTheme);
		String language=AppGlobals.database.loadValue("language");
		if (language!=null) Settings.language=language;
	}

	static int savedInt(String name, int fallback) {
		// loadValue gives null for a missing name, and the fallback then depends on parseIntOr
		// returning it.
		return CommonUtils.parseIntOr(AppGlobals.database.loadValue(name), fallback);
	}

	/** Stores the file under a new random name and shows it; a missing, empty or too large one is refused. */
	void openUri(Uri uri) {
		// A null result or zero bytes end here with a toast; nothing is stored or shown.
		byte[] bytes=CommonUtils.readUri(this, uri, MAX_FILE_SIZE);
		if (bytes==null || bytes.length==0) {
			UiHelper.showToastRes(R.string.msg_file_unreadable);
			return;
		}
		// Fields follow RecentFilesDb's layout: text is a new eight-character stored name, index 0
		// the type, startTime the Uri's last segment, endTime the MD5 hex of the bytes, remarks
		// empty.
		SubtitleLine file=new SubtitleLine(CommonUtils.randomString(8), 0,
				uri.getLastPathSegment(), CommonUtils.toMd5Hex(bytes), "", "");
		// Shown only when addFile both wrote the bytes and inserted the record.
		if (AppGlobals.database.addFile(file, bytes)) showFile(file.text);
	}

	void showNewest() {
		List<SubtitleLine> files=new ArrayList<SubtitleLine>();
		// loadAll returns newest first, so index 0 is the file added last; with none stored
		// nothing is shown.
		AppGlobals.database.loadAll(files);
		if (!files.isEmpty()) showFile(files.get(0).text);
	}

	void showFile(String name) {
		// Set first so bookmarkPath names this file's bookmarks.
		openName=name;
		List<String> lines=new ArrayList<String>();
		// A read failure is swallowed and lines stays empty, so no rows are listed but bookmarks
		// still load.
		try (FileInputStream in=new FileInputStream(AppGlobals.filesFile(name))) {
			lines=TextReader.readLines(in);
		} catch (IOException e) {
		}
		for (SpacedText entry:parseSrt(lines)) {
			MessageRow row=new MessageRow(entry, this);
			row.rowIndex=rows.size();
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
		loadBookmarks();
	}

	/**
	 * SRT blocks: a number, "start --> end", then text lines up to a blank line. A block without
	 * its time line or without text is skipped.
	 */
	static List<SpacedText> parseSrt(List<String> lines) {
		List<SpacedText> entries=new ArrayList<SpacedText>();
		SubtitleLine block=new SubtitleLine();
		List<String> text=new ArrayList<String>();
		boolean timed=false;
		// Runs one step past the end with an empty line, so a last block without a closing blank
		// line is still flushed.
		for (int i=0; i<=lines.size(); i++) {
			String line=i<lines.size()? lines.get(i).trim() : "";
			int arrow=line.indexOf("-->");
			// A blank line ends the block, which becomes an entry only with a time line and text:
			// 1, no time line here, blank is dropped as never timed; 2, a time line, blank is
			// dropped for lack of text.
			if (line.isEmpty()) {
				if (timed && !text.isEmpty()) {
					SpacedText entry=new SpacedText();
					entry.words=text.toArray(new String[0]);
					entry.lineIndex=block.index;
					entry.startTime=block.startTime;
					entry.endTime=block.endTime;
					entry.speaker=block.remarks;
					entry.note=block.reading;
					entries.add(entry);
				}
				block.clear();
				text.clear();
				timed=false;
			} else if (timed) {
				text.add(line);
			} else if (arrow>=0) {
				// 00:00:05,000-->00:00:06,000 splits into 00:00:05,000 and 00:00:06,000, with
				// spaces around the arrow trimmed.
				block.startTime=line.substring(0, arrow).trim();
				block.endTime=line.substring(arrow+3).trim();
				timed=true;
			} else {
				// Any other line before the time line is read as the block number; a non-number
				// keeps the index already held.
				block.index=CommonUtils.parseIntOr(line, block.index);
			}
		}
		return entries;
	}

	static String rowText(MessageRow row) {
		// Joins all words with single spaces whatever the line mode: First line and Second line
		// give First line Second line.
		return TextUtils.join(" ", row.entry.words);
	}

	void loadBookmarks() {
		// Cleared rather than replaced because BookmarkPanel holds this same list.
		bookmarks.clear();
		byte[] bytes=CommonUtils.readFileBytes(bookmarkPath());
		if (bytes==null) return;
		for (String line:new String(bytes, StandardCharsets.UTF_8).split("\n")) {
			// Splits at the first tab only: 1, tab, First line gives tag 1 and that text; tab>0
			// skips lines with no tab or an empty tag, and a non-numeric tag becomes 0.
			int tab=line.indexOf('\t');
			if (tab>0) bookmarks.add(new TaggedText(CommonUtils.parseIntOr(line.substring(0, tab), 0),
					line.substring(tab+1)));
		}
	}

	/** One bookmark a line: tag, a tab, text. */
	void saveBookmarks() {
		// With no file open there is no bookmark file to name, so nothing is written.
		if (openName==null) return;
		StringBuilder builder=new StringBuilder();
		// The whole file is rewritten from the list each time, so deletes made in place are saved
		// by the same call.
		for (TaggedText b:bookmarks) builder.append(b.tag).append('\t').append(b.text).append('\n');
		CommonUtils.writeFile(builder.toString().getBytes(StandardCharsets.UTF_8), bookmarkPath());
	}

	/** The open file's bookmarks, beside it in the files dir. */
	String bookmarkPath() {
		return AppGlobals.filesFile(openName+".bookmark").getPath();
	}

	@Override
	public void onAction(View v, MessageRow msgRow, int type) {
		// Only types 3, 4 and 5 are handled; any other type is ignored.
		switch (type) {
		case 3:
			bookmarks.add(new TaggedText(msgRow.rowIndex, rowText(msgRow)));
			saveBookmarks();
			break;
		case 4:
			// Speaks the highlighted word when there is one, otherwise the row's whole text.
			speak(msgRow.holder.messageText.getHighlightText());
			break;
		case 5:
			// The old row's spans are cleared only when a different row is touched and the old one
			// still has a holder.
			if (touchedRow!=null && touchedRow!=msgRow && touchedRow.holder!=null)
				touchedRow.holder.messageText.clearSpans();
			touchedRow=msgRow;
			break;
		}
	}

	/** Speaks with the settings' language, pitch, rate and volume. */
	void speak(String text) {
		// Starts as not supported, so a language matching no available locale ends at the toast.
		int result=TextToSpeech.LANG_NOT_SUPPORTED;
		for (Locale l:Locale.getAvailableLocales()) {
			// Compared with Locale.toString, so Settings.language must look like en_US.
			if (l.toString().equals(Settings.language)) {
				result=tts.setLanguage(l);
				break;
			}
		}
		if (result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED) {
			UiHelper.showToastRes(R.string.msg_language_unavailable2);
			return;
		}
		// Settings keep percentages: pitch 150 gives 1.5, rate 80 gives 0.8, volume 50 gives 0.5.
		tts.setPitch((float)Settings.pitch/100);
		tts.setSpeechRate((float)Settings.speechRate/100);
		Bundle bundle=new Bundle();
		bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (float)Settings.volume/100);
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, null);
	}

	/** Line mode 1 shows both lines, 2 hides the A lines, 3 the B lines. */
	void initLineMode() {
		MySpinner spinner=CommonUtils.findViewIn(this, R.id.am_spnLineMode);
		ArrayAdapter<NamedOption> modes=new ArrayAdapter<NamedOption>(this,
				android.R.layout.simple_spinner_item);
		String[] names=getResources().getStringArray(R.array.line_modes);
		// Values are positions plus one, so the first line_modes name is mode 1;
		// setSelection(lineMode-1) relies on the same order.
		for (int i=0; i<names.length; i++) modes.add(new NamedOption(names[i], i+1));
		spinner.setAdapter(modes);
		spinner.setSelection(Settings.lineMode-1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int mode=((NamedOption) parent.getItemAtPosition(position)).value;
				Settings.lineMode=mode;
				Settings.modeA=mode==2;
				Settings.modeB=mode==3;
				// Each entry caches its text, so the cache is dropped to rebuild it with the new
				// flags.
				for (MessageRow row:rows) row.entry.cache=null;
				adapter.notifyDataSetChanged();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings: showSettings(); return true;
		case R.id.menu_voice: showVoices(); return true;
		case R.id.menu_bookmarks: showBookmarks(); return true;
		case R.id.menu_send: startTransfer(0); return true;
		case R.id.menu_receive: startTransfer(1); return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void showSettings() {
		final Settings settings=new Settings(inflater);
		final int theme=Settings.themeIndex;
		UiHelper.showDialog(null, null, settings.getRoot(), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				settings.save();
				// recreate runs onCreate again with saved state, which shows the newest stored
				// file instead of storing the Intent's file again; other changes only need the
				// rows redrawn.
				if (Settings.themeIndex!=theme) recreate();
				else adapter.notifyDataSetChanged();
			}
		});
	}

	void showVoices() {
		final VoicePicker picker=new VoicePicker(inflater, tts, Settings.language);
		UiHelper.showDialog(null, null, picker.getRoot(), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String locale=picker.selectedLocale();
				// An empty string means no voice was chosen, so the language stays as it was.
				if (!locale.isEmpty()) {
					Settings.language=locale;
					AppGlobals.database.saveValue("language", locale, 1);
				}
			}
		});
	}

	void showBookmarks() {
		new BookmarkPanel(this, bookmarks, new BookmarkPanel.BookmarkListener() {
			@Override
			public void onDelete(View view, BookmarkPanel.BookmarkRow row) {
				// The panel edits the shared list in place, so saving rewrites the file without
				// the deleted bookmark.
				saveBookmarks();
			}
			@Override
			public void onPreview(View view, BookmarkPanel.BookmarkRow row, List<String> outText) {
				int tag=row.bookmark.tag;
				// Previews the bookmarked row with its neighbours: tag 1 gives rows 0 to 2, tag 0
				// only rows 0 and 1, the last row itself and the one before.
				for (int i=Math.max(0, tag-1); i<=tag+1 && i<rows.size(); i++) outText.add(rowText(rows.get(i)));
			}
		}).showDialog();
	}

	/** role 0 sends the stored files, 1 receives. */
	void startTransfer(int role) {
		startActivity(new Intent(this, TransferAct.class).putExtra("role", role));
	}
}
