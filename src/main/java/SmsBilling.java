/*
 * Adds SMS payment to BillingScreen. It picks an ordered list of channels from the device's SMSC
 * number property. It sends one message per call through StatsReporter.reportEvent using the
 * current channel's code and port, and counts each successful send against that channel's daily
 * and monthly limits before advancing to the next channel still under them. The counters and the
 * date they belong to are static, are cleared by rollDate when the day or month changes, and are
 * persisted with the instance's index by writeState/readState, which must keep the same field
 * order. The prompt text is built from the prices and balance inherited from BillingScreen.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class SmsBilling extends BillingScreen {
    /**
     * Added to a channel's counters on every successful send and shown as the per-message fee.
     */
    public int fee = 1;
    public String[] buttonLabels = {"点播", "返回"};
    /**
     * Position within channelOrder, not a channel id; the channel id is
     * channelOrder[currentIndex].
     */
    private int currentIndex = 0;
    /**
     * Indexed by channel id 0 to 4; each row holds the message code and the port it is sent to.
     */
    private static final String[][] sendCodes = new String[][]{{"X875 ", "900"}, {"8827 ", "900"}, {"8086 ", "900"}, {"X875 ", "900"}, {"6811 ", "900"}};
    /**
     * Per channel id: {daily limit, monthly limit}, compared against dailyCounts and monthCounts.
     */
    private static final int[][] limits = new int[][]{{100, 100}, {15, 30}, {30, 40}, {15, 30}, {100, 100}};
    /**
     * Per channel id: the provider name, the service name and the service phone number shown by
     * getChannelDescription.
     */
    private static final String[][] providers = new String[][]{{"北京北纬通信", "短信互动", "900"}, {"北京宇宙之讯", "咨询中心", "900"}, {"全天通", "游戏风云榜", "900"}, {"北京北纬通信", "短信互动", "900"}, {"塞贝尔", "短信互动", "900"}};
    private static int lastYear = 0;
    private static int lastMonth = 0;
    private static int lastDay = 0;
    /**
     * Indexed by channel id and static, so every instance shares the same counts.
     */
    private static int[] dailyCounts = new int[5];
    private static int[] monthCounts = new int[5];
    /**
     * Used until initChannels replaces it with an order derived from the SMSC number.
     */
    private static int[] channelOrder = new int[]{1, 2, 0};
    boolean sent = false;

    public String[] getButtons() {
        return new String[]{"点播", "返回"};
    }

    /**
     * Steps forward cyclically until it finds a channel under both limits. Example with {1, 2, 0}
     * and index 0: it moves to index 1 (channel 2); if channel 2 has a daily count of at least 30
     * or a monthly count of at least 40, it moves on to index 2 (channel 0). If it comes back to
     * the starting index, that index is returned even when over limit. A one-element array returns
     * 0 at once.
     */
    private int selectChannel(int[] channels) {
        int previous = this.currentIndex;
        do {
            this.currentIndex += 1;
            this.currentIndex = this.currentIndex % channels.length;
            if (previous == this.currentIndex) {
                return this.currentIndex;
            }
        } while (monthCounts[channels[this.currentIndex]] >= limits[channels[this.currentIndex]][1] || dailyCounts[channels[this.currentIndex]] >= limits[channels[this.currentIndex]][0]);
        return this.currentIndex;
    }

    /**
     * Null or empty text gives channel 2 only; text whose three digits 11 to 9 from the end are
     * not 138 gives channel 4 only. Text too short to slice parses as 0 and so takes that
     * fallback.
     */
    private int[] parseChannelOrder(String text) {
        if (text == null || text.equals("")) {
            return new int[]{2};
        }
        if (parseFieldAt11(text) != 138) {
            return fallbackOrder(text);
        }
        return orderForCode(text);
    }

    private int[] fallbackOrder(String text) {
        return new int[]{4};
    }

    private int[] orderForCode(String text) {
        // Chooses on the two digits that sit six and five places from the end. Codes 53, 54 and 63
        // also check three digits, where 634 drops channel 0, and code 89 also checks a single
        // digit.
        switch (parseFieldAt6(text)) {
            case 1:
                return new int[]{1, 2, 0};
            case 10:
            case 22:
            case 23:
            case 28:
            case 31:
            case 33:
            case 37:
            case 39:
            case 70:
            case 77:
            case 79:
            case 81:
            case 82:
            case 83:
            case 95:
                return new int[]{1};
            case 20:
            case 25:
            case 29:
            case 51:
            case 52:
            case 66:
            case 75:
            case 76:
            case 91:
            case 93:
            case 94:
                return new int[]{0};
            case 21:
            case 47:
            case 48:
            case 69:
            case 73:
            case 74:
            case 87:
            case 88:
                return new int[]{2};
            case 27:
            case 71:
            case 72:
                return new int[]{3};
            case 34:
            case 35:
            case 45:
            case 55:
            case 56:
            case 85:
                return new int[]{0, 1, 2};
            case 53:
            case 54:
            case 63:
                switch (parseFieldAt6To3(text)) {
                    case 634:
                        return new int[]{1, 2};
                    default:
                        return new int[]{0, 1, 2};
                }
            case 57:
            case 58:
                return new int[]{0, 2};
            case 89:
                switch (parseFieldAt4(text)) {
                    case 1:
                        return new int[]{0, 2};
                    case 8:
                        return new int[]{0, 1, 2};
                    default:
                        return new int[]{0, 2};
                }
            case 90:
            case 99:
                return new int[]{1, 0};
            default:
                return new int[]{1, 2};
        }
    }

    /**
     * Each parse helper slices by offsets from the end and returns 0 on any exception, such as
     * text that is too short or a slice that is not numeric.
     */
    private int parseFieldAt11(String text) {
        int value = 0;
        try {
            value = Integer.parseInt(text.substring(text.length() - 11, text.length() - 8));
            System.out.println(new StringBuffer().append(text).append(" ").append(value).toString());
        } catch (Exception e) {
        }
        return value;
    }

    private int parseFieldAt6(String text) {
        int value = 0;
        try {
            // For a 13-character text this reads indices 7 and 8.
            value = Integer.parseInt(text.substring(text.length() - 6, text.length() - 4));
            System.out.println(new StringBuffer().append(text).append(" ").append(value).toString());
        } catch (Exception e) {
        }
        return value;
    }

    private int parseFieldAt4(String text) {
        int value = 0;
        try {
            value = Integer.parseInt(text.substring(text.length() - 4, text.length() - 3));
            System.out.println(new StringBuffer().append(text).append(" ").append(value).toString());
        } catch (Exception e) {
        }
        return value;
    }

    private int parseFieldAt6To3(String text) {
        int value = 0;
        try {
            value = Integer.parseInt(text.substring(text.length() - 6, text.length() - 3));
            System.out.println(new StringBuffer().append(text).append(" ").append(value).toString());
        } catch (Exception e) {
        }
        return value;
    }

    public String getSmsCode() {
        // Both the code and the port come from the channel at the current position.
        return sendCodes[channelOrder[this.currentIndex]][0];
    }

    public String getServicePort() {
        return sendCodes[channelOrder[this.currentIndex]][1];
    }

    public boolean sendSms(int index) {
        // Only a successful send updates counters. rollDate runs first so that a send on a new day
        // is not counted into the previous day's totals.
        this.sent = StatsReporter.reportEvent(getSmsCode(), getServicePort(), getAppName(), getAppId(), getChannelId(), getVersion(), this.smsContents[index], null);
        if (this.sent) {
            rollDate();
            dailyCounts[channelOrder[this.currentIndex]] = dailyCounts[channelOrder[this.currentIndex]] + this.fee;
            monthCounts[channelOrder[this.currentIndex]] = monthCounts[channelOrder[this.currentIndex]] + this.fee;
            // Advances after every successful send, so with {1, 2, 0} and no limit reached, sends
            // go through channels 1, 2, 0, 1 and so on.
            this.currentIndex = selectChannel(channelOrder);
        }
        return this.sent;
    }

    public void initChannels() {
        super.initChannels();
        // If the property is absent the result is null, which gives the {2} order.
        channelOrder = parseChannelOrder(System.getProperty("wireless.messaging.sms.smsc"));
    }

    public void onOpen() {
        super.onOpen();
        // Clears counters left over from an earlier day or month when the screen opens.
        rollDate();
    }

    /**
     * Field order here must match readState exactly: index, year, month, day, then a daily/monthly
     * pair for each channel.
     */
    public void writeState(DataOutputStream stream) throws IOException {
        super.writeState(stream);
        stream.writeInt(this.currentIndex);
        stream.writeInt(lastYear);
        stream.writeInt(lastMonth);
        stream.writeInt(lastDay);
        for (int i = 0; i < dailyCounts.length; i++) {
            stream.writeInt(dailyCounts[i]);
            stream.writeInt(monthCounts[i]);
        }
    }

    public void readState(DataInputStream stream) throws IOException {
        super.readState(stream);
        this.currentIndex = stream.readInt();
        lastYear = stream.readInt();
        lastMonth = stream.readInt();
        lastDay = stream.readInt();
        for (int i = 0; i < dailyCounts.length; i++) {
            dailyCounts[i] = stream.readInt();
            monthCounts[i] = stream.readInt();
        }
    }

    private void rollDate() {
        // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        // A new year or month clears both counters; only a new day within the same month clears
        // just the daily ones.
        if (year != lastYear || month != lastMonth) {
            for (int i = 0; i < dailyCounts.length; i++) {
                dailyCounts[i] = 0;
                monthCounts[i] = 0;
            }
        } else if (day != lastDay) {
            for (int i = 0; i < dailyCounts.length; i++) {
                dailyCounts[i] = 0;
            }
        }
        lastYear = year;
        lastMonth = month;
        lastDay = day;
    }

    public int getTextColor() {
        // 0xFFFFFF in RGB.
        return 16777215;
    }

    /**
     * When the balance is below the price, the text gives the number of messages (price / unit
     * price) and which one is next (balance / unit price + 1). Example: price 4, unit 2, balance 2
     * gives 2 messages, sending the 2nd. Otherwise it says the amount comes out of the balance.
     * getUnitPrice must not be 0 on the first path.
     */
    public String getPromptText(int index) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("需支付");
        buffer.append(this.prices[index]);
        if (this.balance < this.prices[index]) {
            buffer.append("元，共需要发送");
            buffer.append(this.prices[index] / getUnitPrice(index));
            buffer.append("条扣费短信，信息费");
            buffer.append(getUnitPrice(index));
            buffer.append("元/条（共");
            buffer.append(this.prices[index] / getUnitPrice(index));
            buffer.append("条，合计");
            buffer.append(this.prices[index]);
            buffer.append("元，不含通信费）请点击点播发送第");
            buffer.append((this.balance / getUnitPrice(index)) + 1);
            buffer.append("条。|");
            buffer.append(getChannelDescription());
        } else {
            buffer.append("元。您本游戏中短信账户余额为");
            buffer.append(this.balance);
            buffer.append("元。点击确认无需发送短信即可完成本次支付，费用在本游戏短信账户余额中扣除。");
        }
        return buffer.toString();
    }

    /**
     * Reads the provider row of the current channel, so it changes as sendSms rotates channels.
     */
    public String getChannelDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("您将选择使用由");
        buffer.append(providers[channelOrder[this.currentIndex]][0]);
        buffer.append("公司提供的");
        buffer.append(providers[channelOrder[this.currentIndex]][1]);
        buffer.append("业务，信息费");
        buffer.append(this.fee);
        buffer.append("元/条，不含通信费，继续点播开始享受服务，返回则不扣费。客服电话：");
        buffer.append(providers[channelOrder[this.currentIndex]][2]);
        return buffer.toString();
    }
}
