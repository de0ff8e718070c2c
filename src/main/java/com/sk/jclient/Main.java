/*
 * Starts and stops the application and keeps its settings. The first startApp builds the timer,
 * the localized texts, the QA flag, the file store, the controller and the canvas, then starts the
 * controller; later startApp calls only restart the canvas, which pauseApp stops. destroyApp stops
 * the canvas, shuts the controller down and cancels the timer. Settings live in one record store:
 * each record holds the name as UTF, the value's byte length as an int, then the value bytes, and
 * getSetting falls back to the application property when no record can be read.
 */
package com.sk.jclient;

import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.util.FileUtil;
import com.sk.jclient.util.Localizer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet: reads the settings, creates the resource store, the controller and the canvas,
 * and starts the controller.
 */
public final class Main extends MIDlet {
    /**
     * Set by the constructor, so other classes reach the running MIDlet.
     */
    public static Main instance;
    /**
     * Created on the first startApp and cancelled in destroyApp.
     */
    public static Timer timer;
    /**
     * True from startApp until pauseApp or destroyApp.
     */
    public static boolean active;

    public FileUtil fileStore;
    public boolean shown;
    public boolean foregroundRequested;
    public boolean qaMode;
    private AppController controller;

    /** Saved settings are kept in this record store, one record per name. */
    private static final String STORE_NAME = "settings";

    public Main() {
        instance = this;
    }

    protected void startApp() {
        active = true;
        shown = true;
        // The controller is null only before the first start or after destroyApp, which tells a
        // first launch from a resume.
        if (controller == null) {
            timer = new Timer();
            Localizer.load();
            // qaMode and fileStore are set before the AppController is built, so both exist while
            // its constructor runs.
            qaMode = Component.parseBoolean(getSetting("QATest"));
            fileStore = new FileUtil();
            controller = new AppController(this);
            // Called only for the canvas instance, so it exists before the controller starts.
            MainCanvas.getInstance();
            controller.start();
        } else {
            MainCanvas.getInstance().start();
        }
    }

    protected void pauseApp() {
        active = false;
        MainCanvas.getInstance().stop();
    }

    public void destroyApp(boolean unconditional) {
        active = false;
        // After a first destroyApp the controller is null, so a second call skips the canvas and
        // controller.
        if (controller != null) {
            MainCanvas.getInstance().stop();
            controller.shutdown();
            controller = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        notifyDestroyed();
    }

    public AppController getController() {
        return controller;
    }

    /**
     * A saved value wins over the application property; never null ("" when neither is set).
     */
    public String getSetting(String name) {
        try {
            // Any exception here, whether no record, a store failure or a decoding error, falls
            // through to the application property.
            return new String(loadRecord(name), "UTF-8");
        } catch (Exception e) {
            String value = getAppProperty(name);
            return value == null ? "" : value;
        }
    }

    /**
     * The value of the system property that the named setting names, e.g. the IMEI; "" when
     * there is none.
     */
    public String lookupProperty(String name) {
        String key = getSetting(name);
        // An empty setting skips the system lookup, and an unset system property also yields "".
        String value = key.length() > 0 ? System.getProperty(key) : null;
        return value == null ? "" : value;
    }

    public String getHomeUrl() {
        return getSetting("HomeUrl");
    }

    public String getDefaultUrl() {
        String url = getSetting("DefaultUrl");
        // Unlike the other getters, an empty value becomes null here.
        return url.length() > 0 ? url : null;
    }

    public String getStartupPath() {
        return getSetting("StartupPath");
    }

    /**
     * The saved record of that name; throws when there is none.
     */
    public synchronized byte[] loadRecord(String name) throws IOException {
        try {
            // Opening with true creates the store when absent, so a first run reaches the
            // no-record IOException.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                int id = findRecord(store, name);
                if (id < 0) {
                    throw new IOException("No record " + name);
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                // Skips the stored name and then reads the length-prefixed value that saveSetting
                // wrote.
                in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                return value;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // Rethrown as IOException so getSetting's catch falls back to the application
            // property.
            throw new IOException(e.getMessage());
        }
    }

    public synchronized void saveSetting(String name, byte[] value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeInt(value.length);
            out.write(value);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                int id = findRecord(store, name);
                // A new name is added and a known one overwritten, so saveSetting keeps one record
                // per name.
                if (id < 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(id, record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Failures are only printed; the caller is not told and the old value stays.
            e.printStackTrace();
        }
    }

    private static int findRecord(RecordStore store, String name) throws RecordStoreException, IOException {
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                // Compares each record's leading UTF name; the first match wins, and -1 means none
                // matched.
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(name)) {
                    return id;
                }
            }
        } finally {
            // Released in finally so an early return or a read failure still frees the
            // enumeration.
            records.destroy();
        }
        return -1;
    }

    /**
     * Tells the user that file access must be allowed before the client can run.
     */
    public void requestPermissions() {
        Alert alert = new Alert(Localizer.get("permissions_title"), Localizer.get("permissions_text"), null, AlertType.WARNING);
        // The alert stays up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }
}
