/*
 * Runs the main map screen. It wires up the layout's views, owns the map view and moves between
 * four overlays: a horizontal tweet pager that slides the map up, a tweet list that slides it
 * right, a new-status balloon and a filter bar. The showingTweet, showingList and showingNewStatus
 * flags record which overlay is open. The animationMap methods read and set these flags, and when
 * one panel is requested while the other is open, the open one is closed first and the requested
 * one opens from the closing animation's end callback. Phone- or tablet-specific work (menus,
 * search, loading indicator, list-open hooks) goes to a StreamdInCore chosen in onCreate, which
 * must exist before any of those calls. Sending, retweeting and loading tweets run on async tasks
 * whose callbacks dismiss the shared progressDialog and clear the task field; onPause cancels any
 * task still held.
 */
package com.fortysevendeg.streamdin.android.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.commons.android.utils.GeoLocationUtils;
import com.fortysevendeg.streamdin.android.adapters.HorizontalListTweetsAdapter;
import com.fortysevendeg.streamdin.android.adapters.ListSearchesAdapter;
import com.fortysevendeg.streamdin.android.adapters.ListTweetsAdapter;
import com.fortysevendeg.streamdin.android.map.StreamdInMapView;
import com.fortysevendeg.streamdin.android.objects.MyAddress;
import com.fortysevendeg.streamdin.android.objects.TweetInformation;
import com.fortysevendeg.streamdin.android.objects.TweetListManager;
import com.fortysevendeg.streamdin.android.tasks.GetTweetsAsyncTask;
import com.fortysevendeg.streamdin.android.tasks.RetweetAsyncTask;
import com.fortysevendeg.streamdin.android.tasks.SendTweetAsyncTask;
import com.fortysevendeg.streamdin.android.utils.CacheImage;
import com.fortysevendeg.streamdin.android.utils.Utils;
import com.fortysevendeg.streamdin.android.widgets.ActionsViewBallon;
import com.fortysevendeg.streamdin.android.widgets.HorizontalPaginationView;
import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements both task responder interfaces, so SendTweetAsyncTask and RetweetAsyncTask report
 * back through the sendTweet... and retweet... callbacks further down.
 */
public class StreamdInActivity extends BaseMapActivity implements SendTweetAsyncTask.SendTweetAsyncTaskResponder, RetweetAsyncTask.RetweetAsyncTaskResponder {
	
	/**
	 * Values for the second argument of showListTweets: NO_SHOW_HEADER hides the user header and
	 * SHOW_HEADER_USER shows it; any other value leaves the header's visibility as it was.
	 */
	public static final int NO_SHOW_HEADER = 0;
	public static final int SHOW_HEADER_USER = 1;
	
	/**
	 * Created while the activity is built on the main thread, so mUpdateTimeTask runs there too;
	 * it is used only to post and remove that task.
	 */
	private Handler handler = new Handler();
	private StreamdInMapView mapView;
	private ProgressDialog progressDialog;
	private RelativeLayout llMainNewStatus, llMainNewStatusBallon, llHeaderUserContent;
	private LinearLayout llMainButtonsTweet, llMainFilter, llMainToast, llMainList, llMainTweet, llMainSearch, llTweet, llMainMap, llMapView;
	private FrameLayout frMain;
	private TextView txtToast;
	private TextView btnCloseNewStatus;
	private TextView btnUpdateNewStatus;
	private EditText edTextNewStatus;
	private ImageView avatarNewStatus,btnHeaderAvatar;
	private TextView txtHeaderUsername, txtHeaderFollowing, txtHeaderFollowers, txtHeaderBio;
	private ImageButton btnHeaderTwitter, btnTweetZoom, btnTweetReply, btnTweetClose, btnListClose;
	private TextView txtTitleList, txtCounterNewStatus, txtLabelNewStatus;
	private TextView btnListBack, btnTweetGoToList;
	private StreamdInCore streamdInCore;
	private StreamdInApplication app; 
	private ListTweetsAdapter listTweetsAdapter;
	private HorizontalListTweetsAdapter tweetsAdapter;
	private ListSearchesAdapter listSearchesAdapter;
	private ListView list;
	private HorizontalPaginationView horizontalPaginationView;
	private TweetListManager tweetListManager;
	private GetTweetsAsyncTask getTweetsAsyncTask;
	private SendTweetAsyncTask sendTweetAsyncTask;
	private RetweetAsyncTask retweetAsyncTask;
	/**
	 * View-animation fallbacks, built only when ObjectAnimator cannot be loaded, i.e. when
	 * usingAnimatorClass turns false.
	 */
	private LayoutAnimationController animationControllerMapLeft;
	private LayoutAnimationController animationControllerMapRight;
	private LayoutAnimationController animationControllerMapUp;
	private LayoutAnimationController animationControllerMapDown;
	/**
	 * Property animators that translate llMainMap, plus the action-bar pair for llMainSearch;
	 * built in createAnimations and used only while usingAnimatorClass is true. The action-bar
	 * pair stays null when there is no llMainSearch.
	 */
	private ObjectAnimator animatorControllerMapLeft, animatorControllerMapRight, animatorControllerMapUp, animatorControllerMapDown;
	private ObjectAnimator animatorControllerActionBarRight, animatorControllerActionBarLeft;
	private ActionsViewBallon actionsViewBallonTweet;
	
	
	/**
	 * Id of the tweet being replied to or retweeted with edits, passed to SendTweetAsyncTask on
	 * send; goToNewStatus resets it to 0 for a plain status.
	 */
	private long sendToReplyId = 0;
	/**
	 * showingTweet and showingList are changed only inside the animation methods. The goTo...
	 * methods set showingNewStatus false while they set up the panel and true at the end, so a
	 * hideNewStatus or hiddenAllBars call during setup leaves the panel alone.
	 */
	private boolean showingTweet = false;
	private boolean showingList = false;
	private boolean showingNewStatus = false;
	/**
	 * While true, showToast does nothing; disableToast sets it when a list opens and activeToast
	 * clears it when the list is hidden.
	 */
	private boolean disableToast = false;
	/**
	 * Starts true and becomes false only in createAnimations when ObjectAnimator is missing at run
	 * time; every animation method branches on it.
	 */
	private boolean usingAnimatorClass = true;
	
	/**
	 * Request code for the authorization screen, matched in onActivityResult.
	 */
	public static final int ACTIVITY_AUTHORIZATION = 0;
	/**
	 * Id passed to showDialog by goToLogin and built in onCreateDialog.
	 */
	public static final int DIALOG_SUBMENU_LOGOUT = 0; 
	
