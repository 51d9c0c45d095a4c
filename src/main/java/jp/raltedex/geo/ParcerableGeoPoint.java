/*
 * Lets a GeoPoint travel through an Android Parcel. Its latitude and longitude are written as two
 * E6 ints, and CREATOR rebuilds an instance from them.
 */
package jp.raltedex.geo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

/**
 * GeoPointをParcerableに拡張
 * 
 *
 */
public class ParcerableGeoPoint extends GeoPoint implements Parcelable {

	/**
	 * コンストラクタ
	 * 
	 * @param latitudeE6
	 * @param longitudeE6
	 */
	public ParcerableGeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
	
	/**
	 * コンストラクタ
	 * @param geo 
	 * 	GeoPoint (nullの場合は0,0)
	 */
	public ParcerableGeoPoint(GeoPoint geo) {
		// A null geo gives a point at 0,0 rather than an exception.
		super(geo != null ? geo.getLatitudeE6() : 0,
				geo != null ? geo.getLongitudeE6() : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeInt(this.getLatitudeE6());
		parcel.writeInt(this.getLongitudeE6());
	}

	public static final Parcelable.Creator<ParcerableGeoPoint> CREATOR = new Parcelable.Creator<ParcerableGeoPoint>() {
		public ParcerableGeoPoint createFromParcel(Parcel in) {
			return new ParcerableGeoPoint(in);
		}

		public ParcerableGeoPoint[] newArray(int size) {
			return new ParcerableGeoPoint[size];
		}
	};

	private ParcerableGeoPoint(Parcel in) {
		// Java evaluates arguments left to right, so the first readInt is latitude, matching the
		// write order in writeToParcel.
		super(in.readInt(), in.readInt());
	}
}
