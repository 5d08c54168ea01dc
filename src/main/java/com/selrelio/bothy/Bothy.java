/*
 * Holds one bothy's stored fields as BothyProvider returns them, and on request works out the
 * straight-line distance in kilometres from a given location.
 */
package com.selrelio.bothy;

import android.location.Location;

import java.util.Date;

/**
 * One bothy as BothyProvider stores it. The distance, in km, is null until setDistance is given a
 * location.
 */
public class Bothy {
	private String name;
	private String ref;
	private String xy;
	private Double latitude;
	private Double longitude;
	private Date date;
	private Double distance;

	public Bothy(String name, String ref, String xy, Double latitude, Double longitude, Date date) {
		this.name = name;
		this.ref = ref;
		this.xy = xy;
		this.latitude = latitude;
		this.longitude = longitude;
		this.date = date;
	}

	public String getName() { return name; }
	public String getRef() { return ref; }
	public String getXy() { return xy; }
	public Double getLatitude() { return latitude; }
	public Double getLongitude() { return longitude; }
	public Date getDate() { return date; }
	public Double getDistance() { return distance; }

	/**
	 * Precondition: latitude and longitude must be set, because they are unboxed for
	 * Location.distanceBetween. That call writes metres into the first array slot, and dividing by
	 * 1000.0 gives km, so 5470 m becomes 5.47.
	 */
	public void setDistance(double fromLatitude, double fromLongitude) {
		float[] metres = new float[1];
		Location.distanceBetween(fromLatitude, fromLongitude, latitude, longitude, metres);
		distance = metres[0] / 1000.0;
	}
}
