// Stand-in for GrowingIO's Configuration (com.growingio.android.sdk.collection): the analytics start-up
// settings. It only keeps the values; nothing is sent anywhere.
package com.growingio.android.sdk.collection;

public class Configuration {
    boolean useId;
    boolean trackAllFragments;
    String channel;
    String appId;
    boolean hashTagEnable;
    boolean testMode;
    boolean debugMode;

    public Configuration useID() {
        useId = true;
        return this;
    }

    public Configuration trackAllFragments() {
        trackAllFragments = true;
        return this;
    }

    public Configuration setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Configuration setAppID(String appId) {
        this.appId = appId;
        return this;
    }

    public Configuration setHashTagEnable(boolean enable) {
        hashTagEnable = enable;
        return this;
    }

    public Configuration setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    public Configuration setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }
}
