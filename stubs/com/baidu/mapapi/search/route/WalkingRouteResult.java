/* Stand-in for the Baidu search SDK's WalkingRouteResult: never produced here, a callback parameter type only. */
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class WalkingRouteResult extends SearchResult {
}
