/*
 * Keeps a racing career on a full-screen canvas: a single 89-byte record in a device record store
 * holds settings, progress bitmasks, money, a name and camera bytes. saveCareer writes the record
 * and loadCareer reads it back. The bit helpers and setMoney call saveCareer after every change.
 * inputMax works as the career stage: buildEventSlots fills eventSlots with (type, offset) pairs,
 * setupNextEvent turns the current slot into a dialog, and onRaceResult then advanceEvent record
 * the outcome and move on. A small car picker with a cursor and timed highlight states, and a
 * queued tutorial popup sequence, share the same static state.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All state is static, so every instance shares it; methods here assume arrays such as carStats,
 * itemSlots, itemTable, eventIds and itemDefaults are already filled before they run.
 */
public final class SoundSettings extends FullCanvas implements Runnable {
   private static int[] menuIds;
   private static int[] horizonBuffer;
   private static int[] lineBuffer;
   private static int[] colorTable3;
   private static int[][] levelGrid;
   static Graphics backBuffer = null;
   private static boolean paused;
   private static boolean paused2 = false;
   private static boolean suspended = false;
   private static int frameCount = 0;
   private static int frameCounter = 0;
   private static int screenWidth;
   private static int screenHeight;
   private static int cursorX;
   private static int cursorY;
   private static boolean forceRedraw;
   private static long elapsedMillis;
   private static int stackDepth;
   private static int countdownTicks;
   private static byte[] saveBuffer;
   private static int menuSize;
   static int[] carStats;
   private static int careerWins;
   private static int careerLosses;
   private static boolean soundOn;
   /**
    * The fields from here on hold career progress, the car picker and the tutorial popup.
    */
   private static byte[][][] eventData;
   private static int[][][] levelTable;
   private static boolean sfxReady;
   private static boolean hasVariantB;
   static boolean hardMode;
   static int difficulty2;
   private static byte difficulty3 = 1;
   static int canvasHeight;
   private static long startTime;
   static int difficulty4;
   static Actor2[] sprites;
   private static byte[][] animFrames;
   private static Image backgroundImage;
   static int horizonY;
   static int activeSlot;
   private static int careerMoney;
   private static int carWear;
   private static int carTuning;
   private static int careerStage;
   private static Actor2[] buttonSprites;
   private static Actor2[] activeSprites;
   private static RecordStore recordStore;
   private static int gridCols;
   private static int gridRows;
   private static int careerVersion;
   private static int[] itemTable;
   private static int[] itemSlots;
   private static int[] eventIds;
   private static int[] itemDefaults;
   private static int itemIndex;
   private static int flagsA;
   private static int completedRaces;
   private static int itemPrice;
   private static int itemOwned;
   private static int achievements;
   private static int itemCursor;
   private static String cacheKey;
   private static int carColor;
   private static int carPaint;
   private static int carModel;
   private static int bonusDisplay;
   private static int fanRating;
   private static int crashCount;
   private static int currentEventIndex;
   private static int bonusTimer3;
   private static int bonusPoints;
   /**
    * Holds the stage that inputMax had before the last result, so advanceEvent can tell which kind
    * of event just finished.
    */
   private static int inputLimit;
   /**
    * Career stage; 0 means the saved record carries only its header, and values above 2 mean
    * events are chosen from eventSlots.
    */
   private static int inputMax;
   private static int careerYear;
   private static boolean lastResultWon;
   private static int dialogTextId;
   private static boolean flagN;
   /**
    * Flat pairs of event type and table offset, one pair per slot, rebuilt by buildEventSlots.
    */
   private static int[] eventSlots;
   private static boolean introShown;
   private static boolean autoAdvance;
   private static int cursorIndex;
   private static int[] carList;
   private static boolean menuActive;
   private static Actor currentStage;
   /**
    * Message ids of the open tutorial popup sequence; null means no popup is open.
    */
   private static int[] emptyTable;
   private static int labelIndex;
   private static int labelCount;
   private static int labelWidth;
   private static int labelHeight;
   private static int labelOffset;
   private static int labelFlags;
   private static boolean labelVisible;
   private static final int maxLevels;
   private static int[] animStates;
   private static long animTimer2;
   /**
    * Index into animStates of the highlight now running, or -1 when none is.
    */
   private static int activeAnim;
   private static int levelScore;
   private static int clipCount;
   private static int entryCount;
   private static int[] clipState;
   private static String[] entryTexts;
   private static int flagsMask;
   private static int currentValue;
   private static int currentPos;
   private static boolean cameraLocked;
   private static int[] cameraOffsets;
   private static int difficultyLevel;
   private static boolean allUnlocked;
   private static boolean careerOver;


