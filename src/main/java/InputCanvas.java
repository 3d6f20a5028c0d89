/*
 * Turns raw key events into per-frame bit masks and draws soft-key labels along the bottom of the
 * screen. keyPressed and keyReleased OR each key's mask into keyBuffer or releasedKeys.
 * commitKeys, called once per frame, folds those into pressedKeys and heldKeys, which isHeld and
 * isPressed then query. setCommand supplies the soft-key labels that paintCommands draws.
 * runSoftKeyScripts reads pressedKeys, so it needs commitKeys to have run for the current frame.
 * All state is static and shared by every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class InputCanvas extends Canvas
{
    /**
     * Bits gathered by keyPressed since the last commitKeys; cleared there and by clearKeyBuffer.
     */
    public static int keyBuffer;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    /**
     * Soft-key codes set by initSoftKeys; updateKey compares them by absolute value.
     */
    static int softKeyLeft;
    static int softKeyRight;
    private static int leftCommand;
    private static String leftCommandText;
    private static int rightCommand;
    private static String rightCommandText;
    /**
     * -1 means no script is bound, and runSoftKeyScripts then skips that side.
     */
    private static int leftScript;
    private static int rightScript;
    /**
     * When true, the left command is drawn at the left edge and the right command at the right
     * edge; when false they trade places.
     */
    public static boolean swapSides;
    
    static
    {
        InputCanvas.leftScript = -1;
        InputCanvas.rightScript = -1;
        InputCanvas.leftCommand = -1;
        InputCanvas.leftCommandText = null;
        InputCanvas.rightCommand = -1;
        InputCanvas.rightCommandText = null;
    }
    
    public InputCanvas() {
        this.setFullScreenMode(true);
    }
    
    protected static final void initSoftKeys() {
        InputCanvas.softKeyLeft = -6;
        InputCanvas.softKeyRight = -7;
    }
    
    public static final void commitKeys() {
        // keys seen since the last frame become this frame's presses
        InputCanvas.pressedKeys = InputCanvas.keyBuffer;
        // A key pressed and released within one frame shows in pressedKeys for that frame but
        // drops out of heldKeys at once: held 0, buffer 4 and released 4 give held 0.
        InputCanvas.heldKeys = ((InputCanvas.heldKeys | InputCanvas.keyBuffer) & ~InputCanvas.releasedKeys);
        InputCanvas.releasedKeys = 0;
        InputCanvas.keyBuffer = 0;
    }
    
    /**
     * A nonzero result means at least one key in mask is down; isPressed works the same way on
     * this frame's presses.
     */
    public static final int isHeld(final int mask) {
        return InputCanvas.heldKeys & mask;
    }
    
    public static final int isPressed(final int mask) {
        return InputCanvas.pressedKeys & mask;
    }
    
    private void updateKey(final int keyCode, final boolean pressed) {
        int keyMask = 0;
        // Absolute values let both the negative codes from initSoftKeys and their positive forms
        // match.
        if (Math.abs(keyCode) == Math.abs(InputCanvas.softKeyLeft)) {
            keyMask = 131072;
        }
        else if (Math.abs(keyCode) == Math.abs(InputCanvas.softKeyRight)) {
            keyMask = 262144;
        }
        else if (keyCode == KEY_NUM1) {
            keyMask = 256;
        }
        else if (keyCode == KEY_NUM2) {
            // 513 is 512 plus the UP bit 1, so key 2 also acts as up; keys 4, 5, 6 and 8 likewise
            // carry the LEFT, FIRE, RIGHT and DOWN bits.
            keyMask = 513;
        }
        else if (keyCode == KEY_NUM3) {
            keyMask = 1024;
        }
        else if (keyCode == KEY_NUM4) {
            keyMask = 2052;
        }
        else if (keyCode == KEY_NUM5) {
            keyMask = 4112;
        }
        else if (keyCode == KEY_NUM6) {
            keyMask = 8200;
        }
        else if (keyCode == KEY_NUM7) {
            keyMask = 16384;
        }
        else if (keyCode == KEY_NUM8) {
            keyMask = 32770;
        }
        else if (keyCode == KEY_NUM9) {
            keyMask = 65536;
        }
        else if (keyCode == KEY_NUM0) {
            keyMask = 64;
        }
        else if (keyCode == KEY_STAR) {
            keyMask = 32;
        }
        else if (keyCode == KEY_POUND) {
            keyMask = 128;
        }
        else {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // the mask then stays 0 and nothing changes.
            try {
                final int gameAction = this.getGameAction(keyCode);
                if (gameAction == UP) {
                    keyMask = 1;
                }
                else if (gameAction == DOWN) {
                    keyMask = 2;
                }
                else if (gameAction == LEFT) {
                    keyMask = 4;
                }
                else if (gameAction == RIGHT) {
                    keyMask = 8;
                }
                else if (gameAction == FIRE) {
                    keyMask = 16;
                }
            }
            catch (IllegalArgumentException ex) {}
        }
        if (pressed) {
            InputCanvas.keyBuffer |= keyMask;
        }
        else {
            InputCanvas.releasedKeys |= keyMask;
        }
    }
    
    protected void keyPressed(final int keyCode) {
        this.updateKey(keyCode, true);
    }
    
    protected void keyReleased(final int keyCode) {
        this.updateKey(keyCode, false);
    }
    
    /**
     * Drops presses not yet committed; releasedKeys is kept, so held keys still clear at the next
     * commitKeys.
     */
    public static void clearKeyBuffer() {
        InputCanvas.keyBuffer = 0;
    }
    
    /**
     * Side 0 is left and 1 is right, and any other value is ignored. The label text is looked up
     * once here rather than on every paint.
     */
    public static void setCommand(final int command, final int side) {
        if (side == 0) {
            InputCanvas.leftCommand = command;
            InputCanvas.leftCommandText = GameCore.readUtfEntry(InputCanvas.leftCommand);
        }
        else if (side == 1) {
            InputCanvas.rightCommand = command;
            InputCanvas.rightCommandText = GameCore.readUtfEntry(InputCanvas.rightCommand);
        }
    }
    
    public static void setSoftKeyScript(final int script, final int side) {
        if (side == 0) {
            InputCanvas.leftScript = script;
        }
        else if (side == 1) {
            InputCanvas.rightScript = script;
        }
    }
    
    public static void paintCommands(final Graphics graphics) {
        // Resets the clip to the whole screen so clipping left from earlier drawing cannot cut off
        // the labels.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int textWidth = 0;
        if (InputCanvas.leftCommand != -1) {
            // With null graphics, drawString is called only for its return value, the text width,
            // which is used to right-align the label 2 pixels from the edge.
            textWidth = GameCore.drawString(null, 0, 0, InputCanvas.leftCommandText);
            if (InputCanvas.swapSides) {
                GameCore.drawString(graphics, 2, GameCanvas.screenHeight - GameCore.lineHeight + 1, InputCanvas.leftCommandText);
            }
            else {
                GameCore.drawString(graphics, GameCanvas.screenWidth - textWidth - 2, GameCanvas.screenHeight - GameCore.lineHeight + 1, InputCanvas.leftCommandText);
            }
        }
        if (InputCanvas.rightCommand != -1) {
            textWidth = GameCore.drawString(null, 0, 0, InputCanvas.rightCommandText);
            if (InputCanvas.swapSides) {
                GameCore.drawString(graphics, GameCanvas.screenWidth - textWidth - 2, GameCanvas.screenHeight - GameCore.lineHeight + 1, InputCanvas.rightCommandText);
            }
            else {
                GameCore.drawString(graphics, 2, GameCanvas.screenHeight - GameCore.lineHeight + 1, InputCanvas.rightCommandText);
            }
        }
    }
    
    public static void clearCommands() {
        InputCanvas.leftCommand = -1;
        InputCanvas.rightCommand = -1;
        InputCanvas.rightCommandText = null;
        InputCanvas.leftCommandText = null;
    }
    
    public static void clearSoftKeyScripts() {
        InputCanvas.leftScript = -1;
        InputCanvas.rightScript = -1;
    }
    
    public static void runSoftKeyScripts() {
        // Reads pressedKeys, so addEntity runs once per soft-key press, and only while the script is
        // not -1.
        if (InputCanvas.leftScript != -1 && (InputCanvas.pressedKeys & 0x20000) != 0x0) {
            GameCore.addEntity(InputCanvas.leftScript);
        }
        if (InputCanvas.rightScript != -1 && (InputCanvas.pressedKeys & 0x40000) != 0x0) {
            GameCore.addEntity(InputCanvas.rightScript);
        }
    }
}
