/*
 * Drives the registry end to end. One Controller is served as demo/registry through
 * RegistryHost.serveRegistry, repositories are served with serveRepository, and their peers
 * publish update events over the in-process DOIP endpoints. The Controller, Storage's static
 * tables, the count table and the witness peer subscribed in start() are shared by all tests. So
 * each test uses its own repository name and reads counts relative to values taken before acting.
 * After publishing, tests poll with await for the registry's tables or a peer to show the update,
 * rather than checking at once.
 */
package org.syrorio.datanet.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.syrorio.datanet.registry.example.RegistryHost;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.codec.operations.BasicOperations;
import org.syrorio.doip.endpoint.event.EventMessageFactory;
import org.syrorio.doip.endpoint.event.PublishMessageType;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

// The jobs, through one Controller served as the example host serves it (tables in target/test-run).
class RegistryTest {
    /**
     * Must equal the doId that serveRegistry derives from example/registry.json, since requests
     * and subscriptions are addressed to it directly.
     */
    static final String REGISTRY = "demo/registry";
    static final String TOPIC = REGISTRY + "/updateDoMeta";
    static JsonObject config;
    static Controller controller;
    /**
     * Subscribed once without replay; it collects the doId of every update the registry
     * republishes after start().
     */
    static Peer witness;

    // An endpoint that keeps the doIds of the updates published to it.
    static class Peer implements TopicHandler {
        /**
         * A CopyOnWriteArrayList so that additions from delivering threads and reads by the test's
         * polling do not clash.
         */
        final List<String> received = new CopyOnWriteArrayList<>();

        public DoipMessage handlePublish(DoipMessage request) {
            // Expects a JSON body with a doId field and returns null as its response.
            received.add(JsonParser.parseString(request.body.getDataAsJsonString()).getAsJsonObject().get("doId").getAsString());
            return null;
        }

        public DoipMessage handleSubscribe(DoipMessage request) {
            return null;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The path is relative to the working directory; the test on getInfo uses its
        // initialIndexKeys and privateKey.
        config = JsonParser.parseString(Files.readString(Path.of("../../example/registry.json"))).getAsJsonObject();
        controller = RegistryHost.serveRegistry(config);
        witness = subscribe("test/witness", false);
    }

    /**
     * The peer is served before subscribing, so its doId is on the endpoint table before the
     * registry can deliver to it. needReplay asks for past events as well.
     */
    static Peer subscribe(String doId, boolean needReplay) {
        Peer peer = new Peer();
        AuditDoipClient.serve(doId, peer);
        new AuditDoipClient(REGISTRY).sendMessageSync(EventMessageFactory.subscribeTopic(REGISTRY, TOPIC, doId, needReplay));
        return peer;
    }

    /**
     * Serves the repository demo/<name>; when add is set, it also registers it with the Controller
     * and requires code 0.
     */
    static String repo(String name, boolean add) {
        String doId = RegistryHost.serveRepository(json("{prefix:'demo',repoName:'" + name + "'}").getAsJsonObject());
        if (add)
            assertEquals(0, controller.addRepo(doId, "about " + name).get("code").getAsInt());
        return doId;
    }

    // What a repository's peer does: publishes an update of the DO <repo>/<name> to the repository.
    static String publish(String repo, String type, String name, String title) {
        String doId = repo + "/" + name;
        JsonObject body = json("{type:'" + type + "',doId:'" + doId + "',fromRepo:'" + repo
                + "',meta:{doId:'" + doId + "',title:'" + title + "',owner:'" + name + "'}}").getAsJsonObject();
        // Goes to the repository's broker on <repo>/updateDoMeta; reaching the registry is left to
        // the caller to await.
        new AuditDoipClient(repo).sendMessageSync(EventMessageFactory.publish(doId, repo + "/updateDoMeta",
                PublishMessageType.Data, body.toString().getBytes(StandardCharsets.UTF_8)));
        return doId;
    }

