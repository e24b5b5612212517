/*
 * Binds one tweet to a reused row of a vertical list in the same way as the horizontal item, and
 * adds tapping the text to toggle row buttons plus an options button. The view holder comes from
 * the view's tag. It is also stored as the text view's tag, so the text click handler can read the
 * row position. A tap on a link sets a flag that the text view's click handler consumes, which
 * keeps a link tap from also notifying the adapter. The options button opens a balloon on tablets
 * and a dialog on other devices.
 */
package com.fortysevendeg.streamdin.android.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.streamdin.android.adapters.ListTweetsAdapter;
import com.fortysevendeg.streamdin.android.main.R;
import com.fortysevendeg.streamdin.android.main.StreamdInActivity;
import com.fortysevendeg.streamdin.android.utils.CacheImage;
import com.fortysevendeg.streamdin.android.utils.Utils;

public class ListTweetItem extends RelativeLayout {
	
	private CacheImage.LoadCacheImageAsyncTask loadAvatar;
	
	// if the user click in one link, dont call to notify
	private boolean blockedNotifyOpenBar = false;
	
	public ListTweetItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ListTweetItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListTweetItem(Context context) {
		super(context);
	}

	
	public void setRow(final ListTweetsAdapter adapter, final StreamdInActivity streamdInActivity, TweetInformation tweet, boolean showButtons) {
		final ListTweetsAdapter.ViewHolder viewHolder = (ListTweetsAdapter.ViewHolder)getTag();
		
		if (loadAvatar != null)
			loadAvatar.cancel(true);
		
		String url = tweet.getLinkAvatar();
		Bitmap bmp = CacheImage.getBitmap(getContext(), url);
		if (bmp != null) {
			viewHolder.avatar.setImageBitmap(bmp);
		} else {
			viewHolder.avatar.setImageResource(R.drawable.avatar_preview);
			loadAvatar = new CacheImage.LoadCacheImageAsyncTask(getContext());
			loadAvatar.setOnFinishDownload(new CacheImage.LoadCacheImageAsyncTaskListener() {
				@Override
				public void FinishDownload(Bitmap bmp) {
					viewHolder.avatar.setImageBitmap(bmp);
				}
			});
			loadAvatar.execute(url);
		}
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
				
				// Marks that the tap was on a link, so the next call of the text view's click
				// listener clears the flag instead of notifying the adapter.
				blockedNotifyOpenBar = true;
			}
		}));
		viewHolder.text.setTag(viewHolder);
		viewHolder.text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is consumed by one click: that click is ignored and the flag is
				// cleared, so the following click notifies the adapter again.
				if (blockedNotifyOpenBar)
					blockedNotifyOpenBar = false;
				else {
					ListTweetsAdapter.ViewHolder viewHolder = (ListTweetsAdapter.ViewHolder)view.getTag();
					// The position comes from the holder stored in the tag, e.g. a holder with
					// position 3 gives notifyRowButtons(3).
					adapter.notifyRowButtons(viewHolder.position);
				}
			}
		});
		viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
		// The tweet is carried in the button's tag, so the click listener can pass it on to
		// showDialogOptions.
		viewHolder.btnOptions.setTag(tweet);
		viewHolder.btnOptions.setVisibility(showButtons ? VISIBLE : GONE);
		viewHolder.btnOptions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialogOptions(view, streamdInActivity, (TweetInformation)view.getTag());
			}
		});
	}
	
	private void showDialogOptions(View view, StreamdInActivity streamdInActivity, TweetInformation tweet) {
		// Tablets get the actions anchored to the pressed view; other devices get a dialog that
		// does not use the view.
		if (Utils.isTabletDevice(streamdInActivity))
			streamdInActivity.showActionsTweetInBallon(view, tweet);
		else
			streamdInActivity.showActionsTweetInDialog(tweet);
	}
}
