/*
 * Keeps the app's preferences in static fields that other classes read, and builds an editing view
 * for them. The constructor inflates the layout and copies the statics into seek bars, checkboxes
 * and a theme spinner. save reads the controls back into the statics and writes each one to
 * AppGlobals.database. Until save runs, edits in the view do not reach the statics.
 */
package torvitix.srtreader;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import torvitix.common.CommonUtils;

public class Settings {
	/* line mode */
	public static int	lineMode=1;
	/**
	 * Stored values start at 1, but a seek bar holds value minus 1, so volume 100 appears as
	 * progress 99 and progress 0 means 1.
	 */
	public static int	speechRate=100, volume=100, pitch=100, textSize=28; 
	public static boolean	showHints=false;
	public static int	defaultTheme=2;
	public static boolean	showTimecode=true, showReadingNote=true, 
			modeA=false, modeB=false;
	public static int	themeIndex=0;
	public static String	language="en_US";
	SeekBar	volumeSeek, pitchSeek, rateSeek, textSizeSeek;
	TextView	rateValue, pitchValue, volumeValue, textSizeValue;
	CheckBox	timecodeCheck, readingNoteCheck, copyHighlightCheck;
	View root;
	Spinner	themeSpinner;
	public static boolean	copyHighlight=false;
	
	@SuppressLint("InflateParams")
	public Settings(LayoutInflater inflater) {
		root=inflater.inflate(R.layout.ly_settings, null);
		setUp(root);
	}
	private void prepare() {
	}
	private void bindViews(View root) {
		volumeSeek=CommonUtils.findViewInView(root, R.id.lo_sbVolume);
		pitchSeek=CommonUtils.findViewInView(root, R.id.lo_sbPitch);
		rateSeek=CommonUtils.findViewInView(root, R.id.lo_sbSpeechRate);
		textSizeSeek=CommonUtils.findViewInView(root, R.id.lo_sbTextSize);
		volumeValue=CommonUtils.findViewInView(root, R.id.lo_txtVolumeValue);
		pitchValue=CommonUtils.findViewInView(root, R.id.lo_txtPitchValue);
		rateValue=CommonUtils.findViewInView(root, R.id.lo_txtSpeechRateValue);
		textSizeValue=CommonUtils.findViewInView(root, R.id.lo_txtTextSizeValue);
		timecodeCheck=CommonUtils.findViewInView(root, R.id.lo_chkShowTimecode);
		readingNoteCheck=CommonUtils.findViewInView(root, R.id.lo_chkShowReadingNote);
		copyHighlightCheck=CommonUtils.findViewInView(root, R.id.lo_chkCopyHighlight);
		themeSpinner=CommonUtils.findViewInView(root, R.id.lo_spnThemes);
	}
	private void setUp(View root) {
		prepare();
		bindViews(root);
		// One listener serves all four seek bars; it picks the label by view id and shows progress
		// plus 1, so the label matches the value that save would store.
		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
	        public void onStartTrackingTouch(SeekBar seekBar) {}
	        public void onStopTrackingTouch(SeekBar seekBar) {}
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	        		boolean fromUser) {
	        	switch(seekBar.getId()) {
	        	case R.id.lo_sbVolume: volumeValue.setText(String.valueOf(progress+1)); break;
	        	case R.id.lo_sbPitch: pitchValue.setText(String.valueOf(progress+1)); break;
	        	case R.id.lo_sbSpeechRate: rateValue.setText(String.valueOf(progress+1)); break;
	        	case R.id.lo_sbTextSize: textSizeValue.setText(String.valueOf(progress+1)); break;
	        	}
	        }};
		// Progress is set before the listeners are attached, so the labels are written directly
		// from the statics below.
		volumeSeek.setProgress(volume-1);
        pitchSeek.setProgress(pitch-1);
        rateSeek.setProgress(speechRate-1);
        textSizeSeek.setProgress(textSize-1);
        volumeSeek.setOnSeekBarChangeListener(listener);
        pitchSeek.setOnSeekBarChangeListener(listener);
        rateSeek.setOnSeekBarChangeListener(listener);
        textSizeSeek.setOnSeekBarChangeListener(listener);
        volumeValue.setText(String.valueOf(volume));
        pitchValue.setText(String.valueOf(pitch));
        rateValue.setText(String.valueOf(speechRate));
        textSizeValue.setText(String.valueOf(textSize));
        timecodeCheck.setChecked(showTimecode);
        readingNoteCheck.setChecked(showReadingNote);
        copyHighlightCheck.setChecked(copyHighlight);
        // Keeps the index inside the spinner's range; for example, 5 with three themes becomes 2,
        // and -1 becomes 0.
        themeIndex=Math.min(Math.max(0,  themeIndex), themeSpinner.getCount()-1);
        // post queues the selection to run later on the UI thread instead of during construction.
        themeSpinner.post(new Runnable() {
        	@Override
        	public void run() {
        		themeSpinner.setSelection(themeIndex);
        	}
        });
	}
	/**
	 * Adds 1 back to each progress value, and writes each setting as text under its key: booleans
	 * as "1" or "0", and every call passes 1 as the last argument.
	 */
	public void save() {
		volume=volumeSeek.getProgress()+1;
    	pitch=pitchSeek.getProgress()+1;
    	speechRate=rateSeek.getProgress()+1;
    	textSize=textSizeSeek.getProgress()+1;
    	showTimecode=timecodeCheck.isChecked();
    	showReadingNote=readingNoteCheck.isChecked();
    	copyHighlight=copyHighlightCheck.isChecked();
    	themeIndex=themeSpinner.getSelectedItemPosition();
		AppGlobals.database.saveValue("volume", String.valueOf(volume), 1);
		AppGlobals.database.saveValue("pitch", String.valueOf(pitch), 1);
		AppGlobals.database.saveValue("speechRate", String.valueOf(speechRate), 1);
		AppGlobals.database.saveValue("textSize", String.valueOf(textSize), 1);
		AppGlobals.database.saveValue("showTimecode", String.valueOf(showTimecode?1:0), 1);
		AppGlobals.database.saveValue("showReadingNote", String.valueOf(showReadingNote?1:0), 1);
		AppGlobals.database.saveValue("copyHighlihgt", String.valueOf(copyHighlight?1:0), 1);
		AppGlobals.database.saveValue("themeIndex", String.valueOf(themeIndex), 1);
	}
	public View getRoot() {
		return root;
	}
}
