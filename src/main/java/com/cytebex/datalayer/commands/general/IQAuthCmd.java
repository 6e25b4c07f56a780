/*
 * Sends a login request. auth gathers the phone, the password and the optional version and
 * coordinates as data params, sets the callback protocol, then pushes the "auth" action. The
 * request is marked as not needing an auth token, and every reply is parsed as AuthInfo.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQAuthCmd extends IQWebService {
	public IQAuthCmd(Context cnt) {
		super(cnt);
	}

	@Override
	protected boolean isNeedAuthToken() {
		return false;
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		return AuthInfo.class;
	}
	
	public void auth(String phone, String password, String appVersion,
					 IQWebServiceProtocol protocol) {
		// Delegates with null coordinates, so neither latitude nor longitude is sent.
		auth(phone, password, appVersion, null, null, protocol);
	}
	
	public void auth(String phone, String password, String appVersion,
					 Double lat, Double lng, IQWebServiceProtocol protocol) {
		addDataParam("phone", phone);
		addDataParam("password", password);
		// Null optional values are left out of the request rather than sent empty. Coordinates go
		// as their String.valueOf text, so 55.75 is sent as "55.75".
		if(appVersion != null) {
			addDataParam("appVersion", appVersion);
		}
		if(lat != null) {
			addDataParam("latitude", String.valueOf(lat));
		}
		if(lng != null) {
			addDataParam("longitude", String.valueOf(lng));
		}
		// Push comes last, after all params and the protocol are in place.
		setProtocol(protocol);
		push("auth");
	}
}
