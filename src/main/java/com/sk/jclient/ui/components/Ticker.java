/*
 * Scrolls its children endlessly in one of four directions, wrapping the content back in from the
 * far side once it has passed out. addChild makes the ticker each child's handler and then updates
 * its bounds and content size. updateContentSize measures how far the children reach, and
 * advanceScroll, reached through animateScroll, moves the scroll position by (speed + 3) >> 2 on
 * each call. Keys from -5 to -1 trigger the click command or pass focus out; other keys go to
 * handleDefaultKey.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.ActionHandler;

public final class Ticker extends ScrollContainer implements ActionHandler, ComponentSource {
   private int maxWidth;
   private int maxHeight;
   private Byte direction = LEFT;
   /**
    * Extremes of the boxes passed to updateBounds; they only ever widen.
    */
   private int minX;
   private int maxX;
   private int minY;
   private int maxY;
   private Component focusedItem = null;
   private int childrenHeight;
   private int childrenWidth;

   public Ticker() {
      // Speed 3 gives a step of (3 + 3) >> 2 = 1 pixel per call.
      this.speed = 3;
      this.notifyEvent((byte)1, null);
   }

   public final void addChild(Component item) {
      item.setActionHandler(this);
      item.setParent(this);
      item.flags &= ~AUTOTRAVERSAL;
      this.children.addElement(item);
      this.childCount = this.children.size();
      this.children.trimToSize();
      // Passes the ticker itself, so updateBounds widens the extremes by the ticker's own box.
      this.handleEvent(this, (byte)119, null);
   }

   public final synchronized void handleEvent(Component item, byte eventType, Object data) {
      switch(eventType) {
      case 4:
         // When a child holds focus, focus leaves the ticker in the same direction; otherwise
         // event 4 is ignored.
         if (this.focusedItem != null) {
            if ((Byte)data == DOWN) {
               this.setFocused(false, DOWN);
            } else {
               this.setFocused(false, UP);
            }

            return;
         }
         break;
      case 119:
         this.updateBounds(item);
         this.updateContentSize();
         // Sets REARRANGECHILDREN after every relayout triggered by event 119.
         this.flags |= REARRANGECHILDREN;
         return;
      default:
         this.notifyEvent(eventType, data);
      }

   }

   private final void updateBounds(Component item) {
      if (item.posX + item.width > this.maxX) {
         this.maxX = item.posX + item.width;
      }

      if (item.posX < this.minX) {
         this.minX = item.posX;
      }

      if (item.height + item.posY > this.maxY) {
         this.maxY = item.height + item.posY;
      }

      if (item.posY < this.minY) {
         this.minY = item.posY;
      }

      this.updateContentSize();
   }

   public final void updateContentSize() {
      super.updateContentSize();
      this.childrenHeight = 0;
      this.childrenWidth = 0;
      this.maxWidth = 0;
      this.maxHeight = 0;

      for(int i = 0; i < this.childCount; ++i) {
         Component item = (Component)this.children.elementAt(i);
         // childrenWidth ends as the largest right edge, e.g. children at x=0 w=40 and x=50 w=30
         // give 80.
         this.childrenWidth = this.childrenWidth > item.posX + item.width ? this.childrenWidth : item.posX + item.width;
         this.childrenHeight = this.childrenHeight > item.posY + item.height ? this.childrenHeight : item.posY + item.height;
         // For up or down tickers the max values are taken from item height and width; for left or
         // right tickers they come from the bottom edge and the width.
         if (this.direction != LEFT && this.direction != RIGHT) {
            this.maxWidth = this.maxWidth > item.height ? this.maxWidth : item.height;
            this.maxHeight = this.maxHeight > item.width ? this.maxHeight : item.posX + item.width;
         } else {
            this.maxWidth = this.maxWidth > item.posY + item.height ? this.maxWidth : item.posY + item.height;
            this.maxHeight = this.maxHeight > item.width ? this.maxHeight : item.width;
         }
      }

   }

   public final boolean animateScroll() {
      return this.advanceScroll();
   }

   /**
    * The step is (speed + 3) >> 2; for example, speed 5 moves 2 pixels. Moving left with width 100
    * and childrenWidth 80, scrollX climbs from 0 to 80, then jumps to -100 so the content
    * re-enters from the right.
    */
   private boolean advanceScroll() {
      if (this.direction == UP) {
         if (this.scrollY < this.childrenHeight) {
            this.scrollY += this.speed + 3 >> 2;
         } else {
            this.scrollY = -this.height;
         }
      } else if (this.direction == DOWN) {
         // Runs until the content has moved fully past the bottom, then jumps back to
         // childrenHeight.
         if (this.scrollY > -this.height) {
            this.scrollY -= this.speed + 3 >> 2;
         } else {
            this.scrollY = this.childrenHeight;
         }
      } else if (this.direction == LEFT) {
         if (this.scrollX < this.childrenWidth) {
            this.scrollX += this.speed + 3 >> 2;
         } else {
            this.scrollX = -this.width;
         }
      } else if (this.direction == RIGHT) {
         if (this.scrollX > -this.width) {
            this.scrollX -= this.speed + 3 >> 2;
         } else {
            this.scrollX = this.childrenWidth;
         }
      }

      // Speed 0 gives a step of 0 and reports that nothing is moving.
      return this.speed != 0;
   }

   public final boolean applyAttribute(String name, JsValue value) {
      if ("speed".equals(name)) {
         this.speed = value.intValue();
         return true;
      } else if ("direction".equals(name)) {
         if ("down".equals(value.toString())) {
            this.direction = DOWN;
         } else if ("right".equals(value.toString())) {
            this.direction = RIGHT;
         } else if ("up".equals(value.toString())) {
            this.direction = UP;
         } else {
            // Any value other than down, right or up selects LEFT.
            this.direction = LEFT;
         }

         return true;
      } else if (name.equals("xscrollpos")) {
         // Sets the target as well, so the position takes effect at once instead of animating.
         this.targetScrollX = this.scrollX = value.intValue();
         return true;
      } else if (name.equals("yscrollpos")) {
         this.targetScrollY = this.scrollY = value.intValue();
         return true;
      } else {
         return super.applyAttribute(name, value);
      }
   }

   public final JsValue getAttribute(String name) {
      return name.equals("speed") ? new JsValue(this.speed) : ("direction".equals(name) ? (this.direction == DOWN ? new JsValue("down") : (this.direction == RIGHT ? new JsValue("right") : (this.direction == UP ? new JsValue("up") : new JsValue("left")))) : super.getAttribute(name));
   }

   public final boolean handleKey(int keyCode) {
      switch(keyCode) {
      // -5 sends the click command when there is one; -4 and -2 pass focus out DOWN, and -3 and -1
      // pass it out UP, each only when that side is not blocked and something focusable lies that
      // way.
      case -5:
         if (this.clickCommand != null) {
            this.notifyEvent((byte)118, this.clickCommand);
         }
         break;
      case -4:
         if (!this.isBlocked(RIGHT) && this.hasNextFocusable(RIGHT)) {
            this.setFocused(false, DOWN);
         }
         break;
      case -3:
         if (!this.isBlocked(LEFT) && this.hasNextFocusable(LEFT)) {
            this.setFocused(false, UP);
         }
         break;
      case -2:
         if (!this.isBlocked(DOWN) && this.hasNextFocusable(DOWN)) {
            this.setFocused(false, DOWN);
         }
         break;
      case -1:
         if (!this.isBlocked(UP) && this.hasNextFocusable(UP)) {
            this.setFocused(false, UP);
         }
         break;
      default:
         return this.handleDefaultKey(keyCode);
      }

      // Each of these five codes counts as handled, even when nothing happened.
      return true;
   }

   public final String getTypeName() {
      return "Ticker";
   }
}
