/*
 * Reports push-notification events to the server without an auth token: start acknowledges a
 * received message, and saveRegisterId stores the device's push token. Both put plain params into
 * a GET request, tag it with push center "gcm" and a user id from getUserId, and then call the
 * base start with an explicit URL. getUserId prefers the saved AuthInfo id and falls back to the
 * id that GCMAvailable recorded while registering.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.AbstractApplication;
import com.cytebex.datalayer.User;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;
import com.cytebex.gcm.GCMAvailable;

public class IQNotifyReceiveMessage extends IQWebService {
    public static final String ANDROID_NOTIFICATION_CENTER = "gcm";

    public IQNotifyReceiveMessage(Context cnt) {
        super(cnt);
    }

    @Override
    protected boolean isNeedAuthToken() {
        return false;
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return null;
    }

    /**
     * Returns the id as a string, so AuthInfo.id 42 gives "42". With no saved AuthInfo it reads
     * the id stored by GCMAvailable. The assert rejects -1 only when assertions are enabled.
     */
    public String getUserId() {
        String user_id;
        AuthInfo authInfo = User.get(context);
        if (authInfo == null) {
            GCMAvailable gcmAvailable = new GCMAvailable(context);
            Integer registeringOnUserId = gcmAvailable.getRegisteringOnUserId(context);
            assert (registeringOnUserId != -1);
            user_id = String.valueOf(registeringOnUserId);
        } else {
            user_id = String.valueOf(authInfo.id);
        }
        return user_id;
    }

    public void start(String message_id, IQWebServiceProtocol protocol) {
        setCleanRequest(true);
        setProtocol(protocol);
        addParam("push_center", ANDROID_NOTIFICATION_CENTER);
        addParam("user_id", getUserId());
        addParam("message_id", message_id);

        // The message acknowledgement always goes to the fixed index controller.
        start(urlWebService + "index/receive-Push-Message", "GET", 0, null);
    }

    public void saveRegisterId(String register_id, IQWebServiceProtocol protocol) {
        setCleanRequest(true);
        setProtocol(protocol);
        addParam("push_center", ANDROID_NOTIFICATION_CENTER);
        addParam("user_id", getUserId());
        addParam("token", register_id);

        // The save-Token path takes its controller segment from
        // AbstractApplication.getApiControllerName() instead of a fixed name.
        start(urlWebService + AbstractApplication.getApiControllerName() + "/save-Token", "GET", 0, null);
    }
}
