package com.normezo.test;

/**
 * Common interface for presenter
 */
public interface BasePresenter {

    /**
     * Called when the view becomes active; onStop undoes it.
     */
    void onStart();

    void onStop();
}
