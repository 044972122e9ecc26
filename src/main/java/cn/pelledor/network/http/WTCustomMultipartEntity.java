/*
 * Multipart form body that reports upload progress: writing goes through a counting stream that is
 * given the total content length and the listener supplied at construction.
 */
package cn.pelledor.network.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 自定义POST
 * 
 * 
 */
public class WTCustomMultipartEntity extends MultipartEntity {
    /**
     * 监听
     */
    private CountingOutputStream.FileCountListener fileCountListener = null;

    /**
     * 带参数的
     * 
     * @param listener
     *            监听
     */
    public WTCustomMultipartEntity(CountingOutputStream.FileCountListener listener) {
        super();
        this.fileCountListener = listener;
    }

    /**
     * 写入输出
     */
    @Override
    public void writeTo(OutputStream outputstream) throws IOException {
        // Each write passes through the counter before it reaches the real stream.
        super.writeTo(new CountingOutputStream(outputstream,
                this.getContentLength(), fileCountListener));
    }
}
