// Stand-in for the Tencent location SDK's TencentLocationRequest (com.tencent.map.geolocation): the settings
// of a location request. The stand-in manager keeps them but answers every request the same way.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    private int requestLevel;
    private long interval;
    private boolean allowCache;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public TencentLocationRequest setAllowCache(boolean allowCache) {
        this.allowCache = allowCache;
        return this;
    }
}
