package com.welvavex.mobile.ui;

/**
* A base implementation of the Widget interface.
*/
public abstract class BaseWidget implements Widget {
    /**
     * Widgets start inactive. visibility starts true and title starts null.
     */
    protected boolean active;
    protected String title = null;
    protected boolean visibility = true;
    
    /**
     * Null means the widget has no icon.
     */
    public String getIconPath() {
        return null;
    }
    
    /**
     * Whether this Widget is active.
     * @return  	 true if this Widget is active; otherwise false.
     */
    public boolean isActive() {
		return active;
	}
   
   /**
    * Sets whether this Widget is active.
    * @param active  Whether this Widget is active
    */
	public void setActive(boolean active) {
		this.active = active;
	}
    
    /**
     * The default handlers return false, so events are not consumed and go on to other handlers.
     * Subclasses override only the events they handle.
     */
    public boolean widgetKeyPressed(int keyCode){
    	return false;
    }
    public boolean widgetKeyReleased(int keyCode){
    	return false;
    }
    public boolean widgetKeyRepeated(int keyCode){
    	return false;
    }
    public boolean widgetPointerPressed(int x, int y){
    	return false;
    }
    public boolean widgetPointerDragged(int x, int y){
    	return false;
    }
    public boolean widgetPointerReleased(int x, int y){
    	return false;
    }
    
    public boolean widgetPointerActivated(int x, int y){
    	return false;
    }
    public int getYOffset() {
    	return 0;
    }
    
    abstract public LayoutInfo paint(GraphicsWrapper graphics, int l, int t, int w, int h);
   
}
