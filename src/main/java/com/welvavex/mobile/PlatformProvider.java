package com.welvavex.mobile;

import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.media.MediaPlayer;
import com.welvavex.mobile.network.NetworkIOListener;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.ui.widgets.CustomTextBoxWidget;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * An interface implemented by a provider of platform specific functions.
 * Platform specific providers should implement and override all the methods in
 * this interface to provide the services for the {@link Application}
 * 
 */

public interface PlatformProvider
{

    /**
     * This method is called when the application is closing to destroy the
     * application instance
     */
    public void closeApp();

    /**
     * Provides a expected local name of the provided resource (file) name. This
     * is used to determine the filename of a resource before loading it.
     * 
     * @param resourceName
     *            the base name of the resource
     * @return the expected file name
     */
    public String getNativeFileName(String resourceName);

    /**
     * Returns the carrier that's servicing the device
     * 
     * @return the carrier
     */
    public String getCarrier();

    /**
     * Launches the url
     * 
     * @param url
     * @return whether the launch was successful
     */
    public boolean launchUrl(String url);

    /**
     * Uploads a movie file to youtube
     * 
     * @param filePath
     *            file path of the file to upload
     * @param category
     *            video category
     * @param longitude
     * @param latitude
     * @param title
     *            the title of the video
     * @param description
     *            description of the video
     * @throws WelvavexException
     */
    public String uploadToYoutube(String filePath, int category,
            double longitude, double latitude, String title,
            String description) throws WelvavexException;

    /**
     * Retrieves the string entered into a text box by the user
     * 
     * @param textBox
     *            the CustomTextBox instance containing the string to return
     * @return the string contained in the text box
     */
    public String getTextInput(CustomTextBoxWidget textBox);

    /**
     * Returns the height multiplier for the devices screen resolution
     * 
     * @return
     */
    public double getHeightMultiplier();

    /**
     * Initializes and stores the current configuration settings into the
     * getProperty method
     */
    public void initConfigSettings();

    /**
     * Rerturns the full phone number
     * 
     * @return
     */
    public String getPhoneNumber();

    /**
     * Returns the log file size in bytes. Used to determine if an upload attempt is valid.
     * Can be changed based on upload expected latency.
     * 
     * @return Log file size or "0" as a string
     */
    public String getPackageSize();

    /**
     * A setting for suppressing the device vibrate at program start. Loading
     * clips play sounds before the first scene is shown, so this is used to
     * silence that really fast tactile feedback sound on startup
     * 
     * @param suppress
     */
    public void setSuppressVibrate(boolean suppress);

    /**
     * Gets contents of the given file in a byte array. Exception will be thrown
     * if the file is empty.
     * 
     * @param fileName
     *            name of the file
     * @return contents contained in the file as a byte array
     * @throws IOException
     *             thrown on an IO error, or if the file length is zero
     */
    public byte[] getFile(String fileName) throws IOException;

    /**
     * Saves a file with the given name and the given data. If the file already
     * exists, the file is overwritten.
     * 
     * @param fileName
     *            name of the file to save data to
     * @param data
     *            data to save to the file
     * @throws IOException
     *             thrown if there is an IO error
     */
    public void writeFile(String fileName, byte[] data) throws IOException;

    /**
     * If the file does not exist, creates an empty file. Otherwise touches the
     * file with the current time.
     * 
     * @param fileName
     * @throws IOException
     */
    public void touchFile(String fileName) throws IOException;

    /**
     * Deletes the file with the given name.
     * 
     * @param fileName
     *            name of the file
     * @throws IOException
     *             thrown if there is an IO error
     */
    public void deleteFile(String fileName) throws IOException;

    /**
     * Returns a vector of the files in the given directory. The path should
     * take into account the file system roots.
     * 
     * @param path
     *            the path to look for files in
     * @return the vector of files
     * @throws IOException
     *             thrown if there's a problem opening the path
     */
    public Vector listFiles(String path) throws IOException;

    /**
     * Sub-directories and their file counts are returned in the
     * subDirectoriesAndFileCount vector.
     * 
     * @param path
     * @param subDirectoriesAndFileCount
     * @throws IOException
     */
    public void listDirectories(String path, Vector subDirectoriesAndFileCount)
            throws IOException;

