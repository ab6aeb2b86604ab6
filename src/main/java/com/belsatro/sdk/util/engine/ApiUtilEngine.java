/*
 * Helper methods for the SDK's network layer. They build service URLs from configured schemes and
 * hosts, add or strip query parameters, read OkHttp response bodies (decompressing gzip when the
 * header asks for it), parse JSON and validate form input. They also copy content URIs into
 * readable image files and check connectivity by resolving the API host on a worker thread. Retry
 * counts for shouldTryAgain live in the one shared map, so callers of one instance share counts by
 * id.
 */
package com.belsatro.sdk.util.engine;

import android.net.Uri;
import android.text.TextUtils;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiUtilEngine {

    private static final String EMAIL_REGEX = "^[\\w+-.]+@[\\w+-.]+\\.[A-Za-z]{2,}$";
    // Looser than EMAIL_REGEX: any character may stand before the top-level domain
    private static final String EMAIL_REGEX_SERVER = "^[\\w+-.]+@[\\w+-.]+.[A-Za-z]{2,}$";


    private static final String TAG = "ApiEngine";

    /**
     * Retry attempts used so far, keyed by caller-chosen id; guarded by its own monitor in
     * shouldTryAgain.
     */
    private final Map<Integer, Integer> retryMap = new HashMap<>();


    /**
     * Resolves the host of the API base URL off the UI thread. An UnknownHostException counts as
     * offline. The listener is always called back on the UI thread.
     */
    public void hasInternetConnection(BelsatroResultListener<Boolean> listener) {
        BelsatroWorkService.execute(() -> {
            boolean hasInternet = true;
            try {
                hasInternet = InetAddress.getByName(Uri.parse(makeApiUrl("")).getHost()).toString().equals("") == false;
            } catch (UnknownHostException e) {
                QLog.w(e, TAG, "Could not check internet connection!");
                hasInternet = false;
            }
            final boolean internet = hasInternet;
            BelsatroWorkService.runOnUiThread(() -> {
                listener.onResult(internet);
            });
        });
    }


    /**
     * Copies the URI's content into a new file in the image directory, named temp_ plus a random
     * UUID, so every call writes a new file. If the resolver gives no stream, the file is left
     * empty and its path is still returned.
     */
    private String loadImage(Uri uri) {
        InputStream bis = null;
        OutputStream bos = null;
        long start = System.currentTimeMillis();
        File file = null;
        try {
            bis = BelsatroSettings.getContext().getContentResolver().openInputStream(uri);
            File tempFile = new File(BelsatroImageService.getInstance().getImageDirectory(), "temp_" + UUID.randomUUID().toString());
            // file is set before the output stream opens; null comes back if opening, reading or
            // writing throws.
            file = tempFile;
            bos = new FileOutputStream(tempFile);
            byte[] buf = new byte[1024];
            int bytesRead;
            if (bis != null) {
                while ((bytesRead = bis.read(buf)) != -1) {
                    bos.write(buf, 0, bytesRead);
                }
            }
            QLog.d(TAG, "[%s]File handled in %sms", uri.getPath(), System.currentTimeMillis() - start);
            bos.flush();
        } catch (Exception e) {
            QLog.e(e, TAG, "Problem getting image");
            file = null;
        }
        // Both streams are closed here after success or failure, since neither is closed inside
        // the try.
        BelsatroUtil.file().close(bis, bos);
        return file != null ? file.getAbsolutePath() : null;
    }

    public String addUrlParams(String api, Map<String, String> params) {
        Uri newUri = addUrlParams(Uri.parse(api), params);
        return newUri.toString();
    }

    /**
     * Rebuilds the URI from its scheme, authority, path segments and existing query, then appends
     * the new pairs. A key repeated in the original query keeps only its first value, because
     * getQueryParameter returns the first match.
     */
    public Uri addUrlParams(Uri baseUrl, Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(baseUrl.getScheme()).encodedAuthority(baseUrl.getEncodedAuthority());
        for (String path : baseUrl.getPathSegments()) {
            builder.appendPath(path);
        }
        for (String query : baseUrl.getQueryParameterNames()) {
            builder.appendQueryParameter(query, baseUrl.getQueryParameter(query));
        }
        if (params != null) {
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
        }
        return builder.build();
    }

    /**
     * A path the process can already read is returned as is. Anything else, such as a content URI,
     * is copied through loadImage.
     */
    public String getLocalImagePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        File file = null;
        String uri_path = uri.getPath();
        if (uri_path == null) {
            return null;
        }
        file = new File(uri_path);
        if (file.canRead()) {
            QLog.d(TAG, "file[%s] already ready", uri_path);
            return file.getAbsolutePath();
        }
        return loadImage(uri);
    }

    public String getResponseString(Response response) {
        String response_string = null;

        GZIPInputStream gzipInputStream = null;
        BufferedReader bufferedReader = null;
        try {
            String contentEncoding = response.header("Content-Encoding");
            ResponseBody responseBody = response.body();
            // Gzip bodies are decompressed by hand. readLine drops line breaks, so a body of
            // "a\nb" comes back as "ab". Other bodies are read whole by string().
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                InputStream inputStream = null;
                if (responseBody != null) inputStream = responseBody.byteStream();
                if (inputStream == null) return response_string;
                gzipInputStream = new GZIPInputStream(inputStream);
                bufferedReader = new BufferedReader(new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8), 8192);
                StringBuilder stringBuilder = new StringBuilder();
                String cur;
                while ((cur = bufferedReader.readLine()) != null) {
                    stringBuilder.append(cur);
                }
                response_string = stringBuilder.toString();
            } else if (responseBody != null) {
                response_string = responseBody.string();
            }
        } catch (IOException | IllegalArgumentException e) {
            // On a read error the result stays null.
            QLog.e(e, TAG, "Error closing response string readings");
        } finally {
            // Runs on every path, including early return and errors, and closes the body via a
            // fresh response.body().
            BelsatroUtil.file().close(gzipInputStream, bufferedReader, response.body());
        }
        return response_string;
    }

    /**
     * Returns null for a null reader or a JSON null. Gson's getAsJsonObject throws if the
     * top-level value is not an object; readJsonArray behaves the same way for arrays.
     */
    public JsonObject readJsonObject(JsonReader string) {
        if (string == null) {
            return null;
        }
        JsonElement obj = JsonParser.parseReader(string);
        if (obj == null || obj.isJsonNull()) {
            return null;
        }
        return obj.getAsJsonObject();
    }

    public JsonArray readJsonArray(JsonReader string) {
        if (string == null) {
            return null;
        }
        JsonElement obj = JsonParser.parseReader(string);
        if (obj == null || obj.isJsonNull()) {
            return null;
        }
        return obj.getAsJsonArray();
    }

    /**
     * Length check only: "abc12" fails and "abc123" passes. isUsernameValid works the same way
     * with a minimum of 2.
     */
    public boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password) && password.length() >= 6;
    }

    public boolean isUsernameValid(String name) {
        return !TextUtils.isEmpty(name) && name.length() >= 2;
    }

    public boolean isValidEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            final Pattern COMPILED_EMAIL_PATTERN = Pattern.compile(EMAIL_REGEX);
            Matcher matcher = COMPILED_EMAIL_PATTERN.matcher(email);
            return matcher.matches();
        }
        return false;
    }

    public boolean isValidServerEmail(String email) {
        return email != null && email.matches(EMAIL_REGEX_SERVER);
    }

    public String makeApiUrl(String endPoint) {
        return makeApiUrl(endPoint, null);
    }

    public String makeGeoApiUrl(String endPoint, Map<String, String> params) {
        return makeUrl(BelsatroSettings.getString(R.string.geo_api_scheme), BelsatroSettings.getString(R.string.geo_api_authority), endPoint, params);
    }

    public String makePSFUrl(String endPoint) {
        return makePSFUrl(endPoint, null);
    }

    public String makeServerXUrl(String endPoint) {
        return makeServerXUrl(endPoint, null);
    }


    /**
     * Joins scheme, authority and endpoint into one URL. With authority "host/v2" and endpoint
     * "users/me", the host is "host" and the path is /v2/users/me/. appendPath encodes each
     * segment, and the empty encoded segment adds the trailing slash. Params with null or empty
     * values are left out.
     */
    public String makeUrl(String scheme, String authority, String endPoint, Map<String, String> params) {
        Uri.Builder builder = new Uri.Builder();
        // The first part is the host, the rest are path segments
        String[] split = authority.split("/");
        builder.scheme(scheme).encodedAuthority(split[0]);
        for (int i = 1; i < split.length; i++) {
            builder.appendPath(split[i]);
        }
        for (String part : endPoint.split("/")) {
            builder.appendPath(part);
        }
        builder.appendEncodedPath("");
        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (TextUtils.isEmpty(value)) continue;
                builder.appendQueryParameter(key, value);
            }
        }
        return builder.build().toString();
    }

    /**
     * makeApiUrl and makeServerXUrl both resolve against the configured server domain. makePSFUrl
     * uses the vote front server with the same scheme.
     */
    public String makeApiUrl(String endPoint, Map<String, String> params) {
        return makeUrl(BelsatroSettings.getString(R.string.api_scheme), BelsatroSettings.config().getServerDomain(), endPoint, params);
    }

    public String makePSFUrl(String endPoint, Map<String, String> params) {
        return makeUrl(BelsatroSettings.getString(R.string.api_scheme), BelsatroSettings.config().getVoteFrontServer(), endPoint, params);
    }

    public String makeServerXUrl(String endPoint, Map<String, String> params) {
        return makeUrl(BelsatroSettings.getString(R.string.api_scheme), BelsatroSettings.config().getServerDomain(), endPoint, params);
    }

    /**
     * Works on the encoded query. Only pairs with exactly one '=' whose key equals param are
     * dropped, so "a=1&b=2&a=3" without "a" becomes "b=2", while a bare "a" or "a=1=2" is kept. A
     * URI with no query comes back unchanged.
     */
    public Uri removeQueryParam(Uri url, String param) {
        Uri.Builder uriBuilder = url.buildUpon();
        String query = url.getEncodedQuery();
        if (!TextUtils.isEmpty(query)) {
            String[] params = query.split("&");
            StringBuilder queryBuilder = new StringBuilder();
            for (String p : params) {
                String[] keyValue = p.split("=");
                if (keyValue.length != 2 || !keyValue[0].equals(param)) {
                    if (queryBuilder.length() > 0) {
                        queryBuilder.append("&");
                    }
                    queryBuilder.append(p);
                }
            }
            uriBuilder.clearQuery();
            uriBuilder.encodedQuery(queryBuilder.toString());
        }
        return uriBuilder.build();
    }

    /**
     * Counts attempts per id. With max_retries 2, calls return true, true, then false. The false
     * also clears the count, so the next call starts over at true. With max_retries 0 or less it
     * is always false.
     */
    public boolean shouldTryAgain(int id, int max_retries) {
        boolean should_try_again = false;
        synchronized (retryMap) {
            Integer count = retryMap.get(id);
            if (count == null) {
                count = 0;
            }
            should_try_again = count < max_retries ? true : false;
            if (should_try_again) {
                retryMap.put(id, count + 1);
            } else {
                retryMap.remove(id);
            }
        }
        return should_try_again;
    }
}
