/*
 * Accepts incoming data events and republishes each one through the shared PersistencePublisher
 * under the topic given at construction. It replies with the request's body on success or with a
 * stack-trace body on failure. Hash-based deliveries are rejected, and configuration messages are
 * ignored.
 */
package org.syrorio.datanet.registry;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.Subscriber;

public class RegistrySubscriber implements Subscriber {

    PersistencePublisher publisher;
    /**
     * Topic used for republishing; it takes the place of the topicId argument that arrives with
     * each event.
     */
    String topicId;

    public RegistrySubscriber(PersistencePublisher publisher,String myTopic) {
        this.publisher = publisher;
        this.topicId =myTopic;
    }

    @Override
    public DoipMessage receiveData(String topicId, String publishId, DoipMessage request) {

        try {
            // Runs first, so any exception from republishing skips the success reply and lands in
            // the catch block.
            onReceiveData(topicId ,publishId, request);
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            // The success reply echoes the request's encoded body unchanged.
            builder.createResponse(DoipResponseCode.Success, request).setBody(request.body.getEncodedData());
            return builder.create();
        } catch (Exception e) {
           // The full stack trace goes into the response body so the caller can see why
           // republishing failed.
           ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(buffer));
            DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
            builder.createResponse(DoipResponseCode.UnKnownError, request);
            builder.setBody(buffer.toByteArray());
            return builder.create();
        }

    }

    @Override
    public DoipMessage receiveHash(String topicId, String subscriberId, DoipMessage data) {
        // Both hash-based delivery modes throw instead of returning an error response.
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public DoipMessage receiveDataAndHash(String topicId, String subscriberId, DoipMessage data) {
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public void receiveMerkelConfiguration(String topicId, JsonObject configuration, DoipMessage request) {

    }

    // Republishes received data under this subscriber's own topic.
    public void onReceiveData(String topicId,String publishId,DoipMessage message) {
        publisher.publish(this.topicId,message);
    }
}
