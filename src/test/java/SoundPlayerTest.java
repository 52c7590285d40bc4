/*
 * Boots Engine headlessly in MicroEmulator on a device that records vibration, then checks
 * SoundPlayer by reading its private static fields through reflection. Tests run in name order, so
 * test1 sees the title music that startApp began. After each test, the playback state is reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/** Starts Engine in MicroEmulator as the README's start does, then drives SoundPlayer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundPlayerTest {
    /** A phone whose vibrator records the last duration it was given. */
    public static class VibratorDevice extends J2SEDevice {
        /**
         * Starts at -1 so a test can tell that no vibrate call arrived.
         */
        static int vibratedMillis = -1;

        public boolean vibrate(int durationMillis) {
            vibratedMillis = durationMillis;
            return true;
        }
    }

    @BeforeClass
    public static void startEngine() throws Exception {
        Headless.main(new String[] {"--device", VibratorDevice.class.getName(), "--appclassloader", "system", "Engine"});
        // Blocks until startApp has set the display and SoundPlayer holds a player, so no test
        // races the startup.
        waitUntil(() -> Engine.display != null && player() != null);
    }

    @After
    public void resetSoundPlayer() {
        SoundPlayer.stop();
        SoundPlayer.setSoundEnabled(true);
        SoundPlayer.setVibrationEnabled(true);
    }

    /**
     * Primitive fields come back boxed, so callers compare ids with equals against an autoboxed
     * Integer such as -1.
     */
    private static Object state(String name) throws Exception {
        Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Player player() throws Exception {
        return (Player) state("player");
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails the test after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20L);
        }
    }

    /** Waits for the given player to give way to the next one or to a full reset, and returns the next. */
    private static Player waitForEnd(Player current) throws Exception {
        // A different non-null player means the next sound started; null counts only once both ids
        // are -1, so a brief gap is not taken for the end.
        waitUntil(() -> player() != current
                && (player() != null || state("pendingSoundId").equals(-1) && state("currentSoundId").equals(-1)));
        return player();
    }

    private static void assertReset() throws Exception {
        assertNull(player());
        assertEquals(-1, state("currentSoundId"));
        assertEquals(-1, state("pendingSoundId"));
    }

    @Test
    public void test1StartLoopsTitleMusicUntilStopped() throws Exception {
        assertEquals(1, state("currentSoundId"));
        Player titleMusic = player();
        Thread.sleep(2000L);
        assertEquals(titleMusic, player());
        SoundPlayer.stop();
        assertReset();
    }

    @Test
    public void test2EachFormatPlaysAndResets() throws Exception {
        String[] contentTypes = {"audio/x-wav", "audio/mpeg", "audio/midi"};
        // Ids 2, 3 and 4 map through index soundId - 2 to WAV, MP3 and MIDI content types.
        for (int soundId = 2; soundId <= 4; soundId++) {
            SoundPlayer.play(soundId, 1);
            assertEquals(contentTypes[soundId - 2], player().getContentType());
            waitForEnd(player());
            assertReset();
        }
    }

    @Test
    public void test3IgnoredRequests() throws Exception {
        // Id 0, and any id while sound is disabled, create no player; repeating the playing id
        // queues nothing.
        SoundPlayer.play(0, 1);
        assertNull(player());
        SoundPlayer.setSoundEnabled(false);
        SoundPlayer.play(2, 1);
        assertNull(player());
        SoundPlayer.setSoundEnabled(true);
        SoundPlayer.play(2, 1);
        SoundPlayer.play(2, 1);
        assertEquals(2, state("currentSoundId"));
        assertEquals(-1, state("pendingSoundId"));
    }

    @Test
    public void test4LaterRequestPlaysOnceAfterCurrentAndOldOneIsDropped() throws Exception {
        SoundPlayer.play(2, 1);
        // Lets sound 2 start first; the request for 4 is then overwritten by 3, so only the latest
        // request stays pending.
        Thread.sleep(300L);
        SoundPlayer.play(4, 1);
        SoundPlayer.play(3, 1);
        assertEquals(3, state("pendingSoundId"));
        Player pending = waitForEnd(player());
        assertEquals(3, state("currentSoundId"));
        waitForEnd(pending);
        assertReset();

        // Here the test expects a full reset once the first player ends, with no second sound.
        SoundPlayer.play(4, 1);
        SoundPlayer.play(2, 1);
        waitForEnd(player());
        assertReset();
    }

    @Test
    public void test5StopClearsPendingSound() throws Exception {
        SoundPlayer.play(2, 1);
        SoundPlayer.play(3, 1);
        // Stop must clear the pending id too; the one-second wait checks that nothing starts
        // afterwards.
        SoundPlayer.stop();
        assertReset();
        Thread.sleep(1000L);
        assertNull(player());
    }

    @Test
    public void test6VibrateHonoursSetting() throws Exception {
        SoundPlayer.vibrate(200);
        assertEquals(200, VibratorDevice.vibratedMillis);
        VibratorDevice.vibratedMillis = -1;
        SoundPlayer.setVibrationEnabled(false);
        SoundPlayer.vibrate(200);
        assertEquals(-1, VibratorDevice.vibratedMillis);
    }
}
