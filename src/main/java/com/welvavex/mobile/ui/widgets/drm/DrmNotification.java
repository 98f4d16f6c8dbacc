/*
 * Shows a DRM message in a scrollable rich-text area and offers one action: continue when the
 * license is valid, or otherwise a purchase through the DrmType object. As an Action it puts
 * itself on screen when executed and reports the outcome to the SuccessFailListener given to
 * setListener. Menu entries, the touch button drawn in paintTop, and the select key all lead
 * either to menuItemSelected or straight to that listener. The purchase runs on its own thread,
 * which dismisses the progress dialog and then reports success or failure. Pointer presses and
 * releases toggle buttonTouched so paintTop can draw the button highlighted.
 */
package com.welvavex.mobile.ui.widgets.drm;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.actions.Action;
import com.welvavex.mobile.actions.ActionSequence;
import com.welvavex.mobile.drm.DrmType;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.DecorativeScrollableContainer;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.LayoutInfo;
import com.welvavex.mobile.ui.ListWidget;
import com.welvavex.mobile.ui.MenuListener;
import com.welvavex.mobile.ui.PopupMenu;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.StyleSheet;
import com.welvavex.mobile.ui.TouchRegion;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.ButtonWidget;
import com.welvavex.mobile.ui.widgets.RichTextWidget;

/**
 * Displays a DRM message to the user, with a continue or purchase action.
 */
public class DrmNotification extends DecorativeScrollableContainer implements Action, PopupMenu {
  public static final String ID_NEXT  = "Next";
  public static final String ID_ACTION  = "Action";
  public static final String DRM_INFO_LABEL  = ResourceManager.getString("drmInfoLabel");
  public static final String PURCHASE_FAILED  = ResourceManager.getString("purchaseFailed");
  public static final String PURCHASE_SUCCESS  = ResourceManager.getString("purchaseSuccess");

  /**
   * When there is no back widget, labelBack takes this same value, so back() closes the app
   * instead of navigating.
   */
  private String labelExit;

  private String labelBack;

  private boolean isValid;

  protected SuccessFailListener listener;

  private PrimaryWidget back;

  private RichTextWidget richTextWidget;

  /**
   * Button text and its menu identifier; both stay null when the license is invalid and the DRM
   * object has no action label, and a null label keeps paintTop from drawing the button.
   */
  private String label;

  private String labelIdentifier;

  private ButtonWidget labelButton;

  private TouchRegion buttonRegion = new TouchRegion();

  /**
   * True from a press inside the button until the next activation or release; paintTop reads it to
   * draw the button active.
   */
  private boolean buttonTouched = false;

  private DrmType drm;

  public DrmNotification(DrmType drm, boolean isValid, PrimaryWidget back) {
    super(DRM_INFO_LABEL, back);

    this.drm = drm;
    this.isValid = isValid;
    this.back = back;

    // Research In Motion devices use the "close" label instead of "exit"
    labelExit = Application.getPlatformProvider().getManufacturerName().equalsIgnoreCase("Research In Motion") ? ResourceManager.getString("closeLabel") : ResourceManager.getString("exitLabel");
    // With no back widget the back entry reads as exit or close.
    labelBack = back == null ? labelExit : ResourceManager.getString("backLabel");

    richTextWidget = new RichTextWidget(DRM_INFO_LABEL, null);
    this.setScrollableWidget(richTextWidget);

    richTextWidget.setRichText(drm.getMessage());

    // A valid license always gets the continue button, whatever action label the DRM object
    // carries.
    if(isValid) {
      label = ResourceManager.getString("labelContinue");
      labelIdentifier = ID_NEXT;
    }
    else {
      if(drm.getActionUrlLabel() != null) {
        label = drm.getActionUrlLabel();
        labelIdentifier = ID_ACTION;
      }
    }

    // The touch region is taken from the button so pointer hit-tests match the button's own area.
    labelButton = new ButtonWidget(label);
    buttonRegion = labelButton.getTouchRegion();
  }

 public DrmNotification(DrmType drm, boolean isValid) {
   this(drm, isValid, null);
 }

  /**
   * @see Action
   */
  public void execute(ActionSequence sequence) {
    Application.setWidget(this);
  }

  /**
   * @see Action
   */
  public void setListener(SuccessFailListener listener) {
    this.listener = listener;
  }

  /**
   * @see MenuListener
   */
  public void addMenuItems(ListWidget list) {
    if(isValid) {
      list.append(new Object[] {ResourceManager.getString("labelContinue")}, ID_NEXT);
    }
    else {
      // The purchase entry needs an action URL and is shown with the action URL label.
      if(drm.getActionUrl() != null) {
        list.append(new Object[] {drm.getActionUrlLabel()}, ID_ACTION);
      }
    }

    if(back != null) {
      // The back label is its own identifier, which menuItemSelected matches against labelBack.
      list.append(new Object[] {labelBack}, labelBack);
    }
  }

