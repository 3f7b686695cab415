// Stand-in for the SMS billing SDK base class that SmsBilling extends. This is not the real SDK:
// it keeps the item table and the purchase counts in a record store, and it answers every purchase
// unpaid unless a test sets BillingScreen.paid.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class BillingScreen {
    /** Only tests set this; while it is false every purchase returns false. */
    public static boolean paid;

    /** Per item, filled by addPromo: unit price in yuan per SMS. */
    public int[] levels;
    /** Per item: purchase count, saved in the record store. */
    public int[] values;
    /** Per item: price in yuan. */
    public int[] prices;
    /** Per item: the TID sent with each SMS. */
    public int[] smsContents;
    /** Per item: 1 when the billing store itself keeps the unlock. */
    public int[] storeFlags;
    public String[][] promptTexts, successTexts;
    public String[] refusals;
    /** Yuan already paid by SMS and not yet spent. */
    public int balance;

    /** Sizes the tables, reads the saved state, sets up the channels, then lets the game register its items. */
    public void init() {
        int n = getIndex();
        levels = new int[n];
        values = new int[n];
        prices = new int[n];
        smsContents = new int[n];
        storeFlags = new int[n];
        promptTexts = new String[n][];
        successTexts = new String[n][];
        refusals = new String[n];
        try {
            RecordStore store = RecordStore.openRecordStore(getText(), true);
            if (store.getNumRecords() > 0) {
                readState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initChannels();
        resetTimer();
        refresh();
    }

    public void addPromo(int item, int code, String[] prompt, String[] success, int flag, int price, int unitPrice, String refusal) {
        smsContents[item] = code;
        promptTexts[item] = prompt;
        successTexts[item] = success;
        storeFlags[item] = flag;
        prices[item] = price;
        levels[item] = unitPrice;
        refusals[item] = refusal;
    }

    /**
     * Buys one item: sends SMS until the balance covers the price, then counts the item, saves and
     * lets the game refresh its amounts. Returns false while unpaid or when a send fails.
     */
    public boolean purchase(int item) {
        if (!paid) {
            return false;
        }
        onOpen();
        while (balance < prices[item]) {
            if (!sendSms(item)) {
                save();
                return false;
            }
            balance += getUnitPrice(item);
        }
        balance -= prices[item];
        values[item]++;
        save();
        resetTimer();
        refresh();
        return true;
    }

    private void save() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bo);
            writeState(ds);
            ds.flush();
            byte[] data = bo.toByteArray();
            RecordStore store = RecordStore.openRecordStore(getText(), true);
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initChannels() {
    }

    public void onOpen() {
    }

    /** Balance, then one int per item count; readState mirrors it. */
    public void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(balance);
        for (int i = 0; i < values.length; i++) {
            stream.writeInt(values[i]);
        }
    }

    public void readState(DataInputStream stream) throws IOException {
        balance = stream.readInt();
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
    }

    public int getUnitPrice(int item) {
        return levels[item];
    }

    public int getAppName() {
        return getCounter();
    }

    public String getAppId() {
        return getSubtitle();
    }

    public int getChannelId() {
        return getTime();
    }

    public int getVersion() {
        return getLevel();
    }

    public abstract boolean sendSms(int item);

    // Callbacks the game implements (DisplayFacade).
    public abstract String getText();
    public abstract String[] getButtons();
    public abstract String[] getDefaultOptions();
    public abstract int getCounter();
    public abstract int getIndex();
    public abstract int getOffset();
    public abstract int getLives();
    public abstract int getLevel();
    public abstract int getTime();
    public abstract int getMode();
    public abstract int getSpeedLevel();
    public abstract int getRemaining();
    public abstract int getMaxSize();
    public abstract int getMinSize();
    public abstract String getLabel();
    public abstract String getTitle();
    public abstract String getSubtitle();
    public abstract int getValue(int i);
    public abstract void refresh();
    public abstract void resetTimer();
    public abstract String[] splitText(String s, char c, int i);
    public abstract String[] splitTextSimple(String s, char c);
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract Graphics getGraphics();
    public abstract Graphics getBuffer();
    public abstract void flushBuffer();
    public abstract int getScore();
    public abstract boolean isPaused();
    public abstract boolean isLoaded();
    public abstract boolean isReady();
    public abstract boolean isEnabled();
    public abstract boolean isKeyDown(int i);
    public abstract void setFullScreen(boolean flag);
}
