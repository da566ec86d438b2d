/*
 * Pairs a display label with an int value; toString returns the label, so adapters display it.
 */
package torvitix.srtreader;

public class NamedOption {
	String text="";
	public int value;
	public NamedOption(String _text, int _value) {
		text=_text;
		value=_value;
	}
	public void setText(String _text) {
		text=_text;
	}
	public String toString() {
		return text;
	}
}
