/*
 * Builds a plain HttpGet from a URL fixed at construction. A path string is run through
 * addUrlGetParam and placed on the app host over https, while a ready URL is used as is. Each
 * request closes its connection and applies any extra headers from mHeadProperty once.
 */
package cn.pelledor.network.http;

import android.text.TextUtils;

import cn.pelledor.network.HttpAddress;
import cn.pelledor.util.LogUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetPacket extends OutPacket {

    private URL mURL;

    /**
     * If the URL is malformed, mURL stays null.
     */
    public GetPacket(String serverAddress) {
        try {
            this.mURL = new URL("https",
                    HttpAddress.APP_HOST, HttpAddress.APP_PORT,
                    addUrlGetParam(serverAddress));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL is used unchanged, without addUrlGetParam.
     */
    public GetPacket(URL url) {
        this.mURL= url;
    }




    @Override
    final public HttpUriRequest getRequest() {
        HttpUriRequest hr = null;
        LogUtil.show("GetPacket", " url " + mURL.toString());
        try {
            hr = new HttpGet(mURL.toString());
            hr.setHeader("Accept-Charset", "GB2312,utf-8;q=0.7,*;q=0.7");
            // Unlike FileGetPacket, which asks for keep-alive, each request here closes its
            // connection.
            hr.setHeader("Connection", "close");
            HashMap<String, String> properties = mHeadProperty;
            if (properties != null && !properties.isEmpty()) {
                Iterator<String> iter = properties.keySet().iterator();
                String temp;
                while (iter.hasNext()) {
                    temp = iter.next();
                    if (!TextUtils.isEmpty(temp)) {
                        hr.setHeader(temp, properties.get(temp));
                    }
                }
                // Clearing the map limits extra headers to this request.
                properties.clear();
            }
        } catch (Exception e) {
        }
        // Exceptions inside the try block are swallowed, so callers may receive null.
        return hr;
    }

}
