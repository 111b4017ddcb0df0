/*
 * Builds a list dialog of page names from the hosting KmtaiNewsActivity, each converted and drawn
 * in the Tamil typeface. The tapped row's index goes straight to the host. The host must be a
 * KmtaiNewsActivity that also implements ListPickerListener, since both casts depend on it.
 */
package com.oblevel.kmtai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblevel.kmtai.util.KmtaiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the pages of the hosting KmtaiNewsActivity by their feed links' item values and hands
 * the index picked to the host's returnValue.
 */
public class ListDialogFragment extends DialogFragment {

	public interface ListPickerListener {
		void returnValue(int value);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		List<String> names = new ArrayList<String>();
		// Names are added in page order, so a row's index is also its page's index.
		for (IListDTO item : ((KmtaiNewsActivity) getActivity()).getlistFeedLink()) {
			names.add(KmtaiHelper.GetTamilUnicode(item.getItemValue()));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.kmtainewscatlistview, R.id.txtItemTitle, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// The typeface is set on every bind, including rows the list recycles.
				row.setTypeface(KmtaiHelper.GetTamilTypeface(getContext()));
				return row;
			}
		};
		return new AlertDialog.Builder(getActivity()).setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					// which is the tapped row's position, so picking row 2 moves the pager to its
					// third page, as NewsTest checks.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ListPickerListener) getActivity()).returnValue(which);
					}
				}).create();
	}
}
