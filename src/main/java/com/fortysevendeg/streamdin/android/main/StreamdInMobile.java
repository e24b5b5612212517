/*
 * Phone variant of the UI. onCreate inflates the layout and wires the address autocomplete field
 * and two buttons, and the options menu routes map mode, recent searches, filter, clearing, login
 * and preferences through the activity. Typing refills the AddressAdapter from the current text,
 * and tapping the field loads entries through setAddressListDB. Picking a suggestion or pressing
 * search saves the address through Utils, moves the map and closes the search bar. swapSearch is
 * the one place that toggles showingSearch, the keyboard, the toasts and the other bars together,
 * and the list animation hooks do nothing here.
 */
package com.fortysevendeg.streamdin.android.main;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fortysevendeg.streamdin.android.adapters.AddressAdapter;
import com.fortysevendeg.streamdin.android.objects.MyAddress;
import com.fortysevendeg.streamdin.android.utils.Utils;

/**
 * Clase que personaliza la aplicación en función de si es tablet o smartphone. Esta clase 
 * representa un smartphone.
 */
public class StreamdInMobile extends StreamdInCore {
	private ImageButton btnSearch;
	private ImageButton btnNewStatus;
	/**
	 * Kept from onCreateOptionsMenu so that resetTitleLogin can relabel the login item; null until
	 * the menu is first created.
	 */
	private Menu menu;
	/**
	 * True while the search bar is visible; only swapSearch changes it.
	 */
	private boolean showingSearch = false;
	private LinearLayout llSearch;
	private AutoCompleteTextView searchOnMap;
	private AddressAdapter addressAdapter;
	private ProgressBar loading;
	
	private StreamdInApplication app;
	
	/**
	 * The ids start at Menu.FIRST and are all distinct, which onMenuItemSelected relies on when it
	 * switches on the item id.
	 */
	private final static int TYPE_MAP_ID = Menu.FIRST;
	private final static int LAST_SEARCH_ID = Menu.FIRST + 1;
	private final static int FILTER_ID = Menu.FIRST + 2;
	private final static int CLEAR_ID = Menu.FIRST + 3;
	private final static int LOGIN_ID = Menu.FIRST + 4;
	private final static int PREFERENCES_ID = Menu.FIRST + 5;
	
	public StreamdInMobile(StreamdInActivity activity) {
		super(activity);
		// The cast requires the activity's Application to be a StreamdInApplication.
		this.app = (StreamdInApplication) activity.getApplication();
	}
	
	 @Override
	void onCreate() {
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.setTheme(R.style.Theme_Mobile_StreamdIn);
        activity.setContentView(R.layout.main);
        
        loading = (ProgressBar) activity.findViewById(R.id.streamdin_loading);
        
        llSearch = (LinearLayout) activity.findViewById(R.id.streamdin_ll_search);
        addressAdapter = new AddressAdapter(activity);
        searchOnMap = (AutoCompleteTextView) activity.findViewById(R.id.streamdin_search_on_map);
        // Makes the keyboard show a search action, which the editor action listener below handles.
        searchOnMap.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        
        searchOnMap.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Rebuilds the suggestions from the whole current text on every change.
				addressAdapter.setAddressList(searchOnMap.getText().toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
        });
        
