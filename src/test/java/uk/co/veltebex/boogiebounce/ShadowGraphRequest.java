package uk.co.veltebex.boogiebounce;

import android.net.Uri;

import com.facebook.GraphRequest;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Facebook's Graph server, which can't be had here. Each connection the SDK opens for
 * a Graph request is answered on the machine, when the SDK reads it on its own thread. GET me with
 * the signed-in account's access token gives that account's id, name and e-mail, as many of them as
 * the request's fields ask for; every other request gets a Graph error. No account is signed in
 * until a test's own call signs one in.
 */
@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    private static JSONObject account;
    private static String accountToken;

    /** Signs an account in; returns the access token that Facebook's login page hands out for it. */
    public static synchronized String signIn(String id, String name, String email) throws JSONException {
        account = new JSONObject().put("id", id).put("name", name).put("email", email);
        accountToken = UUID.randomUUID().toString().replace("-", "");
        return accountToken;
    }

    /** No account signed in, as in a new process. */
    public static synchronized void reset() {
        account = null;
        accountToken = null;
    }

    @Implementation
    protected static HttpURLConnection createConnection(URL url) {
        return new GraphConnection(url);
    }

    private static synchronized String answer(GraphConnection connection) throws JSONException {
        Uri request = Uri.parse(connection.getURL().toString());
        if (!"GET".equals(connection.getRequestMethod()) || !request.getPath().endsWith("/me")) {
            connection.status(400);
            return error("Unsupported request", "GraphMethodException", 100);
        }
        if (account == null || !accountToken.equals(request.getQueryParameter("access_token"))) {
            connection.status(400);
            return error("Invalid OAuth access token", "OAuthException", 190);
        }
        String fields = request.getQueryParameter("fields");
        JSONObject me = new JSONObject();
        for (String field : (fields == null ? "id,name" : fields).split(",")) {
            me.putOpt(field, account.opt(field));
        }
        connection.status(200);
        return me.toString();
    }

    private static String error(String message, String type, int code) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code)).toString();
    }

    /** A connection that never leaves the machine: the stand-in answers it when it is first read. */
    private static class GraphConnection extends HttpURLConnection {
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private byte[] body;

        GraphConnection(URL url) {
            super(url);
        }

        void status(int code) {
            responseCode = code;
        }

        private synchronized byte[] body() {
            if (body == null) {
                try {
                    body = answer(this).getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            return body;
        }

        @Override
        public int getResponseCode() {
            body();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body());
        }

        @Override
        public InputStream getErrorStream() {
            return getInputStream();
        }

        @Override
        public OutputStream getOutputStream() {
            return sent;
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
