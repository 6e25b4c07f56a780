/*
 * Holds flags and numeric limits for the arrive-button, done-button, distance-counting and
 * price-tolerance checks, and moves them across Android Parcels. writeToParcel and readFromParcel
 * share one fixed binary layout: booleans as single bytes, then floats, ints and longs, in a
 * sequence both methods must follow. The Parcel constructor hands the stream to the base class,
 * and CREATOR builds instances through that constructor. isAutoStartTaxometerService combines four
 * of the flags into one decision.
 */
package com.cytebex.datalayer.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class TaxometerConfig extends EntityObject {

	/**
	 * These wrapper-typed fields start as null, and writeToParcel unboxes every one of them, so
	 * each must be set before the object is written.
	 */
	public Boolean enableNotifyArriveButton;
	public Boolean enableDriverCarSupplyLogging;
	public Boolean enableAutoPressingNotifyArriveButtonAlgo;
	public Boolean enableMovingToClientCountingDistanceAlgo;
	public Float maxDistanceWithoutSupplyForIgnoringArriveMeters;
	public Boolean enableSilentModeForFixOrder;
	public Float regionEnteringDistanceMeters;
	public Float regionLeaveDistanceMeters;
	public Float maxAboveThanTotalPrice;
	public Float maxLessThanTotalPrice;
	public Float maxAboveThanTotalPriceForMovingToClient;
	public Float maxLessThanTotalPriceForMovingToClient;
	public Boolean isDidNotReachIncludeInsideSensitivityAlgo;
	public Boolean isOverrideCalculationFixOrderTariffAlgo;

	public Boolean enableSafePressNotifyArriveButtonAlgo;
	public Integer lifeTimeLastPointForAllowPressNotifyArriveButtonSec;
	public Long maxDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters;
	public Long maxLinearDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters;

	public Boolean enableSafePressDoneButtonAlgo;
	public Integer minDistanceForAllowPressDoneButtonMeters;
	public Integer minTimeForAllowPressDoneButtonIfDistanceNotOverSec;
	public Integer minTimeForAllowPressDoneButtonIfDistanceNotOverForMovingToClientSec;
	public Integer lifeTimeLastPointForAllowPressDoneButtonSec;

	public TaxometerConfig() {
	}

	public TaxometerConfig(Parcel in) {
		super(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is not the declaration order: supply logging comes after the ignore
		// distance here. readFromParcel repeats this exact sequence. A field added or moved in one
		// method must be added or moved at the same position in the other, or every later value is
		// read from the wrong bytes.
		dest.writeByte((byte) (enableNotifyArriveButton ? 1 : 0));
		dest.writeByte((byte) (enableAutoPressingNotifyArriveButtonAlgo ? 1 : 0));
		dest.writeByte((byte) (enableMovingToClientCountingDistanceAlgo ? 1 : 0));
		dest.writeFloat(maxDistanceWithoutSupplyForIgnoringArriveMeters);
		dest.writeByte((byte)(enableDriverCarSupplyLogging?1:0));
		dest.writeByte((byte)(enableSilentModeForFixOrder?1:0));
		dest.writeFloat(regionEnteringDistanceMeters);
		dest.writeFloat(regionLeaveDistanceMeters);
		dest.writeFloat(maxAboveThanTotalPrice);
		dest.writeFloat(maxLessThanTotalPrice);
		dest.writeFloat(maxAboveThanTotalPriceForMovingToClient);
		dest.writeFloat(maxLessThanTotalPriceForMovingToClient);

		// The override flag is written before the did-not-reach flag, the reverse of their
		// declaration order, and the reader follows the written order.
		dest.writeByte((byte)(isOverrideCalculationFixOrderTariffAlgo?1:0));
		dest.writeByte((byte)(isDidNotReachIncludeInsideSensitivityAlgo?1:0));
		dest.writeByte((byte)(enableSafePressNotifyArriveButtonAlgo?1:0));
		// The seconds and meter limits are written as int and long to match their Integer and Long
		// types, so readInt and readLong must be called at the same points.
		dest.writeInt(lifeTimeLastPointForAllowPressNotifyArriveButtonSec);
		dest.writeLong(maxDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters);
		dest.writeLong(maxLinearDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters);
		dest.writeByte((byte)(enableSafePressDoneButtonAlgo?1:0));
		dest.writeInt(minDistanceForAllowPressDoneButtonMeters);
		dest.writeInt(minTimeForAllowPressDoneButtonIfDistanceNotOverSec);
		dest.writeInt(minTimeForAllowPressDoneButtonIfDistanceNotOverForMovingToClientSec);
		dest.writeInt(lifeTimeLastPointForAllowPressDoneButtonSec);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Any byte above zero maps back to true, so the 1 or 0 written by writeToParcel returns as
		// true or false.
		enableNotifyArriveButton = in.readByte() > 0;
		enableAutoPressingNotifyArriveButtonAlgo = in.readByte() > 0;
		enableMovingToClientCountingDistanceAlgo = in.readByte() > 0;
		maxDistanceWithoutSupplyForIgnoringArriveMeters = in.readFloat();
		enableDriverCarSupplyLogging = in.readByte()>0;
		enableSilentModeForFixOrder = in.readByte()>0;
		regionEnteringDistanceMeters = in.readFloat();
		regionLeaveDistanceMeters = in.readFloat();
		maxAboveThanTotalPrice = in.readFloat();
		maxLessThanTotalPrice = in.readFloat();
		maxAboveThanTotalPriceForMovingToClient = in.readFloat();
		maxLessThanTotalPriceForMovingToClient = in.readFloat();
		isOverrideCalculationFixOrderTariffAlgo = in.readByte() > 0;
		isDidNotReachIncludeInsideSensitivityAlgo = in.readByte() > 0;
		enableSafePressNotifyArriveButtonAlgo = in.readByte() > 0;
		lifeTimeLastPointForAllowPressNotifyArriveButtonSec = in.readInt();
		maxDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters = in.readLong();
		maxLinearDistanceFromLastPointToWhereFromForAllowPressNotifyArriveButtonMeters = in.readLong();
		enableSafePressDoneButtonAlgo = in.readByte()>0;
		minDistanceForAllowPressDoneButtonMeters = in.readInt();
		minTimeForAllowPressDoneButtonIfDistanceNotOverSec = in.readInt();
		minTimeForAllowPressDoneButtonIfDistanceNotOverForMovingToClientSec =in.readInt();
		lifeTimeLastPointForAllowPressDoneButtonSec = in.readInt();
	}

	/**
	 * Parcel machinery looks up this static field to rebuild instances, and createFromParcel
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<TaxometerConfig> CREATOR = new Parcelable.Creator<TaxometerConfig>() {
		@Override
		public TaxometerConfig createFromParcel(Parcel source) {
			return new TaxometerConfig(source);
		}

		@Override
		public TaxometerConfig[] newArray(int size) {
			return new TaxometerConfig[size];
		}
	};

	/**
	 * Returns true when the arrive button is disabled, or when any one of automatic arrive
	 * pressing, supply logging or moving-to-client distance counting is enabled. Example: button
	 * enabled and the other three flags false gives false. Button disabled gives true whatever the
	 * others are.
	 */
	public boolean isAutoStartTaxometerService() {
		return !enableNotifyArriveButton
				||enableAutoPressingNotifyArriveButtonAlgo
				||enableDriverCarSupplyLogging
				|| enableMovingToClientCountingDistanceAlgo;
	}
}
