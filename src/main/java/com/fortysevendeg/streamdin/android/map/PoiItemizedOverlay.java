/*
 * Draws one map marker that stands for a group of tweets, whose ids it keeps: a pushpin, the
 * group's avatar and, for two or more tweets, a count badge, plus an arrow when selected. Each new
 * marker grows in: scale rises by 0.1 on each non-shadow draw, and draw returns true so the map
 * redraws, and the badge and arrow appear once full size is reached. addOverlay supplies the item
 * whose point is kept as the marker's position, and a tap shows the map's tweet bar at the tapped
 * point.
 */
package com.fortysevendeg.streamdin.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.fortysevendeg.commons.android.utils.GeneralUtils;
import com.fortysevendeg.streamdin.android.main.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class PoiItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Replaced by the caller's list in the constructor, so later addTweet calls add to that same
	 * list object.
	 */
	private ArrayList<Long> ids = new ArrayList<Long>();
	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

	private GeoPoint geoPoint;
	private Bitmap bmpPushPin = null;
	private Bitmap bmpBgCounter = null;
	private Bitmap bmpSelected;
	private Paint paintText;
	/**
	 * Grows from 0 toward 1 over successive draws; below 1 the pin and avatar are scaled and the
	 * badge and arrow are hidden.
	 */
	private float scale = 0;
	private float lastDistance = 0;
	private boolean selected = false;
	private Bitmap avatar;

	/**
	 * Pixel nudges for the avatar, count badge and selection arrow, tuned per screen density in
	 * the constructor.
	 */
	private int paddingOneTweet = -2;
	private int paddingMuchTweet = 1;
	private int paddingCounter = -3;
	private int paddingSelectedXOneTweet = -5;
	private int paddingSelectedXMuchTweet = -2;
	private int paddingSelectedYOneTweet = -4;
	private int paddingSelectedYMuchTweet = -1;

	private StreamdInMapView mapView;

	public PoiItemizedOverlay(StreamdInMapView mapView, ArrayList<Long> ids, Bitmap bmp) {
		super(boundCenter(mapView.getContext().getResources()
				.getDrawable(R.drawable.map_pushpin)));
		this.mapView = mapView;
		this.ids = ids;
		avatar = bmp;
		// A group of one gets the plain pin; any other size, including an empty list, gets the
		// plus pin.
		if (ids.size() == 1) {
			bmpPushPin = BitmapFactory.decodeResource(mapView.getResources(),
					R.drawable.map_pushpin);
		} else {
			bmpPushPin = BitmapFactory.decodeResource(mapView.getResources(),
					R.drawable.map_pushpin_plus);
		}
		bmpBgCounter = BitmapFactory.decodeResource(mapView.getResources(),
				R.drawable.bg_counter);
		bmpSelected = BitmapFactory.decodeResource(mapView.getResources(),
				R.drawable.arrow_active);

		// Custom Text
		int sizeText = GeneralUtils.dip2px(mapView.getContext(), 14);
		paintText = new Paint();
		paintText.setAntiAlias(true);
		paintText.setTextSize(sizeText);
		paintText.setColor(Color.WHITE);
		paintText.setStyle(Paint.Style.FILL);

		// Shrinks the text one size step at a time until ascent plus descent fits the badge with 4
		// px to spare: a 20 px badge allows text up to 16 px high.
		int heightText = (int) Math.abs(paintText.descent())
				+ (int) Math.abs(paintText.ascent());
		while (heightText > (bmpBgCounter.getHeight() - 4)) {
			paintText.setTextSize(--sizeText);
			heightText = (int) Math.abs(paintText.descent())
					+ (int) Math.abs(paintText.ascent());

		}

		// Low density changes most paddings, medium only the single-tweet avatar padding; other
		// densities keep the defaults.
		if (mapView.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
			paddingOneTweet = -1;
			paddingCounter = -3;
			paddingSelectedXOneTweet = -4;
			paddingSelectedXMuchTweet = -1;
			paddingSelectedYOneTweet = -3;
			paddingSelectedYMuchTweet = -1;
		} else if (mapView.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			paddingOneTweet = -1;
		}
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public ArrayList<Long> getIds() {
		return ids;
	}

	/**
	 * The newest tweet's avatar replaces the one shown.
	 */
	public void addTweet(long id, Bitmap avatar) {
		addTweet(id);
		this.avatar = avatar;
	}

	public void addTweet(long id) {
		ids.add(id);
		// Switches to the plus pin on the second tweet only; later additions keep it.
		if (ids.size() == 2) {
			bmpPushPin = BitmapFactory.decodeResource(mapView.getResources(),
					R.drawable.map_pushpin_plus);
		}
	}

	/**
	 * populate() must follow each change so ItemizedOverlay reloads items through size and
	 * createItem; the marker position becomes the last item's point.
	 */
	public synchronized void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		geoPoint = overlay.getPoint();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return m_overlays.get(i);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Point p = new Point();
		this.mapView.getProjection().toPixels(geoPoint, p);
		this.mapView.showTweetBar(p.x, p.y);
		return true;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		if (!shadow) {
			// Draw push Pin
			Point p = new Point();
			mapView.getProjection().toPixels(getCenter(), p);

			Matrix matrixPushPin = new Matrix();
			// Centres the pin on the point; while growing it scales about its bottom middle so it
			// expands upward from the base.
			int xPushPin = p.x - bmpPushPin.getWidth() / 2;
			int yPushPin = p.y - bmpPushPin.getHeight() / 2;
			matrixPushPin.postTranslate(xPushPin, yPushPin);
			if (scale < 1) {
				matrixPushPin.postScale(scale, scale, xPushPin
						+ bmpPushPin.getWidth() / 2, yPushPin
						+ bmpPushPin.getHeight());
			}
			canvas.drawBitmap(bmpPushPin, matrixPushPin, null);

			// A lone tweet's avatar and a group's avatar use different paddings to fit their pin
			// artwork.
			if (ids.size() == 1) {
				if (avatar != null) {

					Matrix matrixAvatar = new Matrix();
					int xAvatar = p.x - avatar.getWidth() / 2
							+ paddingOneTweet;
					int yAvatar = p.y - avatar.getHeight() / 2
							+ paddingOneTweet;
					matrixAvatar.postTranslate(xAvatar, yAvatar);
					if (scale < 1) {
						matrixAvatar.postScale(scale, scale, xAvatar
								+ avatar.getWidth() / 2, yAvatar
								+ avatar.getHeight());
					}
					canvas.drawBitmap(avatar, matrixAvatar, null);
				}
			} else {
				if (avatar != null) {

					Matrix matrixAvatar = new Matrix();
					int xAvatar = p.x - avatar.getWidth() / 2
							+ paddingMuchTweet;
					int yAvatar = p.y - avatar.getHeight() / 2
							+ paddingMuchTweet;
					matrixAvatar.postTranslate(xAvatar, yAvatar);
					if (scale < 1) {
						matrixAvatar.postScale(scale, scale, xAvatar
								+ avatar.getWidth() / 2, yAvatar
								+ avatar.getHeight());
					}
					canvas.drawBitmap(avatar, matrixAvatar, null);
				}
				if (scale >= 1) {
					String text = "" + ids.size();
					// Draw counter Bg to how much tweets
					int x = p.x - bmpPushPin.getWidth() / 2
							+ paddingCounter;
					int y = p.y - bmpPushPin.getHeight() / 2
							+ paddingCounter;
					// Centres the count in the badge and puts the baseline one text height below
					// the badge top: a 24 px badge and 10 px wide text give x_text = x + 7.
					int x_text = x + bmpBgCounter.getWidth() / 2
							- Math.round(paintText.measureText(text) / 2);
					int y_text = y + (int) paintText.descent()
							- (int) paintText.ascent();

					canvas.drawBitmap(bmpBgCounter, x, y, null);
					canvas.drawText(text, x_text, y_text, paintText);
				}
			}

			// Draw tooltip selected
			if (scale >= 1) {
				if (selected) {
					canvas.drawBitmap(
							bmpSelected,
							ids.size() == 1 ? (p.x + paddingSelectedXOneTweet)
									: p.x + paddingSelectedXMuchTweet,
							ids.size() == 1 ? (p.y + paddingSelectedYOneTweet)
									: p.y + paddingSelectedYMuchTweet, null);
				}
			}

			// Together with the true returned below, this advances the grow-in by one tenth per
			// frame until scale reaches 1.
			if (scale < 1) {
				scale += 0.1;
			}

			return true;
		}
		return false;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public float getLastDistance() {
		return lastDistance;
	}

	public void setLastDistance(float lastDistance) {
		this.lastDistance = lastDistance;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
