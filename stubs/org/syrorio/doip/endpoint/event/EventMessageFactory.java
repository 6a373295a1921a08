// Stand-in for the DOIP SDK's event message factory: subscribe, unsubscribe and publish requests.
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.operations.BasicOperations;

public class EventMessageFactory {
    public static DoipMessage subscribeTopic(String id, String topicId, String subscriberId, boolean needReplay) {
        DoipMessage message = request(id, BasicOperations.Subscribe, topicId, subscriberId);
        message.header.parameters.attributes.addProperty("needReplay", needReplay);
        return message;
    }

    public static DoipMessage unsubscribeTopic(String id, String topicId, String subscriberId) {
        return request(id, BasicOperations.Unsubscribe, topicId, subscriberId);
    }

    public static DoipMessage publish(String id, String topicId, PublishMessageType type, byte[] data) {
        DoipMessage message = request(id, BasicOperations.Publish, topicId, null);
        message.header.parameters.attributes.addProperty("publishType", type.name());
        message.body.encodedData = data;
        return message;
    }

    private static DoipMessage request(String id, BasicOperations operation, String topicId, String subscriberId) {
        DoipMessage message = new DoipMessageFactory.DoipMessageBuilder().createRequest(id, operation.getName()).create();
        JsonObject attributes = message.header.parameters.attributes;
        attributes.addProperty("topicId", topicId);
        if (subscriberId != null)
            attributes.addProperty("subscriberId", subscriberId);
        return message;
    }
}
