// Stand-in for the sign-in server (Config.OXYGEN_URL): OAuth 1.0 request token, authorize page,
// access token and its renewal, the user's profile, entitlements and trial. One user signs in. It
// grants nothing: the entitlement answer holds none and the trial answer always refuses.
package com.evrinex.server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OxygenServer extends HttpsStandIn {
    public static final String USER_ID = "TESTUSER1";
    public static final String FIRST_NAME = "Ada";
    public static final String LAST_NAME = "Builder";

    /** Request token → its callback, until it is authorized or exchanged. */
    private final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
    /** Request token → verifier given by the authorize page. */
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    /** Access tokens and session handles that are valid now. */
    private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<String, Boolean>();

    /** Forgets every token, so that work left running by an earlier test is refused. */
    public void clear() {
        callbacks.clear();
        verifiers.clear();
        accessTokens.clear();
        sessions.clear();
    }

    public boolean isSignedIn(String accessToken) {
        return accessToken != null && accessTokens.containsKey(accessToken);
    }

    /** The access token of the request: from its authorization header or its signed query. */
    String token(HttpExchange exchange) {
        String token = authorization(exchange).get("oauth_token");
        return token != null ? token : query(exchange).get("oauth_token");
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.equals("/OAuth/RequestToken")) {
            String token = "rt" + UUID.randomUUID();
            callbacks.put(token, query.get("oauth_callback"));
            send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret()
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/OAuth/Authorize")) {
            // The page signs the user in at once and sends the browser to the registered callback.
            String token = query.get("oauth_token");
            String location;
            if (token == null || !callbacks.containsKey(token)) {
                location = query.get("x_oauth_return_to_url");
            } else {
                String verifier = "v" + UUID.randomUUID();
                verifiers.put(token, verifier);
                location = callbacks.get(token) + "?oauth_token=" + encode(token) + "&oauth_verifier=" + verifier;
            }
            exchange.getResponseHeaders().set("Location", location);
            send(exchange, 302, "text/html", "<a href=\"" + location + "\">continue</a>");
        } else if (path.equals("/OAuth/AccessToken")) {
            String token = token(exchange);
            String verifier = query.get("oauth_verifier");
            String session = query.get("oauth_session_handle");
            if (verifier != null && verifier.equals(verifiers.remove(token))) {
                callbacks.remove(token);
                session = "sh" + UUID.randomUUID();
                sessions.put(session, true);
            } else if (session == null || !sessions.containsKey(session) || !accessTokens.containsKey(token)) {
                send(exchange, 401, "text/plain", "oauth_problem=token_rejected");
                return;
            } else {
                accessTokens.remove(token);
            }
            String accessToken = "at" + UUID.randomUUID();
            accessTokens.put(accessToken, true);
            send(exchange, 200, "text/plain", "oauth_token=" + accessToken + "&oauth_token_secret=" + secret()
                    + "&oauth_session_handle=" + session + "&oauth_expires_in=3600&oauth_authorization_expires_in=86400"
                    + "&x_oauth_user_name=" + encode(FIRST_NAME + " " + LAST_NAME) + "&x_oauth_user_guid=" + USER_ID);
        } else if (!isSignedIn(token(exchange))) {
            send(exchange, 401, "text/plain", "oauth_problem=token_rejected");
        } else if (path.equals("/api/accounts/v1/user/@me")) {
            send(exchange, 200, "application/json", "{\"user\":{\"Id\":\"" + USER_ID + "\",\"Profile\":{\"FirstName\":\""
                    + FIRST_NAME + "\",\"LastName\":\"" + LAST_NAME + "\"},\"UserProfessionalInfo\":{\"Company\":\"\","
                    + "\"JobTitle\":\"\"},\"Email\":\"ada@localhost\"}}");
        } else if (path.equals("/api/services/entitlements/v1/user/@me")) {
            send(exchange, 200, "application/json", "{\"entitlements\":[]}");
        } else if (path.equals("/api/trial/v1/user/" + USER_ID + "/service/formittrial")
                && exchange.getRequestMethod().equals("POST")) {
            send(exchange, 200, "text/xml", "<Response><OperationStatus>Failure</OperationStatus></Response>");
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    /** Where the authorize page sends the browser for this address, as a browser would follow it. */
    public String redirect(String authorizeUrl) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) URI.create(authorizeUrl).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    private static String secret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
