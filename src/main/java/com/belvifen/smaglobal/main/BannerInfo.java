/*
 * Holds one banner's image URL and link URL and makes them Parcelable, so they can travel in a
 * slide's Bundle. Both fields start as "", so the no-arg constructor plus setters gives empty
 * strings rather than null.
 */
package com.belvifen.smaglobal.main;

import android.os.Parcel;
import android.os.Parcelable;

public class BannerInfo implements Parcelable {
	private String imgUrl = "";
	private String linkUrl = "";

	public BannerInfo() {}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them, image URL first and link URL
	 * second. Swapping the order on either side would exchange the two values.
	 */
	protected BannerInfo( Parcel in ) {
		imgUrl = in.readString();
		linkUrl = in.readString();
	}

	public BannerInfo( String asImageUrl, String asLinkUrl ) {
		this.imgUrl = asImageUrl;
		this.linkUrl = asLinkUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}
	public void setLinkUrl( String linkUrl ) {
		this.linkUrl = linkUrl;
	}
	public String getImageUrl() {
		return imgUrl;
	}
	public void setImageUrl( String imgUrl ) {
		this.imgUrl = imgUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeString(imgUrl);
		dest.writeString(linkUrl);
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances, which it does through the
	 * Parcel constructor above.
	 */
	public static final Creator<BannerInfo> CREATOR = new Creator<BannerInfo>() {
		@Override
		public BannerInfo createFromParcel( Parcel in ) {
			return new BannerInfo(in);
		}

		@Override
		public BannerInfo[] newArray( int size ) {
			return new BannerInfo[size];
		}
	};
}
