// Stand-in for the Baidu map SDK's MapStatusUpdate.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
	MapStatusUpdate() {
	}
}
