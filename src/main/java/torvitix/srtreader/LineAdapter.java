/*
 * Adapter that shows MessageRow items in alternating row colors, binding each item to a recycled
 * or newly inflated row view.
 */
package torvitix.srtreader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

class LineAdapter extends ArrayAdapter<MessageRow>  {
	int rowLayout=0;
	public LineAdapter(Context context, int resource, List<MessageRow> objects) {
		super(context, resource, objects);
		rowLayout=resource;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageRow.ViewHolder holder=null;
		// A ViewHolder is created and stored as the tag only when a view is inflated; recycled
		// views keep their holder.
		if (convertView==null) {
			convertView=MainAct.inflater.inflate(rowLayout, parent, false);
			holder = new MessageRow.ViewHolder(convertView);
			convertView.setTag(holder);
		}
		MessageRow item=getItem(position);
		item.bind(convertView);
		ViewGroup container=item.getRowLayout();
		if (container!=null) {
			// The first child gets the theme's background drawable, while the container gets the
			// color for its position's parity.
			if (container.getChildCount()>0) {
				container.getChildAt(0).setBackgroundResource(Theme.backgroundRes);
			}
			container.setBackgroundColor(position%2==0? Theme.rowColor : Theme.rowAltColor);
		}
		return convertView;
	}
}
