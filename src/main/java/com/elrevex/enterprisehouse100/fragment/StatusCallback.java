/*
 * Callback contract for reporting an on/off state, text messages and completion.
 */
package com.elrevex.enterprisehouse100.fragment;

public interface StatusCallback {

    public void onToggled(boolean on);

    public void onMessage(String message);

    public void onFinished();
}
