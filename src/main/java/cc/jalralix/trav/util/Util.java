package cc.jalralix.trav.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import world.trav.util.DialogUtils;
import world.trav.util.KeyboardUtil;

/**
 * Static helpers of the Java screens: date formats, dialogs, keyboard, animation times, image resizing.
 */
public class Util {

    private static final String STANDARD_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    public static int getConfigShortAnimTime(Context context) {
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public static long getConfigLongAnimTime(Context context) {
        return context.getResources().getInteger(android.R.integer.config_longAnimTime);
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Day label, e.g. "5 Mar 2018". */
    @NonNull
    public static String getPrettyDate(Date date) {
        return format("d MMM yyyy", date);
    }

    /** Day label as the journal web pages show it, e.g. "Monday, 5 March 2018". */
    public static String getWebPrettyDate(Date date) {
        return format("EEEE, d MMMM yyyy", date);
    }

    /** Day key "yyyy-MM-dd". */
    public static String getStandardDate(Date date) {
        return format("yyyy-MM-dd", date);
    }

    /** "yyyy-MM-dd HH:mm:ss", the format the journal files and the server use. */
    public static String getStandardDateTime(Date date) {
        return format(STANDARD_DATE_TIME, date);
    }

    /** 12 digits "yyMMddHHmmss", as diary ids (Diary.newDiaryId). */
    public static String getIDStyleDate(Date date) {
        return format("yyMMddHHmmss", date);
    }

    /** 14 digits "yyyyMMddHHmmss". */
    public static String getCompatDate(Date date) {
        return format("yyyyMMddHHmmss", date);
    }

    /** 17 digits "yyyyMMddHHmmssSSS", so change files sort by name in time order. */
    public static String getCompatMiliDate(Date date) {
        return format("yyyyMMddHHmmssSSS", date);
    }

    /** Time of day as digits "HHmmss", read as a number for ordering within a day. */
    public static String getCompatTime(Date date) {
        return format("HHmmss", date);
    }

    /** Date and time of a millisecond timestamp in the device locale. */
    public static String getDateWithLocale(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /** Drops trailing white space and line breaks. */
    public static String trimEnding(String text) {
        return text.replaceFirst("\\s+$", "");
    }

    /** Short count, e.g. 950, "1.2K", "3.4M". */
    public static String getPrettyNumber(int number) {
        if (number < 1000) return String.valueOf(number);
        if (number < 1000000) return trimZero(number / 1000.0) + "K";
        return trimZero(number / 1000000.0) + "M";
    }

    private static String trimZero(double value) {
        String s = String.format(java.util.Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    public static void showDialog(Context context, String title, String message) {
        DialogUtils.INSTANCE.show(context, title, message);
    }

    public static void showYNDialog(Context context, String title, String message,
                                    DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("Yes", yes).setNegativeButton("No", no).show();
    }

    public static void hideKeyboard(View view) {
        KeyboardUtil.Companion.hideKeyboard(view);
    }

    public static void showKeyboard(EditText editText) {
        KeyboardUtil.Companion.showKeyboard(editText);
    }

    /**
     * Writes a JPEG copy of source into folder under the same name, scaled so that its longer side
     * is at most maxSize pixels (never enlarged), and returns that file.
     */
    public static File createResizedImage(Context context, File folder, File source, int maxSize) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) {
            throw new IOException("unable to decode " + source.getPath());
        }
        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        if (!folder.exists()) folder.mkdirs();
        File resized = new File(folder, source.getName());
        OutputStream out = new FileOutputStream(resized);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return resized;
    }

    /** File paths and file:// uris of images, as world.trav.util.Uri handles them. */
    public static class Uri {
        public static String getPath(android.net.Uri uri) {
            return world.trav.util.Uri.INSTANCE.getPath(uri);
        }

        public static android.net.Uri getUri(String path) {
            return world.trav.util.Uri.INSTANCE.getUri(path);
        }

        public static boolean isFileExists(android.net.Uri uri) {
            return world.trav.util.Uri.INSTANCE.isFileExists(uri);
        }
    }

    /** Dates as the server's journal JSON writes them. */
    public static class MobileDiaryJson {
        /** Parses "yyyy-MM-dd HH:mm:ss"; a null or malformed value throws ParseException. */
        public static Date getStandardDate(String value) throws ParseException {
            if (value == null) throw new ParseException("null date", 0);
            return new SimpleDateFormat(STANDARD_DATE_TIME).parse(value);
        }
    }
}