	/**
	 * Builds managed dialogs for showDialog; DIALOG_SUBMENU_LOGOUT is the only known id and any
	 * other id returns null. OK stores four empty credential strings and refreshes the login
	 * title; Cancel only dismisses.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
		switch(id) {
        case DIALOG_SUBMENU_LOGOUT:	        	
        	dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.logout)
            .setMessage(R.string.areYouSure)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	app.updateTwitterSharedPreferences("","","","");                	
                	resetTitleLogin();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {                	
                }
            })
            .create();
            break;
        default:
        	dialog = null;
        }
        return dialog;        
    }
	
	/**
	 * The core adds its own items after the default ones; returning true lets the menu be shown.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {       
        super.onCreateOptionsMenu(menu);
        streamdInCore.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Every menu selection goes to the core, whose return value reports whether it was handled.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	return streamdInCore.onMenuItemSelected(featureId, item);
    }

    public void goToPreferences() {
		Intent i = new Intent(this, PreferencesActivity.class);
		startActivity(i);
	}
    
    /**
     * Works as a toggle: with an account stored it asks to log out; without one it opens the
     * authorization screen and handles the outcome in onActivityResult.
     */
    public void goToLogin() {
    	if (app.hasTwitter()) {
    		showDialog(DIALOG_SUBMENU_LOGOUT);
    	} else {
			Intent i = new Intent(this, AuthorizationTwitterActivity.class);	
			startActivityForResult(i, ACTIVITY_AUTHORIZATION);
    	}
	}
    
    /**
     * Removes every tweet from the map and then asks the map to load again, so tweets reappear
     * under the current filter settings.
     */
    public void clearMap() {
    	mapView.clearTweets();
		mapView.refreshMap();
    }
    
