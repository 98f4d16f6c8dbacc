package com.welvavex.mobile.ui;

/**
 * This is a tag interface, which doesn't define any methods.
 * It marks the screens that should show the GPS bars.
 */
public interface ShowGpsBars {

}