    static DoipMessage send(BasicOperations operation, String attributes) {
        DoipMessage message = new DoipMessageFactory.DoipMessageBuilder().createRequest(REGISTRY, operation.getName()).create();
        message.header.parameters.attributes = json(attributes).getAsJsonObject();
        return new AuditDoipClient(REGISTRY).sendMessageSync(message);
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s, then asserts once more so that a timeout fails
     * the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    static ScriptObjectMirror script(String text) {
        return new ScriptObjectMirror(json(text));
    }

    static boolean stored(String doId) {
        return Storage.metaDoTable.get(doId) != null;
    }

    /**
     * Each call also adds one to the Controller's searchCount, as the paging test shows.
     */
    static int searchTitle(String text) {
        return controller.searchDo(script("[{key:'title',value:'" + text + "',type:'text'}]"), 0, 10).get("total").getAsInt();
    }

    @Test
    void startGivesBackItsConfigButNotThePrivateKey() {
        JsonObject expected = config.deepCopy();
        expected.remove("initialIndexKeys");
        expected.remove("privateKey");
        assertEquals(expected, controller.getInfo());
    }

    @Test
    void pageFiguresCountAndAreStored() {
        // Counts are read before and after because the count table outlives each test. An add and
        // a delete leave repoCount as before and add 2 to updateCount.
        JsonObject before = controller.getPageInfo();
        controller.deleteRepo(repo("counted", true));
        JsonObject page = controller.getPageInfo();
        assertEquals(before.get("repoCount"), page.get("repoCount"));
        assertEquals(before.get("updateCount").getAsInt() + 2, page.get("updateCount").getAsInt());
        // Reopened from ./countTable, the path CountStorage uses, to check that the reported
        // figures are the stored ones.
        RocksDBUtil countTable = RocksDBUtil.loadDB("./countTable", true);
        for (String key : new String[]{"repoCount", "updateCount", "searchCount"})
            assertEquals(page.get(key).getAsString(), countTable.get(key));
    }

    @Test
    void addRepoSubscribesWithReplayAndRefusesUnknownAndRepeatedDoIds() throws Exception {
        // Served but not yet added, so the publish happens before the registry subscribes; the
        // doId can only become stored through replay on addRepo.
        String repo = repo("alpha", false);
        String doId = publish(repo, "create", "a1", "published before");
        assertEquals(0, controller.addRepo(repo, "first").get("code").getAsInt());
        await(() -> stored(doId));
        assertEquals("相同的doId!", controller.addRepo(repo, "again").get("msg").getAsString());
        // demo/nowhere was never registered in the router.
        assertEquals("错误的doId", controller.addRepo("demo/nowhere", "none").get("msg").getAsString());
    }

    @Test
    void listRepoGivesTheRecords() {
        repo("beta", true);
        assertTrue(controller.listRepo().getAsJsonArray("data").contains(
                json("{doId:'demo/beta',description:'about beta',repoName:'beta'}")));
    }

    @Test
    void deleteRepoUnsubscribesAndDropsItsMetas() throws Exception {
        // last subscribes to the repository's topic itself, independent of the registry, to know
        // when a publish made after the delete has been processed.
        String repo = repo("gamma", true);
        Peer last = new Peer();
        AuditDoipClient.serve("test/last", last);
        new AuditDoipClient(repo).sendMessageSync(EventMessageFactory.subscribeTopic(repo, repo + "/updateDoMeta", "test/last", false));
        String doId = publish(repo, "create", "g1", "gone soon");
        await(() -> stored(doId));
        assertEquals("success", controller.deleteRepo(repo));
        assertFalse(stored(doId));
        assertEquals(0, searchTitle("gone soon"));
        // Once last has h2's update, the registry still has not stored it, showing its
        // subscription ended with deleteRepo; a second delete of the same repository gives "fail".
        String after = publish(repo, "create", "g2", "after");
        await(() -> last.received.contains(after));
        assertFalse(stored(after));
        assertEquals("fail", controller.deleteRepo(repo));
    }

    @Test
    void configDoIndexSetsTheKeysAndRefusesAnUnknownType() {
        // The call replaces the whole index, so title and owner are kept because other tests
        // search them on the same Controller.
        controller.configDoIndex(script("[{key:'title',type:'text'},{key:'owner',type:'string'},{key:'year',type:'string'}]"));
        JsonObject index = controller.getDoIndex();
        assertTrue(index.getAsJsonArray("data").contains(json("{key:'year',type:'string'}")));
        // The refusal carries code 1 and leaves the index as it was.
        assertEquals(json("{code:1,message:'类型字符串不正确！'}"), controller.configDoIndex(script("[{key:'year',type:'fuzzy'}]")));
        assertEquals(index, controller.getDoIndex());
    }

    @Test
    void searchDoGivesOnePageWithTheTotalAndCountsTheSearch() throws Exception {
        String repo = repo("delta", true);
        for (String name : new String[]{"d1", "d2", "d3"})
            publish(repo, "create", name, "paged " + name);
        await(() -> stored(repo + "/d1") && stored(repo + "/d2") && stored(repo + "/d3"));
        int searches = controller.getPageInfo().get("searchCount").getAsInt();
        // With three matches, offset 1 and count 1 give total 3 and only the second meta in doId
        // order, d2, whose stored meta has gained fromRepo; the single call adds one search.
        JsonObject page = controller.searchDo(script("[{key:'title',value:'paged',type:'text'}]"), 1, 1);
        assertEquals(3, page.get("total").getAsInt());
        assertEquals(json("[{doId:'demo/delta/d2',title:'paged d2',owner:'d2',fromRepo:'demo/delta'}]"), page.get("data"));
        assertEquals(searches + 1, controller.getPageInfo().get("searchCount").getAsInt());
    }

    @Test
    void publishedUpdatesAreStoredIndexedLoggedAndDeleted() throws Exception {
        String repo = repo("epsilon", true);
        // Sizes of the create and delete logs, read first because the log outlives each test.
        long creates = Storage.doEventTable.getSize("create");
        long deletes = Storage.doEventTable.getSize("delete");
        String doId = publish(repo, "create", "e1", "epsilon meta");
        await(() -> Storage.doEventTable.getSize("create") > creates);
        assertEquals(repo, json(Storage.metaDoTable.get(doId)).getAsJsonObject().get("fromRepo").getAsString());
        assertEquals(1, searchTitle("epsilon meta"));
        publish(repo, "delete", "e1", "");
        await(() -> Storage.doEventTable.getSize("delete") > deletes);
        assertFalse(stored(doId));
        assertEquals(0, searchTitle("epsilon meta"));
        // The witness gets this doId twice, once for the create and once for the delete.
        await(() -> witness.received.stream().filter(doId::equals).count() == 2);
    }

    @Test
    void getDoCountCountsTheDOsOfARepository() throws Exception {
        String repo = repo("zeta", true);
        publish(repo, "create", "z1", "");
        publish(repo, "create", "z2", "");
        await(() -> stored(repo + "/z1") && stored(repo + "/z2"));
        assertEquals(2, controller.getDoCount(repo));
    }

    @Test
    void subscribersGetThePastThenEachUpdateUntilTheyUnsubscribe() throws Exception {
        String repo = repo("eta", true);
        // Waiting until the witness has it makes h1 a past event by the time peer subscribes with
        // replay.
        String past = publish(repo, "create", "h1", "");
        await(() -> witness.received.contains(past));
        Peer peer = subscribe("test/peer", true);
        // last, subscribed without replay, shows when h3 has been delivered, after which peer,
        // unsubscribed, must not have it.
        Peer last = subscribe("test/last-peer", false);
        await(() -> peer.received.contains(past));
        String later = publish(repo, "create", "h2", "");
        await(() -> peer.received.contains(later));
        new AuditDoipClient(REGISTRY).sendMessageSync(EventMessageFactory.unsubscribeTopic(REGISTRY, TOPIC, "test/peer"));
        String unseen = publish(repo, "create", "h3", "");
        await(() -> last.received.contains(unseen));
        assertFalse(peer.received.contains(unseen));
    }

    @Test
    void retrieveGivesAPageOfTheEventLogAndDeclinesWithoutOne() throws Exception {
        String doId = publish(repo("theta", true), "create", "t1", "");
        await(() -> witness.received.contains(doId));
        // A null type gives the size of the whole log; offset total - 1 asks for at least the last
        // event, and more events may have been logged since.
        long total = Storage.doEventTable.getSize(null);
        DoipMessage page = send(BasicOperations.Retrieve, "{offset:" + (total - 1) + ",count:5}");
        assertEquals(DoipResponseCode.Success, page.header.parameters.response);
        assertTrue(page.header.parameters.attributes.get("total").getAsLong() >= total);
        assertTrue(page.body.getDataAsJsonString().contains(doId));
        // Without count the Retrieve request is Declined.
        assertEquals(DoipResponseCode.Declined, send(BasicOperations.Retrieve, "{offset:0}").header.parameters.response);
    }

    @Test
    void doipSearchMatchesEachKeyByItsTypeAndAnswersInvalidOnAFailure() throws Exception {
        String doId = publish(repo("iota", true), "create", "i1", "");
        await(() -> stored(doId));
        // owner is a string key, so 'i1' must equal the field; data holds exactly the stored meta.
        DoipMessage found = send(BasicOperations.Search, "{owner:'i1'}");
        assertEquals(DoipResponseCode.Success, found.header.parameters.response);
        assertEquals(json("[" + Storage.metaDoTable.get(doId) + "]"),
                json(found.body.getDataAsJsonString()).getAsJsonObject().get("data"));
        // color is not indexed, which comes back as Invalid with a body naming the key.
        DoipMessage invalid = send(BasicOperations.Search, "{color:'red'}");
        assertEquals(DoipResponseCode.Invalid, invalid.header.parameters.response);
        assertTrue(invalid.body.getDataAsJsonString().contains("color"));
    }

    @Test
    void replayGivesOnlyTheEventsOfTheSubscribedTopic() throws Exception {
        // A separate publisher on ./topics with events on topics a and b; subscribing to b with
        // replay must deliver b's event only.
        PersistencePublisher publisher = new PersistencePublisher(RocksDBUtil.loadDB("./topics", false), new AuditDoaClient(null, null, null));
        Peer peer = new Peer();
        AuditDoipClient.serve("test/topics", peer);
        for (String topic : new String[]{"a", "b"})
            publisher.publish(topic, EventMessageFactory.publish(topic, topic, PublishMessageType.Data, ("{doId:'" + topic + "'}").getBytes()));
        publisher.subscribe("b", "test/topics", true, EventMessageFactory.subscribeTopic("x", "b", "test/topics", true));
        await(() -> peer.received.contains("b"));
        assertFalse(peer.received.contains("a"));
    }

    @Test
    void peekDBDumpsATable() {
        repo("kappa", true);
        // peekDB is static and dumps every record of the table it is given.
        assertTrue(Controller.peekDB(Storage.repoTable).contains(
                json("{doId:'demo/kappa',description:'about kappa',repoName:'kappa'}")));
    }

    @Test
    void aFailedRepublishAnswersUnknownError() {
        DoipMessage request = EventMessageFactory.publish("x/1", TOPIC, PublishMessageType.Data, new byte[0]);
        // A publish with an empty body and a null first argument must give UnKnownError as the
        // response, not an exception.
        DoipMessage response = new RegistrySubscriber(null, TOPIC).receiveData(TOPIC, "x/1", request);
        assertEquals(DoipResponseCode.UnKnownError, response.header.parameters.response);
    }
}
