package cn.pelledor.network.http;

public interface FileCallBack extends UICallBack {
    public void onProgressUp(int prgress, long totalLen, int token);
    public void onCancel(int prgress, long loaded, long totalLen, int token);
}
