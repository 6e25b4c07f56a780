/*
 * Declares one call yielding a JSON authentication token for a context.
 */
package com.cytebex.datalayer.service;

import android.content.Context;

import org.json.JSONObject;

public interface IAuthTokenGetter {

    JSONObject getAuthToken(Context context);

}
