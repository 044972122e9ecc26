/*
 * Wraps one server reply: the numeric code, its message, the raw data string and the parser that
 * filled its fields from the reply. Code 0 counts as success, and inflater hands back that parser
 * typed as the caller's JsonParser subclass.
 */
package cn.pelledor.network.http.packet;

public class ResultData {
	
	public final static int SUCCESS             = 0;
	
	public final int code; 
	public final String messageDes;
	
	public Object mParser = null;

	private final String dataStr;
	
	public ResultData(int code, String message,Object parser,String data) {
		this.code        = code;
		this.messageDes  = message;
		
		this.mParser = parser;
		
		this.dataStr     = data;
	}

	public String getDataStr() {
		return dataStr;
	}

	public boolean isSuccess() {
		return this.code == SUCCESS;
	}
	
	@Override
	public String toString() {
		
		return String.format("ret %d, message %s,", code, messageDes);
	}
	
	/**
	 * Null-tolerant check: a missing result counts as failure.
	 */
	public static boolean hasSuccess(ResultData resultData) {
		if (resultData == null) {
			
			return false;
		} else {
			return resultData.isSuccess();
		}
	}
	
	public <E extends JsonParser> E inflater() {
		
		try {
			if (mParser != null) {
				// The cast is unchecked under erasure, so a wrong subclass throws
				// ClassCastException at the caller's assignment, not inside this try.
				return (E) mParser;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
