package com.welvavex.mobile.ui.widgets;

/**
 * Interface for items that can be added to a native form.
 */
public interface NativeItem {

}
