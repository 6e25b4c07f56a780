/*
 * Drives phone registration through four pushed actions, none of which needs an auth token.
 * register-phone sends the number, check-sms sends an sms id, verify-phone sends the phone and
 * code, and register submits the full client data. The action constants are shared with
 * getResponseClass, so the names sent and the names matched stay the same.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.google.gson.Gson;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.SmsInfo;
import com.cytebex.datalayer.request.RegisterClient;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQRegisterPhoneCmd extends IQWebService {
	public static final String REGISTER_PHONE_ACTION = "register-phone";
	public static final String CHECK_SMS_ACTION = "check-sms";
	public static final String VERIFY_PHONE_ACTION = "verify-phone";
	public static final String COMPLETE_REGISTER_ACTION = "register";

	public IQRegisterPhoneCmd(Context cnt) {
		super(cnt);
	}

	@Override
	protected boolean isNeedAuthToken() {
		return false;
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		Gson gson = new Gson();

		// The match ignores case. register-phone and check-sms map to SmsInfo and register maps to
		// AuthInfo, while verify-phone and any other action give null.
		if (action.equalsIgnoreCase(REGISTER_PHONE_ACTION)
				|| action.equalsIgnoreCase(CHECK_SMS_ACTION)) {
			return SmsInfo.class;
		} else if (action.equalsIgnoreCase(COMPLETE_REGISTER_ACTION)) {
			return AuthInfo.class;
		}
		return null;
	}

	public void registerPhone(String phoneNumber, IQWebServiceProtocol protocol) {
		addDataParam("phone", phoneNumber);
		setProtocol(protocol);
		push(REGISTER_PHONE_ACTION);
	}

	public void checkSmsVerify(String smsId, IQWebServiceProtocol protocol) {
		addDataParam("sms_id", smsId);
		setProtocol(protocol);
		push(CHECK_SMS_ACTION);
	}

	public void verifyPhone(String phone, String codeVerify, IQWebServiceProtocol protocol) {
		addDataParam("phone", phone);
		addDataParam("code", codeVerify);
		setProtocol(protocol);
		push(VERIFY_PHONE_ACTION);
	}

	public void completeRegisterClient(RegisterClient data, IQWebServiceProtocol protocol) {
		// Unlike the single-key calls, addDataManyParams takes the whole JSON produced by
		// RegisterClient.
		addDataManyParams(data.getJSON());
		setProtocol(protocol);
		push(COMPLETE_REGISTER_ACTION);
	}
}
