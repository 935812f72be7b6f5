/*
 * Runs the store and purchase screens: it formats store prices, shows item offers, starts and
 * polls purchases, takes a five-digit code, credits bought packs, and draws a crosshair marker at
 * a looked-up position. The screen handlers take an event number: 0 sets the screen up, 1 runs
 * when leaving it, 2 reads input or polls, and 3 paints. All state is static and shared between
 * handlers. For example, mode2 picks how a confirm press is handled, outputBuffer carries the
 * typed code from the code screen to the confirm screen, and selectPaymentPrice sets cashPrice or
 * coinPrice before callers format the amount into textBuffer. initPurchaseState must run before
 * the purchase paths, because it sets debugMode, which gates most of them.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Renderable
{
    static int stateCounter;
    static final int scaledHundred = Units.scaled(100);
    private static int pendingValue;
    private static int pendingCount;
    private static int[] valueList;
    private static int[] storeStateIds = {52, 54};
    private static int[] slotPair = {-1, -1};
    private static int[] commandIds;
    private static int cursorIndex;
    private static boolean raceStarted;
    private static boolean resumeFlag;
    private static boolean canPrevious;
    private static byte[] tileData;
    private static byte[] byteBuffer;
    private static int[] purchasedItemPairs;
    private static int[] itemPricePairs;
    private static int cooldown;
    /**
     * Copied into cooldown each time a message or result screen is set up.
     */
    private static int startDelay = Units.ticks(2000);
    private static SpriteAnimator drawer;
    /**
     * Holds 14 ints per item; initPurchaseState reads 39 items, matching column 2 against the pair
     * lists and writing column 11.
     */
    private static int[] itemTable;
    private static int menuState;
    static int currentScreen = -1;
    private static int[] backMenuIds = {41};
    private static int[] emptyIds = new int[0];
    private static boolean paused;
    private static short[] itemNameTable;
    private static short[] itemAttrs;
    private static boolean introShown = false;
    private static boolean hintShown = false;
    private static boolean tipShown = false;
    private static boolean noticeShown = false;
    private static boolean promptShown = false;
    private static int[] menuTextIds = {2238, 2049, 2050, 2051, 2058, 2062};
    private static int[] optionTextIds = {2234, 2235, 2064, 2051};
    private static int coinCount2;
    private static int cashCount;
    private static int animFrame2;
    private static int scrollDirection;
    private static boolean layoutReady;
    private static int[] rowValues;
    private static int[] columnValues;
    private static int[] cellValues;
    private static short[] textOffsets;
    private static int[][] itemGrid;
    private static int cashPrice;
    private static int coinPrice;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean advanced;
    private static boolean returnToMenu;
    private static int categoryIndex;
    private static int itemIndex;
    private static int hasItems2;
    private static int[][] categoryItems;
    private static int[][] altGrid;
    /**
     * Sub-state of the item screen: 1 for the confirm offer, 2 for the already-flagged offer, 5
     * while a purchase is pending, 6 for the status-2 choice, 7 after success, 8 or 9 after an
     * error. Confirm presses and polling branch on it.
     */
    private static int mode2;
    private static int priceColumn;
    private static String currencyName;
    private static String[] formatTokens;
    private static boolean hasSelection;
    /**
     * Digits typed on the code screen, never more than five. handleConfirmScreen parses it as an
     * integer.
     */
    private static StringBuffer outputBuffer;
    /**
     * State that the code screen returns to on back, and that a verified code leads to;
     * handlePinScreen sets it from menuState.
     */
    private static int defaultCommand;
    /**
     * Holds the result of GameCanvas.initIap(). When false, the code and confirm screens do
     * nothing, and catalog refresh and purchase sync are skipped.
     */
    static boolean debugMode;
    /**
     * Set on the first call so that the body of initPurchaseState runs at most once.
     */
    private static boolean brakeLight;
    /**
     * Always 0, 1 or 2 after initPurchaseState. Value 1 makes formatPrice append a pound sign to
     * bare numbers.
     */
    private static int iapTestMode;
    private static boolean fadeIn;
    private static boolean engineFlag;
    private static int cashLabelId;
    private static int coinLabelId;
    private static int labelBaseX;
    /**
     * Read in row pairs: a row whose column 0 is the key, then a row whose columns 0 and 1 hold
     * the two looked-up values.
     */
    private static int[][] noteGrid;
    /**
     * Flat key/value pairs: even indexes are keys and the next index is the value. alternateMap
     * uses the same layout.
     */
    private static int[] moveTable;
    private static int panelOffsetY;
    private static int[] alternateMap;
    private static int[][][] frameSets;
    public static Image[] images;
    static final int configValue;
    private static StringBuffer textBuffer;
    private static boolean overlayVisible;
    private static boolean promptVisible;
    private static int currentCell;
    private static int savedIndex;
    static boolean bossActive;
    private static boolean confirmShown;
    private static short[] frameCodes;
    private static short[] partCodes;
    static boolean quitRequested;
    private static boolean menuOpened;
    private static Sprite[] fonts;
    static Sprite[] sprites;
    /**
     * Set by input and animation steps, and cleared by the paint pass that consumes it.
     */
    private static boolean needsRedraw;
    private static String hintText;
    private static String buyButtonLabel;
    private static short[][][] screenLayouts;

    // Normalises a store price into "AMOUNT UNIT" or "UNIT AMOUNT", keeping the original order.
    private static String formatPrice(int itemId) 
    {
        String price;
        try 
        {
            // Any exception from the price lookup yields null, the same result as a missing price.
            price = GameCanvas.getPriceString(itemId);
        } 
        catch (Exception e) 
        {
            return null;
        }
        if (price == null) 
        {
            return null;
        }
        price = price.trim();
        if (price.length() == 0) 
        {
            return null;
        } 
        else 
        {
            // Both stay -1 until found. numberStart marks the first digit or dot, and unitStart
            // marks the first other character, spaces included.
            int numberStart = -1;
            int unitStart = -1;
            int length = price.length();

            // For "1.99 eur", numberStart is 0 and unitStart is 4 (the space), so amount is "1.99"
            // and unit is "EUR". For "$2.50", unitStart is 0 and numberStart is 1, giving "$
            // 2.50".
            for (int i = 0; i < length; ++i) 
            {
                char c = price.charAt(i);
                if ((c < '0' || c > '9') && c != '.') 
                {
                    if (unitStart < 0) 
                    {
                        unitStart = i;
                    }
                } 
                else if (numberStart < 0) 
                {
                    numberStart = i;
                }
            }

            // The price holds only digits and dots, e.g. "0.99": test mode 1 gives "0.99 £", and
            // any other mode gives "$ 0.99".
            if (unitStart < 0) 
            {
                if (iapTestMode == 1) 
                {
                    return price + " " + "£";
                } 
                else 
                {
                    return "$ " + price;
                }
            } 
            else 
            {
                String amount;
                String unit;

                // When the unit comes first, everything from the first digit to the end becomes
                // the amount, so any letters after the number stay in it.
                if (numberStart < unitStart) 
                {
                    amount = price.substring(numberStart, unitStart).trim();
                    unit = price.substring(unitStart).trim();
                } 
                else 
                {
                    unit = price.substring(unitStart, numberStart).trim();
                    amount = price.substring(numberStart).trim();
                }

                // Only the unit is upper-cased; the amount keeps its characters as found.
                unit = unit.toUpperCase();
                String result;
                if (numberStart < unitStart) 
                {
                    result = amount + " " + unit;
                } 
                else 
                {
                    result = unit + " " + amount;
                }

                return result;
            }
        }
    }
    
    /**
     * Stores the item id and currency in PurchaseRecord slots 2 and 5 before the request.
     * selectPaymentPrice later compares PurchaseRecord.getCurrency() with "Cash" and "Coin".
     */
    private static void sendItemRecord(int itemId, String currency) 
    {
        PurchaseRecord.set(PurchaseRecord.keys[2], String.valueOf(itemId));
        PurchaseRecord.set(PurchaseRecord.keys[5], currency);
        GameCanvas.requestPurchase(itemId, currency);
    }
    
    private static void markItemsOwned(int[] items) 
    {
        // Items already owned are skipped, so their flag is left as it was.
        for (int i = 0; i < items.length; ++i) 
        {
            if (!isItemOwned(items[i])) 
            {
                addItem(items[i]);
                setItemFlag(items[i], true);
            }
        }
    }

    private static void refreshItemLevels(int[] items) 
    {
        for (int i = 0; i < items.length; ++i) 
        {
            // Applies each of upgrade levels 0 to 4 that the item lacks; levels already present
            // are not applied again.
            for (int level = 0; level < 5; ++level) 
            {
                if (!hasUpgrade(items[i], level)) 
                {
                    applyUpgrade(items[i], level);
                }
            }
        }
    }

    private static void showItemMessage(int messageId, int firstCommand, int secondCommand) 
    {
        String text = getString(messageId);
        // Message 724 is the purchase offer. formatNumber writes the selected item's price into
        // textBuffer, which then replaces the format tokens, wrapped in the \3 and \0 markers.
        if (messageId == 724) 
        {
            formatNumber(getItemPrice(itemIndex), priceColumn, " ");
            text = replaceTokens(text, formatTokens, new StringBuffer().append("\\3").append(textBuffer).append("\\0").toString());
        }

        showMessage(text, firstCommand, secondCommand);
    }

    private static void showMessage(String text, int firstCommand, int secondCommand) 
    {
        hasSelection = false;
        setCursorState(-1, -1);
        // The number of commands picks the layout: a first command of -1 means no commands, a
        // second of -1 means one command, and two commands turn on selection.
        if (firstCommand == -1) 
        {
            setMenuItems(text, emptyIds);
        } 
        else if (secondCommand == -1) 
        {
            setMenuItems(text, new int[] {firstCommand});
        } 
        else 
        {
            setMenuItems(text, new int[] {firstCommand, secondCommand});
            hasSelection = true;
            setCursorState(0, -1);
            // With 38 as the second command, the cursor starts on that second entry instead of the
            // first.
            if (secondCommand == 38) 
            {
                cursorIndex = 1;
            }
        }
    }

    private static void handleScreenEvent(int event) 
    {
        // Event 0 sets up the screen. When menuState is 6, it only requests a repaint.
        if (event == 0) 
        {
            needsRedraw = true;
            if (menuState == 6) 
            {
                return;
            }

            scrollDirection = -1;
            // Restarts the cooldown and the sprite 7 animation, and puts the cursor on the first
            // command.
            cooldown = startDelay;
            drawer.reset();
            drawer.setSprite(sprites[7]);
            drawer.start(5, 1);
            cursorIndex = 0;
            if (hasItems2 != 0) 
            {
                animFrame2 = 0;
                mode2 = 0;
                int value = categoryItems[categoryIndex][itemIndex];
                if (advanced) 
                {
                    showItemMessage(790, 41, -1);
                } 
                else if (!flagC && !flagB) 
                {
                    // These four values equal the amounts selectPaymentPrice credits for packs 2
                    // and 3, in cash or coin. Such entries skip the confirm prompt and start the
                    // purchase at once in mode 5; all others get prompt 724 with commands 39 and
                    // 38.
                    if (value != 30 && value != 70 && value != 1500000 && value != 4000000) 
                    {
                        mode2 = 1;
                        showItemMessage(724, 39, 38);
                    } 
                    else 
                    {
                        mode2 = 5;
                        showItemMessage(725, -1, -1);

                        // An exception while starting is ignored. mode2 stays 5, so event 2 keeps
                        // polling the purchase status.
                        try 
                        {
                            resetPurchaseState();
                            sendItemRecord(applyItem(), currencyName);
                        } 
                        catch (Exception e) 
                        {
                        }
                    }
                } 
                else if (debugMode) 
                {
                    mode2 = 2;
                    showItemMessage(783, 39, 38);
                } 
                else 
                {
                    showItemMessage(350, 41, -1);
                    flagC = false;
                    flagB = false;
                }
            }
        }

        if (event == 1) 
        {
            animFrame2 = 0;
        }

        int id;
        String text;
        if (event == 2) 
        {
            updateMenu();
            // While a purchase is pending (debugMode and mode 5), input is ignored and the
            // purchase status is polled in the else branch instead.
            if (!debugMode || mode2 != 5) 
            {
                if (commandIds.length <= 0) 
                {
                    return;
                }

                // A press counts only if key 18 is down while two commands are selectable, or if
                // isLeftPressed() reports true.
                if (!hasSelection || !GameCanvas.isKeyPressed(18)) 
                {
                    if (!isLeftPressed()) 
                    {
                        return;
                    }
                }

                // Clears the top four bits of the entry before comparing it with command ids.
                id = commandIds[cursorIndex] & 268435455;
                
                int itemId;
                // Commands 41 and 39 leave the item screen for state 52. The exception is 39 from
                // menuState 17, which goes back to state 17 and clears returnToMenu.
                if (id == 41 || id == 39) 
                {
                    if (id == 41) 
                    {
                        requestSound(1, 18);
                    } 
                    else 
                    {
                        requestSound(1, 26);
                        flagB = false;
                        flagC = false;
                        if (menuState == 17) 
                        {
                            enterState(17, true);
                            returnToMenu = false;
                            return;
                        }
                    }

                    enterState(52, true);
                } 
                else if (id >= 0) 
                {
                    if (id == 38) 
                    {
                        requestSound(1, 18);
                    }

                    switch (mode2) 
                    {
                        // Applies the item and reports the amount with message 789. Category 3
                        // formats 50000 times the even altGrid column (itemIndex 2 reads
                        // altGrid[3][4]); other categories format the item value.
                        case 1:
                            applyItem();
                            if (categoryIndex == 3) 
                            {
                                formatNumber(50000 * altGrid[categoryIndex][itemIndex << 1], 0, " ");
                                setTextParam(0, textBuffer.toString());
                            } 
                            else 
                            {
                                setTextParam(0, formatValue(categoryItems[categoryIndex][itemIndex], false));
                            }

                            text = getString(789);
                            showMessage(text, 41, -1);
                            break;
                        case 2:
                            enterState(52, true);
                            break;
                        // Starts the same purchase as the direct path in event 0, switching to
                        // mode 5 so polling begins.
                        case 3:
                            if (debugMode) 
                            {
                                mode2 = 5;
                                showItemMessage(725, -1, -1);

                                try 
                                {
                                    resetPurchaseState();
                                    itemId = applyItem();
                                    sendItemRecord(itemId, currencyName);
                                } 
                                catch (Exception e) 
                                {
                                }
                            }
                            break;
                        case 4:
                            if (debugMode && id != 41 && id == 48) 
                            {
                                enterState(52, true);
                                requestSound(1, 26);
                            }
                            break;
                        case 5:
                        default:
                            break;
                        // Handles the two commands offered after status 2: 46 goes to state 6 and
                        // 48 goes to state 54.
                        case 6:
                            if (debugMode) 
                            {
                                if (id == 46) 
                                {
                                    enterState(6, true);
                                    requestSound(1, 18);
                                } 
                                else if (id == 48) 
                                {
                                    enterState(54, true);
                                    requestSound(1, 26);
                                }
                            }
                    }
                }
            } 
            else 
            {
                // Status 1 keeps waiting. Status 2 offers commands 46 and 48, handled by mode 6
                // above. Status 3 is a failure, and status 7 a success.
                switch (GameCanvas.getPurchaseStatus()) 
                {
                    case 1:
                        break;
                    case 2:
                        mode2 = 6;
                        showItemMessage(730, 46, 48);
                        break;
                    case 3:
                        // Error -9 gets its own mode, 9. Every other error sets mode 8.
                        mode2 = 8;
                        if (GameCanvas.getPurchaseError() == -9) 
                        {
                            mode2 = 9;
                        }

                        // Message 726 covers any error code not listed below; for example, error 2
                        // shows message 797.
                        id = 726;
                        switch (GameCanvas.getPurchaseError()) 
                        {
                            case -9:
                                id = 727;
                                break;
                            case -4:
                                id = 794;
                                break;
                            case -3:
                                id = 793;
                                break;
                            case -2:
                                id = 792;
                                break;
                            case -1:
                                id = 791;
                                break;
                            case 0:
                                id = 795;
                                break;
                            case 1:
                                id = 796;
                                break;
                            case 2:
                                id = 797;
                                break;
                            case 3:
                                id = 798;
                                break;
                            case 4:
                                id = 799;
                                break;
                            case 5:
                                id = 800;
                                break;
                            case 6:
                                id = 801;
                                break;
                            case 7:
                                id = 802;
                                break;
                            case 8:
                                id = 803;
                        }

                        showItemMessage(id, 41, -1);
                        // Resynchronises purchase data after the failure, keeping the three race
                        // flags as they were.
                        resetPurchaseState();
                        break;
                    case 7:
                        mode2 = 7;
                        // Credits the bought pack and sets cashPrice or coinPrice. Cash is
                        // formatted with column 1 and coin with column 0, and the result goes into
                        // message 789.
                        selectPaymentPrice();
                        if (cashPrice != 0) 
                        {
                            formatNumber(cashPrice, 1, " ");
                        } 
                        else if (coinPrice != 0) 
                        {
                            formatNumber(coinPrice, 0, " ");
                        }

                        setTextParam(0, textBuffer.toString());
                        showItemMessage(789, 41, -1);
                        break;
                    default:
                        break;
                }
            }
        }

        if (event == 3) 
        {
            needsRedraw = false;
            // Paints the background screen (24 under menuState 17, otherwise 31) and fills an
            // overlay across the whole display.
            if (isModeA()) 
            {
                if (menuState == 17) 
                {
                    drawScreenPlain(24);
                } 
                else 
                {
                    drawScreenPlain(31);
                }

                GameCanvas.setOverlayColor(-1728053248);
                GameCanvas.fillOverlay(GameCanvas.graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
            }

            if (isModeB()) 
            {
                // Advances animFrame2 by one per paint and requests another paint until it reaches
                // the sprite length. The menu is painted only once the counter equals that length,
                // which happens on the paint after it arrives there.
                if (animFrame2 < getSpriteLength(8, 2)) 
                {
                    ++animFrame2;
                    needsRedraw = true;
                } 
                else if (animFrame2 == getSpriteLength(8, 2)) 
                {
                    paintMenu();
                }

                // While a purchase is pending, draws the waiting animation and text 804, wrapped
                // to 180 pixels. Anchor 17 is HCENTER|TOP in MIDP Graphics, so the text is centred
                // on x 120.
                if (mode2 == 5) 
                {
                    drawAnimation(8, 1, 0L, 120, 160, 0);
                    drawAnimation(35, 28, (long)GameCanvas.frameCount, 120, 150, 0);
                    text = getString(804);
                    short[] lines = fonts[1].wrapText(text, 180);
                    fonts[1].setPalette(0);
                    fonts[1].drawText(GameCanvas.graphics, text, lines, 120, 180, 17);
                }
            }
        }

    }

    // Shows the five code digits entered so far, with dashes for the empty slots.
    private static void refreshPinDisplay() 
    {
        // Rows 13 to 17 hold the digit slots' column 7 value, while rows 8 to 12 and rows 3 to 7
        // hold the per-slot values in columns 8 to 10.
        short[][] layout = screenLayouts[33];

        for (int i = 0; i < 5; ++i) 
        {
            String digit;
            if (i < outputBuffer.length()) 
            {
                digit = String.valueOf(outputBuffer.charAt(i));
                layout[i + 13][7] = 0;
            } 
            else 
            {
                digit = "-";
                layout[i + 13][7] = 2;
            }

            setElementText(33, i, digit);
            // Only the slot at index equal to the digit count, where the next digit goes, gets the
            // highlight values. With five digits typed, no slot matches.
            if (i == outputBuffer.length()) 
            {
                layout[i + 8][8] = 248;
                layout[i + 8][9] = 248;
                layout[i + 8][10] = 0;
                layout[i + 3][8] = 201;
                layout[i + 3][9] = 201;
                layout[i + 3][10] = 201;
            } 
            else 
            {
                layout[i + 8][8] = 86;
                layout[i + 8][9] = 16;
                layout[i + 8][10] = 1;
                layout[i + 3][8] = 90;
                layout[i + 3][9] = 89;
                layout[i + 3][10] = 89;
            }
        }

        // The confirm cursor is enabled only with all five digits, which matches handlePinScreen
        // accepting key 18 only at length 5.
        if (outputBuffer.length() < 5) 
        {
            setCursorState(-1, 1);
        } 
        else 
        {
            setCursorState(0, 1);
        }

        needsRedraw = true;
    }

    /**
     * Returns null for a null name, a missing property or one that is blank after trimming, so
     * callers treat all three alike.
     */
    private static String readAppProperty(String name) 
    {
        if (name == null) 
        {
            return null;
        } 
        else 
        {
            String value = GameCanvas.midlet.getAppProperty(name);
            if (value != null) 
            {
                value = value.trim();
                if (value.length() == 0) 
                {
                    value = null;
                }
            }

            return value;
        }
    }

    private static void initPurchaseState() 
    {
        if (brakeLight) 
        {
            return;
        } 
        else 
        {
            // These three flags are saved here and restored at the end, so their values are the
            // same on exit as on entry whatever the calls in between do.
            brakeLight = true;
            boolean savedRace = raceStarted;
            boolean savedPrevious = canPrevious;
            boolean savedResume = resumeFlag;

            try 
            {
                String testMode = readAppProperty("IAP-Test");
                // A missing property gives null here, and trim() then throws; the catch sets mode
                // 0. Values outside 0 to 2 also fall back to 0.
                iapTestMode = Integer.parseInt(testMode.trim());
                if (iapTestMode < 0 || iapTestMode > 2) 
                {
                    iapTestMode = 0;
                }
            } 
            catch (Exception e) 
            {
                iapTestMode = 0;
            }

            // Purchases are set up only when IAP-EnableIAP is exactly "1" after trimming;
            // otherwise the method returns with debugMode untouched.
            if (false == "1".equals(readAppProperty("IAP-EnableIAP"))) 
            {
                return;
            } 
            else 
            {
                try 
                {
                    debugMode = GameCanvas.initIap();
                } 
                catch (Exception e) 
                {
                    debugMode = false;
                }

                refreshIap();
                fadeIn = !debugMode;
                if (debugMode) 
                {
                    boolean found = false;
                    int pairIndex = 0;

                    // An item's id is in itemTable column 2 and its value goes into column 11. The
                    // purchased list is checked first. For item 5 matched at purchasedItemPairs
                    // index 4, itemTable[81] gets purchasedItemPairs[5], and an unowned id below
                    // 39 is then added and flagged.
                    for (int item = 0; item < 39; ++item) 
                    {
                        found = false;

                        // The break leaves pairIndex on the matching key, which the else branch
                        // below uses to read the paired value.
                        for (pairIndex = 0; pairIndex < purchasedItemPairs.length; pairIndex += 2) 
                        {
                            if (itemTable[item * 14 + 2] == purchasedItemPairs[pairIndex]) 
                            {
                                found = true;
                                break;
                            }
                        }

                        if (!found) 
                        {
                            for (pairIndex = 0; pairIndex < itemPricePairs.length; pairIndex += 2) 
                            {
                                if (itemTable[item * 14 + 2] == itemPricePairs[pairIndex]) 
                                {
                                    itemTable[item * 14 + 11] = itemPricePairs[pairIndex + 1];
                                    break;
                                }
                            }
                        } 
                        else 
                        {
                            itemTable[item * 14 + 11] = purchasedItemPairs[pairIndex + 1];
                            int ownedId = itemTable[item * 14 + 2];
                            if (ownedId < 39 && !isItemOwned(ownedId)) 
                            {
                                addItem(ownedId);
                                setItemFlag(ownedId, true);
                            }
                        }
                    }

                }

                itemNameTable[2] = 8;
                itemAttrs[2] = 21;
                raceStarted = savedRace;
                canPrevious = savedPrevious;
                resumeFlag = savedResume;
            }
        }
    }

    /**
     * Remaps the MIDP number keys 2, 4, 6, 8 and 5 (codes 50, 52, 54, 56, 53). With false they map
     * to 8, 10, 12, 14 and 11, which handlePinScreen turns into digits 2, 4, 6, 8 and 5. With true
     * they map to 1 to 5.
     */
    private static void setSoftKeyLabels(boolean directional) 
    {
        if (directional) 
        {
            GameCanvas.mapKey(50, 1);
            GameCanvas.mapKey(52, 3);
            GameCanvas.mapKey(54, 4);
            GameCanvas.mapKey(56, 2);
            GameCanvas.mapKey(53, 5);
            return;
        }
        GameCanvas.mapKey(50, 8);
        GameCanvas.mapKey(52, 10);
        GameCanvas.mapKey(54, 12);
        GameCanvas.mapKey(56, 14);
        GameCanvas.mapKey(53, 11);
    }

    /**
     * Returns true only when purchases are available and the status is 2 or 8. In that case it
     * also switches to state 54 unless already there.
     */
    private static boolean consumeBackKey() 
    {
        if (debugMode) 
        {
            switch (GameCanvas.getPurchaseStatus()) 
            {
                case 2:
                case 8:
                    if (currentScreen != 54) 
                    {
                        enterState(54, true);
                    }

                    return true;
                default:
                    return false;
            }
        } 
        else 
        {
            return false;
        }
    }

    private static void handlePinScreen(int event) 
    {
        if (event == 0) 
        {
            // Without purchases, the code screen is skipped straight to state 15.
            if (!debugMode) 
            {
                enterState(15, true);
                return;
            }

            if (debugMode) 
            {
                clearDirty();
                // Entered from states 52, 53, 18 or 51, back leads to 52. From state 55,
                // defaultCommand keeps its previous value. From anywhere else it becomes 15, and
                // unless consumeBackKey already moved to state 54 the screen leaves for 15 at
                // once.
                if (menuState != 52 && menuState != 53 && menuState != 18 && menuState != 51) 
                {
                    if (menuState != 55) 
                    {
                        defaultCommand = 15;
                        if (!consumeBackKey()) 
                        {
                            enterState(15, true);
                            return;
                        }
                    }
                } 
                else 
                {
                    defaultCommand = 52;
                }

                // A fresh buffer on each entry drops any digits from a previous visit.
                outputBuffer = new StringBuffer(5);
                refreshPinDisplay();
                setSoftKeyLabels(false);
            }
        }

        if (!debugMode) 
        {
            return;
        } 
        else 
        {
            // Event 1 restores the directional key mapping that event 0 replaced.
            if (event == 1) 
            {
                setSoftKeyLabels(true);
            }

            if (event == 2) 
            {
                if (GameCanvas.isKeyPressed(17)) 
                {
                    try 
                    {
                        GameCanvas.performSoftAction();
                    } 
                    catch (Exception e) 
                    {
                    }

                    requestSound(1, 18);
                } 
                else if (GameCanvas.isKeyPressed(19)) 
                {
                    startNewState(defaultCommand);
                    requestSound(1, 26);
                } 
                else if (GameCanvas.isKeyPressed(18)) 
                {
                    // Confirm moves to state 55 only with all five digits present.
                    if (outputBuffer.length() == 5) 
                    {
                        startNewState(55);
                        requestSound(1, 18);
                    }
                } 
                else 
                {
                    int key = GameCanvas.getLastKey();
                    int length = outputBuffer.length();
                    // Key 16 deletes the last digit, and an empty buffer stays empty. Keys 6 to 15
                    // add the digit key minus 6 (key 9 adds 3) while fewer than five digits are
                    // held.
                    if (key == 16) 
                    {
                        if (length > 0) 
                        {
                            outputBuffer.deleteCharAt(length - 1);
                        }

                        refreshPinDisplay();
                    } 
                    else if (length < 5 && key >= 6 && key <= 15) 
                    {
                        outputBuffer.append(key - 6);
                        refreshPinDisplay();
                    }
                }
            }

            // Repaints the background and the code panel only after a change has set needsRedraw.
            if (event == 3 && needsRedraw) 
            {
                needsRedraw = false;
                drawScreen(31);
                drawScreen(33);
            }

        }
    }

    private static void refreshIap() 
    {
        if (debugMode) 
        {
            GameCanvas.updateCatalog(GameCanvas.getCatalog());
        }

    }

    /**
     * Syncs purchases and refreshes the catalog, restoring the three race flags afterwards.
     */
    private static void resetPurchaseState() 
    {
        boolean savedRace = raceStarted;
        boolean savedPrevious = canPrevious;
        boolean savedResume = resumeFlag;
        if (debugMode) 
        {
            GameCanvas.syncPurchases();
        }

        refreshIap();
        raceStarted = savedRace;
        canPrevious = savedPrevious;
        resumeFlag = savedResume;
    }
    
    /**
     * Picks the amount from the stored currency and purchased pack; any other pack or currency
     * leaves both at 0. Every call adds the amount again, so each caller credits once per call.
     */
    private static void selectPaymentPrice() 
    {
        cashPrice = 0;
        coinPrice = 0;
        int pack = GameCanvas.getPurchasedPack();
        String currency = PurchaseRecord.getCurrency();
        if ("Cash".equals(currency)) 
        {
            if (pack == 2) 
            {
                cashPrice = 30;
            } 
            else if (pack == 3) 
            {
                cashPrice = 70;
            }
        } 
        else if ("Coin".equals(currency)) 
        {
            if (pack == 2) 
            {
                coinPrice = 1500000;
            } 
            else if (pack == 3) 
            {
                coinPrice = 4000000;
            }
        }

        if (cashPrice > 0) 
        {
            cashCount += cashPrice;
        }

        if (coinPrice > 0) 
        {
            // Coin totals are capped through GameCanvas.limit at 99999999; for example, Coin with
            // pack 3 adds 4000000. Cash totals are not capped.
            coinCount2 = GameCanvas.limit(coinCount2 += coinPrice, 99999999);
        }

        // The game is saved and purchase state resynced even when nothing was credited.
        saveGame(false);
        resetPurchaseState();
    }

    private static void handleConfirmScreen(int event) 
    {
        if (!debugMode) 
        {
            return;
        } 
        else 
        {
            if (event == 0) 
            {
                // Integer.parseInt drops leading zeros, so "00427" is checked as 427. A passing
                // code credits the pack straight away.
                engineFlag = GameCanvas.verifyCode(Integer.parseInt(outputBuffer.toString()));
                if (engineFlag) 
                {
                    showLocalizedMenu(-1, -1, backMenuIds);
                    selectPaymentPrice();
                } 
                else 
                {
                    showLocalizedMenu(-1, -1, backMenuIds);
                }

                short[][] layout = screenLayouts[30];

                // Hides elements 1 to 5 first. A pass then shows 2 to 4 with the credited amount,
                // and a failure shows only element 1.
                for (int i = 1; i < 6; ++i) 
                {
                    setElementVisible(30, i, false);
                }

                if (engineFlag) 
                {
                    setElementVisible(30, 2, true);
                    setElementVisible(30, 3, true);
                    setElementVisible(30, 4, true);
                    if (cashPrice != 0) 
                    {
                        formatNumber(cashPrice, 1, " ");
                    } 
                    else if (coinPrice != 0) 
                    {
                        formatNumber(coinPrice, 0, " ");
                    }

                    setTextParam(0, textBuffer.toString());
                    setElementText(30, 0, getString(789));
                    layout[0][8] = 788;
                } 
                else 
                {
                    setElementVisible(30, 1, true);
                    layout[0][8] = 786;
                }

                setCursorState(-1, -1);
                cooldown = startDelay;
                drawer.reset();
                drawer.setSprite(sprites[7]);
                drawer.start(5, 1);
                needsRedraw = true;
            }

            if (event == 2) 
            {
                updateMenu();
                if (GameCanvas.inputReset) 
                {
                    cursorIndex = 0;
                }

                // Only command 41 acts here: after a pass it goes to defaultCommand, and after a
                // failure to state 54.
                if (isLeftPressed()) 
                {
                    int command = commandIds[cursorIndex] & 268435455;
                    if (command == 41) 
                    {
                        if (engineFlag) 
                        {
                            enterState(defaultCommand, true);
                        } 
                        else 
                        {
                            enterState(54, true);
                        }
                    }
                }
            }

            if (event == 3) 
            {
                if (isModeA()) 
                {
                    drawScreenPlain(31);
                    GameCanvas.setOverlayColor(-1728053248);
                    GameCanvas.fillOverlay(GameCanvas.graphics, 0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                }

                if (isModeB()) 
                {
                    // Draws the progress every paint, and returns early while the animation
                    // counter is still below the sprite length.
                    drawProgress(2, (long)animFrame2, 160);
                    if (animFrame2 < getSpriteLength(8, 2)) 
                    {
                        ++animFrame2;
                        return;
                    }

                    if (animFrame2 == getSpriteLength(8, 2)) 
                    {
                        paintMenu();
                        drawScreenPlain(30);
                    }
                }

            }
        }
    }

    /**
     * Scans the key/value pairs and returns -1 when the key is absent.
     */
    private static int lookupSlot(int key) 
    {
        int i;
        for (i = 0; i < moveTable.length; i += 2) 
        {
            if (moveTable[i] == key) 
            {
                return moveTable[i + 1];
            }
        }

        i = -1;
        return i;
    }

    /**
     * Unlike lookupSlot, returns the key itself when no mapping exists, so an unmapped 7 gives 7.
     */
    private static int lookupAlternate(int key) 
    {
        int i;
        for (i = 0; i < alternateMap.length; i += 2) 
        {
            if (alternateMap[i] == key) 
            {
                return alternateMap[i + 1];
            }
        }

        i = key;
        return i;
    }

    /**
     * Compares the key with column 0 of the even rows and returns column 0 of the following row,
     * or 0 when absent. lookupCashPrice reads column 1 of that row instead.
     */
    private static int lookupCoinPrice(int key) 
    {
        int i;
        for (i = 0; i < noteGrid.length; i += 2) 
        {
            if (noteGrid[i][0] == key) 
            {
                i = noteGrid[i + 1][0];
                return i;
            }
        }

        i = 0;
        return i;
    }

    private static int lookupCashPrice(int key) 
    {
        int i;
        for (i = 0; i < noteGrid.length; i += 2) 
        {
            if (noteGrid[i][0] == key) 
            {
                i = noteGrid[i + 1][1];
                return i;
            }
        }

        i = 0;
        return i;
    }

    // Draws a marker at the current cell with guide lines running out to the screen edges.
    private static void drawPriceLabels() 
    {
        // The two looked-up values serve as the x and y coordinates, each scaled with its label
        // offset before use.
        int x = lookupCoinPrice(currentCell);
        x = scaleValue(x, labelBaseX, GameCanvas.getOffset(cashLabelId));
        int y = lookupCashPrice(currentCell);
        y = scaleValue(y, labelBaseX, GameCanvas.getOffset(coinLabelId));
        // Saved indexes 8 and 18 shift the marker 70 left and 40 up.
        if (savedIndex == 8 || savedIndex == 18) 
        {
            x -= 70;
            y -= 40;
        }

        y += panelOffsetY;

        int top;
        int bottom;
        // Vertical line limits: 24 to 230 when paused, 74 to 185 on screen 50 while paused,
        // otherwise 24 to 214.
        if (paused) 
        {
            top = 24;
            bottom = 230;
            if (currentScreen == 50) 
            {
                top = 74;
                bottom = 185;
            }
        } 
        else 
        {
            top = 24;
            bottom = 214;
        }

        GameCanvas.setColor(16776977);
        // The marker and all lines leave a 6-pixel gap around the point, and the horizontal lines
        // run from x 0 up to x 240.
        GameCanvas.drawMarker(x - 5 - 1, y - 5 - 1);
        GameCanvas.drawLine(0, y, x - 5 - 1, y);
        GameCanvas.drawLine(x + 5 + 1, y, 240, y);
        GameCanvas.drawLine(x, top, x, y - 5 - 1);
        // The lower line is drawn only when the limit lies below the gap; for y 228 with limit 214
        // it is skipped.
        if (bottom > y + 5 + 1) 
        {
            GameCanvas.drawLine(x, y + 5 + 1, x, bottom);
        }

    }

}
