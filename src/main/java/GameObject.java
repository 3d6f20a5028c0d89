/** <p>A spell as cast, and the effect it leaves on a unit.</p>
 */
public final class GameObject {

    public String name;
    public int power = 0;
    public int kind, icon;
    public int duration, scriptId;
    public int cost, targeting;
    public boolean targetsEnemies;

    /**
     * Only kind is kept; icon starts at 0, and the remaining arguments are not stored.
     */
    public GameObject(int power, int kind, int icon, int duration, int scriptId, int cost, int targeting) {
        this.kind = kind;
        this.icon = 0;
        this.duration = 0;
        this.scriptId = 0;
        this.cost = 0;
        this.targeting = 0;
        this.targetsEnemies = false;
    }

    /**
     * name is not copied.
     */
    public final void copyFrom(GameObject src) {
        power = src.power;
        kind = src.kind;
        icon = src.icon;
        duration = src.duration;
        scriptId = src.scriptId;
        cost = src.cost;
        targeting = src.targeting;
        targetsEnemies = src.targetsEnemies;
    }

    public final void reset() {
        this.power = 0;
        // reset sets kind and icon to -1, unlike the constructor.
        this.kind = -1;
        this.icon = -1;
        this.duration = 0;
        this.scriptId = 0;
        this.cost = 0;
        this.targeting = 0;
        this.targetsEnemies = false;
    }
}
