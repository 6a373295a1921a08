/*
 * Acts as the registry endpoint. It keeps a list of subscribed repositories, stores the DO
 * metadata those repositories publish in metaDoTable and a searchable MetaIndex, and republishes
 * each change on its own topic through RegistryBroker. Script code calls newInstance and the page
 * methods (addRepo, listRepo, searchDo, configDoIndex), while DOIP traffic arrives through the
 * handler methods. Adding a repository subscribes this registry to that repository's
 * '<doId>/updateDoMeta' topic, and the repository's publishes then come back through
 * handlePublish, which chooses between insertDoMeta and deleteDoMeta. The update, search and
 * repository counters live in PageInfo and are written to countTable after each change, so the two
 * must always be changed together.
 */
package org.syrorio.datanet.registry;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.config.TempConfigStorage;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.encrypt.SM2Signer;
import org.syrorio.doip.endpoint.event.EventMessageFactory;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.doip.endpoint.server.RegistryHandler;
import org.syrorio.doip.endpoint.server.RepositoryHandler;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.syrorio.sc.engine.JSONTool;
import org.syrorio.sc.util.JsonUtil;
import org.rocksdb.RocksIterator;
import org.zz.gmhelper.SM2KeyPair;

import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

public class Controller implements RepositoryHandler, RegistryHandler, TopicHandler {
    static Logger LOGGER = LogManager.getLogger(Controller.class);
    private final AuditDoaClient doaClient;
    RegistryBroker broker;

    /**
     * In-memory copy of the counters, loaded once from countTable. Integer.parseInt needs
     * updateCount, searchCount and repoCount to hold integer text, or construction throws
     * NumberFormatException.
     */
    private class PageInfo {
        public int doCount;
        public int searchCount;
        public int updateCount;
        public int repoCount;

        public PageInfo(MetaIndex metaIndex, RocksDBUtil countTable) {
            // doCount is stored here, but getPageInfo asks metaIndex again on every call, so
            // callers never see this field.
            doCount = metaIndex.getDoCount();
            LOGGER.info(countTable.get("updateCount"));
            updateCount = Integer.parseInt(countTable.get("updateCount"));
            searchCount = Integer.parseInt(countTable.get("searchCount"));
            repoCount = Integer.parseInt(countTable.get("repoCount"));
        }
    }

    /**
     * Settings read from the constructor argument. Each key must be present, because Gson's get
     * returns null for a missing key and getAsString then throws NullPointerException. The
     * routerUri field is read from the key 'routerURI'.
     */
    private class Information {
        public String prefix;
        public String publicKey;
        public String privateKey;
        public String repoName;
        public String routerUri;
        public String doMetaName;

        public Information(JsonObject jo) {
            prefix = jo.get("prefix").getAsString();
            publicKey = jo.get("publicKey").getAsString();
            privateKey = jo.get("privateKey").getAsString();
            repoName = jo.get("repoName").getAsString();
            routerUri = jo.get("routerURI").getAsString();
            doMetaName = jo.get("doMetaName").getAsString();
        }

        /**
         * Builds the reply for getInfo. privateKey is not copied into the result.
         */
        public JsonObject getInformation() {
            JsonObject jo = new JsonObject();
            jo.addProperty("prefix", prefix);
            jo.addProperty("publicKey", publicKey);
            jo.addProperty("repoName", repoName);
            jo.addProperty("routerURI", routerUri);
            jo.addProperty("doMetaName", doMetaName);
            return jo;
        }
    }

    MetaIndex metaIndex;

    private final AuditIrpClient auditIrpClient;
    private final String topicId;
    private RocksDBUtil countTable;
    private PageInfo pageInfo;
    private Information information;

