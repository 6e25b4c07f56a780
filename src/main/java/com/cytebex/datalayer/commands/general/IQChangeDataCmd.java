/*
 * Sends profile changes for either a client or a driver under the same "change-data" action, with
 * the reply parsed as AuthInfo. Each method fills the data params from the request object's JSON,
 * sets the protocol, then pushes.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.request.DataClient;
import com.cytebex.datalayer.request.DataDriver;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQChangeDataCmd extends IQWebService { 
	public IQChangeDataCmd(Context cnt) {
		super(cnt);
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		return AuthInfo.class;
	}
	
	public void changeDataClientAction(DataClient data, IQWebServiceProtocol protocol) {
		setDataParams(data.getJSON());
		setProtocol(protocol);
		push("change-data");
	}

	public void changeDataDriverAction(DataDriver data, String url_car_photo, IQWebServiceProtocol protocol) {
		// The car photo is added only when a non-empty value is given; both null and "" skip it.
		if (url_car_photo != null && url_car_photo.length() > 0) {
			addCarPhoto(url_car_photo);
		}
		setDataParams(data.getJSON());
		setProtocol(protocol);
		push("change-data");
	}
}
