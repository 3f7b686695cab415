/*
 * Checks DisplayFacade's SMS billing through its saved state. Each test sets the SMSC system
 * property, calls initChannels, loads a crafted state with readState, then calls sendSms and reads
 * writeState back. load builds that byte layout, and counters parses it after the item counts.
 * send compares the daily counters before and after one send to tell which of the five channels
 * took it. The device boots once and today's date is captured, so loaded dates can match today or
 * be moved a day or a month ahead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmsBilling's rules on the game's billing table (DisplayFacade, built as MainCanvas does):
 * channel order from the SMSC number, caps and round-robin, the date roll, the prompt text and the
 * saved state. Channels are told apart by which counter a send raises.
 */
public class SmsBillingTest {
    /**
     * The SMSC number property; each test sets or clears it before calling initChannels.
     */
    static final String SMSC = "wireless.messaging.sms.smsc";
    /**
     * Item index used for every send and prompt.
     */
    static final int STONES = 2;
    /**
     * Today's date from Calendar, with the month zero-based, written into loaded states so that no
     * day or month roll happens unless a test shifts it.
     */
    static int year;
    static int month;
    static int day;
    DisplayFacade shop;

    @BeforeClass
    public static void device() {
        Emu.boot();
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
    }

    @Before
    public void table() throws IOException {
        // A fresh billing table per test, stored as MainCanvas.currentScene2 before init runs, the
        // way MainCanvas builds it.
        shop = new DisplayFacade();
        MainCanvas.currentScene2 = shop;
        shop.init();
    }

    @Test
    public void channelOrderFollowsTheSmscNumber() throws IOException {
        assertOrder(null, 2, 2);
        assertOrder("+8613900100500", 4, 4);
        assertOrder(smsc("10", '0'), 1, 1);
        // smsc("01", '0') gives +8613800010500; the sends run 1, 2, 0 and then wrap back to 1.
        assertOrder(smsc("01", '0'), 1, 2, 0, 1);
        assertOrder(smsc("63", '4'), 1, 2, 1);
        assertOrder(smsc("63", '0'), 0, 1, 2, 0);
        assertOrder(smsc("89", '8'), 0, 1, 2);
        assertOrder(smsc("89", '1'), 0, 2, 0);
        assertOrder(smsc("11", '0'), 1, 2, 1);
    }

    @Test
    public void sendsSkipChannelsAtTheirDailyOrMonthlyCapAndStayWhenNoOtherIsFree() throws IOException {
        System.setProperty(SMSC, smsc("01", '0'));
        shop.initChannels();
        int[] daily = new int[5];
        int[] monthly = new int[5];
        // A daily 15 on channel 1 and a monthly 40 on channel 2 put both at their caps, so after
        // the first send only channel 0 is free and it keeps every later send.
        daily[1] = 15;
        monthly[2] = 40;
        load(0, year, month, day, daily, monthly);
        // The current channel takes the send even at its cap; the caps decide the next one.
        assertEquals(1, send());
        assertEquals(0, send());
        assertEquals(0, send());
    }

    @Test
    public void aNewDayClearsDailyCountsAndANewMonthAllCounts() throws IOException {
        System.clearProperty(SMSC);
        shop.initChannels();
        int[] daily = {0, 0, 30, 0, 0};
        int[] monthly = {0, 0, 35, 0, 0};
        // day + 1 only has to differ from today. Channel 2, which takes sends when no SMSC is set,
        // has its daily 30 cleared before the send, giving 1, while the unchanged month keeps 35 +
        // 1 = 36.
        load(0, year, month, day + 1, daily, monthly);
        send();
        int[] ints = counters();
        assertEquals("daily", 1, ints[8]);
        assertEquals("monthly", 36, ints[9]);
        assertEquals("rolled to today", day, ints[3]);
        // A month ahead clears both counts, so each becomes 1 and the stored month rolls back to
        // today's.
        load(0, year, month + 1, day, daily, monthly);
        send();
        ints = counters();
        assertEquals(1, ints[8]);
        assertEquals(1, ints[9]);
        assertEquals(month, ints[2]);
    }

    @Test
    public void promptCountsMessagesFromTheBalanceOrSaysTheBalanceCoversIt() {
        // With a balance of 0 the prompt asks for two messages and names the first; with 1 it
        // names the second; with 2 it reports the balance and drops the fee line.
        shop.balance = 0;
        String text = shop.getPromptText(STONES);
        assertTrue(text, text.contains("共需要发送2条") && text.contains("发送第1条") && text.endsWith(shop.getChannelDescription()));
        shop.balance = 1;
        assertTrue(shop.getPromptText(STONES).contains("发送第2条"));
        shop.balance = 2;
        text = shop.getPromptText(STONES);
        assertTrue(text, text.contains("余额为2元") && !text.contains("短信，信息费"));
    }

    @Test
    public void savedStateReadsBackUnchanged() throws IOException {
        // Arbitrary index, date and counters; writeState must give back exactly the bytes that
        // readState took.
        byte[] saved = load(2, 2009, 5, 17, new int[]{1, 2, 3, 4, 5}, new int[]{6, 7, 8, 9, 10});
        assertArrayEquals(saved, state());
    }

    static String smsc(String code, char digit) {
        return "+8613800" + code + digit + "500";
    }

    /** Sets the SMSC number, sets up the channels and checks which channel each send uses. */
    private void assertOrder(String number, int... channels) throws IOException {
        if (number == null) {
            System.clearProperty(SMSC);
        } else {
            System.setProperty(SMSC, number);
        }
        shop.initChannels();
        // Zeroed counters dated today, so neither a cap nor a date roll changes the order.
        load(0, year, month, day, new int[5], new int[5]);
        int[] used = new int[channels.length];
        for (int i = 0; i < used.length; i++) {
            used[i] = send();
        }
        // The number is the failure message, so a mismatch names the SMSC it came from.
        assertArrayEquals(number, channels, used);
    }

    /** One send for the rage stones; returns the channel whose daily count it raised. */
    private int send() throws IOException {
        int[] before = counters();
        assertTrue(shop.sendSms(STONES));
        int[] after = counters();
        for (int c = 0; c < 5; c++) {
            // Daily counts sit at 4 + 2c in counters; the first one that moved names the channel.
            if (after[4 + 2 * c] != before[4 + 2 * c]) {
                return c;
            }
        }
        throw new AssertionError("no counter moved");
    }

    /** Reads the billing state from the saved layout; returns its bytes. */
    private byte[] load(int index, int y, int m, int d, int[] daily, int[] monthly) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A leading int of 3, then item counts 0, 1, 2 and so on by index, then the fields that
        // counters reads back.
        out.writeInt(3);
        for (int i = 0; i < shop.values.length; i++) {
            out.writeInt(i);
        }
        out.writeInt(index);
        out.writeInt(y);
        out.writeInt(m);
        out.writeInt(d);
        for (int c = 0; c < 5; c++) {
            out.writeInt(daily[c]);
            out.writeInt(monthly[c]);
        }
        shop.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return bytes.toByteArray();
    }

    private byte[] state() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shop.writeState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** The ints after the item counts: index, year, month, day, then daily and monthly per channel. */
    private int[] counters() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(state()));
        // Skips the leading int and one int per item to reach the index.
        in.skipBytes(4 * (1 + shop.values.length));
        int[] ints = new int[14];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = in.readInt();
        }
        return ints;
    }
}
