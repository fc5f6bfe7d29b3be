/*
 * Holds one tap as parsed from API JSON, and passes it between screens as a Parcelable;
 * ignoreUnknown skips JSON fields the class has no setter for. writeToParcel and the private
 * Parcel constructor must write and read the same fields in the same order, or every later field
 * is read wrongly. mAllTags is never written to the parcel.
 */
package com.elrovik.android.choosetap.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A tap. The API's fields map through the setters (id, name, location, latitude, longitude,
 * tags); distance and bearing from the user are filled in by StationListAdapter.updateLocation.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class StationModel implements Parcelable {

	private int mId;
	private String mName;
	private String mLocation;
	private double mLatitude;
	private double mLongitude;
	private List<Integer> mTags;
	/**
	 * Not parcelled, so a StationModel rebuilt from a Parcel has this field null until it is set
	 * again.
	 */
	private List<TagModel> mAllTags;
	/**
	 * The distance and bearing fields stay zero or null until they are set, and they are
	 * parcelled, so a copy keeps them.
	 */
	private float mDistanceMeters;
	private String mDistanceText;
	private float mBearing;
	private String mBearingText;

	/**
	 * Public no-argument constructor for building the object field by field through the setters,
	 * as the JSON mapping does.
	 */
	public StationModel() {
	}

	private StationModel(Parcel in) {
		mId = in.readInt();
		mName = in.readString();
		mLocation = in.readString();
		mLatitude = in.readDouble();
		mLongitude = in.readDouble();
		// A 1 means a tags list follows. A 0 means mTags was null when written, and it stays null
		// here rather than becoming an empty list.
		if (in.readInt() == 1) {
			mTags = new ArrayList<Integer>();
			// readList appends into the new list; Integer's class loader suffices because the
			// elements are boxed ints.
			in.readList(mTags, Integer.class.getClassLoader());
		}
		mDistanceMeters = in.readFloat();
		mDistanceText = in.readString();
		mBearing = in.readFloat();
		mBearingText = in.readString();
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public List<Integer> getTags() {
		return mTags;
	}

	public void setTags(List<Integer> tags) {
		this.mTags = tags;
	}

	public List<TagModel> getAllTags() {
		return mAllTags;
	}

	public void setAllTags(List<TagModel> allTags) {
		this.mAllTags = allTags;
	}

	public float getDistanceMeters() {
		return mDistanceMeters;
	}

	public void setDistanceMeters(float distanceMeters) {
		this.mDistanceMeters = distanceMeters;
	}

	public String getDistanceText() {
		return mDistanceText;
	}

	public void setDistanceText(String distanceText) {
		this.mDistanceText = distanceText;
	}

	public float getBearing() {
		return mBearing;
	}

	public void setBearing(float bearing) {
		this.mBearing = bearing;
	}

	public String getBearingText() {
		return mBearingText;
	}

	public void setBearingText(String bearingText) {
		this.mBearingText = bearingText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mName);
		dest.writeString(mLocation);
		dest.writeDouble(mLatitude);
		dest.writeDouble(mLongitude);
		// Presence flag read back by the constructor. A null list writes only the 0 and nothing
		// else, so null and empty lists stay distinct after a round trip.
		dest.writeInt(mTags == null ? 0 : 1);
		if (mTags != null) {
			dest.writeList(mTags);
		}
		dest.writeFloat(mDistanceMeters);
		dest.writeString(mDistanceText);
		dest.writeFloat(mBearing);
		dest.writeString(mBearingText);
	}

	/**
	 * Android rebuilds StationModel objects through this field; Parcelable requires it to be
	 * public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<StationModel> CREATOR = new Parcelable.Creator<StationModel>() {
		public StationModel createFromParcel(Parcel in) {
			return new StationModel(in);
		}

		public StationModel[] newArray(int size) {
			return new StationModel[size];
		}
	};
}
