/*
 * Turns a fully buffered HTTP response into a ResultData. The body is decoded with the given
 * encoding and parsed as JSON; errId and errMsg become the code and message, and when errId is
 * present an optional JsonParser subclass is instantiated and fed the whole object. The result or
 * a network error is then passed to the UICallBack, so callers receive ResultData rather than raw
 * bytes.
 */
package cn.pelledor.network.http;

import android.content.Context;

import cn.pelledor.network.http.packet.JsonParser;
import cn.pelledor.network.http.packet.ResultData;
import cn.pelledor.util.LogUtil;
import cn.pelledor.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInPacket implements Inpacket {
    final UICallBack mBack;
    final Context mContext;
    /**
     * Instantiated by reflection through newInstance, so the class needs an accessible no-argument
     * constructor.
     */
    final Class<? extends  JsonParser> mParserClass;
    private final static String KEY_CODE = "errId";
    private final static String KEY_MESSAGE = "errMsg";
    private static final String KEY_RESULT = "data";

    public BaseInPacket(UICallBack back, Context context,Class<? extends JsonParser> parser){
        this(context, null, back,parser);
    }

    public BaseInPacket(Context context, String key,
                        UICallBack back,Class<? extends  JsonParser> parser) {
        this.mContext = context;
        this.mBack = back;
        this.mParserClass = parser;
    }
    public BaseInPacket(UICallBack back, Context context) {
        this(back, context,null);
    }

    @Override
    public Object httpResponse(ByteBuffer responseBytes, String encoding, int token) {
        try {
            // Reads from index 0 of the backing array, so the buffer must be array-backed with its
            // data starting at the array's start.
            byte[] data = responseBytes.array();
            int len = 0;
            // If the buffer was flipped, position is 0 and limit marks the end; if not, position
            // marks it. For example, 120 bytes written and not flipped give position 120, and the
            // same buffer flipped gives position 0 and limit 120.
            if (responseBytes.position() == 0) {
                len = responseBytes.limit();
            } else {
                len = responseBytes.position();
            }
            String body = new String(data, 0, len, encoding);
            LogUtil.show(this.getClass(), body);
            // An empty body yields null instead of a ResultData, so onSuccessful then passes null
            // to the callback.
            if(StringUtil.isEmptyString(body)){
                return null;
            }
            JSONObject json = new JSONObject(body);
            // optInt and optString give 0 and an empty string when the keys are missing, so a body
            // without errId looks like code 0.
            int code = json.optInt(KEY_CODE);
            String msg = json.optString(KEY_MESSAGE);
            JsonParser parser = null;
            // The parser runs only when errId exists and is not JSON null; if it fails, parser
            // stays null but a ResultData is still returned.
            if(json != null && json.has(KEY_CODE) && !json.isNull(KEY_CODE)){
                try {
                    if(mParserClass != null){
                        parser = mParserClass.newInstance();
                        parser.parser(json);
                     }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The raw body is kept in the result so callers can read fields the parser did not
            // map.
            return new ResultData(code, msg,parser,body);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Any decoding, JSON or other failure ends here and returns null.
        return null;
    }

    @Override
    public Object httpResponse(byte[] data, int count, boolean finish,
                               String encoding, int token) {
        // This class handles only whole-body responses; the chunked variant always returns null.
        return null;
    }

    @Override
    public void onCancel(int token) {

    }

    @Override
    public void onSuccessful(Object o, int taskId, int token) {
        if (mBack != null) {
            // The object must be a ResultData or null, or the cast throws.
            mBack.onSuccessful((ResultData)o, taskId, token);
        }
    }

    @Override
    public void onNetError(int responseCode, String errorDesc, int taskId,
                           int token) {
        if (mBack != null) {
            // taskId is not passed on; the UI callback gets only the code, description and token.
            mBack.onNetError(responseCode, errorDesc, token);
        }

    }

    @Override
    public void onProgressUp(int progress, long totalLen, int token) {

    }

    @Override
    public boolean useCache() {
        // Always returns true, unlike FileInPacket, which returns false.
        return true;
    }


}
