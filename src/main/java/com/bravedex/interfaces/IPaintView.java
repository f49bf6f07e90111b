package com.bravedex.interfaces;

import com.bravedex.enumeration.Tool;

/**
 * Public interface for paint view
 */
public interface IPaintView {

    /**
     * Set current drawing tool
     * @param tool drawing tool
     */
    void setTool(Tool tool);

    /**
     * Set current brush size
     * @param brushSize brush size
     */
    void setBrushSize(int brushSize);

    /**
     * Set current brush color
     * @param brushColor brush color
     */
    void setBrushColor(int brushColor);

    /**
     * Set the erase mode
     * @param erase is in erasing mode
     */
    void setErase(boolean erase);

    /**
     * Get the minimal size for brush
     * @return min
     */
    int getMinBrushSize();

    /**
     * Get the maximum size for brush
     * @return max
     */
    int getMaxBrushSize();

    /**
     * Get the current brush size
     * @return brush size
     */
    int getBrushSize();

    /**
     * Get the current brush color
     * @return brush color
     */
    int getBrushColor();


}
