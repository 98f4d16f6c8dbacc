package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.Widget;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ImageUtil;

/**
 * A labelled checkbox drawn as an icon followed by its name. Every key and pointer handler returns
 * false, so the checked state changes only through setChecked or toggle.
 */
public class CheckBoxWidget implements Widget {
    private boolean enabled = true;
    CustomFont labelFont = StyleSheet.FontSmallBlack;
    
    private String checkboxName;
    private boolean checked;
    private CheckBoxWidget parentCheckBox;
    
    /**
     * getWidth and getHeight measure only the unchecked icon, so the checked and disabled icons
     * are expected to be the same size.
     */
    private ImageWrapper imgChecked = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_checked"));
    private ImageWrapper imgNormal = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_unchecked"));
    private ImageWrapper imgDisabled = ImageUtil.getCacheImage(ResourceManager.getString("img_icon_checkboxdisabled"));

    /**
     * Creates a new instance of CheckBoxWidget with the name of the checkbox.
     * Requires an checkboxName.
     * @param checkboxName
     */
    public CheckBoxWidget(String checkboxName) {
        setCheckboxName(checkboxName);
    }
    
    /**
     * Returns false
     */
    public boolean isActive() {
        // The widget never reports itself active, and setActive below ignores its argument.
        return false;
    }

    /**
     * This is a nop method.
     */
    public void setActive(boolean active) {
    }

    public int getYOffset() {
        return 0;
    }
    
    /**
     * This method renders the checkbox in state of checked
     * or uncheked.
     *
     * @param g GraphicsWrapper
     * @param left x coordinate
     * @param y y coordinate
     * @param width width of the checkbox widget
     * @param height height of the checkbox widget
     * @return layout bounds
     */
    public LayoutInfo paint(GraphicsWrapper g, int left, int y, int width, int height) {
        ImageWrapper image;
        // change the checkbox indent
        final int indent = 3;
        int x = left;
        
        // The same 3-pixel indent shifts a child checkbox right and separates the icon from the
        // label. For example, with left 10, a parent set and a 16-pixel icon, the icon is at 13
        // and the label at 32.
        if (parentCheckBox != null) {
            x = x + indent;
        }

        // A child is drawn with the disabled icon when its parent is disabled or unchecked, even
        // if its own flag is enabled. Its own checked flag is left as it is.
        if (enabled && isParentEnabled()) {

            if (checked) {
                image = imgChecked;
            } else {
                image = imgNormal;
            }
            
        } else {
            image = imgDisabled;
        }
        
        g.drawImage(image, x, y, 20);
        labelFont.drawString(g, checkboxName, x + image.getWidth() + indent, y, 20);

        // The bounds start at the unindented left, and their height is the font height alone.
        return new LayoutInfo(left, y, width, labelFont.getHeight());
    }
    
	private boolean isParentEnabled() {
		// Looks only one level up: the parent's enabled flag and checked state are read, but not
		// the parent's own parent.
		return (parentCheckBox == null) ? true : (parentCheckBox.isEnabled() && parentCheckBox.isChecked());
	}
    
    public boolean widgetKeyReleased(int keyCode) {
        return false;
    }

    public boolean widgetPointerDragged(int x, int y) {
        return false;
    }

    public boolean widgetKeyRepeated(int keyCode) {
        return false;
    }

    public boolean widgetPointerActivated(int x, int y) {
        return false;
    }

    public boolean widgetPointerPressed(int x, int y) {
        return false;
    }

    public boolean widgetPointerReleased(int x, int y) {
        return false;
    }

    public boolean widgetKeyPressed(int keyCode) {
        return false;
    }

    /**
     * Set the enable state
     * @param enabled - enabled state true/false
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Retrieve the enable state
     * @return enabled - enabled state true/false
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
    
    public void setCheckboxName(String checkboxName) {
        this.checkboxName = checkboxName;
    }

    public String getCheckboxName() {
        return checkboxName;
    }

    public void setParentCheckBox(CheckBoxWidget parentCheckBox) {
        this.parentCheckBox = parentCheckBox;
    }

    public CheckBoxWidget getParentCheckBox() {
        return parentCheckBox;
    }

    /**
     * Toggle the checkbox from checked to unchecked or vise-versa.
     */
    public void toggle() {
        // Toggling ignores the enabled state and the parent's state.
        checked = !checked;
    }
    
    public int getWidth() {
        // Label width plus unchecked icon width. The icon-to-label gap and the child indent drawn
        // by paint are not included.
        return labelFont.stringWidth(checkboxName) + imgNormal.getWidth();
    }
    
    public int getHeight() {
        return Math.max(labelFont.getHeight(), imgNormal.getHeight());
    }

	public boolean isParentChecked() {
		// With no parent this counts as checked. Unlike isParentEnabled, it does not look at the
		// parent's enabled flag.
		return (parentCheckBox == null) ? true : parentCheckBox.isChecked();
	}
}
