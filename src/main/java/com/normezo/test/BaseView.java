package com.normezo.test;

/**
 * Common interface for view.
 *
 * @param <T> presenter.
 */
public interface BaseView<T> {

    /**
     * Links the view to its presenter; T is the presenter type.
     */
    void setPresenter(T presenter);
}
