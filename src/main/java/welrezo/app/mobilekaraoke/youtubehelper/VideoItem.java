/*
 * Keeps one list entry as plain fields with getters and setters, and flattens all ten fields into
 * a Parcel and back. A Parcel carries no field names, so writeToParcel and the Parcel constructor
 * must keep the same order and types. Any new field has to go in at the same place in both.
 */
package welrezo.app.mobilekaraoke.youtubehelper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video of a list. For YouTube videos, thumbnail holds the video id, author the channel and
 * url the default thumbnail's URL; status is 1 for a favourite. Local files use videoId, title,
 * description, thumbnailUrl and type. Parcelable, so a search list survives a restart.
 */
public class VideoItem implements Parcelable {

    private long duration;
    private String thumbnail;
    private String title;
    private String author;
    private String url;
    private int status;
    private String description;
    private String videoId;
    private String thumbnailUrl;
    private int type;

    public VideoItem() {
    }

    /**
     * Reads in exactly the order that writeToParcel writes: long, four strings, int, three
     * strings, int.
     */
    private VideoItem(Parcel in) {
        duration = in.readLong();
        thumbnail = in.readString();
        title = in.readString();
        author = in.readString();
        url = in.readString();
        status = in.readInt();
        description = in.readString();
        videoId = in.readString();
        thumbnailUrl = in.readString();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Changing this order without changing the constructor above would shift every field read
        // after the change.
        out.writeLong(duration);
        out.writeString(thumbnail);
        out.writeString(title);
        out.writeString(author);
        out.writeString(url);
        out.writeInt(status);
        out.writeString(description);
        out.writeString(videoId);
        out.writeString(thumbnailUrl);
        out.writeInt(type);
    }

    @Override
    public int describeContents() {
        // 0, since no field holds a file descriptor.
        return 0;
    }

    /**
     * Android rebuilds items through this public static field named CREATOR, which both restores
     * single items and sizes arrays.
     */
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * thumbnailUrl and type have setters only here, yet both are still carried through the Parcel.
     */
    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setType(int type) {
        this.type = type;
    }
}
