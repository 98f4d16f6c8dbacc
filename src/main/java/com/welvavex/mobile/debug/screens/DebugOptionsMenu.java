/*
 * Lets the user choose the GPS mode and whether GPS filters are disabled, using
 * ConfigurationManager settings. The constructor builds a label and a radio group for each choice,
 * the mode group only when gpsModeSelectionSupported is true, and preselects both from the stored
 * values; initialize() reselects them from the same values. Choosing Set writes the selected
 * options back into configuration and leaves the form.
 */
package com.welvavex.mobile.debug.screens;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.PrimaryWidget;
import com.welvavex.mobile.ui.RadioButtonWidget;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.CustomForm;
import com.welvavex.mobile.ui.widgets.CustomFormCommand;
import com.welvavex.mobile.ui.widgets.CustomFormListener;
import com.welvavex.mobile.ui.widgets.SimpleTextWidget;

/**
 * This class contains the DebugOptionsMenu.
 *
 */
public class DebugOptionsMenu extends CustomForm implements CustomFormListener
{
    private static final String LABEL_GPS_MODE = "GPS Mode: ";
    private final CustomFormCommand setCommand = new CustomFormCommand("Set", 3, 1);
    private final String LABEL_AUTONOMOUS = ResourceManager.getString("autonomous");
    private final String LABEL_MS_ASSISTED;
    private final String LABEL_DISABLE = "Disable";
    private final String LABEL_ENABLE = "Enable";
    private final String LABEL_GPS_FILTERS = "GPS Filters: ";
    private RadioButtonWidget radioButtonGpsMode;
    private RadioButtonWidget radioButtonGpsFilters;

    /**
     * Instantiate a DebugOptionsMenu.
     * @param back back key.
     */
    public DebugOptionsMenu(PrimaryWidget back)
    {
        super(LABEL_GPS_MODE, back);
        // A blank final assigned after super(); field initializers such as LABEL_AUTONOMOUS have
        // already run by this point.
        LABEL_MS_ASSISTED = ResourceManager.getString("msAssisted");

        // The mode group is created only here, so every later use of radioButtonGpsMode sits
        // behind the same flag.
        if (ConfigurationManager.gpsModeSelectionSupported.get())
        {
            append(new SimpleTextWidget(LABEL_GPS_MODE));
            radioButtonGpsMode = new RadioButtonWidget(1, false);
            radioButtonGpsMode.append(new Object[]{LABEL_MS_ASSISTED}, LABEL_MS_ASSISTED);
            radioButtonGpsMode.append(new Object[]{LABEL_AUTONOMOUS}, LABEL_AUTONOMOUS);
            // The index follows append order: 0 is the msAssisted label and 1 is autonomous, so
            // autonomousGps true selects 1.
            radioButtonGpsMode.setSelected(ConfigurationManager.autonomousGps.get() ? 1 : 0);
            append(radioButtonGpsMode);
        }
        append(new SimpleTextWidget(LABEL_GPS_FILTERS));
        radioButtonGpsFilters = new RadioButtonWidget(1, false);
        radioButtonGpsFilters.append(new Object[]{LABEL_ENABLE}, LABEL_ENABLE);
        radioButtonGpsFilters.append(new Object[]{LABEL_DISABLE}, LABEL_DISABLE);
        // Likewise 0 is Enable and 1 is Disable, so disableGpsFilters true selects 1.
        radioButtonGpsFilters.setSelected(ConfigurationManager.disableGpsFilters.get() ? 1 : 0);
        append(radioButtonGpsFilters);

        addCommand(setCommand);
        setCommandListener(this);
    }

    /**
     * Brings the selections back in line with stored configuration, discarding any choice that was
     * not confirmed with Set.
     */
    public void initialize()
    {
        if (ConfigurationManager.gpsModeSelectionSupported.get()) {
            radioButtonGpsMode.setSelected(ConfigurationManager.autonomousGps.get() ? 1 : 0);
        }
        radioButtonGpsFilters.setSelected(ConfigurationManager.disableGpsFilters.get() ? 1 : 0);
    }

    public void commandAction(CustomFormCommand cmd, CustomForm form)
    {
        if(cmd.equals(setCommand))
        {
            Object selectedIdentifier;

            if (ConfigurationManager.gpsModeSelectionSupported.get())
            {
                // The identifier at the selected index is the label appended with it. It is
                // compared with equals, so any equal string matches, and a selection matching
                // neither label leaves the setting unchanged.
                selectedIdentifier = radioButtonGpsMode.getIdentifier(radioButtonGpsMode.getSelected());
                if (selectedIdentifier.equals(LABEL_AUTONOMOUS))
                {
                    ConfigurationManager.autonomousGps.set(true);
                }
                else if (selectedIdentifier.equals(LABEL_MS_ASSISTED))
                {
                    ConfigurationManager.autonomousGps.set(false);
                }
            }
            selectedIdentifier = radioButtonGpsFilters.getIdentifier(radioButtonGpsFilters.getSelected());
            if (selectedIdentifier.equals(LABEL_ENABLE))
            {
                ConfigurationManager.disableGpsFilters.set(false);
            }
            else if (selectedIdentifier.equals(LABEL_DISABLE))
            {
                ConfigurationManager.disableGpsFilters.set(true);
            }

            // Leaves the form only after both settings are stored.
            back();
        }
    }

}
