package com.welvavex.mobile;

import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.ui.ApplicationContainer;
import com.welvavex.mobile.ui.PrimaryWidget;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The Application class abstracts an application on the mobile phone. For each
 * application subclass a new instance of <CODE>Application</CODE>.
 * 
 */

public abstract class Application implements IConfirmationListener
{
    /**
     * The application container for the current application. This is where
     * widgets are set.
     */
    public static ApplicationContainer applicationContainer;
    /**
     * Shared with every instance, so constructing a new Application replaces both containers for
     * all static callers.
     */
    public static ApplicationContainer externalContainer;

    /**
     * The singleton instance of the application. There should only be one
     * Application derived instance per device.
     */
    private static Application instance = null;

    /**
     * A unique indentifier for the application. This must be unique among all
     * applications on a particular platform.
     */
    abstract public String getName();

    /**
     * A name for the application that can be displayed to users. This does not
     * need to be unique.
     */
    abstract public String getDisplayName();

    /**
     * Current version of the application.
     */
    abstract public String getVersion();

    /**
     * A full description of the current application version. Intended to
     * displayed information such as build date and time, build type, and full
     * version number.
     */
    abstract public String getFullVersion();

    /**
     * A set of platform specific methods that must be implemented for the
     * application to run on the platform
     */
    public static PlatformProvider platformProvider;

    /**
     * A flag so we can tell if we've already closed the application.
     */
    private static boolean closed = false;

    /**
     * An action string for quitting the application
     */
    private static String ACTION_QUIT = "quit";

    /**
     * The registered {@link ApplicationEventListener}s
     */
    private static Vector eventListeners = new Vector();

    // Notifications control
    private Vector notifications;
    private Timer notificationTimer;

    /**
     * Overwrites the static containers on every construction, even when setInstance later rejects
     * this instance.
     */
    protected Application(ApplicationContainer applicationContainer,
            ApplicationContainer externalContainer)
    {
        Application.applicationContainer = applicationContainer;
        Application.externalContainer = externalContainer;
        notifications = new Vector();
    }

    /**
     * Sets the singleton application instance. Only one instance may be set
     * until {@link #deleteInstance()} is called.
     */
    static public void setInstance(Application application)
    {
        // A second call without deleteInstance in between throws. Passing null does not count as
        // set, so setInstance can be called again afterwards.
        if (instance != null)
            throw new RuntimeException(
                    "Only one instance of an application can be set.");
        instance = application;
        // Cleared so that close() can run closeApp again for the new instance.
        closed = false;
    }

    /**
     * Notify a user about something happening such as an error.
     * 
     * @param message
     *            String message to be displayed to the user.
     * @param length
     *            The duration in milliseconds that the message should be
     *            displayed (how long should the application keep displaying the
     *            message?
     */
    public void notifyUser(String title, String message, int length)
    {
        // Duplicates are kept. Each UserNotificationRemover removes only one matching entry.
        notifications.addElement(message);
        if (notificationTimer == null)
            notificationTimer = new Timer();
        notificationTimer.schedule(new UserNotificationRemover(message), length);
        repaintNotifier();
    }

    /**
     * Repaints the notification widget.
     */
    protected void repaintNotifier()
    {
        for (int i = 0; i < notifications.size(); i++)
            ;
    }

    /**
     * Changes the visible widget for the application. Subclasses should use
     * this to update the application's display.
     * 
     * @param widget
     */
    static public void setWidget(PrimaryWidget widget)
    {
        // applicationContainer must be set first, through the constructor or
        // setApplicationContainer, or this throws NullPointerException.
        applicationContainer.setWidget(widget);
    }

    /**
     * Returns the singleton {@link Application} instance
     * 
     * @return
     */
    static public Application getInstance()
    {
        return instance;
    }

    /**
     * Returns the application's container. To render stuff, the developer
     * should use {@link #setWidget(PrimaryWidget)}.
     * 
     * @return
     */
    static public ApplicationContainer getApplicationContainer()
    {
        return applicationContainer;
    }

    static public ApplicationContainer getExternalContainer()
    {
        return externalContainer;
    }

    /**
     * Close the application after the user has confirmed that they want to
     */
    public void confirmExit()
    {
        getApplicationContainer()
                .confirm("Quit?", "Are you sure you want to quit?", this,
                        ACTION_QUIT);
    }

