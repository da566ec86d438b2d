/*
 * Inflates the transfer status layout and keeps its item text, info text and progress bar, so
 * callers update them through setters and place getView's root on a screen.
 */
package torvitix.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvitix.common.CommonUtils;
import torvitix.srtreader.MainAct;
import torvitix.srtreader.R;

public class StatusView {
    LayoutInflater inflater;
    View view;
    TextView itemText;
    TextView infoText;
    ProgressBar progressBar;

    public StatusView(LayoutInflater lInflater) {
        inflater=lInflater;
        view=MainAct.inflater.inflate(R.layout.ly_transfer_status,null);

        itemText=CommonUtils.findViewInView(view,R.id.lts_txtItem);
        infoText=CommonUtils.findViewInView(view,R.id.lts_txtInfo);
        progressBar=CommonUtils.findViewInView(view,R.id.lts_pbProgress);
    }

    public View getView() {
        return view;
    }

    public void setInfo(String txt) {
        this.infoText.setText(txt);
    }

    public void setItem(String txt) {
        this.itemText.setText(txt);
    }

    public void setProgress(int prog, int max) {
        // Passing -1 as max keeps the current maximum, so setProgress(40, -1) only moves the bar
        // to 40.
        if (max!=-1) progressBar.setMax(max);
        progressBar.setProgress(prog);
    }

    public void setSecondaryProgress(int prog) {
        progressBar.setSecondaryProgress(prog);
    }
}
