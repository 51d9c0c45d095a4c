/*
 * Extends BaseMapView with an overlay that draws lists of geographic nodes as dots or polylines.
 * getPolygonList returns the live list, to which PolygonData objects carrying a colour, mode and
 * radius are added. initPolygonOverlay puts the single PolygonOverlay into the overlay list;
 * without it nothing is drawn. On each draw the overlay copies the list under its lock, then locks
 * each polygon while projecting its nodes to pixels. Mode 0 draws a circle per visible node, mode
 * 1 also joins consecutive nodes with lines, and any other mode draws nothing.
 */
package jp.raltedex.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.LinkedList;
import java.util.List;

import jp.raltedex.geo.Line2DF;
import jp.raltedex.util.AndroTool;

public class PolygonMapView extends BaseMapView {
	protected PolygonOverlay mPolygonOverlay = null;
	/**
	 * Draw copies this list while synchronized on it, so code that edits the list should hold the
	 * same lock.
	 */
	protected LinkedList<PolygonData> mPolygonList = new LinkedList<PolygonData>();

	public PolygonMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PolygonMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public PolygonMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	
	public void initPolygonOverlay() {
		if (mPolygonOverlay == null) {
			mPolygonOverlay = new PolygonOverlay();
		}
		List<Overlay> list = getOverlays();
		if (!list.contains(mPolygonOverlay)) {
			list.add(mPolygonOverlay);
		}
	}
	
	public static class PolygonData {
		public LinkedList<NodeData> nodelist = new LinkedList<NodeData>();
		public int color, mode;
		public float radius;
		private PolygonData() {} // ファクトリメソッドを強制させる
		/**
		 * Mode 0 draws dots and mode 1 draws a polyline. Radius is in pixels and serves as both
		 * the circle radius and the line stroke width. The node list starts empty.
		 */
		public static PolygonData getInstance(int col, int md, float rds) {
			PolygonData obj = new PolygonData();
			obj.color = col;
			obj.mode = md;
			obj.radius = rds;
			return obj;
		}
	}
	/**
	 * Drawing reads only geo, in list order; id is not used here.
	 */
	public static class NodeData {
		public long id;
		public GeoPoint geo;
	}
	public LinkedList<PolygonData> getPolygonList() {
		return mPolygonList;
	}
	
	private class PolygonOverlay extends Overlay {
		@Override
		public void draw(Canvas canvas, MapView mapview, boolean shadow) {
			super.draw(canvas, mapview, shadow);
			// Nothing is drawn in the shadow pass.
			if(mPolygonOverlay == null || shadow == true) { return; }

			// 属性情報の設定
			Paint nodePaint = new Paint();
			nodePaint.setAntiAlias(false);
			nodePaint.setColor(Color.BLACK);
			Paint linePaint = new Paint();
			linePaint.setAntiAlias(false);
			linePaint.setColor(nodePaint.getColor());
			
			// ポリゴンの取得と描画
			PolygonData[] polygons;
			synchronized(mPolygonList) {
				// Drawing from an array copy lets the list change during a frame without breaking
				// iteration. Each polygon is then locked, so its nodes and fields stay fixed while
				// it is drawn.
				polygons = new PolygonData[mPolygonList.size()];
				mPolygonList.toArray(polygons);
			}
			for(PolygonData polygon: polygons) { synchronized(polygon) {
				if(polygon.nodelist.size() <= 0) { continue; }

				Rect cliprect = canvas.getClipBounds();
				// The clip bounds are passed to AndroTool.inflateRect with the radius on both
				// axes, and the result is the visibility test for nodes and segments.
				AndroTool.inflateRect(cliprect, polygon.radius, polygon.radius);
				nodePaint.setColor(polygon.color);
				linePaint.setColor(polygon.color);
				linePaint.setStrokeWidth(polygon.radius);
				if(polygon.mode == 0) {
					Point pos = new Point();
					for(NodeData node: polygon.nodelist) {
		       			mapview.getProjection().toPixels(node.geo, pos);
		       			if(cliprect.contains(pos.x, pos.y) == true) {
		       				canvas.drawCircle(pos.x, pos.y, polygon.radius, nodePaint);
		       			}
					}
				}
				else if(polygon.mode == 1) {
					// The four edges of the test rectangle as a closed loop, used to catch
					// segments whose two ends both lie outside it.
					Line2DF[] clipLines = {
			    		new Line2DF(cliprect.left, cliprect.top, cliprect.left, cliprect.bottom),
			    		new Line2DF(cliprect.left, cliprect.bottom, cliprect.right, cliprect.bottom),
			    		new Line2DF(cliprect.right, cliprect.bottom, cliprect.right, cliprect.top),
			    		new Line2DF(cliprect.right, cliprect.top, cliprect.left, cliprect.top)
			    	};
					Point prev = null;
					for(NodeData node: polygon.nodelist) {
						// A fresh Point per node is needed because prev keeps the previous one;
						// reusing a single Point would make prev and pos the same object.
						Point pos = new Point();
		       			mapview.getProjection().toPixels(node.geo, pos);

						// A segment is drawn if the current node is inside, the previous node is
						// inside, or isCross reports a hit on an edge. Example: with the rectangle
						// spanning 0..100, prev (50,50) and pos (150,50) fail the first test but
						// pass the second.
						boolean drawflag = false;
						if(cliprect.contains(pos.x, pos.y) == true) {
		       				canvas.drawCircle(pos.x, pos.y, polygon.radius, nodePaint);
		       				drawflag = true;
		       			}
		       			if(prev == null) {
		   					drawflag = false; // 始点には前の点がないので線は引かない
				   		}
		       			else if(drawflag == false) {
		       				if(cliprect.contains(prev.x, prev.y) == true) {
		       					drawflag = true;
		       				}
		       				else {
		       					Line2DF line = new Line2DF(pos.x, pos.y, prev.x, prev.y);
		       					for(int i=0; i<clipLines.length; i++) {
		       						// ラインがクリップ矩形の辺と交差しているかどうか
		    						if(line.isCross(clipLines[i]) == true) {
		    							drawflag = true; // 線を引く
		    							break;
		    						}
		       					}
		       				}
		       			}
		
		       			// 線を引く
		       			if(drawflag == true) {
		       				canvas.drawLine(prev.x, prev.y, pos.x, pos.y, linePaint);
		       			}
	       				// prev advances even when nothing was drawn, so every segment joins
	       				// consecutive nodes.
	       				prev = pos;
					}
				}
				else {
					// 表示しない
				}
			}}
		}
	}
}
