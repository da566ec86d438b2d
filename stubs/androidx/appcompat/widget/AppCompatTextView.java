// Stand-in for appcompat's AppCompatTextView, whose AARs Debian's aapt cannot link here:
// a plain TextView with the one constructor that HighlightTextView calls.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
