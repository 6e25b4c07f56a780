/*
 * Pushes commit-order-data with no data params of its own: start only sets the callback protocol
 * first, and no response class is named.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQCommitOrderDataCmd extends IQWebService
{
    public IQCommitOrderDataCmd(Context context )
    {
        super(context);
    }

    public void start(IQWebServiceProtocol protocol)
    {
        setProtocol(protocol);
        push("commit-order-data");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return null;
    }
}
