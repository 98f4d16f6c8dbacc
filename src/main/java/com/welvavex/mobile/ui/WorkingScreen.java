package com.welvavex.mobile.ui;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.CancelListener;
import com.welvavex.mobile.ui.font.CustomFont;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.ui.widgets.BasePrimaryWidget;
import com.welvavex.mobile.ui.widgets.ProgressBarWidget;
import com.welvavex.mobile.ui.widgets.RichTextWidget;
import com.welvavex.mobile.util.TextUtil;

/**
 * The WorkingScreen is used to provide a visual notification of progress to the
 * user. An application wishing to provide progress indication should call
 * start and may supply an instance of CancelListener
 * 
 * The WorkingScreen itself will cause the Application Repaint method to be
 * called and will call back to the CancelListener if the user selects cancel It
 * will be up to the application to call finish if it is happy that the
 * operation has been cancelled
 * 
 * 
 */
public class WorkingScreen extends BasePrimaryWidget implements PopupMenu
{
    /**
     * Static, so it is shared by every WorkingScreen. The progress thread sets it and finish
     * clears it.
     */
    private static boolean hasStarted = false;
    
	private static final String LABEL_DETAILS = ResourceManager.getString("detailsLabel");
	
	private static final CustomFont textFont = StyleSheet.FontDefault;
	/** The asked for progress % */
	private int progress = -1;

	// Fields for doing the scrolly progress bar
	private final static int scrollyMaxOffset = 4;
	private final static int progressBgColor = StyleSheet.ColorProgressBarBackground;
	private final static int progressBorderColor = StyleSheet.ColorProgressBarBorder;
	private String statusMessage;
	private String error = null;
	private String details = null;
	private PrimaryWidget back = null;

	/** The listener for cancellation */
	private CancelListener cancelListener = null;

	/**
	 * Volatile because finish and showError clear it from the caller's thread while the progress
	 * thread reads it.
	 */
	private volatile boolean runScrollyCheck = false;

	/** The moving offset for the progress bar */
	private int scrollyOffset = 0;
	private ProgressUpdateThread scrollyThread = null;

	public WorkingScreen(String message, CancelListener cancelListener)
	{
		setTitle(ResourceManager.getString("pleaseWait"));
		setMessage(message);
		this.cancelListener = cancelListener;
	}
	
	public boolean hasStarted(){
	    return hasStarted;
	}

	public void setMessage(String message)
	{
		if(message==null){
			this.statusMessage = ResourceManager.getString("pleaseWait");
		}else{
			this.statusMessage = message;
		}
		
	}

	public LayoutInfo paint(GraphicsWrapper g, int left, int top, int width, int height)
	{
		final int pad = 5;

		int y = top + pad;
		int x = left + pad;
		int w = width - (pad * 2);
		int h = height - (pad * 2);

		// Fill in the background
		g.setColor(StyleSheet.ColorBackground);
		g.fillRect(left, top, width, height);

		g.setColor(0);

		if (error != null)
		{
			y += TextUtil.writeTextSafely(g, x, y, w, h, textFont, error);
		}
		else
		{
			if (statusMessage != null)
			{
				y += TextUtil.writeTextSafely(g, x, y, w, h, textFont, statusMessage);
			}

			int progressBarHeight = 20;

			y += pad * 2;

			// Fill in the background of the progress bar
			g.setColor(progressBgColor);

			// A negative progress shows the scrolling bar; a progress thread starts here only when
			// none is running.
			if (progress < 0)
			{
				if (scrollyThread == null || !scrollyThread.isAlive())
				{
					scrollyThread = new ProgressUpdateThread(this);
					scrollyThread.start();
				}
			}

			// Draw the progress bar, scrolling as necessary
			ProgressBarWidget.drawProgressBar(g, textFont, x, y, x + w, y + progressBarHeight, scrollyOffset,
					scrollyMaxOffset, progress);

			// Outline everything
			g.setColor(progressBorderColor);
			g.drawRect(x, y, w, progressBarHeight);

			y += progressBarHeight + pad;
		}
		return new LayoutInfo(top + pad, x, w, h);
	}

