/*
 * Holds the fields the app shows for one tweet, copied from a twitter4j Status, and turns the
 * tweet text into a SpannableString whose links, media, hashtags and mentions are ClickSpans.
 * getSpannableText first replaces each URL and media short link with its display text. It then
 * records the character range of each entity in that rewritten text. Finally it adds the links
 * that Utils.pullLinks finds in the original text and that match no entity yet. Each recorded
 * range becomes one ClickSpan carrying the target that is passed to the listener.
 */
package com.fortysevendeg.streamdin.android.objects;

import android.location.Location;
import android.location.LocationManager;
import android.text.SpannableString;

import com.fortysevendeg.commons.android.utils.GeoLocationUtils;
import com.fortysevendeg.streamdin.android.utils.Utils;
import com.google.android.maps.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public class TweetInformation implements Serializable {
	
	private Long id;
	private String username;
	private String text;
	private String linkAvatar;
	private Date created;
	private Location location;
	
	private URLEntity[] urls;
	private HashtagEntity[] hashtags;
	private UserMentionEntity[] users;
	private MediaEntity[] medias;
	
	
	public static int NO_JOKE = 0;
	
	private int avatarJoke = NO_JOKE;
	
	
	public TweetInformation(Status status) {
		this.id = status.getId();
		this.username = status.getUser().getScreenName();
		this.text = status.getText();
		this.created = status.getCreatedAt();
		this.linkAvatar = status.getUser().getProfileImageURL().toString();
		
		this.urls = status.getURLEntities();
		this.hashtags = status.getHashtagEntities();
		this.users = status.getUserMentionEntities();
		this.medias = status.getMediaEntities();
	}
	
	/**
	 * Only the ids are compared, and the cast is done without a check, so o must be a
	 * TweetInformation with a non-null id; hashCode uses the same id.
	 */
	@Override
	public boolean equals(Object o) {
		return id.equals(((TweetInformation)o).id);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	/**
	 * One range to mark in the displayed text. start and end are indices in the rewritten text,
	 * and url is what the click passes on. originalLink alone decides equals and hashCode, so
	 * contains finds a duplicate by its source text.
	 */
	public class MyURL {
		int start = 0;
		int end = 0;
		String url;
		String originalLink;
		@Override
		public boolean equals(Object o) {
			return o instanceof MyURL && originalLink.equals(((MyURL) o).originalLink);
		}
		@Override
		public int hashCode() {
			return originalLink.hashCode();
		}
	}
	
	public SpannableString getSpannableText(ClickSpan.OnClickListener listener) {
		String newText = text;
		ArrayList<MyURL> myURLs = new ArrayList<MyURL>();
		
		if (urls != null) {
			for (int i=0; i<urls.length; i++) {
				try {
					URLEntity url = urls[i];
					if (url.getURL() != null)
						newText = newText.replace(url.getURL().toString(), url.getDisplayURL().toString());
					MyURL mu = new MyURL();
					mu.originalLink = url.getURL().toString();
					// Only the first occurrence is found, and absent text gives -1; e.g. a display
					// URL of length 12 would then yield the range -1 to 11.
					mu.start = newText.indexOf(url.getDisplayURL().toString());
					mu.end = mu.start + url.getDisplayURL().toString().length();
					// The expanded URL is preferred as the click target, with the short URL as the
					// fallback.
					if (url.getExpandedURL() != null)
						mu.url = url.getExpandedURL().toString();
					else if (url.getURL() != null)
						mu.url = url.getURL().toString();
					myURLs.add(mu);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (medias != null) {
			for (int i=0; i<medias.length; i++) {
				try {
					MediaEntity media = medias[i];
					newText = newText.replace(media.getURL().toString(), media.getDisplayURL().toString());
					MyURL mu = new MyURL();
					mu.originalLink = media.getURL().toString();
					mu.start = newText.indexOf(media.getDisplayURL().toString());
					mu.end = mu.start+media.getDisplayURL().toString().length();
					mu.url = media.getMediaURL().toString();
					myURLs.add(mu);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (hashtags != null) {
			for (int i=0; i<hashtags.length; i++) {
				HashtagEntity hashtag = hashtags[i];
				String ht = "#"+hashtag.getText();
				MyURL mu = new MyURL();
				mu.originalLink = ht;
				// Hashtags and mentions are not rewritten, so the marked text and the target are
				// the same string, e.g. the tag "news" gives "#news", spanning 5 characters from
				// its first occurrence.
				mu.start = newText.indexOf(ht);
				mu.end = mu.start+ht.length();
				mu.url = ht;
				myURLs.add(mu);
			}
		}
		
		if (users != null) {
			for (int i=0; i<users.length; i++) {
				UserMentionEntity user = users[i];
				String u = "@"+user.getScreenName();
				MyURL mu = new MyURL();
				mu.originalLink = u;
				mu.start = newText.indexOf(u);
				mu.end = mu.start+u.length();
				mu.url = u;
				myURLs.add(mu);
			}
		}
		
		// Links are pulled from the original text; those already marked from the entities are
		// skipped.
		ArrayList<String> pulledLinks = Utils.pullLinks(text);
		for (String link : pulledLinks) {
			MyURL mu = new MyURL();
			mu.originalLink = link;
			// A pulled link that equals the originalLink of an already marked entity is skipped,
			// because MyURL equality compares only originalLink.
			if (!myURLs.contains(mu)) {
				mu.start = newText.indexOf(link);
				mu.end = mu.start+link.length();
				mu.url = link;
				myURLs.add(mu);
			}
		}
		
		SpannableString spannableText = new SpannableString(newText);
		for (MyURL url : myURLs) {
			try {
				// A mark whose text is not found (start -1) makes setSpan throw, and only that
				// span is dropped.
				spannableText.setSpan(new ClickSpan(listener, url.url), url.start, url.end, 0);
			} catch (IndexOutOfBoundsException e) { e.printStackTrace(); }
		}
		return spannableText;
	}
	
	public long getId() {
		return id;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public int getAvatarJoke() {
		return avatarJoke;
	}
	
	public void setAvatarJoke(int avatarJoke) {
		this.avatarJoke = avatarJoke;
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}
	
	public Location getLocation() {
		return this.location;
	}
	
	public GeoPoint getGeoPoint() {
		return GeoLocationUtils.Location2Geopoint(this.location);
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}
	
	public void setLocation(double lat, double lng) {
		// Only latitude and longitude are set; the provider is just a name.
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		this.location = loc;
	}
	
	public String getLinkAvatar() {
		return linkAvatar;
	}
	
	public void setLinkAvatar(String linkAvatar) {
		this.linkAvatar = linkAvatar;
	}
}
