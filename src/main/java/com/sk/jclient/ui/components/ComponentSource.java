/*
 * Script-visible source of components: named child lookup, root component and name.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.js.JsObject;

public interface ComponentSource extends JsObject {

	public Component getChild(String name);
	public Component getRoot();
	public String getName();

}