    /**
     * The order of steps matters. The audit client must exist first, because its endpoint DOID
     * names both the DOA client and the topic. The broker is handed that topic so republished
     * changes go to '<own doid>/updateDoMeta'. Besides the endpoint settings, jo must carry
     * initialIndexKeys and every field Information reads. MetaIndex and the broker open stores at
     * relative paths, so the working directory decides where their data lives.
     */
    public Controller(JsonObject jo) {
        TempConfigStorage storage = new TempConfigStorage(jo.toString());
        EndpointConfig config = storage.loadAsEndpointConfig();
        auditIrpClient = new AuditIrpClient(config);
        String doid = auditIrpClient.getEndpointInfo().getDoId();
        doaClient = new AuditDoaClient(
                doid,
                config, new SM2Signer(SM2KeyPair.fromJson(storage.load().toString()), true, false));
        topicId = auditIrpClient.getEndpointInfo().getDoId() + "/updateDoMeta";
        broker = new RegistryBroker("./brokerDB", doaClient, topicId);

        JsonArray configJson = jo.get("initialIndexKeys").getAsJsonArray();
        metaIndex = new MetaIndex("./metaIndex", configJson);
        countTable = CountStorage.initCountTable();
        pageInfo = new PageInfo(metaIndex, countTable);
        information = new Information(jo);
    }

    /**
     * Entry point for script code: it converts the Nashorn object to a Gson object and builds a
     * Controller from it.
     */
    public static Controller newInstance(ScriptObjectMirror arg) {
        JsonObject jo = JSONTool.convertMirrorToJson(arg).getAsJsonObject();
        return new Controller(jo);
    }

    public JsonObject getPageInfo() {
        JsonObject res = new JsonObject();
        // doCount comes fresh from the index each time, while the other three counters come from
        // the cached PageInfo.
        res.addProperty("doCount", metaIndex.getDoCount());
        res.addProperty("searchCount", pageInfo.searchCount);
        res.addProperty("updateCount", pageInfo.updateCount);
        res.addProperty("repoCount", pageInfo.repoCount);
        return res;
    }

    /*
     * 输入doId,返回是否成功
     * */
    public JsonObject addRepo(String doId, String description) {
        JsonObject ret = new JsonObject();
        // Any exception ends in code 1 with '错误的doId'. This covers an unreachable repository, a
        // failed resolve or a missing name value. The counters change only after the record has
        // been stored.
        try {
            // The subscribe request names this registry's DOID as the subscriber. It is sent
            // before the duplicate check below, so it still goes out when an existing doId later
            // gets code 1.
            DoipMessage message = EventMessageFactory.subscribeTopic(doId,
                    doId + "/updateDoMeta",
                    auditIrpClient.getEndpointInfo().getDoId(),
                    true);
            AuditDoipClient client = doaClient.convertDoidToRepo(doId);
            DoipMessage result = client.sendMessageSync(message);
            LOGGER.info(JsonUtil.toPrettyJson(JsonDoipMessage.fromDoipMessage(result)));
            ret.addProperty("code", 0);
            // A stored, non-empty record means the repository is already registered.
            String jsonStr = Storage.repoTable.get(doId);
            if (jsonStr != null && !jsonStr.equals("")) {
                ret.addProperty("msg", "相同的doId!");
                ret.addProperty("code", 1);
                return ret;
            }
            JsonObject databaseRecord = new JsonObject();
            databaseRecord.addProperty("doId", doId);
            databaseRecord.addProperty("description", description);
            // The repository name is the 'name' handle value resolved for doId. If that value is
            // absent, toString throws and the catch returns code 1.
            databaseRecord.addProperty("repoName", auditIrpClient.resolve(doId).handleValues.get("name").toString());
            LOGGER.info(databaseRecord.toString());
            Storage.repoTable.put(doId, databaseRecord.toString());
            // Each successful add raises both updateCount and repoCount. Each new value is written
            // to countTable right after the in-memory change, so a restart reloads the same
            // numbers.
            pageInfo.updateCount ++;
            countTable.put("updateCount", Integer.toString(pageInfo.updateCount));
            pageInfo.repoCount ++;
            countTable.put("repoCount", Integer.toString(pageInfo.repoCount));
        } catch (Exception e) {
            ret.addProperty("msg", "错误的doId");
            ret.addProperty("code", 1);
        }
        return ret;
    }

