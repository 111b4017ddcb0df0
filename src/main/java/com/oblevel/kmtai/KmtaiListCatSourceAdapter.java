/*
 * Feeds a ListView from a mixed list. String entries become header rows, and every other entry is
 * treated as a FeedLinkDTO whose source name is shown. Both kinds of row use the Bamini asset
 * font, and their text first passes through TamilUtil.convertToTamil. getCount, getItem and
 * getView share the data list and the same rule: a String at a position is a header, and anything
 * else is an item. An empty list still reports one row, which getView returns with no text set.
 */
package com.oblevel.kmtai;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mayuonline.tamilandroidunicodeutil.TamilUtil;
import com.oblevel.kmtai.util.KmtaiHelper;

import java.util.List;

public class KmtaiListCatSourceAdapter  extends BaseAdapter implements View.OnClickListener {
	
	private Activity activity;
    private List<?> data;
    /**
     * Last FeedLinkDTO drawn by getView; it is overwritten on each item row and read nowhere else
     * in this class.
     */
    FeedLinkDTO tempValues=null;
    private LayoutInflater inflater=null;
    Context context;

   
    public KmtaiListCatSourceAdapter(Activity a, List<?> cat_Items, Context con) {
        activity = a;
        data=cat_Items;
        context=con;
        
        //Layout Inflator
            inflater = (LayoutInflater)activity.
                                   getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
    }
   
    @Override
    public int getCount() {
        // An empty list still counts as one row, so the list shows a single blank entry; size 0
        // gives 1, size 3 gives 3.
        return ((data.size() > 0) ? data.size() : 1);
    }
   
    @Override
    public Object getItem(int position) {
    	// Header positions yield null, so a caller asking for the item under a header gets
    	// nothing, while item positions yield the stored object.
    	return ((data.get(position) instanceof String) ? null : data.get(position));
    }
   
    @Override
    public long getItemId(int position) {
        return position;
    }
   
    
    int j=0,gravity=120;
    /*********************************************** 
    * static class - we use this to improve performance
    ************************************************/
    public static class ViewHolder{
    	
    	public TextView txtItemTitle;
        
    }
   
    /*************************************************** 
    * Depends upon data size called for each row , Create each ListView row
    *****************************************************/
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // The font is loaded from the app assets again on every call, once per row drawn.
        Typeface typeFace=Typeface.createFromAsset(context.getAssets(),"fonts/Bamini.ttf");
        if(convertView==null){
             
        //For Header Rows
        	
      holder = new ViewHolder();
      
      vi = inflater.inflate(R.layout.listviewheader, null);
      //gives access to the UI items    
      holder.txtItemTitle = (TextView) vi.findViewById(R.id.txtItemTitle);
      
      
        //stores the ViewHolder in the tag                                                                 
        vi.setTag(holder);                                                             
             
        }
        else {
            holder = (ViewHolder)vi.getTag();
        }
        // The one row counted for an empty list is left unfilled.
        if(data.isEmpty())
            return vi;
       
        // A String marks a header; every non-String entry, including null, goes to the item
        // branch.
        if(data.get(position)!=null && ( data.get(position) instanceof String)){
        	
        	//Set Header text item
          
          vi = inflater.inflate(R.layout.listviewheader, null);
          //gives access to the UI items    
          holder.txtItemTitle = (TextView) vi.findViewById(R.id.txtItemTitle);
          
          //stores the ViewHolder in the tag                                                                 
            vi.setTag(holder);                                                             
          
    		 String header= (String) data.get(position); 
    		 holder.txtItemTitle.setTypeface(typeFace);
    		 holder.txtItemTitle.setText(TamilUtil.convertToTamil(0, header));
    	}
        else{
             // Each filled row gets a freshly inflated layout, so a recycled convertView is
             // returned unchanged only for the empty-list row.
             vi = inflater.inflate(R.layout.kmtainewscatlistview, null);
             holder.txtItemTitle = (TextView) vi.findViewById(R.id.txtItemTitle); 
             //stores the ViewHolder in the tag                                                                 
             vi.setTag(holder);         
            // Non-String entries must be FeedLinkDTO, or this cast throws ClassCastException.
            tempValues= (FeedLinkDTO) data.get(position);
          
            holder.txtItemTitle.setTypeface(typeFace);
            // When KmtaiHelper.IsNullOrEmpty flags the source name, the text is left as the layout
            // sets it.
            if(!KmtaiHelper.IsNullOrEmpty(tempValues.getNameSource()))
            holder.txtItemTitle.setText(TamilUtil.convertToTamil(0, tempValues.getNameSource()));
            
        }   
         
        return vi;
    }

	@Override
	public void onClick(View v) {
		// Only logs a verbose message tagged CustomAdapter; nothing else happens on a click.
		Log.v("CustomAdapter", "=====Row button clicked=====");
	}

	
}
