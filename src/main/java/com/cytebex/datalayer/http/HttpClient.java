package com.cytebex.datalayer.http;

import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Класс, который позволяет создавать HTTP запросы на Android пл¬атформе с помощью API предоставляемого
 * разработчикам. Таким образом выполняется наибольшее количество HTTP-методов такие как Get и Post методы.
 * В данном классе мы основывываемся как раз на {@link HttpURLConnection} API предоставленный
 * производителями Android.<br>
 * В основном используется данный класс для клиента приложения.
 */
public class HttpClient {

    public static final String ERROR_MESSAGE = "Ой. При выполнении запроса произошла ошибочка."
            + " Проверьте интернет подключение.";

    public static final String RE_CONNECT_MESSAGE = "Связь с сервером восстановлена!";

    public static final String NETWORK_IS_UNREACHABLE = "Network is unreachable";

    public static final String GET = "GET";

    public static final String POST = "POST";

    public static final String PUT = "PUT";

    public static final String DELETE = "DELETE";

    /**
     * Таймаут от сервера , времени пока данные не дошли с сервера. В миллисекундах
     */
    protected int readTimeout = 60000;

    /**
     * Таймаут подключения к серверу, в миллисекундах
     */
    protected int connectTimeout = 15000;

    /**
     * Если false, то кэширование не производится
     */
    protected boolean useCaches = Boolean.FALSE;

    /**
     * Кодировка
     */
    protected String encoding = "UTF-8";

    protected String contentType = "text/html; charset=utf-8";

    /**
     * User agent - браузер пользователя
     */
    protected String userAgent = null;

    /**
     * Тип контента, который примет данный клиент
     */
    protected String acceptType = "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8";

    /**
     * Язык кодировщика
     */
    protected String acceptLanguage = "ru-RU";

    /**
     * Метод запроса
     */
    protected String method = GET;

    /**
     * Параметры к серверу. Это ключ-значение.
     */
    protected HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Файлы передоваемые серверу
     */
    protected MultipartEntity multipartEntity = null;

    /**
     * Принимать параметры локали по умолчанию.
     */
    protected boolean isDefaultLocale = Boolean.TRUE;

    /**
     * With the default false, any non-2xx response throws an IOException whose message is the
     * server's error body.
     */
    boolean returnErrorStreamIfHttpCodeNon200 = false;

    /**
     * Если true, то при коде ответа вне диапазона 2xx возвращается тело ошибки вместо
     * выбрасывания IOException.
     */
    public void setReturnErrorStreamHttpCodeNon200(boolean value) {
        this.returnErrorStreamIfHttpCodeNon200 = value;
    }

    /**
     * These headers are applied after the built-in ones, so a same-named field replaces Accept,
     * User-Agent and similar headers. Content-Type and Content-Length are set later, so they
     * override anything set here.
     */
    private HashMap<String, String> additionalHeaders = new HashMap<String, String>();

    /**
     * Необработанные данные. Используется для отправки файлов, raw, json, xml и другое.<br>
     * Если данные заданы, то параметры params не отправляются.
     */
    private byte[] rawData = null;

    /**
     * По умолчанию true.<br>
     * Если true - строковые данные перед отправкой кодируются URLEncoder в кодировке getEncoding().<br>
     * Если false - данные не кодируются перед отправкой.
     */
    private boolean enableEncodingRawData = Boolean.TRUE;

    /**
     * The connection and stream are fields so that abortConnection can close them from another
     * thread. This means one instance handles one request at a time.
     */
    HttpURLConnection httpURLConnection = null;

    BufferedOutputStream dataOutputStream = null;

    /**
     * Добавить заголовки на сервер. Данный вызов выполняется перед вызовом метода execute. Такие
     * заголовки например как:<br>
     * csrf-token, version, maxLayer, maxStyle и т.д.
     *
     * @param field
     * @param value
     */
    public void addHeader(String field, String value) {
        additionalHeaders.put(field, value);
    }

