/*
 * Stand-in for Google Maps v1 (not served by any registry). It fetches and renders no map tiles:
 * it paints a plain background with a grid, draws its overlays over it, pans with a drag, hands
 * touches to the overlays and taps to their onTap, and keeps the centre and zoom that its
 * Projection and MapController use.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ZoomButtonsController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final Paint gridPaint = new Paint();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 3;
	private boolean satellite = false;
	private boolean traffic = false;
	private ZoomButtonsController zoomButtonsController;
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;

	/**
	 * The API key is ignored in this stub, whereas Google's Maps v1 MapView needs it to be allowed
	 * to load map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		gridPaint.setColor(Color.argb(60, 0, 0, 0));
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	int setZoom(int level) {
		zoomLevel = Math.max(1, Math.min(21, level));
		invalidate();
		return zoomLevel;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * The flag is only stored here and nothing is drawn for it, whereas Google's MapView shows a
	 * traffic layer while it is on.
	 */
	public void setTraffic(boolean on) {
		traffic = on;
		invalidate();
	}

	public boolean isTraffic() {
		return traffic;
	}

	public void setBuiltInZoomControls(boolean on) {
		getZoomButtonsController().getContainer().setVisibility(on ? VISIBLE : GONE);
	}

	/**
	 * The zoom buttons: a "+" and a "-" button in a container placed on the map.
	 */
	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			final LinearLayout container = new LinearLayout(getContext());
			for (final int step : new int[] { 1, -1 }) {
				Button button = new Button(getContext());
				button.setText(step > 0 ? "+" : "-");
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setZoom(zoomLevel + step);
					}
				});
				container.addView(button);
			}
			addView(container);
			zoomButtonsController = new ZoomButtonsController(this) {
				@Override
				public ViewGroup getContainer() {
					return container;
				}
			};
		}
		return zoomButtonsController;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Child views (such as buttons) are stacked down the right-hand edge.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(r - l - w, y, r - l, y + child.getMeasuredHeight());
			y += child.getMeasuredHeight();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Satellite mode only swaps the background colour in this stub; Google's MapView shows
		// satellite imagery instead.
		canvas.drawColor(satellite ? Color.rgb(46, 84, 52) : Color.rgb(232, 228, 216));
		for (int x = 0; x < getWidth(); x += 64) {
			canvas.drawLine(x, 0, x, getHeight(), gridPaint);
		}
		for (int y = 0; y < getHeight(); y += 64) {
			canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		boolean again = false;
		long when = System.currentTimeMillis();
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : overlays) {
			again |= overlay.draw(canvas, this, false, when);
		}
		super.dispatchDraw(canvas);
		if (again) {
			postInvalidateDelayed(50);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean consumed = false;
		for (int i = overlays.size() - 1; i >= 0 && !consumed; i--) {
			consumed = overlays.get(i).onTouchEvent(e, this);
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!consumed) {
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				dragging |= Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop;
				if (dragging) {
					setCenter(projection.fromPixels((int) (getWidth() / 2 - (e.getX() - lastX)),
							(int) (getHeight() / 2 - (e.getY() - lastY))));
					lastX = e.getX();
					lastY = e.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!consumed && !dragging) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}
}
