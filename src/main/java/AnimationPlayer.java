/**
 * Plays one frame sequence of a BitmapFont. setSequence or play picks the sequence, update
 * advances frames by elapsed time, and draw renders the current frame at the stored offset. The
 * value getGroupIndex returns for a sequence is used as its frame count, and getGroupExtra times
 * DURATION_SCALE is used as a frame's duration. A sprite must be set before any non-negative
 * sequence is chosen, because setSequence and update read it directly.
 */
final class AnimationPlayer implements Runnable {

    private int offsetX;
    private int offsetY;
    private BitmapFont animData;

    private int sequenceIndex;
    private int frameIndex;
    private int frameTime;
    private int repeatCount;
    private boolean stopped;

    private static int DURATION_SCALE = 40;

    AnimationPlayer() {
        reset();
    }

    AnimationPlayer(BitmapFont animData) {
        reset();
        offsetX = 0;
        offsetY = 0;
        // The sprite is assigned after reset because reset clears it to null; setSequence(-1, -1)
        // then leaves the player stopped with nothing to draw.
        this.animData = animData;
        setSequence(-1, -1);
    }

    final void reset() {
        offsetX = 0;
        offsetY = 0;
        sequenceIndex = -1;
        frameIndex = 0;
        animData = null;
        frameTime = 0;
        repeatCount = 1;
        stopped = true;
    }

    final void setSprite(BitmapFont sprite) {
        animData = sprite;
    }

    final BitmapFont getSprite() {
        return animData;
    }

    final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    final void setSequence(int seqIndex, int startFrame) {
        // Asking for the sequence already running does nothing, so calling this on every tick does
        // not restart it. Once the player has stopped, even the same index restarts from frame 0,
        // and startFrame is not read.
        if (stopped || seqIndex != sequenceIndex) {
            sequenceIndex = seqIndex;
            int frame = 0;
            if (sequenceIndex >= 0) {
                int frameCount = sequenceIndex >= 0
                        ? animData.getGroupIndex(sequenceIndex)
                        : -1;
                while (frame > frameCount) {
                    frame -= frameCount;
                }
                frameIndex = frame;
                frameTime = 0;
            }
            // -2 means loop without end, since update only counts down positive values; play
            // overwrites it right after this call.
            repeatCount = -2;
            stopped = sequenceIndex < 0;
        }
    }

    /**
     * Starts animation anim for loops plays (-1 = until another one is set). As with setSequence,
     * the same animation still playing is not restarted.
     */
    final void play(int anim, int loops) {
        setSequence(anim, 0);
        // play(anim, 2) stores 1. The first pass wraps and drops it to 0, and the second pass
        // stops, so the sequence shows twice.
        repeatCount = loops - 1;
    }

    /**
     * Halts playback; the current frame stays drawable and the next play restarts.
     */
    final void stop() {
        stopped = true;
    }

    /**
     * True once a finite play has shown its last frame, after stop or reset, and before any play.
     */
    final boolean isFinished() {
        return stopped;
    }

    private int getFrameDuration() {
        if (sequenceIndex >= 0) {
            return animData.getGroupExtra(sequenceIndex, frameIndex)
                    * DURATION_SCALE;
        }
        return 0;
    }

    final void draw() {
        if (sequenceIndex < 0) {
            return;
        }
        animData.drawGroup(
                BaseCanvas.graphics,
                sequenceIndex, frameIndex,
                offsetX, offsetY, 0);
    }

    final void update(int deltaTime) {
        if (stopped || sequenceIndex < 0) {
            return;
        }

        frameTime += deltaTime;

        int duration = getFrameDuration();

        // One call can pass several frames. With an extra of 3 a frame lasts 120, so a delta of
        // 250 advances two frames and keeps 10.
        while (frameTime >= duration) {
            frameTime -= duration;

            if (frameIndex < animData.getGroupIndex(sequenceIndex) - 1) {
                frameIndex++;
            } else if (repeatCount == 0) {
                // With no repeats left the player halts on the last frame, so draw keeps showing
                // that frame.
                stopped = true;
                return;
            } else {
                if (repeatCount > 0) {
                    repeatCount--;
                }
                frameIndex = 0;
            }
            duration = getFrameDuration();
        }
    }

    @Override
    public void run() {
    }
}
