/*
 * Mutable bean with int x and y, both 0 until set, converted to and from JSON objects property by
 * property.
 */
package bof.example;

/**
 * 示例 bean: 平面上的点。
 */
public class Point {

    private int x;

    private int y;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

}
