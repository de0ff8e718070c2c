/*
 * Paints an ellipse inscribed in the component's bounds, filled with the background colour and
 * outlined with the border colour; either step is skipped when its colour is -1.
 */
package com.sk.jclient.ui.components;

import javax.microedition.lcdui.Graphics;

public final class EllipseComponent extends FilledComponent {
    protected final void paint(Graphics g, int absX, int absY) {
        if(bgColor!=-1){
            g.setColor(bgColor);
            g.fillArc(absX, absY, width-1, height-1, 0, 360);
        }
        if(borderColor!=-1){
            g.setColor(borderColor);
            g.drawArc(absX, absY, width-1, height-1, 0, 360);
        }
    }

    public final String getTypeName() {
        return "Ellipse";
    }
}
