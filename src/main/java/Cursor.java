// The rider on screen
public final class Cursor {
    /**
     * Screen pixels. The shadow follows posX, and posY rises above groundY during a jump.
     */
    public int posX;

    public int posY;

    // 0..6, 3 rides straight
    public int lean;

    // true while the rider is in the air
    public boolean inAir;

    // the trick last done
    public int trickIndex;
}
