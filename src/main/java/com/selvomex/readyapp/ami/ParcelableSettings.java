/*
 * Carries ten display settings between Android components as a Parcel. writeToParcel writes the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package com.selvomex.readyapp.ami;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableSettings implements Parcelable
{
	public String label;
	public int priority;
	public boolean active;
	public String description;
	public int index;
	public double minValue;
	public double maxValue;
	public String unit;
	public String note;
	public boolean visible;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{

		// The read order in the Parcel constructor must match this write order exactly, so adding
		// or moving a field means changing both places.
		dest.writeString( label );
		dest.writeInt( priority );
		// Booleans travel as a single byte, 1 for true and 0 for false.
		dest.writeByte( ( byte )( active ? 1 : 0 ) );
		dest.writeString( description );
		dest.writeInt( index );
		dest.writeDouble( minValue );
		dest.writeDouble( maxValue );
		dest.writeString( unit );
		dest.writeString( note );
		dest.writeByte(( byte )( visible ? 1 : 0 ) );

	}

	/**
	 * Android calls this creator to rebuild single instances and arrays when unparcelling.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public ParcelableSettings createFromParcel( Parcel in )
		{
			return new ParcelableSettings( in );
		}

		public ParcelableSettings[] newArray( int size )
		{
			return new ParcelableSettings[ size ];
		}
	};

	public ParcelableSettings()
	{

	}

	public ParcelableSettings( Parcel parcel )
	{
		label = parcel.readString();
		priority = parcel.readInt();
		// Decodes the 0 or 1 byte written for active.
		active = parcel.readByte() == 1;
		description = parcel.readString();
		index = parcel.readInt();
		minValue = parcel.readDouble();
		maxValue = parcel.readDouble();
		unit = parcel.readString();
		note = parcel.readString();
		visible = parcel.readByte() != 0;

	}
}
