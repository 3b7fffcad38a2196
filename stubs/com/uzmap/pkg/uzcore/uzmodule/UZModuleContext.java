// Stand-in for the host engine's call context: the script's JSON arguments, and the way back.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {

    public UZModuleContext(String arguments) throws JSONException {
        super(arguments);
    }

    /** Hands a result to the script; here it is printed. */
    public void success(JSONObject result, boolean delete) {
        System.out.println(result);
    }
}
