/*
 * Holds one workout history entry as plain fields with getters and setters, with no checks on the
 * values. HistoryListAdapter reads its title, timestamp and duration to build each row.
 */
package uk.co.veltebex.boogiebounce.ui.profile;

import android.net.Uri;

public class HistoryModel {

    private int id;
    private int routine_id;
    /**
     * Seconds, since HistoryListAdapter splits it with /60 and %60 for display.
     */
    private int duration;
    /**
     * Timestamp text. HistoryListAdapter shows its first 10 characters as the date and parses it
     * for the month name.
     */
    private String created_at;
    private String title;
    private int calories;
    private Uri videoUri;
    private int offline;
    private String filename;
    private Uri thumbnailUri;

    /**
     * Arguments map in order: historyID to id, routineID to routine_id, time to duration,
     * timeStamp to created_at, name to title, cals to calories, then the video URI, off to
     * offline, fn to filename and the thumbnail URI.
     */
    public HistoryModel(int historyID, int routineID, int time, String timeStamp, String name, int cals, Uri vidUri, int off, String fn, Uri thumbUri) {

        id = historyID;
        routine_id = routineID;
        duration = time;
        created_at = timeStamp;
        title = name;
        calories = cals;
        videoUri = vidUri;
        offline = off;
        filename = fn;
        thumbnailUri = thumbUri;

    }

    public int getId() {
        return id;
    }
    public void setId(int historyID) {
        this.id = historyID;
    }

    public int getRoutine_id() { return routine_id;  }
    public void setRoutine_id(int routineID) { this.routine_id = routineID; }

    public int getDuration() {
        return duration;
    }
    public void setDuration(int time) {
        this.duration = time;
    }

    public String getCreated_at() {
        return created_at;
    }
    public void setCreated_at(String timeStamp) {
        this.created_at = timeStamp;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String name) {
        this.title = name;
    }

    public int getCalories() {
        return calories;
    }
    public void setCalories(int cals) {
        this.calories = cals;
    }

    public Uri getVideoUri() { return videoUri; }
    public void setVideoUri(Uri video) { this.videoUri = video; }

    public int getOffline() { return offline; }
    public void setOffline(int off) { this.offline = off; }

    public String getFilename() { return filename; }
    public void setFilename(String fn) { this.filename = fn; }

    public Uri getThumbnailUri() { return thumbnailUri; }
    public void setThumbnailUri(Uri thumb) { this.thumbnailUri = thumb; }

}
