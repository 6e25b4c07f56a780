/*
 * The base for request payloads, which can turn themselves into an org.json JSONObject through
 * Gson.
 */
package com.cytebex.datalayer.request;

import android.os.Parcel;

import com.google.gson.Gson;
import com.cytebex.datalayer.entity.EntityObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestObject extends EntityObject {

	public RequestObject(){
		super();
	}
	
	public RequestObject(Parcel parcel) {
		super(parcel);
	}
	
	public JSONObject getJSON(){
		// Gson writes each non-transient field of the runtime class under its field name and
		// leaves out null fields by default. A parse failure returns an empty object instead of
		// throwing.
		Gson gson = new Gson();
		String tempString = gson.toJson(this);
		JSONObject tempJson;
		try {
			tempJson = new JSONObject(tempString);
		} catch (JSONException e) {
			tempJson = new JSONObject();
		}
		return tempJson;
	}
}
