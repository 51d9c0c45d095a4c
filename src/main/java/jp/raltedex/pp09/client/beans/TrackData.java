/*
 * Map node data for drawing a track, adding the fix accuracy in metres.
 */
package jp.raltedex.pp09.client.beans;

import jp.raltedex.map.PolygonMapView;

/**
 * 表示用軌跡データ
 */
public class TrackData extends PolygonMapView.NodeData {
	/** 精度（メートル） */
	public float accuracy;
	
	
	public TrackData()
	{
		super();
	}
}
