/*
 * Callbacks through which IQWebService delivers a parsed result, or an error code and message.
 */
package com.cytebex.datalayer.service;

import com.cytebex.datalayer.entity.EntityObject;

public interface IQWebServiceProtocol {

    void successResult(IQWebService request, EntityObject response_object);

    void errorResult(IQWebService request, int code, String error);

}