    /**
     * Capture a confirmed special action (quit).
     */
    public void confirmAction(boolean confirmed, String actionId)
    {
        // Compared by reference, so only the ACTION_QUIT string object that confirmExit passes
        // matches. An equal string built elsewhere does not.
        if (actionId == ACTION_QUIT && confirmed)
        {
            // Close the application
            close();
        }
    }

    /**
     * Performs any necessary activities prior to closing the application,
     * specifically notifying registered applicationEventListeners that the app
     * is shutting down.
     * 
     * @return Returns true
     */
    public boolean onBeforeClose()
    {
        // Listeners are told in registration order. Event 2 means closing.
        Enumeration e = eventListeners.elements();
        while (e.hasMoreElements())
        {
            // 2: application is closing
            ((ApplicationEventListener) e.nextElement())
                    .appEvent(2);
        }

        // Always true, so close() never holds back because of this result.
        return true;
    }

    /**
     * Close the application now
     */
    static public void close()
    {
        // onBeforeClose runs on every call, before closed is checked, so listeners hear event 2
        // again even after closing. closeApp runs at most once until setInstance resets the flag.
        if (getInstance().onBeforeClose() && !closed)
        {
            getPlatformProvider().closeApp();
            closed = true;
        }
    }

    /**
     * Returns a reference to the platform provider interface for the current
     * application. Only one PlatformProvider interface may exist in a process.
     * 
     * @return the singleton PlatformProvider interface
     */
    static public PlatformProvider getPlatformProvider()
    {
        return platformProvider;
    }

    /**
     * @param platformProvier
     */
    static public void setPlatformProvider(PlatformProvider platformProvier)
    {
        Application.platformProvider = platformProvier;
    }

    static public void repaint()
    {
        getApplicationContainer().repaint();
    }

    /**
     * Implemented by derived classes to get the authentication token
     */
    abstract public String getAuthToken() throws InvalidCredentialsException,
            WelvavexException;

    /**
     * Register a application event listener to be notified when certain events
     * occur
     * 
     * @param listener
     */
    static public void registerEventListener(ApplicationEventListener listener)
    {
        eventListeners.addElement(listener);
    }

    /**
     * Removes a registered application event listener.
     * 
     * @param listener
     */
    static public void removeEventListener(ApplicationEventListener listener)
    {
        eventListeners.removeElement(listener);
    }

    /**
     * Called by the platform provider to gracefully start the application
     */
    public void startApp()
    {
        // Event 1 goes to every registered listener, in registration order.
        Enumeration e = eventListeners.elements();
        while (e.hasMoreElements())
        {
            // 1: application is opening
            ((ApplicationEventListener) e.nextElement())
                    .appEvent(1);
        }
    }

    /**
     * Sends the closing event but neither calls closeApp nor sets closed.
     */
    public void destroyApp(boolean forced)
    {
        this.onBeforeClose();
        if (notificationTimer != null)
        {
            notificationTimer.cancel();
            notificationTimer = null;
        }
    }

    public void pauseApp()
    {
        // Event 3 means hidden.
        Enumeration e = eventListeners.elements();
        while (e.hasMoreElements())
        {
            // 3: application is hidden
            ((ApplicationEventListener) e.nextElement())
                    .appEvent(3);
        }
    }

    /**
     * Dispose of the instance so that we can re-create it with a new
     * application container
     */
    public static void deleteInstance()
    {
        // Only the singleton is cleared. The listeners, containers and platform provider are
        // static and stay in place.
        if (instance != null)
        {
            instance = null;
        }
    }

    abstract public void onNetworkRequest();

    abstract public void onNetworkComplete();

    /**
     * A TimerTask that, when it runs, takes one message out of the enclosing application's
     * notifications.
     */
    public class UserNotificationRemover extends TimerTask
    {
        private Application owner;
        private String message;

        public UserNotificationRemover(String message)
        {
            owner = Application.this;
            this.message = message;
        }

        public void run()
        {
            // removeElement drops only the first equal entry, so a message added twice needs two
            // removers.
            owner.notifications.removeElement(message);
            owner.repaintNotifier();
        }
    }

    /**
     * @param applicationContainer
     *            the applicationContainer to set
     */
    static public void setApplicationContainer(
            ApplicationContainer applicationContainer)
    {
        Application.applicationContainer = applicationContainer;
    }
}
