/*
 * Feeds a ListView from a mixed list. String entries become header rows, and other entries are
 * drawn as items whose class depends on the list type given to the constructor. For type 0 each
 * item is read as a FeedCatDTO showing its sub-category name, for 1 as a FeedSourceDTO showing its
 * source name, and for 2 as a FeedLinkDTO showing its name source. Text is drawn in the typeface
 * from KmtaiHelper.GetTamilTypeface after KmtaiHelper.GetTamilUnicode converts it. An empty list
 * reports one row, which getView returns without text.
 */
package com.oblevel.kmtai;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblevel.kmtai.util.KmtaiHelper;

import java.util.List;

public class KmtaiListWithHeaderAdapter  extends BaseAdapter implements View.OnClickListener {
	
	private Activity activity;
    private List<?> data;
    /**
     * Holds the last item drawn; getView overwrites it on each item row and casts it to the class
     * that type selects.
     */
    Object tempValues=null;
    /**
     * type is set once in the constructor and picks which DTO class item rows are cast to in
     * getView.
     */
    int type,j=0,gravity=120;
    private LayoutInflater inflater=null;
    Context context;

   
    public KmtaiListWithHeaderAdapter(Activity a, List<?> cat_Items, Context con, int listtype) {
        activity = a;
        data=cat_Items;
        context=con;
        type=listtype;
        //Layout Inflator
            inflater = (LayoutInflater)activity.
                                   getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
    }
   
    @Override
    public int getCount() {
        // An empty list still counts as one row, so the list shows a single blank entry; size 0
        // gives 1, size 4 gives 4.
        return ((data.size() > 0) ? data.size() : 1);
    }
   
    @Override
    public Object getItem(int position) {
    	// Header strings map to null so callers get no object for a header position; items come
    	// back as stored.
    	return ((data.get(position) instanceof String) ? null : data.get(position));
    }
   
    @Override
    public long getItemId(int position) {
        return position;
    }
      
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
       
        // A String marks a header; every non-String entry, including null, falls through to the
        // item branch and its type switch.
        if(data.get(position)!=null && ( data.get(position) instanceof String)){
        	
        	//For Header rows
          
          vi = inflater.inflate(R.layout.listviewheader, null);
          //gives access to the UI items    
          holder.txtItemTitle = (TextView) vi.findViewById(R.id.txtItemTitle);
          
          //stores the ViewHolder in the tag                                                                 
            vi.setTag(holder);                                                             
          
    		 String header= (String) data.get(position); 
    		 holder.txtItemTitle.setTypeface(KmtaiHelper.GetTamilTypeface(context));
    		 holder.txtItemTitle.setText(KmtaiHelper.GetTamilUnicode(header));
    	}
        else{
             // Item rows always get a newly inflated layout, so a recycled convertView is returned
             // unchanged only for the empty-list row.
             vi = inflater.inflate(R.layout.kmtainewscatlistview, null);
             holder.txtItemTitle = (TextView) vi.findViewById(R.id.txtItemTitle); 
             //stores the ViewHolder in the tag                                                                 
             vi.setTag(holder);         
           
        	// 0: category list, 1: source list, 2: link list
        	switch(type){
        	      // Every non-String entry must be a FeedCatDTO here, or the cast throws
        	      // ClassCastException; a sub-category name flagged by IsNullOrEmpty leaves the
        	      // layout's own text.
        	      case 0:
      	             tempValues= data.get(position);
      	             holder.txtItemTitle.setTypeface(KmtaiHelper.GetTamilTypeface(context));
      	             if(!KmtaiHelper.IsNullOrEmpty(((FeedCatDTO) tempValues).getSubCatName())) {
      	                  holder.txtItemTitle.setText(KmtaiHelper.GetTamilUnicode(((FeedCatDTO) tempValues).getSubCatName()));
      	             }
        	    	
        	    	 break;
        	    	 
        	      // Same pattern for FeedSourceDTO entries and their source name.
        	      case 1:
        	    	 
        	    	 tempValues= data.get(position);
         	         holder.txtItemTitle.setTypeface(KmtaiHelper.GetTamilTypeface(context));
         	         if(!KmtaiHelper.IsNullOrEmpty(((FeedSourceDTO) tempValues).getSourceName())) {
         	           holder.txtItemTitle.setText(KmtaiHelper.GetTamilUnicode(((FeedSourceDTO) tempValues).getSourceName()));
         	         }
     	    	             	    	 
      	    	 break;
      	    	 
        	      // Same pattern for FeedLinkDTO entries; a type outside 0, 1 and 2 matches no
        	      // case, so the row keeps the layout's text and font.
        	      case 2:
        	    	 
        	    	 tempValues= data.get(position);
          	         holder.txtItemTitle.setTypeface(KmtaiHelper.GetTamilTypeface(context));
          	         if(!KmtaiHelper.IsNullOrEmpty(((FeedLinkDTO) tempValues).getNameSource())) {
          	           holder.txtItemTitle.setText(KmtaiHelper.GetTamilUnicode(((FeedLinkDTO) tempValues).getNameSource()));
          	         }          	    	                  	    	 
       	    	 break;
      	    }
        	
            
            
        }   
         
        return vi;
    }

	@Override
	public void onClick(View v) {
		// Only logs a verbose message tagged CustomAdapter; a click changes nothing else.
		Log.v("CustomAdapter", "=====Row button clicked=====");
	}

	
}
