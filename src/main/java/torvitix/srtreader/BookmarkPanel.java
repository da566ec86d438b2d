/*
 * Builds a dialog that lists bookmarks, shows a three-line preview of the clicked one, and lets
 * the user delete entries. The constructor inflates the layout and wraps each TaggedText in a
 * BookmarkRow held by BookmarkAdapter. A row click marks that row selected, repaints row colors
 * and asks the listener to fill the preview text. Each row's delete button removes its bookmark
 * from both the caller's list and the adapter. The dialog's positive button passes the selected
 * row to the listener's onDelete.
 */
package torvitix.srtreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import torvitix.common.CommonUtils;
import torvitix.common.TagUtils;

public class BookmarkPanel {
	Context	context;
	/**
	 * This is the caller's own list, not a copy made here, so when a delete button removes an
	 * entry the caller sees the change without any callback.
	 */
	List<TaggedText>	bookmarks;
	LayoutInflater	inflater;
	ViewGroup root;
	LinearLayout	msgLayout, previewLayout;
	ListView	listView;
	BookmarkAdapter	adapter;
	/**
	 * Set by the item click handler, which firstRun in the adapter also triggers; the positive
	 * button hands this row to onDelete.
	 */
	BookmarkRow	selectedRow;
	/**
	 * The three preview slots; slot i shows entry i of the list filled by onPreview, and slots
	 * past the end of that list are cleared.
	 */
	TextView[]	previewLines=new TextView[3];
	ScrollView	previewScroll;
	
	public BookmarkPanel(Context _context, List<TaggedText> _bookmarks, 
			BookmarkListener _listener) {
		context=_context;
		bookmarks=_bookmarks;
		listener=_listener;
		initViews();
	}

	public interface BookmarkListener {
		public void onDelete(View view, BookmarkRow row);
		/**
		 * The implementation appends preview strings to outText; an empty list leaves all three
		 * slots blank.
		 */
		public void onPreview(View view, BookmarkRow row, List<String> outText);
	}
	
