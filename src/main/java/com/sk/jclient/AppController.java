/*
 * Central controller of the client. The constructor reads launch settings into mostly final
 * fields. start() runs the startup script, restores the persisted flags byte, picks a first page
 * and arms the periodic update chain. dispatch() routes each ActionRequest by service name, either
 * to page navigation (read a page file, run it through the script engine, build it on the shared
 * MainCanvas, keep a back stack) or to content-server sync. Service handlers are created by
 * reflection on first lookup and held in a static cache that shutdown() empties; the static busy,
 * rendering and flags fields are shared with other classes.
 */
package com.sk.jclient;

import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.js.Script;
import com.sk.jclient.js.ScriptObject;
import com.sk.jclient.services.BufferStats;
import com.sk.jclient.services.LogService;
import com.sk.jclient.services.MultimediaPlayer;
import com.sk.jclient.services.ServiceHandler;
import com.sk.jclient.ui.ActionCommand;
import com.sk.jclient.ui.ActionHandler;
import com.sk.jclient.ui.PageLoader;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.Font;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.ui.components.Page;
import com.sk.jclient.util.FileUtil;
import com.sk.jclient.util.Localizer;
import com.sk.jclient.util.SyncStatus;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Registered as the script engine's handler in the constructor, so UI and script events arrive
 * through handleEvent; navigation and sync requests all pass through dispatch.
 */
public final class AppController implements ActionHandler {
    public final String appDirectory;
    public final boolean showBusyDialog;
    public final String imei;
    public final String startupPath;
    public final String homeUrl;
    public final String userAgent;
    /**
     * Update interval in milliseconds; 0 means periodic updates are off, and a missing, unparsable
     * or sub-60000 setting also ends up as 0.
     */
    public final long updateTime;
    public final String syncAskXml;
    public final boolean syncWithTemp;
    public final boolean copyFilesLater;
    /**
     * Not final because exit(true) clears it, which stops scheduleUpdate from registering further
     * push alarms.
     */
    public boolean heartbeatPushEnabled;
    public final String defaultSyncCallback;
    public final String heartbeatPushXml;
    public final String copyFilesStartupXml;
    public String defaultUrl;
    public boolean qaTest;
    public boolean asyncImages;
    /**
     * Set and cleared by setBusy; the dispatch error path also clears it so a failed request does
     * not leave the client marked busy.
     */
    public static boolean busy;
    public static boolean busyDialogEnabled;
    /**
     * True while handleNavigator is loading a page; a 'next' request that arrives meanwhile is
     * handed to Page.holdNextAction instead of being run.
     */
    public static boolean rendering;
    /**
     * One byte loaded from the record 'flags' in start(), with bit 0x1 cleared on each load; bit
     * 0x2 makes start() open the sync-ask page when one is configured.
     */
    public static byte flags;
    public static String busyMessage;
    /**
     * Back stack of String[2] entries: [0] is the page path that was left and [1] is the name of
     * the component focused on it at that moment.
     */
    private Stack history;
    /**
     * Maps service names to ServiceHandler instances; filled by getService through registerService
     * and emptied by shutdown.
     */
    private static final Hashtable serviceCache;
    public Main midlet;
    public SyncStatus syncStatus;
    public BufferStats bufferStats;
    public LogService logService;
    public JsArgs scriptEngine;
    public String syncCallback;
    /**
     * Path of the page on screen, with the default extension appended when the requested path had
     * none; null until the first page loads.
     */
    private String currentPage;
    public static FileUtil resourceStore;
    /**
     * Reused request object: its service, command and args are overwritten before each reuse
     * (error alerts, back, redirect to home), so a value set earlier must not be relied on later.
     */
    private ActionRequest navigation;
    /**
     * Shared request posted by scheduleUpdate on every update tick.
     */
    private static final ActionRequest updateRequest;
    /**
     * Pending update task, replaced on every reschedule and cancelled by shutdown.
     */
    private TimerTask scheduledTask;
    /**
     * Set only from the PromptForPermissions setting when file permissions were missing; it
     * suppresses the file-root listing here and the file copy at shutdown.
     */
    public boolean promptedForPermissions;
    
