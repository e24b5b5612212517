/*
 * Holds the app-wide Twitter client and stores login credentials and user settings in one private
 * SharedPreferences file. Login takes two steps: getAuthenticationTwitterURL creates a fresh
 * client and request token, then one of the finalize methods exchanges the callback verifier or a
 * typed PIN for an access token. That method optionally follows the app's account, then stores the
 * token, secret, screen name and avatar URL. On later launches getTwitter rebuilds the client
 * lazily from the stored token, but only when hasTwitter finds a non-empty one. The other getters
 * and setters keep the filter words, the image-only filter, the first-run flag, a run counter and
 * a voted flag, and each setter commits at once.
 */
package com.fortysevendeg.streamdin.android.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Clase que representa la aplicación. Contiene métodos de guardado en las
 * preferencias de Android.
 */
public class StreamdInApplication extends Application {
	/**
	 * Created on first use by getSharedPreferences, and every preference read or write in this
	 * class goes through that getter.
	 */
	private SharedPreferences 	sharedPreferences;
	/**
	 * Null until getTwitter restores it from stored credentials or getAuthenticationTwitterURL
	 * creates it; the finalize methods act on whichever instance is current.
	 */
	private Twitter 			twitter;
	/**
	 * Set by getAuthenticationTwitterURL and read by both finalize methods, so the exchange must
	 * run on the same client that requested this token.
	 */
	private RequestToken 		requestToken;
	
	public static String 		TAG = "streamdin";
	
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET_KEY = "YOUR_TWITTER_CONSUMER_SECRET";
    
    public static String APPLICATION_PREFERENCES = "app_streamdin";
    private static final String SHAREDPREFERENCE_TWITTER_AUTH_KEY = "twitter_auth_key";
    private static final String SHAREDPREFERENCE_TWITTER_AUTH_SECRET_KEY = "twitter_auth_secret_key";
    private static final String SHAREDPREFERENCE_TWITTER_USERNAME = "twitter_username";
    private static final String SHAREDPREFERENCE_TWITTER_AVATAR = "twitter_avatar";
    private static final String SHAREDPREFERENCE_FILTER_WORDS = "filter_words";
    private static final String SHAREDPREFERENCE_FILTER_ONLY_IMAGES = "filter_only_images";
    private static final String SHARED_PREFERENCE_FIRST_RUN_APPLICATION = "first_run_application";
    private static final String SHAREDPREFERENCE_COUNT_RUN = "count_run";
    private static final String SHAREDPREFERENCE_APPLICATION_VOTED = "application_voted";
    
    public static int MAX_ADDRESS_ROW = 500;
    public static int MAX_ADDRESS_SEARCHES_ROW = 20;
    
    /**
     * The instance is cached after the first call.
     */
    private SharedPreferences getSharedPreferences() {
    	if (sharedPreferences == null) {
    		// MODE_PRIVATE keeps the file readable only by this application.
    		sharedPreferences = this.getBaseContext().getSharedPreferences(APPLICATION_PREFERENCES, MODE_PRIVATE);
    	}
    	return sharedPreferences;
    }
    
