/*
 * Stores each published event under sequential keys 'pfe_0', 'pfe_1' and so on, and pushes it to
 * the topic's subscribers, whose DOIDs are kept as a JSON array stored under the topic ID itself.
 * A thread started by the constructor counts the event keys already stored. subscribe and publish
 * spin until that count is done, so numbering continues from it. subscribe can replay stored
 * events on a new thread, and publish delivers on a new thread, so callers get their reply without
 * waiting for delivery. Range, list and Merkle requests throw IllegalStateException.
 */
package org.syrorio.datanet.registry;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.Publisher;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.rocksdb.RocksIterator;

public class PersistencePublisher implements Publisher {
    private static final Gson GSON = new Gson();

    RocksDBUtil storageManager;
    AuditDoaClient client;

    /**
     * Number of stored events, which is also the index used for the next 'pfe_' key.
     */
    AtomicInteger count;
    static final String prefixOfEvent = "pfe_";
    private AtomicBoolean initialized;
    static Logger LOGGER = LogManager.getLogger(PersistencePublisher.class);

    public PersistencePublisher(RocksDBUtil storageManager, AuditDoaClient client) {
        this.storageManager = storageManager;
        this.client = client;
        count = new AtomicInteger(0);
        initialized = new AtomicBoolean(false);
        new Thread(() -> {
            initializeCount();
        }).start();
    }

    /**
     * Counts keys that start with 'pfe_' and logs each value. initialized is set only after the
     * full scan, so subscribe and publish wait for it.
     */
    private void initializeCount() {
        RocksIterator iter = storageManager.newIterator();
        iter.seekToFirst();
        while (iter.isValid()) {
            String key = new String(iter.key());
            if (key.startsWith(prefixOfEvent)) {
                count.incrementAndGet();
                LOGGER.info("Value:"+ new String(iter.value()));
            }
            iter.next();
        }
        iter.close();
        initialized.set(true);
    }

    /**
     * Synchronized, and sharing the instance lock with removeSubscribers, so two updates to one
     * topic's list cannot both read the old array and overwrite each other. A subscriber already
     * present is not added twice.
     */
    private synchronized void addSubscribers(String topicId, String subscriberId) {
        JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
        JsonPrimitive sid = new JsonPrimitive(subscriberId);
        if (!subscribers.contains(sid)) {
            subscribers.add(sid);
            storageManager.put(topicId, subscribers.toString());
        }

    }

    private synchronized void removeSubscribers(String topicId, String subscriberId) {
        JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
        JsonPrimitive sid = new JsonPrimitive(subscriberId);
        if (subscribers.contains(sid)) {
            subscribers.remove(sid);
            storageManager.put(topicId, subscribers.toString());
        }
    }

    /**
     * Missing, empty or unparsable content yields defaultValue. Stored JSON of another kind is
     * returned as it is, and the callers' getAsJsonArray would then throw.
     */
    private JsonElement getAsJson(String key, JsonElement defaultValue) {
        String content = storageManager.get(key);
        try {
            if (null == content || content.isEmpty())
                return defaultValue;
            return JsonParser.parseString(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    private AuditDoipClient getOrCreateConnection(String subscriberId) {
        return client.convertDoidToRepo(subscriberId);
    }

    @Override
    public DoipMessage subscribe(String topicId, String subscriberId, boolean needReplay, DoipMessage request) {
        // The subscriber is added before total is read, so events published after this point reach
        // it through publish rather than through replay.
        addSubscribers(topicId, subscriberId);
        while (!initialized.get())
            Thread.yield();
        // total is read once, so replay covers events 0 to total-1 only.
        int total = count.get();
        if (needReplay) {
            new Thread(
                    () -> {
                        AuditDoipClient client = getOrCreateConnection(subscriberId);
                        for (int i = 0; i < total; i++) {
                            try {
                                // Each stored event is decoded and sent only if its topicId
                                // attribute, set by publish, matches. A failure is logged for that
                                // event and the replay continues.
                                String msg = storageManager.get(prefixOfEvent + i);
                                DoipMessage message = GSON.fromJson(msg, DoipMessage.class);
                                if (topicId.equals(message.header.parameters.attributes.get("topicId").getAsString()))
                                    client.sendMessage(message, null);
                            } catch (Exception e) {
                                LOGGER.warn("replay of " + prefixOfEvent + i + " failed", e);
                            }
                        }
                    }
            ).start();
        }
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        // The body is the event count as decimal text, for example '42'.
        builder.createResponse(DoipResponseCode.Success, request).setBody((total + "").getBytes());
        return builder.create();
    }

    @Override
    public DoipMessage unsubscribe(String topicId, String subscriberId, DoipMessage request) {
        // Always returns Success with the body 'success', even when the subscriber was not on the
        // list.
        removeSubscribers(topicId, subscriberId);
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createResponse(DoipResponseCode.Success, request).setBody("success".getBytes(StandardCharsets.UTF_8));
        return builder.create();
    }

    @Override
    public DoipMessage sendDataInRange(String topicId,
                                       String subscriberId,
                                       long offset, long count, DoipMessage request) {
        throw new IllegalStateException("unsupported message type");

    }

    @Override
    public DoipMessage sendDataInList(String topicId, String subscriberId, JsonArray indexList, DoipMessage request) {
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public DoipMessage verifyMerkelInRange(String topicId, String subscriberId, DoipMessage request) {
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public DoipMessage sendMerkelInRange(String topicId, String subscriberId, DoipMessage request) {
        throw new IllegalStateException("unsupported message type");
    }

    @Override
    public void publish(String topicId, DoipMessage request) {
        while (!initialized.get())
            Thread.yield();
        // The list is read before the event is stored, so a subscriber added afterwards misses
        // this push but can receive the event by replay.
        JsonArray subscribers = getAsJson(topicId, new JsonArray()).getAsJsonArray();
        // topicId and publishType are written into the caller's request before it is stored;
        // replay filters on topicId.
        request.header.parameters.attributes.addProperty("topicId", topicId);
        request.header.parameters.attributes.addProperty("publishType", PublishMessageType.Data.name());
        // getAndIncrement gives each event a distinct index even when publishes run concurrently.
        String key = prefixOfEvent + count.getAndIncrement();
        storageManager.put(key, GSON.toJson(request));

        new Thread(
                () -> {
                    // sent skips a DOID listed twice, and each message is sent with a null
                    // callback.
                    Set<String> sent = new HashSet<>();
                    subscribers.forEach(je -> {
                        String id = je.getAsString();
                        AuditDoipClient client = getOrCreateConnection(id);
                        if (!sent.contains(id)) {
                            sent.add(id);
                            client.sendMessage(request, null);
                        }
                    });
                }
        ).start();
    }
}
