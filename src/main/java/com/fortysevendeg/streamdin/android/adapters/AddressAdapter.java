/*
 * Backs a dropdown of address names with its own MyAddress list rather than ArrayAdapter's
 * storage, so getCount, getItem and getItemAddress all read that list. The list is filled in one
 * of two ways. setAddressListDB fills it at once from stored searches. setAddressList starts a
 * background geocoder lookup, and that task's onPostExecute swaps in the results and notifies the
 * view. Only the newest lookup is kept, because each new search cancels the previous task.
 */
package com.fortysevendeg.streamdin.android.adapters;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.fortysevendeg.streamdin.android.objects.MyAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class AddressAdapter extends ArrayAdapter<String> {

	/**
	 * Caps both the stored-search list and the number of geocoder matches requested.
	 */
	private static final int MAX_RESULTS = 5;
	private Geocoder geocoder;
	private List<MyAddress> addressList;
	/**
	 * The lookup in flight, if any, so a newer search can cancel it.
	 */
	private LoadAddressAsyncTask currentTask;

	/**
	 * 0 means keep the layout's own text colour, since getView only overrides the colour when this
	 * is nonzero.
	 */
	private int colorText = 0;

	public AddressAdapter(Context context) {
		super(context, android.R.layout.simple_dropdown_item_1line);
		geocoder = new Geocoder(context, Locale.getDefault());
		addressList = new ArrayList<MyAddress>();
	}

	public AddressAdapter(Context context, int colorText) {
		super(context, android.R.layout.simple_dropdown_item_1line);
		// Unlike the other constructor, this one passes no explicit locale to the Geocoder.
		geocoder = new Geocoder(context);
		addressList = new ArrayList<MyAddress>();
		this.colorText = colorText;
	}

	/**
	 * Replaces the list with the newest stored searches, at most MAX_RESULTS.
	 */
	public boolean setAddressListDB() {
		addressList.clear();
		int count = 0;
		// Sorting by "_id desc" puts the newest rows first. The loop stops once MAX_RESULTS
		// entries are added, so eight stored searches yield the five newest. An empty table makes
		// the method return false.
		ArrayList<Entity> entities = DataFramework.getInstance().getEntityList("searches_address",
				"", "_id desc");
		for (Entity address : entities) {
			MyAddress my = new MyAddress(address);
			addressList.add(my);

			count++;
			if (count >= MAX_RESULTS)
				break;
		}
		return (addressList.size() > 0);
	}

	public void setAddressList(String searchWord) {
		if (currentTask != null) {
			// A cancelled AsyncTask does not reach onPostExecute, so a slower, older search cannot
			// overwrite newer results.
			currentTask.cancel(true);
			currentTask = null;
		}

		try {
			currentTask = new LoadAddressAsyncTask();
			currentTask.execute(searchWord);

		} catch (RejectedExecutionException e) {
			// If the executor refuses the task, the error is only logged and the current list
			// stays as it was.
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return addressList.size();
	}

	public MyAddress getItemAddress(int pos) {
		return addressList.get(pos);
	}

	@Override
	public String getItem(int position) {
		// An out-of-range position is caught here and yields null instead of an exception.
		try {
			MyAddress addr = addressList.get(position);
			return addr.getName();
		} catch (NullPointerException ex) {
			return null;
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class builds the one-line dropdown row, taking its text from getItem(position).
		TextView v = (TextView) super.getView(position, convertView, parent);

		if (colorText != 0)
			v.setTextColor(colorText);

		return v;
	}

	class LoadAddressAsyncTask extends AsyncTask<String, Void, List<MyAddress>> {

		@Override
		protected List<MyAddress> doInBackground(String... params) {
			List<MyAddress> addresslist = new ArrayList<MyAddress>();

			try {
				// Concatenating with "" turns a null search word into the text "null". Any
				// geocoder failure is caught, so an empty list comes back and the dropdown clears.
				List<Address> tempaddresslist = geocoder.getFromLocationName(params[0] + "",
						MAX_RESULTS);
				for (Address tempaddress : tempaddresslist) {
					addresslist.add(new MyAddress(tempaddress));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return addresslist;
		}

		@Override
		protected void onPostExecute(List<MyAddress> result) {
			// Replacing the list discards any entries loaded from the database.
			addressList = result;
			notifyDataSetChanged();
		}
	}
}
