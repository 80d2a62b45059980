/*
 * Downloads a file from a URL on a background thread into a directory under external storage. The
 * caller packs the URL and the directory into one bracketed, comma-separated argument.
 * doInBackground parses it, refuses any path that escapes the storage root, and streams the
 * response to disk. Errors are only logged, the result is always null, and onPostExecute logs
 * completion either way.
 */
package uk.co.veltebex.boogiebounce.utils;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends AsyncTask<String, String, String> {

    private static final int BUFFER_SIZE = 4096;

    // args[0] has the form "[url, directory]"
    @Override
    protected String doInBackground(String... args) {
        String[] newArgs = args[0].split(",");
        newArgs[0] = newArgs[0].substring(1);
        String fileName = newArgs[0].substring(newArgs[0].lastIndexOf("/") + 1);
        String fileDirectory = newArgs[1].substring(0, newArgs[1].length() - 1).trim();
        Log.i("[Swof]", "Args 1: " + newArgs[0]);
        Log.i("[Swof]", "Args 2: " + newArgs[1]);
        try {
            URL url = new URL(newArgs[0]);
            Log.i("[Swof]", "Async url: " + url);
            URLConnection c = url.openConnection();
            c.connect();

            // download the file
            File storageRoot = Environment.getExternalStorageDirectory();
            // This is plain string concatenation, so the directory needs its own leading
            // separator.
            File targetDir = new File(storageRoot.toString() + fileDirectory);
            File newFile = new File(targetDir, fileName);
            // The canonical checks reject a directory that resolves outside external storage. They
            // also reject a file name, such as one with "..", whose real parent is not the target
            // directory.
            if (!isWithin(storageRoot, targetDir)
                    || !targetDir.getCanonicalFile().equals(newFile.getCanonicalFile().getParentFile())) {
                Log.e("[Swof]", "Error: invalid download location " + newFile);
                return null;
            }
            try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                 OutputStream output = new FileOutputStream(newFile)) {

                int bytesRead;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }

                output.flush();
            }
        } catch (Exception e) {
            Log.e("[Swof]", "Error: " + e.getMessage());
        }

        return null;
    }

    /**
     * Adding the trailing separator before the prefix test stops a sibling such as "/sdcard2" from
     * counting as inside "/sdcard".
     */
    private static boolean isWithin(File base, File dir) throws java.io.IOException {
        String basePath = base.getCanonicalPath();
        String dirPath = dir.getCanonicalPath();
        return dirPath.equals(basePath) || dirPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    @Override
    protected void onPostExecute(String unused) {
        Log.i("[Swof]", "File Download complete.");
    }
}
