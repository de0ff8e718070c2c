/*
 * Delegates synchronisation commands to the AppController's SyncStatus and keeps a small key-value
 * store of sync properties. The properties live in a static Hashtable shared by all instances. It
 * is loaded lazily from the MIDlet setting "sync_props" on the first get, set or clear, and
 * written back in full after each change. The stored text holds one "key=value" line per property.
 */
package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.util.SyncStatus;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides synchronisation operations and access to the stored
 * sync properties.
 * 
 * Those operations are:
 * 
 * <ul>
 * <li>dosync</li>
 * <li>grabpackage</li>
 * <li>additem</li>
 * <li>send</li>
 * <li>reset</li>
 * <li>stopsync</li>
 * <li>isupdating</li>
 * <li>iscontentready</li>
 * <li>copyfiles</li>
 * <li>getproperty</li>
 * <li>setproperty</li>
 * <li>clearproperty</li>
 * <li>clearproperties</li>
 * </ul>
 * */
public final class PropertyService implements ServiceHandler {

    /**
     * Null until the first load; once loaded, later reads use the cache and do not reread the
     * setting.
     */
    private static Hashtable properties = null;

    public final void handle(ActionRequest request, AppController appController) {
        if(request.command.equals("dosync")) {
            appController.syncStatus.doSync(request);
        } else if(request.command.equals("grabpackage")) {
            String pack = request.args[0].toString();
            // An optional second argument replaces the controller's sync callback before the
            // package is fetched.
            if(request.args != null && request.args.length > 1) {
                appController.syncCallback = request.args[1].toString();
            }
            appController.syncStatus.grabPackage(pack, request.callback);
        } else if(request.command.equals("additem")) {
            String key = request.args[0].toString();
            int value = request.args[1].toInt();
            appController.syncStatus.addItem(key, value);
        } else if(request.command.equals("send")) {
            appController.syncCallback = request.args[0].toString();
            appController.syncStatus.send();
        } else if(request.command.equals("reset") || request.command.equals("stopsync")) {
            // Both commands only set the cancelled flag on SyncStatus; nothing else is stopped
            // here.
            appController.syncStatus.cancelled = true;
        } else if(request.command.equals("isupdating")) {
            request.result = SyncStatus.isUpdating() ? JsValue.TRUE : JsValue.FALSE;
        } else if(request.command.equals("iscontentready")) {
            // Content counts as ready as soon as a "sync_files" resource exists.
            request.result = AppController.resourceStore.exists("sync_files") ? JsValue.TRUE : JsValue.FALSE;
        } else if(request.command.equals("copyfiles")) {
            appController.syncStatus.copyFiles(request);
        } else if("getproperty".equals(request.command)) {
            // Without a key the command returns with the result untouched; a key with no stored
            // value yields "" instead of null.
            if(request.args.length <= 0) return;
            
            loadProperties(appController);
            
            String key = request.args[0].toString();
            String val = (String) properties.get(key);
            if(val == null) val = "";
            request.result = new JsValue(val);            
        } else if("setproperty".equals(request.command)) {
            // Needs both a key and a value; with fewer arguments nothing is stored.
            if(request.args.length <= 1) return;
            
            loadProperties(appController);
            
            String key = request.args[0].toString();
            String val = request.args[1].toString();
            properties.put(key, val);
            saveProperties(appController);
        } else if("clearproperty".equals(request.command)) {
            if(request.args.length <= 0) return;
            
            loadProperties(appController);
            
            String key = request.args[0].toString();
            properties.remove(key);
            saveProperties(appController);
        } else if("clearproperties".equals(request.command)) {
            if(properties != null) {
                properties.clear();
            }
            // The stored setting is emptied even when the cache was never loaded, so a null cache
            // loads the empty setting on its next use.
            appController.midlet.saveSetting("sync_props", new byte[0]);
        } else {
            request.result = null;
        }
    }
    
    private static void loadProperties(AppController appController) {
        if(properties != null) return;
        
        properties = new Hashtable();
        String data = appController.midlet.getSetting("sync_props");
        int len = data.length();
        int start = 0;
        int pos;
        // Each complete line is split at its first '=', so "a=1\nb=x=y" gives a→"1" and b→"x=y";
        // lines with no '=' are skipped.
        while((start < len)
           && ((pos = data.indexOf('\n', start)) != -1)) {
            String line = data.substring(start, pos);
            int equals;
            if((equals = line.indexOf('=')) > -1) {
                properties.put(line.substring(0, equals),
                        line.substring(equals+1));
            }
            start = pos + 1;
        }
        // Text after the last newline is a final line without a terminator and is parsed the same
        // way.
        if((start < len)
        && ((pos = (data = data.substring(start)).indexOf('=')) > -1)) {
            properties.put(data.substring(0, pos), data.substring(pos+1));
        }
    }

    private static void saveProperties(AppController appController) {
        if(properties == null) return;
        
        StringBuffer saveData = new StringBuffer();
        // Order follows the Hashtable's key enumeration, so the saved lines may come out in any
        // order; each line ends with '\n'.
        for(Enumeration e = properties.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String val = (String) properties.get(key);
            saveData.append(key);
            saveData.append('=').append(val).append('\n');
        }
        try {
            // The whole table is rewritten as UTF-8 bytes, replacing the previous setting.
            appController.midlet.saveSetting("sync_props", saveData.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Fall back to the default encoding.
            appController.midlet.saveSetting("sync_props", saveData.toString().getBytes());
        }
    }

    public final void shutdown() {
    }
}
