/*
 * Retweets one status in the background and reports to a responder: loading before the call, then
 * either a cancellation or a boolean that is true only when the retweet call returned without
 * throwing.
 */
package com.fortysevendeg.streamdin.android.tasks;

import android.os.AsyncTask;

import com.fortysevendeg.streamdin.android.main.StreamdInApplication;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class RetweetAsyncTask extends AsyncTask<Void, Void, Boolean> {
	
	private long retweet_id = 0;
	private StreamdInApplication app;
	private RetweetAsyncTaskResponder responder;
	
	public RetweetAsyncTask(StreamdInApplication app, RetweetAsyncTaskResponder responder, long retweet_id) {
		this.app = app;
		this.responder = responder;
		this.retweet_id = retweet_id;
	}
	
	@Override
	protected Boolean doInBackground(Void... arg) {
		
		// Three outcomes: null when there is no Twitter client, false when the id is not positive
		// or the call throws, true on success.
		Boolean retweeted = null;
		Twitter twitter = app.getTwitter();
		if (twitter == null) {
		} else {
			retweeted = false;
			
			try {
				if (retweet_id > 0) {
					twitter.retweetStatus(retweet_id);
					retweeted = true;
				}
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
		return retweeted;

	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.retweetLoading();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		responder.retweetCancelled();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			// Null and false both become false, so the responder cannot tell a missing client from
			// a failed retweet.
			responder.retweetLoaded(result != null && result);
		}
	}
	
	public interface RetweetAsyncTaskResponder {
		public void retweetLoading();
		public void retweetLoaded(boolean result);
		public void retweetCancelled();
	}
}
