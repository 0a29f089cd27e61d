package com.quatenix.office.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatenix.office.R;
import com.quatenix.office.nhn.INClicks;
import com.quatenix.office.nhn.NHNService;
import com.quatenix.office.persist.History;
import com.quatenix.office.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Backs a recent-documents list with one row per History, plus an optional trailing "new document"
 * row when showNewDoc is set. setData replaces the adapter's own copy of the list and refreshes
 * the view. Positions below histories.size() render as file rows; the position after them renders
 * as the new-document row. Each file row's delete button stores its position as a tag, and a click
 * starts an AsyncHistoryLoadTask that deletes that entry, reloads, and delivers the new list to
 * the callback given at construction.
 */
public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Values returned by getItemViewType; both must stay below getViewTypeCount, which is 2.
	 */
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_NEW_DOC = 1;
	
	private Activity activity;
	private LayoutInflater inflater;
	private AsyncHistoryLoadTask.LoadCallback callback;
	private List<History> histories = new ArrayList<History>();
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	private boolean showNewDoc;
	
	public HistoryAdapter(Activity activity, AsyncHistoryLoadTask.LoadCallback callback, boolean showNewDoc) {
        this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
        this.callback = callback;
		this.showNewDoc = showNewDoc;
	}

	@Override
	public int getCount() {
		int count = histories.size();
		// An empty history also hides the new-document row, so nothing is shown at all. With 3
		// entries and showNewDoc set, the count is 4.
		if (count == 0) {
			return 0;
		}
		if (showNewDoc) {
			count = count + 1;  // 새문서... 추가
		}
		return count;
	}

	@Override
	public Object getItem(int i) {
		// The new-document position lies past the histories, so it yields null.
		return i >= histories.size() ? null : histories.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 entries, positions 0 to 2 are items and position 3 is the new-document row.
        // Separate types keep the list from handing a recycled file row to getNewDocView or the
        // reverse.
        return (position < histories.size()) ? VIEW_TYPE_ITEM : VIEW_TYPE_NEW_DOC;
    }
    
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View convertView = view;
		
		if(i < histories.size()) {
			History h = (History) getItem(i);
			convertView = getItemView(h, i, convertView, viewGroup);
		} else {
			convertView = getNewDocView(i, convertView, viewGroup);
		}
		
		
		return convertView;
	}

	private View getItemView(History h , int i, View view, ViewGroup viewGroup) {
		View convertView = view;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recent_file_item, viewGroup, false);
		}

		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView title = (TextView) convertView.findViewById(R.id.file_name);
		TextView date = (TextView) convertView.findViewById(R.id.datetime);
		ImageView delButton = (ImageView) convertView.findViewById(R.id.delete_button);
		// The tag is set on every bind because a recycled view still carries the position it was
		// last bound to; onClick reads it back.
		delButton.setTag(i);
		delButton.setOnClickListener(this);
		title.setText(h.getFileName());
		// Timestamps below 10000 are treated as unset and shown as the current time.
		Date d =  h.getDateTime() < 10000 ? new Date() : new Date(h.getDateTime());
		date.setText(formatter.format(d));
		icon.setImageResource( Util.getIconFromFilePath(h.getUri()));
		return convertView;
	}

	private View getNewDocView(int i, View view, ViewGroup viewGroup) {
		View convertView = view;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recent_file_new_doc, viewGroup, false);
		}
		return convertView;
	}
	
	public void setData(List<History> h) {
		histories.clear();
		// Copies the references into the adapter's own list, so later changes to the caller's list
		// are not shown until setData is called again.
		histories.addAll(h);
		notifyDataSetChanged();
	}

    @Override
    public void onClick(View view) {
        Integer index = (Integer) view.getTag();
		if (index != null) {

			NHNService.sendNClicks(INClicks.A_8);

			// The index refers to the list as it was when the row was bound. The task deletes that
			// History and reloads, and the reloaded list goes to the callback rather than straight
			// to this adapter.
			History delItem = histories.get(index);
			new AsyncHistoryLoadTask(this.activity, this.callback).execute(delItem);
		}
    }
}
