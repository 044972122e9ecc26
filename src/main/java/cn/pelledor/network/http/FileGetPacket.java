/*
 * Builds the HttpGet for a file download. The URL is fixed at construction, either from a path on
 * the app host over https or from a ready URL, and it can be replaced with setUrl. Each request
 * asks for gzip or deflate encoding, keeps the connection alive, and adds any extra headers from
 * mHeadProperty once before clearing them.
 */
package cn.pelledor.network.http;

import android.text.TextUtils;

import cn.pelledor.network.HttpAddress;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class FileGetPacket extends OutPacket {
    /**
     * Header value offering both gzip and deflate as accepted content encodings.
     */
    private static final String ENCODING_GZIP = "gzip, deflate";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private URL mUrl;
    private HttpEntity mEntity;

    public FileGetPacket() {
    }

    /**
     * The path is used as given, without addUrlGetParam; if the URL is malformed, mUrl stays null.
     */
    public FileGetPacket(String serverAddress, HttpEntity entity) {
        try {
            this.mUrl = new URL("https", HttpAddress.APP_HOST,
                    HttpAddress.APP_PORT, serverAddress);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.mEntity = entity;
    }

    public FileGetPacket(URL url, HttpEntity entity) {
        this.mUrl = url;
        this.mEntity = entity;
    }

    @Override
    HttpUriRequest getRequest() {
        HttpGet hr = null;
        try {
            hr = new HttpGet(mUrl.toString());
            hr.setHeader("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
            hr.setHeader("Connection", "keep-alive");
            hr.setHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            HashMap<String, String> properties = mHeadProperty;
            if (properties != null && !properties.isEmpty()) {
                Iterator<String> iter = properties.keySet().iterator();
                String temp;
                while (iter.hasNext()) {
                    temp = iter.next();
                    if (!TextUtils.isEmpty(temp)) {
                        // setHeader replaces any header of the same name, so custom headers
                        // override the defaults set above.
                        hr.setHeader(temp, properties.get(temp));
                    }
                }
                // Clearing the map makes extra headers apply to one request only; a second
                // getRequest call sends just the defaults.
                properties.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hr;
    }

    /**
     * hasAddParam chooses whether the string is first passed through addUrlGetParam; if building
     * the URL fails, the previous mUrl is kept.
     */
    public void setUrl(String url, boolean hasAddParam) {
        try {
            mUrl = new URL(hasAddParam ? addUrlGetParam(url) : url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
