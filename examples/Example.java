/*
 * Shows the library's two ways of calling the API. The track, identify, watch, setIdentity and
 * setGroup calls go through LorvoRix after configure, and flush is then called on them.
 * Watcher.create and Watcher.delete are direct calls that hand back a Response.
 */
import io.lorvorix.Config;
import io.lorvorix.LorvoRix;
import io.lorvorix.model.ApiResource;
import io.lorvorix.model.Watcher;
import io.lorvorix.request.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * An application's use of the library. Run with the API host as its argument, e.g. 127.0.0.1:8080.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The host comes from args[0], so running with no argument throws
        // ArrayIndexOutOfBoundsException. With httpSecure(false) the calls go over plain HTTP.
        LorvoRix.configure(Config.builder("example-token", "shop", "development")
            .apiHost(args[0])
            .httpSecure(false)
            .build());

        Map<String, Object> order = new HashMap<String, Object>();
        order.put("orderId", 42);
        LorvoRix.track("Order Placed", order);
        LorvoRix.identify("user-1");
        LorvoRix.watch("signup-flow");

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("plan", "pro");
        LorvoRix.setIdentity("user-1", properties);
        LorvoRix.setGroup("team-1", properties);
        LorvoRix.flush();

        Map<String, Object> watcher = new HashMap<String, Object>();
        watcher.put("templateFlow", "signup-flow");
        Response created = Watcher.create(watcher);
        System.out.println("Watcher.create: " + created.status + " " + created.body);
        // The create answer's body is read as JSON into a Map. Its "id" field is cast to String
        // and passed to the delete call.
        String id = (String) ApiResource.GSON.fromJson(created.body, Map.class).get("id");
        Response deleted = Watcher.delete(id);
        System.out.println("Watcher.delete: " + deleted.status + " " + deleted.body);

        // Called last, after the direct calls have already returned.
        LorvoRix.shutdown();
    }
}
