/*
 * Holds the display data for one row of the effects list. The constructor fixes the icon and the
 * name; only the play flag changes afterwards, through setPlay.
 */
package com.gallanex.changevoice.vocalrecorder.musicforfun.free.item;

/**
 * One effect row: its icon, its name and whether its preview is playing.
 */
public class ItemAction {
    private int image;
    private String name;
    private boolean play;

    public ItemAction(int image, String name) {
        this.image = image;
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
