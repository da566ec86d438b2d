package torvitix.srtreader;

/**
 * Holds one subtitle entry, with copyTo and clear to reuse an instance in place.
 */
public class SubtitleLine {
	/**
	 * Entry n-1 is the pattern for an n-word subtitle, and each character marks the matching word
	 * as A or B for SpacedText.toString.
	 */
	public static	String	patterns[]="A,AB,ABB,AABB,AABBB,AAABBB".split(",");
	public	String text="", startTime="", endTime="",remarks="";
	public	String reading="";
	public	int index=0;
	public	boolean selected=false;
	public SubtitleLine() {}
	public SubtitleLine(String _text,int _index,String _startTime,
			String _endTime,String _remarks,String _reading) {
		text=_text;
		index=_index;
		startTime=_startTime;
		endTime=_endTime;
		remarks=_remarks;
		reading=_reading;
	}
	public void copyTo(SubtitleLine to) {
		to.text=text;
		to.index=index;
		to.startTime=startTime;
		to.endTime=endTime;
		to.remarks=remarks;
		to.reading=reading;
	}
	public void clear() {
		text="";
		index=0;
		startTime="";
		endTime="";
		remarks="";
		reading="";
	}
}
