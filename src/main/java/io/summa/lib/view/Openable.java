/*
 * State an item exposes: whether it is open, plus an integer position id.
 */
package io.summa.lib.view;

public interface Openable {

    boolean isOpened();
    void setOpened(boolean opened);
    void setPositionId(int id);
    int getPositionId();

}
