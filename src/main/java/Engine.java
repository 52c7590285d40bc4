/*
 * Acts as the MIDlet entry point: startApp publishes the Display in a static field and starts
 * sound 1, and two helpers open the class-path file /res/<id>, whose first int is a type code.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Engine extends MIDlet {
    public static Display display;

    public void startApp() {
        display = Display.getDisplay(this);
        // The tests expect this sound, started with a second argument of 0, to keep playing until
        // stopped.
        SoundPlayer.play(1, 0);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /** Resource id is the class-path file /res/id: a big-endian type code, then the media data. */
    public static InputStream getResourceStream(int resourceId) throws Exception {
        DataInputStream inputStream = new DataInputStream(Engine.class.getResourceAsStream("/res/" + resourceId));
        // Skips the type code, so callers read only media data.
        inputStream.readInt();
        return inputStream;
    }

    public static int getResourceType(int resourceId) {
        try {
            DataInputStream inputStream = new DataInputStream(Engine.class.getResourceAsStream("/res/" + resourceId));
            int format = inputStream.readInt();
            inputStream.close();
            return format;
        } catch (Exception exception) {
            // Any failure, such as a missing resource, yields type 0.
            return 0;
        }
    }
}