    /*
     * repoTable keys:
     * doId
     * description
     * repoName
     * */
    public JsonObject listRepo() {
        JsonObject jo = new JsonObject();
        // try-with-resources closes the RocksDB iterator even when a stored value fails to parse.
        // Any such error returns code 1 and drops the partly built list.
        try (RocksIterator itr = Storage.repoTable.newIterator()) {
            itr.seekToFirst();
            JsonArray jsonArray = new JsonArray();
            while (itr.isValid()) {
                byte[] value = itr.value();
                // Values are decoded as UTF-8 and must each be a JSON object, matching the records
                // that addRepo writes.
                JsonObject repo = JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
                jsonArray.add(repo);
                itr.next();
            }
            jo.addProperty("code", 0);
            jo.add("data", jsonArray);
            return jo;
        } catch (Exception e) {
            jo.addProperty("code", 1);
            jo.addProperty("msg", "数据读取错误！");
            return jo;
        }
    }

    /*
     * return whether success
     * */
    public String deleteRepo(String doId) {
        // updateCount rises even for an unknown doId that returns 'fail', because the increment
        // runs before the existence check.
        pageInfo.updateCount ++;
        countTable.put("updateCount", Integer.toString(pageInfo.updateCount));
        if (Storage.repoTable.get(doId) == null)
            return "fail";
        // Metadata removal and the unsubscribe run before the repo record is deleted. If that step
        // throws, the record stays and repoCount is unchanged.
        deleteAllDoMetaInRepo(doId);
        Storage.repoTable.delete(doId);
        pageInfo.repoCount --;
        countTable.put("repoCount", Integer.toString(pageInfo.repoCount));
        return "success";
    }

    /*
     * return whether success
     * */
    public JsonObject configDoIndex(ScriptObjectMirror jsonMirror) {
        JsonObject ret = new JsonObject();
        JsonArray jsonArray = JSONTool.convertMirrorToJson(jsonMirror).getAsJsonArray();
        Iterator<JsonElement> iterator = jsonArray.iterator();
        // Maps each key to its type string; a repeated key keeps the last type given. A missing
        // key or type field throws here, outside the try, so only failures inside
        // metaIndex.configDoIndex become code 1.
        Map<String, String> map = new HashMap<>();
        while (iterator.hasNext()) {
            JsonElement element = iterator.next();
            JsonObject jo = element.getAsJsonObject();
            map.put(jo.get("key").getAsString(), jo.get("type").getAsString());
        }
        try {
            metaIndex.configDoIndex(map);
            ret.addProperty("code", 0);
            ret.addProperty("message", "success");
        } catch (Exception e) {
            ret.addProperty("code", 1);
            ret.addProperty("message", "类型字符串不正确！");
        }
        return ret;
    }

    public JsonObject getDoIndex() {
        JsonObject jo = new JsonObject();
        Map<String, String> result = metaIndex.getDoIndex();
        JsonArray jsonArray = new JsonArray();
        // Entries come out in the iteration order of the map that MetaIndex returns.
        for (Map.Entry<String, String> entry : result.entrySet()) {
            JsonObject record = new JsonObject();
            record.addProperty("key", entry.getKey());
            record.addProperty("type", entry.getValue());
            jsonArray.add(record);
        }
        jo.addProperty("code", 0);
        jo.add("data", jsonArray);
        return jo;
    }

    /**
     * Each criterion needs key, value and type strings. offset and count pass unchanged to
     * MetaIndex.search for paging.
     */
    public JsonObject searchDo(ScriptObjectMirror jsonMirror, int offset, int count) {
        JsonArray jsonArray = JSONTool.convertMirrorToJson(jsonMirror).getAsJsonArray();
        Iterator<JsonElement> iterator = jsonArray.iterator();
        List<MetaIndex.SearchEntry> entries = new ArrayList<>();
        while (iterator.hasNext()) {
            JsonElement element = iterator.next();
            JsonObject jo = element.getAsJsonObject();
            entries.add(new MetaIndex.SearchEntry(
                    jo.get("key").getAsString(),
                    jo.get("value").getAsString(),
                    jo.get("type").getAsString()
            ));
        }
        // searchCount rises only after every criterion has parsed, so a malformed request is not
        // counted.
        pageInfo.searchCount ++;
        countTable.put("searchCount", Integer.toString(pageInfo.searchCount));
        return metaIndex.search(entries, offset, count);
    }

