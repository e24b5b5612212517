/*
 * Binds one tweet to a reused row view in a horizontal list: the avatar, the username, the elapsed
 * time and the linked text. The view holder is read from the view's own tag, so the adapter must
 * set that tag before setRow is called. The avatar comes from CacheImage when it is cached;
 * otherwise a placeholder is shown while an async task loads it, and any task left from the
 * previous bind is cancelled first. Taps on the avatar, the username or a link in the text all go
 * to StreamdInActivity.executeLink.
 */
package com.fortysevendeg.streamdin.android.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.streamdin.android.adapters.HorizontalListTweetsAdapter;
import com.fortysevendeg.streamdin.android.main.R;
import com.fortysevendeg.streamdin.android.main.StreamdInActivity;
import com.fortysevendeg.streamdin.android.utils.CacheImage;

import java.util.concurrent.RejectedExecutionException;

public class HorizontalListTweetItem extends RelativeLayout {
	
	private CacheImage.LoadCacheImageAsyncTask loadAvatar;
	
	public HorizontalListTweetItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public HorizontalListTweetItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HorizontalListTweetItem(Context context) {
		super(context);
	}

	
	public void setRow(final StreamdInActivity streamdInActivity, TweetInformation tweet) {
		final HorizontalListTweetsAdapter.HorizontalViewHolder viewHolder = (HorizontalListTweetsAdapter.HorizontalViewHolder)getTag();
		
		// A reused row may still have a download running for the tweet it showed before, so that
		// download is cancelled before a new one can start.
		if (loadAvatar != null)
			loadAvatar.cancel(true);
		
		String url = tweet.getLinkAvatar();
		Bitmap bmp = CacheImage.getBitmap(getContext(), url);
		if (bmp != null) {
			viewHolder.avatar.setImageBitmap(bmp);
		} else {
			try {
				viewHolder.avatar.setImageResource(R.drawable.avatar_preview);
				loadAvatar = new CacheImage.LoadCacheImageAsyncTask(getContext());
				loadAvatar.setOnFinishDownload(new CacheImage.LoadCacheImageAsyncTaskListener() {
					@Override
					public void FinishDownload(Bitmap bmp) {
						viewHolder.avatar.setImageBitmap(bmp);
					}
				});
				loadAvatar.execute(url);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		}
		// The username is kept in the tag, and the click handler builds the link from it, e.g. the
		// tag "bob" gives executeLink("@bob").
		viewHolder.avatar.setTag(tweet.getUsername());
		viewHolder.avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				streamdInActivity.executeLink("@" + view.getTag().toString());
			}
		});
		viewHolder.username.setText(tweet.getUsername());
		viewHolder.username.setTag(tweet.getUsername());
		viewHolder.username.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				streamdInActivity.executeLink("@" + view.getTag().toString());
			}
		});
		viewHolder.date.setText(GeneralUtils.timeElapseUntilNow(tweet.getCreated()));
		viewHolder.text.setSingleLine(false);
		viewHolder.text.setText(tweet.getSpannableText(new ClickSpan.OnClickListener() {
			@Override
			public void onClick(String link) {
				streamdInActivity.executeLink(link);
			}
		}));
		// LinkMovementMethod is what makes the ClickSpan ranges in the text respond to taps.
		viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
}
