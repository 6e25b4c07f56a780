/*
 * Fetches text over HTTP for callers, mainly through one Apache HttpClient shared by the whole
 * process and built lazily by getHttpClient. httpGetRequest and httpPostRequest register each
 * request in a per-instance list so abort() can cancel everything in flight, then read the whole
 * body into a string. The deprecated __httpGetRequest uses HttpURLConnection instead. It can
 * answer from a memory LRU cache, a file cache under getDiskCacheDir, or a platform response
 * cache, all keyed from the md5 of the URL. The cache switches are static and shared by all
 * instances.
 */
package com.cytebex.google.api.google.base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.integralblue.httpresponsecache.HttpResponseCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpCachebleRequest {
    /**
     * **************************
     * get variables settings
     */
    private static Boolean IS_NATIVE_HTTP_CACHE = false;
    /**
     * These cache flags are static while their setters are instance methods, so enabling a cache
     * on one object enables it for every instance in the process.
     */
    private static Boolean IS_CUSTOM_HTTP_CACHE = false;
    private static Boolean IS_MEMORY_CACHE = false;

    /**
     * Counted in the units returned by sizeOf, so 4,194,304 units hold about 2,097,152 characters
     * of response text.
     */
    public final static int MEMORY_CACHE_SIZE = 1024 * 1024 * 4;		// 4MB
    private final static String DISK_CACHE_SUB_DIR = "https";
    /**
     * A relative path that getDiskCacheDir joins under the external storage root.
     */
    private final static String DISK_CACHE_DIR = "data/.lanleza/cache";

    public final static int DISK_NATIVE_CACHE_SIZE = 1024 * 1024 * 10;	// 10MB
    /**
     * 60*60*24*28 = 2,419,200 seconds, sent as max-stale by __httpGetRequest when the native cache
     * is on.
     */
    public final static int DISK_NATIVE_CACHE_LIFE = 60 * 60 * 24 * 28;	// 28 days

    public final static int DISK_CUSTOM_CACHE_SIZE = 1024 * 1024 * 10;	// 10MB
    public final static int DISK_CUSTOM_CACHE_LIFE = 60 * 60 * 24 * 28;	// 28 days

    /**
     * Enable or disable a Native disk cache
     *
     * @param val {@code Boolean}
     */
    public void setEnableNativeDiskCache(Boolean val) {
        IS_NATIVE_HTTP_CACHE = val;
    }

    /**
     * Enable or disable a Custom disk cache
     *
     * @param val {@code Boolean}
     */
    public void setEnableCustomDiskCache(Boolean val) {
        IS_CUSTOM_HTTP_CACHE = val;
    }

    /**
     * Enable or disable a Memory cache
     *
     * @param val {@code Boolean}
     */
    public void setEnableMemoryCache(Boolean val) {
        IS_MEMORY_CACHE = val;
    }

    private Context context = null;

    /**
     * log() writes only when both debug fields are non-null, as enableDebug sets them.
     */
    protected String debugVariable = null;
    protected String debugLog = null;

    /**
     * **************************
     * Memory cache size 4MB
     */
    protected final LruCache<String, String> memoryHttpCache = new LruCache<String, String>(HttpCachebleRequest.MEMORY_CACHE_SIZE) {
        // The LRU cache adds up this value over all entries and evicts the least recently used
        // ones once the total passes MEMORY_CACHE_SIZE.
        @Override
        protected int sizeOf(String key, String string) {
            return string.length() * 2;	// 1 Java char = 2 bytes
        }
    };

    /**
     * HttpClient
     * **/

    static HttpClient httpClient = null;

    /**
     * Holds the connection of the latest __httpGetRequest call so __shutdown can disconnect it.
     */
    HttpURLConnection httpURLConnection = null;
    final Object httpLock = new Object();

    /**
     * Per-instance timeouts applied to each request's own params; the defaults equal those the
     * shared client is built with.
     */
    protected int httpConnectionTimeoutMs = 3500;
    protected int httpSocketTimeoutMs = 4500;

    /**
     * httpGetRequest and httpPostRequest add each request here under linkedLock before sending;
     * abort() walks and clears the list.
     */
    LinkedList<Object> linked = new LinkedList<Object>();
    final Object linkedLock = new Object();

    /**
     * END HttpClient
     * **/


    /**
     * HttpCachebleRequest.enableDebug()
     */
    public void enableDebug(String logs, String name) {
        debugLog = logs;
        debugVariable = name;
    }

    public void disableDebug() {
        debugVariable = null;
        debugLog = null;
    }

    protected boolean isEnableLog() {
        return debugVariable != null && debugLog != null;
    }

    public void log(String log) {
        if (isEnableLog())
            Log.d(debugLog, "[" + debugVariable + "] - " + log);
    }

    /**
     * HttpCachebleRequest(Context)
     */
    public HttpCachebleRequest(Context context) {
        this.context = context;
    }


    /**
     * HttpCachebleRequest.httpGetRequestWithParams
     */
    public String httpGetRequestWithParams(String url, HashMap<String, String> paramsMap) throws IOException {
        return httpGetRequest(getContext(), computeFullUrl(url, paramsMap));
    }


    /**
     * HttpCachebleRequest.computeFullUrl(String, HashMap<String, String>)
     */
    protected String computeFullUrl(String url, HashMap<String, String> paramsMap) {
        Set<String> keySet = paramsMap.keySet();
        // Each pair is appended as key=value plus "&" in HashMap iteration order, which is
        // unspecified; "u" with {a=1} gives "u?a=1&", and an empty map gives "u?". Values are
        // appended as given.
        StringBuilder builderString = new StringBuilder(url + "?");
        for (String key : keySet) {
            builderString.append(key).append("=").append(paramsMap.get(key)).append("&");
        }
        return builderString.toString();
    }

    public int getHttpClientConnectionTimeout() {
        return httpConnectionTimeoutMs;
    }

    public int getHttpClientSocketWaitingTimeout() {
        return httpSocketTimeoutMs;
    }

    public void setHttpClientConnectionTimeout(int timeoutMs) {
        this.httpConnectionTimeoutMs = timeoutMs;
    }

    public void setHttpClientSocketWaitingTimeout(int timeoutMs) {
        this.httpSocketTimeoutMs = timeoutMs;
    }

    /**
     * One client serves the whole process. The first caller builds it with fixed limits: 100
     * connections, a 3500 ms connect timeout and a 4500 ms read timeout. Later callers get it
     * unchanged; each request sets the timeouts of the instance that sends it.
     */
    public static synchronized HttpClient getHttpClient(final HttpCachebleRequest self) {
        if (null == httpClient) {
            final BasicHttpParams params = new BasicHttpParams();

            ConnManagerParams.setMaxTotalConnections(params, 100);
            HttpConnectionParams.setConnectionTimeout(params, 3500);
            HttpConnectionParams.setSoTimeout(params, 4500);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            httpClient = new DefaultHttpClient(cm, params);

            ((DefaultHttpClient) httpClient).setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    // Pooled connections are kept for 10000 ms regardless of what the response
                    // headers say.
                    return 10000;
                }
            });
        }
        return httpClient;
    }

    public static synchronized void releaseHttpClient() {
        if (null != httpClient) {
            // Shutting down closes the pooled connections, and the next getHttpClient call builds
            // a new client.
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    protected String __readInputStream(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        // Every line, the last included, gets the platform line separator appended, so the result
        // ends with one even when the body did not; bytes are decoded in the default charset.
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append(System.getProperty("line.separator"));
        }
        return stringBuilder.toString();
    }

    protected void closeWithIgnoreThrowable(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignoring) {
                // Close failures are only logged, so the caller's result or the original exception
                // is what surfaces.
                Log.d("INGORETHROW", ignoring.getMessage(), ignoring);
            }
        }
    }

    protected void abortWithIgnoreThrowable(HttpRequestBase httpGet) {
        try {
            httpGet.abort();
        } catch (Exception ignoring) {
            Log.d("INGORETHROW", ignoring.getMessage(), ignoring);
        }
    }

    public String httpPostRequest(String url, List<NameValuePair> nameValuePairs) throws IOException {
        HttpClient httpClient = getHttpClient(this);
        HttpContext httpContext = new BasicHttpContext();
        InputStream inputStream = null;

        HttpPost httpGet = null;

        httpGet = new HttpPost(url);

        // Parameters are sent as a form-encoded UTF-8 body.
        httpGet.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        // These request-level params override the client's defaults for this request only.
        HttpConnectionParams.setConnectionTimeout(httpGet.getParams(), httpConnectionTimeoutMs);
        HttpConnectionParams.setSoTimeout(httpGet.getParams(), httpSocketTimeoutMs);

        // Registered before executing so that abort() on another thread can cancel it while it
        // waits.
        synchronized (linkedLock) {
            linked.add(httpGet);
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
            inputStream = httpResponse.getEntity().getContent();
            String responseString = __readInputStream(inputStream);

            // Reading the entity to its end and closing the stream lets the connection go back to
            // the pool.
            closeWithIgnoreThrowable(inputStream);

            return responseString;
        } catch (IOException ex) {
            closeWithIgnoreThrowable(inputStream);
            // Aborting releases the connection after a failed execute or read.
            abortWithIgnoreThrowable(httpGet);

            // The IOException(Throwable) constructor exists from API level 9, so older platforms
            // get only the message.
            if (Build.VERSION.SDK_INT >= 9)
                throw new IOException(ex);
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Same steps as httpPostRequest with a GET and no body: shared client, per-request timeouts,
     * registration for abort(), full read, and a wrapped rethrow on IOException.
     */
    public String httpGetRequest(Context context, String url) throws IOException {
        HttpClient httpClient = getHttpClient(this);
        HttpContext httpContext = new BasicHttpContext();
        InputStream inputStream = null;

        HttpGet httpGet = null;

        httpGet = new HttpGet(url);

        HttpConnectionParams.setConnectionTimeout(httpGet.getParams(), httpConnectionTimeoutMs);
        HttpConnectionParams.setSoTimeout(httpGet.getParams(), httpSocketTimeoutMs);

        synchronized (linkedLock) {
            linked.add(httpGet);
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
            inputStream = httpResponse.getEntity().getContent();
            String responseString = __readInputStream(inputStream);

            closeWithIgnoreThrowable(inputStream);

            return responseString;
        } catch (IOException ex) {
            closeWithIgnoreThrowable(inputStream);
            abortWithIgnoreThrowable(httpGet);

            if (Build.VERSION.SDK_INT >= 9)
                throw new IOException(ex);
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * abort all linked requests
     */
    public void abort() {
        synchronized (linkedLock) {
            for (Object object : linked) {
                try {
                    // A failure on one entry is swallowed so the rest still get cancelled, and
                    // requests already aborted are skipped.
                    if (object instanceof HttpURLConnection) {
                        ((HttpURLConnection) object).disconnect();
                    } else if (object instanceof HttpRequestBase) {
                        if (false == ((HttpRequestBase) object).isAborted()) {
                            ((HttpRequestBase) object).abort();
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // Clearing after the pass means a later abort() does not visit these requests again.
            linked.clear();
        }
    }

    @Deprecated
    public boolean __shutdown() {
        // Returns true only while a connection from __httpGetRequest is still held.
        if (null != httpURLConnection) {
            httpURLConnection.disconnect();
            httpURLConnection = null;

            return true;
        }

        return false;
    }

    static boolean isInitHttpUrlConnectionCache = false;

    /**
     * HttpCachebleRequest.__httpGetRequest()
     */
    @Deprecated
    public String __httpGetRequest(Context context, String url)
            throws ProtocolException, UnsupportedEncodingException, MalformedURLException, IOException {

        // Lookup goes memory, then custom disk, then network, and the first hit returns without
        // opening a connection.
        String CACHE_KEY = md5(url);
        String jsonResultsString = null;

        if (IS_MEMORY_CACHE) {
            jsonResultsString = memoryHttpCache.get(CACHE_KEY);
            if (null != jsonResultsString) {
                return jsonResultsString;
            }
        }

        if (IS_CUSTOM_HTTP_CACHE) {
            // loadFromCache hashes this key again, as saveToCache does below, so both use md5 of
            // the md5 of the URL as the file name.
            jsonResultsString = loadFromCache(context, CACHE_KEY);
            if (null != jsonResultsString) {
                return jsonResultsString;
            }
        }

        // Installs a response cache for HttpURLConnection until one install succeeds, after which
        // the call does nothing.
        if (IS_NATIVE_HTTP_CACHE) {
            /**
             * Enable HTTP response caching
             **/
            initHttpCacheResponse(context);
        }

        StringBuilder jsonResults = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            URL urlObj = new URL(url);
            httpURLConnection = (HttpURLConnection) urlObj.openConnection();

            // No body is sent: with output on, Android turns the GET into a POST.
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestProperty("Connection", "close");
            // System properties are process-wide and affect every later HttpURLConnection, not
            // just this one.
            System.setProperty("http.maxConnections", "200");
            System.setProperty("http.keepAlive", "false");

            if (Integer.parseInt(Build.VERSION.SDK) <= 8) {
                System.setProperty("http.keepAlive", "false");
            }

            if (IS_NATIVE_HTTP_CACHE) {
                httpURLConnection.setUseCaches(true);
                httpURLConnection.setDefaultUseCaches(true);
                int maxStale = HttpCachebleRequest.DISK_NATIVE_CACHE_LIFE; // tolerate 4-weeks stale
                // Lets the cache serve a stored response up to 2,419,200 seconds past its
                // freshness limit.
                httpURLConnection.addRequestProperty("Cache-Control", "max-stale=" + maxStale);
            }

            httpURLConnection.connect();
            InputStream response = httpURLConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(response));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                jsonResults.append(line).append(System.getProperty("line.separator"));
            }
            bufferedReader.close();
            bufferedReader = null;
            httpURLConnection.disconnect();

            // An empty body counts as failure, so nothing reaches either cache.
            if (jsonResults.length() <= 0) {
                throw new IOException("Response is empty");
            }

            jsonResultsString = jsonResults.toString();

            // Only non-empty bodies are stored, under the same key used for lookup above.
            if (IS_MEMORY_CACHE) {
                memoryHttpCache.put(CACHE_KEY, jsonResultsString); // put response http cache memory cache
            }

            if (IS_CUSTOM_HTTP_CACHE) {
                saveToCache(context, CACHE_KEY, jsonResultsString); // put response http cache disk cache
            }


            return jsonResultsString;

        } catch (IOException ioException) {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            throw ioException;
        } catch (NullPointerException nullPointerException) {
            // A NullPointerException during connect or read reaches callers as an IOException with
            // a fixed message.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            throw new IOException("Network is unreachable");
        }

    }

    private String getInput(String url) {
        try {
            url = URLDecoder.decode(url, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // After decoding, "p?input=ab&x=1" yields "ab"; without "input=" the whole decoded URL is
        // returned, and a decode failure keeps the URL as it was.
        int index = url.indexOf("input=");
        if (index != -1) {
            url = url.substring(index + "input=".length());
            index = url.indexOf("&");
            if (index != -1) {
                url = url.substring(0, index);
            }
        }
        return url;
    }

    static void initHttpCacheResponse(Context context) {
        // The flag is set only after a successful install, so if both attempts fail the next call
        // tries again.
        if (!isInitHttpUrlConnectionCache) {
            // ================================================
            // Enable HTTP response caching
            // ================================================

            File httpCacheDir = new File(context.getCacheDir(), "http");
            long httpCacheSize = HttpCachebleRequest.DISK_NATIVE_CACHE_SIZE;  // 10 MiB
            try {
                // Reflection reaches the platform HttpResponseCache when that class exists;
                // otherwise the bundled library's cache is installed in the same directory and
                // size.
                Class.forName("android.net.http.HttpResponseCache")
                        .getMethod("install", File.class, long.class)
                        .invoke(null, httpCacheDir, httpCacheSize);
                isInitHttpUrlConnectionCache = true;
            } catch (Exception httpResponseCacheNotAvailable) {
                httpResponseCacheNotAvailable.printStackTrace();
                try {
                    HttpResponseCache.install(httpCacheDir, httpCacheSize);
                    isInitHttpUrlConnectionCache = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    static void fillNoContainsKeyVal(HashMap<String, String> map, String key, String defVal) {
        // Only absent keys get the default; a key present with a null value is left as it is.
        if (map.containsKey(key) == false) {
            map.put(key, defVal);
        }
    }

    static void saveToCache(Context context, String url, String jsonResultsString) {
        File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUB_DIR);
        if (!cacheDir.exists())
            cacheDir.mkdirs();


        String key = md5(url);
        try {
            // An existing file for this key is never overwritten, so the first stored body stays
            // until clearDiskCache removes it.
            if (null == loadFromCache(context, key)) {
                File writeFile = new File(cacheDir, key);
                writeFile.createNewFile();
                FileOutputStream writer = new FileOutputStream(writeFile);
                // getBytes encodes in the default charset.
                writer.write(jsonResultsString.getBytes());
                writer.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String loadFromCache(Context context, String uri) {
        String jsonResultsString = null;

        File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUB_DIR);
        if (cacheDir.exists()) {
            String key = md5(uri);

            File readerFile = new File(cacheDir, key);

            try {
                FileInputStream reader = new FileInputStream(readerFile);

                StringBuilder builder = new StringBuilder();

                BufferedReader in = new BufferedReader(new InputStreamReader(reader, "UTF8"));
                String str;
                // Lines are joined with nothing between them, so cached text lacks the line
                // separators a network read adds; a missing file is logged and null is returned.
                while ((str = in.readLine()) != null) {
                    builder.append(str);
                }
                return builder.toString();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return jsonResultsString;
    }

    /**
     * Cache directory on external storage when mounted, otherwise the app cache directory
     */
    static File getDiskCacheDir(Context context, String uniqueName) {
        final File cachePath;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File storageDir = Environment.getExternalStorageDirectory();
            cachePath = new File(storageDir, DISK_CACHE_DIR);
        } else {
            cachePath = context.getCacheDir();
        }

        // For example, with external storage mounted and uniqueName "https", this gives the
        // storage root followed by data/.lanleza/cache/https.
        File retVal = new File(cachePath, uniqueName);
        return retVal;
    }

    /**
     * Convert string to md5
     *
     * @return String
     */
    public static String md5(String s) {
        String digest = "";

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // The bytes come from the default charset, so the digest of non-ASCII text depends on
            // it.
            m.update(s.getBytes());
            byte[] messageDigest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF reads the byte as unsigned, and padding keeps two digits per
                // byte: byte 0x0A gives "a", padded to "0a". The result is 32 lowercase hex
                // characters, or empty if MD5 is unavailable.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * clearMemoryCache
     */
    public void clearMemoryCache() {
        memoryHttpCache.evictAll();
    }

    /**
     * clearDiskCache()
     */
    public void clearDiskCache(Context context) {
        File fileOrDirectory = getDiskCacheDir(context, DISK_CACHE_SUB_DIR);
        // Removes the https subdirectory itself along with every cached file in it.
        deleteRecursive(fileOrDirectory);
    }

    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory; the returned
            // value reflects only the top entry.
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        return fileOrDirectory.delete();
    }


    /**
     * getContext()
     */
    protected Context getContext() {
        // The context passed to the constructor.
        return context;
    }
}
