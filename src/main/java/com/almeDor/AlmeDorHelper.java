/*
 * Downloads a CMS options XML for one application id into the assets folder of a product flavor
 * directory. main takes the id and the directory and appends the id and a fixed cmsVersion to the
 * server URL. prepareCmsDataFiles then checks the URL's shape and the directory and calls
 * downLoadCmsData, which streams the response into cmsData.xml. The static fields hold the state
 * these methods share, so main must set them before the other two run.
 */
package com.almeDor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AlmeDorHelper {

    final static String TAG = "CmsData: ";
    static String applicationIdForCurrentProductFlavor;
    /**
     * The identity value is empty until main appends the application id.
     */
    private static String serverSkript ="http://cms.example/NEWCMS/getOptions.php?identity=";
    private static String cmsDataPath;
    private static String currentProductFlavorPath;

    /**
     * Size in bytes of the copy buffer.
     */
    private static final int size = 1024;

    /**
     * Returns true only when cmsData.xml ends up non-empty, whether or not an exception was
     * logged.
     */
    private static boolean downLoadCmsData()  {
        System.out.println(AlmeDorHelper.TAG + "Preuzimam cmsData za " + applicationIdForCurrentProductFlavor);
        boolean downloaded = false;
        File theDir = new File(cmsDataPath);
        if (!theDir.exists()) {
            // mkdir creates only the last level; its parent is the flavor directory the caller has
            // already checked.
            theDir.mkdir();
        }
        OutputStream outStream = null;
        File cmsDataFile=new File(cmsDataPath, "cmsData.xml");
        InputStream input = null;
        boolean failed = false;
        try {


            byte[] buffer;
            int byteRead;

            URL url = new URL(serverSkript);

            // The file is opened before the connection, so a failed connection still leaves an
            // empty cmsData.xml.
            outStream = new BufferedOutputStream(new FileOutputStream(cmsDataFile));

            URLConnection
                    connection =url.openConnection();
            input = connection.getInputStream();
            buffer = new byte[size];

            // read returns -1 at end of stream; each chunk is written with its real length, so a
            // final read of 300 bytes writes only 300.
            while ((byteRead = input.read(buffer)) != -1) {
                outStream.write(buffer, 0, byteRead);
            }


        } catch (Exception e) {
           e.printStackTrace();
            failed = true;
            System.out.println();
            System.out.println();
            System.err.println(AlmeDorHelper.TAG + "Greska kod preuzimanja za " + applicationIdForCurrentProductFlavor);
            System.out.println();
            System.out.println();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (outStream != null) {
                    outStream.close();
                    if (failed) {
                        // A request that fails midway leaves an empty file, as one that fails at once.
                        new FileOutputStream(cmsDataFile).close();
                    }
                }
            } catch (IOException e) {
                if (e != null && e.getMessage() != null) {
                    System.err.println(AlmeDorHelper.TAG + "Download error za" + applicationIdForCurrentProductFlavor + " " + e.getMessage());
                }
            }
        }
        // Success means a non-empty file; a failed download has left it empty.
        if (cmsDataFile.exists() && cmsDataFile.length() > 0) {
            System.out.println(AlmeDorHelper.TAG + "USPESNO preuzet "+ "cmsData za " + applicationIdForCurrentProductFlavor + " Velicina: " + cmsDataFile.length());
            downloaded = true;
        } else {
            System.err.println(AlmeDorHelper.TAG + "NEUSPESNO preuzet cmsData za " + applicationIdForCurrentProductFlavor);
        }

        return downloaded;
    }

    private static void prepareCmsDataFiles() {
        int lastIndex = serverSkript.lastIndexOf("/");
        // For example, ".../NEWCMS/getOptions.php?identity=app&cmsVersion=3.5.1" passes, since it
        // has a dot and its last slash is not the final character; a URL ending in "/" is
        // rejected.
        if (serverSkript.lastIndexOf(".") < 1 || lastIndex < 0 || lastIndex >= serverSkript.length() - 1) {
            System.err.println("URL za cmsData nije validan !!!");
        } else {
            File currentProductFlavor = new File(currentProductFlavorPath);
            // Download only into an existing product flavor directory
            if (currentProductFlavor.exists()) {

                cmsDataPath = currentProductFlavorPath + "/assets";
                downLoadCmsData();

            }

        }
    }


    // args: application id, product flavor directory
    public static void main(String[] args) {
        // With any other argument count the program does nothing.
        if(args!=null&&args.length==2) {
            applicationIdForCurrentProductFlavor=args[0];
            // An id of "com.app" yields "...?identity=com.app&cmsVersion=3.5.1".
            serverSkript+=applicationIdForCurrentProductFlavor + "&cmsVersion="
                    +  "3.5.1";
            currentProductFlavorPath= args[1];
            prepareCmsDataFiles();
        }

    }
}
