/*
 * Callbacks a settings page gets when it is hidden or shown.
 */
package com.aldero.tellofpv.settings;

public interface PageLifecycle {
    void onHidden();
    void onShown();
}
