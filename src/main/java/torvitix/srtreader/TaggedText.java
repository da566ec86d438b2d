package torvitix.srtreader;

/**
 * A text with the row position it belongs to, e.g. a bookmark.
 */
public class TaggedText {
	public int tag;
	public String text;
	public TaggedText(int _tag, String _text) {
		tag=_tag;
		text=_text;
	}
}
