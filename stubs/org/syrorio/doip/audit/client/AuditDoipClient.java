// Stand-in for the DOIP SDK's client and, in serve(), for a listening DOIP server: an in-process
// network, a table doId -> handler. A message goes, as on the wire, to the endpoint the client
// was made for and to the handler method of its operation.
package org.syrorio.doip.audit.client;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.doip.endpoint.server.RegistryHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;

public class AuditDoipClient {
    private static final Map<String, TopicHandler> ENDPOINTS = new ConcurrentHashMap<>();
    private static final Gson GSON = new Gson();
    private final TopicHandler endpoint;

    public static void serve(String doId, TopicHandler handler) {
        ENDPOINTS.put(doId, handler);
    }

    public AuditDoipClient(String doId) {
        endpoint = ENDPOINTS.get(doId);
        if (endpoint == null)
            throw new IllegalArgumentException("no endpoint serves " + doId);
    }

    public DoipMessage sendMessageSync(DoipMessage message) {
        DoipMessage request = GSON.fromJson(GSON.toJson(message), DoipMessage.class);
        return switch (BasicOperations.valueOf(request.header.parameters.operation)) {
            case Publish -> endpoint.handlePublish(request);
            case Subscribe, Unsubscribe -> endpoint.handleSubscribe(request);
            case Retrieve -> ((RepositoryHandler) endpoint).handleRetrieve(request);
            case Search -> ((RegistryHandler) endpoint).handleSearch(request);
        };
    }

    public void sendMessage(DoipMessage message, Consumer<DoipMessage> callback) {
        DoipMessage response = sendMessageSync(message);
        if (callback != null)
            callback.accept(response);
    }
}
