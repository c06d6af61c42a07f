// Stand-in for the Tencent map SDK (com.tencent.tencentmap.mapsdk.maps), whose served AAR needs native code
// that does not run under Robolectric. The map is plain: it keeps what the app puts on it and draws nothing.
package com.tencent.tencentmap.mapsdk.maps;

/** Screen/map coordinate conversion; the app only fetches it. */
public class Projection {
}