    public JsonObject getInfo() {
        return information.getInformation();
    }

    /*
     * handlePublishes 逐条处理一组发布消息
     * */
    private void handlePublishes(String listOfPubMessage) {
        // The Guava TypeToken subclass captures List<JsonDoipMessage>, so Gson builds typed
        // elements. Each element is then turned into a request and handled in list order.
        List<JsonDoipMessage> msgs = JsonUtil.fromJson(listOfPubMessage, new TypeToken<List<JsonDoipMessage>>() {
        }.getType());
        for (JsonDoipMessage msg : msgs)
            handlePublish(msg.toRequestDoipMessage());

    }

    /*
     * createRetrieveMessage 创建获取信息请求
     * */
    private DoipMessage createRetrieveMessage(String doId, int offset, int count) {
        // Builds a Retrieve request for doId carrying the offset and count attributes, the same
        // pair handleRetrieve reads.
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createRequest(doId, BasicOperations.Retrieve.getName());
        builder.addAttributes("offset", offset);
        builder.addAttributes("count", count);
        return builder.create();
    }

    /**
     * Parses every value in db as JSON, in key order. new String uses the platform charset here,
     * unlike listRepo, which decodes UTF-8.
     */
    public static JsonArray peekDB(RocksDBUtil db) {
        JsonArray values = new JsonArray();
        RocksIterator iter = db.newIterator();
        iter.seekToFirst();
        while (iter.isValid()) {
            values.add(JsonParser.parseString(new String(iter.value())));
            iter.next();
        }
        iter.close();
        return values;
    }

    /**
     * The metadata is tagged with its source repository before storing; deleteAllDoMetaInRepo
     * later matches on that tag.
     */
    public void insertDoMeta(String doId, String fromRepo, JsonObject doMeta, JsonObject body) {
        doMeta.addProperty("fromRepo", fromRepo);
        try {
            Storage.metaDoTable.put(doId, doMeta.toString());
            metaIndex.indexDoMeta(doMeta);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        DoipMessage message = EventMessageFactory.publish(
                doId,
                topicId,
                PublishMessageType.Data,
                body.toString().getBytes());
        // The event is recorded in doEventTable under 'create', then the broker republishes the
        // whole body on this registry's topic.
        Storage.doEventTable.put("create", JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(message)));
        broker.handlePublish(message);
    }


