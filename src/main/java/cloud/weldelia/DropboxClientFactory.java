/*
 * Keeps one shared Dropbox client in static fields, along with the token or credential it was
 * built from, and lazily builds one request config that every client reuses. The init methods
 * compare the new input with the stored access token and the kind of client, and rebuild only when
 * one of them changed. getClient fails until some init or update method has run.
 */
package cloud.weldelia;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Holds the app's one Dropbox client, built from an OAuth credential (which the SDK refreshes in
 * place) or from a legacy access token. The init methods keep a client made from the same
 * token; the update methods always build a new one.
 */
public class DropboxClientFactory {
    private static DbxClientV2 client;
    private static DbxCredential currentCredential;
    private static String accessToken;
    private static DbxRequestConfig requestConfig;

    /**
     * While the system property "dropbox.server" (for example "http://127.0.0.1:8080") is set,
     * every request goes to that server instead of Dropbox's hosts: the replacement server
     * (stubs/servers) that runs and tests start.
     */
    public static DbxRequestConfig getRequestConfig() {
        if (requestConfig == null) {
            // Built once; the property is read on every request, so setting or clearing it later
            // still takes effect.
            requestConfig = DbxRequestConfig.newBuilder("CallRecorder")
                    .withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                        @Override
                        protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                            final String server = System.getProperty("dropbox.server");
                            return super.prepRequest(server == null ? url : url.replaceFirst("^https://[^/]+", server), headers, streaming);
                        }
                    }).build();
        }
        return requestConfig;
    }

    public static void initToken(String token) {
        // Rebuilds when no client exists, when the current client was built from a credential, or
        // when the token differs from the stored one.
        if (client == null || currentCredential != null || !token.equals(accessToken)) {
            updateToken(token);
        }
    }

    public static void updateToken(String token) {
        currentCredential = null;
        accessToken = token;
        client = new DbxClientV2(getRequestConfig(), token);
    }

    public static void initCredential(DbxCredential credential) {
        // Mirror of initToken: a client built from a plain token is always replaced, and a
        // credential whose access token matches the stored one keeps the existing client.
        if (client == null || currentCredential == null || !credential.getAccessToken().equals(accessToken)) {
            updateCredential(credential);
        }
    }

    public static void updateCredential(DbxCredential credential) {
        currentCredential = credential;
        accessToken = credential.getAccessToken();
        client = new DbxClientV2(getRequestConfig(), credential);
    }

    public static DbxCredential getCurrentCredential() {
        return currentCredential;
    }

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }
}
