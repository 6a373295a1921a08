// Stand-in for the DOIP SDK's event message parser: hands topic requests to a publisher and
// published data to a subscriber.
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.operations.BasicOperations;

public class EventMessageParser {
    private final Publisher publisher;
    private final Subscriber subscriber;

    public EventMessageParser(Publisher publisher, Subscriber subscriber) {
        this.publisher = publisher;
        this.subscriber = subscriber;
    }

    public DoipMessage handleSubscribe(DoipMessage request) {
        JsonObject attributes = request.header.parameters.attributes;
        String topicId = attributes.get("topicId").getAsString();
        String subscriberId = attributes.get("subscriberId").getAsString();
        if (BasicOperations.Unsubscribe.getName().equals(request.header.parameters.operation))
            return publisher.unsubscribe(topicId, subscriberId, request);
        boolean needReplay = attributes.has("needReplay") && attributes.get("needReplay").getAsBoolean();
        return publisher.subscribe(topicId, subscriberId, needReplay, request);
    }

    public DoipMessage handlePublish(DoipMessage request) {
        return subscriber.receiveData(request.header.parameters.attributes.get("topicId").getAsString(),
                request.header.parameters.id, request);
    }
}
