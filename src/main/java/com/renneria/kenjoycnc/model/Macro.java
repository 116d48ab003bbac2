/*
 * Converts one macro to and from a JSONObject with the keys name, command, desc and systemCommand.
 */
package com.renneria.kenjoycnc.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named command of the Command tab. Built-in macros (systemCommand) cannot be deleted.
 */
public class Macro {
    public String name;
    public String command;
    public String desc;
    public boolean systemCommand;

    public void fromJsonObject(JSONObject obj) throws JSONException {
        name = obj.optString("name");
        // Only command is required; getString throws JSONException when it is missing, while the
        // opt calls give an empty string or false.
        command = obj.getString("command");
        desc = obj.optString("desc");
        systemCommand = obj.optBoolean("systemCommand");
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", name);
        obj.put("command", command);
        obj.put("desc", desc);
        obj.put("systemCommand", systemCommand);
        return obj;
    }
}
