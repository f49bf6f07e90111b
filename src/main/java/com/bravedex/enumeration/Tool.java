package com.bravedex.enumeration;

/**
 * Enumeration for draw tools
 */
public enum Tool {
    /**
     * Declaration order fixes each value's ordinal, so keep it stable.
     */
    NONE,
    BRUSH,
    CIRCLE,
    RECTANGLE,
    ERASER,
    LINE
}
