package com.dalmenia.abv;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtil {
    private static final String TAG = "AppUtil";
    /**
     * Built once when the class loads. Every copy target below is resolved against this path.
     */
    public static String BinderDirectoryPath = Environment.getExternalStorageDirectory().toString() + "/My Binders";

    /*****************************************************************************************************************
     * Convert the float pixel to the DP value
     * ****************************************************************************************************************/
    public static float dpFromPx(final Context context, final float px) {
        // Example: 48 px at density 2.0 gives 24 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /*****************************************************************************************************************
     * Convert the float DP to the pixel value
     * ****************************************************************************************************************/
    public static float pxFromDp(final Context context, final float dp) {
        // Example: 24 dp at density 1.5 gives 36 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /******************************************************************************************************************
     * Copies the help binder stored in the assets to the binder directory, unless a binder with the same name
     * (which includes the app version) already exists there.
     */
    public static void updateHelpBinder(Context context) {
        Log.i(TAG, "Checking for help binder update...");

        try (InputStream is = context.getAssets().open("Help.bdrx")) {
            String appVersion = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionName;
            // The version is part of the name, so each app version copies the help binder once. A
            // file already carrying this name is kept, because force is false.
            String helpBinderName = String.format("Getting Started Help Binder (%s).bdrx", appVersion);

            writeStreamToBinderDirectory(is, helpBinderName, false);
            File helpBinder = new File(String.format("%s/%s", BinderDirectoryPath, helpBinderName));
            // Registers the file with the media scanner so other apps can see it. This also runs
            // when the copy was skipped.
            MediaScannerConnection.scanFile(context, new String[]{helpBinder.getAbsolutePath()}, null, null);

        } catch (Exception e) {
            // Any failure, such as a missing asset or a failed package lookup, is only logged and
            // never reaches the caller.
            Log.e(TAG, String.format("Couldn't copy the help binder: %s", e.toString()));
        }
    }

    /*****************************************************************************************************************
     * Copies a file (given its path) to the My Binders external storage directory. Returns the final file path if the
     * copy was successful. Otherwise it returns null.
     * ***************************************************************************************************************/
    public static String copyToBinderDirectory(String fileToCopyPath) {
        File fileToCopy = new File(fileToCopyPath);
        if (fileToCopy.exists()) {
            try (FileInputStream is = new FileInputStream(fileToCopy)) {
                // With force set, an existing file of the same name gets a numbered name instead
                // of stopping the copy.
                return writeStreamToBinderDirectory(is, fileToCopy.getName(), true);
            } catch (IOException e) {
                Log.e(TAG, String.format("Couldn't copy to the binder directory: %s", e.toString()));
                return null;
            }
        } else {
            return null;
        }
    }

    /*****************************************************************************************************************
     * Copies a file (given its URI) to the My Binders external storage directory. Returns the final file path if the
     * copy was successful. Otherwise it returns null.
     * ***************************************************************************************************************/
    public static String copyToBinderDirectory(ContentResolver cr, Uri fileToCopy) {
        String from = getContentName(cr, fileToCopy);

        try (InputStream is = cr.openInputStream(fileToCopy)) {
            return writeStreamToBinderDirectory(is, from, true);

        } catch (IOException e) {
            Log.e(TAG, String.format("Couldn't copy to the binder directory: %s", e.toString()));
            return null;
        }
    }

    /******************************************************************************************************************
     * Writes an input stream to the My Binders directory.
     * ****************************************************************************************************************/
    private static String writeStreamToBinderDirectory(InputStream is, String targetFilename, boolean force) throws IOException {
        File targetFile = new File(String.format("%s/%s", BinderDirectoryPath, targetFilename));

        // The target has to stay inside the binder directory.
        try {
            // Canonical paths resolve "..", so a name like "../x.bdrx" resolves outside the
            // directory and returns null.
            String basePath = new File(BinderDirectoryPath).getCanonicalPath();
            String targetPath = targetFile.getCanonicalPath();
            // The appended separator keeps a sibling such as "My Binders2/..." from passing the
            // prefix test, and rejects the directory itself.
            if (!targetPath.startsWith(basePath + File.separator)) {
                Log.e(TAG, String.format("Target file is outside the binder directory: %s", targetFilename));
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, String.format("Couldn't resolve the target file path: %s", e.toString()));
            return null;
        }

        File parent = targetFile.getParentFile();

        // Creates the binder directory on first use, including missing parents.
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                Log.e(TAG, String.format("Couldn't create directory: %s", parent.toString()));
                return null;
            }
        }

        // Don't do anything if the file already exists.
        if (!force && targetFile.exists()) {
            // Callers get null both here and on failure, so a skipped copy looks the same as a
            // failed one.
            Log.i(TAG, "File already exists. Not copying.");
            return null;
        } else {

            // Keep incrementing the target file name until it's new.
            int inc = 1;
            while (targetFile.exists()) {
                // Strips ".bdrx" and any "-digits" before it, then appends the counter.
                // "Book.bdrx" becomes "Book-1.bdrx", then "Book-2.bdrx". Numbering restarts at 1,
                // so "Book-5.bdrx" is tried as "Book-1.bdrx". A name without ".bdrx" keeps its
                // extension: "Book.pdf" becomes "Book.pdf-1.bdrx".
                String originalTargetFilePath = targetFile.getAbsolutePath().replaceAll("(?:-\\d*)?\\.bdrx", "");
                String incrementedTargetFilePath = originalTargetFilePath +
                        String.format("-%s.bdrx", inc);
                targetFile = new File(incrementedTargetFilePath);
                inc++;
                Log.w(TAG, String.format("File already exists, trying an incremented file name: %s", incrementedTargetFilePath));
            }
            // Do the copy.
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                // ownerOnly is false, so the write permission is requested for all users.
                targetFile.setWritable(true, false);
                // copyStreams closes both streams on success; the callers and this block close
                // them on failure. The path is returned only if every byte was written.
                return copyStreams(is, fos) ? targetFile.getAbsolutePath() : null;
            }
        }
    }

    /*****************************************************************************************************************
     * Pipes data from an input stream to an output stream.
     * ***************************************************************************************************************/
    private static boolean copyStreams(InputStream in, OutputStream out) {
        boolean result = true;

        try {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, String.format("Failed to copy streams: %s", e.toString()));
            result = false;
        }

        return result;
    }

    /*****************************************************************************************************************
     * Gets the title for the File (Uri) we wanna copy
     * ***************************************************************************************************************/
    private static String getContentName(ContentResolver resolver, Uri uri) {
        // A single content URI yields one row, which holds the display name. Without a cursor or
        // a row the name is null.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex returns -1 when the provider has no display name column. The name is
            // then null.
            if (nameIndex >= 0) {
                return cursor.getString(nameIndex);
            } else {
                return null;
            }
        }
    }

    /******************************************************************************************************************
     * Returns the perceived brightness of the color, from 0 (dark) to 255 (bright).
     * ****************************************************************************************************************/
    public static int brightness(int color) {

        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);

        // The weights sum to 1.0, which keeps the result within 0..255. White gives sqrt(65025) =
        // 255. Pure red 255 gives sqrt(0.241 * 65025), about 125.
        return (int) Math.sqrt(R * R * .241 + G * G * .691 + B * B * .068);
    }

}
