/*
 * Draws a page of components onto the screen and passes keys, pointer input and soft-key commands
 * to it. getInstance builds one shared canvas lazily, runs init and attaches an empty Page. start
 * launches a thread that every 70 ms ticks the page and repaints only the dirty rectangle (clipX,
 * clipY, clipWidth, clipHeight), which handleEvent grows as components report changes. stop ends
 * that thread and detaches the page's children. repaintFlags holds bits shared by these paths: bit
 * 32 lets input through, bit 16 makes paint re-read the size, and bit 4 forces a full page
 * refresh. In QA test mode paint draws into an off-screen image and copies it to the screen.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.AppController;
import com.sk.jclient.Main;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.ui.ActionCommand;
import com.sk.jclient.ui.ActionHandler;
import com.sk.jclient.ui.PageLoader;
import com.sk.jclient.util.FileUtil;
import com.sk.jclient.util.ImageListener;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements CommandListener, ActionHandler, ImageListener {
   private Image offscreenImage = null;
   /**
    * Fill colour for the whole canvas, painted under the background image and the page on every
    * frame.
    */
   public int backgroundColor = 16777215;
   /**
    * Bit 1 is set or cleared by setRepaintFlag, 14 (bits 2, 4 and 8) is set by events, bit 16 is
    * handled in paint and bit 32 gates input; resumeItems sets 62, pauseItems clears 32.
    */
   public byte repaintFlags;
   /**
    * Stays -1 until sizeChanged or start fills it in; all drawing sizes come from these fields,
    * not from getWidth.
    */
   int canvasWidth = -1;
   int canvasHeight = -1;
   private Image backgroundImage = null;
   private String backgroundUrl;
   /**
    * Guards writes to backgroundImage from image callbacks; init creates it.
    */
   private Object imageLock = null;
   /**
    * The loop compares itself with this field, so setting it to null or to a new thread ends the
    * older loop after its current sleep.
    */
   private volatile Thread animThread;
   boolean animRunning;
   /**
    * Every command added through addCommand, so that removeAllCommands can take each one off the
    * canvas.
    */
   private Vector commands;
   /**
    * The last component to report event 3; it receives key repeats, key releases and non-BACK
    * commands.
    */
   private Component currentItem;
   /**
    * The component found under a pointer press; drags go to it until the pointer is released.
    */
   private Component pointerTarget;
   /**
    * The four clip fields together form the dirty region waiting for repaint; -1 in any of them
    * means there is no region.
    */
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   private boolean shown = false;
   private AppController appState;
   private Page page = null;
   /**
    * Set by page.tick while the page still animates; it keeps the clip from being cleared, so the
    * same region repaints on the next tick.
    */
   private boolean needsRepaint = false;
   /**
    * Set by paint after a frame that left no dirty region; the animation thread then runs onredraw
    * once.
    */
   private boolean needsFlush = false;
   private static MainCanvas _instance;

   public static MainCanvas getInstance() {
      if(_instance == null) {
         _instance = new MainCanvas();
         _instance.init();
         // _instance is already assigned, so when the Page constructor calls getInstance for the
         // screen size, it gets this canvas and does not build a second one.
         _instance.setPage(new Page());
      }

      return _instance;
   }

   private MainCanvas() {
      // Main.instance must already exist when the canvas is first built.
      this.appState = Main.instance.getController();
      this.commands = new Vector();
   }

   public final void init() {
      this.backgroundImage = null;
      this.imageLock = new Object();
      this.pointerTarget = null;
      this.removeAllCommands();
      this.setFullScreenMode(this.appState.isQaMode());
      this.clearClip();
      // On the first call the size is still -1, so the clip becomes 0,0,-1,-1, which hasClip
      // treats as empty; once the size is known, this marks the whole canvas dirty.
      this.expandClip(0, 0, this.canvasWidth, this.canvasHeight);
   }

   private void resetClip() {
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = this.getWidth();
      this.clipHeight = this.getHeight();
   }

   private void clearClip() {
      this.clipX = -1;
      this.clipY = -1;
      this.clipWidth = -1;
      this.clipHeight = -1;
   }

   private boolean hasClip() {
      return this.clipX != -1 && this.clipY != -1 && this.clipWidth != -1 && this.clipHeight != -1;
   }

   private void clipTo(Component item) {
      if(item == null) {
         this.resetClip();
      } else {
         this.expandClip(item.posX, item.posY, item.width, item.height);
      }

   }

   /**
    * Grows the clip to the bounding box of itself and the new rectangle. For example, clip
    * 10,10,20,20 plus 25,5,10,10 gives right edge 35 and bottom edge 30, so the clip becomes
    * 10,5,25,25.
    */
   private void expandClip(int x, int y, int width, int height) {
      if(this.hasClip()) {
         int newX2 = Math.max(x + width, this.clipX + this.clipWidth);
         int newY2 = Math.max(y + height, this.clipY + this.clipHeight);
         this.clipX = Math.min(this.clipX, x);
         this.clipY = Math.min(this.clipY, y);
         this.clipWidth = newX2 - this.clipX;
         this.clipHeight = newY2 - this.clipY;
      } else {
         this.clipX = x;
         this.clipY = y;
         this.clipWidth = width;
         this.clipHeight = height;
      }

   }

   public final void showNotify() {
      this.start();
   }

   protected final void sizeChanged(int width, int height) {
      this.canvasWidth = width;
      this.canvasHeight = height;
      this.resetClip();
      if(this.appState != null) {
         // Tells the controller with event 119; this also runs from paint when bit 16 is set.
         this.appState.handleEvent(null, (byte)119, this);
      }

   }

   public final void hideNotify() {
      this.stop();
   }

   protected final void paint(Graphics graphics) {
      if((this.repaintFlags & 16) != 0) {
         this.sizeChanged(this.getWidth(), this.getHeight());
         // Clears bit 16, so the size is re-read only on the first frame after start.
         this.repaintFlags = (byte)(this.repaintFlags & -17);
      }

      Graphics targetGraphics;
      // In QA test mode every frame goes into offscreenImage with the screen's clip and is then
      // copied out, so getBuffer returns the last frame; nothing is drawn before start creates the
      // image.
      if(this.appState.qaTest) {
         if(this.offscreenImage == null) {
            return;
         }

         targetGraphics = this.offscreenImage.getGraphics();
         targetGraphics.setClip(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
      } else {
         targetGraphics = graphics;
      }

      this.drawBackground(targetGraphics);
      if(this.page != null) {
         if((this.repaintFlags & 4) != 0) {
            this.page.flags |= Component.REFRESH;
         }

         this.page.render(targetGraphics, 0, 0);
      }

      // Clears bit 4 after rendering, so a forced refresh covers a single frame.
      this.repaintFlags = (byte)(this.repaintFlags & -5);
      if(AppController.busy && AppController.busyMessage != null && AppController.busyDialogEnabled) {
         this.drawLoading(targetGraphics);
      }

      targetGraphics.drawString("", -1, -1, Graphics.BASELINE | Graphics.LEFT);
      if(this.appState.qaTest) {
         graphics.drawImage(this.offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      // A frame that ends with no pending region and no animation counts as complete, which lets
      // the thread run onredraw.
      if(!this.hasClip() && !this.needsRepaint) {
         this.needsFlush = true;
      }

   }

   /**
    * Centres a box around the busy text: width is text width + 10 and height is font height + 4.
    * For example, 60-pixel text with a 12-pixel font on a 240x320 canvas gives a 70x16 box at
    * 85,152. Writes its colour into the shared busyFont.
    */
   private void drawLoading(Graphics graphics) {
      Font font = PageLoader.busyFont;
      font.color = 16777215;
      int boxWidth = Font.stringWidth(AppController.busyMessage, font) + 10;
      int boxHeight = font.getHeight() + 4;
      int left = (this.canvasWidth - boxWidth) / 2;
      int top = (this.canvasHeight - boxHeight) / 2;
      graphics.setColor(0);
      graphics.fillRect(left, top, boxWidth, boxHeight);
      graphics.setColor(16777215);
      graphics.drawRect(left, top, boxWidth, boxHeight);
      // The text is drawn only when the clock has one of the masked bits set, so it appears and
      // disappears from frame to frame.
      if((System.currentTimeMillis() & 40L) != 0L) {
         font.drawString(graphics, AppController.busyMessage, left + 5, top + 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawBackground(Graphics graphics) {
      if(this.backgroundImage != null) {
         graphics.setColor(this.backgroundColor);
         graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
         // The colour fill runs first in both branches, so areas the image leaves uncovered still
         // get backgroundColor.
         Component.drawImage(graphics, this.backgroundImage, 0, 0, this.canvasWidth, this.canvasHeight);
      } else {
         graphics.setColor(this.backgroundColor);
         graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      }

   }

   /**
    * Ignored while the client is busy or while bit 32 is off. BACK goes with no item; other
    * commands go with currentItem and are retried with no item if that throws. Event 118 reaches
    * the controller through handleEvent's default branch.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(AppController.busy) {
         return;
      }

      if((this.repaintFlags & 32) == 0) {
         return;
      }

      ActionCommand action = (ActionCommand)command;
      if(command.getCommandType() == Command.BACK) {
         this.handleEvent(null, (byte)118, action);
      } else {
         try {
            this.handleEvent(this.currentItem, (byte)118, action);
         } catch (Exception e) {
            this.handleEvent(null, (byte)118, action);
         }
      }

   }

   public final void keyPressed(int keyCode) {
      // Dropped while busy, while rendering or while input is paused by pauseItems.
      if(!AppController.busy && !AppController.rendering) {
         if((this.repaintFlags & 32) == 0) {
            return;
         }

         this.page.handleKey(keyCode);
      }

   }

   protected final void keyRepeated(int keyCode) {
      super.keyRepeated(keyCode);
      // With no current item, a repeat counts as a fresh press.
      if(this.currentItem == null) {
         this.keyPressed(keyCode);
      } else {
         this.currentItem.handleKeyRepeat(keyCode);
      }

   }

   protected final void keyReleased(int keyCode) {
      if(this.currentItem == null) {
         return;
      }

      this.currentItem.handleKeyReleased(keyCode);
   }

   protected final void pointerReleased(int x, int y) {
      if(this.pointerTarget != null) {
         this.pointerTarget.endDrag();
         this.pointerTarget = null;
      }

   }

   protected final void pointerPressed(int x, int y) {
      // Only records the target; nothing acts until a drag or a release.
      this.pointerTarget = this.page.findAt(x, y);

   }

   protected final void pointerDragged(int x, int y) {
      if(this.pointerTarget != null) {
         this.pointerTarget.dragScrollbar(x, y);
      }

   }

   public final Component getFocusedItem() {
      return this.page.getRoot();
   }

   private void pauseItems() {
      if(this.page != null) {
         this.page.detachChildren();
      }

      // Clearing bit 32 makes commandAction, keyPressed and navigator scripts in handleEvent
      // refuse input until resumeItems.
      this.repaintFlags = (byte)(this.repaintFlags & -33);
   }

   private void resumeItems() {
      this.page.attachChildren();
      // 62 sets bits 2 to 32: it re-enables input, asks paint to re-read the size and forces a
      // full refresh.
      this.repaintFlags = (byte)(this.repaintFlags | 62);
   }

   private void removeAllCommands() {
      int count = this.commands.size();

      for(int i = 0; i < count; ++i) {
         super.removeCommand((Command)this.commands.elementAt(i));
      }

      this.commands.removeAllElements();
   }

   public final void addCommand(Command command) {
      super.addCommand(command);
      this.commands.addElement(command);
   }

   public final void removeCommand(Command command) {
      super.removeCommand(command);
      this.commands.removeElement(command);
   }

   private final synchronized void focusFromTop() {
      this.page.setFocused(true, Component.DOWN);
   }

   private final void focusFromBottom() {
      this.page.setFocused(true, Component.UP);
   }

   private Component findItemByName(String name) {
      return this.page.getChild(name);
   }

   /**
    * Background images arrive here as message 3 or 5; an image is applied only when its url
    * matches backgroundUrl and it is not empty, and then the whole screen is marked dirty. A null
    * url makes equals throw, and the catch ignores it.
    */
   public final void handleMessage(byte messageId, String url, Object object) {
      try {
         switch(messageId) {
         case 3:
         case 5:
            if(!(object instanceof Image)) {
               return;
            }

            Image image = (Image)object;
            if(url.equals(this.backgroundUrl)) {
               if(!FileUtil.isEmpty(image)) {
                  synchronized(this.imageLock) {
                     this.backgroundImage = image;
                  }

                  this.resetClip();
               }
            }
         default:
            return;
         }
      } catch (NullPointerException e) {
      }

   }

   /**
    * Synchronized with the animation thread, which reads and clears the clip under the same lock.
    * Most cases grow the clip by the item's bounds, or by the whole screen when the item is null.
    */
   public final synchronized void handleEvent(Component item, byte eventType, Object data) {
      switch(eventType) {
      case 2:
         // 14 sets bits 2, 4 and 8; bit 4 makes the next paint refresh the whole page.
         this.repaintFlags |= 14;
         this.clipTo(item);
         if(this.appState != null) {
            this.appState.handleEvent(item, eventType, data);
         }
         break;
      case 3:
         this.clipTo(item);
         this.currentItem = item;
         break;
      case 4:
         this.clipTo(item);
         if(data != null) {
            // For event 4, data must be a Byte: UP makes the page take focus moving up, and any
            // other direction makes it take focus moving down.
            if((Byte)data == Component.UP) {
               this.focusFromBottom();
            } else {
               this.focusFromTop();
            }
         }

         this.repaintFlags |= 14;
         break;
      case 5:
      case 6:
      case 119:
         // Events 5, 6 and 119 from a Ticker are ignored; from other items only 119 has an effect,
         // growing the clip and forcing a refresh.
         if(item instanceof Ticker) {
            return;
         }

         if(eventType == 119) {
            this.clipTo(item);
            this.repaintFlags |= 14;
            break;
         }
         break;
      case 120:
         this.clipTo(item);
         break;
      case 121:
         this.clipTo(item);
         break;
      case 122:
         this.clipTo(item);
         this.repaintFlags |= 14;
         break;
      default:
         // A command whose script mentions navigator is dropped while input is paused; data that
         // is not an ActionCommand skips this check through the caught ClassCastException.
         try {
            if(data != null) {
               ActionCommand command = (ActionCommand)data;
               if(command.scriptSource.indexOf("navigator") != -1 && (this.repaintFlags & 32) == 0) {
                  return;
               }
            }
         } catch (ClassCastException e) {
         }

         if(this.appState != null) {
            this.appState.handleEvent(item, eventType, data);
            return;
         }
      }

   }

   private Component findItem(String name) {
      return this.page.getDirectChild(name);
   }

   /**
    * false clears bit 1 and also sets 14, so the next paint refreshes the whole page.
    */
   public final void setRepaintFlag(boolean flag) {
      if(flag) {
         this.repaintFlags = (byte)(this.repaintFlags | 1);
      } else {
         this.repaintFlags = (byte)(this.repaintFlags & -2);
         this.repaintFlags = (byte)(this.repaintFlags | 14);
      }

   }

   public final String getCurrentName() {
      // currentItem must be set, because both branches read it.
      return this.currentItem instanceof ComponentSource?"ui." + ((ComponentSource)this.currentItem).getName():"ui." + this.currentItem.name;
   }

   public final void start() {
      // Only the first call after being hidden does the setup; later calls just give focus back if
      // nothing holds it.
      if(!this.shown) {
         this.shown = true;
         this.needsRepaint = false;
         this.needsFlush = false;
         this.setFullScreenMode(this.appState.isQaMode());
         this.setCommandListener(this);
         this.resetClip();
         // Every 70 ms this thread ticks the page, repaints the dirty region and runs onredraw
         // after a full frame; it stops when animRunning turns false or a newer thread replaces it.
         this.animThread = new Thread() {
            public final void run() {
               while(MainCanvas.this.animRunning && MainCanvas.this.animThread == this) {
                  try {
                     Thread.sleep(70L);
                  } catch (InterruptedException e) {
                  }

                  long currentTime = System.currentTimeMillis();
                  if(MainCanvas.this.page != null) {
                     MainCanvas.this.needsRepaint = MainCanvas.this.page.tick(currentTime);
                  }

                  // The busy message blinks: the whole screen repaints while the client is busy,
                  // and once more after it.
                  if(AppController.busy) {
                     MainCanvas.this.needsRepaint = true;
                     MainCanvas.this.resetClip();
                  }

                  // handleEvent grows the clip under the canvas lock, so it is read and cleared
                  // under it too
                  synchronized(MainCanvas.this) {
                  if(MainCanvas.this.hasClip()) {
                     MainCanvas.this.needsFlush = false;
                     int x = MainCanvas.this.clipX;
                     int y = MainCanvas.this.clipY;
                     int width = MainCanvas.this.clipWidth;
                     int height = MainCanvas.this.clipHeight;
                     // While the page is still animating the clip is kept, so the same region
                     // repaints again next tick.
                     if(!MainCanvas.this.needsRepaint) {
                        MainCanvas.this.clearClip();
                     }

                     MainCanvas.this.repaint(x, y, width, height);
                  }
                  }

                  if(MainCanvas.this.needsFlush) {
                     MainCanvas.this.needsFlush = false;
                     // onredraw runs only when its source is non-empty and it compiled to a
                     // script.
                     if(MainCanvas.this.page != null && !MainCanvas.this.page.getOnRedrawSource().equals("") && MainCanvas.this.page.getOnRedrawScript() != null) {
                        JsArgs.getInstance().execute(MainCanvas.this.page.getOnRedrawScript());
                     }
                  }
               }

            }
         };

         try {
            this.animRunning = true;
            this.animThread.start();
         } catch (IllegalStateException e) {
         }

         if(this.page != null && this.page.getFocused() == null) {
            this.focusFromTop();
         }

         // Falls back to getWidth and getHeight only when sizeChanged has not run yet.
         this.canvasHeight = this.canvasHeight == -1?this.getHeight():this.canvasHeight;
         this.canvasWidth = this.canvasWidth == -1?this.getWidth():this.canvasWidth;
         this.resumeItems();
         // Bit 16 makes the first paint call sizeChanged with the current size.
         this.repaintFlags = (byte)(this.repaintFlags | 16);
         if(this.appState.qaTest) {
            this.offscreenImage = null;
            // Made here at canvas size; paint draws nothing in QA mode until this exists.
            this.offscreenImage = Image.createImage(this.canvasWidth, this.canvasHeight);
         }
      } else if(this.page != null && this.page.getFocused() == null) {
         this.focusFromTop();
      }

   }

   public final void stop() {
      // Clearing animThread ends the loop at its next check, and pauseItems turns input off.
      this.shown = false;
      if(this.animThread != null) {
         this.animRunning = false;
         this.animThread = null;
      }

      this.pauseItems();
   }

   public final void setPage(Page newPage) {
      this.page = newPage;
      newPage.setCanvas(this);
   }

   public final Page getPage() {
      return this.page;
   }

   // Resolves a dot-separated component path, optionally prefixed with "ui.".
   public final Component findComponent(String path) {
      if(path.startsWith("ui.")) {
         path = path.substring(3, path.length());
      }

      Component item = null;
      int dot;
      // For example, "ui.form.name" becomes "form.name": the loop takes "form" from the page,
      // leaves "name", and the result is form.getDirectChild("name"). A path without a dot goes to
      // page.getChild instead.
      for(; (dot = path.indexOf(".")) > -1; path = path.substring(dot + 1, path.length())) {
         item = item == null ? this.findItem(path.substring(0, dot)) : item.getDirectChild(path.substring(0, dot));
      }

      if(item == null) {
         return this.findItemByName(path);
      }

      return item.getDirectChild(path);
   }

   public final Image getBuffer() {
      return this.offscreenImage;
   }

   public final void releasePage() {
      if(this.page != null) {
         this.page.removeAllChildren();
         this.page = null;
      }

   }
}
