/*
 * Supplies the tablet-specific UI for the StreamdIn activity: it applies the tablet theme, puts a
 * custom action-bar view with a progress spinner in place, builds the options menu with an address
 * search box, and routes menu commands back to the activity. Typed search text refills a
 * CursorAddressAdapter. Submitting or tapping a suggestion reads name, latitude and longitude from
 * that adapter's cursor, saves the address and moves the map there. The list-title strip slides
 * sideways through two ObjectAnimators built in prepareAnimations, which must run before the open
 * and close animation methods. Sending a tweet shows a blocking dialog that sendTweetLoaded
 * dismisses before reporting success or failure.
 */
package com.fortysevendeg.streamdin.android.main;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.location.Location;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.streamdin.android.adapters.CursorAddressAdapter;
import com.fortysevendeg.streamdin.android.objects.MyAddress;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;
import com.fortysevendeg.streamdin.android.tasks.SendTweetAsyncTask;
import com.fortysevendeg.streamdin.android.utils.Utils;

public class StreamdInTablet extends StreamdInCore implements SearchView.OnQueryTextListener,
		SendTweetAsyncTask.SendTweetAsyncTaskResponder {

	/**
	 * Spinner inside the custom action-bar view; it is assigned in onCreate, so showLoading and
	 * hideLoading need onCreate to have run first.
	 */
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	/**
	 * Kept so resetTitleLogin can retitle the login item later; it stays null until
	 * onCreateOptionsMenu, and until then resetTitleLogin does nothing.
	 */
	private Menu menu;
	private SearchView searchView;
	private CursorAddressAdapter adapter;
	private Cursor cursor;
	private StreamdInApplication app;

	private LinearLayout llListTitle, llDataListTitle;
	private ObjectAnimator animatorControllerActionBarLeft,
			animatorControllerActionBarRight;

	public StreamdInTablet(StreamdInActivity activity) {
		super(activity);

		// The application object must be a StreamdInApplication, or this cast throws
		// ClassCastException.
		this.app = (StreamdInApplication) this.activity.getApplication();
	}

	@Override
	void onCreate() {

		// The theme is set before setContentView so the inflated layout picks up its attributes.
		this.activity.setTheme(R.style.Theme_Tablet_StreamdIn);

		this.activity.setContentView(R.layout.main);

		ActionBar bar = this.activity.getActionBar();

		View v = View.inflate(this.activity, R.layout.action_bar_tablet, null);
		this.progressBar = (ProgressBar) v
				.findViewById(R.id.actionbar_loading);

		bar.setCustomView(v);
		// Passing only DISPLAY_SHOW_CUSTOM replaces the whole option mask, so the standard title
		// and home icon are hidden and only the custom view shows.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		this.llListTitle = (LinearLayout) this.activity
				.findViewById(R.id.streamdin_ll_list_title);
		this.llDataListTitle = (LinearLayout) this.activity
				.findViewById(R.id.streamdin_ll_data_list_title);
		// The data title starts hidden; startAnimationOpenListView shows it and
		// finishAnimationCloseListView hides it again.
		this.llDataListTitle.setVisibility(View.GONE);

	}

	@Override
	boolean isShowingSearch() {
		return false;
	}

	@Override
	void hideSearch() {

	}

	@Override
	boolean onCreateOptionsMenu(Menu menu) {

		this.menu = menu;
		this.activity.getMenuInflater().inflate(R.menu.actions, menu);

		this.searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		this.searchView.setOnQueryTextListener(this);
		this.adapter = new CursorAddressAdapter(this.activity, this.cursor);
		this.searchView.setSuggestionsAdapter(this.adapter);

		this.searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				// Returning false lets SearchView handle keyboard selection of a suggestion in its
				// default way.
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				MyAddress addr = new MyAddress();

				// Moves the adapter's cursor to the tapped row; the lookups by column name assume
				// that cursor has name, latitude and longitude columns.
				StreamdInTablet.this.adapter.getCursor().moveToPosition(
						position);
				addr.setName(StreamdInTablet.this.adapter.getCursor()
						.getString(
								StreamdInTablet.this.adapter.getCursor()
										.getColumnIndex("name")));
				addr.setLatitude(StreamdInTablet.this.adapter
						.getCursor()
						.getDouble(
								StreamdInTablet.this.adapter.getCursor()
										.getColumnIndex("latitude")));
				addr.setLongitude(StreamdInTablet.this.adapter
						.getCursor()
						.getDouble(
								StreamdInTablet.this.adapter.getCursor()
										.getColumnIndex("longitude")));

				Utils.saveAddress(addr);
				StreamdInTablet.this.activity.moveMap(
						addr.getLatitude(), addr.getLongitude());

				// Clearing the text also fires onQueryTextChange with an empty string, so the
				// suggestion rows are reloaded for empty input.
				StreamdInTablet.this.searchView.setQuery("", true);
				StreamdInTablet.this.searchView.requestFocus();
				return true;
			}
		});

		// Called here because the login item exists only once the menu is inflated; calls made
		// before this point were no-ops.
		this.resetTitleLogin();

		return true;
	}

	@Override
	boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_new_status:
			this.activity.clickNewStatus();
			break;
		case R.id.action_change_view:
			// Toggles between two map modes, traffic on with satellite off or traffic off with
			// satellite on; mapTraffic records which mode is current.
			if (this.mapTraffic) {
				this.mapTraffic = false;

				this.activity.getMapView().setTraffic(this.mapTraffic);
				this.activity.getMapView().setSatellite(true);
			} else {
				this.mapTraffic = true;

				this.activity.getMapView().setTraffic(this.mapTraffic);
				this.activity.getMapView().setSatellite(false);
			}

			break;
		case R.id.action_last_searches:
			this.activity.showLastSearchesList();
			break;
		case R.id.action_filter:
			this.activity.goToFilter();
			break;
		case R.id.action_clear:
			this.activity.clearMap();
			break;
		case R.id.action_preferences:
			this.activity.goToPreferences();
			break;
		case R.id.action_login:
			this.activity.goToLogin();
			break;
		}
		// Returns true even for ids matched by no case, so every item is reported as handled.
		return true;
	}

	@Override
	void resetTitleLogin() {
		if (this.menu != null) {
			MenuItem mnuLogin = this.menu.findItem(R.id.action_login);

			// hasTwitter picks the label: with an account the item offers logout, otherwise sign
			// in.
			mnuLogin.setTitle(this.app.hasTwitter() ? R.string.logout
					: R.string.signin);
		}
	}

	/**
	 * Show the loading screen in screen.
	 */
	@Override
	void showLoading() {
		this.progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the loading screen in screen.
	 */
	@Override
	void hideLoading() {
		// INVISIBLE rather than GONE keeps the spinner's space, so the custom action-bar layout
		// does not shift.
		this.progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	void startAnimationOpenListView() {
		this.llDataListTitle.setVisibility(View.VISIBLE);
		// Needs prepareAnimations to have run, or the animator is still null.
		this.animatorControllerActionBarRight.start();
	}

	@Override
	void startAnimationCloseListView() {
		this.animatorControllerActionBarLeft.start();
	}

	@Override
	void finishAnimationCloseListView() {
		// Undoes the visibility set in startAnimationOpenListView.
		this.llDataListTitle.setVisibility(View.GONE);
	}

	/**
	 * Prepare the animations
	 */
	@Override
	void prepareAnimations() {
		// Example: if space_list_left resolves to 200, the right animator moves translationX from
		// -200 to 0 and the left one from 0 to -200, so both slide the title strip by the same
		// distance in opposite directions.
		float spaceList = GeneralUtils.getDimension(this.activity,
				"space_list_left");

		this.animatorControllerActionBarRight = ObjectAnimator.ofFloat(
				this.llListTitle, "translationX", -spaceList, 0f);
		this.animatorControllerActionBarLeft = ObjectAnimator.ofFloat(
				this.llListTitle, "translationX", 0f, -spaceList);
	}

	/**
	 * Event when the person complete the query in Search.
	 * 
	 * @param query
	 *            Event argument.
	 * @return True when the event is intercepted.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {

		// Submitting takes the first suggestion row, the top match from the last
		// onQueryTextChange; with no rows a toast reports that nothing was found.
		if (this.adapter.getCount() > 0) {
			MyAddress addr = new MyAddress();

			this.adapter.getCursor().moveToPosition(0);
			addr.setName(this.adapter.getCursor().getString(
					this.adapter.getCursor().getColumnIndex("name")));
			addr.setLatitude(this.adapter.getCursor().getDouble(
					this.adapter.getCursor().getColumnIndex("latitude")));
			addr.setLongitude(this.adapter.getCursor().getDouble(
					this.adapter.getCursor().getColumnIndex("longitude")));

			Utils.saveAddress(addr);
			this.activity.moveMap(addr.getLatitude(),
					addr.getLongitude());

			this.searchView.setQuery("", true);
			this.searchView.requestFocus();
		} else {
			Toast.makeText(this.activity, R.string.noLocationsFounded,
					Toast.LENGTH_LONG).show();
		}
		return true;
	}

	/**
	 * Event when the person change the word in Search.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		// Each text change reloads the adapter's rows, which are what onQueryTextSubmit and a
		// suggestion click read from.
		this.adapter.setAddressList(newText);
		return true;
	}

	/**
	 * Send a new status to Twitter.
	 * 
	 * @param text
	 *            Text to send
	 * @param loc
	 *            Location when the status was send
	 */
	private void send(String text, Location loc, long reply_id) {

		// The dialog is kept in a field so sendTweetLoaded can dismiss it when the task reports
		// back.
		this.progressDialog = ProgressDialog.show(this.activity,
				this.activity.getString(R.string.update),
				this.activity.getString(R.string.sendingStatusTwitter));

		SendTweetAsyncTask send = new SendTweetAsyncTask(this.app, this, text, loc,
				reply_id);
		// The result arrives asynchronously through the SendTweetAsyncTaskResponder callbacks on
		// this object.
		send.execute();
	}

    @Override
    public void sendTweetLoading() {
    }

    @Override
    public void sendTweetCancelled() {
    }

    @Override
    public void sendTweetLoaded(TweetInformation result) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

        // A null result counts as failure; only a non-null tweet is added to the activity.
        if (result != null) {
            Toast.makeText(this.activity, R.string.sentStatusOk,
                    Toast.LENGTH_LONG).show();

            this.activity.addMyTweet(result);
        } else {
            Toast.makeText(this.activity, R.string.sentStatusError,
                    Toast.LENGTH_LONG).show();
        }
    }
}
