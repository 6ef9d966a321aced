package com.pelnoria.hotapps;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for HTTP GET and POST. Most calls share one lazily built client held in
 * httpClient.
 */
public class RestClient {
    private static final String TAG = "RestClient";
    private static DefaultHttpClient httpClient;


    /**
     * Reads the whole stream line by line and adds "\n" after each line, so a non-empty result
     * always ends in a newline and "\r\n" endings become "\n". The stream is closed in every case.
     * A read error is thrown, so no part of a body passes for the whole.
     */
    static String convertStreamToString(InputStream is) throws IOException {
        String line = "";
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = rd.readLine()) != null) {
                total.append(line + "\n");
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return total.toString();
    }

    /**
     * Conditional GET whose body is cached in data under the url key. Returns true when the cached
     * copy is still valid (304) or the JSON body of a 200 answer was stored. Returns false on any
     * other outcome, such as an error status, a non-JSON content type, or an I/O error. The
     * caller's headers table gains an If-None-Match entry, so that table is changed.
     */
    public static boolean get(String url, SharedPreferences data, Hashtable<String,String> headers) {
        try {
            httpClient = getHttpClient();
            // This must run before addHeaders so the stored ETag is sent with this request.
            populateETag(url, headers, data);
            HttpGet httpGet = new HttpGet(url);
            addHeaders(httpGet, headers);
            HttpResponse response = httpClient.execute(httpGet);
            if (response != null) {
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    // received a 304 response, indicating that previously fetched data is still valid
                    return true;
                }
                Header contentEncoding       = response.getFirstHeader("Content-Encoding");
                Header responseContentHeader = response.getFirstHeader("Content-Type");
                // Only 200 bodies whose Content-Type starts with application/json are cached. Any
                // other answer falls through to false.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK &&
                    responseContentHeader != null &&
                    responseContentHeader.getValue().startsWith("application/json")) {
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    if (contentEncoding != null) {
                        String contentEncodingValue = contentEncoding.getValue();
                        if (contentEncodingValue != null) {
                            // Only gzip is decoded. Any other encoding is read as is.
                            if (contentEncodingValue.equalsIgnoreCase("gzip")) {
                                content = new GZIPInputStream(content);
                            }
                        }
                    }
                    String result = convertStreamToString(content);
                    final SharedPreferences.Editor editor = data.edit();
                    editor.putString(url, result);
                    // The body and its ETag are written through the same editor and saved in one
                    // commit.
                    storeETag(url, response, editor);
                    editor.commit();
                    return true;
                }
                // The unused body is read, so its pooled connection is released.
                EntityUtils.consume(response.getEntity());
            }
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, "get: " + e.toString());
        }
        catch (ClientProtocolException e) {
            Log.e(TAG, "get: " + e.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "get: " + e.toString());
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "get: " + e.toString());
        }
        return false;
    }

    /**
     * Stores the ETag from a server response, as will be needed for future queries
     */
    private static void storeETag(String url,HttpResponse httpResponse,SharedPreferences.Editor data) {
        Header eTagHeader = httpResponse.getFirstHeader("ETag");
        if (eTagHeader != null) {
            String eTag = eTagHeader.getValue();
            data.putString(url+"-ETag",eTag);
        }
    }

    /**
     * Adds an If-None-Match header field in the GET request using the previously stored ETag
     * @param data Persistent data store
     */
    private static void populateETag(String url, Hashtable<String,String> headers, SharedPreferences data) {
        String eTag = data.getString(url+"-ETag", null);
        if (eTag != null) {
            headers.put("If-None-Match",eTag);
        }
    }

    /**
     * Only checks whether the url answers 200, and the body is not read. It builds a client of its
     * own, so the shared httpClient is left as it is.
     */
    public static boolean get(String url, Hashtable<String,String> headers) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpGet httpGet = new HttpGet(url);
        addHeaders(httpGet, headers);
        try {
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine != null) {
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    return true;
                }
            }
        }
        catch (HttpHostConnectException e) {
            Log.e(TAG, "get: " + e.toString());
        }
        catch (ClientProtocolException e) {
            Log.e(TAG, "get: " + e.toString());
        }
        catch (IOException e) {
            Log.e(TAG, "get: " + e.toString());
        }
        return false;
    }

    /**
     * Gets json from the given url
     */
    public static JSONObject get(String url) {
        JSONObject obj = null;
        try {
            HttpClient httpClient = getHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            String result = convertStreamToString(content);
            obj = new JSONObject(result);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            Log.e(TAG, "malformed json response for get: " + url);
        }
        return obj;
    }

    /**
     * Builds the client once with HTTP/1.1, plain sockets on port 80 and TLS on port 443. The
     * thread-safe connection manager lets calls from several threads share it.
     */
    static DefaultHttpClient getHttpClient() {
        if (httpClient == null) {
            final HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(
                    new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(
                    new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            final ClientConnectionManager connManager =
                    new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
            httpClient = new DefaultHttpClient(connManager, httpParameters);
        }
        return httpClient;
    }

    /**
     * Sends requestBody as application/json and parses the reply. Returns null on a network error
     * or invalid JSON. headers may be null.
     */
    protected static JSONObject post(String url, String requestBody, Hashtable<String,String> headers) {
        JSONObject obj = null;
        try {
            HttpClient httpClient = getHttpClient();
            HttpPost httpPost = new HttpPost(url);
            if (headers != null) addHeaders(httpPost, headers);
            StringEntity entity = new StringEntity(requestBody);
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity responseEntity = response.getEntity();
            InputStream content = responseEntity.getContent();
            String result = convertStreamToString(content);
            obj = new JSONObject(result);
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG,e.toString());
        }
        catch (ClientProtocolException e) {
            Log.e(TAG,e.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
        catch (JSONException e) {
            Log.e(TAG, "malformed json response for post to: " + url);
        }
        return obj;
    }

    /**
     * Adds every entry. Hashtable enumeration order is unspecified, so header order is too.
     * headers must not be null.
     */
    private static void addHeaders(HttpRequest request, Hashtable<String,String> headers) {
        Enumeration<String> headerFields = headers.keys();
        while (headerFields.hasMoreElements()) {
            String headerField = headerFields.nextElement();
            String headerValue = headers.get(headerField);
            request.addHeader(headerField, headerValue);
        }
    }

    /**
     * Returns the SHA-256 of base's bytes in the platform default charset, as hex. Masking with
     * 0xFF gives negative bytes two digits, e.g. -1 gives "ff". Bytes below 0x10 give one digit,
     * e.g. 0x05 gives "5". Returns "" if SHA-256 is unavailable.
     */
    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(base.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                hexString.append(Integer.toHexString(0xFF & hash[i]));
            }
            return hexString.toString();
        } catch(NoSuchAlgorithmException ex){
            ex.printStackTrace();
        }
        return "";
    }
}
