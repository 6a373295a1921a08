// Stand-in for the DOIP SDK's message factory: its builder of requests and responses.
package org.syrorio.doip.codec.doipMessage;

public class DoipMessageFactory {
    public static class DoipMessageBuilder {
        private final DoipMessage message = new DoipMessage();

        public DoipMessageBuilder createRequest(String id, String operation) {
            message.header.parameters.id = id;
            message.header.parameters.operation = operation;
            return this;
        }

        // A response answers its request: same id and operation.
        public DoipMessageBuilder createResponse(DoipResponseCode code, DoipMessage request) {
            createRequest(request.header.parameters.id, request.header.parameters.operation);
            message.header.parameters.response = code;
            return this;
        }

        public DoipMessageBuilder addAttributes(String key, Number value) {
            message.header.parameters.attributes.addProperty(key, value);
            return this;
        }

        public DoipMessageBuilder setBody(byte[] data) {
            message.body.encodedData = data;
            return this;
        }

        public DoipMessage create() {
            return message;
        }
    }
}
