/*
 * Shows the "name" column of aux_addresses as large padded TextViews. setAddressListDB copies
 * stored searches into that table synchronously. setAddressList runs a geocoder task that refills
 * the table off the main thread and then swaps the cursor back on it. Both paths empty the table
 * before writing, so whichever wrote last decides what is shown.
 */
package com.fortysevendeg.streamdin.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.fortysevendeg.streamdin.android.main.StreamdInApplication;
import com.fortysevendeg.streamdin.android.objects.MyAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Both saved searches and geocoder results are written to the table aux_addresses. After each
 * write, the adapter swaps in a fresh cursor over that table and closes the one it replaces.
 */
public class CursorAddressAdapter extends CursorAdapter {

	private Geocoder geocoder;
	/**
	 * The lookup in flight, cancelled when a new search starts.
	 */
	private LoadAddressAsyncTask currentTask;

	public CursorAddressAdapter(Context context, Cursor c) {
		super(context, c);
		geocoder = new Geocoder(context, Locale.getDefault());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		TextView view = new TextView(context);
		// The float overload of setTextSize uses sp units, while padding is in raw pixels.
		view.setTextSize(26);
		view.setPadding(10, 10, 10, 10);
		bindView(view, context, cursor);
		return view;
	}

	public void setAddressList(String searchWord) {
		if (currentTask != null) {
			// Cancelling keeps an older lookup's onPostExecute from swapping in a cursor after a
			// newer search has started.
			currentTask.cancel(true);
			currentTask = null;
		}

		try {
			currentTask = new LoadAddressAsyncTask();
			currentTask.execute(searchWord);

		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
	}

	public boolean setAddressListDB() {
		// Clearing first keeps earlier geocoder rows from mixing with the stored searches.
		DataFramework.getInstance().emptyTable("aux_addresses");

		int count = 0;
		ArrayList<Entity> entities = DataFramework.getInstance().getEntityList("searches_address",
				"", "_id desc");
		for (Entity address : entities) {
			Entity e = new Entity("aux_addresses");
			MyAddress my = new MyAddress(address);
			e.setValue("name", my.getName());
			e.setValue("latitude", my.getLatitude());
			e.setValue("longitude", my.getLongitude());
			e.save();

			count++;
			// The check runs after each save, so at most six rows are copied. For example, eight
			// stored searches give six rows.
			if (count > 5)
				break;
		}

		changeCursor(DataFramework.getInstance().getCursor("aux_addresses"));
		notifyDataSetChanged();
		// True when at least one stored search was copied.
		return (count > 0);
	}

	class LoadAddressAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The table is emptied before the geocoder call, so a failed lookup leaves it
				// empty. Up to 5 matches are requested.
				DataFramework.getInstance().emptyTable("aux_addresses");
				List<Address> tempaddresslist = geocoder.getFromLocationName(params[0] + "", 5);
				for (Address tempaddress : tempaddresslist) {
					Entity e = new Entity("aux_addresses");
					MyAddress my = new MyAddress(tempaddress);
					e.setValue("name", my.getName());
					e.setValue("latitude", my.getLatitude());
					e.setValue("longitude", my.getLongitude());
					e.save();
					Log.d(StreamdInApplication.TAG, "add: " + my.getName());
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This runs on the main thread. changeCursor closes the cursor it replaces.
			changeCursor(DataFramework.getInstance().getCursor("aux_addresses"));
			notifyDataSetChanged();
		}
	}
}