    /**
     * По умолчанию true.<br>
     * Если true - строковые данные перед отправкой кодируются URLEncoder в кодировке getEncoding().<br>
     * Если false - данные не кодируются перед отправкой.
     */
    public void setEnableEncodingRawData(boolean enableEncodingRawData) {
        this.enableEncodingRawData = enableEncodingRawData;
    }

    /**
     * Необработанные данные. Используется для отправки файлов, raw, json, xml и другое.<br>
     * Если данные заданы, то параметры params не отправляются.
     *
     * @param rawData
     * @throws UnsupportedEncodingException
     */
    public void setRawData(String rawData) throws UnsupportedEncodingException {
        if (rawData != null) {
            // The flag is read at call time, so setEnableEncodingRawData must be called before
            // this method. With encoding on, "a b=1" is sent as "a+b%3D1".
            setRawData((enableEncodingRawData ? URLEncoder.encode(rawData, getEncoding()) : rawData).getBytes(getEncoding()));
        } else {
            this.rawData = null;
        }
    }

    /**
     * Необработанные данные. Используется для отправки файлов, raw, json, xml и другое.<br>
     * Если данные заданы, то параметры params не отправляются.
     */
    public void setRawData(final byte[] rawData) {
        // The bytes are stored and sent as given, with no URL encoding.
        this.rawData = rawData;
    }

    /**
     * Установить значение поля method. По умолчанию GET.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Добавить параметр к основному запросу.
     * Ключ-значение в USL формате, если работает GET метод, то идет его преобразование в URl параметры
     */
    public synchronized void addParam(String key, String val) {
        params.put(key, val);
    }

    public void addFile(String name, String path) {
        final ContentBody cbFile = new FileBody(new File(path));
        addFile(name, cbFile);
    }

    public void addFile(String name, ContentBody contentBody) {
        // The entity is created on the first file. While it exists, execute sends POST and sends
        // params as multipart text parts.
        if (multipartEntity == null) {
            multipartEntity = new MultipartEntity();
        }
        multipartEntity.addPart(name, contentBody);
    }


    /**
     * Закрыть соединение с сервером<br>
     * - выполнить попытку отмены запроса<br>
     * - закрыть соединение
     */
    public boolean close() {
        return abortConnection();
    }

