/*
 * Loads a script of four-byte instructions from binary entry scriptId (type 9, byte length first
 * as an unsigned short) and runs it as step is called. Each instruction goes to
 * GameScreen.runInstruction along with this Animation, which can set delay, waiting, blocking or
 * subScript to steer later steps.
 */
import java.io.DataInputStream;

final class Animation {

    int[] registers;
    byte[] data;
    int index;
    int delay;
    boolean finished,  blocking;
    private int length;
    Animation subScript;
    boolean waiting;
    int repeats,  offset;
    int loopDepth;
    int x, y;

    public Animation(int scriptId) {
        // Slot 0 of the 32 registers holds -2.
        this.registers = new int[32];
        this.registers[0] = -2;
        finished = false;
        blocking = false;
        waiting = false;

        try {
            // Load initialization data
            DataInputStream in = GameCore.openBinEntry(scriptId, 9);
            length = in.readUnsignedShort();

            // Load animation data
            data = new byte[length];
            in.readFully(data);

            // Unload resources
            in.close();
        } catch (Exception ex) {
        }

        this.delay = 0;
        this.subScript = null;
        this.repeats = 0;
        this.loopDepth = 0;
    }

    /**
     * Step through and execute animation data
     */
    public final void step() {
        // A delay of 3 makes the next three calls return early; the fourth runs code.
        if (delay > 0) {
            delay--;
            return;
        }
        // Waiting on a subScript ends once the subScript finishes.
        if (subScript != null && subScript.finished) {
            waiting = false;
            subScript = null;
        }
        if (!waiting) {
            // Without blocking, exactly one instruction runs per call; with it, instructions keep
            // running until one sets delay or waiting, or the script ends.
            do {
                // Index 2 reads bytes 8 to 11: an unsigned opcode and three signed operands.
                offset = index << 2;
                GameScreen.runInstruction(this, data[offset] & 255, data[offset + 1], data[offset + 2], data[offset + 3]);
                // With length 12 and index 2, 12 > 12 fails, so finished is set and index stays on
                // the last instruction.
                if (length > (index + 1) << 2) {
                    index++;
                } else {
                    finished = true;
                }
            } while (blocking && !finished && delay == 0 && !waiting);
        }
    }
}
