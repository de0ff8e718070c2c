package com.sk.jclient.ui;

import com.sk.jclient.ui.components.Component;

/**
 * Receives the events that components post upwards: the controller, the canvas and containers.
 */
public interface ActionHandler {
    /**
     * The code decides what data is: the component for 121 and 119, a command for 124 and 118, a
     * direction for 3 and 4.
     */
    void handleEvent(Component component, byte eventType, Object data);
}
