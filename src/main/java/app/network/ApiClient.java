/*
 * Wraps Volley for the app's JSON API. A caller sets one ResponseListener, then sends through
 * postObject or getRequest, which both reach send. send builds a JsonRequest for the API root plus
 * the tag, adds the bearer token from the current session, and queues it with a thirty second
 * timeout, no retries and no caching. Every outcome comes back through the listener with the tag:
 * either a parsed reply with a null error, or an ApiResponse built from the failure together with
 * the VolleyError. ApiResponse can also be passed as the reply class, and Gson then reads it
 * through its own deserializer.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.fenmelix.ecampus.customs.ECampusAppController;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.JsonAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's requests to the API root through the shared Volley queue. A request's tag is the
 * path after the API root; it comes back with the reply, which is parsed into the class the caller
 * asked for. Error replies reach the listener as an {@link ApiResponse}.
 */
public class ApiClient {

    /**
     * Per-attempt timeout in milliseconds; with zero retries it is also the whole wait.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Message used when neither the server nor Volley gives any text.
     */
    private static final String GENERIC_ERROR = "Something went wrong, please try again";

    /**
     * One listener per client: a later set replaces the earlier one, and with none set, replies
     * are dropped.
     */
    private ResponseListener responseListener;

    public interface ResponseListener {
        void onResponseReceived(Object response, String tag, VolleyError error);
    }

    public static String getServerRoot() {
        // The root can be overridden through the ecampus.server system property. It must end in a
        // slash because the api and public paths are appended directly.
        return System.getProperty("ecampus.server", "https://portal.example/api-ecampus/");
    }

    public static String getApiRoot() {
        return getServerRoot() + "api/";
    }

