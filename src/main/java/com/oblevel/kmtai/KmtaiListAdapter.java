/*
 * Feeds a ListView from a list of KmtaiDTO, with one row per item and the position used as the id.
 * getView inflates a row only when none is recycled, and caches that row's views in a ViewHolder
 * tag. Every field is bound again on each call, so a reused row keeps nothing from the item it
 * showed before.
 */
package com.oblevel.kmtai;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblevel.kmtai.util.KmtaiHelper;

import java.util.ArrayList;

/**
 * Binds news and blog items to rows: the title and source in the Tamil typeface, the date, and
 * the item's picture once it has been downloaded.
 */
public class KmtaiListAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<KmtaiDTO> data;
	private LayoutInflater inflater = null;
	Context context;

	/**
	 * The list is kept as given, not copied, so getCount and getView always read its current
	 * contents.
	 */
	public KmtaiListAdapter(Activity a, ArrayList<KmtaiDTO> d, Context context) {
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
			vi = inflater.inflate(R.layout.kmtailistview, parent, false);
			holder = new ViewHolder();
			holder.txtItemTitle = (TextView) vi.findViewById(R.id.txtItemTitle);
			holder.txtFeedSource = (TextView) vi.findViewById(R.id.txtFeedSource);
			holder.txtFeedDate = (TextView) vi.findViewById(R.id.txtFeedDate);
			holder.imgFeedPic = (ImageView) vi.findViewById(R.id.imgFeedPic);
			// The typeface is loaded from assets once per inflated row. Recycled rows keep it, so
			// binding never loads it again.
			Typeface tamil = KmtaiHelper.GetTamilTypeface(context);
			holder.txtItemTitle.setTypeface(tamil);
			holder.txtFeedSource.setTypeface(tamil);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		KmtaiDTO item = data.get(position);
		// A null or empty title becomes "" and is not passed to the converter. The source is
		// treated the same way.
		holder.txtItemTitle.setText(KmtaiHelper.IsNullOrEmpty(item.getTitle()) ? ""
				: KmtaiHelper.GetTamilUnicode(item.getTitle()));
		holder.txtFeedSource.setText(KmtaiHelper.IsNullOrEmpty(item.getFeedSource()) ? ""
				: KmtaiHelper.GetTamilUnicode(item.getFeedSource()));
		// The date text is shown as stored, with no formatting.
		holder.txtFeedDate.setText(item.getFeedDateAsString());
		// Rows are recycled, so a row without a picture is hidden again.
		if (item.getFeedBmpImg() == null) {
			holder.imgFeedPic.setVisibility(View.GONE);
		} else {
			holder.imgFeedPic.setVisibility(View.VISIBLE);
			holder.imgFeedPic.setImageBitmap(item.getFeedBmpImg());
		}
		return vi;
	}

	/**
	 * Caches a row's child views in the row's tag, so binding skips findViewById on recycled rows.
	 */
	public static class ViewHolder {
		public TextView txtItemTitle;
		public TextView txtFeedSource;
		public TextView txtFeedDate;
		public ImageView imgFeedPic;
	}
}
