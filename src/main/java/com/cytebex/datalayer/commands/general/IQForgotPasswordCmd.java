/*
 * Runs password recovery in three pushed steps, none of which needs an auth token.
 * request-forgot-password sends the phone, verify-forgot-password sends the phone and code, and
 * change-forgot-password sends the phone, the code and the new password. Only the last step names
 * a response class, AuthInfo.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQForgotPasswordCmd extends IQWebService {
	public IQForgotPasswordCmd(Context cnt) {
		super(cnt);
	}

	@Override
	protected boolean isNeedAuthToken() {
		return false;
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		// The match ignores case. The request and verify steps, and any other action, fall through
		// to null.
		if (action.equalsIgnoreCase("change-forgot-password")) {
			return AuthInfo.class;
		}
		return null;
	}
	
	public void requestForgot(String phone, IQWebServiceProtocol protocol) {
		addDataParam("phone", phone);
		setProtocol(protocol);
		push("request-forgot-password");
	}

	public void verifyPhone(String phone, String codeVerify, IQWebServiceProtocol protocol) {
		addDataParam("phone", phone);
		addDataParam("code", codeVerify);
		setProtocol(protocol);
		push("verify-forgot-password");
	}
	
	public void changePassword(String phone, String codeVerify, String password, IQWebServiceProtocol protocol) {
		addDataParam("phone", phone);
		addDataParam("code", codeVerify);
		addDataParam("password", password);
		setProtocol(protocol);
		push("change-forgot-password");
	}
}
