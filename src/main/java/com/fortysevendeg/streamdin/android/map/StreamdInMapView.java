/*
 * Shows geotagged tweets as avatar pins on a Google map and keeps them in step with the visible
 * area. When the map stops moving, refreshMap starts at most one SearchTwitterAsyncTask for the
 * map centre and a radius measured from the screen, and remembers a newer centre to search once
 * that task ends. Results pass through addTweets, which groups tweets lying close together into
 * one pin and starts one CreateTweetInMapAsyncTask per new group; that task loads the avatar and
 * then adds the overlay on the UI thread. currentTweets maps tweet ids to their data and is shared
 * by grouping, tap hit-testing, rectangle selection and trimming, all of which read the pin
 * overlays' id lists back through it.
 */
package com.fortysevendeg.streamdin.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.fortysevendeg.commons.android.map.BaseMapView;
import com.fortysevendeg.commons.android.map.OnMoveOverlay;
import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.commons.android.utils.GeoLocationUtils;
import com.fortysevendeg.streamdin.android.main.R;
import com.fortysevendeg.streamdin.android.main.StreamdInActivity;
import com.fortysevendeg.streamdin.android.main.StreamdInApplication;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;
import com.fortysevendeg.streamdin.android.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import twitter4j.GeoLocation;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Receives the end of a map drag through OnMapMovingFinished and the end of a rectangle drag
 * through OnFinishSelectionMap.
 */
