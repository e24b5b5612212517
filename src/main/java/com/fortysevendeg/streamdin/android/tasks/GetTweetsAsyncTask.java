/*
 * Loads tweets in the background for one target string: a leading "@" fetches that user's timeline
 * plus their profile and avatar bitmap, and a leading "#" runs a search for up to 40 tweets. The
 * responder is told before the work starts. Afterwards it gets the result, or a cancellation
 * notice instead of the result. A null result means no Twitter client was available.
 */
package com.fortysevendeg.streamdin.android.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fortysevendeg.streamdin.android.main.StreamdInApplication;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;
import com.fortysevendeg.streamdin.android.utils.CacheImage;

import java.util.ArrayList;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class GetTweetsAsyncTask extends AsyncTask<String, Void, GetTweetsAsyncTask.GetTweetResponse> {
	
	private GetTweetsAsyncTaskResponder responder;
	private StreamdInApplication app;
	
	public GetTweetsAsyncTask(GetTweetsAsyncTaskResponder responder, StreamdInApplication app) {
		this.responder = responder;
		this.app = app;
	}
	
	@Override
	protected GetTweetResponse doInBackground(String... arg) {
		
		// Only arg[0] is read and it must be present; a string with neither prefix yields a
		// response with an empty tweet list and null user and avatar.
		String link = arg[0];
		GetTweetResponse out = new GetTweetResponse();
		out.tweets = new ArrayList<TweetInformation>();

		Twitter twitter = app.getTwitter();
		if (twitter == null) {
			// Null, rather than an empty response, tells the responder that no client is
			// available.
			out = null;
		} else {
			if (link.startsWith("@")) {
				try {
					ResponseList<twitter4j.Status> response = twitter.getUserTimeline(link.substring(1));
					for (twitter4j.Status st : response) {
						out.tweets.add(new TweetInformation(st));
					}
					// If a TwitterException is thrown from here on, tweets already added stay in
					// the result while user and avatar stay null.
					out.user = app.getTwitter().showUser(link.substring(1));
					// The avatar is looked up in the memory and disk cache first and downloaded
					// only on a miss; saveImage also stores it for later calls.
					out.avatar = CacheImage.getBitmap(app.getApplicationContext(), out.user.getProfileImageURL().toString());
					if (out.avatar == null) {
						out.avatar = CacheImage.saveImage(app.getApplicationContext(), out.user.getProfileImageURL().toString());
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			} else if (link.startsWith("#")) {
				try {
					// The whole string, including the "#", is the search query.
					Query query = new Query(link);
					query.setCount(40);
					QueryResult result = twitter.search(query);
					for (twitter4j.Status tweet : result.getTweets()) {
						out.tweets.add(new TweetInformation(tweet));
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			}
		}
		return out;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.getTweetsLoading();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		responder.getTweetsCancelled();
	}
	
	@Override
	protected void onPostExecute(GetTweetResponse result) {
		super.onPostExecute(result);
		// After a cancel, onCancelled reports it instead, so the responder never gets both calls.
		if (!isCancelled()) {
			responder.getTweetsLoaded(result);
		}
		
	}
	
	public interface GetTweetsAsyncTaskResponder {
		public void getTweetsLoading();
		public void getTweetsLoaded(GetTweetResponse response);
		public void getTweetsCancelled();
	}
	
	public static class GetTweetResponse {
		public Bitmap avatar;
		public ArrayList<TweetInformation> tweets;
		public User user;
	}
}
