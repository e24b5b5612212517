/*
 * Shows each link string as a button inflated from button_tweet. Tapping a button passes its link
 * to the activity's executeLink.
 */
package com.fortysevendeg.streamdin.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.fortysevendeg.streamdin.android.main.R;
import com.fortysevendeg.streamdin.android.main.StreamdInActivity;

import java.util.ArrayList;
import java.util.List;

public class LinksAdapter extends ArrayAdapter<String> {
	private List<String> links = new ArrayList<String>();
	private StreamdInActivity streamdInActivity;

	public LinksAdapter(StreamdInActivity context, ArrayList<String> links) {
		super(context, android.R.layout.simple_dropdown_item_1line);
		// The caller's list is kept by reference, so later changes to it show after
		// notifyDataSetChanged.
		this.links = links;
		this.streamdInActivity = context;
	}

	@Override
	public String getItem(int position) {
		return links.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return links.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		String link = getItem(position);

		Button v;

		if (convertView == null) {
			v = (Button) View.inflate(getContext(), R.layout.button_tweet, null);
		} else {
			v = (Button) convertView;
		}

		v.setText(link);
		// The click handler reads the link from the tag, so a recycled button always opens the
		// link it currently shows.
		v.setTag(link);

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				streamdInActivity.executeLink(v.getTag().toString());
			}
		});

		return v;
	}
}
