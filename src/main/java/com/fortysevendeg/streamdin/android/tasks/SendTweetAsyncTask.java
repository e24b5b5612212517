/*
 * Posts a tweet in the background, optionally as a reply, tagged with the given location. The
 * created tweet is handed to the responder, or null when there was no client or the post failed.
 * The responder hears of loading first, and of a cancellation instead of the result.
 */
package com.fortysevendeg.streamdin.android.tasks;

import android.location.Location;
import android.os.AsyncTask;

import com.fortysevendeg.streamdin.android.main.StreamdInApplication;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SendTweetAsyncTask extends AsyncTask<Void, Void, TweetInformation> {
	
	private String text = "";
	private long reply_id = 0;
	private StreamdInApplication app;
	private SendTweetAsyncTaskResponder responder;
	private Location location;
	
	public SendTweetAsyncTask(StreamdInApplication app, SendTweetAsyncTaskResponder responder, String text, Location location, long reply_id) {
		this.app = app;
		this.responder = responder;
		this.text = text;
		this.location = location;
		this.reply_id = reply_id;
	}
	
	@Override
	protected TweetInformation doInBackground(Void... arg) {
		
		// Stays null on every failure path, so the responder gets null for both a missing client
		// and a failed post.
		TweetInformation information = null;
		Twitter twitter = app.getTwitter();
		if (twitter == null) {
		} else {
			twitter4j.Status status;
			try {
				StatusUpdate st = new StatusUpdate(text);
				// A reply id of zero or less sends a plain tweet rather than a reply.
				if (reply_id > 0) {
					st.setInReplyToStatusId(reply_id);
				}
				// The location must not be null here; only TwitterException and
				// IllegalStateException are caught below.
				st.setLocation(new GeoLocation(location.getLatitude(), location.getLongitude()));
				status = twitter.updateStatus(st);
				information = new TweetInformation(status);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return information;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		responder.sendTweetLoading();
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		responder.sendTweetCancelled();
	}
	
	@Override
	protected void onPostExecute(TweetInformation result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			responder.sendTweetLoaded(result);
		}
	}
	
	public interface SendTweetAsyncTaskResponder {
		public void sendTweetLoading();
		public void sendTweetLoaded(TweetInformation tweet);
		public void sendTweetCancelled();
	}
}
