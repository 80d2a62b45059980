package uk.co.veltebex.boogiebounce.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date, time and colour helpers shared by the screens, and the app's error dialog.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Turns a server date-time ("yyyy-MM-dd HH:mm:ss", or just the date) into a date a person
     * reads, such as "5 March 2021". A value that is not a date, "null" included, is returned as
     * it is.
     */
    public static String getUserFriendlyDate(String serverDate) {
        Date date = parseDate(serverDate);
        if (date == null) {
            return serverDate;
        }
        return new SimpleDateFormat("d MMMM yyyy", Locale.UK).format(date);
    }

    /**
     * Reads "yyyy-MM-dd", or the date part of "yyyy-MM-dd HH:mm:ss", into a Calendar at the start
     * of that day. An unreadable value gives today.
     */
    public static Calendar getDateFromString(String date) {
        Calendar calendar = Calendar.getInstance();
        Date parsed = parseDate(date);
        if (parsed != null) {
            calendar.setTime(parsed);
        }
        return calendar;
    }

    private static Date parseDate(String date) {
        if (date == null || date.length() < 10) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.setLenient(false);
        try {
            return format.parse(date.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The view's background colour with its alpha set to the given transparency (0 to 255). A
     * view without a plain colour background gives translucent black.
     */
    public static int getAlphaColour(View view, int transparency) {
        Drawable background = view.getBackground();
        int colour = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.BLACK;
        return Color.argb(transparency, Color.red(colour), Color.green(colour), Color.blue(colour));
    }

    /**
     * A duration in milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatMillis(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.UK, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.UK, "%d:%02d", minutes, seconds);
    }

    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
