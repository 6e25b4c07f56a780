/*
 * Profile of a user: identity, car, rating counters, locality, group and two taxometer configs,
 * layered on the GPSInfo fields it extends. writeToParcel and readFromParcel each call the
 * superclass first, so GPSInfo's data sits at the front of the Parcel and this class's fields
 * follow in one shared order. getTaxometerTariff picks one of the two nested configs for a given
 * order.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo extends GPSInfo {

	public int id;
	public String phone;
	public String type; // группы пользователей
	public String first_name; // Имя
	public String last_name; // Фамилия
	public String middle_name;
	public String car_mark; // Марка авто
	public String car_number; // Гос. номер
	public String car_photo; // Фото авто
	public String car_photo_mini; // Фото мини
	public int register_date;
	public float rating;
	public int sum_marks; // Текущая сумма оценок
	public int count_voting; // Текущее количество оценок
	public int accepted; // Принято
	public int canceled; // Отменено
	public String locality;
	public String locality_admin;
	public String locality_latitude;
	public String locality_longitude;
	public float parse_radius; // Радиус разбора заказов
	public float percentage;
	public short tax;
	public DriverGroup group_info;
	public int fleet_id;
	public byte m_speed_check;

	public byte vip; // 1 - VIP водитель

	/**
	 * Either config may be null after reading if null was written, because writeParcelable and
	 * readParcelable pass null through.
	 */
	public TaxometerConfig taxometerConfigForInByCityOrders;
	public TaxometerConfig taxometerConfigForFixOrders;

	public UserInfo() {
	}

	public UserInfo(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Calling the superclass first must be mirrored by super.readFromParcel at the start of
		// the read. Otherwise the GPSInfo values and these fields would be read from the wrong
		// positions.
		super.writeToParcel(dest, flags);

		dest.writeInt(id);
		dest.writeString(phone);
		dest.writeString(type);
		dest.writeString(first_name);
		dest.writeString(last_name);
		dest.writeString(middle_name);
		dest.writeString(car_mark);
		dest.writeString(car_number);
		dest.writeString(car_photo);
		dest.writeString(car_photo_mini);
		dest.writeInt(register_date);
		dest.writeFloat(rating);
		dest.writeInt(sum_marks);
		dest.writeInt(count_voting);
		dest.writeInt(accepted);
		dest.writeInt(canceled);
		dest.writeString(locality);
		dest.writeString(locality_admin);
		dest.writeString(locality_latitude);
		dest.writeString(locality_longitude);
		dest.writeFloat(parse_radius);
		dest.writeFloat(percentage);
		// tax is widened to int here and cast back to short on read, which keeps every short value
		// exact.
		dest.writeInt(tax);
		// Nested objects are written with flags 0 and restored through readParcelable with their
		// own class loader.
		dest.writeParcelable(group_info, 0);
		dest.writeInt(fleet_id);
		dest.writeByte(m_speed_check);

		dest.writeByte(vip);

		dest.writeParcelable(taxometerConfigForInByCityOrders, 0);
		dest.writeParcelable(taxometerConfigForFixOrders, 0);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);

		id = in.readInt();
		phone = in.readString();
		type = in.readString();
		first_name = in.readString();
		last_name = in.readString();
		middle_name = in.readString();
		car_mark = in.readString();
		car_number = in.readString();
		car_photo = in.readString();
		car_photo_mini = in.readString();
		register_date = in.readInt();
		rating = in.readFloat();
		sum_marks = in.readInt();
		count_voting = in.readInt();
		accepted = in.readInt();
		canceled = in.readInt();
		locality = in.readString();
		locality_admin = in.readString();
		locality_latitude = in.readString();
		locality_longitude = in.readString();
		parse_radius = in.readFloat();
		percentage = in.readFloat();
		tax = (short) in.readInt();
		// DriverGroup's class loader is passed so the Parcel can find that class's CREATOR.
		group_info = in.readParcelable(DriverGroup.class.getClassLoader());
		fleet_id = in.readInt();
		m_speed_check = in.readByte();

		vip = in.readByte();

		taxometerConfigForInByCityOrders = in.readParcelable(TaxometerConfig.class.getClassLoader());
		taxometerConfigForFixOrders = in.readParcelable(TaxometerConfig.class.getClassLoader());
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<UserInfo>() {
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		public UserInfo[] newArray(final int size) {
			return new UserInfo[size];
		}
	};

	/**
	 * Возвращает тарифы, в зависимости от переданного заказа.
	 * @param orderInfo Заказ водителя, для которого нужно вернуть тариф.
	 * @return Тариф, назначенный для переданного заказа.
	 */
	public TaxometerConfig getTaxometerTariff(Order orderInfo){
		// Example: for an order whose isFixTariff2 returns true, the fix-order config is returned,
		// and otherwise the in-city config. A null orderInfo throws NullPointerException before
		// either config is chosen.
		return orderInfo.isFixTariff2() ? taxometerConfigForFixOrders : taxometerConfigForInByCityOrders;
	}
}
