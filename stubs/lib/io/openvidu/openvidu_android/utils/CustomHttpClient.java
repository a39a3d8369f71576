// Stand-in for OpenVidu's Android client classes (not served): real HTTPS calls with OkHttp to the
// given base URL, each with the given Basic authorization header. Like the development client it
// stands for, it accepts the server's self-signed certificate.
package io.openvidu.openvidu_android.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CustomHttpClient {
    private final OkHttpClient client;
    private final String baseUrl;
    private final String basicAuth;

    public CustomHttpClient(String baseUrl, String basicAuth) {
        this.baseUrl = baseUrl;
        this.basicAuth = basicAuth;
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(ssl.getSocketFactory(), trustAll)
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void httpCall(String url, String method, String contentType, RequestBody body, Callback callback) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + url)
                .header("Authorization", basicAuth)
                .header("Content-Type", contentType)
                .method(method, body)
                .build();
        client.newCall(request).enqueue(callback);
    }

    public void dispose() {
        client.dispatcher().executorService().shutdown();
    }
}
