/*
 * Mutable value holder for one day's step statistics that can be passed in Intents or Bundles as a
 * Parcelable. writeToParcel writes the thirteen fields in declaration order, and CREATOR reads
 * them back in that order straight into the constructor, whose parameters follow the same order.
 * All three sequences must stay in step: the parcel carries no field names, so reordering would
 * silently shift values between fields of the same type.
 */
package cn.lanroren.pedometer.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 某日的计步统计（SportData 的一行）
 */
public class DailyStepRecord implements Parcelable {
	public String date;
	public int steps;
	public float distance;
	public float calories;
	public float bmr;
	public int activeMinutes;
	public int idleMinutes;
	public int normalActiveMinutes;
	public int normalIdleMinutes;
	public int effectiveMinutes;
	public int normalEffectiveMinutes;
	public float activeCalories;
	public float idleCalories;

	public DailyStepRecord(String date, int steps, float distance,
			float calories, float bmr, int activeMinutes, int idleMinutes,
			int normalActiveMinutes, int normalIdleMinutes,
			int effectiveMinutes, int normalEffectiveMinutes,
			float activeCalories, float idleCalories) {
		this.date = date;
		this.steps = steps;
		this.distance = distance;
		this.calories = calories;
		this.bmr = bmr;
		this.activeMinutes = activeMinutes;
		this.idleMinutes = idleMinutes;
		this.normalActiveMinutes = normalActiveMinutes;
		this.normalIdleMinutes = normalIdleMinutes;
		this.effectiveMinutes = effectiveMinutes;
		this.normalEffectiveMinutes = normalEffectiveMinutes;
		this.activeCalories = activeCalories;
		this.idleCalories = idleCalories;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel contains no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString and readString round-trip a null date.
		dest.writeString(date);
		dest.writeInt(steps);
		dest.writeFloat(distance);
		dest.writeFloat(calories);
		dest.writeFloat(bmr);
		dest.writeInt(activeMinutes);
		dest.writeInt(idleMinutes);
		dest.writeInt(normalActiveMinutes);
		dest.writeInt(normalIdleMinutes);
		dest.writeInt(effectiveMinutes);
		dest.writeInt(normalEffectiveMinutes);
		dest.writeFloat(activeCalories);
		dest.writeFloat(idleCalories);
	}

	public static final Parcelable.Creator<DailyStepRecord> CREATOR = new Parcelable.Creator<DailyStepRecord>() {
		@Override
		public DailyStepRecord createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads happen in exactly the order
			// they were written.
			return new DailyStepRecord(in.readString(), in.readInt(),
					in.readFloat(), in.readFloat(), in.readFloat(),
					in.readInt(), in.readInt(), in.readInt(), in.readInt(),
					in.readInt(), in.readInt(), in.readFloat(), in.readFloat());
		}

		@Override
		public DailyStepRecord[] newArray(int size) {
			// Lets the framework build typed arrays when unparcelling arrays of records.
			return new DailyStepRecord[size];
		}
	};
}