    /**
     * Reads settings in a fixed order: the permission check must run before the root lookup,
     * because once permissions were requested the file-system root listing is skipped.
     */
    public AppController(final Main midlet) {
        this.asyncImages = true;
        final String useFileSystem = Main.instance.getSetting("UseFileSystem");
        if (useFileSystem != null) {
            FileUtil.useFileSystem = Component.parseBoolean(useFileSystem);
        }
        // Applies only when the file system is used: if either permission check does not return 1
        // and PromptForPermissions is true, the midlet is asked to request the permissions.
        if (FileUtil.useFileSystem) {
            final int readPermission = Main.instance.checkPermission("javax.microedition.io.Connector.file.read");
            final int writePermission = Main.instance.checkPermission("javax.microedition.io.Connector.file.write");
            if (readPermission != 1 || writePermission != 1) {
                final String promptForPermissions = Main.instance.getSetting("PromptForPermissions");
                if (promptForPermissions != null) {
                    this.promptedForPermissions = Component.parseBoolean(promptForPermissions);
                    if (this.promptedForPermissions) {
                        midlet.requestPermissions();
                    }
                }
            }
        }
        String fileSystemRoot = Main.instance.getAppProperty("FileSystemRoot");
        if (fileSystemRoot == null) {
            fileSystemRoot = System.getProperty("fileconn.dir.private");
        }
        if (fileSystemRoot == null) {
            fileSystemRoot = System.getProperty("filconn.dir.private");
        }
        if (fileSystemRoot == null && !this.promptedForPermissions) {
            final Enumeration roots = FileSystemRegistry.listRoots();
            if (roots.hasMoreElements()) {
                final String root = (String)roots.nextElement();
                fileSystemRoot = (root.startsWith("file:") ? root : "file:///" + root);
            }
        }
        final String appDir = Main.instance.getSetting("AppDirectory");
        this.appDirectory = ((appDir == null) ? fileSystemRoot : fileSystemRoot + appDir);
        final String syncWithTempValue = Main.instance.getSetting("SyncWithTemp");
        this.syncWithTemp = ((syncWithTempValue != null) && Component.parseBoolean(syncWithTempValue));
        final String showBusyDialogValue = Main.instance.getSetting("ShowBusyDialog");
        this.showBusyDialog = ((showBusyDialogValue != null) && Component.parseBoolean(showBusyDialogValue));
        Main.instance.getSetting("HttpPullFile");
        this.homeUrl = midlet.getHomeUrl();
        this.defaultUrl = midlet.getDefaultUrl();
        long interval;
        // Long.parseLong throws NumberFormatException on null as well as on bad text, so a missing
        // setting also yields 0. Example: '30000' is under the 60000 floor and becomes 0, while
        // '300000' gives a five-minute update interval.
        try {
            interval = Long.parseLong(Main.instance.getSetting("UpdateTime"));
        }
        catch (NumberFormatException ex) {
            interval = 0L;
        }
        if (interval < 60000L) {
            interval = 0L;
        }
        this.updateTime = interval;
        this.userAgent = Main.instance.getSetting("UserAgent");
        final String qaTestValue = Main.instance.getSetting("QATest");
        if (qaTestValue != null) {
            this.qaTest = Component.parseBoolean(qaTestValue);
        }
        // Only an explicit AsyncImages setting changes the file store; image loading then blocks
        // exactly when async images are off. Without the setting, asyncImages stays true from the
        // first line.
        final String asyncImagesValue = Main.instance.getSetting("AsyncImages");
        if (asyncImagesValue != null) {
            this.asyncImages = Component.parseBoolean(asyncImagesValue);
            Main.instance.fileStore.setBlockingImageLoad(!this.asyncImages);
        }
        final String startup = midlet.getStartupPath();
        // An empty or missing startup path falls back to '/CA/startup.js'; start() runs it only if
        // the resource store has that file.
        this.startupPath = ((startup != null && startup.length() > 0) ? startup : "/CA/startup.js");
        final String syncAsk = Main.instance.getSetting("SyncAsk");
        // An empty SyncAsk setting leaves syncAskXml null, which start() treats as having no
        // sync-ask page.
        this.syncAskXml = ((syncAsk.length() > 0) ? syncAsk : null);
        final String copyFilesLaterValue = Main.instance.getSetting("CopyFilesLater");
        this.copyFilesLater = (copyFilesLaterValue != null && Component.parseBoolean(copyFilesLaterValue));
        final String heartbeatValue = Main.instance.getSetting("HeartbeatPushEnabled");
        this.heartbeatPushEnabled = (heartbeatValue != null && Component.parseBoolean(heartbeatValue));
        final String supportArabic = Main.instance.getSetting("SupportArabic");
        Font.supportArabic = (supportArabic != null && Component.parseBoolean(supportArabic));
        this.defaultSyncCallback = Main.instance.getSetting("DefaultSyncCallback");
        this.heartbeatPushXml = Main.instance.getSetting("HeartbeatPushXML");
        this.copyFilesStartupXml = Main.instance.getSetting("CopyFilesStartupXML");
        this.imei = Main.instance.lookupProperty("ImeiPropertyName");
        AppController.resourceStore = midlet.fileStore;
        // The initial request opens homeUrl; start() may replace its first argument with another
        // page before dispatching it.
        this.navigation = new ActionRequest("navigator", "next", new JsValue[] { new JsValue(this.homeUrl) });
        this.midlet = midlet;
        AppController.busyDialogEnabled = this.showBusyDialog;
        this.history = new Stack();
        (this.scriptEngine = JsArgs.getInstance()).handler = this;
        this.syncStatus = new SyncStatus(this);
    }
    
