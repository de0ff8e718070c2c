/*
 * Draws a straight line between a start and an end point set as script attributes, each coordinate
 * either pixels or a percentage of the parent size. Setting any coordinate resolves percentages
 * against the parent, then recomputes the inherited x, y, width and height as the line's bounding
 * box. Painting draws relative to that box. Reading a coordinate back gives the resolved pixel
 * value, not the percentage.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.js.JsValue;

import javax.microedition.lcdui.Graphics;

public final class LineComponent extends FilledComponent {

    /**
     * End points share the coordinate space of the inherited x and y, which hold the bounding box
     * corner rather than the start point.
     */
    int startX = 0;
    int startY = 0;
    int endX = 0;
    int endY = 0;

    /**
     * Percent for the end point, or -1 when it is a plain pixel value; the start point reuses the
     * inherited xPercent and yPercent.
     */
    private int endXPercent = -1;
    private int endYPercent = -1;

    protected final void paint(Graphics g, int oX, int oY) {
        g.setColor(color);
        // Subtracting the box corner makes oX, oY the box origin: start (10,2) and end (4,8) give
        // x 4, y 2, so the line runs from oX+6,oY to oX,oY+6.
        g.drawLine(oX + startX - x, oY + startY - y, oX + endX - x, oY + endY - y);
    }

    protected final boolean applyAttribute(String attr, JsValue value) {
        if ("x".equals(attr)) {
            // A value of type 2 whose text contains a percent sign loses its last character and
            // the rest is parsed, so "50%" stores 50; any other value clears the percent, so later
            // resolves keep the pixel value.
            if (value.type == 2 && value.toString().indexOf("%") > -1) {
                xPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            } else {
                xPercent = -1;
                startX = value.intValue();
            }
            // Resolving first turns a percentage into pixels before the bounds are derived from
            // it.
            resolveCoordinates();
            updateBounds();
            return true;
        } else if ("y".equals(attr)) {
            if (value.type == 2 && value.toString().indexOf("%") > -1) {
                yPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            } else {
                yPercent = -1;
                startY = value.intValue();
            }
            resolveCoordinates();
            updateBounds();
            return true;
        } else if ("x2".equals(attr)) {
            if (value.type == 2 && value.toString().indexOf("%") > -1) {
                endXPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            } else {
                endXPercent = -1;
                endX = value.intValue();
            }
            resolveCoordinates();
            updateBounds();
            return true;
        } else if ("y2".equals(attr)) {
            if (value.type == 2 && value.toString().indexOf("%") > -1) {
                endYPercent = Integer.parseInt(value.toString().substring(0, value.toString().length() - 1));
            } else {
                endYPercent = -1;
                endY = value.intValue();
            }
            resolveCoordinates();
            updateBounds();
            return true;
        } else if ("color".equals(attr)) {
            color = Component.parseColor(value);
            return true;
        } else {
            return super.applyAttribute(attr, value);
        }
    }

    public final void updateBounds() {
        x = Math.min(startX, endX);
        y = Math.min(startY, endY);
        // Both end pixels count: a horizontal line from 3 to 7 gets width 5 and height 1.
        width = Math.max(startX, endX) - x + 1;
        height = Math.max(startY, endY) - y + 1;
    }

    protected final JsValue getAttribute(String attr) {
        if ("x".equals(attr)) {
            return new JsValue(startX);
        } else if ("y".equals(attr)) {
            return new JsValue(startY);
        } else if ("x2".equals(attr)) {
            return new JsValue(endX);
        } else if ("y2".equals(attr)) {
            return new JsValue(endY);
        } else if ("color".equals(attr)) {
            return new JsValue(color);
        } else {
            return super.getAttribute(attr);
        }
    }

    protected final void resolveCoordinates() {
        resolveParentSize();
        if (xPercent > -1) {
            startX = Component.percentOf(parentWidth, xPercent);
        }
        if (yPercent > -1) {
            startY = Component.percentOf(parentHeight, yPercent);
        }
        if (endXPercent > -1) {
            endX = Component.percentOf(parentWidth, endXPercent);
        }
        if (endYPercent > -1) {
            endY = Component.percentOf(parentHeight, endYPercent);
        }
    }

    public final String getTypeName() {
        return "Line";
    }
}
