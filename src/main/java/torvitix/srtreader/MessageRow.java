/*
 * Binds one subtitle entry (a SpacedText) to a recycled row view and turns the row's gestures into
 * numbered actions for a RowListener. The ViewHolder kept in the view's tag caches the child
 * views, and bind fills them with speaker, text, note, index and timecodes using the current
 * Settings. Touch handlers look the row up through the tag, so each event reports whichever
 * MessageRow last bound that view. Action codes are 1 single tap, 2 double tap, 3 long click, 4
 * speech button, 5 touch down on the text.
 */
package torvitix.srtreader;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import torvitix.common.HighlightTextView;
import torvitix.common.TagUtils;

@SuppressLint("ClickableViewAccessibility") //允许忽略代码的可访问性警报。
public class MessageRow {
    public interface RowListener{ //事件监听器
        void onAction(View v, MessageRow msgRow, int type);
    }
    public SpacedText entry;
    public String displayText = "";
    public MessageRow.RowListener listener;
    public View rowView;
    public int rowIndex = 0;
    ViewHolder holder;
    /**
     * These static fields are not read or written by any code shown here.
     */
    public static  int pivotX,pivotY;
    public MessageRow(SpacedText msg,MessageRow.RowListener listener){
        entry = msg;
        this.listener = listener;
    }
    /**
     * Call this only once the row is done: entry becomes null, so calling bind afterwards would
     * throw. Clearing holder.row unlinks the shared view from this row.
     */
    public void release(){
        displayText = null;
        listener = null;
        entry.reset();
        entry = null;
        if (holder!=null){
            holder.row=null;
            holder=null;
        }
    }
    /**
     * Returns null until bind has set the holder.
     */
    ViewGroup getRowLayout(){
        if (holder==null){
            return null;
        }
        return holder.rowLayout;
    }
    /**
     * Requires bind to have run first, since holder is dereferenced without a null check; the
     * result is false only when the text view is missing.
     */
    public boolean highlightRange(int[] starts,int[] ends){
        if (holder.messageText==null){
            return false;
        }
        holder.messageText.highlightRanges(starts,ends);
        return true;
    }
    GestureDetector gestureDetector;
    public void bind(View v){ //绑定视图到消息
        rowView = v;
        // The view's tag must already hold a ViewHolder, created when the view was inflated;
        // setting holder.row lets recycled views find their current row.
        holder = (ViewHolder) v.getTag();
        holder.row = this;
        holder.speechButton.setBackgroundResource(Theme.buttonSelector);
        holder.speechButton.setEnabled(MainAct.ttsReady);
        // One detector per MessageRow, reused on every rebind; it sends events to the
        // gestureListener field, which is already initialized when the object is constructed.
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(AppGlobals.context.getApplicationContext(), gestureListener);
        }
        //交给手势检测器处理单击和双击
        rowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Resolved through the tag rather than this, so a recycled view reports the row
                // bound to it most recently; an unrelated tag yields null and the event is not
                // consumed.
                MessageRow.ViewHolder vh = TagUtils.cast(rowView.getTag(), MessageRow.ViewHolder.class);
                if (vh==null){return false;}
                if (listener ==null){return false;}
                listener.onAction(null,vh.row,3);
                return true;
            }
        });
        HighlightTextView.OnHighlightListener onHighlightListener = new HighlightTextView.OnHighlightListener() {
            @Override
            public void onHighlight(HighlightTextView v) {
                // When enabled, the highlighted text goes to the clipboard with the app name as
                // its label; any exception from the clipboard is caught and ignored.
                if (Settings.copyHighlight){
                    try{
                        ClipboardManager clipboard = (ClipboardManager)AppGlobals.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(AppGlobals.appName, v.getHighlightText());
                        clipboard.setPrimaryClip(clip);
                    }catch (Exception e){

                    }
                }
            }
        };
        holder.messageText.setOnHighlightListener(onHighlightListener);
        View.OnTouchListener clearHighlightListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press reports action 5. Returning false lets the text view still handle
                // the same touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    if (listener !=null){
                        listener.onAction(null, ((ViewHolder) rowView.getTag()).row,5);
                    }

                }
                return false;
            }
        };
        holder.messageText.setOnTouchListener(clearHighlightListener);
        //设置TTS语音合成按钮的点击事件
        holder.speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener !=null){
                    listener.onAction(null, ((ViewHolder) rowView.getTag()).row,4);
                }
            }
        });
        //显示说话者
        if (!entry.speaker.isEmpty()){
            holder.speakerText.setVisibility(View.VISIBLE);
            String str = entry.speaker;
            // Drops the last two characters, so "Bob: " shows as "Bob".
            holder.speakerText.setText(str.substring(0,str.length()-2));
        }else{
            holder.speakerText.setVisibility(View.GONE);
        }
        //设置字体大小
        holder.timeText.setTextSize(Settings.textSize);
        holder.speakerText.setTextSize(Settings.textSize);
        holder.messageText.setTextSize(Settings.textSize);
        // The entry's string is parsed as HTML, so its markup is rendered as styled text.
        holder.messageText.setTextAndClear(Html.fromHtml(entry.toString()));
        //显示批注信息
        if (Settings.showReadingNote && !entry.note.isEmpty()){
            holder.noteText.setVisibility(View.VISIBLE);
            holder.noteText.setTextSize(Settings.textSize);
            holder.noteText.setText(entry.note);
        }else{
            holder.noteText.setVisibility(View.GONE);
        }
        //显示序号和时间码
        String sp = "";
        // The arrow part appears only with timecodes enabled and a non-empty start or end time.
        if ((!entry.startTime.isEmpty()||!entry.endTime.isEmpty())&&Settings.showTimecode){
            // If only one time is set, one side is blank: start "00:01:02,000" with an empty end
            // gives "00:01:02,000->".
            sp = String.format("%s->%s",entry.startTime,entry.endTime);
        }
        // With lineIndex 12 and timecodes hidden this yields "#12 " with a trailing space.
        holder.timeText.setText(String.format("#%d %s",entry.lineIndex, sp));

    }
    /**
     * Re-reads MainAct.ttsReady so a row that is already bound can follow a change in
     * speech-engine readiness; it does nothing until bind has set the holder.
     */
    void updateSpeechButton(){
        if (holder!=null&&holder.speechButton!=null){
            holder.speechButton.setEnabled(MainAct.ttsReady);
        }
    }
    //手势检查器，拦截单击和双击
    public GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        // Like the long-click handler, this finds the row through the tag and skips quietly if the
        // tag is not a ViewHolder or no listener is set.
        private void notifyTap(int type) {
            ViewHolder vh = TagUtils.cast(rowView.getTag(), ViewHolder.class);
            if (vh == null) return;
            if (listener != null) listener.onAction(null, vh.row, type);
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            notifyTap(2);
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            notifyTap(1);
            return super.onSingleTapUp(e);
        }
    };
    public static class ViewHolder{ //将视图关键元素保存在内存里面
        //内部组成元素
        public ViewGroup rowLayout;
        public HighlightTextView messageText;
        public TextView speakerText, noteText, timeText;
        public ImageButton speechButton;
        public MessageRow row;
        public ViewHolder(View v) {
            bindViews(v);
        }
        /**
         * Every child is looked up inside rowLayout, so the inflated view must contain vmr_rlRow.
         */
        public void bindViews(View v) {
            rowLayout = v.findViewById(R.id.vmr_rlRow);
            messageText = rowLayout.findViewById(R.id.vmr_txtMsg);
            noteText = rowLayout.findViewById(R.id.vmr_txtNote);
            timeText = rowLayout.findViewById(R.id.vmr_txtTime);
            speakerText = rowLayout.findViewById(R.id.vmr_txtSpeaker);
            speechButton = rowLayout.findViewById(R.id.vmr_ibnSpeech);
        }
    }
}
