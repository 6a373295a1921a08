// Stand-in for the DOIP SDK's router (IRP) client, with an in-process router in place of the
// router server: each client registers its endpoint's doId with the handle value "name".
package org.syrorio.doip.audit.client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.syrorio.doip.audit.EndpointConfig;

public class AuditIrpClient {
    private static final Map<String, HandleRecord> ROUTER = new ConcurrentHashMap<>();
    private final EndpointConfig config;

    public static class HandleRecord {
        public final Map<String, String> handleValues = new HashMap<>();
    }

    public AuditIrpClient(EndpointConfig config) {
        this.config = config;
        HandleRecord record = new HandleRecord();
        record.handleValues.put("name", config.repoName);
        ROUTER.put(config.getDoId(), record);
    }

    public EndpointConfig getEndpointInfo() {
        return config;
    }

    public HandleRecord resolve(String doId) {
        HandleRecord record = ROUTER.get(doId);
        if (record == null)
            throw new IllegalArgumentException("unknown doId: " + doId);
        return record;
    }
}
