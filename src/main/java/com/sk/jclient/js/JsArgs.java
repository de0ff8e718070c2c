package com.sk.jclient.js;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.services.ServiceHandler;
import com.sk.jclient.ui.DialogHandler;
import com.sk.jclient.ui.PageLoader;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.ui.components.Page;
import com.sk.jclient.ui.components.ScrollContainer;
import com.sk.jclient.util.DateFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.WeakHashMap;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * The script engine: every script of the client runs here, on Rhino, in one global scope, so
 * the functions that /CA/startup.js and the pages define are global and callable by name.
 * <p>
 * Scripts reach the client through these globals:
 * <ul>
 * <li><code>sk.getService("service.method")</code> gives a function that calls the service
 * method with its arguments and returns its result; <code>sk.formatDate(pattern[, seconds])</code>
 * formats a date (DateFormatter);</li>
 * <li><code>ui.a.b</code> is the component b inside the component a of the page; reading and
 * writing its properties goes to the component, any other name is a method of it;</li>
 * <li><code>new Label()</code>, <code>new Container()</code> and the other names of
 * PageLoader.createComponent build components; <code>new Object()</code> builds a bag of
 * properties.</li>
 * </ul>
 * Scripts run one at a time: the canvas, the event threads and the click threads all call in
 * here, and each waits for the script before it. A script error is printed and ends only that
 * script.
 */
public final class JsArgs {
    /**
     * Built on the first getInstance call.
     */
    private static JsArgs instance;

    /** The controller that scripts' services and navigation go to. */
    public AppController handler;

    /** The names of PageLoader.createComponent that scripts construct with new. */
    private static final String[] COMPONENT_NAMES = { "Page", "Container", "Image", "Label",
            "Button", "List", "Ticker", "Video", "Object", "Input", "Line", "Rectangle",
            "Ellipse", "Softkey" };

    /** The container methods scripts call on a ScrollContainer. */
    private static final String[] CONTAINER_METHODS = { "addComponent", "insertComponent",
            "getComponentAt", "lookupComponent", "removeComponentAt", "removeComponentNamed",
            "getComponentCount", "addComponents" };

    /**
     * Shared empty argument array for calling a compiled script as a function.
     */
    private static final Object[] NO_ARGS = new Object[0];

    private final Factory factory = new Factory();
    private final ScriptableObject scope;

    /** Held while a script runs; a script may run another inside it on the same thread. */
    private final Object lock = new Object();
    /** The thread running a script, and how deep it is in nested scripts. */
    private Thread owner;
    /**
     * Counts nested run calls on the owner thread; owner is cleared only when it falls back to 0.
     */
    private int depth;
    /**
     * Written by stop on another thread and read in observeInstructionCount without the lock,
     * hence volatile.
     */
    private volatile boolean stopRequested;

    /** Each component's wrapper, so a component is the same script object every time. */
    private final WeakHashMap wrappers = new WeakHashMap();
    /**
     * Created on the first sk.formatDate call and reused.
     */
    private DateFormatter dateFormatter;

