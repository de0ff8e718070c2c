/*
 * Serves as the root container of a screen: it is sized to the canvas, scrolls the focused child
 * into view and stores the page scripts (onload, onredraw, onresize) and a keypad handler name
 * taken from attributes. Keys go first to softkey children, then to the container, then to the
 * keypad script. Child events are either raised through notifyEvent, handled here as focus moves
 * or relayout, or passed to the canvas. A static slot holds one pending action for the next page.
 */
package com.sk.jclient.ui.components;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.js.Script;
import com.sk.jclient.ui.ActionCommand;

/**
 * The root container holding page-level scripts; onload actions accumulate in onLoadList.
 */
public final class Page extends ScrollContainer {
   /**
    * Filled by getOnLoadActions.
    */
   public ActionCommand[] onLoadActions;
   private Vector onLoadList = new Vector();
   private String onLoadSource;
   private String onRedrawSource = "";
   private Script onRedrawScript = null;
   private String onResizeSource = "";
   private Script onResizeScript = null;
   private String keypadHandler = null;
   private static ActionRequest nextAction;

   public Page() {
      this.name = "";
      this.width = MainCanvas.getInstance().getWidth();
      this.height = MainCanvas.getInstance().getHeight();
      this.lastWidth = this.width;
      this.lastHeight = this.height;
      // The width and height flags mark the screen size as fixed, so layout keeps the page at the
      // canvas size.
      this.flags |= WIDTHSET;
      this.flags |= HEIGHTSET;
      this.flags |= AUTOSCROLL;
   }

   /**
    * Each onload adds one more command, while onredraw and onresize replace any earlier script.
    */
   public final boolean applyAttribute(String name, JsValue value) {
      if(name.equals("onload")) {
         this.onLoadSource = value.toString();
         this.onLoadList.addElement(new ActionCommand("", 4, 0, JsArgs.compile(this.onLoadSource), this.onLoadSource, this));
         return true;
      } else if(name.equals("onredraw")) {
         this.onRedrawSource = value.toString();
         this.onRedrawScript = JsArgs.compile(this.onRedrawSource);
         return true;
      } else if(name.equals("onresize")) {
         this.onResizeSource = value.toString();
         this.onResizeScript = JsArgs.compile(this.onResizeSource);
         return true;
      } else if(name.equals("keypadhandler")) {
         this.keypadHandler = value.toString();
         return true;
      } else {
         return super.applyAttribute(name, value);
      }
   }

   public final JsValue getAttribute(String name) {
      return name.equals("keypadhandler") ? new JsValue(this.keypadHandler) : super.getAttribute(name);
   }

   public final ActionCommand[] getOnLoadActions() {
      // Builds a new array on each call, in the order the onload attributes were applied.
      this.onLoadActions = new ActionCommand[this.onLoadList.size()];
      this.onLoadList.copyInto(this.onLoadActions);
      return this.onLoadActions;
   }

   /**
    * Returns an empty string when no child has focus.
    */
   public final String getName() {
      String itemName;
      if(this.focusedChild != null) {
         if(this.focusedChild instanceof ComponentSource) {
            itemName = ((ComponentSource)this.focusedChild).getName();
         } else {
            itemName = this.focusedChild.name;
         }
      } else {
         itemName = "";
      }

      return itemName;
   }

   public final void invokeMethod(ActionRequest request) {
      if("getfocuseditemname".equals(request.command)) {
         String name = this.getName();
         // An empty name is returned without the prefix, so scripts can compare it with an empty
         // string.
         if(!name.equals("")) {
            name = "ui." + name;
         }

         request.result = new JsValue(name);
      } else {
         super.invokeMethod(request);
      }

   }

