/*
 * Lists the available drawing tools, from shapes and pen to eraser and pan-zoom.
 */
package com.sydadex.fastfield.enums;

public enum DrawingTool {
    ARROW,
    CIRCLE,
    ERASER,
    HIGHLIGHTER,
    LINE,
    PANZOOM,
    PEN,
    RECTANGLE,
    SQUARE,
    TRIANGLE
}
