package com.sk.jclient.ui.components;

/**
 * A container whose children stand one below the other, in the order they are added.
 */
public final class ListComponent extends ScrollContainer {

    public final void addChild(final Component child) {
        int top = 0;
        for (int i = 0; i < childCount; ++i) {
            Component item = (Component) children.elementAt(i);
            // The new child goes below the lowest child plus gap, not below the last one added;
            // the first child goes at 0.
            top = Math.max(top, item.y + item.height + gap);
        }
        child.y = top;
        super.addChild(child);
    }

    public final String getTypeName() {
        return "List";
    }
}
