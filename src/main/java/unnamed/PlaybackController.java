package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sound resources /snd/ID.wav through the phone's media player, one at a time. Looping
 * sounds (the music) use the first volume of setVolume and the others the second. A phone without
 * audio makes every call a silent no-op.
 */
public final class PlaybackController {
    private Player player;
    /**
     * Id of the sound last started and not stopped, or -1.
     */
    private int soundId = -1;
    private boolean looping;
    private int musicVolume = 100;
    private int effectVolume = 100;

    /**
     * Starts sound id, replacing the one playing. When the same looping sound is already playing
     * it goes on, unless restart is set.
     */
    public void play(int id, boolean loop, boolean restart) {
        if (id == soundId && looping && loop && !restart && isPlaying()) return;
        stop();
        InputStream in = getClass().getResourceAsStream("/snd/" + id + ".wav");
        if (in == null) return;
        soundId = id;
        looping = loop;
        try {
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            if (loop) player.setLoopCount(-1);
            applyVolume();
            player.start();
        } catch (Throwable e) {
            // No audio device: the request is kept in soundId, nothing is heard.
            player = null;
        }
    }

    /**
     * Closes a one-shot sound once it has ended, so its player is not kept.
     */
    public void update() {
        if (player != null && !looping && player.getState() != Player.STARTED) stop();
    }

    public void stop() {
        Player old = player;
        player = null;
        soundId = -1;
        if (old != null) {
            try {
                old.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Volumes 0 to 100: music for looping sounds, effects for the others.
     */
    public void setVolume(int music, int effects) {
        musicVolume = music;
        effectVolume = effects;
        applyVolume();
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    /**
     * The id of the sound last started and not stopped, or -1.
     */
    public int getSoundId() {
        return soundId;
    }

    private void applyVolume() {
        if (player == null) return;
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) control.setLevel(looping ? musicVolume : effectVolume);
    }
}