    /**
     * Must follow construction. Order: startup script, buffer stats and logging, flags, first page
     * or SMS push, then the update timer.
     */
    final void start() {
        if (AppController.resourceStore.exists(this.startupPath)) {
            this.scriptEngine.runFile(this.startupPath, null);
        }
        (this.bufferStats = new BufferStats()).start();
        this.logService = new LogService();
        LogService.init();
        try {
            // A missing or empty record throws, and the catch resets flags to 0.
            final byte[] storedFlags = this.midlet.loadRecord("flags");
            AppController.flags = storedFlags[0];
            AppController.flags &= ~1;
        }
        catch (Exception ex) {
            AppController.flags = 0;
        }
        try {
            long delay = this.getRemainingUpdateDelay();
            boolean heartbeatDue = false;
            // Heartbeat check: if the saved alarm time is in the past by under 10 seconds, this
            // launch is the alarm wake-up; if it passed longer ago, the first update is brought
            // forward to 5 seconds. E.g. alarm 1000 and now 8000 is due; now 20000 sets delay to
            // 5000. Future or unparsable times change nothing.
            if (this.heartbeatPushEnabled) {
                try {
                    final long alarmTime = Long.parseLong(this.midlet.getSetting("push_alarm_time"));
                    final long now = System.currentTimeMillis();
                    if (alarmTime < now) {
                        if (alarmTime + 10000L > now) {
                            heartbeatDue = true;
                        }
                        else {
                            delay = 5000L;
                        }
                    }
                }
                catch (NumberFormatException ex) {}
            }
            // A pending SMS push takes over the launch. Otherwise the first page is chosen by
            // priority: sync-ask when flag bit 0x2 is set, then the heartbeat page, then the
            // copy-files page when the sync_files marker exists, else the home page already in the
            // request.
            if (!this.handleSmsPush()) {
                if ((AppController.flags & 0x2) != 0x0 && this.syncAskXml != null) {
                    this.navigation.args[0] = new JsValue(this.syncAskXml);
                }
                else if (heartbeatDue && this.heartbeatPushXml.length() > 0) {
                    this.navigation.args[0] = new JsValue(this.heartbeatPushXml);
                }
                else if (isSyncFilesEnabled() && this.copyFilesStartupXml.length() > 0) {
                    this.navigation.args[0] = new JsValue(this.copyFilesStartupXml);
                }
                else if (this.defaultUrl != null && !Display.getDisplay(this.midlet).flashBacklight(10)) {
                    if (System.getProperty("com.sonyericsson.java.platform") != null) {
                        this.navigation.args[0] = new JsValue(this.defaultUrl);
                    }
                }
                this.dispatch(this.navigation);
            }
            try {
                // With no timer, or with updates off (updateTime 0), nothing is scheduled. A delay
                // already used up runs scheduleUpdate now; otherwise a one-shot task fires it
                // after the remaining delay, and scheduleUpdate keeps the chain going from then
                // on.
                if (Main.timer != null) {
                    if (this.updateTime <= 0L) {
                        return;
                    }
                    if (delay <= 0L) {
                        this.scheduleUpdate();
                    }
                    else {
                        this.scheduledTask = new TimerTask() {
                            public final void run() {
                                scheduleUpdate();
                            }
                        };
                        Main.timer.schedule(this.scheduledTask, delay);
                    }
                }
            }
            catch (NullPointerException ex) {}
            catch (NumberFormatException ex) {}
        }
        catch (Exception ex) {
            // Any other failure during start shows an error alert, and dismissing it sends an exit
            // request.
            ex.printStackTrace();
            this.navigation.service = "navigator";
            this.navigation.command = "exit";
            this.showAlert(Localizer.get("error"), ex.getMessage(), null, AlertType.ERROR, null, this.navigation);
        }
    }
    
