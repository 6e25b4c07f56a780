/*
 * Fetches the user profile by pushing "get-profile" with no params. It keeps the base class's
 * default auth-token handling, and the reply is parsed as AuthInfo.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQGetProfileCmd extends IQWebService {
	public IQGetProfileCmd(Context cnt) {
		super(cnt);
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		return AuthInfo.class;
	}
	
	public void start(IQWebServiceProtocol protocol) {
		setProtocol(protocol);
		push("get-profile");
	}
}
