/*
 * Places an Android View at a geographic position on a Map. Each setter stores its value and, when
 * the overlay is attached, calls map.changed() so the map redraws. Before drawing,
 * measureAndLayout sizes the content view to its own preferred size and finds the anchor point in
 * the content's pixel frame. The map then reads that point through getAnchorPx and stores the
 * screen spot it chose through setDrawPosition.
 */
package fi.brinotra.mapview;

import android.graphics.PointF;
import android.view.View;

public class MapOverlay
{
	private View content;
	private int zIndex;
	private GeoCoordinate position;
	private Map map;
	private View anchor = null;
	/**
	 * Fraction of the anchor view's width and height. The default (0.5, 0.5) is the anchor's
	 * center.
	 */
	private Point anchorOffs = new Point(0.5, 0.5);
	private boolean visible = true;
	private Point anchorPx = new Point(0.0, 0.0);
	/**
	 * An UNSPECIFIED spec with size 0 lets the content measure itself to whatever size it wants.
	 */
	private static final int MEASURE_WRAP =
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

	private PointF drawPosition = new PointF(0.0f, 0.0f);

	public MapOverlay()
	{
	}

	public View getContent()
	{
		return content;
	}

	public void setContent(View content)
	{
		// The content doubles as its own anchor, so by default the anchor point is the content's
		// center.
		setContent(content, content);
	}

	public void setContent(View content, View anchor)
	{
		// The map is told before the field changes, so it still receives both the old and the new
		// view.
		if (map != null)
			map.overlayContentChanged(this, this.content, content);
		this.content = content;
		if (content != null)
		{
			this.anchor = anchor;
			// A custom offset given earlier is lost here, so call setAnchorOffs or setAnchor after
			// setContent.
			anchorOffs = new Point(0.5, 0.5);
		}
		if (map != null)
			map.changed();
	}

	public int getZIndex()
	{
		return zIndex;
	}

	public void setZIndex(int zIndex)
	{
		this.zIndex = zIndex;
		if (map != null)
		{
			// Removing and re-adding makes the map insert the overlay again under its new z-index.
			map.removeOverlay(this);
			map.addOverlay(this);
		}
	}

	public GeoCoordinate getPosition()
	{
		return position;
	}

	public void setPosition(GeoCoordinate position)
	{
		// Copied, so later changes to the caller's object do not move the overlay.
		this.position = new GeoCoordinate(position);
		if (map != null)
			map.changed();
	}

	public View getAnchor()
	{
		return anchor;
	}

	public Point getAnchorOffset()
	{
		return new Point(anchorOffs);
	}

	public void setAnchorOffs(Point anchorOffs)
	{
		this.anchorOffs = anchorOffs;
		if (map != null)
			map.changed();
	}

	public void setAnchor(View view, Point anchorOffs)
	{
		this.anchor = view;
		this.anchorOffs = anchorOffs;
		if (map != null)
			map.changed();
	}

	public Map getMap()
	{
		return map;
	}

	void setMap(Map map)
	{
		this.map = map;
	}

	public boolean isVisible()
	{
		return visible && content != null;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
		if (map != null)
			map.changed();
	}

	protected void measureAndLayout()
	{
		if (content != null)
		{
			// measure & layout to content's desired size
			content.measure(MEASURE_WRAP, MEASURE_WRAP);
			content.layout(0, 0,
					content.getMeasuredWidth(), content.getMeasuredHeight());
			if (anchor != null)
			{
				// calculate anchor point relative to the content view
				double ax = anchor.getWidth() * anchorOffs.getX();
				double ay = anchor.getHeight() * anchorOffs.getY();
				View view = anchor;
				// Adds the left and top of the anchor and of each parent below the content. With
				// the anchor at left 10 inside a child at left 5, ax becomes 20 + 10 + 5 = 35.
				while (view != null && view != content)
				{
					ax += view.getLeft();
					ay += view.getTop();
					view = (View) view.getParent();
				}
				// Only written when an anchor is set; with no anchor, the previous value stays.
				anchorPx.set(ax, ay);
			}
		}
	}

	Point getAnchorPx()
	{
		// Returns the live object, which the next measureAndLayout overwrites.
		return anchorPx;
	}

	void setDrawPosition(float drawX, float drawY)
	{
		drawPosition.set(drawX, drawY);
	}

	PointF getDrawPosition()
	{
		return drawPosition;
	}

	/**
	 * contents have been changed, invalidate the view.
	 */
	protected void invalidate()
	{
		if (map != null)
			map.changed();
	}
}
