package com.solberix.tracker.container;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONArray;

import java.util.ArrayList;

/** A pill the user takes; notes list the ids of the pills of the day. Hidden pills are not shown. */
public class Pill implements Parcelable
{
	private int id;
	public String name;
	private int hidden;
	private String imageName;

	public Pill(int id, String name, int hidden, String imageName)
	{
		this.id = id;
		this.name = name;
		this.hidden = hidden;
		this.imageName = imageName;
	}

	/** The pill with exactly this name, or null. */
	public static Pill getPillWithName(String name)
	{
		ArrayList<Pill> pills = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPills("name = ?", new String[]{name});

		return (pills.isEmpty() ? null : pills.get(0));
	}

	/** Every pill: {id, name, hidden, image_name}. */
	public static JSONArray getAllPillsJSONArrayOrderByIDAsc()
	{
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getRowsInJSONArray("pills", "id ASC");
	}

	public int getId()
	{
		return id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** 0 shown, 1 hidden. */
	public int getHidden()
	{
		return hidden;
	}

	public void setHidden(int hidden)
	{
		this.hidden = hidden;
	}

	public String getImageName()
	{
		return imageName;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeInt(hidden);
		parcel.writeString(imageName);
	}

	public static final Parcelable.Creator<Pill> CREATOR = new Parcelable.Creator<Pill>()
	{
		@Override
		public Pill createFromParcel(Parcel parcel)
		{
			return new Pill(parcel.readInt(), parcel.readString(), parcel.readInt(), parcel.readString());
		}

		@Override
		public Pill[] newArray(int size)
		{
			return new Pill[size];
		}
	};
}
