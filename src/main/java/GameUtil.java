/*
 * Static helpers for a game: integer interpolation, bounded random numbers, drawing numbers from a
 * digit image, points on a circle and the angle between two points in whole degrees, and reading
 * application properties. Numbers are drawn in three steps: drawNumber has splitDigits write the
 * decimal digits into the shared digits buffer, then calls drawDigit once per digit to clip one
 * glyph cell out of the image. Circle points and angles use integer fixed-point arithmetic, with
 * the angle taken from the nearest tanTable entry. Public static counters such as score and lives
 * start at zero and are shared by every caller.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public class GameUtil extends GeometryUtil {
    public static String channelId = "888";
    public static int maxX = 5000;
    public static int sampleCount = 3;
    public static int sampleStep = 4;
    public static int startIndex = 1;
    public static int score = 0;
    public static int lives = 0;
    public static int level = 0;
    public static int combo = 0;
    public static int timer = 0;
    public static int pauseCount = 0;
    public static int coinCount = 0;
    public static int bonus = 0;
    public final static short[] sinTable = new short[]{
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
            178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
            350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
            512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
            658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
            784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
            887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
            962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024};
    public final static short[] cosTable = new short[]{
            1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011,
            1008, 1005, 1002, 998, 994, 989, 984, 979, 974, 968,
            962, 956, 949, 943, 935, 928, 920, 912, 904, 896,
            887, 878, 868, 859, 849, 839, 828, 818, 807, 796,
            784, 773, 761, 749, 737, 724, 711, 698, 685, 672,
            658, 644, 630, 616, 602, 587, 573, 558, 543, 527,
            512, 496, 481, 465, 449, 433, 416, 400, 384, 367,
            350, 333, 316, 299, 282, 265, 248, 230, 213, 195,
            178, 160, 143, 125, 107, 89, 71, 54, 36, 18};
    /**
     * Indexed by whole degree from 0 to 89; angleBetween compares entries against a slope scaled
     * by 1 << 10, so entry 45 (1024) is a slope of one.
     */
    public final static int[] tanTable = new int[]{
            0, 18, 36, 54, 72, 90, 108, 126, 144, 162,
            181, 199, 218, 236, 255, 274, 294, 313, 333, 353,
            373, 393, 414, 435, 456, 477, 499, 522, 544, 568,
            591, 615, 640, 665, 691, 717, 744, 772, 800, 829,
            859, 890, 922, 955, 989, 1024, 1060, 1098, 1137, 1178,
            1220, 1265, 1311, 1359, 1409, 1462, 1518, 1577, 1639, 1704,
            1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668,
            2813, 2974, 3152, 3349, 3571, 3822, 4107, 4435, 4818, 5268,
            5807, 6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324, 58665
    };
    /**
     * Seeded once from the clock when the class loads, so each run gives a different sequence.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Shared output buffer for splitDigits; it has five slots, so drawNumber handles values from 0
     * to 99999 only.
     */
    static byte[] digits = new byte[5];
    static int digitCount;
    static int radix = 10;

    /**
     * Returns count evenly spaced values, truncated to integers: with includeEnds false it gives
     * count interior points of from..to, for example count 3 over 0..100 gives 25, 50, 75. With
     * includeEnds true, from and to fill the two ends and only count - 2 interior points are made,
     * so count 5 over 0..100 gives 0, 25, 50, 75, 100. With includeEnds true, count must be at
     * least 2, or the array size is negative and creation throws.
     */
    public static int[] divide(int count, int from, int to, boolean includeEnds) {
        int innerCount;
        if (includeEnds) {
            innerCount = count - 2;
        } else {
            innerCount = count;
        }

        int[] values = new int[innerCount];

        for (int index = 0; index < values.length; ++index) {
            values[index] = from + (to - from) * (index + 1) / (values.length + 1);
        }

        if (includeEnds) {
            int[] withEnds = new int[count];
            withEnds[0] = from;
            withEnds[withEnds.length - 1] = to;
            System.arraycopy(values, 0, withEnds, 1, values.length);
            values = withEnds;
        }

        return values;
    }

    /**
     * Returns a value from min to max inclusive, swapping reversed bounds first; for min 3 and max
     * 7 the remainder is taken modulo 5, giving 0..4, then 3 is added.
     */
    public static int randomInRange(int min, int max) {
        if (max < min) {
            int swap = max;
            max = min;
            min = swap;
        }

        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Anchor 24 right-aligns the number on x, 10 right-aligns it and centres it vertically on y,
     * 33 centres it horizontally, and any other value leaves x as the left edge. The width uses
     * the full digitWidth, but digits are placed digitWidth - 2 apart, so neighbouring glyphs
     * overlap by two pixels. Returns the number of digits drawn.
     */
    public static int drawNumber(Graphics2 graphics, Graphics3 image, int digitWidth, int digitHeight, int x, int y, int value, int anchor) {
        int count = splitDigits(value, digits);
        int totalWidth = count * digitWidth;
        int left = x;
        if (anchor == 24) {
            left = x - totalWidth;
        } else if (anchor == 10) {
            left = x - totalWidth;
            y -= digitHeight >> 1;
        } else if (anchor == 33) {
            left = x - (totalWidth >> 1);
        }

        int index = count;

        while (--index > -1) {
            drawDigit(graphics, image, digits[index], 10, digitWidth, digitHeight, left + (digitWidth - 2) * index, y);
        }

        return count;
    }

    /**
     * The image is a grid of glyph cells, columns per row. The image is shifted so the wanted cell
     * lands at x, y, and the clip hides the rest. For digit 7 with 10 columns, row is 0 and column
     * is 7, so the image is drawn at x - 7 * width. The saved clip must be restored afterwards, or
     * later drawing stays clipped.
     */
    public static void drawDigit(Graphics2 graphics, Graphics3 image, int digit, int columns, int width, int height, int x, int y) {
        int row = digit / columns;
        int column = digit % columns;
        int[] savedClip = graphics.pushClip(x, y, width, height);
        graphics.drawImage(image, x - column * width, y - row * height, 0);
        graphics.popClip(savedClip);
    }

    /**
     * Writes the digits most significant first and returns their count. For 407, the first loop
     * divides to 40 and then 4 (count 3), so out becomes 4, 0, 7; for 0 it gives one digit, 0.
     * Negative values yield a single negative byte.
     */
    public static int splitDigits(int value, byte[] out) {
        int rest = value;
        int count;
        for (count = 1; (rest /= 10) > 0; ++count) {
            ;
        }

        out[count - 1] = (byte) (value % 10);

        for (int index = 0; index < count - 1; ++index) {
            value /= 10;
            out[count - 2 - index] = (byte) (value % 10);
        }

        return count;
    }

    /**
     * Returns count triples. Each point's offset is added to the centre shifted left 12 bits, and
     * the sum is shifted back right 12 bits. Filling runs from the end, so the last triple gets
     * angle 0 and earlier triples get larger angles: for count 4 the step is 90 and the first
     * triple has angle 270. The step is truncated (count 7 gives 51), and count 0 divides by zero.
     */
    public static int[] circlePoints(int centerX, int centerY, int radius, int count) {
        int[] points = new int[count * 3];
        int step = 360 / count;
        int angle = 0;

        int index = points.length;

        // each triple holds y, x and the angle of one point
        while (--index > -1) {
            if (index % 3 == 2) {
                points[index] = angle;
            } else if (index % 3 == 1) {
                points[index] = (centerX << 12) + radius * GeometryUtil.cosFixed(angle) >> 12;
            } else if (index % 3 == 0) {
                points[index] = (centerY << 12) + radius * GeometryUtil.sinFixed(angle) >> 12;
                angle += step;
            }
        }

        return points;
    }

    /**
     * Returns the angle in degrees counterclockwise with screen y growing downward: straight up is
     * 90, straight down is 270, and identical points give 0. Ties in the table search go to the
     * lower degree, because the loop counts down with <=, and slopes beyond the last entry give
     * 89. For example, from (0, 0) to (10, -10) the slope is 1024, which gives 45; to (-10, 10) it
     * gives 45 + 180 = 225.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        int vertical = 0;
        if (x1 == x2) {
            if (y2 < y1) {
                vertical = 90;
            } else if (y2 > y1) {
                vertical = 270;
            }

            return vertical;
        } else {
            int slope = Math.abs((y2 - y1 << 10) / (x2 - x1));
            int angle = 0;
            int bestDiff = Integer.MAX_VALUE;

            int degree = 90;

            // nearest tangent table entry gives the angle in the first quadrant
            while (--degree > -1) {
                if (Math.abs(slope - tanTable[degree]) <= bestDiff) {
                    bestDiff = Math.abs(slope - tanTable[degree]);
                    angle = degree;
                }
            }

            if (y2 - y1 < 0) {
                if (x2 - x1 < 0) {
                    angle = 180 - angle;
                }
            } else if (x2 - x1 < 0) {
                angle += 180;
            } else {
                angle = (360 - angle) % 360;
            }

            return angle;
        }
    }

    /**
     * Case-sensitive match after trimming; a missing property gives false.
     */
    public static boolean isX6Game() {
        String property = ((MIDlet) XMIDlet.getInstance()).getAppProperty("X6GAME");
        return property != null && property.trim().equals("TRUE");
    }

    /**
     * Replaces the default with the property value; getAppProperty returns null when the property
     * is not defined, so channelId can become null.
     */
    public static void loadChannelId() {
        channelId = ((MIDlet) XMIDlet.getInstance()).getAppProperty("Channel-ID");
    }
}
