package cn.pelledor.network.http;

/**
 * Extends UICallBack with a progress callback and a cancel callback that carries the progress at
 * cancel time.
 */
public interface FileCallBack extends UICallBack {
    public void onProgressUp(int progress, long totalLen, int token);
    public void onCancel(int progress, long loaded, long totalLen, int token);
}
