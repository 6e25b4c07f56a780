/*
 * Pushes the promotional-Code-List action with no data parameters, only the caller's protocol.
 * getResponseClass names RegisteredPromoCodes for the reply and ignores its argument.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.promotional.RegisteredPromoCodes;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQGetRegisteredPromoCodes extends IQWebService {
    public IQGetRegisteredPromoCodes(Context context) {
        super(context);
    }

    public void getPromoCodes(IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        push("promotional-Code-List");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return RegisteredPromoCodes.class;
    }
}
