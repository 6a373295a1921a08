// Stand-in for the DOIP SDK's message: a header (id, operation, attributes, response code) and a
// body of bytes. Plain fields, so Gson writes and reads it both ways.
package org.syrorio.doip.codec.doipMessage;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class DoipMessage {
    public Header header = new Header();
    public Body body = new Body();

    public static class Header {
        public Parameters parameters = new Parameters();
    }

    public static class Parameters {
        public String id;
        public String operation;
        public DoipResponseCode response;
        public JsonObject attributes = new JsonObject();
    }

    public static class Body {
        public byte[] encodedData = new byte[0];

        public byte[] getEncodedData() {
            return encodedData;
        }

        public String getDataAsJsonString() {
            return new String(encodedData, StandardCharsets.UTF_8);
        }
    }
}
