/*
 * Builds a view for choosing a text-to-speech voice locale and trying it on sample text. setUp
 * fills the spinner with the locales the engine reports as country-available, keeping a parallel
 * locales list so that spinner positions map to Locale objects. It also preselects the locale
 * whose string matches lastLocale. selectedLocale returns the chosen locale's string, and speak
 * reads the sample with the current pitch and rate.
 */
package torvitix.srtreader;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import torvitix.common.CommonUtils;
import torvitix.common.UiHelper;

public class VoicePicker {
	View root;
	Spinner languageSpinner;
	ImageButton  speakButton;
	EditText exampleText;
	TextToSpeech tts;
	/**
	 * Kept in the same order as the spinner's entries, so a spinner position indexes this list
	 * directly.
	 */
	List<Locale>	locales=new ArrayList<Locale>();
	String	savedLocale;
	
	@SuppressLint("InflateParams")
	public VoicePicker(LayoutInflater inflater, 
			TextToSpeech ttsEngine, String lastLocale){
		root=inflater.inflate(R.layout.ly_more_voices, null);
		savedLocale=lastLocale;
		tts=ttsEngine;
		setUp(root);
	}
	private void bindViews(View root) {
		languageSpinner=CommonUtils.findViewInView(root, R.id.lmc_spnLanguage);
		speakButton=CommonUtils.findViewInView(root, R.id.lmc_ibnSpeak);
		exampleText=CommonUtils.findViewInView(root, R.id.lmc_edtExample);
	}
	private void setUp(View root) {
		bindViews(root);
		ArrayAdapter<String>	spinnerArray = 
				new ArrayAdapter<String>(AppGlobals.mainActivity, 
				android.R.layout.simple_list_item_1);
		languageSpinner.setAdapter(spinnerArray);
		Locale[]	allLocales = Locale.getAvailableLocales(); 
		int countingAvail=0;
		int dbLanguageIndex=-1;
		for (Locale l:allLocales) {
			try {
				// Only LANG_COUNTRY_AVAILABLE counts, so locales with only a language match are
				// skipped, and a locale whose check throws is also skipped.
				int lngAvail=tts.isLanguageAvailable(l);
				if (lngAvail==TextToSpeech.LANG_COUNTRY_AVAILABLE) {
					locales.add(l);
					spinnerArray.add(l.getDisplayName());
					// countingAvail counts only the locales that were added, so the saved index
					// matches a spinner position.
					if (l.toString().equals(savedLocale)) dbLanguageIndex=countingAvail;
					countingAvail++;
				}
			}
			catch (Exception ex) {
			}
		}
		if (dbLanguageIndex!=-1) {
			languageSpinner.setSelection(dbLanguageIndex);
		}
		speakButton.setBackgroundResource(Theme.buttonSelector);
		speakButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content= exampleText.getText().toString();
				if (content.length()>0) {
					speak(content);
				}
			}
		});
	}
	/**
	 * Returns "" when no locale was found or no valid position is selected.
	 */
	public String selectedLocale() {
		if (locales.size()<=0) return "";
		int selPos=languageSpinner.getSelectedItemPosition(); 
		if (selPos>=0 && selPos<locales.size()) return locales.get(selPos).toString();
		return "";
	}
	public View getRoot() {
		return root;
	}
	@SuppressLint("NewApi") public void speak(String text) {
		// With no locale found the position is invalid, so the language counts as unavailable.
		int selPos= languageSpinner.getSelectedItemPosition();
		if (selPos<0 || selPos>=locales.size()) {
			UiHelper.showToastRes(R.string.msg_language_unavailable2);
			return;
		}
		Locale locale = locales.get(selPos);
		int result=tts.setLanguage(locale);
		if( result!=TextToSpeech.LANG_MISSING_DATA 
				&& result!=TextToSpeech.LANG_NOT_SUPPORTED ) { 			
			// Settings keeps percentages, so 100 becomes the normal rate of 1.0 and 150 becomes
			// 1.5.
			tts.setPitch((float)Settings.pitch/100);
			tts.setSpeechRate((float)Settings.speechRate/100);
			// Before Lollipop, speak takes parameters as a string map; later versions take a
			// Bundle and an utterance id, here null. QUEUE_FLUSH drops anything still queued.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(1.0f)); // 0..1
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
			}
			else {
				Bundle bundle= new Bundle();
				bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1);
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, null);
			}
		}
		else {
			UiHelper.showToastRes(R.string.msg_language_unavailable2);
		}
	}
}
