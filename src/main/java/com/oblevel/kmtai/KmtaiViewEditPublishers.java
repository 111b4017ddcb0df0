/*
 * Lists the feed sources of one publisher type, read from the database in onCreate, and flips a
 * source's active flag on each tap. Each flip is saved through KmtaiDAO and the list is then
 * refreshed. The list gets an adapter only when the query returns at least one row.
 */
package com.oblevel.kmtai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblevel.kmtai.db.KmtaiDAO;

import java.util.ArrayList;
import java.util.List;

public class KmtaiViewEditPublishers extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private KmtaiListAdapterWithSelection adapter;
	private TextView tvPublisherType;
	private int publisherType;
	private List<FeedSourceDTO> listSource;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vieweditpublisher);
		listView = (ListView) findViewById(R.id.list);
		tvPublisherType = (TextView) findViewById(R.id.tvNewsListPageTitle1);
		listView.setOnItemClickListener(this);
		Intent intent = getIntent();
		// Without the extra, type 0 is queried.
		publisherType = intent.getIntExtra("publisher_type", 0);
		KmtaiDAO dao = new KmtaiDAO(this);
		listSource = new ArrayList<FeedSourceDTO>();
		try {
			dao.open();
			// If open or the query throws, listSource stays the empty list made above, so no
			// adapter is set and the list shows no rows to tap.
			listSource = dao.retrieveAllSourcesByType(publisherType);
		} catch (Exception ex) {
		} finally {
			dao.close();
		}
		if (listSource.size() > 0) {
			adapter = new KmtaiListAdapterWithSelection(this, listSource,
					getBaseContext());
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {
		FeedSourceDTO feedSourceDTO = (FeedSourceDTO) parent.getAdapter()
				.getItem(position);
		// The flag is flipped in memory before the update; a failing update is only printed, and
		// the list is refreshed either way.
		if (feedSourceDTO.isActive()) {
			feedSourceDTO.setActive(false);
		} else {
			feedSourceDTO.setActive(true);
		}
		KmtaiDAO dao = new KmtaiDAO(this);
		try {
			dao.open();
			dao.updateFeedSource(feedSourceDTO);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		} finally {
			dao.close();
		}
		adapter.notifyDataSetChanged();
	}
}