    /**
     * Routes by service. 'navigator' commands go to handleNavigator, except 'flushimagecache',
     * which clears the image cache when one exists. 'contentserver' commands go to
     * handleContentServer, and other services are dropped. A null request only clears busy;
     * handleNavigator passes a page's next action here, and that may be null.
     */
    public final void dispatch(final ActionRequest actionRequest) {
        try {
            if (actionRequest == null) {
                this.setBusy(false, null);
            }
            else if (actionRequest.service.equals("navigator")) {
                if (actionRequest.command.equals("flushimagecache")) {
                    if (FileUtil.imageCache == null) {
                        return;
                    }
                    FileUtil.imageCache.clear();
                }
                else {
                    this.handleNavigator(actionRequest);
                }
            }
            else {
                if (!actionRequest.service.equals("contentserver")) {
                    return;
                }
                this.handleContentServer(actionRequest);
            }
        }
        catch (Exception ex) {
            // Any exception clears busy and rendering so later navigation is not held. The alert
            // then offers to go back when history exists, otherwise to exit.
            ex.printStackTrace();
            AppController.busy = false;
            AppController.rendering = false;
            this.navigation.service = "navigator";
            if (this.history != null && this.history.size() > 0) {
                this.navigation.command = "back";
            }
            else {
                this.navigation.command = "exit";
            }
            this.showAlert(Localizer.get("error"), ex.getMessage(), null, AlertType.ERROR, null, this.navigation);
        }
    }
    
    /**
     * Checks the static cache first. On a miss, a known name is mapped to a class that is
     * instantiated by reflection and cached. Unknown names return null and are not cached;
     * reflection failures propagate to the caller, and findService turns them into null.
     */
    private ServiceHandler getService(final String name) throws Exception {
        ServiceHandler serviceHandler;
        if ((serviceHandler = (ServiceHandler)AppController.serviceCache.get(name)) == null) {
            if ("device".equals(name)) {
                serviceHandler = (ServiceHandler)Class.forName("com.sk.jclient.services.DeviceService").newInstance();
            }
            else if ("sync".equals(name)) {
                serviceHandler = (ServiceHandler)Class.forName("com.sk.jclient.services.PropertyService").newInstance();
            }
            else if ("channelmanager".equals(name)) {
                serviceHandler = (ServiceHandler)Class.forName("com.sk.jclient.services.ChannelManager").newInstance();
            }
            else if ("contactsmanager".equals(name)) {
                serviceHandler = (ServiceHandler)Class.forName("com.sk.jclient.services.ContactsService").newInstance();
            }
            else if ("multimedia".equals(name)) {
                serviceHandler = (ServiceHandler)Class.forName("com.sk.jclient.services.MultimediaPlayer").newInstance();
            }
            else if ("qatest".equals(name)) {
                serviceHandler = (ServiceHandler)Class.forName("com.sk.jclient.services.QATestService").newInstance();
            }
            else {
                if (!"apploader".equals(name)) {
                    return null;
                }
                serviceHandler = (ServiceHandler)Class.forName("com.sk.jclient.services.MidletService").newInstance();
            }
            registerService(name, serviceHandler);
        }
        return serviceHandler;
    }
    
    /**
     * With cancelPush, the push alarm is moved out of reach and heartbeat is turned off so
     * scheduleUpdate registers no new alarm. The midlet is then destroyed if set, otherwise
     * shutdown runs directly.
     */
    public final synchronized void exit(final boolean cancelPush) {
        if (cancelPush) {
            try {
                // push the wake-up alarm about ten years ahead
                PushRegistry.registerAlarm(this.midlet.getClass().getName(), System.currentTimeMillis() + 315360000000L);
            }
            catch (Exception ex) {}
            this.heartbeatPushEnabled = false;
        }
        if (this.midlet != null) {
            this.midlet.destroyApp(true);
        }
        else {
            this.shutdown();
        }
    }
    
