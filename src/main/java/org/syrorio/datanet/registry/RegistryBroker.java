/*
 * Handles event publish and subscribe requests by building a persistence pipeline once in the
 * constructor and passing every request to the resulting EventMessageParser.
 */
package org.syrorio.datanet.registry;

import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.endpoint.event.EventMessageParser;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.sc.boundry.utils.RocksDBUtil;

public class RegistryBroker  implements TopicHandler {
    EventMessageParser messageParser;
    public RegistryBroker(String path, AuditDoaClient client,String myTopic){
        // Opens the store at the given path; the broker keeps no direct reference to it.
        RocksDBUtil storageManager= RocksDBUtil.loadDB(path,false);
        PersistencePublisher publisher = new PersistencePublisher(storageManager, client);
        // The subscriber shares the publisher, so data it receives is republished through the same
        // store and audit client.
        RegistrySubscriber subscriber = new RegistrySubscriber(publisher,myTopic);
        messageParser = new EventMessageParser(publisher,subscriber);
    }

    @Override
    public DoipMessage handlePublish(DoipMessage request) {
        return messageParser.handlePublish(request);
    }

    @Override
    public DoipMessage handleSubscribe(DoipMessage request) {
        return messageParser.handleSubscribe(request);
    }
}
