/*
 * Performs blocking HTTP GET requests and turns each response into an HttpResult.
 * doHttpGetBlocking checks connectivity first and then runs one request with a fresh client.
 * createHttpResult reads the body only for status 200, as a UTF-8 string for text-like MIME types
 * and as bytes otherwise. Going offline, an IOException or a non-200 status never throws to the
 * caller; each yields an HttpResult without a body.
 */
package com.elvovia.ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

class NetUtil {
    private static final String TAG = NetUtil.class.toString();

    private static final int SO_TIMEOUT_MS = 10000;
    private static final int CONNECTION_TIMEOUT_MS = 10000;

    public static boolean isNetworkConnected(Context ctx) {
	ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo info = cm.getActiveNetworkInfo();
	return info == null ? false : info .isConnected() ;
    }

    /**
     * Blocks the calling thread for up to the connect and read timeouts. Offline or on IOException
     * it returns an HttpResult holding only the url, never null.
     */
    public static HttpResult doHttpGetBlocking(Context ctx, String url) {
	if (!isNetworkConnected(ctx)) {
	    return new HttpResult(url);
	}

	HttpResult result = null;
	HttpClient httpclient = new DefaultHttpClient();
	// Both timeouts are 10000 ms, so a stalled server fails the read after 10 seconds rather than
	// hanging.
	HttpConnectionParams.setSoTimeout(httpclient.getParams(), SO_TIMEOUT_MS);
	HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), CONNECTION_TIMEOUT_MS);
	try {
	    HttpGet httpget = new HttpGet(url);
	    HttpResponse response = httpclient.execute(httpget);
	    result = createHttpResult(url, response);
	} catch (IOException ex) {
	    Log.d(TAG, "HttpGet failed.", ex);
	} finally {
	    // Runs whether execute succeeded or threw. The body is already fully read inside
	    // createHttpResult, so closing the connections here loses no data.
	    httpclient.getConnectionManager().shutdown(); 
	}
	return (result == null) ? (new HttpResult(url)) : result; 
    }

    // Only the body of HTTP 200 responses is read.
    private static HttpResult createHttpResult(String url, HttpResponse response) throws IOException {
	int httpStatus = response.getStatusLine().getStatusCode();
	HttpResult result;
	if (httpStatus != 200) {
	    result = new HttpResult(url, httpStatus);
	} else {
	    String mimeType = null;
	    Header mimeTypeHeader = response.getEntity().getContentType();
	    if (mimeTypeHeader != null) {
		mimeType = mimeTypeHeader.getValue();
		if (mimeType != null) {
		    // Strips parameters after the first semicolon, e.g. "text/html; charset=UTF-8" becomes
		    // "text/html".
		    mimeType = mimeType.replaceAll(";.+", "").trim();
		}
	    }

	    // Substring matching lets "application/javascript" and "text/plain" both decode as text. A
	    // null or other type, e.g. "image/png", falls through to raw bytes.
	    if ((mimeType != null)
		    && (mimeType.contains("text/")
			|| mimeType.contains("javascript")
			|| mimeType.contains("ecmascript")
			|| mimeType.contains("application/json"))) {
		// EntityUtils uses UTF-8 only when the response declares no charset.
		result = new HttpResult(url, httpStatus, mimeType, EntityUtils.toString(response.getEntity(), "UTF-8"));
	    } else {
		result = new HttpResult(url, httpStatus, mimeType, EntityUtils.toByteArray(response.getEntity()));
	    }
	}
	return result;
    }
}
