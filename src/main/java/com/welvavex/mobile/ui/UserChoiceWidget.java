/*
 * Shows a dialog holding check boxes and labelled choice buttons, all kept in the inherited
 * choices vector in the order they were added. Each paint lays the check boxes out in a column and
 * the buttons in wrapping rows beneath them. It also records one touch region per element at that
 * element's own index. Left and right keys move one highlight index through all elements, wrapping
 * at both ends. Selecting or tapping an element either toggles a check box and reports it to the
 * listener, or reports a choice and closes the dialog; picking a choice labelled "Publish" first
 * reports every check box's state.
 */
package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.UserChoiceListener;
import com.welvavex.mobile.keys.Keys;
import com.welvavex.mobile.ui.widgets.CheckBoxWidget;

import java.util.Vector;

/**
 * 
 * Overview: This class is the User choice widget
 * 
 * 
 */
public class UserChoiceWidget extends AlertWidget
{
    /**
     * 
     * Overview: Instances of this class track specific user choices
     * 
     * 
     */
    public class Choice
    {
        /**
         * Drawn as the button label and compared case-insensitively with "Publish" when the choice
         * is selected.
         */
        public String choiceName;
        /**
         * Handed back unchanged to the listener's userSelected together with the label.
         */
        public Object identifier;

        public Choice(String choiceName, Object identifier)
        {
            this.choiceName = choiceName;
            this.identifier = identifier;
        }
    }

    /**
     * Refilled on every paint with exactly one slot per element of choices; a slot stays null
     * until its element is laid out, and the pointer handlers skip null slots.
     */
    private Vector touchRegions = new Vector();
    /**
     * Index into choices of the highlighted element, shared by check boxes and buttons alike; it
     * starts at the first element.
     */
    private int currentChoiceIndex = 0;
    /**
     * May be null; selection then changes nothing through the keys, but a tapped choice still
     * closes the dialog.
     */
    private UserChoiceListener listener;

    /**
     * Create an empty choice dialog
     * 
     * @param title
     *            The title of the dialog
     * @param text
     *            The message to display in the dialog
     */
    public UserChoiceWidget(String title, String text, UserChoiceListener listener)
    {
        super(title, text, false);
        setStandardAlertWidget(false);
        this.listener = listener;
        // Fraction of the paint width given to the box, so a width of 240 gives a boxWidth of 192.
        wF = 0.8;
    }

    /**
     * Get the choices and check boxes of the dialog
     */
    public Vector getChoices()
    {

        // Returns the live vector itself, with Choice and CheckBoxWidget elements mixed in
        // insertion order.
        return choices;
    }

    /**
     * Add a choice to the dialog
     * 
     * @param choiceName
     *            The text to display for the choice
     * @param identifier
     *            An identifier to associate with this choice
     */
    public void addChoice(String choiceName, Object identifier)
    {

        // The position in choices sets both the button order and the index that the highlight and
        // touch regions use.
        choices.addElement(new Choice(choiceName, identifier));
    }

    /**
     * Add a Check Boxes to the dialog
     * 
     * @param checkboxName
     *            The text to display for the check box
     * @param parent
     *            The name of the parent check box, or null
     * @param startingValue
     *            Whether the check box starts checked
     */
    public void addCheckBoxes(String checkboxName, String parent, boolean startingValue)
    {
        CheckBoxWidget checkBox = new CheckBoxWidget(checkboxName);
        checkBox.setChecked(startingValue);
        choices.addElement(checkBox);

        // The parent is looked up by name at this point, so it must have been added earlier;
        // otherwise the lookup yields null and null is passed as the parent.
        if (parent != null)
        {
            checkBox.setParentCheckBox(getcheckBoxByName(parent));
        }
    }

