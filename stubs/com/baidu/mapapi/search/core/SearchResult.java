/* Stand-in for the Baidu search SDK's SearchResult: the base of search results, with the public error field. */
package com.baidu.mapapi.search.core;

public class SearchResult {
    public ERRORNO error;

    /**
     * Only three of the SDK's error codes exist in this stub.
     */
    public enum ERRORNO {
        NO_ERROR,
        RESULT_NOT_FOUND,
        AMBIGUOUS_ROURE_ADDR
    }
}
