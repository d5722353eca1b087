package io.summa.coligo.messenger.utils.search;

/**
 * Basic interface for search panel.
 *
 */
public interface SearchListener {

    /**
     * Called when search menu expanded.
     */
    void onSearchMenuExpanded();

    /**
     * Called when search menu collapsed.
     */
    void onSearchMenuCollapsed();

    /**
     * Called when text of the search user changed.
     *
     * @param text User's input
     */
    void onSearchTextChanged(String text);
}
