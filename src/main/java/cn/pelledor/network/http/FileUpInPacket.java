/*
 * Adds upload progress to the JSON response handling of BaseInPacket. The listener from
 * getFileUpProgress is meant for a CountingOutputStream: it turns byte counts into a percentage
 * and forwards it, and it remembers the last percentage, byte count and total so that a cancel can
 * report how far the upload got. Progress and cancel reach the callback only when it is a
 * FileCallBack.
 */
package cn.pelledor.network.http;

import android.content.Context;

import cn.pelledor.network.http.packet.JsonParser;

import java.nio.ByteBuffer;

public class FileUpInPacket extends BaseInPacket {
    /**
     * Last reported values, all 0 until the first progress report arrives.
     */
    private long current = 0;
    private int progress = 0;
    private long total = 0;
    private int mToken;
    /**
     * With no parser class, results carry a null parser and only the code, message and raw body.
     */
    public FileUpInPacket(UICallBack back, Context context,int token) {
        super(back, context);
        this.mToken = token;
    }
    public FileUpInPacket(UICallBack back, Context context,Class<? extends  JsonParser> parser,int token) {
        super(back, context,parser);
        this.mToken = token;
    }

    @Override
    public Object httpResponse(ByteBuffer responseBytes, String encoding, int token) {
        return super.httpResponse(responseBytes,encoding,token);
    }

    @Override
    public Object httpResponse(byte[] data, int count, boolean finish,
                               String encoding, int token) {
        return super.httpResponse(data, count, finish, encoding, token);
    }

    @Override
    public void onCancel(int token) {
        // Reports the last recorded progress before the base cancel, so a cancel before any
        // progress reports zeros.
        onCancel(progress, current, total, token);
        super.onCancel(token);
    }

    @Override
    public void onSuccessful(Object o, int taskId, int token) {
        super.onSuccessful(o,taskId,token);
    }

    @Override
    public void onNetError(int responseCode, String errorDesc, int taskId,
                           int token) {
        super.onNetError(responseCode, errorDesc, taskId, token);
    }

    @Override
    public void onProgressUp(int mprogress, long totalLen, int token) {
        // For a callback that is not a FileCallBack, progress is neither forwarded nor recorded.
        if (mBack != null && mBack instanceof FileCallBack) {
            FileCallBack callBack = (FileCallBack) mBack;
            progress = mprogress;
            total = totalLen;
            callBack.onProgressUp(mprogress, totalLen, token);
        }
    }

    public void onCancel(int progress, long loaded, long totalLen, int token) {
        if (mBack != null && mBack instanceof FileCallBack) {
            FileCallBack callBack = (FileCallBack) mBack;
            callBack.onCancel(progress, loaded, totalLen, token);
        }
    }

    @Override
    public boolean useCache() {
        return super.useCache();
    }

    CountingOutputStream.FileCountListener fileUpProgress = new CountingOutputStream.FileCountListener() {
        @Override
        public void onFileCountChange(long totalLength, long transferred) {
            // Float division then truncation: 250 of 1000 gives 25, and 999 of 1000 gives 99.9,
            // truncated to 99.
            int percent = (int) ((transferred / (float) totalLength) * 100);
            current = transferred;
            // Uses the token fixed in the constructor, not one supplied by the engine.
            onProgressUp(percent, totalLength, mToken);
        }
    };

    public CountingOutputStream.FileCountListener getFileUpProgress() {
        return fileUpProgress;
    }
}
