/*
 * Dispatches device and platform queries from the script side and writes each answer into
 * request.result. The commands draw on several sources: the AppController's display state, the
 * MIDlet's stored settings, the resource and file stores, the clock, and system properties, some
 * of them vendor-specific network properties. Several commands return fixed values (signal
 * strength, battery status, flight and silent mode, indicator state, operator code), and an
 * unknown command sets the result to null. "dialnumber" does no dialing itself: it rewrites the
 * request into an "openpage" call with a tel: URL and hands it to the "apploader" service.
 */
package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.util.FileUtil;

import java.util.Vector;

public final class DeviceService implements ServiceHandler {
    
    public final void handle(ActionRequest request, AppController appController) {
        if(request.command.equals("sendtobackground")) {
            appController.hideDisplay();
        } else if (request.command.equals("bringtoforeground")) {
            // The flag is set before the main screen is shown, so the MIDlet can tell that this
            // screen change was requested from script.
            appController.midlet.foregroundRequested = true;
            appController.showMainScreen();
        } else if(request.command.equals("isinforeground")) {
            request.result = appController.isScreenShown() ? JsValue.TRUE : JsValue.FALSE;
        } else if(request.command.equals("fileexists")) {
            String file = request.args[0].toString();
            // A relative script path is made absolute before the resource store is asked about it.
            String absName = FileUtil.toAbsolutePath(file);
            request.result = AppController.resourceStore.exists(absName) ? JsValue.TRUE : JsValue.FALSE;
        } else if (request.command.equals("getappproperty")) {
            int argc = request.args.length;
            String key = request.args[0].toString();
            String value = appController.midlet.getSetting(key);
            // The optional second argument is a default, used only when the stored setting is null
            // or empty: getappproperty("k", "x") returns "x" for an unset key.
            if((value == null || value.length() == 0) && argc > 1) {
                value = request.args[1].toString(); // value of 2nd param is default
            }
            request.result = new JsValue(value);
        } else if(request.command.equals("setappproperty")) {
            String propName = request.args[0].toString();
            // The value is stored as the bytes of its string form in the platform default
            // encoding.
            byte[] propData = request.args[1].toString().getBytes();
            appController.midlet.saveSetting(propName, propData);
        } else if(request.command.equals("getdiskfreespace")) {
            // takes no argument or a single root name
            JsArgs.checkCount(request.args, 0, 1);
            
            String root = "C"; // defaults to drive C
            if(request.args.length == 1) {
                root = request.args[0].toString();
            }
            
            // A -1 from FileUtil means the free space could not be read and is passed through
            // unchanged. Any other value is divided by 1000 and narrowed to int, so 5000000
            // becomes 5000.
            long freeSpace = FileUtil.getFreeSpace(root);
            if (freeSpace != -1)
                request.result = new JsValue((int) (freeSpace / 1000));
            else
                request.result = new JsValue(-1);
        } else if(request.command.equals("getimei")) {
            // An empty IMEI is reported with the no-argument JsValue rather than as an empty
            // string.
            if (appController.imei.equals("")) {
                request.result = new JsValue();
            } else {
                request.result = new JsValue(appController.imei);
            }
        } else if(request.command.equals("getcountrycode")) {
            String locale = System.getProperty("microedition.locale");
            request.result = new JsValue(countryFromLocale(locale));
        } else if(request.command.equals("getlanguagecode")) {
            String locale = System.getProperty("microedition.locale");
            request.result = new JsValue(languageFromLocale(locale));
        } else if(request.command.equals("deletefile")) {
            // Only deletefile normalizes its path and makes it absolute; deletedir passes its
            // argument to the store unchanged.
            String fileName = FileUtil.toAbsolutePath(FileUtil.normalizePath(request.args[0].toString()));
            request.result = new JsValue(AppController.resourceStore.deleteFile(fileName));
        } else if(request.command.equals("deletedir")) {
            String dirName = request.args[0].toString();
            request.result = new JsValue(AppController.resourceStore.deleteDir(dirName));
        } else if(request.command.equals("listfiles")) {
            request.result = listFiles(request.args);
        } else if(request.command.equals("getsystemproperty")) {
            final int argc = request.args.length;
            
            if (argc < 1) {
                System.out.println("Error: getsystemproperty takes one attribute!");
                // With no argument the command logs an error and returns without setting a result.
                return;
            }
            String result = System.getProperty(request.args[0].toString());
            request.result = new JsValue(result);
        } else if(request.command.equals("getindicatorstate")) {
            request.result = new JsValue(0);
        } else if(request.command.equals("getnetworkid")) {
	    String rv = System.getProperty("com.sonyericsson.net.mnc");
	    if (rv == null)
		request.result = new JsValue();
	    else
		request.result = new JsValue(rv);
        } else if(request.command.equals("getnetworktype")) {
	    String rv = System.getProperty("com.sonyericsson.net.rat");
            request.result = new JsValue(networkType(rv));
        } else if(request.command.equals("getmcc")) {
	    String rv = System.getProperty("com.sonyericsson.net.mcc");
	    if (rv == null)
		request.result = new JsValue();
	    else
		request.result = new JsValue(rv);
        } else if(request.command.equals("getsignalstrength")) {
            request.result = new JsValue(-1);
        } else if(request.command.equals("getbatterystatus")) {
            request.result = new JsValue(-1);
        } else if(request.command.equals("gettimemillis")) {
            // Gives only the millisecond part of the current second, 0 to 999. gettime below gives
            // whole seconds since the epoch, narrowed to int.
            request.result = new JsValue((int) (System.currentTimeMillis() % 1000));

        } else if(request.command.equals("gettime")) {
            request.result = new JsValue((int) (System.currentTimeMillis() / 1000));

        } else if(request.command.equals("movefile")) {
            // Moves and copies go through the MIDlet's file store, not the resource store used by
            // the other file commands.
            boolean status = Main.instance.fileStore.moveFile(request.args[0].toString(), request.args[1].toString());
            request.result = new JsValue(status);
        } else if(request.command.equals("copyfile")) {
            boolean status = Main.instance.fileStore.copyFile(request.args[0].toString(), request.args[1].toString());
            request.result = new JsValue(status);
	} else if(request.command.equals("getdeviceplatform")) {
	    request.result = new JsValue("MIDP");
	} else if(request.command.equals("isflightmode")) {
            request.result = new JsValue(false);
        } else if(request.command.equals("isroaming")) {
	    // The property says whether the phone is on its home network, so roaming is its negation;
	    // a missing property is read as not roaming.
	    String rv = System.getProperty("com.sonyericsson.net.isonhomeplmn");
	    if (rv == null)
		request.result = new JsValue(false); // on home network if cannot read 
	    else
		request.result = new JsValue(!JsValue.parse(rv).toBoolean());
        } else if(request.command.equals("issilentmode")) {
            request.result = new JsValue(false);
        } else if(request.command.equals("getbuildversion")) {
            request.result = new JsValue(Main.instance.getSetting("MIDlet-Version"));
        } else if(request.command.equals("getoperatorcode")) {
            request.result = JsValue.NULL;
	} else if(request.command.equals("dialnumber")) {
	    // Accepts one or two arguments, but only the first, the number, is used.
	    JsArgs.checkCount(request.args, 1, 2);
	    
	    final ServiceHandler apploader = appController.findService("apploader");
	    if (apploader != null) {
		// The same request object is reused: its command and arguments are replaced, so the
		// apploader sees an "openpage" request with a single "tel:" URL and writes its result into
		// this request. With no apploader the result is null.
		request.command = "openpage";
		String number = request.args[0].toString();
		request.args = new JsValue[1];
		request.args[0] = new JsValue("tel:" + number);
		apploader.handle(request, appController);   
	    } else {
		request.result = null;
	    }
	} else {
	    request.result = null;
	}
    }
    
