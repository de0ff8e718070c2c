/*
 * Shows modal text-entry, list-selection and alert screens on the MIDP display and blocks the
 * calling thread until the user answers. showDialog picks a prompt by type, each prompt builds an
 * LCDUI screen with the shared Ok and Cancel commands, and showAndWait shows it and polls the
 * result field that commandAction sets from the event thread. Afterwards PageLoader.showPage puts
 * the main canvas back, and the single shared instance holds one result for all dialogs.
 */
package com.sk.jclient.ui;

import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Displays simple dialog boxes for user input and notification.
 */
public final class DialogHandler implements CommandListener {
	/**
	 * Both commands are compared by identity in commandAction, so every screen must add these same
	 * objects for its answer to register.
	 */
	private static final Command okCommand = new Command("Ok", Command.OK, 1);
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	/**
	 * Holds 0 while waiting, 1 after Ok and 2 after Cancel or alert dismissal.
	 */
	private volatile int result = 0;
	static DialogHandler instance = new DialogHandler();

    /**
     * An unknown type throws instead of returning a value.
     */
    public static JsValue showDialog(final String type, final JsValue[] args, final AppController client) {
    	if("enternumber".equals(type)) {
    		return new JsValue(instance.promptText(args, client, TextField.NUMERIC));
    	}
    	else if("enterphonenumber".equals(type)) {
    		return new JsValue(instance.promptText(args, client, TextField.PHONENUMBER));
    	}
    	else if("enterstring".equals(type)) {
    		return new JsValue(instance.promptText(args, client, TextField.ANY));
    	}
    	else if("listselection".equals(type)) {
    		return new JsValue(instance.promptList(args, client));
    	}
        else {
        	throw new RuntimeException("Unrecognized dialog method: "+type);
        }
    }

	/**
	 * args[0] is the title and optional args[1] the initial text; numeric and phone boxes hold 25
	 * characters, free text 255. Cancel yields the literal "-1".
	 */
	private String promptText(final JsValue[] args, final AppController client, final int inputType) {
		String promptChars = args[0].toString();
		String defaultVal = "";
		if (args.length > 1) {
			defaultVal = args[1].toString();
		}
		int maxSize = 25;
		if(inputType==TextField.ANY) {
			maxSize = 255;
		}
		TextBox box = new TextBox(promptChars , defaultVal, maxSize, inputType);
		box.addCommand(okCommand);
		box.addCommand(cancelCommand);
		showAndWait(client, box);
		String answer = "-1";
		if(result==1) {
			answer = box.getString();
		}
		return answer;
	}

	/**
	 * args[2] holds key:label pairs; the list shows labels, preselects the one equal to args[1],
	 * and returns the chosen row's key, or "-1" on cancel or no selection.
	 */
	private String promptList(final JsValue[] args, final AppController client) {
		String promptChars = args[0].toString();
		String value = args[1].toString();
		String choicesString = args[2].toString();
		Vector choiceKeys = new Vector();
		Vector choiceLabels = new Vector();
		final int valueIndex = parseOptions(choicesString, choiceKeys, choiceLabels, value);
		String[] choices = new String[choiceLabels.size()];
		for(int a=0;a<choices.length;a++) {
			choices[a] = (String)choiceLabels.elementAt(a);
		}
		List list = new List(promptChars, List.IMPLICIT, choices, null);
		if(valueIndex>-1) {
			list.setSelectedIndex(valueIndex, true);
		}
		// In an IMPLICIT list, picking a row fires the select command, so a pick counts as Ok.
		list.setSelectCommand(okCommand);
		list.addCommand(cancelCommand);
		showAndWait(client, list);
		String answer = "-1";
		if(result==1) {
			final int selectedIndex;
			if((selectedIndex = list.getSelectedIndex())>-1) {
				answer = (String)choiceKeys.elementAt(selectedIndex);
			}
		}
		return answer;
	}

	/**
	 * Returns the index of the last pair whose label equals value, or -1. For "a:Apple,b:Banana"
	 * with value "Banana", keys become [a, b], labels [Apple, Banana] and 1 is returned; an empty
	 * string adds nothing.
	 */
	private static int parseOptions(final String argString, final Vector choiceKeys, final Vector choiceLabels, final String value) {
		int selected = -1;
		int choiceCount = 0;
		int argLength = argString.length();
		if(argLength>0) {
			int keyStart = 0;
			int valueEnd = 0;
			int keyEnd = 0;
			boolean loop = true;
			while (loop) {
				int nextSep = argString.indexOf(',', keyStart);
				if ((keyEnd = argString.indexOf(':', keyStart)) <= -1) {
					throw new RuntimeException("Invalid argument - format should be key:value[,key:value]");
				} else {
					if (nextSep == -1) {
						valueEnd = argLength;
						loop = false;
					} else {
						valueEnd = nextSep;
					}

					// A colon only beyond the next comma means this pair lacks one, as in "a,b:c".
					if (keyEnd > valueEnd) {
						throw new RuntimeException("Invalid argument - format should be key:value[,key:value]");
					} else {
						String key = argString.substring(keyStart, keyEnd);
						String valLabel = argString.substring(keyEnd + 1, valueEnd);
						if(valLabel.equals(value)) {
							selected = choiceCount;
						}
						choiceKeys.addElement(key);
						choiceLabels.addElement(valLabel);
						keyStart = valueEnd + 1;
						choiceCount++;
					}
				}
			}
		}
		return selected;
	}

	public final void commandAction(Command c, Displayable d) {
		if(c==okCommand) {
			result = 1;
		}
		else if(c==cancelCommand || c==Alert.DISMISS_COMMAND) {
			result = 2;
		}
	}

	public final void showAlert(final String message, final String title, final AppController client) {
		Alert alert = new Alert(title, message, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		showAndWait(client, alert);
	}

    /**
     * Polls every 200 ms until commandAction sets result. It must therefore not run on the event
     * thread, or the listener would never fire and the loop would never end. Result is volatile:
     * the event thread sets it.
     */
    private void showAndWait(final AppController client, final Displayable d) {
    	d.setCommandListener(this);
    	// Reset before showing so an earlier dialog's answer doesn't end this wait at once.
    	result = 0;
		Display midpDisplay = Display.getDisplay(client.midlet);
		midpDisplay.setCurrent(d);
        while(result==0) {
        	try {
        		Thread.sleep(200);
        	}
        	catch(InterruptedException ie) {
        	}
        }
        PageLoader.showPage();
    }

	public static final DialogHandler getInstance() {
		return instance;
	}

}