        searchOnMap.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int 
        			position, long id) {
        		MyAddress address = addressAdapter.getItemAddress(position);
        		Utils.saveAddress(address);
        		activity.moveMap(address.getLatitude(), address.getLongitude());
				// The text is emptied and the list selection cleared so that the next time the bar
				// opens it starts blank.
				searchOnMap.setText("");
				searchOnMap.clearListSelection();
				hideSearch();
        	}
        }); 
        
        searchOnMap.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 boolean handled = false;
				 // A search action, IME_NULL or an Enter key all run performSearch.
				 if (actionId == EditorInfo.IME_ACTION_SEARCH ||
	        		actionId == EditorInfo.IME_NULL || 
					event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
	        		performSearch();
			        handled = true;
			    }
		        return handled;
			}
		});
        
        searchOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The drop-down opens only when setAddressListDB returns true.
				if (addressAdapter.setAddressListDB()) {
					searchOnMap.showDropDown();
				}
			}
		});
        
        searchOnMap.setAdapter(addressAdapter);
        
        btnNewStatus = (ImageButton) activity.findViewById(R.id.streamdin_btn_new_status); 
        btnNewStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	activity.clickNewStatus();
            }
        });
        
        btnSearch = (ImageButton) activity.findViewById(R.id.streamdin_btn_search); 
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	swapSearch();
            }
        });
        
	}
	 
	@Override
	boolean isShowingSearch() {
		return showingSearch;
	}
	
	/**
	 * Realiza la búsqueda del texto introducido.
	 */
	private void performSearch() {
		// Takes the first suggestion as the result: with three suggestions for the typed text, the
		// map moves to item 0; with none, a toast is shown.
		if (addressAdapter.getCount() > 0) {
			MyAddress address = addressAdapter.getItemAddress(0);
			Utils.saveAddress(address);
			activity.moveMap(address.getLatitude(), address.getLongitude());
		} else {
			Toast.makeText(activity, R.string.noLocationsFounded, Toast.LENGTH_LONG).show();
		}
		// The field is cleared and the bar closed in both outcomes.
		searchOnMap.setText("");
		hideSearch();
	}
	
	/**
	 * Método que muestra/oculta la búsqueda.
	 */
	private void swapSearch() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (showingSearch) {
			// Closing the bar: re-enables toasts, hides the bar and dismisses the keyboard.
			activity.activeToast();
			showingSearch = false;
			llSearch.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(searchOnMap.getWindowToken(), 0);
		} else {
			// Opening the bar: hides the other bars and disables toasts, then focuses the field
			// before asking for the keyboard, since showSoftInput targets the focused view.
			activity.hiddenAllBars();
			activity.disableToast();
			showingSearch = true;
			llSearch.setVisibility(View.VISIBLE);
			searchOnMap.requestFocus();
			imm.showSoftInput(searchOnMap, InputMethodManager.SHOW_IMPLICIT);
		}
		// Runs after every toggle so the filter layout follows the search state.
		activity.verifyShowLayoutFilter();
	}
	
	/**
	 * Método que oculta el cuadro de búsqueda.
	 */
	 void hideSearch() {
		// The guard means hideSearch can only close the bar, never open it.
		if (showingSearch) {
			swapSearch();
		}
	}
	 
	@Override
	void resetTitleLogin() {
		// Does nothing until onCreateOptionsMenu has stored the menu.
		if (menu != null) {
	    	menu.findItem(LOGIN_ID)
	          	.setTitle((app.hasTwitter() ? R.string.logout : R.string.signin));
		}
	}
	
	@Override
	void showLoading() {
		// Uses the view found in onCreate, so this must run after onCreate.
		loading.setVisibility(View.VISIBLE);
	}
	
	@Override
	void hideLoading() {
		loading.setVisibility(View.GONE);
	}
	
	/**
	 * No list animation on phones.
	 */
	@Override
	void startAnimationOpenListView() {
		//No processed
	}
	
	@Override
	void startAnimationCloseListView() {
		//No processed
	}
	
	@Override
	void finishAnimationCloseListView() {
		//No processed
	}
	
	@Override
	void prepareAnimations() {
		//No processed
	}

	@Override
	boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
    	
        menu.add(0, TYPE_MAP_ID, 0, R.string.changeView)
        	.setIcon(android.R.drawable.ic_menu_mapmode);
        menu.add(0, LAST_SEARCH_ID, 0, R.string.lastSearches)
        	.setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, FILTER_ID, 0, R.string.filter)
        	.setIcon(android.R.drawable.ic_menu_directions);
        menu.add(0, CLEAR_ID, 0, R.string.clear)
        	.setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, PREFERENCES_ID, 0, R.string.preferences)
        	.setIcon(android.R.drawable.ic_menu_preferences);
        // The login item reads as logout whenever hasTwitter finds a stored non-empty token.
        menu.add(0, LOGIN_ID, 0, (app.hasTwitter() ? R.string.logout : R.string.signin))
        	.setIcon(android.R.drawable.ic_menu_set_as);
        
        return true;
	}
	
	@Override
	boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean wasClick = true;
        switch (item.getItemId()) {
	        case TYPE_MAP_ID:
	        	// Toggles the map: starting from true, the first tap shows satellite without
	        	// traffic and the next shows traffic without satellite.
	        	if (mapTraffic) {
		        	mapTraffic = false;
		        	activity.getMapView().setTraffic(false);
		        	activity.getMapView().setSatellite(true);
	        	} else {
	        		mapTraffic = true;
		        	activity.getMapView().setTraffic(true);
		        	activity.getMapView().setSatellite(false);
	        	}
	            break;
	        case LAST_SEARCH_ID:
	        	activity.showLastSearchesList();
	            break;
	        case FILTER_ID:
	        	activity.goToFilter();
	        	break;
	        case CLEAR_ID:
	        	activity.clearMap();
	        	break;
	        case LOGIN_ID:
	        	activity.goToLogin();
	        	break;
	        case PREFERENCES_ID:
	        	activity.goToPreferences();
	        	break;
	        default:
	        	// Unknown ids return false so the caller can handle the item itself.
	        	wasClick = false;
            break;
        }
        return wasClick;
	}
}
