package com.solnorel.setan.impor1.id;

/**
 * One track of a playlist; {@code path} is the track's URL.
 */
public class AudioItem {
    String title;
    String description;
    String path;
    String type;

    AudioItem(String title, String description, String path, String type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
