/*
 * Paints a rectangle that is filled with bgColor and outlined with borderColor, with rounded
 * corners when cornersize is set; a colour of -1 skips that part.
 */
package com.sk.jclient.ui.components;

import javax.microedition.lcdui.Graphics;

import com.sk.jclient.js.JsValue;

public final class Rectangle extends FilledComponent {
   int arcSize = 0;

   protected final void paint(Graphics graphics, int offsetX, int offsetY) {
      if(this.bgColor != -1) {
         graphics.setColor(this.bgColor);
         if(this.arcSize > 0) {
            // The rounded fill uses width - 1 like the outline, so both cover the same area; the
            // plain fill uses the full width because fillRect covers w pixels while drawRect spans
            // w + 1.
            graphics.fillRoundRect(offsetX, offsetY, this.width - 1, this.height - 1, this.arcSize, this.arcSize);
         } else {
            graphics.fillRect(offsetX, offsetY, this.width, this.height);
         }
      }

      if(this.borderColor != -1) {
         graphics.setColor(this.borderColor);
         if(this.arcSize > 0) {
            graphics.drawRoundRect(offsetX, offsetY, this.width - 1, this.height - 1, this.arcSize, this.arcSize);
         } else {
            graphics.drawRect(offsetX, offsetY, this.width - 1, this.height - 1);
         }
      }

   }

   protected final boolean applyAttribute(String attrName, JsValue value) {
      if("cornersize".equals(attrName)) {
         // Doubles the value because the arc is given as a diameter; for example, cornersize 5
         // gives arcs of 10.
         this.arcSize = value.intValue() << 1;
         return true;
      } else {
         return super.applyAttribute(attrName, value);
      }
   }

   public final String getTypeName() {
      return "Rectangle";
   }
}