    public static String getPublicRoot() {
        return getServerRoot() + "public/";
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Sends a request with a JSON body: a JSONObject or a JSON string.
     */
    public void postObject(int method, Object body, String tag, Class<?> cls) {
        // Any object is sent as its toString text, so a JSONObject becomes its JSON form and a
        // String passes as it is.
        send(method, body == null ? null : body.toString(), tag, cls);
    }

    /**
     * Sends a request without a body.
     */
    public void getRequest(int method, String tag, Class<?> cls) {
        send(method, null, tag, cls);
    }

    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) ECampusAppController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Online means an active network that reports connected; a network that is still
        // connecting counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private void send(int method, String body, final String tag, final Class<?> cls) {
        // The tag is both the URL path and the value handed back, so listeners tell replies apart
        // by comparing it with the path they sent.
        JsonRequest request = new JsonRequest(method, getApiRoot() + tag, body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Object parsed;
                        // A reply that arrives but does not parse is reported like a network
                        // failure, wrapped in a ParseError, so the listener never sees a
                        // half-parsed object.
                        try {
                            parsed = parse(response, cls);
                        } catch (Exception e) {
                            ParseError parseError = new ParseError(e);
                            deliver(ApiResponse.from(parseError), tag, parseError);
                            return;
                        }
                        deliver(parsed, tag, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        deliver(ApiResponse.from(error), tag, error);
                    }
                });
        // The tag also lets holders of the queue cancel pending requests by path.
        request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        ECampusAppController.getInstance().getRequestQueue().add(request);
    }

    private void deliver(Object response, String tag, VolleyError error) {
        if (responseListener != null) {
            responseListener.onResponseReceived(response, tag, error);
        }
    }

    private static Object parse(String body, Class<?> cls) throws Exception {
        // String, JSONObject and JSONArray get the body as text or through org.json; any other
        // class goes through Gson.
        if (cls == null || cls == String.class) {
            return body;
        } else if (cls == JSONObject.class) {
            return new JSONObject(body);
        } else if (cls == JSONArray.class) {
            return new JSONArray(body);
        }
        Object parsed = new Gson().fromJson(body, cls);
        // Gson returns null for an empty body; that case is turned into an exception, so callers
        // never get a null success.
        if (parsed == null) {
            throw new JsonParseException("Empty reply");
        }
        return parsed;
    }

    private static String getToken() {
        // Without a session, or with a null token, requests go out without an Authorization
        // header.
        if (ECampusAppController.getUserSession() == null) {
            return "";
        }
        String token = ECampusAppController.getUserSession().getUser().getToken();
        return token == null ? "" : token;
    }

    /**
     * A request whose body is JSON text and whose reply is the body string, read as UTF-8 unless
     * the reply names another charset.
     */
    private static class JsonRequest extends StringRequest {

        private final String body;

        JsonRequest(int method, String url, String body, Response.Listener<String> listener,
                    Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            this.body = body;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            String token = getToken();
            // An empty token means no Authorization header at all, rather than a bare Bearer
            // prefix.
            if (!token.isEmpty()) {
                headers.put("Authorization", "Bearer " + token);
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // A null body sends no request body, as for a GET.
            return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String parsed;
            try {
                // Example: a reply with a text/plain charset=ISO-8859-1 content type is decoded
                // with that charset; a reply naming no charset falls back to UTF-8.
                parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data, StandardCharsets.UTF_8);
            }
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * What an error reply carries: the server's {"message": "...", "body": "..."}. Gson reads it
     * through its own deserializer, so the exception fields of the superclass are never touched.
     */
    @JsonAdapter(ApiResponse.Deserializer.class)
    public static class ApiResponse extends VolleyError {

        /**
         * Kept apart from the superclass message, so getMessage returns this value however the
         * object was built.
         */
        private String message;
        private String body;

        public ApiResponse(String message, String body) {
            super(message);
            this.message = message;
            this.body = body;
        }

        @Override
        public String getMessage() {
            return message;
        }

        public String getBody() {
            return body;
        }

        /**
         * Builds the reply from a failed request: the JSON body's message and body (the message
         * when it has no body), or for a failure without a body the error's own message.
         */
        static ApiResponse from(VolleyError error) {
            NetworkResponse networkResponse = error.networkResponse;
            // A reply with a body is read as an error document. Failures without one, such as a
            // timeout or no connection, use the error's own message.
            if (networkResponse != null && networkResponse.data != null && networkResponse.data.length > 0) {
                String text;
                try {
                    text = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    text = new String(networkResponse.data, StandardCharsets.UTF_8);
                }
                try {
                    JsonElement element = JsonParser.parseString(text);
                    if (element.isJsonObject()) {
                        return read(element.getAsJsonObject());
                    }
                } catch (JsonParseException e) {
                    // Not JSON: the text itself is the message.
                }
                // Example: a plain text body, or a JSON array such as [1], ends here, with the raw
                // text serving as both message and body.
                return new ApiResponse(text, text);
            }
            String message = error.getMessage();
            if (message == null || message.isEmpty()) {
                message = GENERIC_ERROR;
            }
            return new ApiResponse(message, message);
        }

        private static ApiResponse read(JsonObject object) {
            String message = asText(object.get("message"));
            String body = asText(object.get("body"));
            if (message == null) {
                // Example: {"body":"x"} gives x for both; {} gives the generic message for both;
                // {"message":"m"} gives m for both.
                message = body == null ? GENERIC_ERROR : body;
            }
            if (body == null) {
                body = message;
            }
            return new ApiResponse(message, body);
        }

        private static String asText(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return null;
            }
            // Strings come back unquoted, numbers and booleans as their text, and objects and
            // arrays as compact JSON.
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        }

        public static class Deserializer implements JsonDeserializer<ApiResponse> {
            @Override
            public ApiResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // Anything but a JSON object fails the Gson parse, which send then reports as a
                // ParseError.
                if (json == null || !json.isJsonObject()) {
                    throw new JsonParseException("Not an error reply: " + json);
                }
                return read(json.getAsJsonObject());
            }
        }
    }
}
