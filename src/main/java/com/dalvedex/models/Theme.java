package com.dalvedex.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds no fields to DalvedexObject, so its JSON reading is entirely the superclass's.
 */
public class Theme extends DalvedexObject {

    public Theme(JSONObject obj) throws JSONException{
        super(obj);
    }
}
