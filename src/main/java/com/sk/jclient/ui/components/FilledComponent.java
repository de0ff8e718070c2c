/*
 * Abstract base for plain filled shapes that start with fixed width and height, visible and not
 * focusable, with fill colour 0; they ignore keys and map fillcolor and bordercolor to bgColor and
 * borderColor.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.js.JsValue;

public abstract class FilledComponent extends Component {
    protected int borderColor;

    public FilledComponent() {
        borderColor = 0;
        flags |= WIDTHSET;
        flags |= HEIGHTSET;
        flags |= VISIBLE;
        flags &= ~FOCUSABLE;
        bgColor = 0;
    }

    final boolean handleKey(int keyCode) {
        return false;
    }

    protected boolean applyAttribute(String attribute, JsValue value) {
        if ("fillcolor".equals(attribute)) {
            bgColor = Component.parseColor(value);
            return true;
        } else if ("bordercolor".equals(attribute)) {
            borderColor = Component.parseColor(value);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only fillcolor can be read back; any other name gives an empty JsValue.
     */
    protected JsValue getAttribute(String attribute) {
        return "fillcolor".equals(attribute) ? new JsValue(bgColor) : new JsValue();
    }
}
