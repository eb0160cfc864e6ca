/*
 * Appends timestamped, level-tagged lines to a per-address text file and reads such a file back
 * whole. One shared instance, made by getInstance from the first context it gets, holds that
 * context. d, i, w and e build a line and pass it to WriteToFile. WriteToFile and ReadFromFile map
 * an address to the same file in the folder from getFilesDirectory.
 */
package com.prirator.tools;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogTool {

    private static LogTool instance = null;
    private Context mContext;

    private LogTool(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the first context passed in; later calls return the same instance and ignore their
     * argument.
     */
    public static LogTool getInstance(Context context) {
        if (instance == null) {
            instance = new LogTool(context);
        }
        return instance;
    }

    /**
     * Each level method writes "<timestamp> D/<msg>" plus a newline; only the letter after the
     * timestamp differs.
     */
    public void d(String address, String msg) {
        String data = GetTimeStamp() + " D/" + msg + "\n";
        WriteToFile(address, data);
    }

    public void i(String address, String msg) {
        String data = GetTimeStamp() + " I/" + msg + "\n";
        WriteToFile(address, data);
    }

    public void w(String address, String msg) {
        String data = GetTimeStamp() + " W/" + msg + "\n";
        WriteToFile(address, data);
    }

    public void e(String address, String msg) {
        String data = GetTimeStamp() + " E/" + msg + "\n";
        WriteToFile(address, data);
    }

    public void WriteToFile(String address, String data) {
        // Colons become underscores, so "12:34" is written to "12_34.txt"; ReadFromFile applies
        // the same mapping.
        address = address.replace(":", "_");
        File logFile = new File(LogTool.getInstance(mContext).getFilesDirectory(), address + ".txt");
        FileOutputStream outputStream;
        try {
            // Append mode adds to the end of the file and creates it if absent; open or write
            // errors are printed, not thrown.
            outputStream = new FileOutputStream(logFile, true);
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the file byte by byte into memory and decodes it with the default charset. Returns ""
     * when the file cannot be opened and null when a read fails partway.
     */
    public String ReadFromFile(String address) {

        address = address.replace(":", "_");
        String output;
        File logFile = new File(LogTool.getInstance(mContext).getFilesDirectory(), address + ".txt");
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(logFile);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            output = null;
            try {
                int tb = inputStream.read();
                while (tb != -1) {
                    byteArrayOutputStream.write(tb);
                    tb = inputStream.read();
                }
                inputStream.close();
            } catch (IOException e) {
                return output;
            }
            output = byteArrayOutputStream.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            output = "";
        }
        return output;

    }

    /**
     * Returns a "files" folder under the public Downloads directory, creating it and any missing
     * parents first; an existing folder is left as it is.
     */
    private File getFilesDirectory() {
        String cachePath;
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                && mContext.getExternalCacheDir() != null) {
            cachePath = mContext.getExternalCacheDir().getPath();
        } else {
            cachePath = mContext.getCacheDir().getPath();
        }


        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File file = new File(path + File.separator + "files");
        file.mkdirs();
        return file;
    }

    public static String GetTimeStamp() {
        // Month/day and 24-hour time with seconds, no year, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");
        return sdf.format(new Date());
    }

}