	/**
	 * Move the progress offset by one step. When the progress is reach the end,
	 * then the method starts over again
	 */
	private void moveProgress()
	{
		// Steps cycle through 0 to 3, so 3 wraps to 0. At one step per 300 ms a full cycle takes
		// 1.2 s.
		scrollyOffset = (scrollyOffset + 1) % scrollyMaxOffset;
	}

	/**
	 * Show this progress bar
	 */
	public void start()
	{
		Application.setWidget(this);
	}
	
	/**
     * Finish the progress state
     */
    public void finish(PrimaryWidget widget)
    {
		finish();
		Application.setWidget(widget);
	}

    /**
     * Finish the progress state
     */
	public void finish() {
		// The progress thread sees this after its current sleep and exits.
		runScrollyCheck = false;

		hasStarted = false;
	}

	/**
	 * Set the current progress shown on the progress bar.
	 * 
	 * @param progress
	 *            The current progress; a negative value shows a scrolling bar
	 */
	public void setProgress(String description, int progress)
	{
		this.progress = progress;
		// The description is stored as given, without the null fallback that setMessage applies.
		this.statusMessage = description;
		Application.repaint();
	}

	public void showError(String errorMessage, PrimaryWidget back)
	{
	    showError(errorMessage, null, back);
	}

	public void showError(String errorMessage, String details, PrimaryWidget back) {
		error = errorMessage;
		this.back = back;
		this.details = details;

		// The menu contents depend on error and details, so the menu is rebuilt after they change.
		Application.getApplicationContainer().refreshMenu();
		
		runScrollyCheck = false;
		Application.repaint();
	}

	public void addMenuItems(ListWidget list) {
		if (error == null) {
			// Cancel is offered only with a listener, so the "cancel" branch of menuItemSelected
			// always has one to call.
			if(cancelListener != null)
				list.append(new Object[] { MenuListener.DEFAULT_CANCEL_LABEL }, "cancel");
		} else if (details != null) {
			list.append(new Object[] { LABEL_DETAILS }, "details");
		}
	}

	public int menuItemSelected(int commandType, Object identifier) {
		// Comparing by reference works because these are the same string literals appended in
		// addMenuItems, and Java interns literals.
		if (identifier == "cancel") {
			cancelListener.Cancelled(this);
		} else if (identifier == "details") {
			// Every line of the details after a newline gets the same "| " prefix as the style
			// header.
			String richtextError = "font-size:small;font-style:plain;|" + TextUtil.replace(details, "\n", "\n| ");
			Application.setWidget(new RichTextWidget("Error Details", this, richtextError));
		}
		return 1;
	}

	public String getMenuLabel() {
		return MenuListener.DEFAULT_MENU_LABEL;
	}

	public PopupMenu getMenu() {
		// No menu is shown for an error that has no details.
		return (error == null || details != null) ? this : null;
	}

	public String getBackText() {
		// A back label appears only in the error state.
		return error == null ? null : super.getBackText();
	}

	public void back() {
		if (error != null) {
			Application.setWidget(back);
		} else if(cancelListener != null) {
			cancelListener.Cancelled(this);
		}
	}
	
	/**
     * Thread that runs the update of scrolling progress. This will allow the
     * screen to be updated asynchronously without worrying about
     * synchronization issues
     * 
     */
    class ProgressUpdateThread extends Thread
    {
        WorkingScreen working = null;

        public ProgressUpdateThread(WorkingScreen working)
        {
            super("ProgressUpdateThread");
            this.working = working;
        }

        public void run()
        {
            hasStarted = true;
            runScrollyCheck = true;
            while (runScrollyCheck)
            {
                if (progress < 0)
                {
                    working.moveProgress();
                    Application.repaint();

                    try
                    {
                        Thread.sleep(300);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    // Stop once this screen is no longer shown
                    runScrollyCheck = runScrollyCheck 
                            && Application.getApplicationContainer().isShown()
                                && Application.getApplicationContainer().getWidget() == working;
                }
            }

        }
    }
}
