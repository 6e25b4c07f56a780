/*
 * Registers one promotional code by adding the code string as promotional_code under
 * register-promotional-code; getResponseClass names PromoCode whatever argument it receives.
 */
package com.cytebex.datalayer.commands.clients;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.promotional.PromoCode;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQRegisterPromoCode extends IQWebService {
    public IQRegisterPromoCode(Context context) {
        super(context);
    }

    /**
     * The code is passed on as given, with no trimming or empty check.
     */
    public void registerPromoCode(String code, IQWebServiceProtocol protocol) {
        setProtocol(protocol);
        addDataParam("promotional_code", code);
        push("register-promotional-code");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(final String jsonResponse) {
        return PromoCode.class;
    }
}
