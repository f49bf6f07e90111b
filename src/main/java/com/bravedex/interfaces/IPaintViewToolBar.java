package com.bravedex.interfaces;

/**
 * ToolBar Interface
 */
public interface IPaintViewToolBar {
    /**
     * Add a tool to toolBar
     * @param rootId root id
     * @param drawableId drawable id
     * @param selectedDrawableId selected drawable id
     * @param enabled enabled && visible
     */
    void addTool(int rootId, int drawableId, int selectedDrawableId, boolean enabled);

    /**
     * Remove a too to toolBar
     * @param rootId rootId
     */
    void removeTool(int rootId);

    /**
     * Set listener for OnToolSelectedListener event
     * @param onToolSelectedListener listener
     */
    void setOnToolSelectedListener(OnToolSelectedListener onToolSelectedListener);
}