    /**
     * fromRepo is not read. Index and table entries are removed first, and the event is recorded
     * after the broker publishes, the reverse of insertDoMeta's order.
     */
    private void deleteDoMeta(String doId, String fromRepo, JsonObject body) {
        metaIndex.deleteDO(doId);
        Storage.metaDoTable.delete(doId);
        DoipMessage message = EventMessageFactory.publish(
                doId,
                topicId,
                PublishMessageType.Data,
                body.toString().getBytes());
        broker.handlePublish(message);
        Storage.doEventTable.put("delete", JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(message)));
    }

    /**
     * Removes every stored record whose fromRepo equals repoId, then unsubscribes this registry
     * from '<repoId>/updateDoMeta' on that repository.
     */
    public void deleteAllDoMetaInRepo(String repoId) {
        metaIndex.deleteAllDoFromRepo(repoId);
        RocksIterator iter = Storage.metaDoTable.newIterator();
        iter.seekToFirst();
        // Keys are collected during the scan and deleted after it, so the table is not changed
        // while the iterator walks it.
        Set<String> toRemove = new HashSet<>();
        while (iter.isValid()) {
            JsonObject jo = JsonParser.parseString(new String(iter.value())).getAsJsonObject();
            if (jo.has("fromRepo") && jo.get("fromRepo").getAsString().equals(repoId))
                toRemove.add(new String(iter.key()));
            iter.next();
        }
        iter.close();
        for (String doid : toRemove)
            Storage.metaDoTable.delete(doid);
        DoipMessage unsubscribeMessage = EventMessageFactory.unsubscribeTopic(
                repoId, repoId + "/updateDoMeta", auditIrpClient.getEndpointInfo().getDoId());
        AuditDoipClient client = doaClient.convertDoidToRepo(repoId);
        client.sendMessageSync(unsubscribeMessage);
    }

    /**
     * Counts metaDoTable keys that begin with doId + '/', scanning the whole table on each call.
     * For example, doId 'a' matches 'a/1' and 'a/x/2' but not 'ab/1'.
     */
    public int getDoCount(String doId) {
        RocksIterator iter = Storage.metaDoTable.newIterator();
        iter.seekToFirst();
        String prefix = doId + "/";
        int ret = 0;
        while (iter.isValid()) {
            String key = new String(iter.key());
            if (key.startsWith(prefix))
                ret++;
            iter.next();
        }
        iter.close();
        return ret;
    }

    /**
     * The body's 'type' field chooses the action. Only the exact value 'create' inserts; any other
     * or absent type deletes by doId. doId and fromRepo are required in both cases and meta is
     * required for create. The reply is Success whenever no exception escapes.
     */
    @Override
    public DoipMessage handlePublish(DoipMessage doipMessage) {
        JsonObject jo = JsonUtil.parseStringAsJsonObject(
                doipMessage.body.getDataAsJsonString());
        boolean isCreate = jo.has("type") && jo.get("type").getAsString().equals("create");
        if (isCreate) {
            insertDoMeta(jo.get("doId").getAsString(),
                    jo.get("fromRepo").getAsString(),
                    jo.get("meta").getAsJsonObject(),
                    jo
            );
        } else {
            deleteDoMeta(jo.get("doId").getAsString(),
                    jo.get("fromRepo").getAsString(),
                    jo
            );
        }
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        builder.createResponse(DoipResponseCode.Success, doipMessage);
        return builder.create();
    }

    /*
     * handleSubscribe 处理创建订阅请求
     * */
    public DoipMessage handleSubscribe(DoipMessage message) {
        return broker.handleSubscribe(message);
    }

    @Override
    public DoipMessage handleHello(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleListOps(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleCreate(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleUpdate(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleDelete(DoipMessage doipMessage) {
        return null;
    }

    @Override
    public DoipMessage handleRetrieve(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        if (doipMessage.header.parameters.attributes.has("offset")
                && doipMessage.header.parameters.attributes.has("count")) {
            int offset = doipMessage.header.parameters.attributes.get("offset").getAsInt();
            int count = doipMessage.header.parameters.attributes.get("count").getAsInt();
            long total = Storage.doEventTable.getSize(null);
            List<JsonObject> result = Storage.doEventTable.queryByOffset(null, offset, offset + count);
            builder.createResponse(DoipResponseCode.Success, doipMessage);
            builder.setBody(JsonUtil.toJson(result).getBytes());
            builder.addAttributes("total", (int) total);
        } else {
            builder.createResponse(DoipResponseCode.Declined, doipMessage);
        }
        return builder.create();
    }

    @Override
    public DoipMessage handleSearch(DoipMessage doipMessage) {
        DoipMessageFactory.DoipMessageBuilder builder = new DoipMessageFactory.DoipMessageBuilder();
        try {
            JsonObject jo = doipMessage.header.parameters.attributes;
            Map<String, String> queries = new HashMap<>();
            for (String key : jo.keySet()) {
                queries.put(key, jo.get(key).getAsString());
            }
            JsonObject result = metaIndex.search(queries);
            DoipMessage ret = builder.createResponse(DoipResponseCode.Success, doipMessage).create();
            ret.body.encodedData = result.toString().getBytes(StandardCharsets.UTF_8);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            DoipMessage ret = builder.createResponse(DoipResponseCode.Invalid, doipMessage).create();
            ret.body.encodedData = e.getMessage().getBytes(StandardCharsets.UTF_8);
            return ret;
        }
    }
}