    /**
     * Closing runs on a separate thread, so the caller, which may be the network handler thread,
     * does not wait on it. The return value says only whether a connection was open, not whether
     * closing succeeded.
     */
    protected boolean abortConnection() {
        if (httpURLConnection != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    safeClose();
                }
            }).start();
            return true;
        }
        return false;
    }

    public String executePost(String url, HashMap<String, String> params) throws IOException {
        setParams(params);
        return execute(url, POST);
    }

    public String executePost(String url) throws IOException {
        return execute(url, POST);
    }

    public String execute(String url, HashMap<String, String> params) throws IOException {
        setParams(params);
        return execute(url, GET);
    }

    /**
     * Данный метод может выполнить GET запрос по адрессу URL с установленными параметрами.
     *
     * @param url
     * @return
     * @throws IOException
     */
    public String execute(String url) throws IOException {
        return execute(url, GET);
    }

    /**
     * Данный метод может выполнить GET запрос по адрессу URL с установленными параметрами или POST запрос
     * с кодировкой к серверу.
     *
     * @param url
     * @return
     * @throws IOException
     */
    public String execute(String url, String finallyMethod) throws IOException {
        // query stays null when raw data or multipart is used. POST then sends Content-Length 0
        // with no body.
        StringBuilder query = null;

        if (this.rawData == null) {
            //не передаем данные для POST. Строим
            HashMap<String, String> params = new HashMap<String, String>(getParams());

            if (multipartEntity == null) {
                //обычный запрос
                final Set<String> keySet = params.keySet();
                query = new StringBuilder("");
                for (String key : keySet) {
                    query.append(key);
                    query.append("=");

                    String value = params.get(key);

                    // One null value rejects the whole request before any connection is opened.
                    if (value == null) {
                        throw new IllegalArgumentException("data param with key: " + key
                                + " has nullable value. Url: " + url);
                    }

                    // Only values are URL-encoded, not keys. Order follows HashMap iteration, not
                    // insertion.
                    value = URLEncoder.encode(value, getEncoding());

                    query.append(value);
                    query.append("&");
                }

                // Drops the trailing '&', so "a=1&b=2&" becomes "a=1&b=2". With no parameters the
                // URL is left unchanged.
                if (query.length() > 0) {
                    //убрать последний &
                    query = new StringBuilder(query.substring(0, query.length() - 1));

                    //если GET, то приписываем
                    if (finallyMethod.equals(GET)) {
                        url = url + "?" + query;
                    }
                }
            } else {

                //Логика с файлами
                finallyMethod = POST;
                final Set<String> keySet = params.keySet();
                //parameters
                for (String key : keySet) {
                    StringBody stringBody = new StringBody(params.get(key),
                            "text/plain", Charset.forName(getEncoding()));
                    multipartEntity.addPart(key, stringBody);
                }
            }
        }

        // A malformed URL throws here, before any connection exists, so no cleanup is needed.
        final URL searchUrl = new URL(url);

        //Версия SDK ниже или равно 8, отключаем поддержку keep-alive
        if (Build.VERSION.SDK_INT <= 8) {
            // This is a process-wide system property, so it affects every HttpURLConnection in the
            // app, not only this client.
            System.setProperty("http.keepAlive", "false");
        }

        try {
            final HttpURLConnection connection = (HttpURLConnection) searchUrl.openConnection();
            httpURLConnection = connection;

            connection.setDoOutput(rawData != null || !(finallyMethod.equals(GET) || finallyMethod.equals(DELETE)));
            connection.setDoInput(true);
            connection.setRequestMethod(finallyMethod);
            connection.setReadTimeout(getReadTimeout());
            connection.setConnectTimeout(getConnectTimeout());
            connection.setUseCaches(isUseCaches());

            connection.setRequestProperty("Connection", "close");// Не поддерживаем открытое соединение
            connection.setRequestProperty("Content-Language", getAcceptLanguage());
            connection.setRequestProperty("Accept-Encoding", getEncoding());
            connection.setRequestProperty("Accept", getAcceptType());

            if (Debug.isDebuggerConnected()) {
            }
            if (getUserAgent() != null) {
                connection.setRequestProperty("User-Agent", getUserAgent());
            }

            //Prepare additional header fields
            for (String field : additionalHeaders.keySet()) {
                connection.setRequestProperty(field, additionalHeaders.get(field));
            }

            String responseStr = null;

            // Raw data takes precedence over params and is written whatever the method. Its
            // Content-Type comes from getContentType, which defaults to text/html.
            if (rawData == null) {
                if (finallyMethod.equals(POST)) {
                    //URL connection channel.
                    if (multipartEntity == null) {
                        final int length = (query != null) ? query.length() : 0;
                        connection.setRequestProperty("Content-Length", String.valueOf(length));
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        //Send request
                        if (query != null) {
                            dataOutputStream = new BufferedOutputStream(
                                    connection.getOutputStream());
                            dataOutputStream.write(query.toString().getBytes());
                        }
                    } else {
                        // The boundary in the multipart Content-Type must match what writeTo
                        // writes, so both come from the same entity.
                        connection.setRequestProperty("Content-Length", String.valueOf(multipartEntity.getContentLength()));
                        connection.setRequestProperty(multipartEntity.getContentType().getName(), multipartEntity.getContentType().getValue());

                        //POST
                        dataOutputStream = new BufferedOutputStream(
                                connection.getOutputStream());
                        multipartEntity.writeTo(dataOutputStream);
                        multipartEntity = null;
                    }
                }
            } else {
                if (getContentType() != null) {
                    connection.setRequestProperty("Content-Type", getContentType());
                }
                connection.setRequestProperty("Content-Length", String.valueOf(rawData.length));
                dataOutputStream = new BufferedOutputStream(
                        connection.getOutputStream());
                dataOutputStream.write(rawData);
            }

            //close output stream
            safeClose(dataOutputStream);

            //На каких кодах КО надо читать как обычный ответ, а не как обработку ошибки
            if (connection.getResponseCode() >= 200 && connection.getResponseCode() <= 299) {
                responseStr = readIt(connection.getInputStream());
                Log.d("HTTP_RESPONSE", responseStr);
                disconnect();
            } else {
                final InputStream errorStream = connection.getErrorStream();
                responseStr = errorStream != null ? readIt(errorStream) : "";
                Log.d("HTTP_ERROR_RESPONSE", responseStr);
                if (!returnErrorStreamIfHttpCodeNon200) {
                    throw new IOException(responseStr);
                }
            }
            return responseStr;
        } catch (Exception ex) {
            safeClose();
            throw ex;
        }
    }

    /**
     * Decodes with the platform default charset. Every line, including the last, gets
     * line.separator appended, so "a\r\nb" becomes "a\nb\n" on Android.
     */
    public String readIt(InputStream stream) throws IOException {

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        final StringBuilder sb = new StringBuilder();
        try {
            String s = null;
            while ((s = bufferedReader.readLine()) != null) {
                sb.append(s).append(System.getProperty("line.separator"));
            }
            bufferedReader.close();
        } catch (Exception ex) {
            safeClose(bufferedReader);
            throw ex;
        }
        return sb.toString();
    }

    /**
     * The stream is flushed and closed before disconnect. Both fields end up null, so a second
     * call does nothing.
     */
    final void safeClose() {
        safeClose(dataOutputStream);
        disconnect();
        dataOutputStream = null;
    }

    final void disconnect() {
        if (httpURLConnection != null) {
            try {
                httpURLConnection.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The field is cleared even when disconnect throws.
                httpURLConnection = null;
            }
        }
    }

    /**
     * Flushes before closing and swallows every exception, so closing never throws.
     */
    static void safeClose(Closeable io) {
        if (io != null) {
            try {
                if (io instanceof Flushable) {
                    ((Flushable) io).flush();
                }
                io.close();
            } catch (Exception ex) {
            }
        }
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public boolean isUseCaches() {
        return useCaches;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContentType(final String mimeType, final String charSet) {
        // For example, ("application/json", "utf-8") gives "application/json;charset=utf-8".
        setContentType(String.format("%s;charset=%s", mimeType, charSet));
    }


    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Браузер пользователя
     *
     * @param userAgent
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Returns the live map, not a copy. Changes to it affect the next request.
     */
    public synchronized HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Параметры. Туда можно вписать разные параметры USL для дальнейшего использования
     *
     * @param params
     */
    public synchronized void setParams(HashMap<String, String> params) {
        // null clears the current map in place. A non-null map is adopted by reference, so later
        // addParam and clearParams calls modify the caller's map.
        if (params == null) {
            clearParams();
        } else {
            this.params = params;
        }
    }

    public synchronized void clearParams() {
        this.params.clear();
    }

    public String getAcceptType() {
        return acceptType;
    }

    /**
     * Возможный тип контента с сервера, например:
     * "application/rtf", "application/pdf", "application/rss+xml",
     * "application/xml", "application/atom_xml", "application/xml-external-parsed-entity",
     * "audio/basic", "audio/L24", "audio/mp4", "audio/mpeg", "audio/mpegurl",
     * "audio/x-mpegurl", "audio/vnd.rn-realaudio", "audio/vnd.wave", "audio/tetra-acelp",
     * "chemical/x-pdb", "chemical/x-xyz", "message/external-body"
     *
     * @param acceptType
     */
    public void setAcceptType(String acceptType) {
        this.acceptType = acceptType;
    }

    public String getAcceptLanguage() {
        // Locale.toString uses an underscore, giving a value such as "en_US", not "en-US".
        return isDefaultLocale ? Locale.getDefault().toString() : acceptLanguage;
    }

    /**
     * Язык кодировщика
     *
     * @param acceptLanguage
     */
    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public boolean isDefaultLocale() {
        return isDefaultLocale;
    }

    /**
     * По умолчанию язык кодировщика будет браться из настроек локали системы.<br>
     * Если <b>false</b>, то используется значение acceptLanguage.
     *
     * @param isDefaultLocale
     */
    public void setDefaultLocale(boolean isDefaultLocale) {
        this.isDefaultLocale = isDefaultLocale;
    }

}
