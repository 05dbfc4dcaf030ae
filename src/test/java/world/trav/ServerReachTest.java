/*
 * Checks that both of the app's ways to call the server, the ServerRequest task and the Retrofit
 * HttpClient, reach the replacement server and get the signed-up user back.
 */
package world.trav;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Bundle;
import cc.jalralix.trav.app.ServerRequest;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import world.trav.network.HttpClient;

/** The app's two transports, ServerRequest and the Retrofit HttpClient, reach the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServerReachTest {
    @Test
    public void serverRequestAndHttpClientReachTheServer() throws Exception {
        AppRun.boot();
        String id = AppRun.signUp("Ann Lee", "ann@example.com", "secret1");

        AtomicReference<Bundle> reply = new AtomicReference<>();
        ServerRequest.Task task = new ServerRequest.Task();
        task.api = "api/user/" + id;
        // A failed request stores an empty Bundle so the wait still ends, and the assertion below
        // then fails on it.
        new ServerRequest(RuntimeEnvironment.getApplication(), 1, (code, ok, data) -> reply.set(ok ? data : new Bundle()))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
        AppRun.waitFor("user reply", () -> reply.get() != null);
        assertTrue(reply.get().getString(ServerRequest.RETURN_STRING).contains("\"name\":\"Ann Lee\""));

        // The call blocks until the Retrofit request answers, so no wait is needed here.
        String author = HttpClient.Companion.getInstance(RuntimeEnvironment.getApplication()).getTravAPI().getTraveller(id).blockingGet().getJson();
        // The body is the assertion message, so a failure shows what came back.
        assertTrue(author, author.contains("ann@example.com") || author.contains("Ann Lee"));
    }
}
