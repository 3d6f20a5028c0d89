/*
 * Runs the game as a MIDlet and keeps its progress. startApp creates or resumes a GameCanvas and
 * shows it, while pauseApp and destroyApp hide it or stop its thread. Static helpers toggle
 * BattleScreen.isLocked and draw a centred box with a blinking line over a black screen. saveState
 * packs BattleScreen static fields into one byte array and stores it as the only record of the RMS
 * store BBB_EC. loadState reads them back in the same order, so the two methods must change
 * together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class EC extends MIDlet {

    //--- instance state ---
    public GameCanvas canvas;
    /**
     * Set by saveState and loadState to show whether a readable record exists.
     */
    public static boolean hasSave = false;

    //--- lifecycle overrides ---
    public void pauseApp() {
        if (canvas != null) canvas.hideNotify();
    }

    public void startApp() {
        // Only the first start builds the canvas; later starts after a pause resume the existing
        // one.
        if (canvas == null) canvas = new GameCanvas(this);
        else canvas.showNotify();
        Display.getDisplay(this).setCurrent(canvas);
    }

    //--- core lifecycle ---
    public synchronized void destroyApp(boolean forced) {
        if (canvas != null) GameCanvas.stopThread();
        notifyDestroyed();
    }

    //--- Pause handler ---
    public static void setPaused(boolean newState) {
        // Returns early when the state does not change, so animFrame is not reset again.
        if (newState == BattleScreen.isLocked) return;
        BattleScreen.isLocked = newState;
        // Restarting animFrame at 0 makes the blinking line begin in its hidden phase, frames 0 to
        // 7.
        if (BattleScreen.isLocked) BattleScreen.animFrame = 0;
    }

    //--- Pause message ---
    public static void drawMessage(Graphics g) {
        String pauseStr = new String(BattleScreen.getString(276));
        String sysStr = new String(BattleScreen.getString(277));
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, BattleScreen.screenWidth, BattleScreen.screenHeight);
        int sw = BattleScreen.measureText(sysStr);
        // The box is sized from sysStr only, with 7 pixels of padding on each side and room for
        // two text rows.
        int rx = BattleScreen.centerX - (sw >> 1) - 7;
        int ry = BattleScreen.centerY - (BattleScreen.fontGlyphs >> 1) - 7;
        int rw = sw + 14;
        int rh = BattleScreen.fontGlyphs * 2 + 14;
        g.setColor(0, 60, 88);
        g.fillRect(rx, ry, rw, rh);
        g.setColor(255, 255, 255);
        g.drawRect(rx, ry, rw, rh);
        // Shows pauseStr for 8 of every 16 frames, for example frames 8 to 15 and 24 to 31.
        if ((BattleScreen.animFrame & 0x0F) >= 8) {
            int pw = BattleScreen.measureText(pauseStr);
            BattleScreen.drawText(g, pauseStr, BattleScreen.centerX - (pw >> 1),
                BattleScreen.centerY - (BattleScreen.fontGlyphs >> 1));
        }
        int sw2 = BattleScreen.measureText(sysStr);
        BattleScreen.drawText(g, sysStr, BattleScreen.centerX - (sw2 >> 1),
            BattleScreen.centerY - (BattleScreen.fontGlyphs >> 1) + BattleScreen.fontGlyphs);
    }

    // Persistence
    public static void writeRecord(String storeName, byte[] data) {
        try {
            // Deleting the store first means it holds just the new record; a missing store is
            // ignored and other store errors are silently dropped.
            try { RecordStore.deleteRecordStore(storeName); } catch (RecordStoreNotFoundException e) {}
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            try { rs.addRecord(data, 0, data.length); }
            finally { rs.closeRecordStore(); }
        } catch (RecordStoreException e) {}
    }

    public static byte[] readRecord(String storeName) {
        try {
            // Opening with create set to true turns a missing store into an empty one, so the
            // method returns null instead of failing.
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            byte[] data = null;
            if (re.hasNextElement()) {
                data = rs.getRecord(re.nextRecordId());
            }
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Save/load game state
    public static void saveState() {
        // Layout: 1 flag byte, 4 ints, 38 ints, 256 shorts, 1 int, 130 ints, then 9 bytes, giving
        // 1218 bytes in total.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bos);
            ds.writeByte(1);
            ds.writeInt(BattleScreen.itemCount2);

            for (int i = 0; i < 38; i++) {
                ds.writeInt(BattleScreen.statValues[i]);
            }

            ds.writeInt(BattleScreen.currentLevel);
            // These two values are stored with 4 added.
            ds.writeInt(BattleScreen.comboCount + 4);
            ds.writeInt(BattleScreen.cursorAnchorY + 4);
            ds.writeInt(BattleScreen.blockBonus);

            for (int i = 0; i < 256; i++) {
                ds.writeShort(BattleScreen.charWidths2[i]);
            }

            ds.writeInt(BattleScreen.gold);

            for (int i = 0; i < 130; i++) {
                ds.writeInt(BattleScreen.itemData[i]);
            }

            for (int i = 0; i < 9; i++) {
                ds.write(BattleScreen.flagBits[i]);
            }

            ds.close();
            writeRecord("BBB_EC", bos.toByteArray());
            bos.close();
            // Reads the record back to confirm the write, since writeRecord reports no errors.
            hasSave = readRecord("BBB_EC") != null;
        } catch (IOException e) {}
    }

    public static void loadState() {
        byte[] data = readRecord("BBB_EC");
        if (data == null) {
            BattleScreen.init();
            hasSave = false;
            return;
        }
        // init runs before the fields are overwritten, so any value the record does not set keeps
        // its initial value.
        BattleScreen.init();
        try {
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
            hasSave = (ds.readByte() != 0);
            BattleScreen.itemCount2 = ds.readInt();

            for (int i = 0; i < 38; i++) {
                BattleScreen.statValues[i] = ds.readInt();
            }

            BattleScreen.currentLevel = ds.readInt();
            BattleScreen.comboCount = ds.readInt();
            BattleScreen.cursorAnchorY = ds.readInt();
            // The saved level moves into baseValue, and currentLevel is set to -1.
            BattleScreen.baseValue = BattleScreen.currentLevel;
            BattleScreen.currentLevel = -1;
            // Derived by integer division, for example a stored 36 gives gridWidth 2.
            BattleScreen.gridWidth = BattleScreen.comboCount / 16;
            BattleScreen.colCount = BattleScreen.cursorAnchorY / 16;
            BattleScreen.blockBonus = ds.readInt();

            for (int i = 0; i < 256; i++) {
                BattleScreen.charWidths2[i] = ds.readShort();
            }

            BattleScreen.gold = ds.readInt();

            for (int i = 0; i < 130; i++) {
                BattleScreen.itemData[i] = ds.readInt();
            }

            for (int i = 0; i < 9; i++) {
                BattleScreen.flagBits[i] = ds.readByte();
            }

            ds.close();
        } catch (IOException e) {}
    }
}