    public final void shutdown() {
    }
    
    /**
     * Maps the radio access technology name to a numeric code: GPRS 2, EDGE 3, UMTS 4, HSDPA 5,
     * WCDMA 6, and 0 for null or any other name.
     */
    private static int networkType(String s) {
        if (s == null) return 0; // unknown
	if (s.equals("GPRS"))
	    return 2;
	if (s.equals("EDGE"))
	    return 3;
	if (s.equals("UMTS"))
	    return 4;
	if (s.equals("HSDPA"))
	    return 5;
	if (s.equals("WCDMA"))
	    return 6;
	return 0;
    }
    
    private static String countryFromLocale(String locale) {
        String rv = "";
        if (locale != null) {
            // A hyphen is searched for first and an underscore only if there is none. The country
            // is everything after the separator, so "en-US" and "en_GB" give "US" and "GB", while
            // "en" or "en-" give "".
            int i = locale.indexOf("-");
            
            if (i == -1) {
                i = locale.indexOf("_");    
            }
            if (i != -1) {
                if (locale.length() > i + 1) {
                    rv = locale.substring(i + 1);
                }
            }
        }
        return rv;
    }
    
    private static String languageFromLocale(String locale) {
        String rv = "";
        
        if (locale != null) {
            if (locale.length() > 1) {
                // The language is the first two characters, so "en-US" gives "en"; a locale
                // shorter than two characters gives "".
                rv = locale.substring(0, 2);
            }
        }
        return rv;   
    }
    
    private static JsValue listFiles(
        JsValue[] args) {
        // Takes a directory and a filter, then an optional recurse flag and an optional depth.
        // Missing optional arguments leave recurse false and depth 0.
        JsArgs.checkCount(args, 2, 4);
        
        String dir = "";
        String filter = "";
        boolean recurse = false;
        int depth = 0;
        
        for (int i = 0; i < args.length; i++) { 
            switch(i) {
            case 0: dir = args[i].toString(); break;
            case 1: filter = args[i].toString(); break;
            case 2: recurse = JsValue.parse(args[i].toString()).toBoolean(); break;
            // A supplied depth is raised by one before the store call, so "2" is passed as 3. A
            // non-numeric depth throws NumberFormatException.
            case 3: depth = Integer.parseInt(args[i].toString()); depth++; break;
            default: break;
            }
        }
        
        Vector paths = AppController.resourceStore.listFiles(dir, filter, recurse, depth);
        // The result array holds two slots per path: the file name at an even index and its
        // directory at the following odd index. i >> 1 maps a slot back to its path, so slots 4
        // and 5 both come from path 2.
        JsValue files = JsValue.newArray(paths.size() * 2);
        
        int i = 0;
        while (i < files.length) {
            String file = (String) paths.elementAt(i >> 1);
            String dirPath = file;
            
            // "a/b/c.txt" splits into "c.txt" and "a/b/", keeping the trailing slash; a path
            // without a slash is used whole for both slots.
            if (file.lastIndexOf('/') != -1) {
                dirPath = file.substring(0, file.lastIndexOf('/') + 1);
                file = file.substring(file.lastIndexOf('/') + 1);
            }
            files.set(new JsValue(i), new JsValue(file));
            files.set(new JsValue(i+1), new JsValue(dirPath));
            
            i += 2;
        }
        
        return files;
    }
}
