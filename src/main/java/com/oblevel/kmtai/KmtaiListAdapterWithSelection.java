/*
 * Shows each feed source's name in the Tamil typeface, with a check box that mirrors its active
 * flag. It recycles rows through a ViewHolder tag in the same way as KmtaiListAdapter. The adapter
 * only reads isActive and never writes the box's state back to the source.
 */
package com.oblevel.kmtai;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblevel.kmtai.util.KmtaiHelper;

import java.util.List;

/**
 * Lists feed sources with a check mark for each one that is switched on.
 */
public class KmtaiListAdapterWithSelection extends BaseAdapter {

	private Activity activity;
	private List<FeedSourceDTO> data;
	private LayoutInflater inflater = null;
	Context context;

	public KmtaiListAdapterWithSelection(Activity a, List<FeedSourceDTO> d, Context context) {
		activity = a;
		data = d;
		this.context = context;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			// The layout is inflated only for a new row. A recycled row reuses the views cached in
			// its tag.
			vi = inflater.inflate(R.layout.kmtailistviewwithselection, parent, false);
			holder = new ViewHolder();
			holder.txtItemTitle = (TextView) vi.findViewById(R.id.txtItemTitle);
			holder.chkActive = (CheckBox) vi.findViewById(R.id.chkActive);
			holder.txtItemTitle.setTypeface(KmtaiHelper.GetTamilTypeface(context));
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		FeedSourceDTO source = data.get(position);
		// The name is converted on every bind, so the source itself keeps the unconverted text.
		holder.txtItemTitle.setText(KmtaiHelper.GetTamilUnicode(source.getSourceName()));
		// The box is set from isActive on every bind, which clears any check a recycled row
		// carried over.
		holder.chkActive.setChecked(source.isActive());
		return vi;
	}

	public static class ViewHolder {
		public TextView txtItemTitle;
		public CheckBox chkActive;
	}
}