   // Replaces "%s<digit>" placeholders in the pattern with the matching argument.
   private static String formatMessage(String pattern, String[] args) {
      // Text is collected in result, and start marks the first character not yet copied, so text
      // between placeholders is kept. Example: "%s0 won %s1" with {"A","B"} gives "A", then "A won
      // B", and the empty tail is appended last.
      String result = "";
      if(pattern.indexOf('%') < 0) {
         // With no '%' the same pattern object comes back untouched.
         return pattern;
      } else {
         int start = 0;
         int pos = 0;

         do {
            pos = pattern.indexOf('%', pos);
            // A '%' that is the last character ends the scan, and the rest of the pattern, that
            // '%' included, is copied as plain text.
            if(pos < 0 || pos == pattern.length() - 1) {
               result = result + pattern.substring(start);
               pos = -1;
               continue;
            }

            // A character other than 's' after '%' only prints a warning; the character after it
            // is still read as the argument digit.
            if(pattern.charAt(pos + 1) != 115) {
               String message = "Invalid string format pattern \'" + pattern + "\'";
               System.out.println(message);
            }

            // The third character is read as a single digit, so only indexes 0 to 9 can be
            // addressed.
            int argIndex = pattern.charAt(pos + 2) - 48;
            if(argIndex >= 0 && argIndex < args.length) {
               result = result + pattern.substring(start, pos) + args[argIndex];
               pos += 3;
               start = pos;
            } else {
               // An out-of-range digit leaves start where it was, so the '%' sequence stays in the
               // output as literal text.
               ++pos;
            }
         } while(pos >= 0);

         return result;
      }
   }

   private static String getCareerTitle() {
      return SoundManager.getSoundString(434);
   }

