/*
 * Changes the type of an instrument: start adds instrument_id and the id of the chosen BmCardType,
 * then pushes change-Instrument-Type.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.BmCardType;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQChangeCardTypeCmd extends IQWebService {
    public IQChangeCardTypeCmd(Context context) {
        super(context);
    }

    /**
     * bmCardType must not be null, because its id field is read directly and a null throws
     * NullPointerException before push is reached.
     */
    public void start(long instrument_id, BmCardType bmCardType, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("instrument_id", instrument_id);
        addDataParam("type", bmCardType.id);
        push("change-Instrument-Type");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return null;
    }
}
