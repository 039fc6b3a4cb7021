/*
 * Holds a taxi stand with its server id, position, radius and three counters. It is filled either
 * from a database cursor or through the full constructor, and is passed between components as a
 * Parcelable. The cursor path and the parcel path carry different fields: the cursor supplies the
 * name, id, coordinates and radius, while the parcel carries only the name and the counters.
 */
package sk.quadevia.taxiapp.domain;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Stand implements Parcelable {

		private String name;
		private int total, today, cars;
		private long serverId;
		private double lng, lat, radius;

		public Stand(){}
		
		/**
		 * The arguments take lat before lng, which is the reverse of the field declaration order.
		 */
		public Stand(String name, int total, int today, int cars, long serverId, double lat, double lng, double radius){
			this.name = name;
			this.total = total;
			this.today = today;
			this.cars = cars;
			this.serverId = serverId;
			this.lng = lng;
			this.lat = lat;
			this.radius = radius;
		}


		/** Presun obsahu kurzora "cursor" do atributov */
		public void fillAttributes(Cursor cursor) {
			// The counters total, today and cars are not read here and keep their previous values.
			name = cursor.getString(cursor.getColumnIndex("name"));
			serverId = cursor.getLong(cursor.getColumnIndex("serverid"));
			lng = cursor.getDouble(cursor.getColumnIndex("lng"));
			lat = cursor.getDouble(cursor.getColumnIndex("lat"));
			radius = cursor.getDouble(cursor.getColumnIndex("radius"));
		}

		@Override
		public String toString() {
			return serverId + ", " + name + ", lng: " + lng + ", lat: " + lat + ", radius: " + radius;

		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			Log.v("Stand", "Stanoviste: " + name + "," + total + "," + today + "," + cars);
			// The write order must match the reads in the private Parcel constructor. Server id,
			// coordinates and radius are not written, so a Stand rebuilt from a parcel has them at
			// zero.
			dest.writeString(name);	
			dest.writeInt(total);
			dest.writeInt(today);
			dest.writeInt(cars);
		}
		
		public static final Parcelable.Creator<Stand> CREATOR = new Creator<Stand>() {
			@Override
			public Stand[] newArray(int size) {
				return new Stand[size];
			}
			
			@Override
			public Stand createFromParcel(Parcel source) {
				return new Stand(source);
			}
		};

		/**
		 * Reads the fields in the same order that writeToParcel wrote them.
		 */
		private Stand(Parcel source) {
			name = source.readString();
			total = source.readInt();
			today = source.readInt();
			cars = source.readInt();
		}

		public String getName() {
			return name;
		}
		public int getTotal() {
			return total;
		}
		public int getToday() {
			return today;
		}
		public int getCars() {
			return cars;
		}
		public long getServerId() {
			return serverId;
		}
		public double getLng() {
			return lng;
		}
		public double getLat() {
			return lat;
		}
		public double getRadius() {
			return radius;
		}
		

	}
