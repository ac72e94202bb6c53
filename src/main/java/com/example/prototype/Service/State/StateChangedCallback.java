/*
 * Told when StorageFacade finishes loading a State, on its loading thread.
 */
package com.example.prototype.Service.State;

public interface StateChangedCallback {
    void onStateChanged(State state);
}