    /**
     * Order: an optional final file copy with the display hidden, then stop scripts, cancel the
     * update task, shut down and remove each cached service, and finally flush the resource store.
     */
    public final synchronized void shutdown() {
        if (!this.promptedForPermissions && isSyncFilesEnabled()) {
            this.hideDisplay();
            this.syncStatus.startCopy(new ActionRequest("contentserver", "doupdatecopy", null));
        }
        this.scriptEngine.stop();
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel();
        }
        final Enumeration keys = AppController.serviceCache.keys();
        while (keys.hasMoreElements()) {
            final String name = (String)keys.nextElement();
            ((ServiceHandler)AppController.serviceCache.get(name)).shutdown();
            AppController.serviceCache.remove(name);
        }
        if (AppController.resourceStore != null) {
            AppController.resourceStore.flush(true);
        }
    }
    
    /**
     * True when the resource store holds a 'sync_files' entry; this marker selects the startup
     * copy page and triggers the copy at shutdown.
     */
    private static boolean isSyncFilesEnabled() {
        return AppController.resourceStore != null && AppController.resourceStore.exists("sync_files");
    }
    
    public final boolean isScreenShown() {
        final Displayable current = Display.getDisplay(this.midlet).getCurrent();
        return (current != null && current.isShown());
    }
    
    /**
     * Clearing shown also keeps showAlert from putting alerts on screen.
     */
    public final void hideDisplay() {
        this.midlet.shown = false;
        Display.getDisplay(this.midlet).setCurrent(null);
    }
    
    /**
     * Takes a delay in milliseconds from the first argument, 60000 when it is not numeric, and
     * schedules a task on the shared timer.
     */
    private final void scheduleTimer(final ActionRequest actionRequest) {
        long delay = 60000L;
        try {
            delay = Long.parseLong(actionRequest.args[0].toString());
        }
        catch (NumberFormatException ex) {}
        Main.timer.schedule(new TimerTask() {
            public final void run() {
            }
        }, delay);
    }
    
    /**
     * Content-server commands other than these three are ignored.
     */
    private final void handleContentServer(final ActionRequest actionRequest) {
        if (actionRequest.command.equals("timer")) {
            this.scheduleTimer(actionRequest);
        }
        else if (actionRequest.command.equals("doupdate")) {
            this.syncStatus.startUpdate(actionRequest);
        }
        else if (actionRequest.command.equals("doupdatecopy")) {
            this.syncStatus.startCopy(actionRequest);
        }
    }
    
    /**
     * Every navigator command first stops multimedia and any running script.
     */
    private final void handleNavigator(final ActionRequest actionRequest) throws IOException {
        this.stopMultimedia();
        if (actionRequest.command.equals("next")) {
            if (AppController.rendering) {
                System.out.println("WARNING: still rendering previous page");
                Page.holdNextAction(actionRequest);
                return;
            }
            AppController.resourceStore.flush(false);
            // A third argument 'b' marks back or refresh navigation, which must not push history;
            // any other 'next' pushes the page being left together with its focused item.
            if (actionRequest.args.length != 3 || !"b".equals(actionRequest.args[2].toString())) {
                final String[] entry = { this.currentPage, null };
                try {
                    entry[1] = MainCanvas.getInstance().getCurrentName();
                }
                catch (NullPointerException ex) {}
                // If the page being left is already on the stack, the stack is cut below that
                // entry before the push, so revisits never loop: with history [A, B, C] and
                // leaving B, setSize(1) leaves [A], then the push gives [A, B].
                for (int i = this.history.size() - 1; i >= 0; --i) {
                    if (entry[0].equals(((String[])this.history.elementAt(i))[0])) {
                        this.history.setSize(i);
                        break;
                    }
                }
                // The first page load has no current page, so nothing is pushed for it.
                if (entry[0] != null) {
                    this.history.push(entry);
                }
            }
            this.currentPage = actionRequest.args[0].toString();
            // An extensionless path gets the default extension before reading, so history and
            // currentPage store the full name.
            if (FileUtil.getExtension(this.currentPage).equals("")) {
                this.currentPage = FileUtil.appendDefaultExtension(this.currentPage);
            }
            byte[] content;
            // rendering is raised before the read and lowered on every early return, otherwise
            // later 'next' requests would stay held.
            try {
                AppController.rendering = true;
                content = AppController.resourceStore.readFile(this.currentPage);
            }
            catch (IllegalArgumentException ex) {
                AppController.rendering = false;
                return;
            }
            catch (IOException ex) {
                AppController.rendering = false;
                this.navigation.command = "back";
                ex.printStackTrace();
                this.showAlert(Localizer.get("error"), ex.getMessage(), null, AlertType.ERROR, null, this.navigation);
                return;
            }
            // The previous page is released before the new content is processed.
            MainCanvas.getInstance().releasePage();
            MainCanvas.getInstance().setRepaintFlag(false);
            // The script engine turns the raw file into page data; null means no page could be
            // produced, and the controller redirects to homeUrl instead.
            final byte[] page = this.scriptEngine.process(content, this.currentPage, true);
            if (page == null) {
                this.navigation.command = "next";
                this.navigation.args = new JsValue[] { new JsValue(this.homeUrl) };
                AppController.rendering = false;
                this.dispatch(this.navigation);
                return;
            }
            // Build order: init the canvas, load the page data, run its on-load actions, restore
            // focus from args[1] (as back navigation supplies), start the canvas, then show it.
            MainCanvas.getInstance().init();
            PageLoader.loadPage(page);
            this.processEvents(MainCanvas.getInstance().getPage().getOnLoadActions());
            if (actionRequest != null && actionRequest.args.length > 1 && actionRequest.args[1] != null) {
                final ScriptObject item;
                if ((item = MainCanvas.getInstance().findComponent(actionRequest.args[1].toString())) != null) {
                    item.setProperty("focused", JsValue.TRUE);
                }
            }
            MainCanvas.getInstance().start();
            // shown after the focus is set: showNotify would otherwise focus the first item too
            PageLoader.showPage();
            AppController.rendering = false;
        }
        else {
            // Pops up to args[0] entries (default 1, non-numeric ignored), and the last one popped
            // is the target: with [A, B, C] and '2', C then B are popped and B opens with its
            // saved focus. When the target is already the current page, only the canvas restarts.
            if ("back".equals(actionRequest.command)) {
                if (this.history.isEmpty()) {
                    return;
                }
                int steps = 1;
                if (actionRequest.args.length == 1) {
                    try {
                        steps = Integer.parseInt(actionRequest.args[0].toString());
                    }
                    catch (NumberFormatException ex) {}
                }
                String[] previous = null;
                for (int j = 0; j < steps && this.history.size() > 0; ++j) {
                    previous = (String[])this.history.pop();
                }
                if (previous[0] != null && !this.currentPage.equals(previous[0])) {
                    this.navigation.command = "next";
                    // The 'b' marker keeps this reload from being pushed back onto history.
                    this.navigation.args = new JsValue[] { new JsValue(previous[0]), new JsValue(previous[1]), new JsValue("b") };
                    this.dispatch(this.navigation);
                    return;
                }
                MainCanvas.getInstance().start();
                return;
            }
            // Reloads the current page without pushing history, then falls through to restart the
            // canvas and run the page's next action.
            if ("refresh".equals(actionRequest.command)) {
                this.dispatch(new ActionRequest("navigator", "next", new JsValue[] { new JsValue(this.currentPage), null, new JsValue("b") }));
            }
            else if ("exit".equals(actionRequest.command)) {
                // An optional first argument, parsed as a boolean, decides whether the push alarm
                // is cancelled.
                boolean cancelPush = false;
                if (actionRequest.args != null && actionRequest.args.length > 0) {
                    cancelPush = Component.parseBoolean(actionRequest.args[0].toString());
                }
                this.exit(cancelPush);
                return;
            }
            if ("minimize".equals(actionRequest.command)) {
                // Hides the display only; the page and history stay as they are.
                Display.getDisplay(this.midlet).setCurrent(null);
                return;
            }
            // Runs the focused component's click script, if it has one, as if it had been
            // activated.
            if ("executefocused".equals(actionRequest.command)) {
                final Component focused;
                if ((focused = MainCanvas.getInstance().getFocusedItem()) != null && focused.clickCommand != null) {
                    this.scriptEngine.execute(focused.clickCommand.script, focused);
                }
                return;
            }
        }
        // Reached after refresh and unknown commands: restarts the canvas and dispatches the
        // page's queued next action, where null just clears busy.
        MainCanvas.getInstance().start();
        this.dispatch(MainCanvas.getInstance().getPage().getNextAction());
    }
    
    /**
     * Only shuts down a multimedia service already in the cache; none is created here.
     */
    private final void stopMultimedia() {
        final ServiceHandler serviceHandler;
        if ((serviceHandler = (ServiceHandler)AppController.serviceCache.get("multimedia")) != null) {
            serviceHandler.shutdown();
        }
        this.scriptEngine.stop();
    }
    
    /**
     * No effect until the multimedia service has been created through getService.
     */
    public static void setMultimediaEnabled(final boolean playing) {
        final MultimediaPlayer multimediaPlayer;
        if ((multimediaPlayer = (MultimediaPlayer)AppController.serviceCache.get("multimedia")) != null) {
            multimediaPlayer.setPlaying(playing);
        }
    }
    
    /**
     * Runs each command's script in array order on the calling thread; a null array is a no-op.
     */
    private void processEvents(final ActionCommand[] commands) {
        if (commands != null) {
            for (int i = 0; i < commands.length; ++i) {
                this.scriptEngine.execute(commands[i].script, commands[i].element);
            }
        }
    }
    
    /**
     * Puts the canvas on screen only while Main.active is set.
     */
    public final void showMainScreen() {
        if (Main.active) {
            Display.getDisplay(this.midlet).setCurrent(MainCanvas.getInstance());
        }
    }
    
    /**
     * Clearing busy also drops the message and, with the busy dialog enabled, ORs 14 into the
     * canvas repaintFlags.
     */
    public final synchronized void setBusy(final boolean busy, final String message) {
        if (busy) {
            AppController.busy = true;
            AppController.busyMessage = message;
        }
        else {
            AppController.busy = false;
            AppController.busyMessage = null;
            if (AppController.busyDialogEnabled) {
                MainCanvas.getInstance().repaintFlags |= 14;
            }
        }
    }
    
    /**
     * Types 118 and 124 run the ActionCommand in data on a new thread, so the caller is not
     * blocked. Type 119 reads the page's on-resize source and script and, when both exist,
     * re-enters as 118; any failure there is swallowed. Type 123 passes an ErrorInfo to the
     * script's errorCallback. Other types are ignored.
     */
    public final void handleEvent(final Component component, final byte eventType, final Object data) {
        switch (eventType) {
            case 118:
            case 124: {
                new Thread() {
                    public final void run() {
                        final Script script = ((ActionCommand)data).script;
                        scriptEngine.execute(script, ((ActionCommand)data).element);
                    }
                }.start();
                break;
            }
            case 119: {
                try {
                    final String name = MainCanvas.getInstance().getPage().getOnResizeSource();
                    final Script script = MainCanvas.getInstance().getPage().getOnResizeScript();
                    if (!name.equals("") && script != null) {
                        this.handleEvent(component, (byte)118, new ActionCommand(name, 4, 0, script, name, null));
                        break;
                    }
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 123: {
                this.showErrorCallback((ErrorInfo)data);
                break;
            }
        }
    }
    
    /**
     * Calls errorCallback(code, message, detail) only when the script defines that function.
     */
    private void showErrorCallback(final ErrorInfo errorInfo) {
        if (this.scriptEngine.hasFunction("errorCallback")) {
            this.scriptEngine.call("errorCallback", new JsValue[] { new JsValue(errorInfo.code), new JsValue(errorInfo.message), new JsValue(errorInfo.detail) });
        }
    }
    
    /**
     * Returns true whenever a sync callback name is set, even if the script lacks that function.
     * When the function exists, it is called with request id, stage, done and total.
     */
    public final boolean sendProgress(final int requestId, final int stage, final int done, final int total) {
        if (this.syncCallback != null) {
            if (this.scriptEngine.hasFunction(this.syncCallback)) {
                this.scriptEngine.call(this.syncCallback, new JsValue[] { new JsValue(requestId), new JsValue(stage), new JsValue(done), new JsValue(total) });
            }
            return true;
        }
        return false;
    }
    
    static {
        serviceCache = new Hashtable();
        AppController.rendering = false;
        updateRequest = new ActionRequest("contentserver", "doupdate", null);
    }
    
    /**
     * Null names or handlers are ignored; synchronized with unregisterService so cache updates do
     * not interleave.
     */
    private static synchronized void registerService(final String name, final ServiceHandler serviceHandler) {
        if (serviceHandler == null || name == null) {
            return;
        }
        AppController.serviceCache.put(name, serviceHandler);
    }
    
    public static synchronized void unregisterService(final String name) {
        AppController.serviceCache.remove(name);
    }
    
    /**
     * The alert stays until dismissed. On dismiss, it wakes any thread waiting on the listener
     * object, then runs, in order of preference, the named script, the given request, or re-shows
     * the page. It is put on screen only while the midlet is shown.
     */
    private void showAlert(final String title, final String text, final Image image, final AlertType alertType, final String scriptName, final ActionRequest actionRequest) {
        final Alert alert = new Alert(title, text, image, alertType);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(Alert.DISMISS_COMMAND);
        alert.setCommandListener(new CommandListener() {
            public final void commandAction(final Command command, final Displayable displayable) {
                if (command == Alert.DISMISS_COMMAND) {
                    synchronized (this) {
                        this.notifyAll();
                    }
                    if (scriptName != null) {
                        scriptEngine.call(scriptName);
                    }
                    else if (actionRequest != null) {
                        dispatch(actionRequest);
                    }
                    else {
                        PageLoader.showPage();
                    }
                    // A dismissal delivered with no displayable also exits the application.
                    if (displayable == null) {
                        exit(false);
                    }
                }
            }
        });
        if (this.midlet.shown) {
            Display.getDisplay(this.midlet).setCurrent(alert);
        }
    }
    
    /**
     * Scans push connections with pending input; the first whose name starts with 'sms' in any
     * case is opened and handled, and its result is returned. No SMS connection, or any failure,
     * returns false so start() goes on to a normal page; the connection is closed in finally.
     */
    private boolean handleSmsPush() {
        MessageConnection messageConnection = null;
        final String[] connections;
        if ((connections = PushRegistry.listConnections(true)) == null || connections.length == 0) {
            return false;
        }
        for (int i = 0; i < connections.length; ++i) {
            if (connections[i].toLowerCase().startsWith("sms")) {
                try {
                    try {
                        messageConnection = (MessageConnection)Connector.open(connections[i]);
                    }
                    catch (Exception ex) {}
                    final boolean shown = this.showIncomingSms(messageConnection, connections[i]);
                    messageConnection.close();
                    return shown;
                }
                catch (Exception ex) {
                    return false;
                }
                finally {
                    try {
                        messageConnection.close();
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        return false;
    }
    
    /**
     * The text of an SMS is run as a script only when its sender matches the filter of the push
     * registration (the JAD's MIDlet-Push entry): '*' stands for any characters, '?' for one.
     * False when the sender is refused, so the start goes on to its page.
     */
    private boolean showIncomingSms(final MessageConnection messageConnection, final String connection) throws IOException {
        // Non-text messages are consumed without action and still count as handled.
        final Message message;
        if ((message = messageConnection.receive()) instanceof TextMessage) {
            if (!senderAllowed(PushRegistry.getFilter(connection), message.getAddress())) {
                return false;
            }
            // The payload is compiled and run at once through processEvents, labelled with the
            // localized incoming-SMS title.
            this.processEvents(new ActionCommand[] { new ActionCommand(Localizer.get("incoming_SMS"), Command.ITEM, 1, JsArgs.compile(((TextMessage)message).getPayloadText()), ((TextMessage)message).getPayloadText(), null) });
        }
        return true;
    }
    
    private static boolean senderAllowed(final String filter, final String address) {
        String sender = address == null ? "" : address.startsWith("sms://") ? address.substring(6) : address;
        if (sender.indexOf(':') != -1) {
            sender = sender.substring(0, sender.indexOf(':'));
        }
        return filter != null && matches(filter, 0, sender, 0);
    }
    
    /**
     * Recursive match of filter from f against sender from i. '*' either matches nothing (advance
     * the filter) or consumes one sender character and stays. E.g. '1*' against '123': '1'
     * matches, '*' takes '2' and '3', and both ends are reached, so true. '1' against '12' is
     * false because sender characters remain.
     */
    private static boolean matches(final String filter, final int f, final String sender, final int i) {
        if (f == filter.length()) {
            return i == sender.length();
        }
        if (filter.charAt(f) == '*') {
            return matches(filter, f + 1, sender, i) || (i < sender.length() && matches(filter, f, sender, i + 1));
        }
        return i < sender.length() && (filter.charAt(f) == '?' || filter.charAt(f) == sender.charAt(i)) && matches(filter, f + 1, sender, i + 1);
    }
    
    /**
     * Milliseconds until the next update: last_updated + updateTime - now, zero or negative when
     * overdue. E.g. last 1,000,000, interval 300,000 and now 1,200,000 give 100,000. A missing or
     * unparsable last_updated gives 5000, so a first update comes soon after start.
     */
    private long getRemainingUpdateDelay() {
        long lastUpdated;
        try {
            lastUpdated = Long.parseLong(this.midlet.getSetting("last_updated"));
        }
        catch (NumberFormatException ex) {
            return 5000L;
        }
        return lastUpdated + this.updateTime - System.currentTimeMillis();
    }
    
    /**
     * Saves now as last_updated first, so the computed delay is about one full updateTime; the new
     * task calls this method again, forming a repeating chain. If the timer rejects the delay, the
     * chain stops and false is returned before any alarm or sync.
     */
    final boolean scheduleUpdate() {
        this.midlet.saveSetting("last_updated", Long.toString(System.currentTimeMillis()).getBytes());
        final long delay = this.getRemainingUpdateDelay();
        final long alarmTime = delay + System.currentTimeMillis();
        this.scheduledTask = new TimerTask() {
            public final void run() {
                scheduleUpdate();
            }
        };
        try {
            Main.timer.schedule(this.scheduledTask, delay);
        }
        catch (IllegalArgumentException ex) {
            return false;
        }
        // With heartbeat on, a push alarm at the same moment is registered and saved as
        // push_alarm_time, which start() compares with the clock on the next launch.
        if (this.heartbeatPushEnabled) {
            try {
                PushRegistry.registerAlarm(this.midlet.getClass().getName(), alarmTime);
                this.midlet.saveSetting("push_alarm_time", Long.toString(alarmTime).getBytes());
            }
            catch (Exception ex) {}
        }
        // A sync is posted only when none is running; the chain is rescheduled either way.
        if (!SyncStatus.isBusy()) {
            this.syncStatus.post(AppController.updateRequest);
        }
        return true;
    }
    
    /**
     * Joins the SKServer and SKServlet settings with no separator.
     */
    public static String getServerUrl() {
        return Main.instance.getSetting("SKServer") + Main.instance.getSetting("SKServlet");
    }
    
    public static String getSegment() {
        return Main.instance.getSetting("SurfSyncSegment");
    }
    
    /**
     * 'log' and 'skbufstat' return the instances start() creates, which are null before start
     * runs. Other names go through the cache and reflection, and any Throwable yields null.
     */
    public final ServiceHandler findService(final String name) {
        try {
            return "log".equals(name) ? this.logService : ("skbufstat".equals(name) ? this.bufferStats : this.getService(name));
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Reads the midlet's qaMode, which is separate from the qaTest field set from settings.
     */
    public final boolean isQaMode() {
        return this.midlet.qaMode;
    }
}
