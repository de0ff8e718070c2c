package com.sk.jclient.ui;

import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.Script;
import com.sk.jclient.js.ScriptObject;

import javax.microedition.lcdui.Command;

/**
 * An action command is a custom command with a label and a script
 * to run when it is selected.
 *
 */
public final class ActionCommand extends Command {
	public Script script;
	public String scriptSource;
	public ScriptObject element;
	/**
	 * Create new action command with the specified properties.
	 * @param 	label The label to display on the command key
	 * @param 	commandType See <code>Command.SCREEN</code> etc.
	 * @param 	priority
	 * @param 	callback The action to trigger if the command is selected.
	 * @param 	callbackStr The source of the callback script.
	 * @param 	element The element the command belongs to.
	 */
	public ActionCommand(String label, int commandType, int priority, Script callback, String callbackStr, ScriptObject element) {
		super(label, commandType, priority);
		this.script = callback;
		this.element = element;
		scriptSource = callbackStr;
	}

	/**
	 * Setting the source re-parses it, which keeps script and scriptSource in step. The
	 * constructor takes both as given and does not check that they match.
	 */
	public final void setSource(String source) {
		scriptSource = source;
		script = JsArgs.compile(scriptSource);
	}
}
