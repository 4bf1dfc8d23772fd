/*
 * Stand-in for the phone's Nokia UI sound API (com.nokia.mid.sound.Sound). A phone plays the
 * tone data on its own speaker; this stand-in only logs each call so the game runs on a
 * desktop host.
 */
package com.nokia.mid.sound;

public class Sound {

    /**
     * Creates a sound from the given data.
     */
    public Sound(byte[] data, int type) {
        System.err.println("Sound(" + data.length + " byte(s), " + type + ")");
    }

    /**
     * Sets the sound data.
     */
    public void init(byte[] data, int type) {
        System.err.println("Sound.init(" + data.length + " byte(s), " + type + ")");
    }

    /**
     * Sets the volume (0..255).
     */
    public void setGain(int gain) {
        System.err.println("Sound.setGain(" + gain + ")");
    }

    /**
     * Plays the sound the given number of times.
     */
    public void play(int loop) {
        System.err.println("Sound.play(" + loop + ")");
    }

    /**
     * Stops the sound.
     */
    public void stop() {
        System.err.println("Sound.stop()");
    }

    /**
     * Releases the sound.
     */
    public void release() {
        System.err.println("Sound.release()");
    }
}