    /**
     * Private and called only from loadTwitterUser, so only restored clients get this
     * configuration with SSL enabled.
     */
    private Configuration getConfiguration() {
    	ConfigurationBuilder cb = new ConfigurationBuilder();
    	cb.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
        cb.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET_KEY);
        cb.setUseSSL(true);
        return cb.build();
    }
    
    /**
     * Método que devuelve el objeto twitter que se utiliza en toda la aplicación. 
     * Si el usuario ya ha realizado login en twitter, automáticamente carga sus
     * datos.
     * @return Twitter
     */
    public Twitter getTwitter() {
    	// When no client exists and no token is stored, this returns null, so callers must handle
    	// null before the user has logged in.
    	if (twitter == null) {
    		if (hasTwitter()) {
    			loadTwitterUser();
    		}
    	}
    	return twitter;
    }
    
	private void loadTwitterUser() {
		
		// Empty defaults mean an absent key yields an empty string; getTwitter calls this only
		// after hasTwitter confirms a non-empty token, though the secret may still be empty.
		String token = "";
		String tokenSecret = "";
		
		if (getSharedPreferences().contains(SHAREDPREFERENCE_TWITTER_AUTH_KEY)) {
			token = getSharedPreferences().getString(SHAREDPREFERENCE_TWITTER_AUTH_KEY, "");
    	}
		if (getSharedPreferences().contains(SHAREDPREFERENCE_TWITTER_AUTH_SECRET_KEY)) {
			tokenSecret = getSharedPreferences().getString(SHAREDPREFERENCE_TWITTER_AUTH_SECRET_KEY, "");
		}
		
		AccessToken accessToken = new AccessToken(token, tokenSecret); 
		
		twitter = new TwitterFactory(getConfiguration()).getInstance();
		twitter.setOAuthAccessToken(accessToken);
	}

	/**
	 * Método que devuelve la url de autenticación en twitter.
	 * @return String URL
	 * @throws TwitterException Excepción de twitter.
	 */
	public String getAuthenticationTwitterURL() throws TwitterException {
		// Replaces any existing client, so a call after login starts over with a client that has
		// no access token.
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET_KEY);
		// Network call that throws TwitterException on failure; the client has already been
		// replaced, but requestToken keeps its previous value.
		requestToken = twitter.getOAuthRequestToken();
		return requestToken.getAuthorizationURL();
	}
	
	/**
	 * Precondition: getAuthenticationTwitterURL has run in this process, so that twitter and
	 * requestToken are set; uri is the callback that carries the oauth_verifier query parameter.
	 */
	public void finalizeTwitterOAuthentication(Uri uri, boolean followTwitterStreamdin) 
		throws TwitterException {
		final String oauth_verifier = uri.getQueryParameter("oauth_verifier");
		
		// Exchanges the stored request token and verifier for an access token; it is set on the
		// client before the calls below so that they are authenticated.
		AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauth_verifier);
		final String token = accessToken.getToken();
		final String tokenSecret = accessToken.getTokenSecret();
		twitter.setOAuthAccessToken(accessToken);
		
		// Runs before anything is saved, so if the follow fails and throws, no credentials are
		// stored.
		if (followTwitterStreamdin) {
			twitter.createFriendship(this.getString(R.string.twitter_account));
		}
		// Looks up the user's own profile by id to get the avatar URL.
		User user = twitter.showUser(twitter.getId());
		String avatar = user.getProfileImageURL().toString(); 
		
		// Preferences are written last, so a failure anywhere above leaves the previously stored
		// credentials unchanged.
		updateTwitterSharedPreferences(token, tokenSecret, twitter.getScreenName(), avatar);
	}
	
	/**
	 * Same flow as finalizeTwitterOAuthentication, except the verifier is a PIN the user typed
	 * rather than one read from a callback URI.
	 */
	public void finalizeTwitterOAuthenticationUsingPIN(String pin, boolean followTwitterStreamdin) 
		throws TwitterException {
		AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, pin);
		final String token = accessToken.getToken();
		final String tokenSecret = accessToken.getTokenSecret();
		twitter.setOAuthAccessToken(accessToken);
		
		if (followTwitterStreamdin) {
			twitter.createFriendship(this.getString(R.string.twitter_account));
		}
		User user = twitter.showUser(twitter.getId());
		String avatar = user.getProfileImageURL().toString(); 
		
		updateTwitterSharedPreferences(token, tokenSecret, twitter.getScreenName(), avatar);
	}
	
	public void updateTwitterSharedPreferences(String token, String tokenSecret, 
		String username, String avatar) {
		// All four values go through one editor, and commit() writes them synchronously.
		SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putString(SHAREDPREFERENCE_TWITTER_AUTH_KEY, token);
    	editor.putString(SHAREDPREFERENCE_TWITTER_AUTH_SECRET_KEY, tokenSecret);
    	editor.putString(SHAREDPREFERENCE_TWITTER_USERNAME, username); 
    	editor.putString(SHAREDPREFERENCE_TWITTER_AVATAR, avatar);
    	editor.commit();	
	}

	/**
	 * Método que devuelve el username de twitter que hay guardado en las preferencias
	 * de la aplicación.
	 * @return String Username
	 */
	public String getTwitterUsername() {
		// Returns an empty string when no user has logged in.
		String username = "";
		if (getSharedPreferences().contains(SHAREDPREFERENCE_TWITTER_USERNAME)) {
			username = getSharedPreferences().getString(SHAREDPREFERENCE_TWITTER_USERNAME, "");
		}
		return username;
	}
	
	/**
	 * Método que devuelve la URL del avatar de twitter que hay guardado en las preferencias
	 * de la aplicación.
	 * @return String Avatar
	 */
	public String getTwitterAvatar() {
		String avatar = "";
		if (getSharedPreferences().contains(SHAREDPREFERENCE_TWITTER_AVATAR)) {
			avatar = getSharedPreferences().getString(SHAREDPREFERENCE_TWITTER_AVATAR, "");
		}
		return avatar;
	}

	/**
	 * Método que comprueba si existe un usuario de twitter validado.
	 * @return boolean
	 */
	public boolean hasTwitter() {
		// Counts as logged in only when the key exists and holds a non-empty value, so storing an
		// empty token through updateTwitterSharedPreferences makes this return false.
		return (getSharedPreferences().contains(SHAREDPREFERENCE_TWITTER_AUTH_KEY) && 
		!getSharedPreferences().getString(SHAREDPREFERENCE_TWITTER_AUTH_KEY, "").equals(""));
	}
	
	public void setFilterWords(String words) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putString(SHAREDPREFERENCE_FILTER_WORDS, words);
    	editor.commit();
	}
	
	public String getFilterWords() {
		String filterWords = "";
		if (getSharedPreferences().contains(SHAREDPREFERENCE_FILTER_WORDS)) {
			filterWords = getSharedPreferences().getString(SHAREDPREFERENCE_FILTER_WORDS, "");
		}
		return filterWords;
	}
	
	public void setFilterOnlyImages(boolean filterOnlyImages) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putBoolean(SHAREDPREFERENCE_FILTER_ONLY_IMAGES, filterOnlyImages);
    	editor.commit();
	}
	
	public boolean getFilterOnlyImages() {
		// False when the preference has never been set.
		boolean filterOnlyImages = false;
		if (getSharedPreferences().contains(SHAREDPREFERENCE_FILTER_ONLY_IMAGES)) {
			filterOnlyImages = getSharedPreferences().getBoolean(SHAREDPREFERENCE_FILTER_ONLY_IMAGES, false);
		}
		return filterOnlyImages;
	}
	
	/**
	 * Método que permite comprobar si es la primera vez que se ejecuta la 
	 * aplicación.
	 * @return boolean
	 */
	public boolean isFirstRunApplication() {
		// True until setIsFirstRunApplication stores a value.
		boolean firstRun = true;
		if (getSharedPreferences().contains(SHARED_PREFERENCE_FIRST_RUN_APPLICATION)) {
			firstRun = getSharedPreferences().getBoolean(SHARED_PREFERENCE_FIRST_RUN_APPLICATION, true);
		}
		return firstRun;
	}
	
	public void setIsFirstRunApplication(boolean firstRun) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putBoolean(SHARED_PREFERENCE_FIRST_RUN_APPLICATION, firstRun);
    	editor.commit();
	}
	
	/**
	 * Método que devuelve el número de ejecuciones de la aplicación.
	 * @return int
	 */
	public int getCountRunApplication() {
		// Returns 0 when the counter has never been stored.
		return getSharedPreferences().getInt(SHAREDPREFERENCE_COUNT_RUN, 0);
	}
	
	/**
	 * Método que permite añadir el contador de ejecuciones de la aplicación.
	 */
	public void addCountRunApplication() {
		// Read-modify-write: a stored 4 becomes 5.
		int countRun = getCountRunApplication();
		countRun = countRun + 1;
		
		SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putInt(SHAREDPREFERENCE_COUNT_RUN, countRun);
    	editor.commit();
	}
	
	/**
	 * Método que permite resetear los contadores de las ejecuciones de
	 * la aplicación
	 */
	public void resetCountRunApplication() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
    	// Stores 0 instead of removing the key; getCountRunApplication returns 0 in either case.
    	editor.putInt(SHAREDPREFERENCE_COUNT_RUN, 0);
    	editor.commit();
	}
	
	public boolean getApplicationVoted() {
		// False until setApplicationVoted runs; no method here sets it back to false.
		return getSharedPreferences().getBoolean(SHAREDPREFERENCE_APPLICATION_VOTED, false);
	}

	public void setApplicationVoted() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putBoolean(SHAREDPREFERENCE_APPLICATION_VOTED, true);
    	editor.commit();
	}
}
