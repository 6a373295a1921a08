// An example host. It does the contract engine's part (creates the Controller from a script value
// and calls its public methods) and the DOIP endpoint's part (serves it on the in-process network
// of stubs/), and no more. Usage: RegistryHost <registry.json> [<repo.json>...], then a line of
// standard input a call: "<method> [args...]" or "send [doId, operation, attributes, body]".
package org.syrorio.datanet.registry.example;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.syrorio.datanet.registry.Controller;
import org.syrorio.datanet.registry.RegistryBroker;
import org.syrorio.datanet.registry.Storage;
import org.syrorio.doip.audit.AuditDoaClient;
import org.syrorio.doip.audit.EndpointConfig;
import org.syrorio.doip.audit.client.AuditDoipClient;
import org.syrorio.doip.audit.client.AuditIrpClient;
import org.syrorio.doip.audit.config.TempConfigStorage;
import org.syrorio.doip.codec.JsonDoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessage;
import org.syrorio.doip.codec.doipMessage.DoipMessageFactory;
import org.syrorio.doip.codec.doipMessage.DoipResponseCode;
import org.syrorio.doip.endpoint.event.TopicHandler;
import org.syrorio.sc.boundry.utils.RocksDBUtil;
import org.syrorio.sc.util.JsonUtil;
import wrp.jdk.nashorn.api.scripting.ScriptObjectMirror;

/**
 * Command-line host that builds the registry Controller from a JSON config and puts it, and any
 * repositories, on the AuditDoipClient endpoint table. It then turns each line of standard input
 * into a Controller call or a DOIP request and prints the JSON answer.
 */
public class RegistryHost {
    private static final Gson GSON = new Gson();

    public static void main(String[] args) throws Exception {
        // The registry must be served first, from args[0]; the Controller returned is the target
        // of every later input line, and each remaining argument is a repository config.
        Controller controller = serveRegistry(JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject());
        for (int i = 1; i < args.length; i++)
            serveRepository(JsonParser.parseString(Files.readString(Path.of(args[i]))).getAsJsonObject());
        // A peer that prints each update it gets: subscribe "peer" to the registry's topic to see them.
        AuditDoipClient.serve("peer", new TopicHandler() {
            // Prints the published body inside a {"peer received": ...} line and answers Success
            // on the request, so the publisher's synchronous send gets a reply.
            public DoipMessage handlePublish(DoipMessage request) {
                System.out.println("{\"peer received\":" + request.body.getDataAsJsonString() + "}");
                return new DoipMessageFactory.DoipMessageBuilder().createResponse(DoipResponseCode.Success, request).create();
            }

            // Both Subscribe and Unsubscribe reach this method, and this peer accepts neither; it
            // only receives.
            public DoipMessage handleSubscribe(DoipMessage request) {
                return null;
            }
        });
        // UTF-8 so that non-ASCII arguments, such as Chinese text, reach the Controller unchanged.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // A failing line does not end the loop: it is printed as {"error": ...} and reading
            // goes on.
            try {
                if (!line.isBlank())
                    System.out.println(call(controller, line.trim()));
            } catch (Exception e) {
                JsonObject error = new JsonObject();
                // Method.invoke wraps an exception thrown inside a Controller method in
                // InvocationTargetException, so the cause, when present, is the error actually
                // raised.
                error.addProperty("error", String.valueOf(e.getCause() == null ? e : e.getCause()));
                System.out.println(error);
            }
        }
        // Ends the process with status 0 at end of input, stopping any threads the served
        // endpoints still run.
        System.exit(0);
    }

    /**
     * Wraps the config as a script object, the form the contract engine passes, and serves the
     * Controller under prefix + "/" + repoName from the same config, e.g. prefix "demo" and
     * repoName "registry" give "demo/registry". It returns the Controller so callers can also call
     * it directly.
     */
    public static Controller serveRegistry(JsonObject config) {
        Controller controller = Controller.newInstance(new ScriptObjectMirror(config));
        AuditDoipClient.serve(new TempConfigStorage(config.toString()).loadAsEndpointConfig().getDoId(), controller);
        return controller;
    }

    // A repository: its router record, and a RegistryBroker on <doId>/updateDoMeta served under its doId.
    public static String serveRepository(JsonObject config) {
        // Building the AuditIrpClient also registers this doId in the in-process router, with
        // handle value "name" set to repoName.
        EndpointConfig endpoint = new TempConfigStorage(config.toString()).loadAsEndpointConfig();
        String doId = new AuditIrpClient(endpoint).getEndpointInfo().getDoId();
        // Each repository's broker keeps its store in ./broker-<repoName> under the working
        // directory and listens on its own topic, e.g. demo/alpha/updateDoMeta.
        AuditDoipClient.serve(doId, new RegistryBroker("./broker-" + endpoint.repoName,
                new AuditDoaClient(doId, endpoint, null), doId + "/updateDoMeta"));
        return doId;
    }

    /**
     * Splits the line at the first space into a name and a JSON array of arguments, e.g. "searchDo
     * [[{...}],0,10]" gives searchDo with 3 arguments; a line with no space means no arguments.
     * "send" is sent as a DOIP request, and any other name goes to the first public Controller
     * method with that name and argument count.
     */
    static String call(Controller controller, String line) throws Exception {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        // substring(space) keeps the leading space, which JSON parsing skips.
        JsonArray args = space < 0 ? new JsonArray() : JsonParser.parseString(line.substring(space)).getAsJsonArray();
        if (name.equals("send"))
            return JsonUtil.toJson(JsonDoipMessage.fromDoipMessage(send(args)));
        // getMethods also lists public static and inherited methods; for a static one such as
        // peekDB, invoke ignores the controller argument.
        for (Method method : Controller.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size())
                continue;
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                // ScriptObjectMirror parameters get the raw JSON wrapped as the engine would pass
                // it. RocksDBUtil parameters name a public static field of Storage, so "repoTable"
                // gives Storage.repoTable, and every other type is converted by Gson.
                Class<?> type = method.getParameterTypes()[i];
                if (type == ScriptObjectMirror.class)
                    values[i] = new ScriptObjectMirror(args.get(i));
                else if (type == RocksDBUtil.class)
                    values[i] = Storage.class.getField(args.get(i).getAsString()).get(null);
                else
                    values[i] = GSON.fromJson(args.get(i), type);
            }
            // The result of any type is printed as JSON; a void method's null prints as "null".
            return GSON.toJson(method.invoke(controller, values));
        }
        // Reached when no method has both this name and this number of arguments.
        throw new IllegalArgumentException("no public method " + name + " with " + args.size() + " arguments");
    }

    // Sends [doId, operation, attributes, body] to the endpoint served under doId, as a peer would.
    static DoipMessage send(JsonArray args) {
        // A JSON string body is sent as its bare text; an object, array or number is sent as its
        // JSON text, e.g. "hi" gives hi and {"a":1} gives {"a":1}.
        JsonElement body = args.get(3);
        DoipMessage message = new DoipMessageFactory.DoipMessageBuilder()
                .createRequest(args.get(0).getAsString(), args.get(1).getAsString())
                .setBody((body.isJsonPrimitive() ? body.getAsString() : body.toString()).getBytes(StandardCharsets.UTF_8))
                .create();
        // Attributes are set on the built header, and args[2] must be a JSON object.
        message.header.parameters.attributes = args.get(2).getAsJsonObject();
        // The client throws if nothing is served under the doId; the handler receives a Gson copy
        // of the message, not this object.
        return new AuditDoipClient(args.get(0).getAsString()).sendMessageSync(message);
    }
}
