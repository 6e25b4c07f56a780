/*
 * Extends the GPS data kept by GPSInfo with an order's live state (status, notice, distance, time,
 * tariff, finished date), a nested Invoice and a Taximeter wrapper around a Session, all moved
 * between components as one Parcel. writeToParcel writes the superclass fields first and
 * readFromParcel reads them first, and the remaining fields must keep the same order on both
 * sides.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.cytebex.datalayer.entity.taximeter.Session;

public class ListenOrder extends GPSInfo {
	public String status;
	public String notice;
	public String distance;
	public String time;
	/**
	 * Boxed so a missing tariff stays null; writeValue and readValue keep that null through the
	 * parcel.
	 */
	public Double  tariff;
	public Invoice invoice;
	public String finished_date;

	public Taximeter taximeter;

	/**
	 * Parcelable holder that lets a taximeter Session travel inside a ListenOrder; it writes
	 * nothing but the session.
	 */
	public static class Taximeter extends EntityObject{
		public Session session;

		public Taximeter(Session session){
			this.session = session;
		}

		public Taximeter(Parcel source) {
			super(source);
		}

		public static Parcelable.Creator<Taximeter> CREATOR = new Parcelable.Creator<Taximeter>() {
			@Override
			public Taximeter createFromParcel(Parcel source) {
				return new Taximeter(source);
			}

			@Override
			public Taximeter[] newArray(int size) {
				return new Taximeter[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(this.session, flags);
		}

		@Override
		protected void readFromParcel(Parcel in) {
			this.session = in.readParcelable(Session.class.getClassLoader());
		}
	}

	public ListenOrder(Parcel in) {
		super(in);
	}
	public ListenOrder() {
		super();
	}


	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ListenOrder createFromParcel(Parcel source) {
			return new ListenOrder(source);
		}

		@Override
		public ListenOrder[] newArray(int size) {
			return new ListenOrder[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.status);
		dest.writeString(this.notice);
		dest.writeString(this.distance);
		dest.writeString(this.time);
		dest.writeValue(this.tariff);
		// writeParcelable records the nested object's class so that readParcelable can find its
		// CREATOR, and a null invoice or taximeter comes back as null.
		dest.writeParcelable(this.invoice, flags);
		dest.writeString(this.finished_date);
		dest.writeParcelable(this.taximeter, flags);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		this.status = in.readString();
		this.notice = in.readString();
		this.distance = in.readString();
		this.time = in.readString();
		this.tariff = (Double) in.readValue(Double.class.getClassLoader());
		this.invoice = in.readParcelable(Invoice.class.getClassLoader());
		this.finished_date = in.readString();
		this.taximeter = in.readParcelable(Taximeter.class.getClassLoader());
	}
}