   public final boolean handleKey(int keyCode) {
      Component item;
      for(int i = 0; i < this.children.size(); ++i) {
         // Softkey children get the key before any other handling.
         if((item = (Component)this.children.elementAt(i)) instanceof SoftkeyComponent && item.handleKey(keyCode)) {
            return true;
         }
      }

      if(!super.handleKey(keyCode)) {
         // only digits, '*' and '#' go to the keypad script
         if((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) && keyCode != Canvas.KEY_STAR && keyCode != Canvas.KEY_POUND) {
            return false;
         }

         // The handler must name a function the script engine knows. For example, handler onKey
         // and key 5 (code 53) compile onKey(53).
         if(this.keypadHandler == null || !JsArgs.getInstance().hasFunction(this.keypadHandler)) {
            return false;
         }

         // Run as a click is (event 118, a thread of its own), so the script may open a dialog.
         this.notifyEvent((byte)118, new ActionCommand(this.keypadHandler, 4, 0, JsArgs.compile(this.keypadHandler + "(" + keyCode + ")"), this.keypadHandler, null));
      }

      return true;
   }

   public final void handleEvent(Component item, byte eventType, Object data) {
      switch(eventType) {
      case 2:
      case 118:
      case 124:
         this.notifyEvent(eventType, data);
         return;
      case 3:
         this.flags |= FOCUSED;
         if(this.focusInCommand != null) {
            this.notifyEvent((byte)124, this.focusInCommand);
         }

         // With AUTOSCROLL set, the newly focused child is scrolled into view horizontally (0) and
         // vertically (1) when it is not fully visible.
         this.focusedChild = item;
         if((this.flags & AUTOSCROLL) != 0) {
            if(!this.isColumnVisible(this.focusedChild)) {
               this.scrollIntoView((byte)0, this.focusedChild);
            }

            if(!this.isRowVisible(this.focusedChild)) {
               this.scrollIntoView((byte)1, this.focusedChild);
            }
         }

         this.notifyEvent(eventType, null);
         return;
      case 4:
         // When a child container loses focus, moveFocus receives the direction.
         if(item instanceof ScrollContainer && this.children.contains(item)) {
            this.moveFocus((Byte)data);
         }

         this.lastFocused = this.focusedChild;
         int index = this.children.indexOf(this.lastFocused);
         if(this.focusedChild == item) {
            this.focusedChild = null;
         }

         // A null direction means focus left without moving, so the page gives up its own focus.
         if(data == null) {
            this.setFocused(false, null);
         }

         if((this.flags & FOCUSED) == 0) {
            if((Byte)data == DOWN) {
               this.setFocused(false, DOWN);
            } else {
               if((Byte)data != UP) {
                  return;
               }

               this.setFocused(false, UP);
            }
            return;
         } else {
            // DOWN tries the child after the old index and UP the one before; when there is none,
            // the page itself gives up focus in that direction.
            synchronized(this) {
               if(data instanceof Byte) {
                  if((Byte)data == DOWN) {
                     if(this.focusNext(index)) {
                        break;
                     }

                     this.setFocused(false, DOWN);
                  } else if((Byte)data == UP && !this.focusPrevious(index)) {
                     this.setFocused(false, UP);
                  }
               }
               break;
            }
         }
      // After relayout, scrolling jumps straight to the target positions instead of animating.
      case 119:
         synchronized(this) {
            this.arrangeChildren();
            this.updateContentSize();
            this.updateScrollbars();
         }

         this.flags |= REARRANGECHILDREN | REPAINTCHILDREN;
         this.scrollY = this.targetScrollY;
         this.scrollX = this.targetScrollX;
         return;
      case 121:
         break;
      // Any other event goes straight to the canvas.
      default:
         MainCanvas.getInstance().handleEvent(item, eventType, data);
         return;
      }

      // Events 4 and 121 end here: the children repaint and event 122 is sent with the item.
      this.flags |= REPAINTCHILDREN;
      this.notifyEvent((byte)122, item);
   }

   public final String getOnRedrawSource() {
      return this.onRedrawSource;
   }

   public final Script getOnRedrawScript() {
      return this.onRedrawScript;
   }

   /**
    * Holds a navigation that came while a page was still rendering, to run after it.
    */
   public static void holdNextAction(ActionRequest request) {
      nextAction = request;
   }

   public final ActionRequest getNextAction() {
      // Each held request is returned only once; later calls get null until another one is held.
      ActionRequest request = nextAction;
      nextAction = null;
      return request;
   }

   public final String getOnResizeSource() {
      return this.onResizeSource;
   }

   public final Script getOnResizeScript() {
      return this.onResizeScript;
   }

   public final String getTypeName() {
      return "Page";
   }
}
