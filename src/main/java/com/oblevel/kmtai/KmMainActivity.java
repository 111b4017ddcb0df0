package com.oblevel.kmtai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oblevel.kmtai.blog.BlogFeedActivity;
import com.oblevel.kmtai.db.KmtaiDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: news subcategories under their categories, the news sources, or the blogs
 * under their categories, each row opening its list, and buttons for top news and settings.
 */
public class KmMainActivity extends Activity implements AdapterView.OnItemClickListener {

	// 0: categories, 1: sources, 2: blogs, as KmtaiListWithHeaderAdapter types them
	private int listType = 0;
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.km_main_activity);
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		findViewById(R.id.btnNews).setOnClickListener(new ListButton(0));
		findViewById(R.id.btnSources).setOnClickListener(new ListButton(1));
		findViewById(R.id.btnBlogs).setOnClickListener(new ListButton(2));
		findViewById(R.id.btnTopNews).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KmMainActivity.this, NewsActivity.class);
				intent.putExtra("CD_NEWS_CATEGORY", 1);
				startActivity(intent);
			}
		});
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(KmMainActivity.this, KmtaiSettings.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// read again, so that publishers switched off in the settings are gone on return
		showList(listType);
	}

	private void showList(int type) {
		listType = type;
		List<Object> rows = new ArrayList<Object>();
		KmtaiDAO dao = new KmtaiDAO(this);
		try {
			dao.open();
			if (type == 0) {
				for (FeedCatDTO cat : dao.retrieveByType(1)) {
					addUnderHeader(rows, cat.getCatName(), cat);
				}
			} else if (type == 1) {
				rows.addAll(dao.retrieveSourcesByType(1));
			} else {
				for (FeedLinkDTO blog : dao.retrieveBlogSources(3)) {
					addUnderHeader(rows, blog.getNameCategory(), blog);
				}
			}
		} finally {
			dao.close();
		}
		// The adapter counts one row for an empty list, so none is set then.
		list.setAdapter(rows.isEmpty() ? null
				: new KmtaiListWithHeaderAdapter(this, rows, getBaseContext(), type));
	}

	// The rows come ordered by category, so each header is added once, before its first row.
	private void addUnderHeader(List<Object> rows, String header, Object row) {
		if (!rows.contains(header)) {
			rows.add(header);
		}
		rows.add(row);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// header rows give null
		Object item = parent.getAdapter().getItem(position);
		Intent intent;
		if (item instanceof FeedCatDTO) {
			intent = new Intent(this, KmtaiNewsActivity.class);
			intent.putExtra("CD_SUB_CATEGORY", ((FeedCatDTO) item).getSubCatIndex());
		} else if (item instanceof FeedSourceDTO) {
			intent = new Intent(this, KmtaiNewsActivity.class);
			intent.putExtra("CD_SOURCE", ((FeedSourceDTO) item).getSourceIndex());
		} else if (item instanceof FeedLinkDTO) {
			intent = new Intent(this, BlogFeedActivity.class);
			intent.putExtra("FEED_SOURCE_BLOG", (FeedLinkDTO) item);
		} else {
			return;
		}
		startActivity(intent);
	}

	private class ListButton implements View.OnClickListener {
		private final int type;

		ListButton(int type) {
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			showList(type);
		}
	}
}
