/*
 * Keeps a racing career as static state, saves it as one fixed 89-byte record in a device record
 * store, and drives a month calendar of events and popups from it. saveCareer packs the fields
 * little-endian at fixed offsets and loadCareer unpacks them, while setUnlock, setReward,
 * setTrophy and setMoney each write the whole record back at once. loadCareer must run before the
 * event logic because it builds eventSlots, which advanceStage and chooseNextEvent index by rowN.
 * Event text comes from resource strings filled by fillTemplate and queued through addItem or
 * addToggleItem. Car selection and paged dialogs are small key-driven state machines drawn into
 * backGraphics.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so every instance of the canvas shares one career and one record store
 * handle.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] positionTable;
    private static int[] offsetTable;
    private static int[] sizeTable;
    private static int[] indexTable;
    private static int[][] tableGrid;
    static Graphics backGraphics = null;
    private static boolean canSelect;
    private static boolean paused = false;
    private static boolean redrawPending = false;

    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static int screenMode;
    private static int nextScreenMode;
    private static int screenTimer;
    private static int flagJ;
    private static boolean loopActive;

    private static long lastTime;
    private static int historyDepth;
    private static int currentLine;
    private static byte[] byteBuffer;

    private static int countdown;
    /**
     * resetCareer clears slot 14, so this array must have at least 15 entries before a career
     * reset.
     */
    static int[] cooldownTimers;
    private static int menuCursor;
    private static int cursorO;
    private static boolean layersReady;

    private static byte[][][] layerBytes;
    private static int[][][] levelData;
    private static boolean bitmapLoaded;
    private static boolean flagO;
    static boolean altToggle;
    static int difficulty2;
    private static byte currentWave = 1;
    static int canvasHeight;
    private static long elapsedTime;
    static int dirtyMask;
    static PngSprite[] spriteSets;
    private static byte[][] animFrames;
    private static Image screenImage;
    static int cameraY;

    static int cursorIndex;

    private static int lapCount;
    private static int bestTime;
    private static int flagCellBits;
    private static int flagBits2;

    private static PngSprite[] buttonsD;
    private static PngSprite[] activeFonts;
    /**
     * Non-null only between openSave and closeSave, so closeSave does nothing when no store is
     * open.
     */
    private static RecordStore recordStore;

    private static int cursorX3;
    private static int cursorY2;
    private static int playerTeam;
    /**
     * Regular event records of nine ints each, found at kind*9: +0 a name code, +2 a lookup key,
     * +3 the minimum fan rating, +4..+8 a required-unlock list.
     */
    private static int[] eventTypes;
    private static int[] eventKinds;
    /**
     * Records spaced six ints apart, whose +2 entry is the kind looked up in eventPairs.
     */
    private static int[] cardRecords;
    /**
     * Flat key/value pairs: even positions are keys and the following odd position is the value.
     */
    private static int[] eventPairs;
    private static int unlockMask;
    private static int flagBits;
    private static int rewardMask;
    private static int carMask;
    private static int trophyMask;
    private static int carCount;
    private static int pendingMask;
    private static String currentText2;
    private static int dayTime;
    private static int subIndexI;
    private static int subIndexJ;
    private static int bonusValue;
    /**
     * advanceRace keeps this between 0 and 100, with passive growth stopping at 50.
     */
    private static int fanRating;
    private static int sponsorA;
    /**
     * Zero-based day of the month, used as the pair index into eventSlots; drawDate receives it
     * plus one.
     */
    private static int rowN;
    private static int rowO;
    private static int raceDistance;
    private static int lastMenu;
    /**
     * Doubles as the career stage code: 0 means no career block is saved, and chooseNextEvent sets
     * 5 to 8 for the kind of event picked.
     */
    private static int clearedLevels;
    private static int seasonIndex;
    private static boolean pendingFlag;
    private static int messageId;
    private static boolean flagN;
    /**
     * Two ints per day of the month: slot type (0 regular, 1, 2, or 3 for no event) then that
     * event's offset into eventTypes or cardRecords.
     */
    private static int[] eventSlots;
    private static boolean hasSave;
    private static boolean flagR;
    private static int selectedRow;
    private static int[] carList;

    private static boolean menuActive;
    private static AnimationPlayer carMenu;
    private static int[] menuDataAL;

    private static int messageIndex;
    private static int messageType;
    private static int savedX;
    private static int savedY;
    private static int scrollPos;
    private static int scrollTimer;
    private static boolean scrollWrap;
    private static int scrollLength;
    private static int choiceCount;
    private static int colorIndex;
    private static int itemTotal;
    private static int[] colorTable2;

    private static String[] helpLines;
    private static int bestRank2;

    private static int barValue;
    private static int barTarget;
    private static boolean forceFlag;
    private static int[] carStats;
    private static int gearMode;
    private static boolean allLevelsOpen;
    private static boolean isRetired;

    // Replaces each "%sN" in src with params[N].
    private static String fillTemplate(final String src, final String[] params) {
        // Only one digit after "%s" is read, so indexes run 0 to 9; with {"A","B"}, "%s0 beat %s1"
        // becomes "A beat B".
        String text = "";
        if (src.indexOf('%') < 0) {
            return src;
        }
        int start = 0;
        int pos = 0;
        do {
            pos = src.indexOf('%', pos);
            // No further '%' or a '%' as the last character copies the rest of src and ends the
            // loop.
            if (pos < 0 || pos == src.length() - 1) {
                text += src.substring(start);
                pos = -1;
                continue;
            }
            if (src.charAt(pos + 1) != 's') {
                System.out.println(new StringBuffer().append("Invalid string format pattern '").append(src).append("'").toString());
            }
            int idx = src.charAt(pos + 2) - 0x30;
            // A digit outside params leaves the '%' in the output and resumes scanning one
            // character later.
            if (idx < 0 || idx >= params.length) {
                pos += 1;
            } else {
                text += src.substring(start, pos);
                text += params[idx];
                // Skips the three characters of "%sN" so the next copy starts just after the
                // marker.
                start = pos + 3;
                pos = start;
            }
        } while (pos >= 0);
        return text;
    }

    private static String getTitleText() {
        return ResourceManager.entryAsString(434);
    }

    /**
     * Stores v low byte first and returns pos + 4; 0x01020304 is written as 04 03 02 01.
     */
    private static int writeInt(final byte[] buf, int pos, final int v) {
        buf[pos++] = (byte) v;
        buf[pos++] = (byte) (v >>> 8);
        buf[pos++] = (byte) (v >>> 16);
        buf[pos++] = (byte) (v >> 24);
        return pos;
    }

    /**
     * Inverse of writeInt; masking each byte with 0xff stops sign extension from spilling into
     * higher bytes.
     */
    private static int readInt(final byte[] buf, int pos) {
        final int b0 = buf[pos++] & 0xff;
        final int b1 = (buf[pos++] & 0xff) << 8;
        final int b2 = (buf[pos++] & 0xff) << 16;
        final int b3 = (buf[0 + pos] & 0xff) << 24;
        return 0 | b0 | b1 | b2 | b3;
    }

    private static void copyArray(final Object src, final int start, final Object dst, final int dstStart,
            final int length) {
        System.arraycopy(src, start, dst, dstStart, length);
    }

    /**
     * Close errors are ignored and the field is always cleared, so a later openSave starts fresh.
     */
    private static void closeSave() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openSave(final String name) throws RecordStoreException {
        // The create flag makes opening succeed on first run and yield an empty store instead of
        // failing.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Returns record 1, or null when the store is empty or any store error occurs; the store is
     * closed in both cases.
     */
    private static byte[] readSave(final String name) {
        byte[] data = null;
        try {
            openSave(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeSave();
        return data;
    }

    private static void setCursor2(final int x, final int y) {
        cursorX3 = x;
        cursorY2 = y;
    }

    private static void saveCareer() {
        // Bytes 0 to 4 and 77 to 81 are always written; the career block is filled only when
        // clearedLevels is non-zero, so a fresh career saves zeros there.
        final byte[] buf = new byte[89];
        int i = 1;
        buf[0] = (byte) playerTeam;
        buf[i] = (byte) difficulty2;
        buf[79] = (byte) (bitmapLoaded ? 1 : 0);
        buf[80] = (byte) (altToggle ? 1 : 0);
        buf[81] = (byte) gearMode;
        buf[3] = (byte) lastMenu;
        buf[4] = (byte) clearedLevels;
        buf[77] = (byte) (hasSave ? 1 : 0);
        buf[78] = (byte) (flagR ? 1 : 0);
        if (clearedLevels != 0) {
            writeInt(buf, 5, unlockMask);
            writeInt(buf, 6, flagBits);
            writeInt(buf, 14, lapCount);
            writeInt(buf, 18, bestTime);
            writeInt(buf, 22, flagCellBits);
            writeInt(buf, 26, rewardMask);
            writeInt(buf, 30, carMask);
            writeInt(buf, 34, trophyMask);
            writeInt(buf, 38, carCount);
            if (currentText2 != null) {
                // Byte 39 holds the name length that loadCareer uses to size its read of the name
                // bytes from offset 43.
                buf[39] = (byte) currentText2.length();
                try {
                    final byte[] nameBytes = currentText2.getBytes();
                    copyArray(nameBytes, 0, buf, 43, nameBytes.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            buf[58] = (byte) dayTime;
            buf[59] = (byte) subIndexI;
            buf[60] = (byte) subIndexJ;
            writeInt(buf, 61, bonusValue);
            buf[65] = (byte) fanRating;
            buf[66] = (byte) sponsorA;
            buf[67] = (byte) rowN;
            buf[68] = (byte) rowO;
            writeInt(buf, 69, raceDistance);
            buf[73] = (byte) seasonIndex;
            buf[74] = (byte) (pendingFlag ? 1 : 0);
            buf[75] = (byte) messageId;
            buf[76] = (byte) (flagN ? 1 : 0);
            buf[2] = (byte) (flagO ? 1 : 0);
            buf[83] = (byte) (forceFlag ? 1 : 0);
            buf[84] = (byte) (isRetired ? 1 : 0);
            if (carStats != null) {
                // carStats takes the last four bytes, 85 to 88; like every single-byte field,
                // values must fit -128..127 to read back unchanged.
                for (i = 0; i < 4; ++i) {
                    buf[i + 85] = (byte) carStats[i];
                }
            }
        }
        final String name = "FerrariGT3";
        try {
            openSave(name);
            // Overwrites record 1 when present and adds it otherwise, so the store keeps a single
            // record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, buf, 0, buf.length);
            } else {
                recordStore.addRecord(buf, 0, buf.length);
            }
        } catch (RecordStoreException e2) {
        }
        closeSave();
    }

    /**
     * Zeroes career progress and saves at once; carStats must already be allocated, which
     * loadCareer guarantees on first run.
     */
    private static void resetCareer() {
        bonusValue = 0;
        barValue = 0;
        barTarget = 0;
        cooldownTimers[14] = 0;
        allLevelsOpen = false;
        isRetired = false;
        lapCount = 0;
        bestTime = 0;
        flagCellBits = 0;
        rewardMask = 0;
        carMask = 0;
        carCount = 0;
        markRow(0, true);
        // Bit 0 stays set so the first unlock is always available after a reset.
        unlockMask = 1;
        flagBits2 = 1;
        bestRank2 = 0;
        lastMenu = 0;
        clearedLevels = 0;
        isRetired = false;
        for (int i = 0; i < carStats.length; ++i) {
            carStats[i] = 0;
        }
        saveCareer();
    }

    private static void loadCareer() {
        // Defaults are set before reading so a missing record or an empty career block leaves
        // known values.
        bonusValue = 0;
        fanRating = 0;
        sponsorA = 0;
        rowN = 0;
        rowO = 7;
        seasonIndex = 0;
        raceDistance = 8;
        lastMenu = 0;
        clearedLevels = 0;
        pendingFlag = true;
        unlockMask = 0;
        flagBits = 0;
        rewardMask = 0;
        carMask = 0;
        trophyMask = 0;
        carCount = 0;
        try {
            final byte[] buf = readSave("FerrariGT3");
            // First run: allocate zeroed stats and write the default record so later reads find
            // one.
            if (buf == null) {
                carStats = new int[4];
                for (int i = 0; i < 4; ++i) {
                    carStats[i] = 0;
                }
                saveCareer();
            } else {
                playerTeam = buf[0];
                difficulty2 = buf[1];
                flagO = buf[2] == 1;
                lastMenu = buf[3];
                clearedLevels = buf[4];
                hasSave = buf[77] == 1;
                flagR = buf[78] == 1;
                carStats = new int[4];
                // Mirrors saveCareer: the career block is read only when the saved stage is
                // non-zero.
                if (clearedLevels != 0) {
                    unlockMask = readInt(buf, 5);
                    flagBits = readInt(buf, 6);
                    lapCount = readInt(buf, 14);
                    bestTime = readInt(buf, 18);
                    flagCellBits = readInt(buf, 22);
                    rewardMask = readInt(buf, 26);
                    carMask = readInt(buf, 30);
                    trophyMask = readInt(buf, 34);
                    carCount = readInt(buf, 38);
                    currentText2 = new String();
                    final byte[] nameBuf = new byte[buf[39]];
                    copyArray(buf, 43, nameBuf, 0, nameBuf.length);
                    currentText2 = new String(nameBuf);
                    dayTime = buf[58];
                    subIndexI = buf[59];
                    subIndexJ = buf[60];
                    bonusValue = readInt(buf, 61);
                    fanRating = buf[65];
                    sponsorA = buf[66];
                    rowN = buf[67];
                    rowO = buf[68];
                    raceDistance = readInt(buf, 69);
                    seasonIndex = buf[73];
                    pendingFlag = buf[74] == 1;
                    messageId = buf[75];
                    flagN = buf[76] == 1;
                    bitmapLoaded = buf[79] == 1;
                    altToggle = buf[80] == 1;
                    gearMode = buf[81];
                    forceFlag = buf[83] == 1;
                    isRetired = buf[84] == 1;
                    for (int i = 0; i < 4; ++i) {
                        carStats[i] = buf[i + 85];
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Unable to load career");
        }
        // Each setter ORs bit 0 and saves, so bit 0 of the unlock, flag and trophy masks is always
        // set after loading.
        setUnlock(0);
        setFlag(0);
        setTrophy(0);
        drawDate(rowN + 1, rowO + 1, raceDistance);
        // -1 means no event message is queued; pendingMask arms each one-time dialog whose reward
        // bit is not yet set.
        messageId = -1;
        pendingMask = ~rewardMask;
        buildEventSlots();
    }

    /**
     * Linear scan of keys at even positions; the first match wins and 0 is returned when the key
     * is absent.
     */
    private static int lookupEventParam(final int key) {
        for (int j = 0; j < eventPairs.length; j += 2) {
            if (key == eventPairs[j]) {
                return eventPairs[j + 1];
            }
        }
        return 0;
    }

    /**
     * Resource id for a type-1 or type-2 event of kind 1 or 2; every other combination gives 0.
     */
    private static int getEventTextId(final int type, final int kind) {
        switch (type) {
            case 1: {
                switch (kind) {
                    case 1: {
                        return 318;
                    }
                    case 2: {
                        return 319;
                    }
                    default:
                        return 0;
                }
            }
            case 2: {
                switch (kind) {
                    case 1: {
                        return 328;
                    }
                    case 2: {
                        return 329;
                    }
                    default:
                        return 0;
                }
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Above stage 2 it reads today's slot and sets the stage code: 5 for type 1, 6 for type 2, 7
     * or 8 for type 0 depending on eligibility; type 3 matches no case, so it returns false and
     * leaves the stage unchanged.
     */
    private static boolean chooseNextEvent(final boolean win) {
        messageId = -1;
        if (clearedLevels > 2) {
            final int i = rowN << 1;
            final int type = eventSlots[i];
            final int dataPos = eventSlots[i + 1];

            switch (type) {
                case 1: {
                    clearedLevels = 5;
                    int kind;
                    final int lookup = lookupEventParam(kind = cardRecords[dataPos + 2]);
                    final int textId = getEventTextId(1, kind);
                    String txt = ResourceManager.entryAsString(textId);
                    txt = fillTemplate(txt, new String[] { currentText2 });
                    messageId = addItem(0, txt, ResourceManager.entryAsString(lookup));
                    return true;
                }
                case 2: {
                    clearedLevels = 6;
                    int kind2;
                    final int lookup2 = lookupEventParam(kind2 = cardRecords[dataPos + 2]);
                    final int textId2 = getEventTextId(2, kind2);
                    String txt2 = ResourceManager.entryAsString(textId2);
                    messageId = addItem(0, txt2, ResourceManager.entryAsString(lookup2));
                    return true;
                }
                case 0: {
                    int reqLevel = eventTypes[dataPos + 3];
                    int nameCode = eventTypes[dataPos];
                    int costParam = lookupEventParam(eventTypes[dataPos + 2]);
                    boolean hasUnlockFlag = false;
                    // The requirement list at +4..+8 ends at the first negative entry; a negative
                    // first entry means no requirement, otherwise any set unlock bit qualifies.
                    // For {3,-1}, only hasUnlock(3) makes the event eligible.
                    int k = 4;
                    while (k <= 8) {
                        final int j;
                        if ((j = eventTypes[dataPos + k]) < 0) {
                            hasUnlockFlag = (k == 4);
                            break;
                        }
                        if (hasUnlock(j)) {
                            hasUnlockFlag = true;
                            break;
                        }
                        ++k;
                    }

                    if (fanRating >= reqLevel && hasUnlockFlag) {
                        clearedLevels = 7;
                        final String nameText = ResourceManager.entryAsString(getTextIdFor(nameCode));

                        messageId = addItem(-1, fillTemplate(ResourceManager.entryAsString(326), new String[] {
                                currentText2, nameText }), ResourceManager.entryAsString(costParam));

                    } else {
                        clearedLevels = 8;
                        final String nameText = ResourceManager.entryAsString(getTextIdFor(nameCode));
                        messageId = addItem(-1, fillTemplate(ResourceManager.entryAsString(326), new String[] {
                                currentText2, nameText }), ResourceManager.entryAsString(370));
                    }
                    return true;
                }
            }
        } else {
            // At stage 2 or below the card record is at (clearedLevels - 2) * 6; stage 2 reads
            // offset 0.
            final int textId3 = win ? 335 : 336;
            final int dataPos2 = (clearedLevels - 2) * 6;
            final int type2 = cardRecords[dataPos2 + 2];
            int param = lookupEventParam(type2);
            final String paramText = ResourceManager.entryAsString(param);
            final String msg = ResourceManager.entryAsString(textId3);
            messageId = addItem(0, fillTemplate(msg, new String[] { currentText2, paramText }),
                    ResourceManager.entryAsString(param));
            return true;
        }
        return false;
    }

    /**
     * Reports a finished stage: stages 3 and 4 show a fixed-title message only on a win, 5 and 6
     * show on either outcome titled by the kind's lookup, and eventType shifts the winning
     * resource id.
     */
    private static void showEventMessage(final int prevLevel, final int eventType, final int typeKind,
            final boolean win) {
        final String title = ResourceManager.entryAsString(370);
        String msg;
        switch (prevLevel) {
            case 3: {
                if (win) {
                    msg = ResourceManager.entryAsString(381);
                    break;
                }
                return;
            }
            case 4: {
                if (win) {
                    msg = ResourceManager.entryAsString(380);
                    break;
                }
                return;
            }
            case 5: {
                final int lookup = lookupEventParam(typeKind);
                final String paramText2 = ResourceManager.entryAsString(lookup);

                if (win) {
                    // Only eventType 0 with kind 1 uses its own resource; every other win uses the
                    // id offset by eventType.
                    if (eventType != 0 || typeKind != 1) {
                        msg = ResourceManager.entryAsString(eventType + 321);
                    } else {
                        msg = ResourceManager.entryAsString(320);
                    }
                } else {
                    msg = ResourceManager.entryAsString(337);
                }
                addToggleItem(msg, paramText2, win);
                return;
            }
            case 6: {
                final int lookup2 = lookupEventParam(typeKind);
                final String title2 = ResourceManager.entryAsString(lookup2);
                if (win) {
                    msg = ResourceManager.entryAsString(eventType + 330);
                } else {
                    msg = ResourceManager.entryAsString(338);
                }
                addToggleItem(msg, title2, win);
                return;
            }
            default:
                return;
        }
        addToggleItem(msg, title, win);
    }

    private static void buildEventSlots() {
        // Days in the current month (rowO is zero-based)
        int slots;
        switch (rowO) {
            case 1: {
                slots = 28;
                break;
            }
            case 3:
            case 5:
            case 8:
            case 10: {
                slots = 30;
                break;
            }
            default: {
                slots = 31;
                break;
            }
        }

        // Two ints per day, so a 30-day month gets 60 entries.
        eventSlots = new int[slots << 1];
        int srcIdx = 0;
        int testCount = 0;
        int goalCount = 0;
        // Offsets of seasons are 60 apart: season 1 gives baseTime 78, its second type-1 day uses
        // 84 and its first type-2 day uses 108.
        final int baseTime = 18 + seasonIndex * 60;

        for (int i = 0; i < eventSlots.length; i += 2) {
            // eventKinds is consumed from 0, one entry per day, so it needs at least as many
            // entries as the month has days.
            final int kind = eventKinds[srcIdx++];
            int type = 3;
            int dataPos = 0;
            // Kinds 0 to 5 are regular events; 7 and 8 become types 1 and 2 only in seasons 0 and
            // 1, and everything else stays type 3.
            if (kind < 0 || kind > 5) {
                if (seasonIndex < 2) {
                    if (kind == 7) {
                        type = 1;
                        dataPos = baseTime + testCount * 6;
                        ++testCount;
                    } else if (kind == 8) {
                        type = 2;
                        dataPos = baseTime + 30 + goalCount * 6;
                        ++goalCount;
                    }
                }
            } else {
                type = 0;
                dataPos = kind * 9;
            }

            eventSlots[i] = type;
            eventSlots[i + 1] = dataPos;
        }
    }

    /**
     * The shift must be 0 to 31 to name a bit; the record is saved at once, even when the bit was
     * already set.
     */
    private static void setUnlock(final int shift) {
        unlockMask |= 1 << shift;
        saveCareer();
    }

    private static boolean hasUnlock(final int bit) {
        if ((unlockMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    private static void setReward(final int bit) {
        rewardMask |= 1 << bit;
        saveCareer();
    }

    private static void setTrophy(final int flag) {
        trophyMask |= 1 << flag;
        saveCareer();
    }

    private static boolean hasTrophy(final int bit) {
        if ((trophyMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Totals of 10,000,000 or more are clamped to 9999999, keeping money to seven digits.
     */
    private static void setMoney(final int amount) {
        if (amount >= 10000000) {
            bonusValue = 9999999;
        } else {
            bonusValue = amount;
        }
        saveCareer();
    }

    /**
     * Above stage 2, adds penalty to the money and raises fans: +2 up to 50, then +1 on a win up
     * to 100. From 49 with a win: 51 clamps to 50, then 51, which grants trophy 2.
     */
    private static void advanceRace(final boolean win, int penalty) {
        if (clearedLevels > 2) {
            setMoney(bonusValue + penalty);
            if (fanRating < 50) {
                fanRating += 2;
                if (fanRating > 50) {
                    fanRating = 50;
                }
            }
            if (win) {
                ++fanRating;
                if (fanRating > 100) {
                    fanRating = 100;
                }
            }
            if (fanRating > 20) {
                if (!hasTrophy(1)) {
                    setTrophy(1);
                }
            }
            if (fanRating > 50) {
                if (!hasTrophy(2)) {
                    setTrophy(2);
                }
            }
        }

        if (win) {
            switch (clearedLevels) {
                case 3:
                    setReward(4);
                    break;
                case 4:
                    setReward(1);
                    break;
                default:
                    break;
            }
        }
        // Records the stage just played so advanceStage can choose which result message to show.
        lastMenu = clearedLevels;
        // Moves from stage 2 to 3 only on a win; any other stage is left for advanceStage to
        // change.
        if (clearedLevels >= 2 && clearedLevels <= 2 && win) {
            ++clearedLevels;
        }
        pendingFlag = win;
        saveCareer();
    }

    private static void advanceStage(final boolean win) {
        colorTable2 = null;
        helpLines = null;
        itemTotal = 0;
        colorIndex = 0;
        final int i = rowN << 1;
        final int dataPos = eventSlots[i + 1];
        final int kind = cardRecords[dataPos + 2];

        switch (clearedLevels) {
            // Stage 3 grants two rewards and then falls through into the stage 4 handling.
            case 3: {
                setReward(3);
                setReward(7);
            }
            case 4: {
                if (lastMenu > 1) {
                    showEventMessage(clearedLevels - 1, 0, kind, win);
                }
                chooseNextEvent(win);
                break;
            }
            default: {
                int type = 3;
                if (lastMenu == 5) {
                    type = 1;
                } else if (lastMenu == 6) {
                    type = 2;
                }
                // Counts slots of the same type up to and including today, so count - 1 is this
                // event's zero-based position among that type this month, e.g. 2 for the third.
                int count = 0;
                for (int j = 0; j < eventSlots.length; j += 2) {
                    if (j > rowN << 1) {
                        break;
                    }
                    if (eventSlots[j] == type) {
                        ++count;
                    }
                }
                showEventMessage(lastMenu, count - 1, kind, win);
                // Repeats until chooseNextEvent finds a day of type 0, 1 or 2; it can only end if
                // drawDate changes the day that chooseNextEvent reads.
                do {
                    drawDate(rowN + 1, rowO + 1, raceDistance);
                } while (!chooseNextEvent(win));
                break;
            }
        }
        saveCareer();
    }

    private static void startCarSelect(final int[] list) {
        // The list holds pairs whose even entries are the frame ids drawn by drawCarSelect.
        carList = list;
        menuActive = true;
        carMenu = new AnimationPlayer(buttonsD[7]);
        carMenu.setSequence(0, -1);
    }

    private static int getSelectedCarId() {
        // selectedRow counts pairs, so row 1 reads carList[2].
        return carList[selectedRow << 1];
    }

    private static void drawCarSelect() {
        // Icons are centered in 22x10 cells from x 30, one cell every 28 pixels, on the row at y
        // 67.
        int x = 30;

        final PngSprite spr = buttonsD[6];
        for (int i = 0; i < carList.length; i += 2) {
            final int frameIdx = carList[i];
            final int px = x + (22 - spr.getWidth(frameIdx) >> 1);
            final int py = 67 + (10 - spr.getFrameHeight(frameIdx) >> 1);
            spr.drawFrames(backGraphics, frameIdx, px, py);
            x += 22 + 6;
        }

        for (int i = 0; i < carList.length; ++i) {
            if (i == selectedRow) {
                int textId = i;
                // Only the selected row gets a label; row 2 skips one id, so it shows entry 271
                // instead of 270.
                if (textId == 2) {
                    ++textId;
                }
                final String txt = ResourceManager.entryAsString(textId + 268);
                activeFonts[0].drawText(backGraphics, txt, 37 + selectedRow * 28, 50, 3);
            }
        }
    }

    private static void positionCarCursor() {
        // Same cell geometry as drawCarSelect, one pixel to the left; row 1 gives 57 plus the
        // centering offset.
        final int x = 30 + 22 * selectedRow + selectedRow * 6 - 1 + (22 - buttonsD[7].getWidth(0) >> 1);
        final int y = 67 + (10 - buttonsD[7].getFrameHeight(0) >> 1);
        carMenu.update(x, y);
        carMenu.draw();
    }

    private static boolean handleCarSelectKey(final int key, final int e) {
        carMenu.update(e);
        if (!menuActive) {
            return false;
        }
        final int i = key;
        // Key 5 moves left and 7 right; true means the row changed, otherwise the result comes
        // from tickAnimation.
        if (i == 5 || i == 5) {
            if (selectedRow > 0) {
                --selectedRow;
                setAnimState(2);
                return true;
            }
        } else if (i == 7 || i == 7) {
            // (length - 1) >> 1 is the last pair index, e.g. 2 for a list of six ints.
            if (selectedRow < carList.length - 1 >> 1) {
                ++selectedRow;
                setAnimState(3);
                return true;
            }
        }
        return tickAnimation();
    }

    /**
     * The y argument is not used; the text sits at x 63 one pixel below a, inside an 83x14 frame
     * starting 4 pixels above a.
     */
    private static void drawMessage(final String text, final int y, final int a, final int flags) {
        backGraphics.setColor(0xffffff);
        activeFonts[0].setCurrentPalette(flags);
        activeFonts[0].drawText(backGraphics, text, 63, a + 1, 3);
        drawRect(22, a - 4, 83, 14);
    }

    /**
     * Shows each dialog type at most once: its pendingMask bit is cleared here, and the cursor is
     * saved and parked until the last page closes.
     */
    private static void startMessage(final int type, final int[] dialog) {
        menuDataAL = null;
        messageType = type;
        if ((pendingMask & 1 << type) != 0) {
            pendingMask &= ~(1 << type);
            messageIndex = 0;
            menuDataAL = dialog;
            showMessage(80, 82, ResourceManager.entryAsString(menuDataAL[messageIndex]));
            savedX = cursorX3;
            savedY = cursorY2;
            setCursor2(10, 257);
        }
    }

    /**
     * Returns true when no dialog is open so the caller handles the key; while a dialog is open it
     * consumes keys and returns false.
     */
    private static boolean handleMessageKey(final int key, final int e) {
        if (menuDataAL == null) {
            return true;
        }
        if (key == 13 || key == 6 || key == 6) {
            // With choiceCount 2, confirm either shows the next page or, on the last, closes the
            // dialog, sets the reward bit equal to its type and restores the cursor.
            if (choiceCount == 2) {
                if (messageIndex + 1 >= menuDataAL.length) {
                    choiceCount = 0;
                    menuDataAL = null;
                    setReward(messageType);
                    cursorX3 = savedX;
                    cursorY2 = savedY;
                } else {
                    ++messageIndex;
                    showMessage(80, 82, ResourceManager.entryAsString(menuDataAL[messageIndex]));
                    resetPopup();
                }
            } else {
                resetPopup();
            }
        }
        stepPopup(e);
        return false;
    }

    private static void finishMessage() {
        if (menuDataAL != null) {
            drawPopup();
        }
    }

    private static boolean isLastMessage() {
        if (menuDataAL == null) {
            return false;
        }
        // True only while the dialog shows page id 376, and false when no dialog is open.
        if (376 == menuDataAL[messageIndex]) {
            return true;
        }
        return false;
    }

    private static void resetScroll() {
        final int length = scrollLength;
        // The timer starts at twice the length and wrapping is switched on.
        scrollTimer = length << 1;
        scrollWrap = true;
        scrollPos = length;
    }

    /**
     * Subtracts elapsed time e; when it drops below zero, wrapping adds 2 * scrollPos to repeat
     * the cycle, and without wrapping it stops at 0 and returns true. Length 40 gives timer 80,
     * and e = 85 leaves -5 + 80 = 75.
     */
    private static boolean tickScroll(final int e) {
        if ((scrollTimer -= e) < 0) {
            if (!scrollWrap) {
                scrollTimer = 0;
                return true;
            }
            scrollTimer += scrollPos << 1;
        }
        return false;
    }

}
