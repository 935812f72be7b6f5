/*
 * Static game state behind a full-screen Nokia canvas: weather particles, level progress bought
 * with points, stage and objective unlocks kept as bit masks, a pausable millisecond timer,
 * mission goals and a loading bar. Missions run in order: startMission sets the goal fields from
 * the current missionParams row, checkMissionCondition tests them during play, and
 * onMissionComplete turns a result into completed and unlocked bits before calling saveProgress.
 * The mask helpers share stageMask, unlockedObjectiveMask and completedObjectiveMask, three
 * objective bits per stage. pauseTimer and resumeTimer must be called in pairs so elapsedTime
 * excludes the paused span.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundSettings extends FullCanvas implements Runnable {
    private static int[][] tableData;
    private static int repeatCount = 3;
    static Graphics graphics = null;
    private static long lastTick;
    private static byte[] byteData;
    private static boolean enabled;
    private static boolean started = false;
    private static boolean finished = false;
    private static int frameCounter = 0;
    private static long lastFrameTime = 0L;
    private static boolean running;
    private static boolean fullRedraw;
    private static Graphics bufferGraphics;
    private static Graphics backGraphics = null;
    private static Image backImage;
    private static Image bufferImage;
    private static Image overlayImage;
    private static String loadingText;
    private static boolean[] switches;
    private static int[] yValues;
    private static int[] zValues = new int[3];
    private static boolean goalReached;
    static boolean levelEnded;
    private static boolean practiceMode;
    private static byte screenState;
    private static int[] counters;
    private static int levelProgress;
    private static int pendingPoints;
    private static byte currentLevel = 1;
    static BitmapFont[] fonts;
    private static int[] offsets;
    private static byte[] stateBytes;
    private static int idCount;
    private static int[] ids;
    static int remainingCount;
    private static int collectedCount;
    private static boolean stageUnlocked;
    private static boolean bonusUnlocked;
    private static int[] snowSprites;
    private static int[] rainSprites;
    private static int[] particleX;
    private static int[] particleY;
    private static byte[] particleSprite;
    private static byte[] particleDrift;
    private static byte[] particleSpeed;
    private static int particleOffset;
    private static int weatherType;
    private static int weatherIntensity;
    private static byte[] levelThresholds;
    private static int stageMask;
    private static int unlockedObjectiveMask;
    private static int completedObjectiveMask;
    private static int flagMask;
    private static int nextStage;
    private static long timerStart;
    private static long pausedAt;
    private static int[][] missionParams;
    private static int nextScreen;
    private static boolean screenChangePending;
    private static int missionType;
    private static int paramIndex;
    private static int missionCount;
    private static int missionIndex;
    private static String missionText;
    private static int[] checkpoints;
    private static int targetX;
    private static int targetY;
    private static int requiredSpeed;
    private static int requiredCount;
    private static int timeLimit;
    private static int durationLimit;
    private static boolean trackingObjectives;
    private static Image[] images;
    private static int stageCount;
    private static int currentStage;
    private static int currentObjective;

    // Gives a weather particle a new random position, drift, speed and sprite.
    private static void resetParticle(int index) {
        // Snow spreads over a wider horizontal band than rain, drifts either way and falls slowly;
        // rain always drifts one way and falls at 20 to 25 per step.
        if (weatherType == 2) {
            particleX[index] = Util.random(-1600, 1600);
            particleY[index] = Util.random(120, 1400);
            particleDrift[index] = 0;
            // The drift is drawn again until it is non-zero, so every snow particle moves
            // sideways.
            while (particleDrift[index] == 0) {
                particleDrift[index] = (byte) Util.random(-2, 2);
            }
            particleSpeed[index] = (byte) Util.random(1, 4);
            particleSprite[index] = (byte) Util.random(0, snowSprites.length - 1);
            return;
        }
        if (weatherType == 1) {
            particleX[index] = Util.random(-800, 800);
            particleY[index] = Util.random(700, 1400);
            particleDrift[index] = 0;
            while (particleDrift[index] == 0) {
                particleDrift[index] = (byte) Util.random(-3, -1);
            }
            particleSpeed[index] = (byte) Util.random(20, 25);
            particleSprite[index] = (byte) Util.random(0, rainSprites.length - 1);
        }
    }

    private static void spawnParticles(int slot) {
        // (slot + particleOffset) * 6 % 15 can only be 0, 3, 6, 9 or 12, so each slot owns a group
        // of three particles in indices 0 to 14. For example, slot + offset = 3 gives 18 % 15 = 3
        // and indices 3 to 5. The particle arrays need at least 15 entries.
        int base = (slot + particleOffset) * 6 % 15;
        for (int k = 0; k < 3; k++) {
            // Intensity sets how many of the three are respawned: intensity 1 gives 0, intensity 2
            // gives 1, and intensity 4 gives all 3.
            if (k < weatherIntensity * 3 / 4) {
                resetParticle(base + k);
            }
        }
    }

    // Spends pending points on advancing through the level thresholds.
    private static void applyPendingPoints() {
        if (currentLevel <= levelThresholds.length) {
            // levelThresholds[currentLevel] is the total needed to leave currentLevel. For
            // example, at level 1 with progress 5, threshold 20 and 30 pending: 15 are spent, the
            // level becomes 2 and progress becomes 0. If the next threshold is 40, the remaining
            // 15 become progress. Points still pending once the last level is reached stay in
            // pendingPoints.
            while (currentLevel < levelThresholds.length && pendingPoints > 0) {
                int needed = levelThresholds[currentLevel] - levelProgress;
                if (pendingPoints >= needed) {
                    pendingPoints -= needed;
                    currentLevel++;
                    levelProgress = 0;
                    continue;
                }
                levelProgress += pendingPoints;
                pendingPoints = 0;
            }
        }
    }

    private static boolean isStageUnlocked(int stage) {
        // Each stage is one bit of stageMask, so stage 3 tests the value 8.
        if ((stageMask & 1 << stage) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A newly unlocked stage opens objectives 0 and 1. The bonus objective 2 opens only when
     * withoutBonus is false, and that happens even if the stage was already unlocked.
     */
    private static void unlockStage(int stage, boolean withoutBonus) {
        if (!isStageUnlocked(stage)) {
            stageMask |= 1 << stage;
            unlockObjective(stage, 0);
            unlockObjective(stage, 1);
        }
        if (!withoutBonus) {
            unlockObjective(stage, 2);
        }
    }

    private static boolean isObjectiveCompleted(int stage, int objective) {
        // Stage s owns bits 3s to 3s+2 of the objective masks, so stage 2, objective 1 is bit 7.
        if ((completedObjectiveMask & 1 << stage * 3 + objective) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isObjectiveUnlocked(int stage, int objective) {
        if ((unlockedObjectiveMask & 1 << stage * 3 + objective) != 0) {
            return true;
        }
        return false;
    }

    private static void unlockObjective(int stage, int objective) {
        if (!isObjectiveUnlocked(stage, objective)) {
            unlockedObjectiveMask |= 1 << stage * 3 + objective;
        }
    }

    private static void completeObjective(int stage, int objective) {
        if (!isObjectiveCompleted(stage, objective)) {
            completedObjectiveMask |= 1 << stage * 3 + objective;
        }
    }

    private static void setFlag(int bit) {
        flagMask |= 1 << bit;
    }

    private static boolean isFlagSet(int bit) {
        if ((flagMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    // Records the current objective as done; the first two open the bonus objective, the bonus opens the next stage.
    private static void onMissionComplete(int result) {
        // Only results of 2 or less count, and only while trackingObjectives is set. Otherwise
        // nothing is recorded and nothing is saved.
        if (result <= 2 && trackingObjectives) {
            if (currentObjective != 2) {
                completeObjective(currentStage, currentObjective);
                int stage = currentStage;
                boolean allDone = true;
                // Only objectives 0 and 1 are checked; the bonus objective does not gate itself.
                for (int k = 0; k < 2; k++) {
                    if (!isObjectiveCompleted(stage, k)) {
                        allDone = false;
                        break;
                    }
                }
                // bonusUnlocked is raised only the first time, because an already open bonus skips
                // this block.
                if (allDone && !isObjectiveUnlocked(currentStage, 2)) {
                    bonusUnlocked = true;
                    unlockObjective(currentStage, 2);
                }
            } else {
                completeObjective(currentStage, currentObjective);
                nextStage = currentStage + 1;
                // Finishing the bonus opens the next stage without its bonus objective.
                // stageUnlocked tells callers that this happened, and the stage must be below
                // stageCount.
                if (!isStageUnlocked(nextStage) && nextStage < stageCount) {
                    stageUnlocked = true;
                    unlockStage(nextStage, true);
                }
            }
            // Progress is saved after either branch, so a repeated completion also writes.
            saveProgress();
        }
    }

    static void resetTimer() {
        pausedAt = 0L;
        timerStart = System.currentTimeMillis();
    }

    static int elapsedTime() {
        // While paused, the elapsed time stays frozen at the moment of the pause.
        if (pausedAt != 0L) {
            return (int) (pausedAt - timerStart);
        }
        return (int) (System.currentTimeMillis() - timerStart);
    }

    private static void pauseTimer() {
        // A second pause keeps the first timestamp, so the paused span is not shortened.
        if (pausedAt == 0L) {
            pausedAt = System.currentTimeMillis();
        }
    }

    private static void resumeTimer() {
        // The start is moved forward by the paused span, which relies on pauseTimer having set
        // pausedAt. For example, start 1000, paused at 5000 and resumed at 8000 gives start 4000,
        // so elapsed time at 8000 is 4000, the same as at the pause.
        timerStart += System.currentTimeMillis() - pausedAt;
        pausedAt = 0L;
    }

    // Sets up the goal of the current mission and fills its value into the mission text.
    private static void startMission() {
        missionCount = 0;
        paramIndex = 0;
        goalReached = false;
        // Each mission type reads its goal from the start of its missionParams row and puts the
        // value into the mission text through formatText. The raw text must therefore be set
        // before this call.
        switch (missionType) {
            case 2:
                {
                    requiredCount = missionParams[missionIndex][paramIndex];
                    String[] args = {"" + requiredCount};
                    missionText = formatText(missionText, args);
                    break;
                }
            case 3:
                {
                    timeLimit = missionParams[missionIndex][paramIndex] * 1000;
                    String[] args = {"" + timeLimit / 1000};
                    missionText = formatText(missionText, args);
                    break;
                }
            case 4:
                {
                    // The row holds the speed in km/h followed by a target x and y. The checkpoint
                    // count is the row length divided by 3.
                    requiredSpeed = kmhToFixed(missionParams[missionIndex][paramIndex]);
                    targetX = missionParams[missionIndex][paramIndex + 1];
                    targetY = missionParams[missionIndex][paramIndex + 2];
                    checkpoints = new int[missionParams[missionIndex].length / 3];
                    collectedCount = 0;
                    String[] args = {"" + missionParams[missionIndex][paramIndex]};
                    missionText = formatText(missionText, args);
                    break;
                }
            case 5:
                {
                    durationLimit = missionParams[missionIndex][paramIndex] * 1000;
                    String[] args = {"" + durationLimit / 1000};
                    missionText = formatText(missionText, args);
                    break;
                }
            default:
                break;
        }
        // Checkpoints left by an earlier type 4 mission are cleared here too, whatever the new
        // type.
        if (checkpoints != null) {
            for (int k = 0; k < checkpoints.length; k++) {
                checkpoints[k] = 0;
            }
        }
    }

    private static boolean checkMissionCondition() {
        // Type 2 gives true while missionCount is still below requiredCount. Type 4 gives true
        // only when every checkpoint is non-zero and remainingCount is 0, and needs startMission
        // to have created checkpoints. All other types give false.
        switch (missionType) {
            case 2:
                if (missionCount < requiredCount) {
                    return true;
                }
                break;
            case 4:
                for (int k = 0; k < checkpoints.length; k++) {
                    if (checkpoints[k] == 0) {
                        return false;
                    }
                }
                if (remainingCount == 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private static void endLevel() {
        // Practice runs still finish the level but never raise levelEnded.
        if (!practiceMode) {
            levelEnded = true;
        }
        finishLevel();
    }

    static int indexOfId(int id) {
        int index = -1;
        // Linear search over the first idCount entries. It returns the first match, or -1 when the
        // id is absent.
        for (int k = 0; k < idCount; k++) {
            if (ids[k] == id) {
                index = k;
                break;
            }
        }
        return index;
    }

    // Draws the loading bar; the frame, logo and text only on the first step or when asked.
    private static void drawLoadingBar(int progress, boolean drawFrame) {
        // The frame, logo and text are drawn on the first step, on request or on a full redraw;
        // later steps only extend the fill.
        if (progress == 0 || drawFrame || fullRedraw) {
            graphics.setColor(0xFF0000);
            graphics.drawRect(0, 150, 127, 9);
            // The logo is loaded from its pack once. If loading fails, the exception is swallowed,
            // images[4] stays null and loading is tried again on the next full draw.
            if (images[4] == null) {
                try {
                    Util.openPack("/4");
                    images[4] = Util.loadImage(4);
                    Util.closePack();
                } catch (Exception e) {}
            }
            drawImage(images[4], 10, -4);
            fonts[0].setStyle(0);
            drawText(loadingText, 64, 145, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (progress > 0) {
            graphics.setColor(0xFFBB00);
            // The width is progress * 128 / 26, so progress 13 fills 64 pixels.
            fillRect(1, 151, (progress << 7) / 26, 8);
        }
    }

    // Converts thousandths to 8-bit fixed point.
    private static int thousandthsToFixed(int value) {
        // 500 thousandths gives 128000 / 1000 = 128, which is 0.5 in 8-bit fixed point.
        return (value << 8) / 1000;
    }

    // Converts km/h to m/s in 8-bit fixed point.
    private static int kmhToFixed(int value) {
        // Multiplying by 10/36 turns km/h into m/s, so 36 km/h gives 36 * 256 * 10 / 36 = 2560,
        // which is 10.0.
        return (value << 8) * 10 / 36;
    }

    private static void requestScreen(int screen) {
        // Only the request is recorded here; the pending flag tells later code to switch to
        // nextScreen.
        nextScreen = screen;
        screenChangePending = true;
        refreshScreen();
    }
}
