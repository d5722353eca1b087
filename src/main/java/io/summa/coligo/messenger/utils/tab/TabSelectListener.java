package io.summa.coligo.messenger.utils.tab;

/**
 * Basic interface for handle user's choice of the tab.
 *
 */
public interface TabSelectListener {

    /**
     * Jump fragment to the top of the list.
     */
    void scrollToTop();
}