    /**
     * Hides the filter bar when no filter is active (empty words and images-only off) or when the
     * list or search is open. Example: words "" with images-only on and nothing open keeps the bar
     * visible.
     */
    public void verifyShowLayoutFilter() {
    	if ((app.getFilterWords().equals("") && !app.getFilterOnlyImages()) || isShowingList() || streamdInCore.isShowingSearch() ) {
    		llMainFilter.setVisibility(View.GONE);
    	} else {
    		llMainFilter.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Edits the filter words and the images-only flag in a dialog prefilled with the stored
     * values. OK saves both and Delete clears both; either one then clears the map so tweets
     * reload, and updates the bar. Cancel keeps the old values.
     */
    public void goToFilter() {
    	View view = LayoutInflater.from(this).inflate(R.layout.filter, null);
    	
    	final EditText words = (EditText) view.findViewById(R.id.filter_words);
    	words.setText(app.getFilterWords());
    	
    	final CheckBox onlyImages = (CheckBox) view.findViewById(R.id.filter_only_images);
    	onlyImages.setChecked(app.getFilterOnlyImages());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.filter);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	app.setFilterWords(words.getText().toString());
            	app.setFilterOnlyImages(onlyImages.isChecked());
                clearMap();
                verifyShowLayoutFilter();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {                
            }
        });
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	app.setFilterWords("");
            	app.setFilterOnlyImages(false);
                clearMap();
                verifyShowLayoutFilter();
            }
        });

        builder.create();
        builder.show();
    }
    
    private void resetTitleLogin() {
    	streamdInCore.resetTitleLogin();
    }
    
    /**
     * Reschedules the periodic refresh. Pending posts are removed first so only one is queued,
     * then the task is posted after the "prf_time_update" preference in seconds (default "120").
     * Example: "30" gives 30000 ms; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    public void reloadUpdateTimeTask() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	
		int seconds = Integer.parseInt(settings.getString("prf_time_update", "120"));
    	
		handler.removeCallbacks(mUpdateTimeTask);
		handler.postDelayed(mUpdateTimeTask, seconds * 1000);
    }
    
    /**
     * Runs once per post and does not reschedule itself: mapView.refreshMap() posts it again
     * through reloadUpdateTimeTask, so the refresh repeats while the screen is resumed.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
        	Log.d(StreamdInApplication.TAG, "Executing update background");
			mapView.refreshMap();
        }
    };
    
    /**
     * When the authorization screen returns and still no account is stored, the activity finishes;
     * otherwise the login title is refreshed. Other request codes are ignored.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case ACTIVITY_AUTHORIZATION : {
				if (!app.hasTwitter()) {
					finish();
				} else {
					resetTitleLogin();
				}
				break;
			}
		}		
	}
    
    /**
     * Places the user's own tweet on the map, then centres on the last known location at zoom
     * level 20.
     */
    public void addMyTweet(TweetInformation tweet) {
    	mapView.addMyTweet(tweet);		
		mapView.moveLastLocation();
		mapView.getController().setZoom(20);	    	
    }
  
    
    /**
     * Order matters here. The core is created and its onCreate runs before the views are looked
     * up; the database is opened before deleteOldAddress queries it; the views exist before
     * initMap and createAnimations use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        // On Honeycomb and later, permitAll turns off every StrictMode thread check, so disk or
        // network calls made on the main thread are not flagged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        	StrictMode.setThreadPolicy(policy);
        }
      
        app = (StreamdInApplication) getApplication();
        
        // Login starts immediately when no account is stored, but onCreate carries on and builds
        // the screen behind it.
        if (!app.hasTwitter()) {
        	goToLogin();        	
        }
        
        // Tablet and phone layouts get different cores; the rest of the activity talks to them
        // only through StreamdInCore.
        if (Utils.isTabletDevice(this)) {
        	streamdInCore = new StreamdInTablet(this);
        } else {
        	streamdInCore = new StreamdInMobile(this);
        }
        
        streamdInCore.onCreate();
        
        // The balloon shown over a map tweet gets three actions, in order: reply, retweet now,
        // retweet with edits. Each ignores a null share object and casts it to TweetInformation,
        // which showActionsTweetInBallon stores before showing the balloon.
        actionsViewBallonTweet = new ActionsViewBallon(this);
        actionsViewBallonTweet.addAction(new ActionsViewBallon.Action() {			
			@Override
			public void performAction(View view, Object shareObject) {
				if (shareObject != null) {
					TweetInformation tweet  = (TweetInformation)shareObject;
					clickReplyTweet(tweet);
				}				
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.icon_ballon_reply;
			}

			@Override
			public int getString() {
				return R.string.reply;
			}
		});
        
        actionsViewBallonTweet.addAction(new ActionsViewBallon.Action() {			
			@Override
			public void performAction(View view, Object shareObject) {
				if (shareObject != null) {
					TweetInformation tweet  = (TweetInformation)shareObject;
					clickRetweetNow(tweet);
				}				
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.icon_ballon_retweet_now;
			}

			@Override
			public int getString() {
				return R.string.retweetNow;
			}
		});
        
        actionsViewBallonTweet.addAction(new ActionsViewBallon.Action() {			
			@Override
			public void performAction(View view, Object shareObject) {
				if (shareObject != null) {
					TweetInformation tweet  = (TweetInformation)shareObject;
					clickRetweetEdit(tweet);
				}				
			}
			
			@Override
			public int getDrawable() {
				return R.drawable.icon_ballon_retweet_edit;
			}

			@Override
			public int getString() {
				return R.string.retweetEdit;
			}
			
		});
        
        // Attaches the balloon to this activity with its top and bottom background drawables.
        actionsViewBallonTweet.addInView(this, R.drawable.ballon_simple_top, R.drawable.ballon_simple_bottom);
        
        // Rating prompt: shown when more than 4 runs have been counted and no vote is recorded.
        // Vote and Cancel both record a vote, so the prompt never returns; Later resets the count,
        // so it returns after more runs. With count 5 the dialog appears; with count 3 the count
        // becomes 4. The dialog can't be cancelled, so one of its buttons must be chosen.
        if (app.getCountRunApplication() > 4 && !app.getApplicationVoted()) {
        	
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setTitle(getString(R.string.app_name));
        	alert.setMessage(getString(R.string.rateMessageAndroid));
            alert.setPositiveButton(getString(R.string.vote), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	app.setApplicationVoted();
                	// Builds the app's store page address from the package name and opens it with
                	// ACTION_VIEW.
                	String link  = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
                	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                	startActivity(i);
                }
            });
            alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	app.setApplicationVoted();
                }
            });
            alert.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	app.resetCountRunApplication();                 	
                }
            });
            alert.setCancelable(false);
            alert.show();
                		
        } else if (! app.getApplicationVoted()) {
        	app.addCountRunApplication();
        }

        // Opens the local database named after the package; a failure is only printed and startup
        // continues.
        try {
            DataFramework.getInstance().open(this, this.getPackageName());
        }catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Must come after the database open just above, since it counts and deletes rows.
        deleteOldAddress();

        // Stack of named tweet lists behind the list panel's title and back button.
        tweetListManager = new TweetListManager();
        
        llHeaderUserContent = (RelativeLayout) findViewById(R.id.streamdin_ll_user_content);
        txtHeaderUsername = (TextView) findViewById(R.id.streamdin_list_user_username);
        txtHeaderFollowing = (TextView) findViewById(R.id.streamdin_list_following_counter);
        txtHeaderFollowers = (TextView) findViewById(R.id.streamdin_list_followers_counter);
        txtHeaderBio = (TextView) findViewById(R.id.streamdin_list_user_bio);
        btnHeaderTwitter = (ImageButton) findViewById(R.id.streamdin_list_user_twitter);
        
        // The tag holds the profile URL written by executeLink's result handler; tapping opens it
        // in the browser.
        btnHeaderTwitter.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String url = v.getTag().toString();
				if ( url != null ) {
					Utils.openUrlInBrowse(url, StreamdInActivity.this);
				}
			}
		});
        
        btnHeaderAvatar = (ImageView) findViewById(R.id.streamdin_list_user_image_avatar);
                
        txtTitleList = (TextView) findViewById(R.id.streamdin_list_title);
        btnListBack = (TextView) findViewById(R.id.streamdin_list_back);

        btnListBack.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				backListTweets();
			}
		});
        
        // One tweet per page; each page change rewrites the "page of total" label through
        // resetCountPagination.
        horizontalPaginationView = (HorizontalPaginationView) findViewById(R.id.streamdin_tweets_pagination);
        horizontalPaginationView.setPageItems(1);
        tweetsAdapter = new HorizontalListTweetsAdapter(this, app);
        horizontalPaginationView.setAdapter(tweetsAdapter);
        
        horizontalPaginationView.setOnChangePageListener(new HorizontalPaginationView.OnChangePageListener() {			
			public void OnChangePage() {
				resetCountPagination();
			}
		});
        
        btnTweetGoToList = (TextView) findViewById(R.id.streamdin_tweet_goto_list);
        // Makes the pager's tweets the first list on the stack and shows them in the list panel.
        // animationMapRight closes the pager first, because showingTweet is still set.
        btnTweetGoToList.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				tweetListManager.addFirstList(getString(R.string.tweetsList), tweetsAdapter.getTweets());
				refreshTitleList();
				showListTweets(tweetsAdapter.getTweets());
			}
		});
                
        // Zoom and the actions button both act on the tweet on the pager's current page.
        btnTweetZoom = (ImageButton) findViewById(R.id.streamdin_tweet_zoom);
        btnTweetZoom.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				clickZoomTweet(tweetsAdapter.getItem(horizontalPaginationView.getCurrentPage()));				
			}
		});
        
        btnTweetReply = (ImageButton) findViewById(R.id.streamdin_tweet_reply);
        btnTweetReply.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				clickReplyActionsTweet(tweetsAdapter.getItem(horizontalPaginationView.getCurrentPage()));	
			}
		});
        
        btnTweetClose = (ImageButton) findViewById(R.id.streamdin_tweet_close);
        btnTweetClose.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideTweet();
			}
		});

        btnListClose = (ImageButton) findViewById(R.id.streamdin_list_close);
        btnListClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideList();
			}
		});
        
        TextView btnFilter = (TextView) findViewById(R.id.streamdin_filter_button);
        btnFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToFilter();
			}
		});
        
        llMainButtonsTweet = (LinearLayout) findViewById(R.id.streamdin_ll_main_buttons_tweet);
        
        
        llMainNewStatus = (RelativeLayout) findViewById(R.id.streamdin_ll_main_new_status);
        llMainNewStatusBallon = (RelativeLayout) findViewById(R.id.streamdin_ll_new_status);
        btnCloseNewStatus = (TextView) findViewById(R.id.streamdin_new_status_close);
        btnCloseNewStatus.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				hideNewStatus();
			}
		});
        btnUpdateNewStatus = (TextView) findViewById(R.id.streamdin_new_status_send);
        btnUpdateNewStatus.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				updateNewStatus();
			}
		});
        
        txtCounterNewStatus = (TextView) findViewById(R.id.streamdin_new_status_counter);
        txtLabelNewStatus = (TextView) findViewById(R.id.streamdin_new_status_label);
        
        edTextNewStatus = (EditText) findViewById(R.id.streamdin_new_status_text);
        edTextNewStatus.addTextChangedListener(new TextWatcher() {			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				countCharsNewStatus();
			}
		});
        
        avatarNewStatus = (ImageView) findViewById(R.id.streamdin_new_status_avatar);
        
                
        llMainList = (LinearLayout) findViewById(R.id.streamdin_ll_main_list);
        
        list = (ListView) findViewById(R.id.streamdin_list);
        
        // While the user drags the list, avatar loading is switched off. Once scrolling goes idle
        // (neither fling nor drag), it is switched back on and the adapter redraws, so visible
        // rows fetch their avatars. A fling leaves the flag as the drag left it.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {					
					if (listTweetsAdapter != null) {
						listTweetsAdapter.setLoadAvatar(false);
					}
				}
				
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {					
					if (listTweetsAdapter != null) {
						listTweetsAdapter.setLoadAvatar(true);
						listTweetsAdapter.notifyDataSetChanged();
					}
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {			
			}
		});
        
        
        // Only the phone layout has the action-bar container. On tablets llMainSearch stays null,
        // and the animation code checks for that.
        if (!Utils.isTabletDevice(this)) {
        	llMainSearch = (LinearLayout) findViewById(R.id.streamdin_ll_main_actionbar);
        }      
        llMainFilter = (LinearLayout) findViewById(R.id.streamdin_main_filter);
        llMainMap = (LinearLayout) findViewById(R.id.streamdin_main_map);

        
        llMapView = (LinearLayout) findViewById(R.id.streamdin_map);
        
        llMainToast = (LinearLayout) findViewById(R.id.streamdin_ll_main_toast);
        txtToast = (TextView) findViewById(R.id.streamdin_txt_toast);
        
        frMain = (FrameLayout) findViewById(R.id.streamdin_fr_main);
        
        llMainTweet = (LinearLayout) findViewById(R.id.streamdin_ll_main_tweet);
        llTweet = (LinearLayout) findViewById(R.id.streamdin_ll_tweet);
        // The map is built once llMapView has been found, starting with no tweets.
        initMap(null);
        
        createAnimations();
        
        verifyShowLayoutFilter();
    }
    
    public void showLoading() {    	
    	streamdInCore.showLoading();
    }
    
    public void hideLoading(){    	
    	streamdInCore.hideLoading();
    }
    
    /**
     * Shows the 1-based current page out of the total, clamped to that range. Example: index 0 of
     * 5 screens gives "1 of 5"; with 0 screens the upper clamp turns page 1 into 0, giving "0 of
     * 0".
     */
    private void resetCountPagination() {
    	int page = horizontalPaginationView.getCurrentPage() + 1;
    	
    	if (page <= 0) {
    		page = 1;
    	}
    	if (page > horizontalPaginationView.getTotalScreens()) {
    		page = horizontalPaginationView.getTotalScreens();
    	}
		btnTweetGoToList.setText(getString(R.string.ofTweets, page, horizontalPaginationView.getTotalScreens()));
    }
    
    
    /**
     * Slide distances come from the "space_tweet_down" and "space_list_left" dimensions. The
     * property animators are tried first; if ObjectAnimator can't be loaded, the first use throws
     * NoClassDefFoundError, and the catch switches the whole activity to view animations.
     */
    private void createAnimations() {
    	 float spaceTweet = GeneralUtils.getDimension(this, "space_tweet_down");
    	 float spaceList = GeneralUtils.getDimension(this, "space_list_left");

    	 try {
    		 

    		 // Right moves the map from 0 to spaceList pixels along X to uncover the list, and
    		 // Left reverses it. Up moves it to -spaceTweet along Y to uncover the pager, and Down
    		 // returns it to 0.
    		 animatorControllerMapRight = ObjectAnimator.ofFloat(llMainMap, "translationX", 0 , spaceList);
    		 
    		 
    		 streamdInCore.prepareAnimations();
    		 
    		 if (llMainSearch != null) {
    			 animatorControllerActionBarRight = ObjectAnimator.ofFloat(llMainSearch, "translationX", 0 , spaceList);
    		 }
    		 
    		 animatorControllerMapLeft = ObjectAnimator.ofFloat(llMainMap, "translationX", spaceList , 0);
			 if (llMainSearch != null) {
				 animatorControllerActionBarLeft = ObjectAnimator.ofFloat(llMainSearch, "translationX", spaceList , 0);
			 }
			 
			 animatorControllerMapUp = ObjectAnimator.ofFloat(llMainMap, "translationY", 0 , -spaceTweet);
		     animatorControllerMapDown = ObjectAnimator.ofFloat(llMainMap, "translationY", -spaceTweet , 0);		
    		
    	 } catch (NoClassDefFoundError e) {    		 
    		 usingAnimatorClass = false;
    		 
    		 // Each fallback direction is a 400 ms TranslateAnimation in absolute pixels, wrapped
    		 // in a LayoutAnimationController with no delay between children. Up and Right keep
    		 // their end position (fillAfter); Down and Left start from the moved position
    		 // (fillBefore). View animations move only the drawing, not touch areas, so the
    		 // callers bring layouts to the front when an animation ends.
    		 AnimationSet mainSet = new AnimationSet(true);
        	 
        	 mainSet.setFillAfter(true);

        	 Animation taU = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, 
         			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -spaceTweet);
        	 taU.setDuration(400);
        	 mainSet.addAnimation(taU);
        	 
        	 animationControllerMapUp = new LayoutAnimationController (mainSet, 0);
        	 
        	 
        	 AnimationSet mainSetD = new AnimationSet(true);
        	 
        	 mainSetD.setFillBefore(true);
        	 
        	 Animation taD = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, 
          			Animation.ABSOLUTE, -spaceTweet, Animation.ABSOLUTE, 0);
        	 taD.setDuration(400);
        	 mainSetD.addAnimation(taD);
        	 
        	 animationControllerMapDown = new LayoutAnimationController (mainSetD, 0);
        	 
        	 //Animation to Right/Left of List
        	 
        	 AnimationSet mainSetR = new AnimationSet(true);
        	 
        	 mainSetR.setFillAfter(true);
        	 
        	 Animation taR = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, spaceList, 
           			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        	 taR.setDuration(400);
        	 
        	 mainSetR.addAnimation(taR);
        	 
        	 animationControllerMapRight  = new LayoutAnimationController (mainSetR, 0);
        	 
        	 AnimationSet mainSetL = new AnimationSet(true);
        	 
        	 mainSetL.setFillBefore(true);
        	 
        	 Animation taL = new TranslateAnimation(Animation.ABSOLUTE, spaceList, Animation.ABSOLUTE, 0, 
           			Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        	 taL.setDuration(400);
        	 
        	 mainSetL.addAnimation(taL);
        	 
        	 animationControllerMapLeft  = new LayoutAnimationController (mainSetL, 0);
        	 
    	 }
       
    }
    
    public boolean isUsingAnimatorClass() {
    	return usingAnimatorClass;
    }
       
    /**
     * Builds the map view only once, so later calls do nothing. A null tweets map starts it empty,
     * and the first load is skipped on the application's first run.
     */
    private void initMap(HashMap<Long, TweetInformation> tweets) {
    	if (mapView == null) {
    		mapView = new StreamdInMapView(this, app, getKeyGoogleMapsApi());
    		if (tweets != null) {
    			mapView.setCurrentTweets(tweets);
    		}
    		llMapView.addView(mapView);
    		if (!app.isFirstRunApplication()) {
    			mapView.refreshMap(); 
    		}
    	}
    }
    
    public StreamdInMapView getMapView() {
    	return mapView;
    }
    
    /**
     * GeoPoint takes microdegrees: 40.4168 becomes 40416800, and the int cast truncates toward
     * zero.
     */
    public void moveMap(double lat, double lng) {
    	moveMap(new GeoPoint((int) (lat * 1E6),(int) (lng * 1E6)));
    }
    
    /**
     * The tweets are refreshed only after the animated move ends, so they load for the new centre.
     */
    public void moveMap(GeoPoint point) {
       	mapView.getController().animateTo(point, new Runnable() {			
			@Override
			public void run() {
				mapView.refreshMap();
			}
		});
    }
    
    private String getKeyGoogleMapsApi() {
   		return getString(R.string.google_maps_api);
    }
    
    /**
     * This "toast" is a bar inside the layout, not an Android Toast. It stays visible until
     * hideToast and is ignored while disabled.
     */
    public void showToast(String txt) {
    	if (! disableToast) {
    		llMainToast.setVisibility(View.VISIBLE);
    		txtToast.setText(txt);
    	}  	
    }
    
    public void showToast(int res) {
    	showToast(getString(res));
    }
    
    public void hideToast() {
    	llMainToast.setVisibility(View.GONE);	
    }
    
    /**
     * Hides any bar already showing; activeToast only re-enables showing and doesn't bring back a
     * hidden message.
     */
    public void disableToast() {
    	disableToast = true;
    	hideToast();  	
    }
    
    public void activeToast() {
    	disableToast = false;
    }
    
    public void listInvalidate() {
    	list.invalidate();
    }
    
    public void clickNewStatus() {
    	if (!app.hasTwitter()) {
        	goToLogin();
        } else {
        	goToNewStatus();
        }  	
    }
    
    /**
     * Shows how many of 140 characters remain. Each http link longer than 20 characters (https:
     * 21) counts as exactly that length; shorter links count as typed. Example: 51 characters
     * including a 40-character http link gives 51 - 40 + 20 = 31, so 109 is shown. The number goes
     * negative once the text is over.
     */
    public void countCharsNewStatus() {
    	final int shortURLLength = 20;
    	final int shortURLLengthHttps = 21;

    	String text = edTextNewStatus.getText().toString();
		int length = text.length();
		ArrayList<String> links = Utils.pullLinks(text);
		for (String link : links) {
			if (link.contains("http:")) {
				if (link.length() > shortURLLength) {
					length = length - link.length() + shortURLLength;
				}
			}
			if (link.contains("https:")) {
				if (link.length() > shortURLLengthHttps) {
					length = length - link.length() + shortURLLengthHttps;
				}
			}
		}
		int number = 140 - length;
		txtCounterNewStatus.setText(number + "");
    }
       
    /**
     * Shows a progress dialog, then starts the retweet; retweetLoaded or retweetCancelled
     * dismisses the dialog and clears the task field.
     */
    public void updateRetweetNow(long idTweetToRetweet) {
    		
		progressDialog = ProgressDialog.show(StreamdInActivity.this, getResources().getString(R.string.retweet), getResources().getString(R.string.sendingStatusTwitter));
    
    	retweetAsyncTask = new RetweetAsyncTask(app, StreamdInActivity.this, idTweetToRetweet);
    	retweetAsyncTask.execute();
    	
    }
    
    public void retweetLoading() {
    	
    }
    
    public void retweetCancelled() {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
    	retweetAsyncTask = null;
    }
    
    /**
     * On success the new-status panel is closed; hideNewStatus does nothing if it isn't open. The
     * task field is cleared either way, so onPause won't cancel a finished task.
     */
    public void retweetLoaded(boolean result) {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
    	if (result) {
    		hideNewStatus();
    		Toast.makeText(this, R.string.sentStatusOk, Toast.LENGTH_LONG).show();
    	} else {
    		Toast.makeText(this, R.string.sentStatusError, Toast.LENGTH_LONG).show();
    	}
    	retweetAsyncTask = null;
    }
    
    /**
     * Sends the typed text with the map centre as its location and sendToReplyId (0 for a plain
     * status).
     */
    public void updateNewStatus() {
    	
		progressDialog = ProgressDialog.show(StreamdInActivity.this, getResources().getString(R.string.update), getResources().getString(R.string.sendingStatusTwitter));
    
    	sendTweetAsyncTask = new SendTweetAsyncTask(app, StreamdInActivity.this, edTextNewStatus.getText().toString(), GeoLocationUtils.Geopoint2Location(mapView.getMapCenter()), sendToReplyId);
    	sendTweetAsyncTask.execute();
    	
    }
    
    public void sendTweetLoading() {    	
    }
    
    public void sendTweetCancelled() {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
    	sendTweetAsyncTask = null;
    }
    
    /**
     * The returned tweet is given the current map centre, the point sent with it, and added to the
     * map as the user's own.
     */
    public void sendTweetLoaded(TweetInformation result) {
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
    	if (result != null) {
    		hideNewStatus();
    		Toast.makeText(this, R.string.sentStatusOk, Toast.LENGTH_LONG).show();
    		result.setLocation(GeoLocationUtils.Geopoint2Location(mapView.getMapCenter()));
    		mapView.addMyTweet(result);   		
    	} else {
    		Toast.makeText(this, R.string.sentStatusError, Toast.LENGTH_LONG).show();
    	}
    	sendTweetAsyncTask = null;
    }
    
    public void goToRetweetEdit(TweetInformation tweet) {
    	
    	showingNewStatus = false;
    	String retweet =  "RT: @" + tweet.getUsername() + " " + tweet.getText();
    	sendToReplyId = tweet.getId();
    	txtLabelNewStatus.setText(R.string.updateLabel);
    	llMainNewStatusBallon.setBackgroundResource(R.drawable.ballon_reply);
    	avatarNewStatus.setVisibility(View.GONE);
    	edTextNewStatus.setText(retweet);
    	edTextNewStatus.setSelection(retweet.length());
    	
    	showNewStatus();
    	
    	showKeyBoard();
    	
    	showingNewStatus = true;
    	
    }
    
    public void goToReplyStatus(TweetInformation tweet) {
    	showingNewStatus = false;
    	String replyTo =  "@" + tweet.getUsername() + " ";
    	sendToReplyId = tweet.getId();
    	txtLabelNewStatus.setText( getString(R.string.replyTo) + " " + replyTo);
    	llMainNewStatusBallon.setBackgroundResource(R.drawable.ballon_reply);
    	avatarNewStatus.setVisibility(View.GONE);
    	edTextNewStatus.setText(replyTo);
    	edTextNewStatus.setSelection(replyTo.length());
    	
    	showNewStatus();
    	
    	// In fallback mode the other layouts keep their stacking order, so the panel is brought in
    	// front explicitly.
    	if (!usingAnimatorClass) { 
    		llMainNewStatus.bringToFront();
    	}
    	
    	showKeyBoard();
    	
    	showingNewStatus = true;
    }
    
    /**
     * Prepares a plain status: clears the reply id and shows the user's avatar, fetching and
     * saving it when it isn't cached.
     */
    public void goToNewStatus() {    	
    	showingNewStatus = false;
    	sendToReplyId = 0;    	
    	txtLabelNewStatus.setText(R.string.updateLabel);
    	llMainNewStatusBallon.setBackgroundResource(R.drawable.ballon);
    	
    	Bitmap bmp = CacheImage.getBitmap(this, app.getTwitterAvatar());
    	
		if (bmp == null) {
			bmp = CacheImage.saveImage(this, app.getTwitterAvatar());
		}
    	
    	avatarNewStatus.setVisibility(View.VISIBLE);
    	avatarNewStatus.setImageBitmap(bmp);
    	edTextNewStatus.setText("");
    	
    	showNewStatus();
    	
    	// Zooms to 20. When a last location is known, the map animates there and the keyboard is
    	// raised only after the move ends; with no location the keyboard isn't raised here.
    	mapView.getController().setZoom(20);
    	if (mapView.getLastLocation() != null) {
    		GeoPoint geo;
    		if (mapView.getLastLocation() != null) {
    			geo = GeoLocationUtils.Location2Geopoint(mapView.getLastLocation());
    		} else {
    			geo = mapView.getMapCenter();
    		}
        	mapView.getController().animateTo(geo, new Runnable() {			
    			@Override
    			public void run() {
    				showKeyBoard();
    			}
    		});
    	}
    	
    	// Runs while showingNewStatus is still false, so hiddenAllBars closes the pager, list and
    	// search but not this panel.
    	hiddenAllBars();
    	if (!usingAnimatorClass) {
    		llMainNewStatus.bringToFront();
    	}
    	showingNewStatus = true;
    	
    }
    
    /**
     * Focus must come first so the implicit show request targets the status field.
     */
    private void showKeyBoard() {
    	edTextNewStatus.requestFocus();
    	
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(edTextNewStatus, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * Hides the keyboard through the status field's window token.
     */
    private void hideKeyBoard() {
    	edTextNewStatus.requestFocus();
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(edTextNewStatus.getWindowToken(), 0);
    }
    
    /**
     * Positions the new-status balloon. Width is the display width, or the display height in
     * landscape, and is halved on tablets in portrait. Top padding is the action-bar height, times
     * 4 on tablets in portrait, or 0 on phones in landscape.
     */
    private void showNewStatus() {
    	int[] loc = new int[2];
    	
    	mapView.getLocationOnScreen(loc);
    	
    	llMainNewStatus.setVisibility(View.VISIBLE);
    	
    	int sizeAvatar = (int) GeneralUtils.getDimension(this, "avatar_tweet_size_in_new_tweet");
    	int widthBallon = getResources().getDisplayMetrics().widthPixels; 
    	
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		widthBallon = getResources().getDisplayMetrics().heightPixels;
    	}
    	int t = (int) GeneralUtils.getDimension(this, "height_actionbar");
    	if (Utils.isTabletDevice(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		t = t*4;
        	widthBallon = widthBallon/2;    		
    	}
    	if ( !Utils.isTabletDevice(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		t = 0;
    	}
    	
    	// Bottom padding puts the avatar halfway down the space below the map's top edge. Example:
    	// height 800, map top at 100 and avatar 60 give (700 / 2) - 30 = 320.
    	int b = ((getResources().getDisplayMetrics().heightPixels - loc[1])/2) - sizeAvatar/2;
    	
    	// With the pager open and property animators in use, the map has moved up, so the balloon
    	// is raised by half the pager space.
    	if (showingTweet && usingAnimatorClass) {
    		b = (int) (b - GeneralUtils.getDimension(this, "space_tweet_down") / 2);
    	}
    	
    	llMainNewStatus.setPadding(0, t , 0, b);
    	
		final RelativeLayout.LayoutParams paramsBallon = new RelativeLayout.LayoutParams(widthBallon, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsBallon.setMargins(0,0,0,sizeAvatar);
		paramsBallon.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		llMainNewStatusBallon.setLayoutParams(paramsBallon);	
    }
    
    /**
     * Does nothing unless the panel is open, so it can be called freely.
     */
    private void hideNewStatus() {
    	if (showingNewStatus) {    	
    		hideKeyBoard();
    		showingNewStatus = false;
    					
    		llMainNewStatus.setVisibility(View.GONE);
       	}
    }
    
    /**
     * Closes every open overlay and the search. The list and pager close through their animations;
     * the new-status panel closes immediately.
     */
    public void hiddenAllBars() {
    	if (showingList) {
    		animationMapLeft();
    	}
    	if (showingTweet) {
    		animationMapDown();
    	}
    	if (showingNewStatus) {
    		hideNewStatus();
    	}
    	
    	streamdInCore.hideSearch();    	
    }
    
    /**
     * Zooms in to at least level 16, keeping any closer zoom, then centres on the tweet; a tweet
     * without a location gets a message instead.
     */
    public void clickZoomTweet(TweetInformation tweet) {
    	if (tweet.getLocation() != null) {
    		hiddenAllBars();    		
    		if (mapView.getZoomLevel() < 16) {
    			mapView.getController().setZoom(16);
    		}
    		moveMap(GeoLocationUtils.Location2Geopoint(tweet.getLocation()));	
    	} else {
    		Toast.makeText(this, R.string.noLocationTweet, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Each click... method opens login when no account is stored, and performs its action
     * otherwise.
     */
    public void clickReplyActionsTweet(TweetInformation tweet) {
    	if (!app.hasTwitter()) {
    		goToLogin();            
    	} else {
    		showActionsTweetInDialog(tweet);
    	}
    }
    
    public void clickReplyTweet(TweetInformation tweet) {
    	if (!app.hasTwitter()) {
    		goToLogin();            
    	} else {
    		goToReplyStatus(tweet);
    	}
    }
    
    public void clickRetweetNow(TweetInformation tweet) {
    	if (!app.hasTwitter()) {
    		goToLogin();            
    	} else {
    		updateRetweetNow(tweet.getId());
    	}
    }
    
    public void clickRetweetEdit(TweetInformation tweet) {
    	if (!app.hasTwitter()) {
    		goToLogin();            
    	} else {
    		goToRetweetEdit(tweet);
    	}
    } 
    
    /**
     * Lists stored searches newest first, or shows a message when there are none. The header and
     * back button are hidden, and toasts are disabled while the list is open. Tapping a row closes
     * the list and moves the map to that address.
     */
    public void showLastSearchesList() {
    	ArrayList<Entity> entities = DataFramework.getInstance().getEntityList("searches_address", "", "_id desc");
    	if (entities.size() > 0) {
    		llHeaderUserContent.setVisibility(View.GONE);
    		disableToast();
    		btnListBack.setVisibility(View.GONE);
    		txtTitleList.setText(R.string.lastSearches);
			llMainList.setVisibility(View.VISIBLE);
    		llTweet.setVisibility(View.GONE);
    		listSearchesAdapter = new ListSearchesAdapter(this, entities);
    		list.setAdapter(listSearchesAdapter);
    		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					MyAddress address = listSearchesAdapter.getItem(position);
					hideList();
					GeoPoint point = new GeoPoint((int) (address.getLatitude() * 1E6),(int) (address.getLongitude() * 1E6));
					moveMap(point);	
				}
			});
    		if (!showingList) {    			
    			animationMapRight();
    		}
    	} else {
    		Toast.makeText(this, R.string.noLastSearches, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * With at least one list on the stack, shows the list returned by removeLastList, then
     * retitles the panel from what remains.
     */
    public void backListTweets() {
    	if (tweetListManager.getCount() > 0) {
    		TweetListManager.TweetList list = tweetListManager.removeLastList();
    		showListTweets(list.tweets);
    		refreshTitleList();
    	}
    }
    
    /**
     * The title comes from the top list. The back button, labelled with the list beneath, shows
     * only when 2 or more lists are stacked; with none, both are left unchanged.
     */
    public void refreshTitleList() {
    	if (tweetListManager.getCount() > 0) {
    		TweetListManager.TweetList tweetList = tweetListManager.getLastTweetList();
    		txtTitleList.setText(tweetList.name);
    		if (tweetListManager.getCount() > 1) {
    			btnListBack.setVisibility(View.VISIBLE);
        		btnListBack.setText(tweetListManager.getBackTweetList().name);
    		} else {
    			btnListBack.setVisibility(View.GONE);
    		}
    	}
    }
    
    public void showListTweets(ArrayList<TweetInformation> tweets) {
    	showListTweets(tweets, NO_SHOW_HEADER);
    }
    
    /**
     * Builds a new adapter each time. Row taps toggle that row's buttons, and the panel slides
     * open only if it isn't already open.
     */
    public void showListTweets(ArrayList<TweetInformation> tweets,int show) {
    	
    	if (show == NO_SHOW_HEADER) {
    		llHeaderUserContent.setVisibility(View.GONE);
    	}
    	if (show == SHOW_HEADER_USER) {
    		llHeaderUserContent.setVisibility(View.VISIBLE);
    	}
    	
    	disableToast();    	
    	Log.d(StreamdInApplication.TAG, "Load tweet list: " + tweets.size() + " tweets");
    	listTweetsAdapter = new ListTweetsAdapter(this, app, tweets);
		list.setAdapter(listTweetsAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				listTweetsAdapter.notifyRowButtons(position);
			}
		});
		
		if (!showingList) {			
			animationMapRight();
		}
    }
    
    public void hideList() {
    	activeToast();
    	animationMapLeft();
    }
    
    /**
     * Empty input is ignored. The tweets become the first list on the stack, so the back history
     * starts from them.
     */
    public void showTweets(ArrayList<TweetInformation> tweets) {
    	if (tweets.size() > 0) {
    		
    		streamdInCore.hideSearch();
    		
    		
    		tweetListManager.addFirstList(getString(R.string.tweetsList), tweets);
    		refreshTitleList();
    		
    		// Landscape and tablets show the list panel; portrait phones show the pager from its
    		// first page, sliding the map up only if it isn't already up.
    		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || Utils.isTabletDevice(this)) {    			 
    			showListTweets(tweets); 
    		} else {
    			llMainList.setVisibility(View.GONE);
    			llTweet.setVisibility(View.VISIBLE);
    			tweetsAdapter.refreshTweets(tweets);
    			horizontalPaginationView.setSelection(0);
    			resetCountPagination();
    			if (!showingTweet) {
    				animationMapUp();
    			}
    		}
    	}
    }
    
    public void hideTweet() {
    	mapView.invalidate();
    	animationMapDown();
    }
    
    public boolean isShowingTweet() {
    	return showingTweet;
    }
    
    public boolean isShowingList() {
    	return showingList;
    }
  
    
	/**
	 * Back closes one layer at a time: new-status panel, then one step of list history (with more
	 * than one list), then search, then pager, then list. These cases return without calling
	 * super, so the activity isn't closed; only when nothing is open does super handle Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {    	
	    	if (showingNewStatus) {
	    		hideNewStatus();
	    		return false;
	    	}
	    
	    	if (showingList) {
	    		if (tweetListManager.getCount() > 1) { //last is the tweets no searched
	    			backListTweets();
	    			return false;
	    		}		    		
	    	}
	    	
	    	if (streamdInCore.isShowingSearch()) {
	    		streamdInCore.hideSearch();
	    		return false;
	    	}
	    	
	    	if (showingTweet) {
	    		hideTweet();
	    		return false;
	    	} else {
	    		if (showingList) {
	    			hideList();
	    			return false;
	    		} 
	    	}
	    }	    
	    return super.onKeyDown(keyCode, event);    
    }
    
    public void executeLink(final String link) {
    	if (link.startsWith("@") || link.startsWith("#")) {
    		TweetListManager.TweetList list = tweetListManager.getLastTweetList();
    		if (list == null || !list.name.toLowerCase().equals(link.toLowerCase())) {
    			progressDialog = ProgressDialog.show(StreamdInActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.loading));
    			getTweetsAsyncTask = new GetTweetsAsyncTask(new GetTweetsAsyncTask.GetTweetsAsyncTaskResponder() {		
					@Override
					public void getTweetsLoading() {						
					}
					
					@Override
					public void getTweetsCancelled() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						getTweetsAsyncTask = null;
					}
					
					@Override
					public void getTweetsLoaded(GetTweetsAsyncTask.GetTweetResponse result) {
						try {
							if (progressDialog != null) {
				    			progressDialog.dismiss();
				    		}					
							// A non-empty result is pushed under the link text as its name. When a
							// user comes back, the header is filled in and shown above the list.
							if (result.tweets.size() > 0) {							
								tweetListManager.addList(link, result.tweets);
								refreshTitleList();
								
								if (result.user != null) {
									txtHeaderUsername.setText(result.user.getScreenName());
									txtHeaderBio.setText(result.user.getDescription());
									txtHeaderFollowers.setText(result.user.getFollowersCount() + "");
									txtHeaderFollowing.setText(result.user.getFriendsCount() + "");
									// The header's Twitter button reads this tag when tapped.
									btnHeaderTwitter.setTag("http://www.twitter.com/#!/" + result.user.getScreenName());
									btnHeaderAvatar.setImageBitmap(result.avatar);
									
									showListTweets(result.tweets, SHOW_HEADER_USER);
								} else {
									showListTweets(result.tweets);
								}
							} else {
								Toast.makeText(StreamdInActivity.this, StreamdInActivity.this.getString(R.string.noTweets), Toast.LENGTH_LONG).show();
							}
						} catch (IllegalArgumentException iae) {
							iae.printStackTrace();
						} catch(Exception e) {
							e.printStackTrace();
						}
						getTweetsAsyncTask = null;
					}
				}, app);
    			getTweetsAsyncTask.execute(new String[] {link});	
    		}
    	} else {
    		if (Utils.isLinkImage(link)) {
    			Intent i = new Intent(this, ImageViewActivity.class);
        		i.putExtra(ImageViewActivity.KEY_EXTRAS_URL_IMAGE, link);
        		startActivity(i);
    		} else {	    		    
		    	Utils.openUrlInBrowse(link, this);    		    	
    		} 		    		
    	}
    }
    
    /**
     * Used in fallback mode after a view animation: later calls end on top, so the visible layer
     * is also the one receiving touches.
     */
    private void bringLayoutTweetToTop() {
    	frMain.bringChildToFront(llMainTweet);
    	frMain.bringChildToFront(llMainButtonsTweet);
	}
    
    /**
     * Order sets the stack: filter above search, search above toast, toast above map.
     */
    private void bringLayoutMapToTop() {
    	frMain.bringChildToFront(llMainMap);
    	frMain.bringChildToFront(llMainToast);
    	frMain.bringChildToFront(llMainSearch);
    	frMain.bringChildToFront(llMainFilter);	    	
	}
    
    private void bringLayoutListToTop() {
    	frMain.bringChildToFront(llMainList);
    }
    
    /**
     * Opens the pager. If the list is open, it is closed with openMapUp true, and its end callback
     * calls here again with showingList now false.
     */
    public void animationMapUp() {
    	if (showingList) {
    		animationMapLeft(true);
    	} else {
    		hiddenAllBars();
    		showingTweet = true;
    		mapView.hideZoom();
    		
    		llMainList.setVisibility(View.GONE);
    		llMainTweet.setVisibility(View.VISIBLE);
    		llMainButtonsTweet.setVisibility(View.VISIBLE);
    		
    		if (usingAnimatorClass) {
    			animatorControllerMapUp.start();    		
    		} else {    		
	        	llMainMap.setLayoutAnimation(animationControllerMapUp);
	        	llMainMap.setLayoutAnimationListener(new Animation.AnimationListener() {			
					public void onAnimationStart(Animation animation) {
					}
					
					public void onAnimationRepeat(Animation animation) {
					}
					
					public void onAnimationEnd(Animation animation) {
						bringLayoutTweetToTop();
					}
				});
	        	llMainMap.startLayoutAnimation();
	        	frMain.invalidate();
    		}
    	}
    }
    
    public void animationMapDown() {
    	animationMapDown(false);
    }
    
    /**
     * Closes the pager. The flag is cleared before the animation starts. Old listeners are removed
     * first so callbacks from earlier calls don't fire again. With openMapRight true, the list
     * opens once the slide ends.
     */
    public void animationMapDown(final boolean openMapRight) {
    	mapView.unselectedTweets();
    	showingTweet = false;	
    	mapView.showZoom();
    	if (usingAnimatorClass) {
    		animatorControllerMapDown.removeAllListeners();
    		animatorControllerMapDown.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					if (openMapRight) {
						animationMapRight();
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			animatorControllerMapDown.start();
    	} else {
	    	bringLayoutMapToTop();
	    	
	    	llMainMap.setLayoutAnimation(animationControllerMapDown);
	    	llMainMap.setLayoutAnimationListener(new Animation.AnimationListener() {			
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					llMainButtonsTweet.setVisibility(View.GONE);
					llTweet.setVisibility(View.GONE);
					if (openMapRight) {
						animationMapRight();
					}
				}
			});
	    	llMainMap.startLayoutAnimation();
	    	frMain.invalidate();
    	}
    }
    
    /**
     * Opens the list. If the pager is open, it is closed with openMapRight true, and its end
     * callback calls here again.
     */
    public void animationMapRight() {
    	if (showingTweet) {
    		animationMapDown(true);
    	} else {
    		// Both panel flags are false at this point, so hiddenAllBars only closes the
    		// new-status panel and the search; the filter check then hides the bar because
    		// showingList is now true.
    		hiddenAllBars();
    		showingList = true;    		
    		mapView.hideZoom();
    		verifyShowLayoutFilter();
    		
    		streamdInCore.startAnimationOpenListView();
    		
    		llMainList.setVisibility(View.VISIBLE);
    		llMainTweet.setVisibility(View.GONE);
    		llMainButtonsTweet.setVisibility(View.GONE);
    		
    		if (usingAnimatorClass) {
    			animatorControllerMapRight.start();
    			if (animatorControllerActionBarRight != null) {
    				animatorControllerActionBarRight.start();
    			}
    		} else {
    			if (llMainSearch != null) {
    				llMainSearch.setLayoutAnimation(animationControllerMapRight);
    			}
	    		llMainMap.setLayoutAnimation(animationControllerMapRight);
	    		llMainMap.setLayoutAnimationListener(new Animation.AnimationListener() {			
					public void onAnimationStart(Animation animation) {
					}
					
					public void onAnimationRepeat(Animation animation) {											
					}
					
					public void onAnimationEnd(Animation animation) {											
						bringLayoutListToTop();						
					}
				});
	    		llMainMap.startLayoutAnimation();
	    		frMain.invalidate();
    		}
    	}
    }
    
    public void animationMapLeft() {
    	animationMapLeft(false);
    }
    
    /**
     * Closes the list; the flag is cleared before the slide. With openMapUp true, the pager opens
     * once the slide ends.
     */
    public void animationMapLeft(final boolean openMapUp) {    	
    	mapView.unselectedTweets();
    	showingList = false;
    	mapView.showZoom();
    	
    	streamdInCore.startAnimationCloseListView();
    	
    	if (usingAnimatorClass) {
    		animatorControllerMapLeft.removeAllListeners();
    		animatorControllerMapLeft.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					streamdInCore.finishAnimationCloseListView();
					if (openMapUp) {
						animationMapUp();
					}
					// Runs after the slide ends, so the filter bar comes back only when the list
					// is fully closed and a filter is set.
					verifyShowLayoutFilter();
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
    		animatorControllerMapLeft.start();
    		if (animatorControllerActionBarLeft != null) {
    			animatorControllerActionBarLeft.start();
    		}
    	} else {
	    	bringLayoutMapToTop();
	    	if (llMainSearch != null) {
	    		llMainSearch.setLayoutAnimation(animationControllerMapLeft);
	    	}
	    	llMainMap.setLayoutAnimation(animationControllerMapLeft);
	    	llMainMap.setLayoutAnimationListener(new Animation.AnimationListener() {			
				public void onAnimationStart(Animation animation) {
				}
				
				public void onAnimationRepeat(Animation animation) {
				}
				
				public void onAnimationEnd(Animation animation) {
					streamdInCore.finishAnimationCloseListView();
					if (openMapUp) {
						animationMapUp();
					}
					verifyShowLayoutFilter();
				}
			});
	    	llMainMap.startLayoutAnimation();
	    	frMain.invalidate();
    	}
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate opens the database with or without an account, so it is always closed here.
        DataFramework.getInstance().close();
    }
    
    /**
     * Location updates and the refresh timer restart only once the map exists.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	if (mapView != null) {
    		mapView.enableMyLocation();
    		reloadUpdateTimeTask();	
    	}
    	
    }
    
    /**
     * Stops location updates and the refresh timer, and cancels any task still held, so no
     * callback arrives while the screen is paused.
     */
    @Override
    protected void onPause() {    	
    	super.onPause();
    	if (mapView != null) {
    		mapView.disableMyLocation();
        	handler.removeCallbacks(mUpdateTimeTask);
        	if (getTweetsAsyncTask != null) {
        		getTweetsAsyncTask.cancel(true);        		
        	}
        	if (sendTweetAsyncTask != null) {
        		sendTweetAsyncTask.cancel(true);
        	}
        	if (retweetAsyncTask !=null) {
        		retweetAsyncTask.cancel(true);
        	}
    	}
    }
    
    /**
     * Trims the stored addresses once there are more than MAX_ADDRESS_ROW rows, treating _id order
     * as age order. The list is sorted newest first, so index MAX_ADDRESS_ROW - 1 is the oldest
     * row kept, and every row with a smaller _id is deleted. With a limit of 3 and 10 rows, ids
     * 10, 9 and 8 stay and ids 1 to 7 go.
     */
    private void deleteOldAddress() {
    	if (DataFramework.getInstance().getEntityListCount("addresses", "") > StreamdInApplication.MAX_ADDRESS_ROW) {
    		Log.d(StreamdInApplication.TAG, "Delete old address");
    		long id = DataFramework.getInstance().getEntityList("addresses", "", "_id desc").get(StreamdInApplication.MAX_ADDRESS_ROW - 1).getId();    		
    		String sql_delete = "DELETE FROM addresses WHERE _id  < " + id ;
    		DataFramework.getInstance().getDB().execSQL(sql_delete);
    	}	
    }
    
    /**
     * The tweet is stored in the balloon first, so its actions receive it as their share object.
     */
    public void showActionsTweetInBallon(View view, TweetInformation tweet) {
    	actionsViewBallonTweet.setShareObject(tweet);
    	actionsViewBallonTweet.show(this, mapView, view);
    }
    
    /**
     * Item positions map to actions in the order of R.array.listTweetOptions: 0 reply, 1 retweet
     * now, 2 retweet with edits; any other position does nothing.
     */
    public void showActionsTweetInDialog(final TweetInformation tweet) {
    	AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true)
				.setTitle(R.string.actions)
				.setItems(R.array.listTweetOptions, new DialogInterface.OnClickListener() {					
					
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case 0:
								clickReplyTweet(tweet);
							break;
							case 1: 
								clickRetweetNow(tweet);
							break;
							case 2: 
								clickRetweetEdit(tweet);
							break;
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					public void onCancel(DialogInterface dialog) {
					}
				}).create();
		dialog.show();
    }
}
