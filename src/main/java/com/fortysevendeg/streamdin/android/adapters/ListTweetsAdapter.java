/*
 * Lists the caller's tweets, of which at most one row at a time shows its action buttons.
 * posShowButtons marks that row. A row click goes through notifyRowButtons, which toggles the mark
 * and redraws. getView passes the adapter itself to ListTweetItem.setRow, along with whether that
 * row is the expanded one.
 */
package com.fortysevendeg.streamdin.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.streamdin.android.main.R;
import com.fortysevendeg.streamdin.android.main.StreamdInActivity;
import com.fortysevendeg.streamdin.android.main.StreamdInApplication;
import com.fortysevendeg.streamdin.android.objects.ListTweetItem;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;

import java.util.ArrayList;
import java.util.List;

public class ListTweetsAdapter extends ArrayAdapter<TweetInformation> {
	private List<TweetInformation> tweets = new ArrayList<TweetInformation>();
	private StreamdInActivity streamdInActivity;
	private StreamdInApplication app;

	/**
	 * -1 means no row is expanded, since positions start at 0.
	 */
	private int posShowButtons = -1;

	private boolean loadAvatar = true;

	public static ViewHolder generateViewHolder(View v) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.avatar = (ImageView) v.findViewById(R.id.row_tweet_image_avatar);
		viewHolder.username = (TextView) v.findViewById(R.id.row_tweet_username);
		viewHolder.text = (TextView) v.findViewById(R.id.row_tweet_text);
		viewHolder.date = (TextView) v.findViewById(R.id.row_tweet_date);
		viewHolder.btnOptions = (ImageButton) v.findViewById(R.id.row_tweet_actions);
		return viewHolder;
	}

	public ListTweetsAdapter(StreamdInActivity streamdInActivity, StreamdInApplication app,
			ArrayList<TweetInformation> tweets) {
		super(streamdInActivity, android.R.layout.simple_dropdown_item_1line);
		// The caller's list is kept by reference, and getTweets hands that same list back.
		this.tweets = tweets;
		this.streamdInActivity = streamdInActivity;
		this.app = app;
	}

	public void setLoadAvatar(boolean loadAvatar) {
		this.loadAvatar = loadAvatar;
	}

	public void resetRowButtons() {
		this.posShowButtons = -1;
	}

	/**
	 * Toggles the expanded row. With row 3 open, tapping 3 closes it (back to -1), while tapping 5
	 * moves the buttons to row 5.
	 */
	public void notifyRowButtons(int pos) {
		if (posShowButtons == pos)
			resetRowButtons();
		else
			posShowButtons = pos;

		notifyDataSetChanged();
	}

	public ArrayList<TweetInformation> getTweets() {
		return (ArrayList<TweetInformation>) tweets;
	}

	@Override
	public TweetInformation getItem(int position) {
		return tweets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return tweets.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TweetInformation tweet = getItem(position);

		ListTweetItem v;
		ViewHolder viewHolder;

		if (convertView == null) {
			v = (ListTweetItem) View.inflate(getContext(), R.layout.row_tweet, null);

			viewHolder = generateViewHolder(v);

			v.setTag(viewHolder);
		} else {
			v = (ListTweetItem) convertView;
			viewHolder = (ViewHolder) v.getTag();
		}

		// Recycled views change position, so the position is written to the holder on every bind.
		// The click handler reads it at tap time.
		viewHolder.position = position;

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder vh = (ViewHolder) v.getTag();
				notifyRowButtons(vh.position);
			}
		});

		// The last argument is true only for the row whose buttons are shown.
		v.setRow(this, streamdInActivity, tweet, (position == posShowButtons));

		return v;
	}

	public static class ViewHolder {
		public ImageView avatar;
		public TextView username;
		public TextView text;
		public TextView date;
		public ImageButton btnOptions;
		/**
		 * Refreshed on every bind, so it always matches the row the view currently shows.
		 */
		public int position;
	}
}
