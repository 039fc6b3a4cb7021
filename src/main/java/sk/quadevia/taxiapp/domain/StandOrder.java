/*
 * Parcelable and Serializable value for a car's place at a stand: its order, its car id and an
 * optional car name set after construction.
 */
package sk.quadevia.taxiapp.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Poradie vozidla na stanovisku (poradie od 1, id vozidla a jeho nazov)
 */
public class StandOrder implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private int order;
	private int carId;
	/**
	 * The public constructor does not set this, so it stays null until setCarName; writeString and
	 * readString carry that null through the parcel.
	 */
	private String carName;

	public StandOrder(int order, int carId) {
		this.order = order;
		this.carId = carId;
	}

	/**
	 * Cita atributy v rovnakom poradi ako ich zapisuje writeToParcel
	 */
	private StandOrder(Parcel source) {
		// The reads must follow writeToParcel field for field; changing one side without the other
		// shifts every value.
		order = source.readInt();
		carId = source.readInt();
		carName = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(order);
		dest.writeInt(carId);
		dest.writeString(carName);
	}

	public static final Parcelable.Creator<StandOrder> CREATOR = new Creator<StandOrder>() {
		@Override
		public StandOrder[] newArray(int size) {
			return new StandOrder[size];
		}

		@Override
		public StandOrder createFromParcel(Parcel source) {
			return new StandOrder(source);
		}
	};

	public int getOrder() {
		return order;
	}

	public int getCarId() {
		return carId;
	}

	public String getCarName() {
		return carName;
	}

	public void setCarName(String carName) {
		this.carName = carName;
	}
}
