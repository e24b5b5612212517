package com.fortysevendeg.streamdin.android.adapters;

import com.android.dataframework.Entity;
import com.fortysevendeg.streamdin.android.main.StreamdInActivity;
import com.fortysevendeg.streamdin.android.objects.MyAddress;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Rows of the last searches, in the order of the given rows, each showing the place name.
 */
public class ListSearchesAdapter extends ArrayAdapter<MyAddress> {

	public ListSearchesAdapter(StreamdInActivity streamdInActivity, ArrayList<Entity> entities) {
		super(streamdInActivity, android.R.layout.simple_list_item_1);
		for (Entity entity : entities) {
			add(new MyAddress(entity));
		}
	}
}
