/*
 * Downloads the font named by a key with a GET request and has the response body written to the
 * given target file. It logs whether a file came back and does nothing further with errors.
 */
package com.belsatro.sdk.service.web.request.font;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkFileHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringFormatter;

import java.io.File;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchFontFile extends BaseBelsatroRequest<File, Response>
{
    private final String fontKey;

    public FetchFontFile(String fontKey, File targetFile)
    {
        // The request name includes the font key, and the file handler is bound to the caller's
        // target file.
        super(StringFormatter.format("FetchFontFile[", fontKey, "]"), new OkFileHandler(targetFile), new OkSimpleResponseHandler());
        this.fontKey = fontKey;
        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder requestBuilder)
    {
        // No query parameters are added here; the key reaches the URL only as the format argument
        // of the api_fetch_font string.
        final HashMap<String, String> urlData = new HashMap<>();
        requestBuilder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_fetch_font, fontKey), urlData)).get();
    }

    @Override
    public void handleSuccessResult(int statusCode, File result)
    {
        // A null result means no file came out of the handler, and that is only logged as a
        // warning, with no retry or cleanup.
        if(result != null)
        {
            d("Successfully fetched file [%s]", result.getAbsolutePath());
        }
        else
        {
            w("Failed to fetch file");
        }
    }

    /**
     * Error responses leave no trace from this class.
     */
    @Override
    public void handleErrorResult(int statusCode, Response errorResult)
    {
    }
}
