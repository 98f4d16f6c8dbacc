package com.welvavex.mobile.android.file;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    private static String ERROR_TITLE_SDCARD = "ERROR SDCard";

    private static String ERROR_MSG_SDCARD = "Your SDCard isn't currently available. Please insert it.";

    private static String ERROR_MSG_SDCARD_WRITE = "Can't write to the SDCard.";

    /**
     * Checks to see if the SDCard is available and writeable.
     * <p>
     * 
     * @return a boolean telling if the sdcard is available and if it can be
     *         written.
     */
        public static boolean sdcardAvail( String errorTitle,  String errorMsg) {
            boolean result = true;
            String path = "";

            File defaultDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            path = defaultDir.getAbsolutePath();

            if (!defaultDir.exists()) {
                errorTitle = ERROR_TITLE_SDCARD;
                errorMsg = ERROR_MSG_SDCARD;
                result = false;
            } else if (!(defaultDir.canWrite())) {
                errorTitle = ERROR_TITLE_SDCARD;
                errorMsg = ERROR_MSG_SDCARD_WRITE;
                result = false;
            }

            return result;
     }
}
