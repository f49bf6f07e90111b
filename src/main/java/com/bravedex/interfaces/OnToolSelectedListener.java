package com.bravedex.interfaces;

/**
 * OnToolSelectedListener Interface to toolbar
 */
public interface OnToolSelectedListener {
    /**
     * Called with the id of the tool view and its new selection state.
     */
    public void onToolSelected(int viewId, boolean newState);
}
