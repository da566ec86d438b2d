/*
 * Spinner that reports a selection to its OnItemSelectedListener even when the chosen position is
 * already selected, a case in which Spinner itself stays silent. Both setSelection overloads
 * compare positions before delegating, then call the listener themselves when they match.
 */
package torvitix.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class MySpinner extends Spinner {
    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before the super call, since afterwards the positions always match.
        boolean same = position == this.getSelectedItemPosition();
        super.setSelection(position, animate);
        if (same) {
            //!!! specified position is same as current position, so perform listener code
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (null != listener) {
                // Skipped for a new position, because Spinner then notifies the listener itself.
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setSelection(int position) {
        boolean same = position == this.getSelectedItemPosition();
        super.setSelection(position);
        if (same) {
            //!!! specified position is same as current position, so perform listener code
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (null != listener) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }
}
