/*
 * Holds the display data for one row of the saved list. The constructor fixes path, name, date and
 * image, which are then only read. The play flag is the one field callers change.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free.item;

/**
 * One saved recording: its file, its effect's name and icon, the time it was saved in
 * milliseconds, and whether it is playing.
 */
public class ItemList {
    private String path;
    private String name;
    private long date;
    private int image;
    /**
     * A new row starts with play false until setPlay turns it on.
     */
    private boolean play;

    public ItemList(String path, String name, long date, int image) {
        this.path = path;
        this.name = name;
        this.date = date;
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getDate() {
        return date;
    }

    public int getImage() {
        return image;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