    /**
     * Returns a count of all the files in the given directory (including
     * sub-directories)
     * 
     * @param path
     *            path in the file system that the counting should happen in
     * @return the number of files found
     */
    public int totalNumberOfFilesInDirectory(String path) throws IOException;

    /**
     * Returns an array of strings with the names of the different record stores
     * installed in the application
     */
    public String[] listRecordStores();

    /**
     * Deletes the record store with the given name.
     * 
     * @param recordStoreName
     *            record store name
     * @throws RecordStoreNotFoundException
     *             thrown
     */
    public void deleteRecordStore(String recordStoreName)
            throws RecordStoreNotFoundException, RecordStoreException;

    /**
     * Returns TRUE if the application supports device identifiers and false
     * there are (for example) security concerns
     * 
     * @return
     */
    public boolean supportsDeviceId();

    /**
     * Returns true if "software defined" buttons are supported and false
     * otherwise.
     * 
     * @return
     */
    public boolean supportsTouchEvents();

    /**
     * Returns the device id as a string.
     * 
     * @return
     */
    public String getDeviceId();

    /**
     * Returns a unique system ID for use with authenticating filters
     * 
     * @return the system ID.
     */
    public String getAuthenticationConnectionString();

    /**
     * Returns a RecordStore given a base name for a record store.
     * 
     * @param recordStoreName
     *            unprefixed name of the record store to open
     * @param create
     *            create the record store if it doesn't already exist
     * @return a default RMS implementation for the given platform
     * @throws RecordStoreException
     * @throws RecordStoreNotFoundException
     * @throws RecordStoreFullException
     */
    public RecordStore openRecordStore(String recordStoreName, boolean create)
            throws RecordStoreFullException, RecordStoreNotFoundException,
            RecordStoreException;

    /**
     * Returns the manufactuerer of the device
     * 
     * @return
     */
    public String getManufacturerName();

    /**
     * Returns the locale of the device
     * 
     * @return
     */
    public String getLocale();

    /**
     * Returns the name of the device
     * 
     * @return
     */
    public String getDeviceName();

    /**
     * Returns the license key that corresponds to the given appKey
     * 
     * @param appKey
     *            the key that is passed to the platform provider
     * @return the license key that corresponds to the given appKey
     */
    public String getAppLicenseKey(String appKey);

    /**
     * Returns the property that corresponds to the given property name.
     * 
     * @param propertyName
     *            the property name to retrieve
     * @return the property that corresponds to the given property name
     */
    public String getProperty(String propertyName);

    /**
     * Creates and returns a new {@link ImageWrapper} given an input stream
     * 
     * @param stream
     *            the input stream to use to initialize a new image
     * @return a new {@link ImageWrapper}
     * @throws IOException
     */
    public ImageWrapper createImage(InputStream stream) throws IOException;

    /**
     * Creates and returns a new {@link ImageWrapper} given an image data array.
     * 
     * @param imageData
     *            the image data used to create a new {@link ImageWrapper}
     * @param offset
     * @param length
     * @return a new {@link ImageWrapper}
     */
    public ImageWrapper createImage(byte[] imageData, int offset, int length);

    /**
     * Creates and returns a new {@link ImageWrapper} given an image data array.
     * and the image scale expected when redering
     * 
     * @param imageData
     *            the image data used to create a new {@link ImageWrapper}
     * @param offset
     * @param length
     * @param scale
     *            the scaling factor
     * @return a new {@link ImageWrapper}
     */
    public ImageWrapper createImage(byte[] imageData, int offset, int length,
            int scale);

    /**
     * Creates a new {@link ImageWrapper} given a RGB array, image width, and
     * image height.
     * 
     * @param rgbData
     *            the image's full RGB data
     * @param width
     *            the image's width in pixels
     * @param height
     *            the image's height in pixels
     * @param processAlpha
     *            whether the alpha channel of the RGB data is used
     * @return a new {@link ImageWrapper} given a RGB array, image width, and
     *         image height.
     */
    public ImageWrapper createImage(int[] rgbData, int width, int height,
            boolean processAlpha);

