import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;

/**
 * Static helpers under GameUtil: resources, geometry, random numbers, text and music.
 */
public class GeometryUtil {
    /** The player's music switch. */
    public static boolean musicOn;
    /** The last music request, kept while music is off so it can be resumed. */
    public static int currentTrack = -1;
    public static boolean loopMusic;
    /** A new game starts at scene 4 instead of 60. */
    public static boolean altStartScene;
    /** Prints monster stats. */
    public static boolean debug;

    private static final Random rand = new Random();
    private static javax.microedition.media.Player music;
    /** The current request has been started (or tried) since the last stop. */
    private static boolean musicStarted;

    /**
     * The resource at path; a missing one gives an empty stream, so reading it throws EOFException.
     */
    public static DataInputStream openStream(String path) {
        InputStream in = GeometryUtil.class.getResourceAsStream(path);
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        return new DataInputStream(in);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Whether two boxes given as left, top, right, bottom overlap; boxes that only touch do not.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1,
                                       int left2, int top2, int right2, int bottom2) {
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }

    /** Cosine of an angle in degrees, scaled by 4096. */
    public static int cosFixed(int degrees) {
        // Adding 0.5 and flooring rounds to the nearest step, so cosFixed(60) is 2048 and
        // cosFixed(0) is 4096.
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 4096 + 0.5);
    }

    /** Sine of an angle in degrees, scaled by 4096. */
    public static int sinFixed(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 4096 + 0.5);
    }

    /** A random number from min to max, both included; min must not exceed max. */
    public static int random(int min, int max) {
        // The bound is the count of values, so random(3, 5) asks nextInt(3) for 0 to 2 and gives 3
        // to 5. With min above max the bound is 0 or less and nextInt throws
        // IllegalArgumentException.
        return min + rand.nextInt(max - min + 1);
    }

    /**
     * Splits text at sep and wraps each piece to width pixels of the default font.
     */
    public static String[] split(String text, char sep, int width) {
        return splitTextFull(text, sep, width, true);
    }

    /**
     * Splits text at sep; with wrap set and width above 0, pieces wider than width pixels of the
     * default font are broken at the last space that fits, or between characters.
     */
    public static String[] splitTextFull(String text, char sep, int width, boolean wrap) {
        Vector lines = new Vector();
        Font font = null;
        if (wrap && width > 0) {
            font = Font.getDefaultFont();
        }
        int start = 0;
        while (true) {
            // Empty text gives one empty line, and a trailing sep gives an empty last line, so
            // "a|" splits into "a" and "".
            int end = text.indexOf(sep, start);
            String piece = text.substring(start, end < 0 ? text.length() : end);
            if (font != null) {
                // A single character wider than width is kept on a line of its own instead of
                // looping forever.
                while (piece.length() > 1 && font.stringWidth(piece) > width) {
                    int cut = 1;
                    // cut starts at 1, so every broken line takes at least one character. The loop
                    // stops before the end of the piece because the whole piece is wider than
                    // width.
                    while (font.substringWidth(piece, 0, cut + 1) <= width) {
                        cut++;
                    }
                    // The search includes index cut, the first character that does not fit. A
                    // space at index 0 is ignored so that no empty line is added.
                    int space = piece.lastIndexOf(' ', cut);
                    if (space > 0) {
                        cut = space;
                    }
                    lines.addElement(piece.substring(0, cut));
                    // trim drops the space at the break, so the next line does not start with it.
                    piece = piece.substring(cut).trim();
                }
            }
            lines.addElement(piece);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Thread.sleep that returns early, without an exception, when interrupted. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void logError(String message, Exception e) {
        System.out.println(message);
        e.printStackTrace();
    }

    /**
     * Records the request and, with music on, plays resource "/m" + track + ".mid" (looping if
     * loop). Asking again for the track already started does nothing; a track that is missing or
     * cannot play stays silent.
     */
    public static void playMusic(int track, boolean loop) {
        if (musicStarted && track == currentTrack && loop == loopMusic) {
            return;
        }
        currentTrack = track;
        loopMusic = loop;
        if (!musicOn) {
            return;
        }
        stopMusic();
        // This is set before the resource lookup, so a missing track also counts as started and is
        // not looked up again on every request.
        musicStarted = true;
        InputStream in = GeometryUtil.class.getResourceAsStream("/m" + track + ".mid");
        if (in == null) {
            return;
        }
        try {
            music = Manager.createPlayer(in, "audio/midi");
            // -1 loops without end; 1 plays the track once.
            music.setLoopCount(loop ? -1 : 1);
            music.start();
        } catch (Exception e) {
            stopMusic();
            // stopMusic cleared the flag, so it is set again to stop a failing track from being
            // retried on each call.
            musicStarted = true;
        }
    }

    public static void stopMusic() {
        musicStarted = false;
        if (music != null) {
            music.close();
            music = null;
        }
    }
}
