package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Структура ответа сервера на запрос актуальной версии.
 */
public class VersionInfo extends EntityObject {

	public String status;

	public float version;

	/**
	 * Задает ссылку на скачивание в gp.
	 */
	public String link;

	/**
	 * Задает ссылку на скачивание приложения (если сервер пришлет то, он перекидывает на сайт).
	 */
	public String browser_link;

	/**
	 * Содержит описания версии приложения.
	 */
	public String change_log;

	/**
	 * Определяет, что обновление обязательно (иначе false).
	 */
	public boolean require;

	public VersionInfo() {
	}

	public VersionInfo(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(status);
		dest.writeFloat(version);
		dest.writeString(link);
		dest.writeString(browser_link);
		dest.writeString(change_log);
		// require is stored as one byte, and any positive byte reads back as true.
		dest.writeByte((byte)(require?1:0));
	}

	@Override
	protected void readFromParcel(Parcel in) {
		status = in.readString();
		version = in.readFloat();
		link = in.readString();
		browser_link = in.readString();
		change_log = in.readString();
		require = in.readByte()>0;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator<VersionInfo>() {
		public VersionInfo createFromParcel(Parcel source) {
			return new VersionInfo(source);
		}

		public VersionInfo[] newArray(final int size) {
			return new VersionInfo[size];
		}
	};

	/**
	 * Оповещает о требовании обновления версии приложения.
	 */
	public boolean isNeedUpdateApplication() {
		// Only the exact status "OLD_VERSION" gives true. A null or any other status gives false,
		// since equals is called on the literal. require is not consulted here.
		return "OLD_VERSION".equals(status);
	}
}
