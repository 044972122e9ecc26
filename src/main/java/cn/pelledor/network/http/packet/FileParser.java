/*
 * Keeps the File passed to parserFile in mFile for callers to read.
 */
package cn.pelledor.network.http.packet;

import java.io.File;

public class FileParser {
	
	public File mFile;
	
	public void parserFile( File file ){
		mFile = file;
	}

}
