/** <p>Game entity representation.</p>
 */
public final class GameObject {

    public String label;
    public int count = 0;
    public int x, y;
    public int width, height;
    public int frame, timer;
    public boolean visible;

    /**
     * Only curX is kept; y starts at 0, and the remaining arguments are not stored.
     */
    public GameObject(int frameId, int curX, int curY, int moveX, int moveY, int velocity, int collisionId) {
        this.x = curX;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.frame = 0;
        this.timer = 0;
        this.visible = false;
    }

    /**
     * label is not copied.
     */
    public final void copyFrom(GameObject src) {
        count = src.count;
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
        frame = src.frame;
        timer = src.timer;
        visible = src.visible;
    }

    public final void reset() {
        this.count = 0;
        // reset places the object at -1,-1, unlike the constructor.
        this.x = -1;
        this.y = -1;
        this.width = 0;
        this.height = 0;
        this.frame = 0;
        this.timer = 0;
        this.visible = false;
    }
}
