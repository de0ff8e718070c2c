/*
 * Contract for a service: handle answers one command request, and shutdown stops the service.
 */
package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;

public interface ServiceHandler {

    void handle(ActionRequest request, AppController appController);

    void shutdown();
    
}
