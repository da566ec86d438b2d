/*
 * Holds one subtitle split into words along with its speaker, times and note, and joins the words
 * with AppGlobals.lineSeparator for display. toString caches its result and, when modeA or modeB
 * is on, can leave out words according to SubtitleLine.patterns.
 */
package torvitix.srtreader;

public class SpacedText {
	public String[] words;
	public String speaker="", startTime="", endTime="", 
			cache=null, note="";
	public int	lineIndex=0;
	/**
	 * Every word is preceded by the separator, and substring(1) drops the first character of the
	 * result; with no words the result is "".
	 */
	public String joinWords() {
		StringBuilder builder = new StringBuilder();
		for (String s:words) {
			builder.append(AppGlobals.lineSeparator);
			builder.append(s);
		}
		if (builder.length()>1) return builder.substring(1);
		return "";
	}
	public void reset() {
		speaker=null;
		startTime=null;
		endTime=null; 
		cache=null;
		words=null;
		note=null;
	}
	/**
	 * The string is built only while cache is null, so later changes to words, modeA or modeB show
	 * only after cache is set back to null, for example by reset.
	 */
	public String toString() {
		if (cache==null) {
			int l=words.length;
			if ((Settings.modeA || Settings.modeB) && 
					l<=SubtitleLine.patterns.length) {
				if (l<=0) cache="";
				else {
					if (l==1) cache=words[0];
					else {
						// modeA drops words marked 'A' and modeB drops words marked 'B'; for
						// example, with four words and pattern "AABB", modeA keeps words 2 and 3
						// and modeB keeps words 0 and 1.
						int accept=Settings.modeA? 'A' : 
							Settings.modeB? 'B' : ' ';
						String pattern = SubtitleLine.patterns[l-1];
						StringBuilder builder = new StringBuilder();
						for (int i=0; i<words.length; i++) {
							int ch=pattern.charAt(i);
							if (ch!=accept) {
								builder.append(AppGlobals.lineSeparator)
									.append(words[i]);
							}
						}
						if (builder.length()>1) {
							cache=builder.substring(1);
						}
						else cache="";
					}
				}
			}
			else {
				StringBuilder builder = new StringBuilder();
				for (String s:words) {
					builder.append(AppGlobals.lineSeparator)
						.append(s);
				}
				cache=builder.length()>0? builder.substring(1) : "";
			}
		}
		return cache;
	}
}
