/*
 * Binds a list of FbFeedDTO posts to rows that show a Tamil-converted message, a formatted date
 * and an optional picture. Row views are reused through a ViewHolder kept in each view's tag. An
 * empty list still reports one row, which is inflated but left unfilled.
 */
package com.oblevel.kmtai.fb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblevel.kmtai.R;
import com.mayuonline.tamilandroidunicodeutil.TamilUtil;

import java.util.ArrayList;

public class FbFeedListAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private ArrayList data;
	private LayoutInflater inflater=null;
	FbFeedDTO tempValues=null;
	int rowCount = 0;
	Context context;
	int height = 120;

	public FbFeedListAdapter(Activity a, ArrayList d, Context context) {
		activity = a;
		data=d;
		this.context=context;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Reporting 1 for an empty list keeps one placeholder row on screen. getView checks
		// data.size() before binding, so it never reads that missing item.
		return data.size()<=0?1:data.size();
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
		View vi=convertView;

		final ViewHolder holder;

		if(convertView==null){

			vi = inflater.inflate(R.layout.kmtailistviewforfb, parent, false);
			holder = new ViewHolder();
			
			holder.txtItemSummary=(TextView)vi.findViewById(R.id.txtItemSummary);		
			holder.txtFeedDate = (TextView)vi.findViewById(R.id.txtFeedDate);	
			holder.imgFeedPic = (ImageView)vi.findViewById(R.id.imgFeedPic);

			vi.setTag(holder);
		}
		else 
			holder = (ViewHolder) vi.getTag();

		if(data.size() > 0)
		{
			/***** Get each Model object from Arraylist ********/
			tempValues=null;
			tempValues = ( FbFeedDTO ) data.get( position );

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, height );

			// Loaded from the asset again on every bind.
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/TSCu_SaiIndira.ttf");  
			holder.txtItemSummary.setTypeface(tf);
			
			// Messages of 200 characters or more go through getShortFeedMessage, which needs that
			// length. A 250-character message shows its first 200 characters plus dots.
			if(tempValues.getFeedMessage().length() < 200){
				holder.txtItemSummary.setText(TamilUtil.convertToTamil(1, tempValues.getFeedMessage()));
			}else{
				holder.txtItemSummary.setText(TamilUtil.convertToTamil(1, tempValues.getShortFeedMessage()));
			}
			holder.txtFeedDate.setText(tempValues.getFormattedDtFeed());
			
			// Recycled rows may still hold another post's picture, so each branch sets visibility
			// and image explicitly. A post with an object id but no bitmap yet gets a cleared
			// image.
			if(tempValues.getObjectId() == null){
				holder.imgFeedPic.setVisibility(View.GONE);
			}else{
				holder.imgFeedPic.setVisibility(View.VISIBLE);
				if(tempValues.getBmpImgFeed() != null) {
					holder.imgFeedPic.setImageBitmap(tempValues.getBmpImgFeed());
				}else {
					holder.imgFeedPic.setImageDrawable(null);
				}
			}
			
			// Counts binds, not distinct rows: scrolling back to a row counts it again.
			rowCount++;

		}
		return vi;
	}

	@Override
	public void onClick(View v) {
		Log.v("CustomAdapter", "=====Row button clicked=====");
	}

	/********* Create a holder Class to contain inflated xml file elements *********/
	public static class ViewHolder{
		
		public TextView txtItemSummary;
		public TextView txtFeedDate;
		public ImageView imgFeedPic;

	}

}
