/*
 * Backs a station list in which each row shows a station's name, location, distance in km with a
 * compass point, and a compass image rotated to the station's bearing. updateLocation fills each
 * station's distance and bearing from the user's position, and getView only reads those stored
 * fields, so rows show them once that call has run and the list is redrawn. sort(byte) orders the
 * rows by those stored distances or by name through StationComparator. Rows reuse their views
 * through a ViewHolder kept in each row's tag.
 */
package com.elrovik.android.choosetap.ui.adapter;

import android.content.Context;
import android.graphics.Matrix;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrovik.android.choosetap.R;
import com.elrovik.android.choosetap.model.StationModel;
import com.selrotix.lib.util.LogUtil;
import com.selrotix.lib.util.MapUtils;

import java.text.DecimalFormat;
import java.util.Comparator;

public class StationListAdapter extends BaseArrayAdapter<StationModel> {
    private static final String TAG = LogUtil.makeLogTag("StationListAdapter");
    private DecimalFormat mDecimalFormat = new DecimalFormat("#.#");
    /**
     * Pixel size of the compass image, used as the pivot for its rotation in getView.
     */
    private int mCompassSize;

    public StationListAdapter(Context context) {
        super(context, R.layout.station_list_item);
        mCompassSize = mContext.getResources().getDimensionPixelSize(R.dimen.compass_size);
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        public TextView name;
        public TextView address;
        public TextView distance;
        public ImageView compass;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // holder built once; recycled rows get their holder back from the tag.
        if (itemView == null) {
            itemView = mLayoutInflater.inflate(mLayout, null);

            // cache the holder object
            holder = new ViewHolder();
            holder.name = (TextView) itemView.findViewById(R.id.txt_name);
            holder.address = (TextView) itemView.findViewById(R.id.txt_address);
            holder.distance = (TextView) itemView.findViewById(R.id.txt_distance);
            holder.compass = (ImageView) itemView.findViewById(R.id.img_compass);

            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        StationModel item = getItem(position);

        if (item != null) {
            holder.name.setText(item.getName());
            holder.address.setText(item.getLocation());

            // Example: distance text 1.2 and bearing text NE show as "1.2 km NE".
            holder.distance.setText(item.getDistanceText() + " km " + item.getBearingText());
            holder.compass.setImageResource(R.drawable.compass);

            // The rotation goes through the image matrix, which the view applies only with the
            // MATRIX scale type.
            Matrix matrix = new Matrix();
            holder.compass.setScaleType(ImageView.ScaleType.MATRIX);   //required
            // Rotates about the image centre: with a 48 px size and a bearing of 90 the pivot is
            // (24, 24) and the image turns 90 degrees.
            matrix.postRotate(item.getBearing(), mCompassSize / 2, mCompassSize / 2);
            holder.compass.setImageMatrix(matrix);
        }


        return itemView;
    }

    @Override
    public void sort(Comparator<? super StationModel> comparator) {
        super.sort(comparator);
    }
    
	/**
	 * Recomputes distance and bearing for every station from the given position, changing the
	 * items in place; a null position leaves them as they were. It does not notify the adapter
	 * itself.
	 */
	public void updateLocation(Location myLocation){
		Log.v(TAG, "UPDATING USER LOCATION");
		//iterate through our items
		if(myLocation != null){
			for(int i = 0;i < this.getCount();i++){
				final StationModel item = getItem(i);
				if(item != null){
					final float distanceBetweenInMeters = MapUtils.getDistanceBetweenInMeters(myLocation.getLatitude(), myLocation.getLongitude(), item.getLatitude(), item.getLongitude());
					item.setDistanceMeters(distanceBetweenInMeters);
					// Meters to km with one decimal: 1234 m becomes "1.2".
					item.setDistanceText((String.format("%.1f", (distanceBetweenInMeters/1000))));
					Log.v(TAG, "SETTING BEARING AND DISTANCE");

                    final float bearing = getBearing(myLocation, item);
                    item.setBearing(bearing);
                    item.setBearingText(getBearingText(bearing));
				}
			}
		}
	}

    /**
     * Returns the bearing from the user to the station in degrees within 0..360; for example a
     * station to the north-west gives -45 from bearingTo and is returned as 315.
     */
    private float getBearing(Location myLocation, StationModel item) {
        //Using android.location.Location for computing bearing.
        Location sLoc = new Location(""); //MAKE SURE PROVIDER IS EMPTY

        //DESTINATION (STATION) LAT & LNG
        sLoc.setLatitude(item.getLatitude());
        sLoc.setLongitude(item.getLongitude());

        //BEARING FROM USER LOCATION TO STATION
        final float bearingDegree = myLocation.bearingTo(sLoc);   //IN DEGREES

        //RETURNS VALUE IN RANGE -180 & +180. IF -VE VALUE THEN ADD 360,
        //TO GET 0 TO 360 DEGREE VALUE.
        return bearingDegree < 0 ? bearingDegree + 360 : bearingDegree;
    }

    /**
     * Maps a 0..360 bearing to one of eight compass points, each 45 degrees wide and centred on
     * its direction, with N wrapping across 0 from 337.5 to 22.5. Boundary values go to the
     * cardinal points, so 22.5 is N and 67.5 is E; 315 gives NW. A value outside 0..360 returns
     * the empty string.
     */
    private String getBearingText(float bearing) {
        String bearingText = "";

        if (360 >= bearing && bearing >= 337.5 || 0 <= bearing && bearing <= 22.5) bearingText = "N";
        else if (bearing > 22.5 && bearing < 67.5) bearingText = "NE";
        else if (bearing >= 67.5 && bearing <= 112.5) bearingText = "E";
        else if (bearing > 112.5 && bearing < 157.5) bearingText = "SE";
        else if (bearing >= 157.5 && bearing <= 202.5) bearingText = "S";
        else if (bearing > 202.5 && bearing < 247.5) bearingText = "SW";
        else if (bearing >= 247.5 && bearing <= 292.5) bearingText = "W";
        else if (bearing > 292.5 && bearing < 337.5) bearingText = "NW";

        return bearingText;
    }

    /**
     * Codes passed to sort(byte) and compared against in StationComparator.
     */
    public static interface SortType {
        byte DISTANCE = 1;
        byte ALPHABETICAL = 2;
    }

    public void sort(byte sortType) {
        this.sort(new StationComparator(sortType));
    }
    
    @Override
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    }

    private class StationComparator implements Comparator<StationModel> {
        private byte mOrderByType;

        public StationComparator(byte orderByType) {
            mOrderByType = orderByType;
        }

        @Override
        public int compare(StationModel object1, StationModel object2) {
            // An unknown sort type treats every pair as equal, and since the list sort is stable
            // the order stays as it was.
            int res = 0;
            if (mOrderByType == SortType.ALPHABETICAL) {
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                res = object1.getName().compareTo(object2.getName());
            } else if (mOrderByType == SortType.DISTANCE) {
                // Uses the distances stored by updateLocation, so that call must come first for a
                // meaningful distance order.
                res = (Float.compare(object1.getDistanceMeters(), object2.getDistanceMeters()));
            }
            return res;
        }
    }
}
