package unnamed;

/**
 * A point or a velocity in fixed point (10 fraction bits); the games move one by another each tick.
 */
public final class Body {
    public int x;
    public int y;

    public Body() {
    }

    public Body(Body other) {
        copyFrom(other);
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void copyFrom(Body other) {
        x = other.x;
        y = other.y;
    }

    /**
     * Adds another body's values, as a velocity is added to a position.
     */
    public void moveBy(Body step) {
        x += step.x;
        y += step.y;
    }

    public void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }
}
