/*
 * Asks the server whether the app version is current, without an auth token. start sends device
 * "android", the type and the current version as plain params in a GET to index/check-version, and
 * the reply is parsed as VersionInfo.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.VersionInfo;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQCheckVersion extends IQWebService {
	public IQCheckVersion(Context cnt) {
		super(cnt);
	}
	
	@Override
	protected boolean isNeedAuthToken() {
		return false;
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		return VersionInfo.class;
	}
	
	public void start(String type, String currentVersion, IQWebServiceProtocol protocol) {
		setProtocol(protocol);
		setCleanRequest(true);
		addParam("device", "android");
		addParam("type", type);
		addParam("version", currentVersion);
		// Calls the base start with an explicit path and the GET method instead of push, so this
		// path must match the server route.
		start(urlWebService + "index/check-version", "GET", 0, null);
	}
}
