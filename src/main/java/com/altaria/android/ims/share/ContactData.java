/*
 * Carries a contact's display name, phone number and URI between Android processes as a
 * Parcelable, and compares instances by the values of those three strings.
 */
package com.altaria.android.ims.share;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactData implements android.os.Parcelable {
	private String displayName;
	private String telno;
	private String uri;

	public boolean equals( Object other ) {
		if ( null==other ) return false;
		if (!(other instanceof ContactData)) return false;

		ContactData rhs = (ContactData) other;
		// Compares the three fields joined with ':'; a null field becomes the text "null", so two
		// instances with nulls in the same fields are equal.
		return (displayName+":"+telno+":"+uri)
			.equals( rhs.displayName+":"+rhs.telno+":"+rhs.uri );
	}

	public int hashCode() {
		// Hashes the same joined string that equals compares, so equal instances always get equal
		// hashes.
		return (displayName+":"+telno+":"+uri).hashCode();
	}

	public String toString() {
		return new StringBuffer()
			.append("display=["+displayName+"], ")
			.append("telno=["+telno+"], ")
			.append("uri=["+uri+"]")
			.toString();
	}

	// implementation of Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		// The write order here must match the read order in createFromParcel, or the fields come
		// back swapped.
		out.writeString(displayName);
		out.writeString(telno);
		out.writeString(uri);
	}

	public static final Parcelable.Creator<ContactData> CREATOR
		= new Parcelable.Creator<ContactData>()
	{
		public ContactData createFromParcel(Parcel in) {
			ContactData obj = new ContactData();
			obj.displayName = in.readString();
			obj.telno = in.readString();
			obj.uri = in.readString();
			return obj;
		}

		public ContactData[] newArray( int size ) {
			return new ContactData[size];
		}
	};
}