    /**
     * Scans in insertion order and returns the first check box whose name matches ignoring case,
     * so a later duplicate name is never found; returns null when none match.
     */
    private CheckBoxWidget getcheckBoxByName(String name)
    {
        for (int i = 0; i < choices.size(); i++)
        {
            Object o = choices.elementAt(i);
            if (o instanceof CheckBoxWidget)
            {
                CheckBoxWidget currentCheckbox = (CheckBoxWidget) o;
                if (currentCheckbox.getCheckboxName().equalsIgnoreCase(name))
                {
                    return currentCheckbox;
                }
            }
        }
        return null;
    }

    public UserChoiceListener getListener()
    {
        return listener;
    }

    public void setListener(UserChoiceListener listener)
    {
        this.listener = listener;
    }

    public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height)
    {
        super.paint(g, left, top, width, height);
        touchRegions.removeAllElements();
        // Growing the vector to the size of choices with null slots lets setElementAt below write
        // at any element index.
        touchRegions.setSize(choices.size());
        int buttonsWidth = 0;
        int buttonX = 0;
        int rowY = currentY;
        int pad = 3;
        int checkboxesWidth = 0;

        boxWidth = (int) (width * wF);

        int i;
        // First pass finds the widest check box so that every box in the column can share one left
        // edge.
        for (i = 0; i < choices.size(); i++)
        {
            Object o = choices.elementAt(i);
            if (o instanceof CheckBoxWidget)
            {
                CheckBoxWidget currentCheckbox = (CheckBoxWidget) o;
                String choiceText = currentCheckbox.getCheckboxName();
                checkboxesWidth = Math.max(checkboxesWidth, currentCheckbox.getWidth());
            }
        }

        // Places the column about a third of the way across the box, for example boxX 24, boxWidth
        // 192 and widest 60 give 24 + (64 - 30) - 3 = 55.
        int checkboxX = boxX + ((boxWidth / 3) - (checkboxesWidth / 2)) - pad;
        for (i = 0; i < choices.size(); i++)
        {
            Object o = choices.elementAt(i);
            if (o instanceof CheckBoxWidget)
            {
                CheckBoxWidget currentCheckbox = (CheckBoxWidget) o;
                String choiceText = currentCheckbox.getCheckboxName();
                boolean highlighted = (i == currentChoiceIndex);
                currentCheckbox.paint(g, checkboxX, rowY, width, currentCheckbox.getHeight() + pad);

                //make bounding box 
                if (highlighted)
                {
                    // The outline is drawn slightly larger than the check box so that it frames
                    // it.
                    g.drawRect(checkboxX - 2, rowY - 2, currentCheckbox.getWidth() + 6, currentCheckbox.getHeight() + pad);
                }

                int gap = pad * 2;

                // We need to store track our touchable location
                TouchRegion touchRegion = new TouchRegion(checkboxX, rowY, currentCheckbox.getWidth() + 6, currentCheckbox.getHeight() + pad);
                // Each paint rebuilds touchRegions at the same indices as choices; the pointer
                // handlers use a region's position in this vector as the new currentChoiceIndex.
                touchRegions.setElementAt(touchRegion, i);
                // Each check box takes its own height plus pad, so the buttons begin below the
                // last one.
                rowY += currentCheckbox.getHeight() + pad;
            }
        }

        // Total button width is each label's width plus horizontalPadding on both sides.
        for (i = 0; i < choices.size(); i++)
        {
            Object o = choices.elementAt(i);
            if (o instanceof Choice)
            {
                Choice currentChoice = (Choice) o;
                String choiceText = currentChoice.choiceName;
                buttonsWidth += buttonFont.stringWidth(choiceText);
                buttonsWidth += horizontalPadding * 2;
            }
        }

        // Taking the absolute value keeps the offset positive even when the buttons are wider than
        // the box: boxWidth 192 and buttonsWidth 120 give 72, so the first button starts at boxX +
        // 24.
        int spareSpace = Math.abs(boxWidth - buttonsWidth);
        String prevChoiceText = null;
        buttonX += (boxX + (spareSpace / 3));
        drawButton(null, buttonFont, "test", buttonX, rowY, true);

        // Keeps the first button from starting closer to the left edge than the highlight margin
        // plus padding.
        if (buttonX < boxX + highlightExtra + horizontalPadding)
        {
            buttonX = boxX + highlightExtra + horizontalPadding;
        }

        for (i = 0; i < choices.size(); i++)
        {
            Object o = choices.elementAt(i);
            if (o instanceof Choice)
            {
                Choice currentChoice = (Choice) o;
                String choiceText = currentChoice.choiceName;
                if (prevChoiceText != null)
                {
                    // Advances past the previous label plus four horizontal paddings, which covers
                    // that button's side padding and the gap before this one.
                    buttonX += (buttonFont.stringWidth(prevChoiceText) + (horizontalPadding * 4));
                }
                // A button that would pass the right edge of the box starts a new row below. The
                // last choice is centred using its own label's width.
                if (buttonFont.stringWidth(choiceText) + buttonX > boxX + boxWidth)
                {
                    // The row drops by one button height plus pad and starts again at the same
                    // left offset as the first row.
                    rowY = rowY + button_h + pad;
                    buttonX = boxX + (spareSpace / 3);
                    if (i == choices.size() - 1)
                    {
                        buttonX = boxX + ((boxWidth - buttonFont.stringWidth(choiceText)) / 2);
                    }
                }
                boolean highlighted = (i == currentChoiceIndex);
                drawButton(g, buttonFont, choiceText, buttonX, rowY, highlighted);
                // We need to store track our touchable location
                TouchRegion touchRegion = new TouchRegion(buttonX, rowY, button_w, button_h);
                touchRegions.setElementAt(touchRegion, i);

                prevChoiceText = currentChoice.choiceName;
            }
        }

        // Reports an area that is shrunk vertically by currentY at the top and at the bottom.
        return new LayoutInfo(left, currentY + top, width, height - (2 * currentY));
    }

    public boolean widgetKeyPressed(int keyCode)
    {
        // Every key returns true, so keys never reach widgets beneath this dialog.
        if (keyCode == Keys.KEY_CODE_SELECT.keyCode)
        {
            if (listener != null)
            {
                // The element's type decides what selection does; an element that is neither type
                // does nothing.
                if (choices.elementAt(currentChoiceIndex) instanceof Choice)
                {
                    Choice selectedChoice = (Choice) choices.elementAt(currentChoiceIndex);

                    // For a "Publish" choice, every check box state is sent before userSelected,
                    // so the listener has them when it handles the choice.
                    if (selectedChoice.choiceName.equalsIgnoreCase("Publish"))
                    {
                        for (int i = 0; i < choices.size(); i++)
                        {
                            Object o = choices.elementAt(i);
                            if (o instanceof CheckBoxWidget)
                            {
                                CheckBoxWidget chkBox = (CheckBoxWidget) o;
                                listener.userCheckBoxSelections(chkBox.getCheckboxName(), chkBox.isChecked());
                            }
                        }
                    }
                    listener.userSelected(selectedChoice.choiceName, selectedChoice.identifier);
                    
                    // The dialog closes only after a choice is reported, never after a check box
                    // toggle.
                    Application.getApplicationContainer().closeModalDialog(this);
                }
                else if (choices.elementAt(currentChoiceIndex) instanceof CheckBoxWidget)
                {
                    CheckBoxWidget selectedCheckBoxWidget = (CheckBoxWidget) choices.elementAt(currentChoiceIndex);
                    // make sure checkbox is enabled
                    if (selectedCheckBoxWidget.isEnabled() && selectedCheckBoxWidget.isParentChecked())
                    {
                        selectedCheckBoxWidget.toggle();
                        listener.userCheckBoxSelections(selectedCheckBoxWidget.getCheckboxName(), selectedCheckBoxWidget.isChecked());
                    }
                }
            }
        }
        else if (keyCode == Keys.KEY_CODE_LEFT.keyCode)
        {
            currentChoiceIndex--;

            if (currentChoiceIndex < 0)
            {
                // Moving left from the first element wraps to the last one.
                currentChoiceIndex = choices.size() - 1;
            }
            Application.getApplicationContainer().repaint();
        }
        else if (keyCode == Keys.KEY_CODE_RIGHT.keyCode)
        {
            currentChoiceIndex++;
            // Moving right from the last element wraps back to the first one.
            if (currentChoiceIndex >= choices.size())
            {
                currentChoiceIndex = 0;
            }
            Application.getApplicationContainer().repaint();
        }
        else if (keyCode == Keys.KEY_CODE_BACK.keyCode)
        {
            // Back closes the dialog without calling the listener.
            Application.getApplicationContainer().closeModalDialog(this);
        }

        return true;
    }

    /**
     * A press only moves the highlight, and the first region containing the point wins; the action
     * itself waits for widgetPointerActivated.
     */
    public boolean widgetPointerPressed(int x, int y)
    {
        boolean handled = false;
        int i = 0;

        // Returns false when no region holds the point, so the event can be handled elsewhere.
        while ((i < touchRegions.size()) && (!handled))
        {
            TouchRegion touchRegion = (TouchRegion) touchRegions.elementAt(i);
            if ((touchRegion != null) && (touchRegion.contains(x, y)))
            {
                handled = true;
                currentChoiceIndex = i;

                // Let's provide the user feedback for touch
                Application.getPlatformProvider().generateTactileFeedback();
                Application.repaint();
                break;
            }
            i++;
        }

        return handled;
    }

    /**
     * Runs the same selection logic as the select key, but for the element whose region contains
     * the point.
     */
    public boolean widgetPointerActivated(int x, int y)
    {
        boolean handled = false;
        int i = 0;

        while ((i < touchRegions.size()) && (!handled))
        {
            TouchRegion touchRegion = (TouchRegion) touchRegions.elementAt(i);
            if ((touchRegion != null) && (touchRegion.contains(x, y)))
            {
                handled = true;
                // The tapped element becomes the highlight before it is acted on, so the closing
                // check below looks at the same element.
                currentChoiceIndex = i;
                

                if (listener != null)
                {
                    if (choices.elementAt(currentChoiceIndex) instanceof Choice)
                    {
                        Choice selectedChoice = (Choice) choices.elementAt(currentChoiceIndex);
                        
                        if (selectedChoice.choiceName.equalsIgnoreCase("Publish"))
                        {
                            for (int j = 0; j < choices.size(); j++)
                            {
                                Object o = choices.elementAt(j);
                                if (o instanceof CheckBoxWidget)
                                {
                                    CheckBoxWidget chkBox = (CheckBoxWidget) o;
                                    listener.userCheckBoxSelections(chkBox.getCheckboxName(), chkBox.isChecked());
                                }
                            }
                        }

                        listener.userSelected(selectedChoice.choiceName, selectedChoice.identifier);
                    }
                    else if (choices.elementAt(currentChoiceIndex) instanceof CheckBoxWidget)
                    {
                        CheckBoxWidget selectedCheckBoxWidget = (CheckBoxWidget) choices.elementAt(currentChoiceIndex);
                        // make sure checkbox is enabled
                        if (selectedCheckBoxWidget.isEnabled() && selectedCheckBoxWidget.isParentChecked())
                        {
                            selectedCheckBoxWidget.toggle();
                            listener.userCheckBoxSelections(selectedCheckBoxWidget.getCheckboxName(),
                                    selectedCheckBoxWidget.isChecked());
                        }
                    }
                }
                // Let's provide the user feedback for touch
                Application.getPlatformProvider().generateTactileFeedback();
                Application.repaint();
                // As on the key path, a checkbox toggle leaves the dialog open.
                if (!(choices.elementAt(currentChoiceIndex) instanceof CheckBoxWidget))
                {
                    Application.getApplicationContainer().closeModalDialog(this);
                }
                break;
            }
            i++;
        }

        return handled;
    }
}
