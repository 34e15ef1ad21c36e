/*
 * Callback with one no-argument method, BackScreen, for listeners to implement.
 */
package com.tellezo.djname.mixer;

public interface adBackScreenListener {
    void BackScreen();
}
