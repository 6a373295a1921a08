// Stand-in for the DOIP SDK's in-memory configuration store: it holds the config's JSON text.
package org.syrorio.doip.audit.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.syrorio.doip.audit.EndpointConfig;

public class TempConfigStorage {
    private final String json;

    public TempConfigStorage(String json) {
        this.json = json;
    }

    public JsonObject load() {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public EndpointConfig loadAsEndpointConfig() {
        return new Gson().fromJson(json, EndpointConfig.class);
    }
}
