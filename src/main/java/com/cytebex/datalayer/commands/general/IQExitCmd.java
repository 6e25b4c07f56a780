/*
 * Ends the session by pushing the "exit" action with no params, after setting the callback
 * protocol. getResponseClass returns null, so no response entity type is named.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQExitCmd extends IQWebService {
	public IQExitCmd(Context cnt) {
		super(cnt);
	}

	@Override
	protected Class<? extends EntityObject> getResponseClass(String action) {
		return null;
	}
	
	public void exitAction(IQWebServiceProtocol protocol) {
		setProtocol(protocol);
		push("exit");
	}
}
