package com.sk.jclient.ui.components;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.sk.jclient.AppController;
import com.sk.jclient.js.JsArgs;
import com.sk.jclient.js.JsObject;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.js.ScriptObject;
import com.sk.jclient.ui.ActionCommand;
import com.sk.jclient.ui.ActionHandler;
import com.sk.jclient.util.ImageListener;

/**
 * A container that holds child components, scrolls its content and handles
 * focus traversal between its children.
 */
public class ScrollContainer extends Component implements ActionHandler,
		ImageListener, ComponentSource {
	/* background images */
	private String bgImageName, selectedBgImageName;
	public int gap;

	/** Holds references to the child components themselves. */
	protected Vector children;

	/** Extent of the content, taken from the bottom and right edges of the children */
	protected int contentHeight,contentWidth;

	/** Total number of child elements */
	protected int childCount;

	/** The image to use for the "normal" state. */
	private Image bgImage;

	/** The image to use for the "focused" state. */
	private Image selectedBgImage;

	/** Currently focused child and the child that was focused before a focus move */
	protected Component focusedChild, lastFocused;

	private Object bgImageLock = null, selectedBgImageLock = null;
	/* current and target scroll positions */
	protected int scrollY, scrollX, targetScrollY,targetScrollX;

	private boolean scrollable = false;

	private int scrollStep, scrollSmoothness;

	private int scrollBarColor = 0xF0, thumbHighlightColor = 0, thumbShadowColor = 0,
			scrollBarBgColor = 0xFFFF;

	protected int scrollBarSize = 5;

	/* vertical scrollbar coordinates */
	private int thumbX, thumbY, thumbWidth, thumbHeight;

	private int dragY = -1;

	/* These are the coordinates of the horizontal scrollbar */
	private int thumbHX, thumbHY, thumbHWidth, thumbHHeight;

	/* We need a horizontal value to process drag */
	private int dragX = -1;

	private boolean showVScrollbar = false, showHScrollbar = false;

	private int offsetX=0,offsetY=0;
	protected int reservedWidth = 0, reservedHeight = 0, padding = 0;
	
	private Component pendingFocus;

	/** Default constructor. */
	public ScrollContainer() {
		super();
		bgImageLock = new Object();
		selectedBgImageLock = new Object();
		children = new Vector();
		scrollStep = 1;
		scrollSmoothness = 1;
		scrollY = 0;
		scrollX=0;
		targetScrollY = 0;
		targetScrollX = 0;
		flags |= (PAINTBACKGROUND | FOCUSABLE);
		flags |= AUTOTRAVERSAL;
		setAutoScroll(true);
		flags |= REARRANGECHILDREN;
		flags |= FOCUSABLE;

		setSize(0, 0);
	}

	/** Sets the background image and (optionally) the image for when focused. */
	public final void setBackgroundImages(final String bgName,
			final String selectedName) {
		// When both names are null nothing changes, including the stored names.
		if (bgName != null || selectedName != null) {
			bgImageName = bgName;
			selectedBgImageName = selectedName;
			Image bgCopy;
			Image selectedBgCopy;
			if (bgName != null) {
				synchronized (bgImageLock) {
					bgCopy = AppController.resourceStore.loadImage(bgName,
							this);
					// Only fills an empty slot; an image already set is replaced later by
					// handleMessage when loading finishes.
					if (bgImage == null)
						bgImage = bgCopy;
				}
			}

			if (selectedName != null) {
				selectedBgCopy = AppController.resourceStore.loadImage(
						selectedName, this);

				synchronized (selectedBgImageLock) {
					if (selectedBgImage == null) {
						selectedBgImage = selectedBgCopy;
					}
				}
			}
			// Flag 0x4000 is set whenever a background name is given.
			flags |= 0x4000;
		}
	}

	public final void setAutoScroll(boolean scroll) {
		if (scroll)
			this.flags |= AUTOSCROLL;
		else
			this.flags &= ~AUTOSCROLL;
	}

	final void attachChildren() {
		for (int i = 0; i < childCount; ++i) {
			((Component) children.elementAt(i)).attachChildren();
		}
	}

	final void detachChildren() {
		// Iterate through and detach all children
		for (int i = 0; i < childCount; ++i) {
			((Component) children.elementAt(i)).detachChildren();
		}
	}

	
	public void addChild(final Component aChild) {
		aChild.setActionHandler(this);
		// Focusable children take on background painting from this container.
		if (((aChild.flags & FOCUSABLE) != 0) && ((flags & PAINTBACKGROUND)!=0)){
			aChild.flags |= PAINTBACKGROUND;
		}
			
		aChild.setParent(this);
		// The child is initialized and sized before it is added, so the rearrange below sees its
		// final size.
		aChild.initialize();
		aChild.updateLayout();

		// Finally add it to the children vector, resize for performance.
		children.addElement(aChild);
		// childCount caches the vector size and must be refreshed after every change; the loops
		// depend on it.
		childCount = children.size();
		children.trimToSize();
		// rearrange the children
		handleEvent(this, (byte) 119, null);
		
		// A container that is not fully sized by the script grows to fit the new child.
		if ((flags & WIDTHSET) == 0 || (flags & HEIGHTSET) == 0)
			updateLayout();
	}

	public final void insertChild(final Component aChild, int index) {
		aChild.setActionHandler(this);
		if (((aChild.flags & FOCUSABLE) != 0) && ((flags & PAINTBACKGROUND)!=0)){
			aChild.flags |= PAINTBACKGROUND;
		}
		aChild.setParent(this);
		aChild.initialize();

		aChild.updateLayout();

		// Finally add it to the children vector, resize for performance.
		children.insertElementAt(aChild, index);
		childCount = children.size();
		children.trimToSize();
		handleEvent(this, (byte) 119, null);

		if ((flags & WIDTHSET) == 0 || (flags & HEIGHTSET) == 0){
			updateLayout();
		}

	}

	public final Component getRoot() {
		if (focusedChild == null)
			return this;
		if (focusedChild instanceof ComponentSource)
			return ((ComponentSource) focusedChild).getRoot();
		else
			return focusedChild;
	}

	public final Component getChild(String id) {
		for (int i = 0; i < childCount; ++i) {
			Component child = (Component) children.elementAt(i);
			if (id.equals(child.name)) {
				return child;
			}
			else if (child instanceof ComponentSource) {
				Component nestedChild = ((ComponentSource) child)
						.getChild(id);
				if (nestedChild != null)
					return nestedChild;
			}
		}
		return null;
	}

	public final void removeChild(Component child) {
		children.removeElement(child);
		child.setParent(null);
		children.trimToSize();
		childCount = children.size();
		if (focusedChild == child)
			focusedChild = null;
		if (lastFocused == child)
			lastFocused = null;
		if (pendingFocus == child)
			pendingFocus = null;
		// Sends 121 with the removed child as source so the parent repaints.
		handleEvent(child, (byte) 121, null);
		handleEvent(this, (byte) 119, null);
	}

	public final void removeAllChildren() {
		// Children are unlinked before the vector is cleared.
		for (int i = 0; i < childCount; ++i) {
			Component comp = (Component) children.elementAt(i);
			comp.setParent(null);
		}
		children.removeAllElements();
		childCount = children.size();
		children.trimToSize();
		focusedChild = lastFocused = pendingFocus = null;
		handleEvent(this, (byte) 119, null);
		handleEvent(this, (byte) 121, null);
	}

	/**
	 * Used to signal to the component whether it is focused i.e. the
	 * currently highlighted component.
	 * 
	 * @param status
	 *            Component's focus state when focused - <code>true</code>,
	 *            otherwise <code>false</code>.
	 */
	public final void setFocused(boolean status, Byte direction) {
		if (status) {
			flags |= FOCUSED;
			flags |= REFRESH;
			// Focus returns to the child that held it before; otherwise entering downwards focuses
			// the lowest-index eligible child and upwards the highest.
			if (lastFocused != null) {
				lastFocused.setFocused(status, direction);
			} else {
				if (direction == DOWN)
					focusFirstFocusableChild(this);
				else if (direction == UP)
					focusLastFocusableChild(this);

				else if (direction == null)
					focusFirstFocusableChild(this);
			}
			if (focusInCommand != null)
				notifyEvent((byte) 124, focusInCommand);
			notifyEvent((byte) 3, direction);
			updateLayout();
		} else {
			if (focusedChild != null)
				focusedChild.setFocused(false, null);
			flags &= ~FOCUSED;
			flags |= REFRESH;

			if (focusOutCommand != null)
				notifyEvent((byte) 124, focusOutCommand);
			notifyEvent((byte) 4, direction);
			updateLayout();
		}
		
	}

	/**
	 * Handles events sent to this container by itself and by its children.
	 * 
	 * @param evt
	 *            Type of the event.
	 * @param data
	 *            Any extra information to go with the event.
	 */
	public void handleEvent(Component source, byte evt, Object data) {
		switch (evt) {
		case 2:
		case 118:
		case 124:
			notifyEvent(evt, data);
			return;
		case 3: // a child has been focused
			flags |= FOCUSED;
			if (focusInCommand != null)
				notifyEvent((byte) 124, focusInCommand);
			focusedChild = source;
			// On a non-scrollable auto-scroll container a newly focused child is scrolled into
			// view at once.
			if (((flags & AUTOSCROLL) != 0) && (scrollable == false)) {
				// check if the focused component is visible
				if (isColumnVisible(focusedChild) == false)
					scrollIntoView((byte) 0, focusedChild);
				if (isRowVisible(focusedChild) == false)
					scrollIntoView((byte) 1, focusedChild);
			}
			notifyEvent(evt, null);
			return;

		case 4: // a child gave up the focus in the given direction
		{
			// Content size is refreshed before focus moves so visibility checks use current child
			// positions.
			updateContentSize();
			// first check who the caller is
			if ((source instanceof ScrollContainer)
					&& (children.contains(source) == true)) {
				moveFocus((Byte) data);
			}
			// Remembered so that a later setFocused(true) returns focus to the same child.
			lastFocused = focusedChild;

			int lastFocusedIndex = children.indexOf(lastFocused);
			if (focusedChild == source) {
				focusedChild = null;
			}

			if (data == null) {
				setFocused(false, null);
			}
			// When this container is not focused the focus loss is passed on to the parent in the
			// same direction.
			if ((flags & FOCUSED) == 0) {
				if ((Byte) data == DOWN)
					setFocused(false, DOWN);
				else if ((Byte) data == UP)
					setFocused(false, UP);
				
				return;
			}
			// no events are allowed to interrupt focus traversal.
			synchronized (this) {
				if (data instanceof Byte) {
					if ((Byte) data == DOWN) {
						if (focusNext(lastFocusedIndex) == false) {
							setFocused(false, DOWN);
						}
					} else if ((Byte) data == UP) {
						if (focusPrevious(lastFocusedIndex) == false) {
							setFocused(false, UP);
						}
					}
				}
			}
			break;
		}
			
		case 119: // rearrange the children
			synchronized (this) {
				arrangeChildren();
				updateContentSize();
				updateScrollbars();
			}
			flags |= (REARRANGECHILDREN | REPAINTCHILDREN);
			// After a rearrange the scroll jumps to its target without animation.
			scrollY = targetScrollY;
			scrollX=targetScrollX;
			return;

		case 121:
			break;
		default:
			notifyEvent(evt, data);
			return;
		}

		// Events that fall through here make the parent repaint this container.
		flags |= REPAINTCHILDREN;
		notifyEvent((byte) 122, source);
	}

	public void updateContentSize(){
		contentHeight = 0;
		contentWidth = 0;
		int maxY, maxX;
		for (int i = 0; i < childCount; ++i) {
			Component aChild = (Component) children.elementAt(i);
			maxY = aChild.y + aChild.height;
			contentHeight = (maxY > contentHeight ? maxY : contentHeight);
			maxX = aChild.x + aChild.width;
			contentWidth = (maxX > contentWidth ? maxX : contentWidth);
		}
	}
	
	public final void updateScrollbars(){
		showVScrollbar = false;
		reservedWidth = padding;
		if (((flags & DRAWSCROLLBAR) != 0)
				&& ((contentHeight > height) || ((contentWidth > width) && (contentHeight > (height
						- scrollBarSize - 2 - padding * 2))))) {
			reservedWidth += scrollBarSize;
			showVScrollbar = true;
		}
		// calculate the size of the horizontal scroll bar


		showHScrollbar = false;
		reservedHeight = padding;
		if (((flags & DRAWSCROLLBAR) != 0)
				&& ((contentWidth > width) || ((showVScrollbar) && (contentWidth > (width
								- reservedWidth - padding))))) {
			reservedHeight += scrollBarSize;
			showHScrollbar = true;
		}

	}
	/** Signals a key has been pressed to the currently focused child. */
	public boolean handleKey(int kc) {
		// relay the call to the currently focused child if it is a container
		// or an input component. Otherwise, the focus move or scroll is managed
		// here.
		if (focusedChild != null
				&& ((focusedChild instanceof ComponentSource) || (focusedChild instanceof InputComponent))) {
			return focusedChild.handleKey(kc);
		}

		try {
			switch (kc) {
			case -1: // up
				// With a click command and press buffering, up only marks a select as required.
				if ((clickCommand != null)
						&& ((flags & PRESSBUFFERREQUIRED) != 0)) {
					flags |= SELECTREQUIRED;
					return true;
				}
				if (moveFocus(UP)) {
					if (focusedChild != null) {
						// On the first child the key is used up here while the content can still
						// scroll up, so focus does not leave the container before its top shows.
						if ((children.indexOf(focusedChild) == 0)
								&& canScrollFurther(UP) == true)
							return true;
						else if ((focusedChild.acceptsFocusMove(UP) == true)
								|| (hasNextFocusable(UP) == true))
							return focusedChild.handleKey(kc);
					} else {
						if ((canScrollFurther(UP) == false)
								&& (hasNextFocusable(UP) == true))
							setFocused(false, UP);
					}
				}
				return true;
			case -2: // down
				// Down clears the pending select mark when a click command is buffered; without
				// one, a repeat-press setting turns buffering on.
				if (clickCommand != null) {
					if ((flags & PRESSBUFFERREQUIRED) != 0) {
						flags &= ~SELECTREQUIRED;
						return true;
					}
				} else {
					if ((flags & REPEATPRESSREQUIRED) != 0) {
						flags &= ~SELECTREQUIRED;
						flags |= PRESSBUFFERREQUIRED;
					}
				}
				if (moveFocus(DOWN)) {
					if (focusedChild != null) {
						if ((children.indexOf(focusedChild) == (children
								.size() - 1))
								&& canScrollFurther(DOWN) == true)
							return true;
						else if ((focusedChild.acceptsFocusMove(DOWN) == true)
								|| (hasNextFocusable(DOWN) == true))
							return focusedChild.handleKey(kc);
					} else {
						if ((canScrollFurther(DOWN) == false)
								&& (hasNextFocusable(DOWN) == true))
							setFocused(false, DOWN);
					}
				}
				return true;
			case -4: // right
				if (moveFocus(RIGHT)) {
					if (focusedChild != null) {
						if ((children.indexOf(focusedChild) == (children
								.size() - 1))
								&& canScrollFurther(RIGHT) == true)
							return true;
						else if ((focusedChild.acceptsFocusMove(RIGHT) == true)
								|| (hasNextFocusable(RIGHT) == true))
							return focusedChild.handleKey(kc);
					} else {
						if ((canScrollFurther(RIGHT) == false)
								&& (hasNextFocusable(RIGHT) == true))
							setFocused(false, DOWN);
					}
				}
				return true;

			case -3: // left
				if (moveFocus(LEFT)) {
					if (focusedChild != null) {
						if ((children.indexOf(focusedChild) == 0)
								&& canScrollFurther(LEFT) == true)
							return true;
						else if ((focusedChild.acceptsFocusMove(LEFT) == true)
								|| (hasNextFocusable(LEFT) == true)) {
							return focusedChild.handleKey(kc);
						}
					} else {
						if ((canScrollFurther(LEFT) == false)
								&& (hasNextFocusable(LEFT) == true))
							setFocused(false, UP);
					}
				}
				return true;
			case -5: // fire
				if (clickCommand != null) {
					notifyEvent((byte) 118, clickCommand);
					return true;
				}
				if (focusedChild != null)
					return focusedChild.handleKey(kc);
				return true;
			}
			if (focusedChild != null) {
				return focusedChild.handleKey(kc);
			}
			return handleDefaultKey(kc);

		} catch (NullPointerException npe) {
			// most likely the focused child is going out of scope or being
			// removed.
			return true;
		}
	}

	/** Handles the key press here; handleKey passes it on to the focused child. */
	final void dispatchKeyPressed(int kc) {
		this.handleKey(kc);
	}

	/** Passes the key release to the focused child. */
	final void handleKeyReleased(int kc) {
		if (focusedChild != null)
			focusedChild.handleKeyReleased(kc);
	}

	protected final void paintBackground(Graphics canvas) {

		if ((flags & FOCUSED) != 0) {
			if (selectedBgImage != null) {
				Component.drawImage(canvas,selectedBgImage, offsetX, offsetY, width,height);
			} else if (selectedBgColor != -1) {
				canvas.setColor(selectedBgColor);
				canvas.fillRect(offsetX, offsetY, width, height);
			} else if (bgImage != null) {
				Component.drawImage(canvas,bgImage, offsetX, offsetY, width,height);
			} else if (bgColor != -1) {
				canvas.setColor(bgColor);
				canvas.fillRect(offsetX, offsetY, width, height);
			}
		} else {
			if (bgImage != null) {
				Component.drawImage(canvas,bgImage, offsetX, offsetY, width,height);
			} else if (bgColor != -1) {
				canvas.setColor(bgColor);
				canvas.fillRect(offsetX, offsetY, width, height);
			}
		}
	}

	protected final void paintContent(Graphics canvas, int drawX, int drawY) {
		offsetX = drawX;
		offsetY = drawY;
		 this.paintBackground(canvas);

		// The clip is modified for each child that is painted, so the current
		// clip is saved and passed on.
		 int gClipWidth = canvas.getClipWidth();
		 int gClipHeight = canvas.getClipHeight();
		 int gClipOriginX = canvas.getClipX();
		 int gClipOriginY = canvas.getClipY();

		this.paintChildren(canvas, gClipOriginX,gClipOriginY, gClipWidth,gClipHeight, drawX, drawY);
		this.paintScrollbars(canvas, gClipOriginX,gClipOriginY, gClipWidth,gClipHeight, drawX, drawY);

	}
	
	public final void paintChildren(final Graphics canvas, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int drawX, final int drawY) {
		Component aChild;

		for (int i = 0; i < this.childCount; ++i) {
			aChild = (Component) children.elementAt(i);

			if ((this.flags & REPAINTCHILDREN) != 0)
				aChild.flags |= REFRESH;

			// The clip is reset for every child because a child's paint can change it; the area
			// for reserved scrollbars and padding is excluded.
			canvas.setClip(clipX+padding, clipY+ padding, clipWidth - reservedWidth - padding, clipHeight - reservedHeight - padding);
			// Children are drawn shifted by the scroll offset, so child coordinates stay
			// content-relative.
			aChild.render(canvas, drawX+ padding - scrollX, drawY + padding - scrollY);
		}

		// draw the first child again right after the last one
		if ((this.flags & 0x800000) != 0) {
			Component lastChild = (Component) this.children.lastElement();
			Component nextComp = (Component) this.children.firstElement();
			if ((this.flags & REPAINTCHILDREN) != 0)
				nextComp.flags |= REFRESH;

			canvas.setClip(clipX+padding, clipY + padding, clipWidth - reservedWidth - padding, clipHeight - reservedHeight - padding);
			nextComp.render(canvas, drawX + padding + lastChild.x + lastChild.width-scrollX
					, drawY + padding + lastChild.y + lastChild.height-scrollY
					);
		}
	}
	
	public final void paintScrollbars(final Graphics canvas, final int clipX, final int clipY, final int clipWidth, final int clipHeight, final int drawX, final int drawY) {

		int sliderSize = 0, sliderLocation = 0;

		// reposition the canvas so that the scroll bar is drawn on the right
		// edge of the container
		if (showVScrollbar) {
			int bound = (showHScrollbar ? scrollBarSize + 2 : 0);
			canvas.setClip(clipX,clipY , clipWidth, clipHeight);
			canvas.translate(drawX + (width - scrollBarSize), drawY);
			canvas.setColor(scrollBarBgColor);
			canvas.fillRect(0, 0, scrollBarSize, height - bound);
			canvas.setColor(scrollBarColor);

			// slider size depends on the visible part of the content and the
			// slider location depends on scrollY.
			try {
				// With flag 0x800000 set the first child is repeated after the last, so the whole
				// content height is the scroll range; otherwise the range ends when the last row
				// reaches the viewport bottom.
				int contentLength = (flags & 0x800000) != 0 ? contentHeight : contentHeight
						- height + padding + reservedHeight;
				// Slider length is the visible fraction of the content times the track length; the
				// extra 20 in the divisor keeps the slider shorter than the full track even when
				// content barely overflows. Example: height 100, no padding or reserve,
				// contentHeight 300: 100 * 100 / 320 = 31.
				sliderSize = (((height - padding - reservedHeight) * (height - bound)) / (contentHeight
						+ 20 + padding + reservedHeight));
				// Scales scrollY into the free track length. A zero range throws
				// ArithmeticException, handled below.
				sliderLocation = (((scrollY * (height - bound - sliderSize)) / (contentLength)));
			} catch (ArithmeticException ae) {
				// Reached when the content exactly fits (range 0); scrollY is then normally 0,
				// which puts the slider at the top.
				sliderLocation = (scrollY * (height - bound - sliderSize));
			}

			// When the user presses the pointer, draw the slider in a lighter
			// shade.
			if (dragY > -1) {
				// Averages the bar colour with white to lighten the slider while it is being
				// dragged; the sum can carry between channels, so it is approximate.
				canvas.setColor((scrollBarColor + 0x00FFFFFF) >> 1);
			}

			// remember the slider bounds for pointer handling
			thumbX = canvas.getTranslateX();
			thumbY = canvas.getTranslateY()
			+ sliderLocation;
			thumbWidth = scrollBarSize;
			thumbHeight = sliderSize;

			// prevent the slider bar from overflowing
			if (sliderLocation < 0)
				sliderLocation = 0;
			else if (sliderLocation > (height - sliderSize))
				sliderLocation = height - sliderSize;

			canvas.fillRect(0, sliderLocation, scrollBarSize, sliderSize);
			canvas.setColor(thumbShadowColor);
			canvas.drawLine(0, sliderLocation, 0, sliderLocation + sliderSize - 1);
			canvas.drawLine(0, sliderLocation + sliderSize - 1, scrollBarSize - 1,
					sliderLocation + sliderSize - 1);
			canvas.setColor(thumbHighlightColor);
			canvas.drawLine(scrollBarSize - 1, sliderLocation, scrollBarSize - 1,
					sliderLocation + sliderSize - 1);
			canvas.drawLine(1, sliderLocation, scrollBarSize, sliderLocation);

			// Undoes the translation exactly, so later drawing with this Graphics is not offset.
			canvas.translate(-drawX - (width - scrollBarSize), -(drawY));
		}

		// draw the horizontal scroll bar along the bottom edge of the container
		sliderSize = 0;
		sliderLocation = 0;
		if (showHScrollbar) {
			int bound = (showVScrollbar ? scrollBarSize + 2 : 0);
			canvas.setClip(clipX,clipY, clipWidth, clipHeight);
			canvas.translate(drawX, drawY + (height - scrollBarSize));
			try {
				// be aware of divide by zero
				int hBound = (showVScrollbar ? (width - scrollBarSize - 2)
						: width);
				int contentLength = (flags & 0x800000) != 0 ? contentWidth : contentWidth
						- width + padding + reservedWidth;
				// Horizontal slider length, with the same 20 px margin as the vertical one; hBound
				// excludes the corner taken by the vertical bar.
				int hSize = ((width * (hBound)) / (contentWidth + 20));
				sliderSize = hSize;
				sliderLocation = (((scrollX * (hBound - hSize)) / (contentLength)));

			} catch (ArithmeticException ae) {
				// Fallback when the horizontal scroll range is zero.
				sliderLocation = (scrollX * (width - bound - sliderSize));
			}

			// first draw the background
			canvas.setColor(scrollBarBgColor);
			canvas.fillRect(0, 0, width - bound, scrollBarSize);

			canvas.setColor(scrollBarColor);
			// remember the slider bounds for pointer handling
			thumbHX = canvas.getTranslateX() + sliderLocation;
			thumbHY = canvas.getTranslateY();
			thumbHWidth = sliderSize;
			thumbHHeight = scrollBarSize;

			// prevent the slider bar from overflowing
			if (sliderLocation < 0)
				sliderLocation = 0;
			else if (sliderLocation > (width - sliderSize))
				sliderLocation = width - sliderSize;

			if (dragX > -1)
				canvas.setColor((scrollBarColor + 0x00FFFFFF) >> 1);

			canvas.fillRect(sliderLocation, 0, sliderSize, scrollBarSize);
			canvas.setColor(thumbShadowColor);
			canvas.drawLine(sliderLocation, 0, sliderLocation,
					scrollBarSize - 1);
			canvas.drawLine(sliderLocation, scrollBarSize - 1, sliderLocation
					+ sliderSize - 1, scrollBarSize - 1);
			canvas.setColor(thumbHighlightColor);
			canvas.drawLine(sliderLocation + 1, 0, sliderLocation + sliderSize
					- 1, 0);
			canvas.drawLine(sliderLocation + sliderSize - 1, 0, sliderLocation
					+ sliderSize - 1, scrollBarSize - 1);

			// Restores the translation applied for the horizontal bar.
			canvas.translate(-drawX, -(drawY + (height - scrollBarSize)));
		}
	}

	/**
	 * Distributes the call amongst all children.
	 * 
	 * @param time
	 *            Coordinated Universal Time elapsed.
	 */
	protected final boolean tick(long time) {
		boolean paintRequired = false;

		// While the size still follows the content, a pending rearrange only recomputes the layout
		// this tick; painting waits for the next tick.
		if (((flags & REARRANGECHILDREN) != 0) && ((flags & (WIDTHSET)) == 0 || (flags & (HEIGHTSET)) == 0)) {
				synchronized (this) {
					// clear the flags so that the tick is not invoked again.
					updateLayout();
					flags &= ~ REARRANGECHILDREN;
				}
				return false;
			} 
			else if (((flags & REARRANGECHILDREN) != 0)) {
				updateContentSize();
				updateScrollbars();
				arrangeChildren();
			flags &=  ~REARRANGECHILDREN;
		}

		for (int i = 0; i < childCount; ++i) {
			if (((Component) children.elementAt(i)).tick(time))
				paintRequired = true;
		}

		// animateScroll is called first so scrolling advances even when a child already asked for
		// a repaint.
		paintRequired = animateScroll() || paintRequired;
		if (paintRequired)
			notifyEvent((byte) 121, null);
		return paintRequired;
	}

	public boolean animateScroll() {

		boolean paintRequired = false;
		int inc = 0;
		if ((targetScrollY - scrollY) != 0) {
			// Moves a fraction 1/scrollSmoothness of the remaining distance per tick, so scrolling
			// eases out: a distance of 40 with smoothness 4 steps 10, then 7, then 5 and so on.
			// scrollSmoothness is at least 1 (1 jumps at once).
			inc = (targetScrollY - scrollY) / scrollSmoothness;
			// Integer division gives 0 for short distances; forcing a 1 px step makes sure the
			// target is always reached.
			if ((inc == 0)
					&& ((targetScrollY - scrollY) != 0))
				inc = ((targetScrollY - scrollY < 0) ? -1 : 1);
			paintRequired = true;
		}
		scrollY += inc;
		inc = 0;
		if ((targetScrollX - scrollX) != 0) {
			inc = (targetScrollX - scrollX) / scrollSmoothness;
			if ((inc == 0)
					&& ((targetScrollX - scrollX) != 0))
				inc = ((targetScrollX - scrollX < 0) ? -1 : 1);
			paintRequired = true;
		}
		scrollX += inc;
		
		// On a scrollable container the child found by moveFocus gets focus only once scrolling
		// has brought it partly into view; it is then scrolled fully in and focused through its
		// "focused" property.
		if (((flags & AUTOSCROLL) != 0) && (scrollable==true) && (pendingFocus!=null) && (pendingFocus!=focusedChild) && (isPartlyVisible(pendingFocus))){
			if (isRowVisible(pendingFocus) == false)
				scrollIntoView((byte) 1, pendingFocus);
			if (isColumnVisible(pendingFocus) == false)
				scrollIntoView((byte) 0, pendingFocus);
			pendingFocus.setProperty("focused", JsValue.TRUE);
		}

		return paintRequired;
	}

	private final void scrollBy(int upDown, int leftRight) {
		if (upDown != 0) {
			// Clamps the step so scrollY stays between 0 and the last position that shows the
			// content bottom.
			if (upDown < -scrollY)
				upDown = -scrollY;
			if (upDown > (contentHeight - (scrollY + height - padding - reservedHeight)))
				upDown = (contentHeight - (scrollY + height - padding - reservedHeight));
			scrollY = upDown + scrollY;
			// Dragging moves the view directly, so the target follows to stop animateScroll
			// pulling it back.
			targetScrollY = scrollY;
		}
		if (leftRight != 0) {
			if (leftRight < -scrollX)
				leftRight = -scrollX;
			if (leftRight > (contentWidth - (scrollX + width - padding - reservedWidth)))
				leftRight = (contentWidth - (scrollX + width - padding - reservedWidth));
			scrollX = leftRight + scrollX;
			targetScrollX = scrollX;
		}
		
	}

	/**
	 * Focuses the nearest focusable child before the given index, wrapping
	 * around when allowed.
	 */
	protected final boolean focusPrevious(int index) {
		try {
			Component child;
			// Scans back from the child before index; only children that are visible, or that
			// auto-scroll may bring into view, can take focus.
			for (int i = index - 1; i != -1; i--) {
				child = (Component) children.elementAt(i);

				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					if ((isColumnVisible(child) && isRowVisible(child))
							|| (((flags & AUTOSCROLL) != 0) && (scrollable == false))) {
						child.setFocused(true, UP);
						return true;
					}
				}
			}
			// Wrapping only applies when index is the first focusable child, meaning nothing lies
			// before it.
			if ((flags & WRAPFOCUS) == WRAPFOCUS) {
				if (indexOfFirstFocusable() == index) {
					if ((flags & AUTOSCROLL) != 0 && scrollable == true) {
						child = findNextFocusable(UP);
						if (child != null) {
							if (isRowVisible(child) == false)
								scrollIntoView((byte) 1, child);
							if (isColumnVisible(child) == false)
								scrollIntoView((byte) 0, child);
							child.setFocused(true, UP);
							return true;
						}
						return false;
					} else
						return focusLastFocusableChild(this);
				}
			}
			// otherwise this object currently neither is visible nor has scope to
			// smoothly scroll it into view (when AUTOSCROLL)...
			return false;
		} catch (NullPointerException npe) {
			Component child;
			for (int i = 0; i < childCount; ++i) {
				child = (Component) children.elementAt(i);
				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					if ((isColumnVisible(child) && isRowVisible(child))
							|| (((flags & AUTOSCROLL) != 0) && (scrollable == false))) {
						child.setFocused(true, UP);
						return true;
					}
				}
				if (child == children.firstElement())
					return true;
			}
			return false;
		}
	}

	/**
	 * Focuses the nearest focusable child after the given index, wrapping
	 * around when allowed.
	 */
	protected final boolean focusNext(int index) {
		try {
			Component child;
			// Scans forward from the child after index under the same visibility rules as
			// focusPrevious.
			for (int i = index + 1; i <= childCount - 1; i++) {
				child = (Component) children.elementAt(i);
				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					if ((isColumnVisible(child) && isRowVisible(child))
							|| (((flags & AUTOSCROLL) != 0) && (scrollable == false))) {
						child.setFocused(true, DOWN);
						return true;
					}
				}
			}
			if ((flags & WRAPFOCUS) == WRAPFOCUS) {
				// Wrapping only applies when index is the last focusable child.
				if (indexOfLastFocusable() == index) {
					if ((flags & AUTOSCROLL) != 0 && scrollable == true) {
						child = findNextFocusable(DOWN);
						if (child != null) {
							if (isRowVisible(child) == false)
								scrollIntoView((byte) 1, child);
							if (isColumnVisible(child) == false)
								scrollIntoView((byte) 0, child);
							child.setFocused(true, DOWN);
							return true;
						}
						return false;
					} else {
						return focusFirstFocusableChild(this);
					}
				}
			}
			// otherwise this object currently neither is visible nor has scope to
			// smoothly scroll it into view (when AUTOSCROLL)...
			return false;
		} catch (NullPointerException npe) {
			Component child;
			for (int i = 0; i < this.childCount; ++i) {
				child = (Component) children.elementAt(i);
				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					if ((isColumnVisible(child) && isRowVisible(child))
							|| (((flags & AUTOSCROLL) != 0) && (scrollable == false))) {
						child.setFocused(true, DOWN);
						return true;
					}
				}
				if (child == children.lastElement())
					return true;
			}
			return false;
		}
	}

	/**
	 * Scanning from the last child back, focuses the lowest-index child that
	 * can take the focus.
	 */
	private static final boolean focusFirstFocusableChild(ScrollContainer container) {
		// All children are scanned and the last match is kept, so the one with the lowest index
		// gets focus.
		int i = container.childCount - 1;
		Component match = null, child;

		for (; i >= 0; --i) {
			child = (Component) container.children
					.elementAt(i);
			if (((child.flags & FOCUSABLE) != 0)
					&& ((child.flags & AUTOTRAVERSAL) != 0)) {
				if ((container.isColumnVisible(child) && container
						.isRowVisible(child))
						|| (((container.flags & AUTOSCROLL) != 0) && (container
								.isScrollable() == false))
						|| (((container.flags & AUTOSCROLL) != 0)
								&& (container.isScrollable() == true) && (container
								.isPartlyVisible(child)))) {
					match = child;
				}
			}
		}
		if (match != null) {
			match.setFocused(true, DOWN);
			return true;
		}
		return false;
	}

	/**
	 * Scanning from the first child on, focuses the highest-index child that
	 * can take the focus.
	 */
	private static final boolean focusLastFocusableChild(ScrollContainer container) {
		int i = 0;
		Component child = null;
		Component match = null;
		// All children are scanned and the last match is kept, so the one with the highest index
		// gets focus.
		for (; i <= container.childCount - 1; ++i) {
			child = (Component) container.children
					.elementAt(i);
			if (((child.flags & FOCUSABLE) != 0)
					&& ((child.flags & AUTOTRAVERSAL) != 0)) {
				if ((
						container.isColumnVisible(child) && container
								.isRowVisible(child))
						||
						(((container.flags & AUTOSCROLL) != 0) && (container
								.isScrollable() == false))
						||
						(((container.flags & AUTOSCROLL) != 0)
								&& (container.isScrollable() == true) && (container
								.isPartlyVisible(child)))) {
					match = child;
				}
			}
		}
		if (match != null) {
			match.setFocused(true, UP);
			return true;
		}
		return false;
	}

	/**
	 * Sizes the container to fit its children, or its background image when it
	 * has none, unless both width and height have been set.
	 */
	protected final void updateLayout() {
		if ((flags & WIDTHSET) != 0 && (flags & HEIGHTSET) != 0)
			return;
		// Height starts from the gap and adds it again below the lowest child. Note setSize takes
		// height first, then width here; the width gets a gap on each side.
		int newHeight = Math.max(0, gap);
		int newWidth = 0;
		if (childCount > 0) {
			for (int i = 0; i < childCount; ++i) {
				Component aChild = (Component) children.elementAt(i);
				int bottom = aChild.y + aChild.height;
				if (bottom + gap > newHeight)
					newHeight = bottom + gap;
				int right = aChild.x + aChild.width;
				if (right > newWidth)
					newWidth = right;
			}
		} else if (selectedBgImage != null && (flags & FOCUSED) != 0) {
			newHeight = selectedBgImage.getHeight();
			newWidth = selectedBgImage.getWidth();
		} else if (bgImage != null) {
			newHeight = bgImage.getHeight();
			newWidth = bgImage.getWidth();
		}
		setSize(newHeight, newWidth + gap * 2);
	}

	/** Initializes this container and all its children, then rearranges them. */
	public void initialize() {
		super.initialize();
		for (int i = 0; i < this.children.size(); ++i) {
			((Component) children.elementAt(i)).initialize();
		}
		handleEvent(this, (byte) 119, null);
	}

	public final Component getFocused() {
		return focusedChild;
	}

	public final Component getSibling(Component aChild, int relative) {
		int relIndex = children.indexOf(aChild);
		relative += relIndex;
		Component sibling = null;
		if ((relative > -1) && (relative < children.size())) {
			sibling = (Component) children.elementAt(relative);
		}
		return sibling;
	}

	/** Arranges this container and then all of its children. */
	protected final void arrangeChildren() {
		super.arrangeChildren();
		for (int i = 0; i < children.size(); ++i) {
			((Component) children.elementAt(i)).arrangeChildren();
		}
	}
	
	/**
	 * Checks whether a focusable child exists in the given direction from the
	 * focused child, asking the parent when none is found here.
	 */
	public final boolean hasNextFocusable(Byte direction){

		Component child = null;
		int index = children
				.indexOf(focusedChild);
		// Iterate towards the end of the list when moving down or right, starting
		// from the next of the current child.
		if ((direction == DOWN || direction == RIGHT) && index < childCount) {
			for (int i = index + 1; i < children.size(); ++i) {
				child = (Component) children
						.elementAt(i);
				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					return true;
				}
			}
			// if not found so far, repeat the same logic from the beginning of
			// the list.
			if ((flags & WRAPFOCUS) == WRAPFOCUS) {
				for (int i = 0; i < childCount; ++i) {
					child = (Component) children
							.elementAt(i);
					if (((child.flags & FOCUSABLE) != 0)
							&& ((child.flags & AUTOTRAVERSAL) != 0)) {
						return true;
					}
				}
			}
		} else if ((direction == UP || direction == LEFT) && index >= 0) {
			// Iterate to the beginning of the list.
			for (int i = index - 1; i > -1; --i) {
				child = (Component) children
						.elementAt(i);
				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					return true;
				}
			}
			// Iterate from the end of the list.
			if ((flags & WRAPFOCUS) == WRAPFOCUS) {
				for (int i = childCount - 1; i >= 0; --i) {
					child = (Component) children
							.elementAt(i);
					if (((child.flags & FOCUSABLE) != 0)
							&& ((child.flags & AUTOTRAVERSAL) != 0)) {
						return true;
					}
				}
			}
		}
		if (parent != null)
			return parent.hasNextFocusable(direction);
		return false;
	}

	
	public final Component findNextFocusable(Byte direction) {
		int index = 0;
		// When the focused child can still move focus inside itself, the search starts from an end
		// of the list instead of from that child.
		if ((focusedChild != null) && (focusedChild.acceptsFocusMove(direction) == false)) {
			index = children.indexOf(focusedChild);
			if ((direction == DOWN || direction == RIGHT) && index < childCount) {
				for (int i = index + 1; i < children.size(); ++i) {
					Component child = (Component) children.elementAt(i);
					if (((child.flags & FOCUSABLE) != 0)
							&& ((child.flags & AUTOTRAVERSAL) != 0)) {
						return child;
					}
				}
				// if none was found so far, then maybe the container can be
				// wrapped: collect the first available child that can be focused.
				if ((flags & WRAPFOCUS) == WRAPFOCUS) {
					for (int i = 0; i < childCount; ++i) {
						Component child = (Component) children.elementAt(i);
						if (((child.flags & FOCUSABLE) != 0)
								&& ((child.flags & AUTOTRAVERSAL) != 0)) {
							return child;
						}
					}
				}
			} else if ((direction == UP || direction == LEFT) && index >= 0) {
				for (int i = index - 1; i > -1; --i) {
					Component child = (Component) children.elementAt(i);
					if (((child.flags & FOCUSABLE) != 0)
							&& ((child.flags & AUTOTRAVERSAL) != 0)) {
						return child;
					}
				}
				// Try to wrap focus.
				if ((flags & WRAPFOCUS) == WRAPFOCUS) {
					for (int i = childCount - 1; i >= 0; --i) {
						Component child = (Component) children.elementAt(i);
						if (((child.flags & FOCUSABLE) != 0)
								&& ((child.flags & AUTOTRAVERSAL) != 0)) {
							return child;
						}
					}
				}
			}
		} else if (children.size() > 0 && (direction == UP || direction == LEFT)) {
			for (int i = children.size() - 1; i >= 0; --i) {
				Component child = (Component) children.elementAt(i);
				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					return child;
				}
			}
		} else if (children.size() > 0 && (direction == DOWN || direction == RIGHT)) {
			for (int i = 0; i < children.size(); ++i) {
				Component child = (Component) children.elementAt(i);
				if (((child.flags & FOCUSABLE) != 0)
						&& ((child.flags & AUTOTRAVERSAL) != 0)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Moves the focus in the given direction: either the next focusable child
	 * is brought into view, or the content is scrolled.
	 */
	public final boolean moveFocus(Byte direction) {
		// Any child found here is remembered as pendingFocus, which animateScroll focuses once it
		// becomes visible.
		pendingFocus = findNextFocusable(direction);
		if (pendingFocus != null) {
			boolean pendingFocusVisible = false;
			// A child already fully in view needs no scrolling, so nothing is left pending.
			if (isColumnVisible(pendingFocus) && isRowVisible(pendingFocus)) {
				pendingFocusVisible = true;
				pendingFocus = null;
			} else if (((flags & AUTOSCROLL) != 0)
					&& (scrollable == false || isPartlyVisible(pendingFocus))) {
				if (isColumnVisible(pendingFocus) == false)
					scrollIntoView((byte) 0, pendingFocus);
				if (isRowVisible(pendingFocus) == false)
					scrollIntoView((byte) 1, pendingFocus);
				pendingFocusVisible = true;
			}

			// Nothing is focused yet, so the focus goes to a child here and false tells the caller
			// no child handled the move.
			if ((pendingFocusVisible) && ((focusedChild == null))){
					focusFirstFocusableChild(this);
					return false;
			}
			if (pendingFocusVisible)
				return true;

		}

		// With no visible target a scrollable container scrolls one scrollStep instead.
		if (scrollable)
		{
			if (direction == UP){
				targetScrollY -= scrollStep;
			}
			else if (direction == DOWN){
				targetScrollY += scrollStep;
			}
			else if (direction == LEFT){
				targetScrollX-= scrollStep;
			}
			else if (direction == RIGHT){
				targetScrollX+= scrollStep;
			}
			return clampScroll();
		}
		// Returns true for a non-scrollable container so the key counts as handled.
		return true;
	}
	
	private boolean clampScroll(){
		boolean scrolled = false;
		// Resets to 0 when the content is narrower than the viewport, otherwise caps at the
		// largest offset that still fills the view. Returns true when a limit was hit, which
		// moveFocus passes on to its caller.
		if (targetScrollX < 0 || (contentWidth - (width - reservedWidth - padding) < 0 && targetScrollX != 0)){
			targetScrollX = 0;
			scrolled = true;
		}
		else if ((contentWidth - (width - reservedWidth - padding)) > 0 && targetScrollX > contentWidth - (width - reservedWidth - padding)){
			targetScrollX = contentWidth - (width - reservedWidth - padding);
			scrolled = true;
		}
		
		// Same vertical rule: with viewport 100 (after reserve and padding) and contentHeight 250
		// the target is kept within 0..150.
		if (targetScrollY < 0 || (contentHeight - (height - reservedHeight - padding) < 0 && targetScrollY != 0)){
			targetScrollY = 0;
			scrolled = true;
		}
		else if ((contentHeight - (height - reservedHeight - padding)) > 0 && targetScrollY > contentHeight - (height - reservedHeight - padding)){
			targetScrollY = contentHeight - (height - reservedHeight - padding);
			scrolled = true;
		}
		return scrolled;
	}

	/**
	 * Changes the target scroll position so that the given child comes into
	 * view, horizontally for boundary 0 and vertically for boundary 1.
	 */
	public final void scrollIntoView(byte boundary, Component aChild) {
		if (boundary == 0){ // horizontal
			if ((flags & AUTOSCROLL) != 0){ //if autoscroll
				// Auto-scroll moves the target so the child's right edge meets the viewport's
				// right edge, or its left edge meets the left edge.
				if (aChild.x + aChild.width > (width + scrollX - reservedWidth - padding)){
					targetScrollX = aChild.x + aChild.width - width + reservedWidth + padding;
				}
				else if (aChild.x < scrollX){
					targetScrollX = aChild.x;
				}
			}
			else if (scrollable){ // if scrollable
				if (aChild.x < scrollX){
					targetScrollX -= scrollStep;
					clampScroll();
				}
				else if ((width + scrollX - reservedWidth - padding) < (aChild.x + aChild.width)){
					targetScrollX += scrollStep;
					clampScroll();
				}
			}
		}
		else if (boundary == 1){ //Vertical
			if ((flags & AUTOSCROLL) != 0){ //if autoscroll
				if (aChild.y < scrollY){
					targetScrollY = aChild.y;
				}
				else if ((height + scrollY - reservedHeight - padding) < (aChild.y + aChild.height)){
					targetScrollY = aChild.y + aChild.height - height + reservedHeight + padding;
				}
			}
			else if (scrollable){ // if scrollable
				if (aChild.y < scrollY){
					targetScrollY -= scrollStep;
					clampScroll();
				}
				else if ((height + scrollY - reservedHeight - padding) < (aChild.y + aChild.height)){
					targetScrollY += scrollStep;
					clampScroll();
				}
			}
		}
	}

	private int indexOfFirstFocusable() {
		Component focusable;
		for (int i = 0; i < children.size(); ++i) {
			focusable = (Component) children.elementAt(i);
			if (((focusable.flags & FOCUSABLE) != 0)
					&& ((focusable.flags & AUTOTRAVERSAL) != 0)) {
				return i;
			}
		}
		return -1;
	}

	private int indexOfLastFocusable() {
		Component focusable;
		for (int i = children.size() - 1; i >= 0; --i) {
			focusable = (Component) children.elementAt(i);
			if (((focusable.flags & FOCUSABLE) != 0)
					&& ((focusable.flags & AUTOTRAVERSAL) != 0))
				return i;
		}
		return -1;
	}

	/**
	 * True while the content shown has not reached its edge in the given direction (it can still
	 * scroll there): handleKey keeps the key then, so the focus leaves only at the edge.
	 */
	private boolean canScrollFurther(Byte direction) {
		if (direction == UP)
			return scrollY > 0;
		if (direction == DOWN)
			return scrollY < contentHeight - (height - reservedHeight - padding);
		if (direction == LEFT)
			return scrollX > 0;
		return scrollX < contentWidth - (width - reservedWidth - padding);
	}

	/** Returns the if the component should scroll */
	public final boolean isScrollable() {
		return scrollable;
	}

	/**
	 * A row is visible when the component's top and bottom lie within the
	 * scrolled viewport, or when the component is taller than the container.
	 */
	public final boolean isRowVisible(Component comp) {
		// A child taller than the container can never fit, so it is treated as visible to keep
		// focus from getting stuck on it.
		if (height < comp.height)
			return true;
		else if (((height + scrollY - reservedHeight - padding) >= (comp.y + comp.height))
				&& (comp.y >= scrollY))
			return true;
		return false;
	}
	
	public final boolean isColumnVisible(Component comp) {
		if (width < comp.width)
			return true;
		else if (((width + scrollX - reservedWidth - padding) >= (comp.x + comp.width))
				&& (comp.x >= scrollX))
			return true;
		return false;
	}

	/**
	 * Checks whether the component overlaps the scrolled viewport, or is larger
	 * than the container.
	 */
	public final boolean isPartlyVisible(Component comp) {
		if (height < comp.height || width < comp.width)
			return true;
		else if (((height + scrollY - reservedHeight - padding) > comp.y)
				&& ((comp.y + comp.height) >= scrollY)
				&& ((width + scrollX - reservedWidth - padding) >= comp.x)
				&& ((comp.x + comp.width) >= scrollX))
			return true;
		return false;
	}
	
	public final void handleMessage(byte msgType, String url, Object data) {
		switch (msgType) {
		case 3:
			Image image = (Image) data;
			synchronized (this.bgImageLock) {
				if (url.equals(bgImageName)) {
					this.bgImage = image;
				}
			}
			synchronized (this.selectedBgImageLock) {
				if (url.equals(selectedBgImageName)) {
					this.selectedBgImage = image;
				}
			}
			
			// A loaded background can only grow the container, never shrink it; setSize takes
			// height first.
			int newHeight = image.getHeight() > this.height ? image.getHeight():this.height;
			int newWidth = image.getWidth() > this.width ? image.getWidth() : this.width; 
			
			this.flags |= (REPAINTCHILDREN | REARRANGECHILDREN);
			setSize(newHeight,newWidth);
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the first direct child with the specified name.
	 */
	public final Component getDirectChild(String id) {
		Component component;
		for (int i = 0; i < this.childCount; ++i) {
			component = (Component) children.elementAt(i);
			if (component.name.equals(id))
			{
				return component;
			}
		}
		return null;
	}

	/** Returns the dotted name path down to the focused child. */
	public String getName() {
		if (focusedChild != null) {
			if (focusedChild instanceof ComponentSource)
				return name + "." + ((ComponentSource) focusedChild).getName();
			else
				return name + "." + focusedChild.name;
		}
		return this.name;
	}

	public final Component findAt(int absX, int absY) {
		dragY = -1;
		// Hit test against the thumb bounds recorded during the last paint, so it only works after
		// the scrollbar has been drawn at least once, and only while it shows.
		if (showVScrollbar && absX > thumbX && absX < thumbX + thumbWidth && absY > posY
				&& absY < posY + height) {
			// A press outside the slider jumps the content there; a press on the slider only
			// starts a drag.
			if (absY <= thumbY || absY >= thumbY + thumbHeight) {
				// Maps the press position to a scroll offset by the ratio content/height, centring
				// the slider on the pointer: with height 100, contentHeight 400 and a 20 px thumb,
				// a press 60 px below the top gives (60 - 10) * 400 / 100 = 200.
				int desiredScrollY = (absY - posY - (thumbHeight >> 1))
						* contentHeight / height;
				if (desiredScrollY < 0)
					desiredScrollY = 0;
				// Caps the jump at the last scroll position at which the content bottom still
				// reaches the viewport bottom, then clamps below at 0; both current and target are
				// set so no animation runs.
				if (desiredScrollY > contentHeight - height + padding + reservedHeight)
					desiredScrollY = contentHeight - height + padding + reservedHeight;
				scrollY = desiredScrollY;
				targetScrollY = desiredScrollY;
			}
			// even else, when the scrollbar is pressed where the slider button is,
			// then just
			// set the dragY attribute so that it can be used in dragScrollbar()
			dragY = absY;
			notifyEvent((byte) 121, null);
			return this;
		}
		if (showHScrollbar && absY > thumbHY && absY < thumbHY + thumbHHeight && absX > posX
				&& absX < posX + width) {
			if (absX <= thumbHX
					|| absX >= thumbHX + thumbHWidth) {
				// Same mapping as the vertical bar: pointer offset minus half the thumb, scaled by
				// contentWidth / width.
				int desiredScrollX = (absX - posX - (thumbHWidth >> 1)) * contentWidth / width;
				if (desiredScrollX < 0)
					desiredScrollX = 0;
				if (desiredScrollX > contentWidth - width + padding + reservedWidth)
					desiredScrollX = contentWidth - width + padding + reservedWidth;
				scrollX = desiredScrollX;
				targetScrollX = desiredScrollX;
			}
			dragX = absX;
			notifyEvent((byte) 121, null);
			return this;
		}
		// Children are tested from last to first so the one painted on top wins.
		for (int i = childCount - 1; i >= 0; --i) {
			Component child = (Component) children.elementAt(i);
			Component target = child.findAt(absX, absY);
			if (target != null) {
				return target;
			}
		}
		return super.findAt(absX, absY);
	}

	public final boolean dragScrollbar(final int absX, final int absY) {
		if (dragY > -1) {
			// Scales the pointer movement to content units before scrolling, so dragging the thumb
			// 10 px with contentHeight 400 and a 100 px viewport scrolls 40 px; scrollBy clamps
			// the result.
			scrollBy((absY - dragY) * contentHeight
					/ (height - padding - reservedHeight), 0);
			// The drag origin moves with each step, so every call only applies the delta since the
			// previous one.
			dragY = absY;
			//bubble this up..
			notifyEvent((byte) 121, null);
			return true;
		}
		else if (dragX > -1) {
			scrollBy(0,(absX - dragX) * contentWidth
					/ (width - padding - reservedWidth));
			dragX = absX;
			//bubble this up..
			notifyEvent((byte) 121, null);
			return true;
		}
		else {
			return super.dragScrollbar(absX, absY);
		}
	}

	public final boolean endDrag() {
		if (dragY > -1) {
			dragY = -1;
			notifyEvent((byte) 121, null);
			return true;
		}
		if (dragX > -1) {
			dragX = -1;
			notifyEvent((byte) 121, null);
			return true;
		}
		return super.endDrag();
	}

	public boolean applyAttribute(String id, JsValue value) {
		try {
			if (id.equals("bgimage"))
				setBackgroundImages(value.toString(), selectedBgImageName);
			else if ("h".equals(id)) {
				// Setting h or w stops the pending rearrange and fixes that dimension.
				flags = flags & ~REARRANGECHILDREN;
				setHeight(value);
				setSize(height,width);
				flags |= HEIGHTSET;
				return true;
			} else if ("w".equals(id)) {
				flags = flags & ~REARRANGECHILDREN;
				setWidth(value);
				setSize(height,width);
				flags |= WIDTHSET;
				return true;
			}else if (id.equals("refresh")) {
				handleEvent(null, (byte) 119, null);
				return true;
			} else if (id.equals("selectedbgimage"))
				setBackgroundImages(bgImageName, value.toString());
			else if (id.equals("scrollstep"))
				scrollStep = value.toInt();
			else if (id.equals("gap"))
				gap = value.toInt();
			else if (id.equals("padding")){
				// Padding is part of both reserves, so the old value is taken out before the new
				// one is added.
				this.reservedWidth = this.reservedWidth - padding;
				this.reservedHeight = this.reservedHeight - padding;
				padding = value.toInt();
				this.reservedWidth = this.reservedWidth + padding;
				this.reservedHeight = this.reservedHeight + padding;
			} else if (id.equals("scrollbarsize")){
				scrollBarSize = value.toInt();
				// Reserves are recomputed only for bars currently shown; 2 px more is kept as a
				// gap.
				if (showVScrollbar)
					reservedWidth = padding + scrollBarSize + 2;
				if (showHScrollbar)
					reservedHeight = padding + scrollBarSize + 2;
			}
			else if (id.equals("scrollsmooth"))
				scrollSmoothness = Math.max(1, value.toInt());
			else if ("xscrollpos".equals(id)){
				targetScrollX = value.toInt();
			}
			else if ("yscrollpos".equals(id)){
				targetScrollY = value.toInt();
			}
			else if (id.equals("scrollbarcolor")) {
				scrollBarColor = parseColor(value);
				// brighter shade for the slider highlight
				int red = (scrollBarColor & 0xFF0000) * 3;
				red = red >> 17;
				if (red > 0xFF)
					red = 0xFF;

				int green = (scrollBarColor & 0x00FF00 ) * 3;
				green = green >> 9;
				if (green > 0xFF)
					green = 0xFF;

				int blue = (scrollBarColor & 0x0000FF) * 3;
				blue = blue >> 1;
				if (blue > 0xFF)
					blue = 0xFF;

				// darker shade for the slider shadow
				int darkRed = ((scrollBarColor & 0xFF0000) >> 15 ) / 3;
				int darkGreen = ((scrollBarColor & 0x00FF00 ) >> 7) / 3;
				int darkBlue = ((scrollBarColor & 0x0000FF)<<1) / 3;

				thumbHighlightColor = (red << 16 ) + (green << 8) + blue;
				thumbShadowColor = (darkRed << 16 ) + (darkGreen << 8) + darkBlue;
			} 
			else if (id.equals("scrollbarbgcolor")){
				scrollBarBgColor = parseColor(value);
			}
			else if (id.equals("autoscroll")) {
				if (value.toBoolean()) {
					flags |= AUTOSCROLL;
				} else {
					flags &= ~AUTOSCROLL;
				}
			}
			else if (id.equals("drawscrollbar")) {
				if (value.toBoolean()) {
					flags |= DRAWSCROLLBAR;
				} else {
					flags &= ~DRAWSCROLLBAR;
				}
			}
			else if (id.equals("scrollable")) {
				scrollable = value.toBoolean();
			}
			else if (id.equals("wrap")) {
				if (value.toBoolean()) {
					flags |= WRAPFOCUS;
				} else {
					flags &= ~WRAPFOCUS;
				}
			}
			else if ("onclick".equals(id)) {
				if (clickCommand != null){
					clickCommand.script = JsArgs.compile(value.toString());
		            clickCommand.scriptSource = value.toString();
				}else
					clickCommand = new ActionCommand(name, 4, 0, JsArgs
						.compile(value.toString()), value.toString(), this);
				clickSource = value.toString();
			}
			else
				return false;
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public JsValue getAttribute(String id) {
		if (id.equals("bgimage"))
			return new JsValue(this.bgImageName);
		else if (id.equals("selectedbgimage"))
			return new JsValue(this.selectedBgImageName);
		else if (id.equals("scrollstep"))
			return new JsValue(scrollStep);
		else if ("xscrollpos".equals(id))
			return new JsValue(scrollX);
		else if ("yscrollpos".equals(id))
			return new JsValue(scrollY);
		else if (id.equals("scrollsmooth"))
			return new JsValue(scrollSmoothness);
		else if (id.equals("padding"))
			return new JsValue(padding);
		else if (id.equals("scrollbarsize"))
			return new JsValue(scrollBarSize);
		else if (id.equals("contentheight"))
			return new JsValue(contentHeight);
		else if (id.equals("contentwidth"))
			return new JsValue(contentWidth);
		else if (id.equals("scrollbarcolor"))
			return new JsValue(scrollBarColor);
		else if (id.equals("scrollbarbgcolor"))
			return new JsValue(scrollBarBgColor);
		else if (id.equals("wrap")) {
			return ((flags & WRAPFOCUS) != 0) ? JsValue.TRUE : JsValue.FALSE;
		} else if (id.equals("autoscroll")) {
			return ((flags & AUTOSCROLL) != 0) ? JsValue.TRUE : JsValue.FALSE;
		}
		else if (id.equals("scrollable")) {
			return (scrollable == true) ? JsValue.TRUE : JsValue.FALSE;
		}
		else if (id.equals("drawscrollbar")) {
			return ((flags & DRAWSCROLLBAR) != 0) ? JsValue.TRUE : JsValue.FALSE;
		}
		return null;
	}

	protected final ScriptObject getComponent(String id) {
		System.out.println("Looking for component: "+id);
		return lookupComponent(id);
	}

	public final void addComponent(ScriptObject component) {
		try {
			// Objects that are not Components are left out without error.
			addChild((Component) component);
		} catch (ClassCastException cce) {
		}
		handleEvent(this, (byte) 121, null);
	}

	public final void insertComponent(int index, ScriptObject component) {
		try {
			insertChild((Component) component, index);
		} catch (ClassCastException cce) {
		}
		handleEvent(this, (byte) 121, null);
	}

	public final ScriptObject getComponentAt(int index) {
		return (ScriptObject) children.elementAt(index);
	}

	public final ScriptObject lookupComponent(String id) {
		return getChild(id);
	}

	public final ScriptObject removeComponentAt(int index) {
		Component child = (Component) children.elementAt(index);
		if (child != null)
			removeChild(child);
		return child;
	}

	public final ScriptObject removeComponentNamed(String id) {
		Component child = getChild(id);
		if (child != null)
			removeChild(child);
		return child;
	}

	public final int getComponentCount() {
		return children.size();
	}

	/** The parser hands each child element to its container here. */
	public final void appendChild(ScriptObject child) {
		addComponent(child);
	}

	public final int getLength() {
		return getComponentCount();
	}

	public final ScriptObject getItem(int index) {
		return getComponentAt(index);
	}

	public final void addComponents(JsObject components) {
		int count = components.getLength();
		for (int i = 0; i < count; ++i) {
			try {
				addChild((Component) components.getItem(i));
			} catch (ClassCastException cce) {
			}
		}
		handleEvent(this, (byte) 121, null);
	}

	/** Returns the Type this component can be treated as. */
	public String getTypeName() {
		return "Container";
	}

	public final int getAbsoluteX() {
		if (parent != null)
			return x + parent.getAbsoluteX();
		return x;
	}

	public final int getAbsoluteY() {
		if (parent != null)
			return y + parent.getAbsoluteY();
		return y;
	}

}
