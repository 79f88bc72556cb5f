package com.mitetro.onahetharua;

/**
 * A track of a playlist. The type is "audio" for a file link or "youtube" for a video page.
 */
public class AudioItem {
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(final String title, final String path, final String description, final String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
