/*
 * Deprecated status switch: setBusyStatus and setFreeStatus both delegate to _setStatus with a
 * fixed string, which adds it as the status param and pushes change-status.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

@Deprecated
public class IQChangeStatusCmd extends IQWebService
{
	public IQChangeStatusCmd(Context context)
	{
		super(context);
	}
	
	public void    setBusyStatus(IQWebServiceProtocol protocol)
	{
		_setStatus("busy", protocol);
	}
	
	public void    setFreeStatus(IQWebServiceProtocol protocol)
	{
		_setStatus("free", protocol);
	}
	
	/**
	 * Public, so any other status string can be sent through it as well; no value is checked here.
	 */
	public void    _setStatus(String status, IQWebServiceProtocol protocol)
	{
		addDataParam("status", status);
		setProtocol(protocol);
		push("change-status");
	}

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return null;
    }
}