    /**
     * Returns a new {@link GraphicsWrapper} given an {@link ImageWrapper} to
     * render into.
     * 
     * @param imageToRenderInto
     *            the image to render into (offscreen)
     * @return a new {@link GraphicsWrapper} given an {@link ImageWrapper} to
     *         render into.
     */
    public GraphicsWrapper getGraphicsWrapper(ImageWrapper imageToRenderInto);

    /**
     * Returns a new {@link ImageWrapper} given an image file location and name
     * 
     * @param name
     *            the file location / name of the image to create as an
     *            {@link ImageWrapper}
     * @return a new {@link ImageWrapper} given an image file location and name
     * @throws IOException
     */
    public ImageWrapper createImage(String name) throws IOException;

    /** Creates a new blank {@link ImageWrapper} of the given size in pixels, to render into. */
    public ImageWrapper createImage(int width, int height);

    /**
     * Creates a network request to fulfill a request for a large data post
     * 
     * @param urlToSend
     * @param streamToReadData
     * @param networkIOListener
     * @param requestProperties
     * @throws WelvavexNetworkException
     */
    public NetworkRequest createNetworkRequest(String urlToSend,
            InputStream streamToReadData, NetworkIOListener networkIOListener,
            Hashtable requestProperties) throws WelvavexNetworkException;

    /**
     * Creates a network request to send data
     * 
     * @param urlToSend
     * @param dataToSend
     * @param networkIOListener
     * @param requestProperties
     * @throws WelvavexNetworkException
     */
    public NetworkRequest createNetworkRequest(String urlToSend,
            byte[] dataToSend, NetworkIOListener networkIOListener,
            Hashtable requestProperties) throws WelvavexNetworkException;

    /**
     * Generates the slight vibrate the device may support
     */
    public void generateTactileFeedback();

    /**
     * Generate a calendar object based on the default timezone
     * 
     * @return
     */
    public Calendar getGregorianCalendarInstance(int year, int month, int day,
            int hours, int min, int sec);

    /**
     * Generates a calendar object based on a given timezone
     * 
     * @param tz
     * @return
     */
    public Calendar getGregorianCalendarInstance(TimeZone tz);

    /**
     * Returns true if the application is being run in a simulated environment
     * 
     * @return
     */
    public boolean isSimulator();

    /**
     * Returns the last modification date of the file
     * 
     * @param filename
     * @return
     * @throws IOException
     */
    public long getModificationDate(String filename) throws IOException;

    /**
     * Returns the current file size.
     * 
     * @param filename
     *            A full path and name of the file
     * @return The size of the file.
     * @throws IOException
     */
    public long getFileSize(String filename) throws IOException;

    /**
     * Returns an InputStream so that arbitrarily large data can be read without
     * ever having to hold more than a buffer's worth of the data in memory at
     * any given moment. Be sure you understand how to properly use an
     * InputStream before using it for the first time. It is advisable to read
     * in a byte array of a specified length, and then parse through the buffer
     * one byte at a time. You will be exceedingly slow if you read in each byte
     * then use it, and then read in another byte.
     * 
     * @param filename
     *            The file to retrieve
     * @return an InputStream of the data within the filename file.
     * @throws IOException
     *             Thown if something happened during a file read/write.
     */
    public InputStream getFileAsInputStream(String filename) throws IOException;

    /**
     * returns whether the given filename exists in the filesystem already
     * 
     * @param filename
     *            Full name of the file (path & extension)
     * @return true, if the file does exist.
     * @throws IOException
     */
    public boolean fileExists(String filename) throws IOException;

    /**
     * Returns the display screen for the application; this is container that
     * renders to the various views
     * 
     * @return
     */
    public DisplayScreen getDisplayScreen();

    /**
     * Returns the {@link MediaPlayer} installed by default in the operating
     * system.
     * 
     * @return the {@link MediaPlayer} installed by default in the operating
     *         system.
     */
    public MediaPlayer getMediaPlayer();

    /**
     * Returns a resource {@link InputStream} to the given resource name
     * 
     * @param resourceName
     * @return a resource {@link InputStream} to the given resource name
     */
    public InputStream getResource(String resourceName);

    /**
     * Vibrates the device
     * 
     * @param duration
     */
    public void vibrate(int duration);
}
