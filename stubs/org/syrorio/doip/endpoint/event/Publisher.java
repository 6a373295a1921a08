// Stand-in for the DOIP SDK's publisher side of a topic.
package org.syrorio.doip.endpoint.event;

import com.google.gson.JsonArray;
import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface Publisher {
    DoipMessage subscribe(String topicId, String subscriberId, boolean needReplay, DoipMessage request);

    DoipMessage unsubscribe(String topicId, String subscriberId, DoipMessage request);

    DoipMessage sendDataInRange(String topicId, String subscriberId, long offset, long count, DoipMessage request);

    DoipMessage sendDataInList(String topicId, String subscriberId, JsonArray indexList, DoipMessage request);

    DoipMessage verifyMerkelInRange(String topicId, String subscriberId, DoipMessage request);

    DoipMessage sendMerkelInRange(String topicId, String subscriberId, DoipMessage request);

    void publish(String topicId, DoipMessage request);
}
