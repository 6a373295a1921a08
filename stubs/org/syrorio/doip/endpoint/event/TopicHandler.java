// Stand-in for the DOIP SDK's handler of topic messages (subscribe, unsubscribe, publish).
package org.syrorio.doip.endpoint.event;

import org.syrorio.doip.codec.doipMessage.DoipMessage;

public interface TopicHandler {
    DoipMessage handlePublish(DoipMessage request);

    DoipMessage handleSubscribe(DoipMessage request);
}
