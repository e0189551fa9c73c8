/**
 * Mutable per-entity state whose position, mode, flags, health and speed MapLoader.loadLevel fills
 * in; the constructor defaults speed to 3 and targetId, linkId and anchorId to -1.
 */
public class Sprite {
    int group;
    int tileType;
    int flags;
    int mode;
    int health;
    int level;
    int phase;
    int targetId;
    int linkId;
    int pixelX;
    int pixelY;
    int speed;
    boolean hidden;
    int anchorId;
    int timer;
    boolean active;

    public Sprite() {
        group = 0;
        phase = 0;
        targetId = -1;
        linkId = -1;

        hidden = false;
        anchorId = -1;
        timer = 0;
        speed = 3;
    }
}
