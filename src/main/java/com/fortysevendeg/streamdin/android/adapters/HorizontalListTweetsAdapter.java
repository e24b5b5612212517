/*
 * Lists tweets from its own list, which starts empty and is replaced through refreshTweets. Each
 * row is inflated from row_horizontal_tweet, its view holder is cached in the row's tag, and
 * setRow gets the activity and the tweet on every bind. Recycled rows skip inflation and lookup
 * but are still refilled.
 */
package com.fortysevendeg.streamdin.android.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fortysevendeg.streamdin.android.main.R;
import com.fortysevendeg.streamdin.android.main.StreamdInActivity;
import com.fortysevendeg.streamdin.android.main.StreamdInApplication;
import com.fortysevendeg.streamdin.android.objects.HorizontalListTweetItem;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListTweetsAdapter extends ArrayAdapter<TweetInformation> {
	/**
	 * Stays empty until refreshTweets supplies a list, so getCount starts at 0.
	 */
	private List<TweetInformation> tweets = new ArrayList<TweetInformation>();
	private StreamdInActivity streamdInActivity;
	private StreamdInApplication app;

	/**
	 * Looks up the four child views once per inflated row, so recycled rows reuse them through the
	 * tag.
	 */
	public static HorizontalViewHolder generateViewHolder(View v) {
		HorizontalViewHolder viewHolder = new HorizontalViewHolder();
		viewHolder.avatar = (ImageView) v.findViewById(R.id.row_tweet_image_avatar);
		viewHolder.username = (TextView) v.findViewById(R.id.row_tweet_username);
		viewHolder.text = (TextView) v.findViewById(R.id.row_tweet_text);
		viewHolder.date = (TextView) v.findViewById(R.id.row_tweet_date);
		return viewHolder;
	}

	public HorizontalListTweetsAdapter(StreamdInActivity streamdInActivity,
			StreamdInApplication app) {
		// The layout given to the base class is never used, because getView is overridden.
		super(streamdInActivity, android.R.layout.simple_dropdown_item_1line);
		this.streamdInActivity = streamdInActivity;
		this.app = app;
	}

	public ArrayList<TweetInformation> getTweets() {
		// Returns the live list, not a copy. The cast always holds, since the field only ever
		// holds ArrayLists.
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

	/**
	 * The clear empties the previous list object, which callers of getTweets may still hold. If
	 * newTweets is that same object, it ends up empty.
	 */
	public void refreshTweets(ArrayList<TweetInformation> newTweets) {
		this.tweets.clear();
		this.tweets = newTweets;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TweetInformation tweet = getItem(position);

		HorizontalListTweetItem v;
		HorizontalViewHolder viewHolder;

		if (convertView == null) {
			// The layout's root must be a HorizontalListTweetItem; otherwise this cast throws.
			v = (HorizontalListTweetItem) View.inflate(getContext(), R.layout.row_horizontal_tweet,
					null);

			viewHolder = generateViewHolder(v);
			v.setTag(viewHolder);
		} else {
			v = (HorizontalListTweetItem) convertView;
			viewHolder = (HorizontalViewHolder) v.getTag();
		}

		// Runs for both new and recycled rows, since a recycled row still shows its previous
		// tweet.
		v.setRow(streamdInActivity, tweet);

		return v;
	}

	public static class HorizontalViewHolder {
		public ImageView avatar;
		public TextView username;
		public TextView text;
		public TextView date;
	}
}