  /**
   * @see MenuListener
   */
  public int menuItemSelected(int commandType, Object identifier) {
    if(identifier != null) {
      if(identifier.equals(ID_ACTION)) {
        // The dialog is shown on the calling thread; the new thread runs the purchase and
        // dismisses the dialog before calling the listener.
        Application.getApplicationContainer().displayProgressDialog();
        Thread thread = new Thread(new Runnable() {
          public void run() {
            boolean success = drm.purchaseApplication();

            Application.getApplicationContainer().dismissProgressDialog();

            if(success) {
              // On success any DRM message is shown as an alert before success is reported; on
              // failure the DRM message is preferred over PURCHASE_FAILED.
              if(drm.getMessage() != null) {
                Application.getApplicationContainer().alert(DrmNotification.DRM_INFO_LABEL, drm.getMessage());
              }
              listener.success(DrmNotification.this);
            }
            else if(drm.getMessage() != null){
              listener.failure(DrmNotification.this, drm.getMessage());
            }
            else {
              listener.failure(DrmNotification.this, PURCHASE_FAILED);
            }
          }
        });
        thread.start();
      }
      else if(identifier.equals(ID_NEXT)) {
        // continuing reports success to the listener
        listener.success(this);
      }
      else if(identifier.equals(labelExit)) {
        Application.getPlatformProvider().closeApp();
      }
      else if(identifier.equals(labelBack)) {
        back();
      }
    }

    // Returns 0 for every identifier, handled or not.
    return 0;
  }

  public boolean widgetKeyPressed(int keyCode) {
    // an unhandled select key continues when the license is valid
    boolean handled = super.widgetKeyPressed(keyCode);

    // Select continues only if the superclass did not consume the key and the license is valid; an
    // invalid license ignores it here.
    if(isValid && !handled) {
      if(Keys.KEY_CODE_SELECT.keyCode == keyCode) {
        listener.success(this);
      }
    }

    return handled;
  }

  public void back() {
    // Closes the app when there is no back widget or when the back label is the exit label.
    if(back == null || labelExit.equals(getBackText())) {
      Application.getPlatformProvider().closeApp();
    }
    else {
      if(back != null) {
        Application.setWidget(back);
      }
      else if(listener != null) {
        listener.failure(this, null);
      }
    }
  }

  public String getBackText() {
    return labelBack;
  }

  public PopupMenu getMenu() {
    return this;
  }

  public String getMenuLabel() {
    return MenuListener.DEFAULT_MENU_LABEL;
  }

  protected LayoutInfo paintBottom(GraphicsWrapper g, int x, int y, int width, int height) {
    // Reserves no space below the scrollable content.
    return new LayoutInfo(y, x, 0, 0);
  }

  protected LayoutInfo paintTop(GraphicsWrapper g, int x, int y, int width, int height) {
    LayoutInfo info;

    // The button header is drawn only on touch-capable platforms and when a button label exists.
    if(label != null && Application.getPlatformProvider().supportsTouchEvents()) {
      g.setColor(StyleSheet.ColorBackground);
      g.fillRect(x, y, width, height);

      int zoomPadding = 8;
      int borderPadding = 3;
      // Example: x=0, width=240, region 60x20 gives w=62, posX=232, posY=8, so the button is
      // painted at (167,5) sized 68x26 and the separator line falls at y=31.
      int posX = x + width - zoomPadding;
      int posY = y + zoomPadding;
      int w = buttonRegion.getRegionWidth()+2;
      int h = buttonRegion.getRegionHeight();

      g.setColor(StyleSheet.ColorMenuBorder);
      if(buttonTouched) {
        labelButton.setActive(true);
      } else {
        labelButton.setActive(false);
      }
      labelButton.paint(g, posX - w - borderPadding, posY - borderPadding, w + (borderPadding * 2), h + (borderPadding * 2));

      posY += buttonRegion.getRegionHeight() + borderPadding;

      g.setColor(StyleSheet.ColorWhite);
      g.drawLine(x + 2, posY, x + width - 4, posY);

      // The height reaches one pixel past the separator so the content starts below it.
      info = new LayoutInfo(x, y, width, posY + 1);
    }
    else {
      info = new LayoutInfo(y, x, 0, 0);
    }

    return info;
  }

  public String getCenterSoftkeyText() {
    return null;
  }

  public boolean widgetPointerActivated(int x, int y) {
    // Activation always clears the highlight; a hit inside the button fires its identifier through
    // menuItemSelected.
    buttonTouched = false;
    boolean handled;

    if(buttonRegion.contains(x, y)) {
      menuItemSelected(0, labelIdentifier);
      handled = true;
    }
    else {
      handled = super.widgetPointerActivated(x, y);
    }

    return handled;
  }

  public boolean widgetPointerPressed(int x,int y) {
    boolean handled;

    // A press inside the button is consumed and repainted as active without reaching the
    // superclass.
    if(buttonRegion.contains(x, y)) {
      buttonTouched = true;
      Application.repaint();
      handled = true;
    }
    else {
      handled = super.widgetPointerPressed(x,y);
    }

    return handled;
  }

  public boolean widgetPointerReleased(int x, int y) {
    buttonTouched = false;
    // Every release clears the highlight and is reported handled without passing to the
    // superclass.
    return true;
  }
}
