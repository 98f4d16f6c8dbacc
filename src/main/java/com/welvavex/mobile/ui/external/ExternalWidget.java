/*
 * Adds flip-opened and flip-closed notifications to a primary widget.
 */
package com.welvavex.mobile.ui.external;

import com.welvavex.mobile.ui.PrimaryWidget;

public interface ExternalWidget extends  PrimaryWidget {
	
	public void flipOpened();
	
	public void flipClosed();
}
