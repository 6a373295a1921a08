// Stand-in for the DOIP SDK's JSON form of a message: the header as it is, the body as text.
package org.syrorio.doip.codec;

import java.nio.charset.StandardCharsets;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public class JsonDoipMessage {
    public DoipMessage.Header header;
    public String body;

    public static JsonDoipMessage fromDoipMessage(DoipMessage message) {
        JsonDoipMessage json = new JsonDoipMessage();
        json.header = message.header;
        json.body = message.body.getDataAsJsonString();
        return json;
    }

    public DoipMessage toRequestDoipMessage() {
        DoipMessage message = new DoipMessage();
        message.header = header;
        message.body.encodedData = body.getBytes(StandardCharsets.UTF_8);
        return message;
    }
}
