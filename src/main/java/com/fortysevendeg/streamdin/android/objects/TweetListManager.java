/*
 * Keeps a stack of named tweet lists: the last list added is the current one, and the one before
 * it is the target for going back.
 */
package com.fortysevendeg.streamdin.android.objects;

import java.util.ArrayList;

public class TweetListManager {
	
	public static class TweetList {
		public String name = "";
		public ArrayList<TweetInformation> tweets;
	}
	
	private ArrayList<TweetList> lists = new ArrayList<TweetList>();
	
	public void addFirstList(String name, ArrayList<TweetInformation> tweets) {
		clear();
		addList(name, tweets);
	}
	
	public void addList(String name, ArrayList<TweetInformation> tweets) {
		TweetList l = new TweetList();
		l.name = name; 
		l.tweets = tweets;
		lists.add(l);
	}
	
	/**
	 * Drops the current list and returns the new last one, or null when none remain; on an empty
	 * stack remove(-1) throws.
	 */
	public TweetList removeLastList() {
		lists.remove(lists.size()-1);
		return lists.size() > 0 ? lists.get(lists.size()-1) : null;
	}
	
	public int getCount() {
		return lists.size();
	}
	
	public TweetList getLastTweetList() {
		return lists.size() > 0 ? lists.get(lists.size()-1) : null;
	}
	
	/**
	 * Returns the list below the current one, e.g. the second of three lists; with fewer than two
	 * lists it gives null.
	 */
	public TweetList getBackTweetList() {
		return lists.size() > 1 ? lists.get(lists.size()-2) : null;
	}
	
	public void clear() {
		lists.clear();
	}
}
