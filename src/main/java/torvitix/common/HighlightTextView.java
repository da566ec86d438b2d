/*
 * A text view that highlights the tapped word, or a set of ranges given by the caller, with a
 * background-colour span on a private Spannable copy of its text. On ACTION_DOWN the word bounds
 * come from a shared BreakIterator narrowed by wordSeparators; the selection and span are then set
 * and the listener is told, while tapping a separator clears them. Colour and span objects are
 * static, so setSelectionHighlight affects every instance. The copy is kept until removeHighlight,
 * so text changes should go through setTextAndClear for later highlights to see the new text.
 */
package torvitix.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

// click to highlight the word
@SuppressLint("ClickableViewAccessibility")
public class HighlightTextView extends AppCompatTextView {
    /**
     * Characters that end a word in addition to the iterator's boundaries; tapping one clears the
     * highlight.
     */
    public static String wordSeparators = " .,;?!";
    /**
     * Shared by every instance; each tap points it at the tapped view's text.
     */
    public static BreakIterator wordIterator = BreakIterator.getWordInstance();
    /**
     * Shared by every instance: one span per range index, grown on demand by highlightRanges and
     * replaced with spans of the new colour by setSelectionHighlight.
     */
    public static List<CharacterStyle> highlightSpans = new ArrayList<>();
    /**
     * Single span used for tap selections; attaching the same object again moves it rather than
     * adding a second highlight.
     */
    public static CharacterStyle highlightSpan;

    protected static int highlightColor = Color.YELLOW;

    static {
        highlightSpan = new BackgroundColorSpan(highlightColor);
    }

    /**
     * Copy of the text that carries the selection and spans; null until the first highlight and
     * again after removeHighlight.
     */
    private Spannable spannable;

    public HighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the span objects rather than recolouring them, so spans already attached to a
     * Spannable keep the old colour until they are cleared.
     */
    public static void setSelectionHighlight(int color) {
        highlightColor = color;
        highlightSpan = new BackgroundColorSpan(highlightColor);
        for (int i = 0; i < highlightSpans.size(); i++) {
            highlightSpans.set(i, new BackgroundColorSpan(highlightColor));
        }
    }

    protected void removeHighlight() {
        if (spannable != null) {
            Selection.removeSelection(spannable);
            removeBackgroundSpans();
            spannable = null;
        }
    }

    /** Removes every highlight span, whatever colour it was made in. */
    private void removeBackgroundSpans() {
        for (BackgroundColorSpan span : spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class)) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Returns the selected substring, or the whole current text when nothing is selected or no
     * copy exists yet.
     */
    public String getHighlightText() {
        String text = getText().toString();
        if (spannable != null) {
            int start = Selection.getSelectionStart(spannable);
            int end = Selection.getSelectionEnd(spannable);
            if (-1 == start || -1 == end) {
                // no selection, return whole text
            } else {
                // get selection
                text = text.substring(start, end);
            }
        }
        return text;
    }

    public boolean hasSelection() {
        if (spannable == null)
            return false;
        int start = Selection.getSelectionStart(spannable);
        int end = Selection.getSelectionEnd(spannable);
        return -1 != start && -1 != end;
    }

    /**
     * Highlights range i from starts[i] to ends[i], clamped to the text, so ends must be at least
     * as long as starts. Each range needs its own span object, because setting a span already
     * attached to a Spannable only moves it. For example, starts {0,6} with ends {5,99} on an
     * 11-character text marks 0 to 5 and 6 to 11.
     */
    public void highlightRanges(int[] starts, int[] ends) {
        clearSpans();
        String text = getText().toString();

        if (spannable == null)
            spannable = new SpannableString(text);

        while (highlightSpans.size() < starts.length) {
            highlightSpans.add(new BackgroundColorSpan(highlightColor));
        }

        for (int i = 0; i < starts.length; i++) {
            int start = starts[i];
            int end = ends[i];
            if (start < 0) start = 0;
            if (end > text.length()) end = text.length();
            spannable.setSpan(highlightSpans.get(i), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        this.setText(spannable);
    }

    public void setTextAndClear(CharSequence text) {
        removeHighlight();
        setText(text);
    }

    /**
     * Unlike removeHighlight, keeps the copy so the next highlight reuses it.
     */
    public void clearSpans() {
        if (spannable == null)
            return;
        Selection.removeSelection(spannable);
        removeBackgroundSpans();
        setText(spannable);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Layout layout = getLayout();
        if (event.getAction() == MotionEvent.ACTION_DOWN) { // only process down events
            String text = getText().toString();
            int len = text.length();
            if (len > 0) {
                // Adds the scroll offset so a tap maps to the right line in scrolled text.
                int line = layout.getLineForVertical((int)event.getY() + getScrollY());
                int offset = layout.getOffsetForHorizontal(line, (int)event.getX());
                // A tap past the last character or on a separator clears the highlight instead.
                if (offset < len && -1 == wordSeparators.indexOf(text.charAt(offset))) {
                    wordIterator.setText(text);
                    // following returns the first boundary after the tap, and previous then steps
                    // back to the boundary before it, bracketing the tapped token.
                    int end = wordIterator.following(offset);
                    int start = wordIterator.previous();

                    // BreakIterator returns DONE at the text bounds, so the word then runs to
                    // the start or end of the text.
                    if (start != BreakIterator.DONE)
                        for (int i = offset - 1; i > start; i--) {
                            // Scanning outward from the tap, the nearest separator inside the
                            // token cuts it, so a token the iterator keeps whole across such a
                            // character is split there.
                            if (-1 != wordSeparators.indexOf(text.charAt(i))) {
                                start = i + 1;
                                break;
                            }
                        }
                    else
                        start = 0;

                    if (end != BreakIterator.DONE)
                        for (int i = offset + 1; i < end; i++) {
                            if (-1 != wordSeparators.indexOf(text.charAt(i))) {
                                end = i;
                                break;
                            }
                        }
                    else
                        end = len;

                    if (spannable == null)
                        spannable = new SpannableString(text);
                    // check changed
                    if (start != Selection.getSelectionStart(spannable) ||
                        end != Selection.getSelectionEnd(spannable)) {
                        // A different word clears the old selection and spans before this one is
                        // marked, and only then is the listener told; tapping the same word again
                        // does neither.
                        clearSpans();
                        Selection.setSelection(spannable, start, end);
                        spannable.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        setText(spannable);

                        if (listener != null)
                            listener.onHighlight(this);
                    }
                } else {
                    clearSpans();
                }
            }
        }
        // Reports the event as unhandled; super.onTouchEvent is never called, so the default
        // text-view touch handling does not run here.
        return false;
    }

    private OnHighlightListener listener;
    public void setOnHighlightListener(OnHighlightListener listener) {
        this.listener = listener;
    }

    /**
     * Called after a tap changes the highlighted word; highlightRanges does not call it.
     */
    public interface OnHighlightListener {
        void onHighlight(HighlightTextView view);
    }

}
