package com.prirator.data;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FinderImageTool {

    private static FinderImageTool instance = null;
    private Context mContext;

    private FinderImageTool(Context context) {
        mContext = context;
    }

    /**
     * The context from the first call is kept for every later call.
     */
    public static FinderImageTool getInstance(Context ctx) {
        if (instance == null) {
            instance = new FinderImageTool(ctx);
        }
        return instance;
    }

    /**
     * get the image file uri with the address from the tag
     */
    public Uri getImageFileUri(String address) {
        // Colons become underscores, so "AA:BB:CC" gives the file name "AA_BB_CC". An empty
        // address maps to "temp", so every empty address shares that one file.
        String fileName = address.replace(":", "_");
        if (fileName.equals("")) {
            fileName = "temp";
        }
        File tmpFile = new File(getFilesDirectory(), fileName);
        return Uri.fromFile(tmpFile);
    }

    /**
     * Get and create if neccessary the directory where the application stores its
     * files.
     *
     * @return the files directory
     */
    private File getFilesDirectory() {
        String cachePath;
        // The external cache is used when the media is mounted or is not removable, and is there;
        // otherwise the internal cache is used.
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) && mContext.getExternalCacheDir() != null) {
            cachePath = mContext.getExternalCacheDir().getPath();
        } else {
            cachePath = mContext.getCacheDir().getPath();
        }

        File file = new File(cachePath + File.separator + "files");
        // Creates the "files" folder on first use and does nothing if it already exists.
        file.mkdirs();
        return file;
    }

    /**
     * delete the image file with the address
     * file name consist without ":"
     * @param address the address used as image file name
     *
     * @return true if success to delete
     */
    public boolean deleteImageFile(String address) {
        // Uses the same colon mapping and "temp" fallback for an empty address as getImageFileUri.
        String fileName = address.replace(":", "_");
        if (fileName.equals("")) {
            fileName = "temp";
        }
        File tmpFile = new File(getFilesDirectory(), fileName);
        return tmpFile.delete();
    }

}
