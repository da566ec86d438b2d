/*
 * Static UI shortcuts: yes/no dialogs, a confirmation prompt, hiding the soft keyboard and single
 * short toasts. Dialogs and toasts take their context from getContext, so appContext or
 * currentContext must be set before any of them runs. Themed dialogs go through Theme.showStyled,
 * while showConfirm builds and shows its dialog directly with the default theme.
 */
package torvitix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import torvitix.srtreader.R;
import torvitix.srtreader.Theme;

public class UiHelper {
    /**
     * Fallback, used only while currentContext is null.
     */
    public static Context appContext;
    public static Context currentContext;

    /**
     * 0 means dialogs use the default theme; any other value is passed to the builder as the style
     * resource.
     */
    public static int themeResId = 0;
    /**
     * Last toast shown, kept so the next one can cancel it instead of queueing behind it.
     */
    public static Toast toast;

    public static void showDialog(String title, String message, View view,
                                  String[] captions,
                                  DialogInterface.OnClickListener ok) {
        showDialogWithOptions(title, message, false, view, captions, ok);
    }

    /**
     * The positive button runs ok and the negative button just dismisses. When captions is given
     * it must hold at least two entries; an entry that TagUtils.isEmpty reports as empty keeps the
     * default yes or no label.
     */
    public static void showDialogWithOptions(String title, String message,
                                             boolean fullscreen,
                                             View view, String[] captions,
                                             DialogInterface.OnClickListener ok) {
        AlertDialog.Builder ad;
        if (themeResId == 0)
            ad = new AlertDialog.Builder(UiHelper.getContext());
        else
            ad = new AlertDialog.Builder(UiHelper.getContext(), themeResId);

        if (title != null)
            ad.setTitle(title);
        if (message != null)
            ad.setMessage(message);
        if (view != null)
            ad.setView(view);
        // event handlers
        ad.setPositiveButton(android.R.string.yes, ok);
        ad.setNegativeButton(android.R.string.no, null);
        if (captions != null) {
            if (!TagUtils.isEmpty(captions[0]))
                ad.setPositiveButton(captions[0], ok);
            if (!TagUtils.isEmpty(captions[1]))
                ad.setNegativeButton(captions[1], null);
        }

        // MATCH_PARENT for both width and height makes the dialog fill the window.
        if (fullscreen)
            Theme.showStyled(ad.create()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        else Theme.showStyled(ad.create());
    }

    public static void showConfirm(String msg, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(UiHelper.getContext())
                .setTitle(R.string.msg_confirm)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, ok)
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public static Context getContext() {
        return currentContext != null ? currentContext : appContext;
    }

    public static void hideKeyboardFor(Activity a) {
        if (a != null) {
            View focus = a.getCurrentFocus();
            if (focus != null) {
                hideSoftInput(focus);
            }
        }
    }

    public static void hideSoftInput(View view) {
        if (view != null) {
            Context context = view.getContext();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 0 hides the keyboard however it was shown; the window token ties the request to
            // the view's window.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToastRes(int resId) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        // The application context means the toast holds no reference to an activity.
        toast = Toast.makeText(getContext().getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToastText(String msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(getContext().getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
