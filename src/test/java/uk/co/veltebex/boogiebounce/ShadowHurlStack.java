package uk.co.veltebex.boogiebounce;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uk.co.veltebex.boogiebounce.server.AppServer;

/**
 * Puts the server replacement under Volley's transport, so that every request of the app's real
 * queue reaches it and none leaves the machine. A test may make a path slow, or fail it as a lost
 * connection would.
 */
@Implements(HurlStack.class)
public class ShadowHurlStack {

    public static AppServer server = new AppServer();
    /** Requests to these paths fail with the exception given, before reaching the server. */
    public static final Map<String, IOException> failures = new ConcurrentHashMap<>();
    /** Requests to this path are answered a moment later than the others. */
    public static volatile String slow = "";

    /** A new, empty server for the next run, with no slow or failing path. */
    public static AppServer reset() {
        failures.clear();
        slow = "";
        return server = new AppServer();
    }

    @Implementation
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws AuthFailureError, InterruptedException, IOException {
        String path = URI.create(request.getUrl()).getPath();
        Thread.sleep(path.equals(slow) ? 300 : 10);
        if (failures.containsKey(path)) {
            throw failures.get(path);
        }
        byte[] body = request.getBody();
        String method = request.getMethod() == Request.Method.PATCH ? "PATCH" : request.getMethod() == Request.Method.POST ? "POST" : "GET";
        AppServer.Reply reply = server.handle(method, request.getUrl(), body == null ? null : new String(body, StandardCharsets.UTF_8), request.getHeaders());
        List<Header> headers = new ArrayList<>();
        headers.add(new Header("Content-Type", "application/json"));
        return new HttpResponse(reply.status, headers, reply.body.getBytes(StandardCharsets.UTF_8));
    }
}
