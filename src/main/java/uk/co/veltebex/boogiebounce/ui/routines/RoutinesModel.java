/*
 * Holds one routine entry as built by the routines fragment: title, description, category name and
 * numeric id, thumbnail and video URIs, duration, file name and integer flags for favourite,
 * offline and subscription. The fragment changes the offline flag in place, then redraws through
 * the adapter.
 */
package uk.co.veltebex.boogiebounce.ui.routines;

import android.net.Uri;

public class RoutinesModel {
    private String title;
    /**
     * Whole seconds, as produced by convertDurationToSeconds from the server's duration text.
     */
    private int duration;
    private String category;
    private int categoryID;
    private Uri thumbnailUri;
    private Uri videoUri;
    private int favourite;
    private int routineId;
    /**
     * 1 when a local copy is expected in the app's files directory, 0 otherwise.
     */
    private int offline;
    /**
     * Last path segment of the video URL, used to find the downloaded file.
     */
    private String filename;
    private String description;
    /**
     * 1 means the routine plays, and any other value leads to the purchase screens.
     */
    private int subscription;

    /**
     * categoryID is the last parameter even though its field is declared fourth, so positional
     * calls must follow this order.
     */
    public RoutinesModel(String title, int duration, String category, Uri thumbnailUri, Uri videoUri, int favourite, int routineId, int offline, String filename, String description, int subscription, int categoryID) {
        this.title = title;
        this.duration = duration;
        this.category = category;
        this.categoryID = categoryID;
        this.thumbnailUri = thumbnailUri;
        this.videoUri = videoUri;
        this.favourite = favourite;
        this.routineId = routineId;
        this.offline = offline;
        this.filename = filename;
        this.description = description;
        this.subscription = subscription;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int time) {
        this.duration = time;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String cat) {

        this.category = cat;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(Uri thumb) {
        this.thumbnailUri = thumb;
    }

    public Uri getVideoUri() { return videoUri; }

    public void setVideoUri(Uri video) { this.videoUri = video; }

    public int getFavourite() {
        return favourite;
    }

    public void setFavourite(int fav) {
        this.favourite = fav;
    }

    public int getRoutineId() { return routineId; }

    public void setRoutineId(int rID) { this.routineId = rID; }

    public int getOffline() { return offline; }

    public void setOffline(int off) { this.offline = off; }

    public String getFilename() { return filename; }

    public void setFilename(String fn) { this.filename = fn; }

    public String getDescription() { return description; }

    public void setDescription(String desc) { this.description = desc; }

    public int getSubscription() { return subscription; }

    public void setSubscription(int sub) { this.subscription = sub; }

    public int getCategoryID() { return categoryID; }

    public void setCategoryID(int catID) { this.categoryID = catID; }

}
