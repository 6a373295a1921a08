// Stand-in for the contract engine's JSONTool: turns a script value into JSON.
package org.syrorio.sc.engine;

import com.google.gson.JsonElement;
import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class JSONTool {
    public static JsonElement convertMirrorToJson(ScriptObjectMirror mirror) {
        return mirror.toJson().deepCopy();
    }
}