    private JsArgs() {
        // Every use of Rhino here enters a context and exits it in finally.
        Context cx = factory.enterContext();
        try {
            // A TopLevel scope keeps the built-in Object for object literals, so the global
            // Object can build ObjectComponents.
            scope = cx.initSafeStandardObjects(new TopLevel(), false);
            Scriptable sk = cx.newObject(scope);
            ScriptableObject.putProperty(sk, "getService", new GetService());
            ScriptableObject.putProperty(sk, "formatDate", new FormatDate());
            ScriptableObject.putProperty(scope, "sk", sk);
            UiRoot ui = new UiRoot();
            ui.setParentScope(scope);
            ui.setPrototype(ScriptableObject.getObjectPrototype(scope));
            ScriptableObject.putProperty(scope, "ui", ui);
            // Read before the loop, because the loop replaces the global Object with a component
            // constructor.
            Object nativeObject = ScriptableObject.getProperty(scope, "Object");
            // Each name becomes a global constructor, replacing any global of that name.
            for (int i = 0; i < COMPONENT_NAMES.length; i++) {
                ComponentConstructor ctor = new ComponentConstructor(COMPONENT_NAMES[i]);
                if ("Object".equals(COMPONENT_NAMES[i])) {
                    // Object.keys and the like still reach the built-in Object.
                    ctor.setPrototype((Scriptable) nativeObject);
                }
                ScriptableObject.putProperty(scope, COMPONENT_NAMES[i], ctor);
            }
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Synchronized so two threads cannot build two engines.
     */
    public static synchronized JsArgs getInstance() {
        if (instance == null) {
            instance = new JsArgs();
        }
        return instance;
    }

    /**
     * Runs a script file of the resource store.
     * @param path the file, e.g. /CA/startup.js
     * @param element <code>this</code> of the script, or null for the global object
     */
    public void runFile(String path, ScriptObject element) {
        byte[] source;
        try {
            // On a read failure the error is printed and nothing runs.
            source = AppController.resourceStore.readFile(path);
        }
        catch (IOException e) {
            System.out.println("Script error: cannot read " + path + ": " + e.getMessage());
            return;
        }
        catch (RuntimeException e) {
            System.out.println("Script error: cannot read " + path + ": " + e);
            return;
        }
        // The bytes are decoded with the platform's default charset.
        Script script = compile(new String(source), path);
        if (script != null) {
            run(script.compiled, element, null, null);
        }
    }

    /**
     * Runs the page's own &lt;script&gt; blocks, in order, and gives the page without them.
     * @param page the page as read
     * @param name the page's path, named in script errors
     * @param runScripts false to only take the blocks out
     * @return the page without its script blocks, or null when a block is not closed
     */
    public byte[] process(byte[] page, String name, boolean runScripts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(page.length);
        int pos = 0;
        int start;
        while ((start = indexOf(page, "<script", pos)) != -1) {
            // 7 is the length of "<script". Example: for "<script>" at 0, after is 7 and page[7]
            // is '>'.
            int after = start + 7;
            // A script tag needs '>', '/', whitespace or a control character right after
            // "<script". Anything else is copied through and the search resumes after it. At the
            // page's end the tag has no '>', so the page is refused.
            if (after < page.length && page[after] != '>' && page[after] != '/' && page[after] > ' ') {
                // another element, such as <scripts>
                out.write(page, pos, after - pos);
                pos = after;
                continue;
            }
            // An unclosed tag refuses the whole page, not just the block.
            int tagEnd = indexOf(page, ">", after);
            if (tagEnd == -1) {
                return null;
            }
            // Text before the tag is kept; the tag and its contents are dropped.
            out.write(page, pos, start - pos);
            // A self-closing tag such as "<script/>" is removed and runs nothing. tagEnd is at
            // least 7, so tagEnd - 1 is in range.
            if (page[tagEnd - 1] == '/') {
                pos = tagEnd + 1;
                continue;
            }
            // The match ignores case, and the first "</script" ends the block, even one inside the
            // script text.
            int close = indexOf(page, "</script", tagEnd + 1);
            int closeEnd = close == -1 ? -1 : indexOf(page, ">", close);
            if (closeEnd == -1) {
                return null;
            }
            if (runScripts) {
                // Each block runs as soon as it is reached, before later blocks and before process
                // returns.
                Script script = compile(scriptText(new String(page, tagEnd + 1, close - tagEnd - 1)), name);
                if (script != null) {
                    run(script.compiled, null, null, null);
                }
            }
            // Resumes after the '>' of the closing tag.
            pos = closeEnd + 1;
        }
        out.write(page, pos, page.length - pos);
        return out.toByteArray();
    }

    /**
     * The text of a script element: the inside of a CDATA section, or the text with the XML
     * entities replaced.
     */
    private static String scriptText(String text) {
        String s = text.trim();
        // CDATA is detected on the trimmed text, and its inside is returned without entity
        // replacement. Example: " <![CDATA[a<b]]> " gives "a<b"; 9 and 3 are the lengths of the
        // markers.
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
            return s.substring(9, s.length() - 3);
        }
        // Without '&' the text is returned untrimmed and unchanged.
        if (text.indexOf('&') == -1) {
            return text;
        }
        StringBuffer buf = new StringBuffer(text.length());
        // Pairs of entity and replacement. A single pass means "&amp;lt;" gives "&lt;", not "<".
        final String[] entities = { "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&" };
        int i = 0;
        outer:
        while (i < text.length()) {
            if (text.charAt(i) == '&') {
                for (int e = 0; e < entities.length; e += 2) {
                    if (text.startsWith(entities[e], i)) {
                        buf.append(entities[e + 1]);
                        i += entities[e].length();
                        continue outer;
                    }
                }
            }
            // An unknown entity or a lone '&' is copied as is.
            buf.append(text.charAt(i++));
        }
        return buf.toString();
    }

    /** Finds ASCII text in bytes, ignoring case. */
    private static int indexOf(byte[] data, String text, int from) {
        // Only the data byte is lowered, so text must be lower case. Bytes of 0x80 and up become
        // chars of 0xFF80 and up and never match.
        int n = text.length();
        // The bound keeps i + j inside data; a from past the end gives -1.
        for (int i = from; i <= data.length - n; i++) {
            int j = 0;
            while (j < n && Character.toLowerCase((char) data[i + j]) == text.charAt(j)) {
                j++;
            }
            if (j == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compiles script source.
     * @return the script, or null when the source has a syntax error (printed)
     */
    public static Script compile(String source) {
        return getInstance().compile(source, "script");
    }

    private Script compile(String source, String name) {
        // A null source gives null, which execute and the callers skip.
        if (source == null) {
            return null;
        }
        Context cx = factory.enterContext();
        try {
            return new Script(cx.compileString(source, name, 1, null), source);
        }
        catch (RhinoException e) {
            System.out.println("Script error: " + e.getMessage());
            return null;
        }
        finally {
            Context.exit();
        }
    }

    public void execute(Script script) {
        execute(script, null);
    }

    /**
     * Runs a script with <code>this</code> the element, e.g. the button clicked.
     */
    public void execute(Script script, ScriptObject element) {
        if (script != null) {
            run(script.compiled, element, null, null);
        }
    }

    /**
     * Compiles and runs script source, e.g. a callback call built in Java.
     */
    public void execute(String source) {
        execute(compile(source, "callback"), null);
    }

    public void call(String function) {
        run(null, null, function, new JsValue[0]);
    }

    public void call(String function, JsValue[] args) {
        run(null, null, function, args);
    }

    /**
     * @return whether a global function of that name exists
     */
    public boolean hasFunction(String name) {
        // Taking the lock waits for a running script. The same thread may re-enter, because Java
        // monitors are reentrant.
        synchronized (lock) {
            return ScriptableObject.getProperty(scope, name) instanceof Function;
        }
    }

    /**
     * Refuses a wrong number of arguments.
     * @throws RuntimeException when there are fewer than min or more than max
     */
    public static void checkCount(JsValue[] args, int min, int max) {
        // A null args throws NullPointerException.
        if (args.length < min || args.length > max) {
            throw new RuntimeException("Wrong number of arguments: " + args.length + ", expected "
                    + (min == max ? String.valueOf(min) : min + " to " + max));
        }
    }

    /**
     * Ends the script that another thread is running. A script that itself leads here (through
     * navigation or exit) goes on.
     */
    public void stop() {
        // Uses this, not lock, so it does not wait behind the running script that holds lock.
        synchronized (this) {
            // No effect when no script runs or when called from the script's own thread. The flag
            // stays set while depth > 0, so each nested level is ended in turn. It acts only at
            // the next instruction check, not while the script is inside a Java call.
            if (owner != null && owner != Thread.currentThread()) {
                stopRequested = true;
            }
        }
    }

    /**
     * Runs a compiled script, or calls a global function, one script at a time; errors are
     * printed.
     */
    private void run(org.mozilla.javascript.Script code, ScriptObject element, String function, JsValue[] args) {
        // lock is held for the whole script, so other threads wait. The owner thread re-enters for
        // nested scripts.
        synchronized (lock) {
            Context cx = factory.enterContext();
            synchronized (this) {
                // Only the outermost run takes ownership and clears a stop request left over from
                // before.
                if (depth++ == 0) {
                    owner = Thread.currentThread();
                    stopRequested = false;
                }
            }
            // Stopped is caught on its own, being an Error. RhinoException is caught before
            // RuntimeException because it is one; other Errors reach the caller, with finally
            // still run.
            try {
                if (code != null) {
                    // A component becomes its single wrapper, so this is the same object on every
                    // run.
                    Scriptable thisObj = element == null ? scope : wrap(element);
                    // At optimization level -1 the compiled script is also a Function, which lets
                    // this be set; exec would use the global object as this.
                    if (code instanceof Function) {
                        ((Function) code).call(cx, scope, thisObj, NO_ARGS);
                    }
                    else {
                        code.exec(cx, scope);
                    }
                }
                else {
                    // A global function is called with the global object as this.
                    Object f = ScriptableObject.getProperty(scope, function);
                    if (!(f instanceof Function)) {
                        System.out.println("Script error: no function " + function);
                        // Returning here still runs finally, so depth is restored.
                        return;
                    }
                    ((Function) f).call(cx, scope, scope, toScriptArgs(args));
                }
            }
            catch (Stopped e) {
                System.out.println("Script stopped");
            }
            catch (WrappedException e) {
                System.out.println("Script error: " + e.getMessage());
                e.getWrappedException().printStackTrace();
            }
            catch (RhinoException e) {
                System.out.println("Script error: " + e.getMessage());
            }
            catch (RuntimeException e) {
                System.out.println("Script error: " + e);
                e.printStackTrace();
            }
            finally {
                synchronized (this) {
                    // depth drops on every exit, so a stop request never outlives the outermost
                    // script.
                    if (--depth == 0) {
                        owner = null;
                        stopRequested = false;
                    }
                }
                Context.exit();
            }
        }
    }

    private Object[] toScriptArgs(JsValue[] args) {
        // A null args array means no arguments.
        Object[] result = new Object[args == null ? 0 : args.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = toScript(args[i]);
        }
        return result;
    }

    private static JsValue[] toJsValues(Object[] args) {
        JsValue[] result = new JsValue[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = toJsValue(args[i]);
        }
        return result;
    }

    /**
     * A value for scripts: objects and arrays made in Java become new script objects and
     * arrays, components their wrappers.
     */
    private Object toScript(JsValue v) {
        // A Java null becomes undefined; only NULL_VALUE gives script null.
        if (v == null) {
            return Undefined.instance;
        }
        switch (v.type) {
        case JsValue.UNDEFINED:
            return Undefined.instance;
        case JsValue.NULL_VALUE:
            return null;
        case JsValue.COMPONENT:
            return wrap((ScriptObject) v.value);
        case JsValue.OBJECT:
            // A value that came from a script is handed back as the same script object, not
            // copied.
            if (v.value instanceof Scriptable) {
                return v.value;
            }
            // Needs a context entered on this thread; run and JavaFunction.call provide one.
            Scriptable object = Context.getCurrentContext().newObject(scope);
            Vector keys = v.keys();
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.elementAt(i);
                Object member = toScript(v.get(new JsValue(key)));
                // Rhino stores an index key apart from the string key, so "0" must go in as index
                // 0 or obj[0] would not find it.
                int index = arrayIndex(key);
                if (index >= 0) {
                    ScriptableObject.putProperty(object, index, member);
                }
                else {
                    ScriptableObject.putProperty(object, key, member);
                }
            }
            return object;
        case JsValue.ARRAY:
            if (v.value instanceof Scriptable) {
                return v.value;
            }
            Vector elements = (Vector) v.value;
            Object[] items = new Object[elements.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toScript((JsValue) elements.elementAt(i));
            }
            return Context.getCurrentContext().newArray(scope, items);
        default:
            // Strings, numbers and booleans pass their Java value unchanged.
            return v.value;
        }
    }

    /** The index a key names, as script member names "0", "1" … do; -1 for other keys. */
    private static int arrayIndex(String key) {
        int n = key.length();
        // Empty keys, keys over 9 digits and keys with a leading zero are not indexes. Example:
        // "7" gives 7, "07" gives -1, "0" gives 0. Nine digits always fit an int.
        if (n == 0 || n > 9 || (n > 1 && key.charAt(0) == '0')) {
            return -1;
        }
        for (int i = 0; i < n; i++) {
            if (key.charAt(i) < '0' || key.charAt(i) > '9') {
                return -1;
            }
        }
        return Integer.parseInt(key);
    }

    /**
     * A value from a script for Java.
     */
    private static JsValue toJsValue(Object o) {
        if (o == null) {
            return JsValue.NULL;
        }
        if (o instanceof Undefined) {
            return new JsValue();
        }
        if (o instanceof Boolean) {
            return new JsValue(((Boolean) o).booleanValue());
        }
        if (o instanceof Number) {
            // Every number becomes a Double; Integer 3 becomes 3.0.
            return new JsValue(JsValue.NUMBER, new Double(((Number) o).doubleValue()));
        }
        // Wrappers and arrays are tested before Scriptable, since both are Scriptable.
        if (o instanceof ComponentWrapper) {
            return new JsValue(((ComponentWrapper) o).object);
        }
        if (o instanceof NativeArray) {
            // The array is kept by reference; its length is copied now, cast from long to int.
            JsValue v = new JsValue(JsValue.ARRAY, o);
            v.length = (int) ((NativeArray) o).getLength();
            return v;
        }
        if (o instanceof Scriptable) {
            return new JsValue(JsValue.OBJECT, o);
        }
        // Everything else, strings included, becomes its toString text.
        return new JsValue(o.toString());
    }

    /**
     * The script object of a component: the same one each time for the same component.
     */
    private Scriptable wrap(ScriptObject object) {
        // WeakHashMap is not synchronized; this block guards it.
        synchronized (wrappers) {
            // The wrapper is held weakly because it refers to its component, the key. A strong
            // value would keep the entry forever.
            WeakReference ref = (WeakReference) wrappers.get(object);
            ComponentWrapper wrapper = ref == null ? null : (ComponentWrapper) ref.get();
            if (wrapper == null) {
                wrapper = new ComponentWrapper(object);
                wrappers.put(object, new WeakReference(wrapper));
            }
            return wrapper;
        }
    }

    private Object wrapOrNull(ScriptObject object) {
        return object == null ? null : wrap(object);
    }

    /**
     * Anything but a wrapper is a TypeError that scripts can catch.
     */
    private static ScriptObject toComponent(Object arg) {
        if (arg instanceof ComponentWrapper) {
            return ((ComponentWrapper) arg).object;
        }
        throw ScriptRuntime.typeError("not a component: " + ScriptRuntime.toString(arg));
    }

    private static Object arg(Object[] args, int i) {
        // A missing argument reads as undefined, as in scripts.
        return i < args.length ? args[i] : Undefined.instance;
    }

    /**
     * Calls a service method the way sk.getService("service.method") names it.
     */
    private Object callService(String service, String method, Object[] args) {
        ActionRequest request = new ActionRequest(service, method, toJsValues(args));
        // These two go to the controller; the result is whatever dispatch leaves in the request.
        if ("navigator".equals(service) || "contentserver".equals(service)) {
            handler.dispatch(request);
        }
        else if ("dialog".equals(service)) {
            if ("alert".equals(method)) {
                // alert needs at least one argument. Without it, request.args[0] throws, and
                // JavaFunction turns that into a script error.
                DialogHandler.getInstance().showAlert(request.args[0].toString(),
                        request.args.length > 1 ? request.args[1].toString() : null, handler);
            }
            else {
                request.result = DialogHandler.showDialog(method, request.args, handler);
            }
        }
        else {
            ServiceHandler serviceHandler = handler.findService(service);
            if (serviceHandler == null) {
                throw ScriptRuntime.constructError("Error", "Unknown service: " + service);
            }
            serviceHandler.handle(request, handler);
        }
        // A null result reaches the script as undefined.
        return toScript(request.result);
    }

    /** Thrown into a running script to end it. */
    private static final class Stopped extends Error {
        Stopped() {
            super("Script stopped");
        }
    }

    /**
     * Makes interpreted contexts that watch for stop().
     */
    private final class Factory extends ContextFactory {
        protected Context makeContext() {
            Context cx = super.makeContext();
            // Rhino reports instruction counts only to interpreted code, so -1 is needed for
            // stop() to work.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Checked about every 10000 instructions, so a stop takes effect within that many.
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (stopRequested && Thread.currentThread() == owner) {
                throw new Stopped();
            }
        }
    }

    /**
     * A function of Java: Java exceptions become script errors that a script can catch.
     */
    private abstract class JavaFunction extends BaseFunction {
        private final String name;

        JavaFunction(String name) {
            this.name = name;
            // Gives the function Function.prototype and the global parent, so call and apply work.
            ScriptRuntime.setFunctionProtoAndParent(this, scope);
        }

        public String getFunctionName() {
            return name;
        }

        public Object call(Context cx, Scriptable callScope, Scriptable thisObj, Object[] args) {
            try {
                return invoke(args);
            }
            catch (RhinoException e) {
                throw e;
            }
            catch (RuntimeException e) {
                // Any other Java exception becomes a script error that try/catch in the script can
                // catch.
                throw Context.throwAsScriptRuntimeEx(e);
            }
        }

        public Scriptable construct(Context cx, Scriptable callScope, Object[] args) {
            // Only ComponentConstructor overrides this; other Java functions refuse new.
            throw ScriptRuntime.typeError(name + " is not a constructor");
        }

        abstract Object invoke(Object[] args);
    }

    /** sk.getService("service.method"): the function that calls the method. */
    private final class GetService extends JavaFunction {
        GetService() {
            super("getService");
        }

        Object invoke(Object[] args) {
            // A missing argument reads as "undefined", which has no dot. The name splits at the
            // first dot: "a.b.c" is service "a", method "b.c". Whether the service exists is
            // checked only when the function is called.
            final String name = ScriptRuntime.toString(arg(args, 0));
            final int dot = name.indexOf('.');
            if (dot == -1) {
                throw ScriptRuntime.constructError("Error", "Not a service method: " + name);
            }
            return new JavaFunction(name) {
                Object invoke(Object[] callArgs) {
                    return callService(name.substring(0, dot), name.substring(dot + 1), callArgs);
                }
            };
        }
    }

    /** sk.formatDate(pattern[, seconds since the epoch]). */
    private final class FormatDate extends JavaFunction {
        FormatDate() {
            super("formatDate");
        }

        Object invoke(Object[] args) {
            if (dateFormatter == null) {
                dateFormatter = new DateFormatter();
            }
            return toScript(dateFormatter.evaluate(toJsValues(args)));
        }
    }

    /** new Label() and the others: a new component of PageLoader.createComponent. */
    private final class ComponentConstructor extends JavaFunction {
        private final String type;

        ComponentConstructor(String type) {
            super(type);
            this.type = type;
        }

        public Scriptable construct(Context cx, Scriptable callScope, Object[] args) {
            // Arguments are ignored; new Label() and Label() both make a new component.
            return wrap(PageLoader.createComponent(type));
        }

        Object invoke(Object[] args) {
            return wrap(PageLoader.createComponent(type));
        }
    }

    /** A method of a component: invokeMethod with the method's name and arguments. */
    private final class ComponentMethod extends JavaFunction {
        private final ScriptObject object;

        ComponentMethod(ScriptObject object, String name) {
            super(name);
            this.object = object;
        }

        Object invoke(Object[] args) {
            ActionRequest request = new ActionRequest("ui", getFunctionName(), toJsValues(args));
            object.invokeMethod(request);
            return toScript(request.result);
        }
    }

    /** A method of a container that scripts call directly. */
    private final class ContainerMethod extends JavaFunction {
        private final ScrollContainer container;

        ContainerMethod(ScrollContainer container, String name) {
            super(name);
            this.container = container;
        }

        Object invoke(Object[] args) {
            String name = getFunctionName();
            if ("addComponent".equals(name)) {
                container.addComponent(toComponent(arg(args, 0)));
            }
            else if ("insertComponent".equals(name)) {
                // toInt32 turns a non-numeric index into 0.
                container.insertComponent(ScriptRuntime.toInt32(arg(args, 0)), toComponent(arg(args, 1)));
            }
            else if ("getComponentAt".equals(name)) {
                return wrapOrNull(container.getComponentAt(ScriptRuntime.toInt32(arg(args, 0))));
            }
            else if ("lookupComponent".equals(name)) {
                return wrapOrNull(container.lookupComponent(ScriptRuntime.toString(arg(args, 0))));
            }
            else if ("removeComponentAt".equals(name)) {
                return wrapOrNull(container.removeComponentAt(ScriptRuntime.toInt32(arg(args, 0))));
            }
            else if ("removeComponentNamed".equals(name)) {
                return wrapOrNull(container.removeComponentNamed(ScriptRuntime.toString(arg(args, 0))));
            }
            else if ("getComponentCount".equals(name)) {
                // Rhino treats the Integer as a script number.
                return new Integer(container.getComponentCount());
            }
            else if ("addComponents".equals(name)) {
                container.addComponents(toChildren(arg(args, 0)));
            }
            return Undefined.instance;
        }

        /** A container or element, or a script array of components. */
        private JsObject toChildren(Object arg) {
            // A component that is already a JsObject is passed itself. An array's elements must
            // all be components; they are gathered in a throwaway EmptyElement.
            if (arg instanceof ComponentWrapper && ((ComponentWrapper) arg).object instanceof JsObject) {
                return (JsObject) ((ComponentWrapper) arg).object;
            }
            if (arg instanceof NativeArray) {
                NativeArray array = (NativeArray) arg;
                EmptyElement children = new EmptyElement();
                for (int i = 0; i < array.getLength(); i++) {
                    children.appendChild(toComponent(array.get(i, array)));
                }
                return children;
            }
            throw ScriptRuntime.typeError("not a list of components: " + ScriptRuntime.toString(arg));
        }
    }

    /**
     * A component to scripts. A name reads, in turn: a container method, a child component, a
     * property; any other name is a method of the component. Writing a name sets the property.
     */
    private final class ComponentWrapper extends ScriptableObject {
        final ScriptObject object;

        ComponentWrapper(ScriptObject object) {
            this.object = object;
            setParentScope(scope);
            setPrototype(ScriptableObject.getObjectPrototype(scope));
        }

        public String getClassName() {
            return "Component";
        }

        /**
         * Order matters: container method names hide children of the same name, and children hide
         * properties.
         */
        public Object get(String name, Scriptable start) {
            if (object instanceof ScrollContainer) {
                ScrollContainer container = (ScrollContainer) object;
                for (int i = 0; i < CONTAINER_METHODS.length; i++) {
                    if (CONTAINER_METHODS[i].equals(name)) {
                        return new ContainerMethod(container, name);
                    }
                }
                // Only direct children; deeper ones are reached through ui.a.b.
                Component child = container.getDirectChild(name);
                if (child != null) {
                    return wrap(child);
                }
            }
            JsValue value = object.getProperty(name);
            if (value != null) {
                return toScript(value);
            }
            // Any unknown name reads as a function, so a misspelt property gives a function, never
            // undefined.
            return new ComponentMethod(object, name);
        }

        /**
         * Always true, so "in" is always true and writes always go to put.
         */
        public boolean has(String name, Scriptable start) {
            return true;
        }

        public void put(String name, Scriptable start, Object value) {
            // Nothing is stored on the wrapper; every write goes to the component.
            object.setProperty(name, toJsValue(value));
        }

        /**
         * Numeric use gives NaN, boolean use true, and anything else "[object Component]", e.g.
         * for wrapper + "".
         */
        public Object getDefaultValue(Class hint) {
            if (hint == ScriptRuntime.NumberClass) {
                return ScriptRuntime.NaNobj;
            }
            if (hint == ScriptRuntime.BooleanClass) {
                return Boolean.TRUE;
            }
            return "[object Component]";
        }
    }

    /**
     * The global ui: ui.name is the page's component of that name (MainCanvas.findComponent);
     * other names are the page's own properties and methods.
     */
    private final class UiRoot extends ScriptableObject {
        public String getClassName() {
            return "UI";
        }

        public Object get(String name, Scriptable start) {
            MainCanvas canvas = MainCanvas.getInstance();
            Page page = canvas.getPage();
            // With no page shown, ui.x is undefined.
            if (page == null) {
                return NOT_FOUND;
            }
            // findComponent takes the name with the "ui." prefix.
            Component component = canvas.findComponent("ui." + name);
            if (component != null) {
                return wrap(component);
            }
            // Otherwise the page's wrapper answers: container methods, direct children,
            // properties, then any name as a method.
            return wrap(page).get(name, start);
        }

        public boolean has(String name, Scriptable start) {
            // True for every name while a page is shown.
            return MainCanvas.getInstance().getPage() != null;
        }

        public void put(String name, Scriptable start, Object value) {
            Page page = MainCanvas.getInstance().getPage();
            // Writes made while no page is shown are dropped.
            if (page != null) {
                page.setProperty(name, toJsValue(value));
            }
        }
    }
}
