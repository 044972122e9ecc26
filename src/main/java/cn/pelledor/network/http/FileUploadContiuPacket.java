/*
 * A FileUpInPacket built without a parser class whose cancel-with-progress override forwards
 * exactly as the parent does.
 */
package cn.pelledor.network.http;

import android.content.Context;

public class FileUploadContiuPacket extends FileUpInPacket {
    public FileUploadContiuPacket(UICallBack back, Context context, int token) {
        super(back, context, token);
    }

    @Override
    public void onCancel(int progress, long loaded, long totalLen, int token) {
        if (mBack != null && mBack instanceof FileCallBack) {
            FileCallBack callBack = (FileCallBack) mBack;
            callBack.onCancel(progress, loaded, totalLen, token);
        }
    }
}