   /**
    * Stores the value little-endian in four bytes and returns the offset just past them. Example:
    * 300 becomes bytes 44, 1, 0, 0.
    */
   private static int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)value;
      buffer[offset++] = (byte)(value >>> 8);
      buffer[offset++] = (byte)(value >>> 16);
      buffer[offset++] = (byte)(value >> 24);
      return offset;
   }

   private static int readInt(byte[] buffer, int offset) {
      // Reverses writeInt; masking each byte with 255 stops sign extension, and the top byte
      // shifted into bit 31 restores negative values.
      return (buffer[offset++] & 255) << 0 | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
   }

   private static void copyArray(Object source, int sourcePos, Object target, int targetPos, int length) {
      System.arraycopy(source, sourcePos, target, targetPos, length);
   }

   /**
    * Close errors are ignored, and the field is cleared in every case so the next openStore starts
    * fresh.
    */
   private static void closeStore() {
      if(recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
            ;
         }

         recordStore = null;
      }
   }

   private static void openStore(String name) throws RecordStoreException {
      // Passing true makes the store be created when it does not exist yet.
      recordStore = RecordStore.openRecordStore(name, true);
   }

   /**
    * Returns record 1 of the named store, or null when the store is empty or any store call fails;
    * the store is closed on both paths.
    */
   private static byte[] readRecord(String name) {
      byte[] data = null;

      try {
         openStore(name);
         if(recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         data = null;
      }

      closeStore();
      return data;
   }

   private static void setView(int cols, int rows) {
      gridCols = cols;
      gridRows = rows;
   }

   private static void saveCareer() {
      byte[] data;
      (data = new byte[89])[0] = (byte)careerVersion;
      data[1] = (byte)difficulty2;
      data[79] = (byte)(sfxReady?1:0);
      data[80] = (byte)(hardMode?1:0);
      data[81] = (byte)difficultyLevel;
      data[3] = (byte)inputLimit;
      data[4] = (byte)inputMax;
      data[77] = (byte)(introShown?1:0);
      data[78] = (byte)(autoAdvance?1:0);
      if(inputMax != 0) {
         writeInt(data, 5, itemIndex);
         writeInt(data, 6, flagsA);
         writeInt(data, 14, careerMoney);
         writeInt(data, 18, carWear);
         writeInt(data, 22, carTuning);
         writeInt(data, 26, completedRaces);
         writeInt(data, 30, itemPrice);
         writeInt(data, 34, itemOwned);
         writeInt(data, 38, achievements);
         if(cacheKey != null) {
            // The name length goes in byte 39 and its bytes go from offset 43, which leaves room
            // up to byte 57 before carColor at 58.
            data[39] = (byte)cacheKey.length();

            try {
               byte[] nameBytes = cacheKey.getBytes();
               copyArray(nameBytes, 0, data, 43, nameBytes.length);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         data[58] = (byte)carColor;
         data[59] = (byte)carPaint;
         data[60] = (byte)carModel;
         writeInt(data, 61, bonusDisplay);
         data[65] = (byte)fanRating;
         data[66] = (byte)crashCount;
         data[67] = (byte)currentEventIndex;
         data[68] = (byte)bonusTimer3;
         writeInt(data, 69, bonusPoints);
         data[73] = (byte)careerYear;
         data[74] = (byte)(lastResultWon?1:0);
         data[75] = (byte)dialogTextId;
         data[76] = (byte)(flagN?1:0);
         data[2] = (byte)(hasVariantB?1:0);
         data[83] = (byte)(cameraLocked?1:0);
         data[84] = (byte)(careerOver?1:0);
         // The four camera bytes fill offsets 85 to 88, the last bytes of the 89-byte record.
         if(cameraOffsets != null) {
            for(int i = 0; i < 4; ++i) {
               data[i + 85] = (byte)cameraOffsets[i];
            }
         }
      }

      String storeName = "FerrariGT3";

      try {
         openStore(storeName);
         // Overwriting record 1 when one exists keeps the store at a single record, so readRecord
         // always reads id 1; store errors are ignored and the save is simply skipped.
         if(recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, data.length);
         } else {
            recordStore.addRecord(data, 0, data.length);
         }
      } catch (RecordStoreException e) {
         ;
      }

      closeStore();
   }

   /**
    * Clears money and progress and sets inputMax to 0, so the following save writes only the
    * header part. cameraOffsets must already exist, since it is cleared in place.
    */
   private static void resetCareer() {
      bonusDisplay = 0;
      currentValue = 0;
      currentPos = 0;
      carStats[14] = 0;
      allUnlocked = false;
      careerOver = false;
      careerMoney = 0;
      carWear = 0;
      carTuning = 0;
      completedRaces = 0;
      itemPrice = 0;
      achievements = 0;
      fillSlot(0, true);
      // Leaves only feature bit 0 unlocked, matching the bit loadCareer always sets.
      itemIndex = 1;
      careerStage = 1;
      flagsMask = 0;
      inputLimit = 0;
      inputMax = 0;
      careerOver = false;

      for(int i = 0; i < cameraOffsets.length; ++i) {
         cameraOffsets[i] = 0;
      }

      saveCareer();
   }

   private static void loadCareer() {
      // Defaults are set before reading, so a missing or header-only record leaves these values in
      // place.
      bonusDisplay = 0;
      fanRating = 0;
      crashCount = 0;
      currentEventIndex = 0;
      bonusTimer3 = 7;
      careerYear = 0;
      bonusPoints = 8;
      inputLimit = 0;
      inputMax = 0;
      lastResultWon = true;
      itemIndex = 0;
      flagsA = 0;
      completedRaces = 0;
      itemPrice = 0;
      itemOwned = 0;
      achievements = 0;

      try {
         byte[] data;
         // With no record yet, a zeroed camera array is made and a fresh record is written
         // straight away.
         if((data = readRecord("FerrariGT3")) == null) {
            cameraOffsets = new int[4];

            for(int i = 0; i < 4; ++i) {
               cameraOffsets[i] = 0;
            }

            saveCareer();
         } else {
            careerVersion = data[0];
            difficulty2 = data[1];
            hasVariantB = data[2] == 1;
            inputLimit = data[3];
            inputMax = data[4];
            introShown = data[77] == 1;
            autoAdvance = data[78] == 1;
            cameraOffsets = new int[4];
            // Progress fields are read only for a record saved with a non-zero stage, which is the
            // same condition under which saveCareer wrote them.
            if(inputMax != 0) {
               itemIndex = readInt(data, 5);
               flagsA = readInt(data, 6);
               careerMoney = readInt(data, 14);
               carWear = readInt(data, 18);
               carTuning = readInt(data, 22);
               completedRaces = readInt(data, 26);
               itemPrice = readInt(data, 30);
               itemOwned = readInt(data, 34);
               achievements = readInt(data, 38);
               cacheKey = new String();
               byte[] nameBytes = new byte[data[39]];
               copyArray(data, 43, nameBytes, 0, nameBytes.length);
               cacheKey = new String(nameBytes);
               carColor = data[58];
               carPaint = data[59];
               carModel = data[60];
               bonusDisplay = readInt(data, 61);
               fanRating = data[65];
               crashCount = data[66];
               currentEventIndex = data[67];
               bonusTimer3 = data[68];
               bonusPoints = readInt(data, 69);
               careerYear = data[73];
               lastResultWon = data[74] == 1;
               dialogTextId = data[75];
               flagN = data[76] == 1;
               sfxReady = data[79] == 1;
               hardMode = data[80] == 1;
               difficultyLevel = data[81];
               cameraLocked = data[83] == 1;
               careerOver = data[84] == 1;

               for(int i = 0; i < 4; ++i) {
                  cameraOffsets[i] = data[i + 85];
               }
            }

         }
      } catch (Exception e) {
         System.out.println("Unable to load career");
      }

      // Bit 0 of each mask is set on every load, and each of these calls saves the record again.
      unlockFeature(0);
      setFlag(0);
      purchaseItem(0);
      formatDate(currentEventIndex + 1, bonusTimer3 + 1, bonusPoints);
      dialogTextId = -1;
      itemCursor = ~completedRaces;
      // The slot table depends on bonusTimer3 and careerYear, so it is rebuilt only after they
      // have been restored.
      buildEventSlots();
   }

   /**
    * Reads itemDefaults as flat key, value pairs and returns the value of the first matching key,
    * or 0 when none matches. Example: with {7, 300, 8, 301}, key 8 gives 301.
    */
   private static int lookupPair(int key) {
      for(int i = 0; i < itemDefaults.length; i += 2) {
         if(key == itemDefaults[i]) {
            return itemDefaults[i + 1];
         }
      }

      return 0;
   }

   /**
    * Only types 1 and 2 with ids 1 and 2 have a message; every other pair gives 0.
    */
   private static int getMessageId(int eventType, int eventId) {
      switch(eventType) {
      case 1:
         switch(eventId) {
         case 1:
            return 318;
         case 2:
            return 319;
         default:
            return 0;
         }
      case 2:
         switch(eventId) {
         case 1:
            return 328;
         case 2:
            return 329;
         default:
            return 0;
         }
      default:
         return 0;
      }
   }

   private static boolean setupNextEvent(boolean won) {
      dialogTextId = -1;
      // Stages above 2 take the event from the current slot; lower stages use the fixed message of
      // the stage itself.
      if(inputMax > 2) {
         int slotIndex = currentEventIndex << 1;
         int eventType = eventSlots[slotIndex];
         int offset = eventSlots[slotIndex + 1];
         switch(eventType) {
         case 0: {
            // A type-0 slot points at a nine-int record in itemTable: hint at +0, lookup key at
            // +2, required fan rating at +3, and a feature list at +4 to +8.
            int requiredFans = itemTable[offset + 3];
            int hintId = itemTable[offset];
            int resultId = lookupPair(itemTable[offset + 2]);
            int eligible = 0;

            // A negative first entry means no requirement and the slot is eligible; otherwise it
            // is eligible when any listed feature before the first negative entry is unlocked.
            // Example: {3, -1} is eligible only if feature bit 3 is set.
            for(int i = 4; i <= 8; ++i) {
               int feature;
               if((feature = itemTable[offset + i]) < 0) {
                  if(i == 4) {
                     eligible = 1;
                  } else {
                     eligible = 0;
                  }
                  break;
               }

               if(isFeatureUnlocked(feature)) {
                  eligible = 1;
                  break;
               }
            }

            // The outcome is stored as stage 7 when both the fan and feature conditions hold and
            // as stage 8 otherwise, and each case shows its own result text.
            if(fanRating >= requiredFans && eligible != 0) {
               inputMax = 7;
               String hint = SoundManager.getSoundString(getHintCode(hintId));
               String[] args = new String[]{cacheKey, hint};
               String message = SoundManager.getSoundString(326);
               message = formatMessage(message, args);
               String result = SoundManager.getSoundString(resultId);
               dialogTextId = addOption(-1, message, result);
            } else {
               inputMax = 8;
               String hint = SoundManager.getSoundString(getHintCode(hintId));
               String[] args = new String[]{cacheKey, hint};
               String message = SoundManager.getSoundString(326);
               message = formatMessage(message, args);
               String result = SoundManager.getSoundString(370);
               dialogTextId = addOption(-1, message, result);
            }
            break;
         }
         case 1: {
            inputMax = 5;
            int eventId = eventIds[offset + 2];
            int nameId = lookupPair(eventId);
            String message = SoundManager.getSoundString(getMessageId(1, eventId));
            message = formatMessage(message, new String[]{cacheKey});
            String name = SoundManager.getSoundString(nameId);
            dialogTextId = addOption(0, message, name);
            break;
         }
         case 2: {
            inputMax = 6;
            int eventId = eventIds[offset + 2];
            int nameId = lookupPair(eventId);
            String message = SoundManager.getSoundString(getMessageId(2, eventId));
            String name = SoundManager.getSoundString(nameId);
            dialogTextId = addOption(0, message, name);
            break;
         }
         default:
            // Type 3 slots, and any other type, produce no dialog, so advanceEvent keeps looping
            // until a slot does.
            return false;
         }
      } else {
         int messageId = won?335:336;
         // Each event record in eventIds is six ints long; stage 2 uses the record at offset 0.
         int offset = (inputMax - 2) * 6;
         int nameId = lookupPair(eventIds[offset + 2]);
         String[] args = new String[]{cacheKey, SoundManager.getSoundString(nameId)};
         String message = formatMessage(SoundManager.getSoundString(messageId), args);
         String name = SoundManager.getSoundString(nameId);
         dialogTextId = addOption(0, message, name);
      }

      return true;
   }

   /**
    * Types 3 and 4 show a message only after a win; types 5 and 6 take the title from the ordinal
    * index on a win and from a fixed id on a loss, and use the event name as subtitle.
    */
   private static void showEventMessage(int eventType, int index, int eventId, boolean won) {
      String subtitle = SoundManager.getSoundString(370);
      int titleId;
      switch(eventType) {
      case 3:
         if(!won) {
            return;
         }

         titleId = 381;
         break;
      case 4:
         if(!won) {
            return;
         }

         titleId = 380;
         break;
      case 5:
         String eventName = SoundManager.getSoundString(lookupPair(eventId));
         if(won) {
            if(index == 0 && eventId == 1) {
               titleId = 320;
            } else {
               // Example: a third win, index 2, gives title 323; index 0 with event id 1 has its
               // own title 320.
               titleId = index + 321;
            }
         } else {
            titleId = 337;
         }

         subtitle = eventName;
         break;
      case 6:
         subtitle = SoundManager.getSoundString(lookupPair(eventId));
         if(won) {
            titleId = index + 330;
         } else {
            titleId = 338;
         }
         break;
      default:
         return;
      }

      String title = SoundManager.getSoundString(titleId);
      addTitledOption(title, subtitle, won);
   }

   // The slot count depends on bonusTimer3: 28, 30 or 31 entries.
   private static void buildEventSlots() {
      int slotCount;
      switch(bonusTimer3) {
      case 0:
         slotCount = 31;
         break;
      case 1:
         slotCount = 28;
         break;
      case 2:
         slotCount = 31;
         break;
      case 3:
         slotCount = 30;
         break;
      case 4:
         slotCount = 31;
         break;
      case 5:
         slotCount = 30;
         break;
      case 6:
         slotCount = 31;
         break;
      case 7:
         slotCount = 31;
         break;
      case 8:
         slotCount = 30;
         break;
      case 9:
         slotCount = 31;
         break;
      case 10:
         slotCount = 30;
         break;
      case 11:
         slotCount = 31;
         break;
      default:
         slotCount = 31;
      }

      // Two ints per slot; itemSlots is read from index 0 onward, so it must hold at least
      // slotCount entries.
      eventSlots = new int[slotCount << 1];
      int source = 0;
      int typeOneCount = 0;
      int typeTwoCount = 0;
      // Each year owns 60 ints of eventIds after the first 18: five six-int type-1 records
      // followed by five type-2 records. Example: year 1 gives base 78, the second type-1 slot
      // gets offset 84 and the first type-2 slot gets offset 108.
      int base = 18 + careerYear * 60;

      for(int i = 0; i < eventSlots.length; i += 2) {
         int item = itemSlots[source++];
         int type = 3;
         int offset = 0;
         // Items 0 to 5 point at nine-int records in itemTable; items 7 and 8 become events only
         // in the first two years, and everything else is left as type 3 with offset 0.
         if(item >= 0 && item <= 5) {
            type = 0;
            offset = item * 9;
         } else if(careerYear < 2) {
            if(item == 7) {
               type = 1;
               offset = base + typeOneCount * 6;
               ++typeOneCount;
            } else if(item == 8) {
               type = 2;
               offset = base + 30 + typeTwoCount * 6;
               ++typeTwoCount;
            }
         }

         eventSlots[i] = type;
         eventSlots[i + 1] = offset;
      }

   }

   /**
    * The bit helpers below set one bit in a 32-bit mask and save at once, so calling them in a
    * loop writes the record each time.
    */
   private static void unlockFeature(int bit) {
      itemIndex |= 1 << bit;
      saveCareer();
   }

   private static boolean isFeatureUnlocked(int bit) {
      return (itemIndex & 1 << bit) != 0;
   }

   private static void completeRace(int bit) {
      completedRaces |= 1 << bit;
      saveCareer();
   }

   private static void purchaseItem(int bit) {
      itemOwned |= 1 << bit;
      saveCareer();
   }

   private static boolean isItemPurchased(int bit) {
      return (itemOwned & 1 << bit) != 0;
   }

   private static void setMoney(int amount) {
      // Clamps to seven digits. Example: 12,000,000 is stored as 9,999,999.
      if((bonusDisplay = amount) >= 10000000) {
         bonusDisplay = 9999999;
      }

      saveCareer();
   }

   private static void onRaceResult(boolean won, int reward) {
      if(inputMax > 2) {
         setMoney(bonusDisplay + reward);
         // Fans grow by 2 up to 50, then a win adds 1 up to 100. Example: 49 with a win becomes
         // 51, then 50 from the cap, then 51 from the win.
         if(fanRating < 50) {
            fanRating += 2;
            if(fanRating > 50) {
               fanRating = 50;
            }
         }

         if(won && ++fanRating > 100) {
            fanRating = 100;
         }

         // Crossing 20 and then 50 fans sets purchase bits 1 and 2, once each.
         if(fanRating > 20 && !isItemPurchased(1)) {
            purchaseItem(1);
         }

         if(fanRating > 50 && !isItemPurchased(2)) {
            purchaseItem(2);
         }
      }

      if(won) {
         switch(inputMax) {
         case 3:
            completeRace(4);
            break;
         case 4:
            completeRace(1);
         }
      }

      // inputLimit keeps the stage that just finished; advanceEvent reads it to pick the message
      // type.
      inputLimit = inputMax;
      // True only when inputMax is exactly 2, so only a win at stage 2 moves the career on to
      // stage 3.
      boolean secondStage = inputMax >= 2 && inputMax <= 2;
      if(secondStage && won) {
         ++inputMax;
      }

      lastResultWon = won;
      saveCareer();
   }

   private static void advanceEvent(boolean won) {
      // Clip and entry lists are dropped so the next event starts with none.
      clipState = null;
      entryTexts = null;
      entryCount = 0;
      clipCount = 0;
      int slotIndex = currentEventIndex << 1;
      int offset = eventSlots[slotIndex + 1];
      // The event id is read from eventIds at the current slot offset, whatever the slot type is.
      int eventId = eventIds[offset + 2];
      switch(inputMax) {
      case 3:
         completeRace(3);
         completeRace(7);
         // falls through
      case 4:
         // Stage 3 first sets race bits 3 and 7 and then shares this path; the result message uses
         // type inputMax minus one and is shown only when the previous stage was above 1.
         if(inputLimit > 1) {
            showEventMessage(inputMax - 1, 0, eventId, won);
         }

         setupNextEvent(won);
         break;
      default:
         int previous = inputLimit;
         int type = 3;
         if(previous == 5) {
            type = 1;
         } else if(previous == 6) {
            type = 2;
         }

         int count = 0;

         // Counts slots of the finished type up to and including the current one to get its
         // ordinal. Example: the third type-1 slot gives count 3 and message index 2.
         for(int i = 0; i < eventSlots.length && i <= currentEventIndex << 1; i += 2) {
            if(eventSlots[i] == type) {
               ++count;
            }
         }

         showEventMessage(inputLimit, count - 1, eventId, won);

         // Repeats until setupNextEvent accepts a slot; skipping type-3 slots relies on formatDate
         // moving currentEventIndex on, otherwise this loop would not end.
         do {
            formatDate(currentEventIndex + 1, bonusTimer3 + 1, bonusPoints);
         } while(!setupNextEvent(won));
      }

      saveCareer();
   }

   /**
    * carList holds pairs, and the first int of each pair is the icon frame and car id; a new
    * cursor actor is created for each call.
    */
   private static void startCarSelect(int[] cars) {
      carList = cars;
      menuActive = true;
      currentStage = new Actor(buttonSprites[7]);
      currentStage.setAnimation(0, -1);
   }

   private static int getSelectedCarId() {
      return carList[cursorIndex << 1];
   }

   private static void drawCarList() {
      int x = 30;
      Actor2 icons = buttonSprites[6];

      // Icons are 28 pixels apart from x 30, each centred in a 22 by 10 box at y 80. Example: a
      // 16-pixel-wide frame is drawn 3 pixels right of its box edge.
      for(int i = 0; i < carList.length; x += 28) {
         int frame = carList[i];
         int frameX = x + (22 - icons.getFrameWidth(frame) >> 1);
         int frameY = 80 + (10 - icons.getFrameHeight(frame) >> 1);
         icons.drawFrame(backBuffer, frame, frameX, frameY);
         i += 2;
      }

      for(int i = 0; i < carList.length; ++i) {
         if(i == cursorIndex) {
            if(i == 2) {
               ++i;
            }

            // The name of the car under the cursor is centred above its icon at 37 plus 28 per
            // position, at y 50.
            activeSprites[0].drawString(backBuffer, SoundManager.getSoundString(i + 268), 37 + cursorIndex * 28, 50, 3);
         }
      }

   }

   private static void positionCursor() {
      // Uses the same 28-pixel step and box centring as drawCarList, shifted one pixel left.
      int x = 30 + 28 * cursorIndex - 1 + (22 - buttonSprites[7].getFrameWidth(0) >> 1);
      int y = 80 + (10 - buttonSprites[7].getFrameHeight(0) >> 1);
      currentStage.setPosition(x, y);
      currentStage.refresh();
   }

   /**
    * Key 5 moves left and key 7 moves right; the right limit is the last pair index, so three
    * cars, length 6, allow cursor 0 to 2. A move starts highlight state 2 or 3 and returns true.
    */
   private static boolean handleCarSelectKey(int key, int elapsed) {
      currentStage.update(elapsed);
      if(!menuActive) {
         return false;
      } else {
         if(key != 5 && key != 5) {
            if((key == 7 || key == 7) && cursorIndex < carList.length - 1 >> 1) {
               ++cursorIndex;
               setAnimState(3);
               return true;
            }
         } else if(cursorIndex > 0) {
            --cursorIndex;
            setAnimState(2);
            return true;
         }

         // Without a move, the result is true only while a highlight is still timing out.
         boolean animating = updateAnimation();
         return animating;
      }
   }

   private static void drawLabel(String text, int x, int y, int palette) {
      backBuffer.setColor(16777215);
      activeSprites[0].setPalette(palette);
      activeSprites[0].drawString(backBuffer, text, 63, y + 1, 3);
      drawRect(22, y - 4, 83, 14);
   }

   /**
    * Opens the sequence only if the tutorial's bit in itemCursor is set, and clears the bit so it
    * is shown once. The current view is saved and replaced with 10, 257 until the sequence ends.
    */
   private static void openMenu(int tutorialId, int[] messageIds) {
      emptyTable = null;
      labelCount = tutorialId;
      if((itemCursor & 1 << tutorialId) != 0) {
         itemCursor &= ~(1 << tutorialId);
         labelIndex = 0;
         emptyTable = messageIds;
         showPopup(82, SoundManager.getSoundString(emptyTable[labelIndex]));
         labelWidth = gridCols;
         labelHeight = gridRows;
         setView(10, 257);
      }
   }

   private static boolean handleMenuKey(int key, int elapsed) {
      if(emptyTable == null) {
         return true;
      } else {
         // Keys 13 and 6 advance only once levelScore is 2; before that they just reset the popup
         // timer.
         if(key == 13 || key == 6 || key == 6) {
            if(levelScore == 2) {
               // After the last message the tutorial is marked done with completeRace, which
               // saves, and the saved view is restored.
               if(labelIndex + 1 >= emptyTable.length) {
                  levelScore = 0;
                  emptyTable = null;
                  completeRace(labelCount);
                  gridCols = labelWidth;
                  gridRows = labelHeight;
               } else {
                  ++labelIndex;
                  showPopup(82, SoundManager.getSoundString(emptyTable[labelIndex]));
                  resetPopupTimer();
               }
            } else {
               resetPopupTimer();
            }
         }

         updatePopup(elapsed);
         // Returns true only when no popup is open, so callers can hold back other input while a
         // tutorial is shown.
         return false;
      }
   }

   private static void closeMenuIfOpen() {
      if(emptyTable != null) {
         drawPopup();
      }

   }

   private static boolean isCancelSelected() {
      if(emptyTable == null) {
         return false;
      } else {
         int cancelId = 376;
         // The current popup counts as cancel when its message id is 376.
         return cancelId == emptyTable[labelIndex];
      }
   }

   private static void resetScrollBudget() {
      int budget;
      // The budget starts at twice maxLevels, and each refill adds twice labelOffset.
      labelFlags = (budget = maxLevels) << 1;
      labelVisible = true;
      labelOffset = budget;
   }

   /**
    * Returns true only when the budget runs out while labelVisible is false, and clamps it to 0.
    * Otherwise an overdraw is refilled. Example: with maxLevels 5, a budget of 10 minus 12 is -2,
    * refilled to 8.
    */
   private static boolean consumeScroll(int amount) {
      if((labelFlags -= amount) < 0) {
         if(!labelVisible) {
            labelFlags = 0;
            return true;
         }

         labelFlags += labelOffset << 1;
      }

      return false;
   }

   private static boolean updateAnimation() {
      if(activeAnim != -1) {
         // The timer grows by frameCounter on each call; after 120 the highlight is marked
         // finished, state 2, and cleared.
         if((animTimer2 += (long)frameCounter) >= 120L) {
            animStates[activeAnim] = 2;
            activeAnim = -1;
         }

         // Returns true for any call that starts with a highlight running, including the call that
         // finishes it.
         return true;
      } else {
         return false;
      }
   }

   private static void setAnimState(int anim) {
      // Choosing the running highlight again does nothing, so its timer is not restarted;
      // otherwise the old one is finished before the new one starts at state 1.
      if(anim != activeAnim) {
         if(activeAnim != -1) {
            animStates[activeAnim] = 2;
         }

         activeAnim = anim;
         animStates[activeAnim] = 1;
         animTimer2 = 0L;
      }
   }
}
