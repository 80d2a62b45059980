package uk.co.veltebex.boogiebounce;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.veltebex.boogiebounce.server.AppServer;

/**
 * Puts the server replacement under Volley's transport, so that every request of the app's real
 * queue reaches it and none leaves the machine. Requests are answered one at a time, in the order
 * the app queued them, so that their answers reach the main thread in that order too.
 */
@Implements(HurlStack.class)
public class ShadowHurlStack {

    public static AppServer server = new AppServer();
    private static final Object LOCK = new Object();
    private static int lastAnswered;

    /** A new, empty server for the next run; the app's queue numbers its requests from 1 again. */
    public static AppServer reset() {
        synchronized (LOCK) {
            server = new AppServer();
            lastAnswered = 0;
            return server;
        }
    }

    @Implementation
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws AuthFailureError, InterruptedException {
        AppServer.Reply reply;
        synchronized (LOCK) {
            long deadline = System.currentTimeMillis() + 500;
            while (request.getSequence() > lastAnswered + 1 && System.currentTimeMillis() < deadline) {
                LOCK.wait(20);
            }
            // Lets the answer before this one reach the main thread first.
            Thread.sleep(10);
            byte[] body = request.getBody();
            String method = request.getMethod() == Request.Method.PATCH ? "PATCH" : request.getMethod() == Request.Method.POST ? "POST" : "GET";
            reply = server.handle(method, request.getUrl(), body == null ? null : new String(body, StandardCharsets.UTF_8), request.getHeaders());
            lastAnswered = Math.max(lastAnswered, request.getSequence());
            LOCK.notifyAll();
        }
        List<Header> headers = new ArrayList<>();
        headers.add(new Header("Content-Type", "application/json"));
        return new HttpResponse(reply.status, headers, reply.body.getBytes(StandardCharsets.UTF_8));
    }
}
