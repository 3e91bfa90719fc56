// Stand-in for the host framework's network helper: a form-encoded POST over HttpURLConnection.
package cn.sharesdk.framework.a;

import com.mob.tools.network.KVPair;
import com.mob.tools.network.NetworkHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class b {
    private static final b INSTANCE = new b();

    public static b a() {
        return INSTANCE;
    }

    /**
     * Posts the pairs to the url and returns the body of a 200 answer; any other answer throws
     * with its status and body. The header argument is accepted and not sent.
     */
    public String a(String url, ArrayList<KVPair> params, KVPair<String> header,
                    NetworkHelper.NetworkTimeOut timeout, String tag, int platformId) throws Throwable {
        StringBuilder form = new StringBuilder();
        for (KVPair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(pair.value), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout.connectionTimeout);
        conn.setReadTimeout(timeout.readTimout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new Throwable(tag + " failed: HTTP " + status + " " + body);
        }
        return body;
    }
}
