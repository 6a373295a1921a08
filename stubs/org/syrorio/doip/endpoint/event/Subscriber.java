// Stand-in for the DOIP SDK's subscriber side of a topic.
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonObject;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface Subscriber {
    DoipMessage receiveData(String topicId, String publishId, DoipMessage request);

    DoipMessage receiveHash(String topicId, String subscriberId, DoipMessage data);

    DoipMessage receiveDataAndHash(String topicId, String subscriberId, DoipMessage data);

    void receiveMerkelConfiguration(String topicId, JsonObject configuration, DoipMessage request);
}
