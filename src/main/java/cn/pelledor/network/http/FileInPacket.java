/*
 * Saves a streamed download straight to a file, chunk by chunk. The first chunk replaces any
 * existing file, and the final chunk syncs and closes the stream, then optionally runs a
 * FileParser on the file. The result is a ResultData whose code is 0 and whose message is the
 * file's absolute path. Progress and errors go on to the FileCallBack.
 */
package cn.pelledor.network.http;

import cn.pelledor.network.http.packet.FileParser;
import cn.pelledor.network.http.packet.ResultData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileInPacket implements Inpacket {
    /**
     * Stays null between downloads and is opened on the first chunk, so one instance can serve a
     * new download after the previous one finishes.
     */
    private FileOutputStream mFos;
    private FileCallBack mBack;
    private File mFile;
    private final Class<? extends  FileParser> mParser;

    public void setUICallBack(FileCallBack back) {
        this.mBack = back;
    }

    public FileInPacket(FileCallBack back, File file,Class<? extends  FileParser> parser) {
        mBack = back;
        mFile = file;
        mParser = parser;
    }

    @Override
    public Object httpResponse(ByteBuffer responseBytes, String encoding, int token) {

        // Downloads arrive only in chunks, so the whole-buffer variant always returns null.
        return null;
    }

    @Override
    public Object httpResponse(byte[] data, int count, boolean finish,
                               String encoding, int token) throws IOException {
        // An existing file is deleted before writing, so old content never mixes with the new
        // download.
        if (mFos == null) {
            if (mFile.exists()) {
                mFile.delete();
            }
            mFos = new FileOutputStream(mFile);
        }
        // Write failures are thrown to the caller, and the stream is then left open.
        mFos.write(data, 0, count);
        ResultData result = null;
        if (finish) {
            // Syncing the descriptor forces the bytes to storage before the parser reads the file.
            mFos.getFD().sync();
            mFos.flush();
            mFos.close();
            mFos = null;
            FileParser parser = null;
            try {
                // Parser failures are ignored, leaving parser null while the path is still
                // reported.
                if(mParser != null){
                    parser = mParser.newInstance();
                    parser.parserFile(mFile);
                }
            } catch (Exception e) {
            }
            result= new ResultData(0,
                    mFile.getAbsolutePath(),parser,null);
        }
        // Returns null for every chunk except the final one.
        return result;
    }

    @Override
    public void onCancel(int token) {

    }

    @Override
    public void onSuccessful(Object o, int taskId, int token) {
        if (mBack != null) {
            mBack.onSuccessful((ResultData)o, taskId, token);
        }
    }

    @Override
    public void onNetError(int responseCode, String errorDesc, int taskId,
                           int token) {
        if (mBack != null) {
            mBack.onNetError(responseCode, errorDesc, token);
        }


    }

    @Override
    public void onProgressUp(int progress, long totalLen, int token) {
        if (mBack != null) {
            mBack.onProgressUp(progress, totalLen, token);
        }

    }

    @Override
    public boolean useCache() {
        // Always returns false, unlike the JSON packets.
        return false;
    }

}
