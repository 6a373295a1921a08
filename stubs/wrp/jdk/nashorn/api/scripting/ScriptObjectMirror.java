// Stand-in for the contract engine's script value: it holds the value as JSON.
package wrp.jdk.nashorn.api.scripting;

import com.google.gson.JsonElement;

public class ScriptObjectMirror {
    final JsonElement value;

    public ScriptObjectMirror(JsonElement value) {
        this.value = value;
    }

    public JsonElement toJson() {
        return value;
    }
}
