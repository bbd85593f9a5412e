/*
 * Holds one row of a day's per-minute step detail (a state code, the start and end minute, steps,
 * distance and calories) and carries it across a Parcel, for example in a Bundle returned by a
 * content provider call.
 */
package cn.lanroren.pedometer.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 某日一分钟的计步明细（SpecificData 的一行），时间为当日分钟数
 */
public class MinuteRecord implements Parcelable {
	public int state;
	public int startMinute;
	public int endMinute;
	public int steps;
	public float distance;
	public float calories;

	public MinuteRecord(int state, int startMinute, int endMinute, int steps,
			float distance, float calories) {
		this.state = state;
		this.startMinute = startMinute;
		this.endMinute = endMinute;
		this.steps = steps;
		this.distance = distance;
		this.calories = calories;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in constructor order, and createFromParcel reads them back in that
		// same order. Reordering either side shifts every later value into the wrong field.
		dest.writeInt(state);
		dest.writeInt(startMinute);
		dest.writeInt(endMinute);
		dest.writeInt(steps);
		dest.writeFloat(distance);
		dest.writeFloat(calories);
	}

	public static final Parcelable.Creator<MinuteRecord> CREATOR = new Parcelable.Creator<MinuteRecord>() {
		@Override
		public MinuteRecord createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the six reads line up with the six writes
			// in writeToParcel.
			return new MinuteRecord(in.readInt(), in.readInt(), in.readInt(),
					in.readInt(), in.readFloat(), in.readFloat());
		}

		@Override
		public MinuteRecord[] newArray(int size) {
			return new MinuteRecord[size];
		}
	};
}