public class StreamdInMapView extends BaseMapView implements
		OnMoveOverlay.OnMapMovingFinishedEvent,
		MapSelectionItemsOverlay.OnFinishSelectionMapListener {

	/**
	 * Search radius in kilometres, used by getRadioMap only when the map centre cannot be turned
	 * into a Location.
	 */
	public static float DEFAULT_RADIUS_MAP = 300;
	/**
	 * Half-size, in microdegrees, of the square in which a tweet joins an existing pin: 1000 is
	 * 0.001 degrees on each side of the pin.
	 */
	public static float RADIUS_DETECT_PUSH = 1000;
	/**
	 * Half the pushpin bitmap's width and height in pixels, used as the tap box around a pin's
	 * projected point.
	 */
	private int middleWidthPushPin = 0;
	private int middleHeightPushPin = 0;
	// Percent without transparent colors in Avatar pushin for search the
	// correct middle
	private int sizeAvatarInPushPin = 0;
	private StreamdInActivity streamdInActivity;
	/**
	 * Tweet id to tweet data for every tweet placed on the map; a tweet is entered here before its
	 * pin overlay exists.
	 */
	private HashMap<Long, TweetInformation> currentTweets;
	/**
	 * Non-null only while a search is running, which is what keeps refreshMap to one search at a
	 * time.
	 */
	private SearchTwitterAsyncTask searchTweetsAsyncTask;
	private MapSelectionItemsOverlay mapSelectionItemsOverlay;
	private Geocoder geocoder;
	/**
	 * Pixel offsets applied to tap coordinates in getTweetHit while the tweet panel or the list is
	 * shown.
	 */
	private float spaceTweetDown;
	private float spaceListLeft;
	private StreamdInApplication app;

	public StreamdInMapView(StreamdInActivity streamdInActivity,
			StreamdInApplication app, String mapApiKey) {
		super(streamdInActivity, mapApiKey, true);
		currentTweets = new HashMap<Long, TweetInformation>();
		geocoder = new Geocoder(app.getApplicationContext());
		this.app = app;
		this.streamdInActivity = streamdInActivity;
		spaceTweetDown = GeneralUtils.getDimension(streamdInActivity,
				"space_tweet_down");
		spaceListLeft = GeneralUtils.getDimension(streamdInActivity,
				"space_list_left");
		setClickable(true);
		enableMyLocation();
		disableCompass();
		addViewCurrentLocation(R.drawable.icon_compass,
				R.drawable.icon_mylocation);
		setOnMapListener(onMapListener);

		// runOnFirstFix hands the work to the UI thread through runOnUiThread, because it moves
		// the map, changes zoom and hides a toast.
		runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				// On the first run of the application, center the map on the
				// first location fix
				streamdInActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (app.isFirstRunApplication()) {
							streamdInActivity
									.moveMap(GeoLocationUtils
											.Location2Geopoint(StreamdInMapView.this
													.getLastLocation()));
							// The zoom and centring happen only on the first run; the first-run
							// flag is then cleared so later starts keep the map where it is.
							getController().setZoom(16);
							app.setIsFirstRunApplication(false);
						}
						streamdInActivity.hideToast();
					}
				});

			}
		});

		// The selection overlay is added before any pin, and clearTweets puts it back after
		// clearing so rectangle selection keeps working.
		mapSelectionItemsOverlay = new MapSelectionItemsOverlay(this);
		mapSelectionItemsOverlay.setOnFinishSelectionMapListener(this);
		getOverlays().add(mapSelectionItemsOverlay);

		// Calculate position PushPin
		Bitmap bmpPushPin = BitmapFactory.decodeResource(getResources(),
				R.drawable.map_pushpin);
		int w = bmpPushPin.getWidth();
		int h = bmpPushPin.getHeight();
		middleWidthPushPin = w / 2;
		middleHeightPushPin = h / 2;
		// Avatar size is 80% of the pin width with integer division, for example a 50 px wide pin
		// gives 50 - 1000/100 = 40 px.
		sizeAvatarInPushPin = w - w * 20 / 100;
		bmpPushPin.recycle();

		showZoom();

		// Starts the first search for the initial map centre.
		refreshMap();
	}

	/**
	 * Built-in zoom buttons are only toggled on devices that Utils.hasMultitouch reports as
	 * lacking multitouch; other devices are left as they are.
	 */
	public void showZoom() {
		if (!Utils.hasMultitouch(getContext())) {
			setBuiltInZoomControls(true);
			getZoomButtonsController().getContainer().setVisibility(
					View.VISIBLE);
		}
	}

	public void hideZoom() {
		if (!Utils.hasMultitouch(getContext())) {
			setBuiltInZoomControls(false);
			getZoomButtonsController().getContainer()
					.setVisibility(View.GONE);
		}
	}

	public boolean isUsingAnimatorClass() {
		return streamdInActivity.isUsingAnimatorClass();
	}

	public boolean isShowingTweet() {
		return streamdInActivity.isShowingTweet();
	}

	public boolean isShowingList() {
		return streamdInActivity.isShowingList();
	}

	/**
	 * Drops every pin and forgets every tweet id, so the next search can place the same tweets
	 * again.
	 */
	public void clearTweets() {
		clearOverlays();
		getOverlays().add(mapSelectionItemsOverlay);
		currentTweets.clear();
	}

	public HashMap<Long, TweetInformation> getCurrentTweets() {
		return currentTweets;
	}

	/**
	 * Passes the values to addTweets, so ids already in currentTweets are skipped and the others
	 * are grouped into pins as usual.
	 */
	public synchronized void setCurrentTweets(
			HashMap<Long, TweetInformation> data) {
		Log.d(StreamdInApplication.TAG, "loading data: " + data.size());
		ArrayList<TweetInformation> tweets = new ArrayList<TweetInformation>();
		for (Iterator<Map.Entry<Long, TweetInformation>> it = data.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<Long, TweetInformation> e = it.next();
			tweets.add(e.getValue());
		}
		addTweets(tweets);
		invalidate();
	}

	/**
	 * Called on the UI thread from CreateTweetInMapAsyncTask.onPostExecute; each group becomes its
	 * own overlay holding a single item at the group's location.
	 */
	public synchronized void createPOIOverlay(
			TweetPrepareForMap tweetPrepareForMap, Bitmap bmp) {
		PoiItemizedOverlay itemizedOverlay = new PoiItemizedOverlay(this,
				tweetPrepareForMap.ids, bmp);
		OverlayItem overlayItem = new OverlayItem(
				GeoLocationUtils.Location2Geopoint(tweetPrepareForMap.location),
				null, null);
		itemizedOverlay.addOverlay(overlayItem);
		getOverlays().add(itemizedOverlay);
		invalidate();
	}

	/**
	 * Create a POI in map with the image extracted of url
	 */
	public void createTaskPOIOverlay(TweetPrepareForMap tweetPrepareForMap) {
		new CreateTweetInMapAsyncTask().execute(tweetPrepareForMap);
	}

	/**
	 * Square test, not a circle: both microdegree coordinates must lie strictly within
	 * RADIUS_DETECT_PUSH of the pin, for example a pin at latitude 40416800 accepts latitudes
	 * 40415801 to 40417799.
	 */
	private boolean existPOI(GeoPoint geoPOI, int latitude, int longitude) {
		if (latitude > geoPOI.getLatitudeE6() - RADIUS_DETECT_PUSH
				&& latitude < geoPOI.getLatitudeE6() + RADIUS_DETECT_PUSH
				&& longitude > geoPOI.getLongitudeE6() - RADIUS_DETECT_PUSH
				&& longitude < geoPOI.getLongitudeE6() + RADIUS_DETECT_PUSH)
			return true;
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	/*
	 * 
	 * CLASS'S METHODS
	 */
	Location lastLocation = null;

	/**
	 * lastLocation doubles as a pending request: if a search is already running,
	 * refreshMap(Location) does nothing and the centre stays here until onPostExecute searches it.
	 */
	public void refreshMap() {
		lastLocation = GeoLocationUtils.Geopoint2Location(getMapCenter());
		refreshMap(lastLocation);
		streamdInActivity.reloadUpdateTimeTask();
	}

	/**
	 * Does nothing while a search runs; a successful start clears lastLocation because that centre
	 * is now being searched.
	 */
	public void refreshMap(Location loc) {
		if (searchTweetsAsyncTask == null) {
			try {
				streamdInActivity.showLoading();
				searchTweetsAsyncTask = new SearchTwitterAsyncTask();
				searchTweetsAsyncTask.execute(loc.getLatitude(),
						loc.getLongitude(), getRadioMap());
				lastLocation = null;
			} catch (RejectedExecutionException e) {
				Log.d(StreamdInApplication.TAG, "RejectedExecutionException");
				// The field is reset so a later refresh can try again, and the loading indicator
				// started above is hidden.
				searchTweetsAsyncTask = null;
				streamdInActivity.hideLoading();
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method removing the Farthest POIs to Center Location
	 */
	public synchronized void recycleTweets() {
		
		// Trimming starts only when the overlay list, selection overlay included, holds more than
		// 200 entries.
		int maxOverlays = 200;
		
		if (getOverlays().size() > maxOverlays) {
			Location currentLoc = GeoLocationUtils
					.Geopoint2Location(getMapCenter());
			// Builds a list of POI overlays sorted by distance from the centre, farthest first;
			// other overlay types fail the cast and are skipped.
			ArrayList<PoiItemizedOverlay> orderOverlays = new ArrayList<PoiItemizedOverlay>();
			for (Iterator<Overlay> it = getOverlays().iterator(); it.hasNext();) {
				try {
					PoiItemizedOverlay overlay = (PoiItemizedOverlay) it.next();
					float distance = currentLoc.distanceTo(GeoLocationUtils
							.Geopoint2Location(overlay.getGeoPoint()));
					overlay.setLastDistance(distance);
					boolean in = false;
					int count = 0;
					// Each overlay goes in before the first one nearer than itself, so distances
					// stay in descending order, for example 5, 3, 1 with 4 inserted becomes 5, 4,
					// 3, 1.
					for (PoiItemizedOverlay o : orderOverlays) {
						if (distance > o.getLastDistance()) {
							orderOverlays.add(count, overlay);
							in = true;
							break;
						}
						count++;
					}
					if (!in)
						orderOverlays.add(overlay);
				} catch (ClassCastException e) {
				}
			}
			// Removes the first size - 200 entries, the farthest ones: with 230 pins the 30
			// farthest go, along with their tweet ids, so those tweets can be added again by a
			// later search.
			for (int i = 0; i < orderOverlays.size()
					&& i < orderOverlays.size() - maxOverlays; i++) {
				ArrayList<Long> ids = orderOverlays.get(i).getIds();
				for (long id : ids) {
					currentTweets.remove(id);
				}
				getOverlays().remove(orderOverlays.get(i));
			}
		}
	}

	/**
	 * A group of tweet ids that will share one pin, with the location and avatar of the tweet that
	 * started the group.
	 */
	public static class TweetPrepareForMap {
		public Location location;
		public ArrayList<Long> ids = new ArrayList<Long>();
		public String avatar = "";
		public int avatarJoke = TweetInformation.NO_JOKE;
	}

	/**
	 * Add a list of tweets to Map
	 */
	public synchronized void addTweets(ArrayList<TweetInformation> tweets) {
		// Each non-null tweet with a new id is put in one of three places, tried in order: an
		// existing pin within the detect square, a group already started in this call, or a new
		// group; only new groups cost an avatar load.
		ArrayList<TweetPrepareForMap> prepareForMapsList = new ArrayList<StreamdInMapView.TweetPrepareForMap>();
		for (TweetInformation tweet : tweets) {
			if (tweet != null && !currentTweets.containsKey(tweet.getId())) {
				currentTweets.put(tweet.getId(), tweet);
				boolean newItem = true;
				// Converts degrees to integer microdegrees to match GeoPoint, for example 40.4168
				// becomes 40416800.
				int lat = (int) (tweet.getLocation().getLatitude() * 1E6);
				int lng = (int) (tweet.getLocation().getLongitude() * 1E6);
				// Look if exist some tweet in a meters
				// If not create a new POI
				for (Iterator<Overlay> it = getOverlays().iterator(); it
						.hasNext();) {
					try {
						PoiItemizedOverlay overlay = (PoiItemizedOverlay) it
								.next();
						if (existPOI(overlay.getGeoPoint(), lat, lng)) {
							overlay.addTweet(tweet.getId());
							newItem = false;
							break;
						}
					} catch (ClassCastException e) {
					}
				}

				// Groups created earlier in this same call have no overlay yet, so they are
				// checked separately to avoid two pins for nearby tweets in one batch.
				if (newItem) {
					for (TweetPrepareForMap tweetPrepareForMap : prepareForMapsList) {
						if (existPOI(
								GeoLocationUtils
										.Location2Geopoint(tweetPrepareForMap.location),
								lat, lng)) {
							tweetPrepareForMap.ids.add(tweet.getId());
							newItem = false;
							break;
						}
					}
				}

				if (newItem) {
					TweetPrepareForMap prepareForMap = new TweetPrepareForMap();
					prepareForMap.ids.add(tweet.getId());
					prepareForMap.location = tweet.getLocation();
					prepareForMap.avatar = tweet.getLinkAvatar();
					prepareForMap.avatarJoke = tweet.getAvatarJoke();
					prepareForMapsList.add(prepareForMap);
				}
			}
		}

		// Overlays are created only after the whole batch is grouped, so each group is complete
		// before its avatar task starts.
		for (TweetPrepareForMap tweetPrepareForMap : prepareForMapsList) {
			createTaskPOIOverlay(tweetPrepareForMap);
		}
	}

	/**
	 * Skips the grouping in addTweets: the tweet always gets its own pin, replaces any entry with
	 * the same id, and keeps the default avatarJoke.
	 */
	public void addMyTweet(TweetInformation tweet) {
		currentTweets.put(tweet.getId(), tweet);
		TweetPrepareForMap prepareForMap = new TweetPrepareForMap();
		prepareForMap.ids.add(tweet.getId());
		prepareForMap.location = tweet.getLocation();
		prepareForMap.avatar = tweet.getLinkAvatar();
		createTaskPOIOverlay(prepareForMap);
	}

	/**
	 * Loads the avatar off the UI thread at sizeAvatarInPushPin pixels square, then adds the pin
	 * overlay on the UI thread.
	 */
	public class CreateTweetInMapAsyncTask extends
			AsyncTask<TweetPrepareForMap, Void, Void> {

		private TweetPrepareForMap tweetPrepareForMap;
		private Bitmap bmp;

		@Override
		protected Void doInBackground(TweetPrepareForMap... args) {
			tweetPrepareForMap = args[0];
			bmp = Utils.getImage(streamdInActivity,
					tweetPrepareForMap.avatar, sizeAvatarInPushPin,
					sizeAvatarInPushPin);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			createPOIOverlay(tweetPrepareForMap, bmp);
		}
	}

	/**
	 * Show a dialog with the Tweets which are in that position
	 */
	public void showTweetBar(int x, int y) {
		// Opens the tweet view only when the tap hit at least one pin.
		ArrayList<TweetInformation> tweets = getTweetHit(x, y);
		if (tweets.size() > 0) {
			streamdInActivity.showTweets(tweets);
		}
	}

	/**
	 * Return the Tweets which are in that position
	 */
	public ArrayList<TweetInformation> getTweetHit(int x, int y) {
		ArrayList<TweetInformation> list = new ArrayList<TweetInformation>();
		// While the panel or list is shown without the animator, taps are shifted by the
		// configured offsets before testing them against pin positions.
		if (!streamdInActivity.isUsingAnimatorClass()) {
			if (streamdInActivity.isShowingTweet()) {
				y += spaceTweetDown;
			}
			if (streamdInActivity.isShowingList()) {
				x -= spaceListLeft;
			}
		}
		ArrayList<PoiItemizedOverlay> auxSelected = new ArrayList<PoiItemizedOverlay>();
		boolean thereIsSelected = false;
		// Every pin whose box contains the point is selected and adds its tweets, so overlapping
		// pins return tweets from all of them; all other pins are deselected.
		for (int i = 0; i < getOverlays().size(); i++) {
			try {
				PoiItemizedOverlay overlay = (PoiItemizedOverlay) getOverlays()
						.get(i);
				if (overlay.isSelected())
					auxSelected.add(overlay);
				// Get position Pushpin
				Point p = new Point();
				getProjection().toPixels(overlay.getGeoPoint(), p);
				// Detect Click in this Pushpin
				if (x > (p.x - middleWidthPushPin)
						&& x < (p.x + middleWidthPushPin)
						&& y > (p.y - middleHeightPushPin)
						&& y < (p.y + middleHeightPushPin)) {
					thereIsSelected = true;
					overlay.setSelected(true);
					ArrayList<Long> ids = overlay.getIds();
					for (long id : ids) {
						if (currentTweets.containsKey(id)) {
							list.add(currentTweets.get(id));
						}
					}
				} else {
					overlay.setSelected(false);
				}
			} catch (ClassCastException e) {
			}
		}
		// A tap that hits nothing restores the pins that were selected before, so a miss does not
		// clear the selection.
		if (!thereIsSelected && auxSelected.size() > 0) {
			for (PoiItemizedOverlay overlay : auxSelected) {
				overlay.setSelected(true);
			}
		}

		return list;
	}

	/**
	 * Deselects every POI overlay; other overlay types fail the cast and are skipped.
	 */
	public void unselectedTweets() {
		for (int i = 0; i < getOverlays().size(); i++) {
			try {
				PoiItemizedOverlay overlay = (PoiItemizedOverlay) getOverlays()
						.get(i);
				overlay.setSelected(false);
			} catch (ClassCastException e) {
			}
		}
	}

	/**
	 * Arguments are latitude, longitude and radius in kilometres; null means no tweets, either
	 * because there is no Twitter client or because the search failed.
	 */
	public class SearchTwitterAsyncTask extends
			AsyncTask<Double, Void, ArrayList<TweetInformation>> {

		private StreamdInApplication app;

		public SearchTwitterAsyncTask() {
			app = (StreamdInApplication) streamdInActivity.getApplication();
		}

		@Override
		protected ArrayList<TweetInformation> doInBackground(Double... args) {

			double lat = args[0];
			double lng = args[1];
			double radius = args[2];
			Twitter twitter = app.getTwitter();
			if (twitter == null) {
				return null;
			} else {
				String search = app.getFilterWords();
				// With the images-only filter on, a fixed set of image-host terms is appended to
				// the user's filter words.
				if (app.getFilterOnlyImages()) {
					search += " pic.twitter.com OR lightbox.com OR mytubo.net OR imgur.com OR instagr.am OR twitpic OR yfrog OR plixi OR twitgoo OR img.ly OR picplz OR lockerz";
				}
				Query query = new Query(search);
				Log.d(StreamdInApplication.TAG, "- Searching new tweets in: "
						+ lat + " - " + lng);
				GeoLocation gl = new GeoLocation(lat, lng);
				// Results are limited to the geocode circle in kilometres and at most 40 tweets
				// per search.
				query.setGeoCode(gl, radius, Query.KILOMETERS);
				query.setCount(40);
				try {
					QueryResult result = twitter.search(query);
					ArrayList<TweetInformation> list = new ArrayList<TweetInformation>();
					// Entries can be null when a tweet has no usable location; addTweets skips
					// them.
					for (twitter4j.Status t : result.getTweets()) {
						TweetInformation tweetInformation = convertToTweetInformation(t);
						list.add(tweetInformation);
					}
					return list;
				} catch (TwitterException e) {
					Log.d(StreamdInApplication.TAG,
							"Error (SearchTweetsAsyncTask): " + e.getMessage());
					e.printStackTrace();
				} catch (NullPointerException e) {
					Log.d(StreamdInApplication.TAG,
							"Error (SearchTweetsAsyncTask): " + e.getMessage());
					e.printStackTrace();
				} catch (IllegalStateException e) {
					Log.d(StreamdInApplication.TAG,
							"Error (SearchTweetsAsyncTask): " + e.getMessage());
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Location comes from the tweet's own coordinates, else from the cached addresses table by
		 * place name, else from the Geocoder; without any of these it returns null.
		 */
		public TweetInformation convertToTweetInformation(
				twitter4j.Status tweet) {
			Location loc = null;
			if (tweet != null) {
				GeoLocation geo = tweet.getGeoLocation();
				if (geo != null) {
					loc = new Location(LocationManager.GPS_PROVIDER);
					loc.setLatitude(geo.getLatitude());
					loc.setLongitude(geo.getLongitude());
				} else {
					// Single quotes in the place name are doubled so the name stays inside the SQL
					// literal; any exception here, such as a status with no place, leaves loc
					// null.
					try {
						// Look for the location of the place in the DB
						Entity ent = DataFramework.getInstance().getTopEntity(
								"addresses",
								"name = '" + String.valueOf(tweet.getPlace().getName()).replace("'", "''") + "'",
								"");
						if (ent != null) {
							loc = new Location(LocationManager.GPS_PROVIDER);
							loc.setLatitude(ent.getDouble("latitude"));
							loc.setLongitude(ent.getDouble("longitude"));
						} else {
							// Only the first geocoder match is used, and it is stored in the
							// addresses table so later tweets from that place skip the geocoder.
							List<Address> foundAddresses = geocoder
									.getFromLocationName(tweet.getPlace()
											.getName(), 1);
							if (foundAddresses.size() > 0) {
								Address ad = foundAddresses.get(0);
								loc = new Location(LocationManager.GPS_PROVIDER);
								loc.setLatitude(ad.getLatitude());
								loc.setLongitude(ad.getLongitude());
								// Store the new address in the DB
								Log.d(StreamdInApplication.TAG, "Add address: "
										+ tweet.getPlace().getName());
								Entity newEnt = new Entity("addresses");
								newEnt.setValue("name", tweet.getPlace()
										.getName());
								newEnt.setValue("latitude", ad.getLatitude());
								newEnt.setValue("longitude", ad.getLongitude());
								newEnt.save();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (loc != null) {
				TweetInformation information = new TweetInformation(tweet);
				information.setLocation(loc);
				return information;
			} else {
				return null;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Old POIs are trimmed before each search, so the overlay count stays near 200. This
			// runs on the UI thread, which also draws the overlays and hit-tests taps on them.
			recycleTweets();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<TweetInformation> tweets) {
			super.onPostExecute(tweets);
			// Clears the loading indicator shown by refreshMap, even when the search returned
			// null.
			streamdInActivity.hideLoading();
			if (tweets != null) {
				addTweets(tweets);
			}
			// The field must be cleared before the pending check, otherwise
			// refreshMap(lastLocation) would see a running task and do nothing.
			searchTweetsAsyncTask = null;
			if (lastLocation != null) {
				refreshMap(lastLocation);
			}
		}
	}

	/**
	 * Radius in kilometres from the map centre to the middle of the nearer screen edge: a 480x800
	 * view has centre (240, 400), so y is larger and the top edge point (240, 0) is used.
	 */
	public double getRadioMap() {
		double radio = DEFAULT_RADIUS_MAP;
		Location currentLoc = GeoLocationUtils
				.Geopoint2Location(getMapCenter());
		if (currentLoc != null) {
			Point p = getProjection().toPixels(
					GeoLocationUtils.Location2Geopoint(currentLoc), null);
			Log.d(StreamdInApplication.TAG, "x: " + p.x + " y: " + p.y);
			GeoPoint maxDistance;
			if (p.x > p.y) {
				maxDistance = getProjection().fromPixels(0, p.y);
			} else {
				maxDistance = getProjection().fromPixels(p.x, 0);
			}
			Location maxLocation = GeoLocationUtils
					.Geopoint2Location(maxDistance);
			radio = currentLoc.distanceTo(maxLocation) / 1000;// METERS TO KM
			Log.d(StreamdInApplication.TAG, "radio: " + radio);
		}
		return radio;
	}

	/**
	 * Every finished drag searches the new centre, or queues it if a search is running, and
	 * refreshes the tweet list.
	 */
	@Override
	public void OnMapMovingFinished() {
		refreshMap();
		streamdInActivity.listInvalidate();
	}

	/**
	 * The rectangle is in screen pixels and a pin counts only if its projected point lies strictly
	 * inside; unlike getTweetHit, no panel offsets are applied.
	 */
	@Override
	public void OnFinishSelectionMap(float top, float left, float bottom,
			float right) {
		Log.d(StreamdInApplication.TAG, "top: " + top + " left: " + left
				+ " bottom: " + bottom + " right: " + right);
		// Get all tweets which are inside of the square
		ArrayList<TweetInformation> list = new ArrayList<TweetInformation>();
		for (int i = 0; i < getOverlays().size(); i++) {
			try {
				PoiItemizedOverlay overlay = (PoiItemizedOverlay) getOverlays()
						.get(i);
				// Get position Pushpin
				Point p = new Point();
				getProjection().toPixels(overlay.getGeoPoint(), p);
				// Detect Click in this Pushpin
				if (left < p.x && right > p.x && top < p.y && bottom > p.y) {
					overlay.setSelected(true);
					ArrayList<Long> ids = overlay.getIds();
					for (long id : ids) {
						if (currentTweets.containsKey(id)) {
							list.add(currentTweets.get(id));
						}
					}
				} else {
					overlay.setSelected(false);
				}
			} catch (ClassCastException e) {
			}
		}
		// An empty selection shows a long toast instead of opening the tweet view.
		if (list.size() > 0) {
			streamdInActivity.showTweets(list);
		} else {
			Toast.makeText(streamdInActivity, R.string.noTweets,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both map callbacks are left empty.
	 */
	private BaseMapView.OnMapListener onMapListener = new BaseMapView.OnMapListener() {

		@Override
		public void onMyLocationClick() {
		}

		@Override
		public void onLocationChanged(Location loc) {
		}
	};

	/**
	 * Ignores the ConcurrentModificationException that can be thrown while
	 * the map is drawing and the overlay list is being modified from another
	 * thread.
	 */
	@Override
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		} catch (ConcurrentModificationException e) {
			Log.d(StreamdInApplication.TAG,
					"ConcurrentModificationException onDraw canvas");
		}
	}

}
