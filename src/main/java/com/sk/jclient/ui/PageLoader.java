/*
 * Turns SKML page bytes into the page shown on the main canvas and builds components by name.
 * loadPage parses the document with the factory's XML parser and installs the root on the
 * MainCanvas singleton, and showPage brings that canvas back to the display, as DialogHandler does
 * after each dialog. The two factory methods map a qualified SKML tag or a short script name to a
 * new component instance.
 */
package com.sk.jclient.ui;

import com.sk.jclient.Main;
import com.sk.jclient.js.JsObject;
import com.sk.jclient.js.ScriptObject;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.Font;
import com.sk.jclient.ui.components.MainCanvas;
import com.sk.jclient.xml.XmlParser;
import com.sk.jclient.xml.XmlParserFactory;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;

/**
 * Parses SKML pages and creates components by name.
 */
public final class PageLoader {
	public static Font busyFont = Font.create(null, 'm', new char[] {'b'});

	/**
	 * A root that is not a Page raises a RuntimeException and leaves the canvas's page unchanged;
	 * after a successful switch, System.gc() asks the VM to collect garbage right away.
	 */
	public static final void loadPage(final byte[] doc) throws IllegalArgumentException {
		XmlParser p = XmlParserFactory.getInstance();
		JsObject root;
		if((root = p.parse(new ByteArrayInputStream(doc))) instanceof com.sk.jclient.ui.components.Page) {
			MainCanvas.getInstance().setPage((com.sk.jclient.ui.components.Page)root);
		    System.gc();
		}
		else {
			throw new RuntimeException("Error - root element is not SKML page");
		}
	}

	/**
	 * Calls setCurrent only when another displayable is current, so calling this while the canvas
	 * is already showing does nothing.
	 */
	public static void showPage() {
		MainCanvas canvas = MainCanvas.getInstance();
		Display display = Display.getDisplay(Main.instance);
		if(display.getCurrent()!=canvas) {
			display.setCurrent(canvas);
		}
	}


	/**
	 * Maps a namespaced SKML element name such as system.skml:label to a new component; names
	 * outside the thirteen listed return null. Unlike createComponent it has no entry for a
	 * generic Object.
	 */
	public static ScriptObject createSkmlComponent(String qName) {
	      Component result = null;
	        if("system.skml:page".equals(qName)) {
	            result = new com.sk.jclient.ui.components.Page();
	        }
	        else if("system.skml:container".equals(qName)) {
	            result = new com.sk.jclient.ui.components.ScrollContainer();
	        }
	        else if("system.skml:image".equals(qName)) {
	            result = new com.sk.jclient.ui.components.ImageComponent();
	        }
	        else if("system.skml:label".equals(qName)) {
	            result = new com.sk.jclient.ui.components.LabelComponent();
	        }
	        else if("system.skml:button".equals(qName)) {
	            result = new com.sk.jclient.ui.components.ButtonComponent();
	        }
	        else if("system.skml:list".equals(qName)) {
	            result = new com.sk.jclient.ui.components.ListComponent();
	        }
	        else if("system.skml:ticker".equals(qName)) {
	            result = new com.sk.jclient.ui.components.Ticker();
	        }
	        else if("system.skml:video".equals(qName)) {
	          result = new com.sk.jclient.ui.components.VideoComponent();
	        }
	        else if("system.skml:softkey".equals(qName)) {
	          result = new com.sk.jclient.ui.components.SoftkeyComponent();
	        }
	        else if("system.skml:input".equals(qName)) {
	          result = new com.sk.jclient.ui.components.InputComponent();
	        }
	        else if("system.skml:line".equals(qName)) {
	          result = new com.sk.jclient.ui.components.LineComponent();
	        }
	        else if("system.skml:rect".equals(qName)) {
	          result = new com.sk.jclient.ui.components.Rectangle();
	        }
	        else if("system.skml:ellipse".equals(qName)) {
	          result = new com.sk.jclient.ui.components.EllipseComponent();
	        }
		return result;
	}

	/**
	 * Counterpart of createSkmlComponent keyed by a capitalised type name: Container yields a
	 * ScrollContainer and Object an ObjectComponent from the js package. Unknown names return
	 * null, so callers must check the result.
	 */
	public static ScriptObject createComponent(String name) {
		ScriptObject result = null;
        if("Page".equals(name)) {
            result = new com.sk.jclient.ui.components.Page();
        }
        else if("Container".equals(name)) {
            result = new com.sk.jclient.ui.components.ScrollContainer();
        }
        else if("Image".equals(name)) {
            result = new com.sk.jclient.ui.components.ImageComponent();
        }
        else if("Label".equals(name)) {
            result = new com.sk.jclient.ui.components.LabelComponent();
        }
        else if("Button".equals(name)) {
            result = new com.sk.jclient.ui.components.ButtonComponent();
        }
        else if("List".equals(name)) {
            result = new com.sk.jclient.ui.components.ListComponent();
        }
        else if("Ticker".equals(name)) {
            result = new com.sk.jclient.ui.components.Ticker();
        }
        else if("Video".equals(name)) {
          result = new com.sk.jclient.ui.components.VideoComponent();
        }
        else if("Object".equals(name)) {
            result = new com.sk.jclient.js.ObjectComponent();
        }
        else if("Input".equals(name)) {
          result = new com.sk.jclient.ui.components.InputComponent();
        }
        else if("Line".equals(name)) {
          result = new com.sk.jclient.ui.components.LineComponent();
        }
        else if("Rectangle".equals(name)) {
          result = new com.sk.jclient.ui.components.Rectangle();
        }
        else if("Ellipse".equals(name)) {
          result = new com.sk.jclient.ui.components.EllipseComponent();
        }
        else if("Softkey".equals(name)) {
            result = new com.sk.jclient.ui.components.SoftkeyComponent();
          }
        return result;
	}

}
