/*
 * Mutable holder for a 2D offset and a scale factor, starting at the origin with scale 1.
 */
package a.a.a.view;

public class PositionScale {
    public float x = 0.0f;
    public float y = 0.0f;
    public float scale = 1.0f;
    public PositionScale(){

    }
}