	private void initViews() {
		inflater = LayoutInflater.from(context);  
		root=(ViewGroup)inflater.inflate(R.layout.ly_bookmarks, null);
		previewLines[0]=root.findViewById(R.id.lb_txtLine1);
		previewLines[1]=root.findViewById(R.id.lb_txtLine2);
		previewLines[2]=root.findViewById(R.id.lb_txtLine3);
		previewLines[0].setBackgroundColor(Theme.rowColor);
		previewLines[1].setBackgroundColor(Theme.rowAltColor);
		previewLines[2].setBackgroundColor(Theme.rowColor);
		
		
		listView=CommonUtils.findViewInView(root, R.id.lb_lvData);
		previewScroll=CommonUtils.findViewInView(root, R.id.lb_svPreview);
		msgLayout=CommonUtils.findViewInView(root,R.id.lb_llMsg);
		previewLayout=CommonUtils.findViewInView(root,R.id.lb_llPreview);
		// The adapter starts empty and gets one row per bookmark, so adapter positions follow the
		// order of the bookmarks list.
		adapter=new BookmarkAdapter(context, R.layout.vw_bookmark_row, 
				new ArrayList<BookmarkRow>());
		for (TaggedText e:bookmarks) {
			BookmarkRow row=new BookmarkRow(e);
			adapter.add(row);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Clearing every flag first leaves only the clicked row selected; getView reads
				// the flag to restore the highlight when that row is rebound after scrolling.
				for (int i=0; i<adapter.getCount(); i++) adapter.getItem(i).selected=false;
				selectedRow=adapter.getItem(position);
				selectedRow.selected=true;
				// Repaint only the visible children with the alternating colors of their positions,
				// then highlight the clicked view; off-screen rows get their color from getView.
				for (int i=0; i<listView.getChildCount(); i++) 
					listView.getChildAt(i).setBackgroundColor(
							(listView.getFirstVisiblePosition()+i)%2==0? Theme.rowColor : Theme.rowAltColor);
				view.setBackgroundColor(adapter.highlightColor);
				
				// Without a listener the selection still changes but the preview text stays as it
				// was.
				if (listener!=null) {
				    final List<String> strings=new ArrayList<String>();
				    listener.onPreview(view, selectedRow, strings);
					for (int i=0; i<strings.size(); i++) {
						previewLines[i].setText(strings.get(i));
						previewLines[i].invalidate();
					}
					for (int i=strings.size(); i<previewLines.length; i++) {
						previewLines[i].setText("");
						previewLines[i].invalidate();
					}
				}
			}
		});
	}
	/**
	 * Assigned in the constructor before initViews, and read by both the click handler and the
	 * dialog's positive button.
	 */
	BookmarkListener listener;

	public void showDialog() {
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(context, Theme.dialogTheme);
		builder.setView(root);
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onDelete(null, selectedRow);
				}
			});
		// The dialog takes 7/8 of the screen height and the preview box a fifth of that; for
		// example, 1920 px gives a 1680 px dialog with a 336 px preview.
		int height=AppGlobals.displayMetrics.heightPixels*7/8;
		AlertDialog dialog=builder.create();
		dialog.getWindow().getAttributes().gravity=Gravity.TOP;
		ViewGroup.LayoutParams params=
				previewLayout.getLayoutParams();
		params.height=height/5;
		previewLayout.setLayoutParams(params);
		
		// The window size is set after showStyled has shown the dialog, giving it full width and
		// the computed height.
		Theme.showStyled(dialog).getWindow()
			.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
	}
	/**
	 * Pairs one bookmark with the row views it was last bound to; list views are recycled, so bind
	 * reassigns these fields on every getView.
	 */
	class BookmarkRow {
		public View view;
		public TaggedText bookmark;
		public boolean selected;
		public ViewGroup	container;
		public TextView	textView;
		public ImageButton	deleteButton;
		public BookmarkRow(TaggedText _bookmark) {
			bookmark = _bookmark;
		}
		ViewGroup getContainer() {
			return container;
		}
		public void bind(View _view) {
			view=_view;
			container=view.findViewById(R.id.vbr_rlRow);
			textView=container.findViewById(R.id.vbr_txtItem);
			deleteButton=container.findViewById(R.id.vbr_ibnDel);
			deleteButton.setBackgroundResource(Theme.buttonSelector);
			view.setTag(this);
			textView.setTag(this);
			// The tag is shown one-based, so a tag of 0 displays as "#1".
			textView.setText(String.format("#%d %s",bookmark.tag+1, bookmark.text));
			deleteButton.setTag(this);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is read from the button's tag when it is clicked, so a recycled
					// button acts on the row it was last bound to.
					BookmarkRow row = TagUtils.cast(v.getTag(), BookmarkRow.class);
					if (row!=null) {
						// The bookmark leaves the shared list, and removing the row from the
						// adapter refreshes the ListView.
						bookmarks.remove(row.bookmark);
						adapter.remove(row);
					}
				}
			});
		}
	}
	class BookmarkAdapter extends ArrayAdapter<BookmarkRow> {
		int rowLayout=0;
		int highlightColor = Theme.highlightColor;
		boolean firstRun=true;
		public BookmarkAdapter(Context context, int resource,
				List<BookmarkRow> objects) {
			super(context, resource, objects);
			rowLayout=resource;
		}
		@Override
		public View getView(int position, View convertView, 
				ViewGroup parent) {
			// A new row view is inflated only when no recycled view is offered.
			if (convertView==null) {
				convertView=MainAct.inflater.inflate(rowLayout, parent, false);
			}
			BookmarkRow item=getItem(position);
			item.bind(convertView);
			ViewGroup container = item.getContainer();
			// A selected row keeps its highlight, and other rows take a color by position parity,
			// matching the repaint in the click handler.
			if (container!=null) {
				if (item.selected) 
					container.setBackgroundColor(highlightColor);
				else
					container.setBackgroundColor(position%2==0? Theme.rowColor : Theme.rowAltColor);
			}
			convertView.setTag(item);
			// The first view built triggers the click handler once for its row, so the panel opens
			// with a selection and a filled preview; the handler never reads the null parent.
			if (firstRun) {
				firstRun=false;
				listView.getOnItemClickListener()
					.onItemClick(null, convertView, position, 0);
			}
			return convertView;
		}
	}
}
