package com.welvavex.mobile.ui.widgets;

/**
 * Identifies a CustomFormCommand, by providing a label and
 * defining the command type.
 *
 */
public class CustomFormCommand {

    /**
     * @see CustomFormCommand
     */
    public static final int ITEM = 0;
    /**
     * @see CustomFormCommand
     */
    public static final int BACK = 1;
    /**
     * @see CustomFormCommand
     */
    public static final int SCREEN = 2;
    /**
     * @see CustomFormCommand
     */
    public static final int OK = 3;
    /**
     * @see CustomFormCommand
     */
    public static final int CANCEL = 4;
    /**
     * @see CustomFormCommand
     */
    public static final int EXIT = 5;

    /**
     * CustomForm.containsCommand treats two commands with equal labels as the same, whatever their
     * types.
     */
    private String label;
    private int commandType;
    
    /**
     * @param label
     * @param commandType
     * @param priority
     */
    public CustomFormCommand(String label, int commandType, int priority) {
        this.label = label;
        // The type is stored as given, and values outside ITEM to EXIT are not rejected.
        this.commandType = commandType;
    }

    /**
     * @return String - CustomFormCommand label
     */
    public String getLabel() {
        return label;
    }

    /**
     *
     * @return int - CustomFormCommand type
     */
    public int getCommandType() {
        return commandType;
    }

}
