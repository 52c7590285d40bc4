/*
 * Plays one sound at a time through a single shared media Player, picking the MIME type from the
 * resource type and reading the data from the Engine's resource stream. A request for a different
 * sound while one is playing is stored as pending. When the current player stops, ends or fails,
 * the listener callback releases it and starts the pending sound if it was asked for less than a
 * second before. All state is static; the single instance exists only to receive player events.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;

    /**
     * The one active player; while it is non-null, new requests are queued or dropped instead of
     * overlapping.
     */
    private static Player player = null;
    private static int currentSoundId = -1;
    /**
     * Sound id of the latest request made during playback of another sound; a later request
     * overwrites an earlier one.
     */
    private static int pendingSoundId = -1;
    private static int loopCount = -1;
    private static long lastRequestTime = -1;

    private static SoundPlayer instance = new SoundPlayer();

    private SoundPlayer() {
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    private static Player createPlayer(int soundId) {
        int format = Engine.getResourceType(soundId);
        String mediaType;

        // Resource type codes for MIDI and MP3 data; anything else is treated as WAV
        if (format == 184549376) {
            mediaType = "audio/midi";
        } else if (format == 167772160) {
            mediaType = "audio/mpeg";
        } else {
            mediaType = "audio/x-wav";
        }

        InputStream inputStream = null;
        Player createdPlayer = null;

        try {
            inputStream = Engine.getResourceStream(soundId);
            createdPlayer = Manager.createPlayer(inputStream, mediaType);
            createdPlayer.addPlayerListener(instance);
        } catch (Exception exception) {
            try {
                inputStream.close();
            } catch (Exception closeException) {
            }
        }

        return createdPlayer;
    }

    /**
     * Id 0 is ignored, and so is a request for the sound that is already playing.
     */
    public static void play(int soundId, int repeatCount) {
        if (!soundEnabled || soundId == 0) {
            return;
        }

        if (player != null) {
            if (currentSoundId != -1 && currentSoundId != soundId) {
                pendingSoundId = soundId;
                loopCount = repeatCount;
                lastRequestTime = System.currentTimeMillis();
            }
            return;
        }

        currentSoundId = soundId;
        Player currentPlayer = createPlayer(soundId);

        try {
            // A count of 1 keeps the default single play. A count of 0 becomes -1, which the media
            // API treats as looping without end. Other values pass through, so 3 plays three
            // times.
            if (repeatCount != 1) {
                if (repeatCount == 0) {
                    repeatCount = -1;
                }
                currentPlayer.setLoopCount(repeatCount);
            }

            // Realizing first makes the VolumeControl available; a failure here is ignored, so
            // playback still starts at the default volume.
            try {
                currentPlayer.realize();

                VolumeControl volumeControl = (VolumeControl) currentPlayer.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(100);
                }
            } catch (Exception exception) {
            }

            currentPlayer.start();
            // Assigned only after start succeeds, so a failure leaves the slot free for the next
            // request.
            player = currentPlayer;
        } catch (Exception exception) {
            if (currentPlayer != null) {
                currentPlayer.close();
            }
        }
    }

    public final void playerUpdate(Player eventSource, String event, Object eventData) {
        if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) {
            try {
                eventSource.deallocate();
                eventSource.close();
            } catch (Exception exception) {
            }

            // A request made 700 ms before the stop is played now. One made 1500 ms before is not
            // played and is cleared below if the event came from the current player.
            if (pendingSoundId != -1 && System.currentTimeMillis() - lastRequestTime < 1000L) {
                // Clearing the slot first lets play start the pending sound instead of queuing it
                // again.
                if (eventSource == player) {
                    player = null;
                }
                play(pendingSoundId, loopCount);
                pendingSoundId = -1;
            }

            // After a pending sound started above, player refers to the new player, so its state
            // is kept.
            if (eventSource == player) {
                player = null;
                currentSoundId = -1;
                pendingSoundId = -1;
                loopCount = -1;
            }
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                // Removing the listener first keeps the STOPPED event from reaching playerUpdate,
                // where it could start a pending sound.
                player.removePlayerListener(instance);
                player.stop();
                player.close();
                currentSoundId = -1;
                pendingSoundId = -1;
                loopCount = -1;
            } catch (Exception exception) {
            }
            // Cleared even if stopping threw, so later requests are not queued behind a dead
            // player.
            player = null;
        }
    }

    public static void vibrate(int durationMillis) {
        if (vibrationEnabled) {
            Engine.display.vibrate(durationMillis);
        }
    }
}
