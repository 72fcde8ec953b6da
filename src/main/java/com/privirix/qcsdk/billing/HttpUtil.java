/*
 * Performs blocking HTTP and HTTPS requests over URLConnection and maps every outcome to a
 * ResponseCallback. The body of a 200 reply, decrypted if a handler is given, goes to onSuccess;
 * anything else goes to onError with a status or a sentinel code. requestAsync runs request on a
 * fresh thread, so callbacks fire off the caller's thread. buildQuery forms the bodies ApiClient
 * sends, and the hostname verifier restricts HTTPS hosts when options is non-null.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class HttpUtil {

    public enum Protocol {
        HTTP,
        HTTPS
    }

    public enum HttpMethod {
        GET,
        POST,
        PUT
    }

    /**
     * onError receives an HTTP status, 408 for timeouts, -1 for an unknown host, or 0 for any
     * other exception; request always passes a non-null exception.
     */
    public static interface ResponseCallback {
        public void onSuccess(String message);
        public void onError(int code, String message, Exception exception);
    }

    public static interface DecryptHandler {
        String decrypt(String message);
    }

    /**
     * Has no members. Only whether a non-null instance is passed matters, because request then
     * installs hostnameVerifier.
     */
    public static interface HttpsOptions {

    }

    public static final String[] allowedHosts = new String[]{
            "graph.facebook.com",
    };

    /**
     * The host name must match either allowedHosts or the single expected SDK host. That expected
     * host is the partner host when the name contains the partner domain; otherwise it is the
     * region host, whose prefix depends on whether SdkConfig.region is Singapore. A host for the
     * other region is therefore rejected.
     */
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            if (TextUtils.isEmpty(hostname))
                return false;
            // Only known hosts are accepted, and their certificate must still match the host name
            return (Arrays.asList(allowedHosts).contains(hostname) || (hostname.contains("sdk.partner.example") ? "sdk.partner.example" : ((SdkConfig.Region.Singapore.equals(SdkConfig.region) ? "sdk-sg" :"sdk-hw") + ".gamesdk.example")).equals(hostname))
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public static HttpsOptions defaultOptions = new HttpsOptions() {
    };

    /**
     * With encode true, keys and values are UTF-8 URL-encoded and null values are skipped; for
     * example, b mapped to "x y" and c mapped to null gives b=x+y. With encode false, values are
     * appended raw, and a null becomes the text null. Pair order follows the map's iteration
     * order. The trailing & is removed, and an empty map gives an empty string.
     */
    public static String buildQuery(Map<String, Object> params, boolean encode) {
        StringBuilder queryBuilder = new StringBuilder();
        if (encode) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    String encodedKey = null;
                    try {
                        encodedKey = URLEncoder.encode(key, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String encodeValue = null;
                    try {
                        encodeValue = URLEncoder.encode(value.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    queryBuilder.append(encodedKey).append("=").append(encodeValue).append("&");
                }
            }
        } else {
            for (String key : params.keySet()) {
                queryBuilder.append(key).append("=").append(params.get(key)).append("&");
            }
        }
        if (queryBuilder.length() > 0 && queryBuilder.charAt(queryBuilder.length() - 1) == '&')
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
        return queryBuilder.toString();
    }

    /**
     * Runs on the calling thread and blocks until the reply is read. No failure escapes; every
     * failure ends in callback.onError when a callback is given.
     */
    public static void request(String urlString,
                               Map<String, String> headers,
                               String message,
                               HttpMethod method,
                               DecryptHandler decryptor,
                               HttpsOptions options,
                               ResponseCallback callback) {
        try {
            URL url = new URL(urlString);
            Protocol protocol = null;
            if (url.getProtocol().toLowerCase().equals("https")) {
                protocol = Protocol.HTTPS;
            } else if (url.getProtocol().toLowerCase().equals("http")) {
                protocol = Protocol.HTTP;
            } else {
                // Any other scheme ends in the generic catch below and reaches onError with code
                // 0.
                throw new Exception("Unsupported protocol " + url.getProtocol());
            }
            URLConnection urlConnection = url.openConnection();
            // Connect and read each time out after 10 seconds; a SocketTimeoutException then
            // reaches onError as 408.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setUseCaches(false);

            if (protocol == Protocol.HTTPS) {
                // The custom verifier is installed only when options is non-null; with null
                // options the platform's default check stays in place.
                if (options != null) {
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
                }
            }
            if (headers != null) {
                for (String key : headers.keySet()) {
                    urlConnection.setRequestProperty(key, headers.get(key));
                }
            }
            // GET sets no method and relies on the connection's default.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                final String methodName = (method == HttpMethod.POST) ? "POST" : "PUT";
                if (protocol == Protocol.HTTPS) {
                    ((HttpsURLConnection)urlConnection).setRequestMethod(methodName);
                } else {
                    ((HttpURLConnection)urlConnection).setRequestMethod(methodName);
                }
            }

            // Writing the body opens the connection, so headers and method must already be set by
            // this point.
            if (message != null) {
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(message.getBytes("UTF-8"));
                urlConnection.getOutputStream().flush();
                urlConnection.getOutputStream().close();
            }

            InputStream inputStream = null;
            int statusCode = (protocol == Protocol.HTTPS) ? ((HttpsURLConnection)urlConnection).getResponseCode() : ((HttpURLConnection)urlConnection).getResponseCode();
            // Only exactly 200 counts as success. A 201 or 204, for example, reads the error
            // stream and goes to onError with that status.
            if (HttpURLConnection.HTTP_OK == statusCode) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = (protocol == Protocol.HTTPS) ? ((HttpsURLConnection)urlConnection).getErrorStream() : ((HttpURLConnection)urlConnection).getErrorStream();
            }

            StringBuilder resultBuilder = new StringBuilder();
            // A reply without a body has no error stream; its status code still reaches the callback.
            try {
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        resultBuilder.append(line);
                    }
                }
            } finally {
                // Disconnecting also closes the stream, when reading fails midway too.
                if (urlConnection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection)urlConnection).disconnect();
                } else {
                    ((HttpURLConnection)urlConnection).disconnect();
                }
            }

            String receivedMessage = resultBuilder.toString();

            if (callback != null) {
                if (HttpURLConnection.HTTP_OK == statusCode) {
                    if (decryptor != null) {
                        // A failed decrypt throws here, inside the try, so the generic catch turns
                        // it into onError with code 0. An exception thrown from onSuccess itself
                        // also ends up in onError.
                        receivedMessage = decryptor.decrypt(receivedMessage);
                        if (receivedMessage == null) {
                            throw new RuntimeException("Decode message failed");
                        }
                    }
                    callback.onSuccess(receivedMessage);
                } else {
                    // The non-200 body is passed as the message without being decrypted.
                    callback.onError(statusCode, receivedMessage, new Exception("Response code " + statusCode));
                }
            }
        } catch (TimeoutException te) {
            if (callback != null) {
                callback.onError(java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Request timeout", te);
            }
        } catch (SocketTimeoutException ste) {
            if (callback != null) {
                callback.onError(java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Request timeout", ste);
            }
        } catch (UnknownHostException ue) {
            // Callbacks treat -1 like 0 and choose their wording from the message text.
            if (callback != null) {
                callback.onError(-1, ue.getLocalizedMessage(), ue);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(0, e.getLocalizedMessage(), e);
            }
        }
    }

    public static void requestAsync(final String url,
                                    final Map<String, String> headers,
                                    final String message,
                                    final HttpMethod method,
                                    final DecryptHandler decryptor,
                                    final HttpsOptions options,
                                    final ResponseCallback callback) {
        // Starts one new thread per call, with no pool. The callback runs on that thread, so UI
        // work in callbacks has to be posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(url, headers, message, method, decryptor, options, callback);
            }
        }).start();
    }
}
