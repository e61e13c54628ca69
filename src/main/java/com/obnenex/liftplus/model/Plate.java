package com.obnenex.liftplus.model;

/**
 * Model of a barbell plate to be used during workout.
 */
public class Plate {
    /**
     * Plate color. Kilogram plates follow typical standardized colors:
     * 25kg-red
     * 20kg-blue
     * 15kg-yellow
     * 10kg-green
     * 5kg-white
     */
    public enum Color {
        /**
         * BLACK is the color given to plates built without one, as the pound plates are. The small
         * kilogram plates reuse the colors of the large ones.
         */
        RED, BLUE, YELLOW, GREEN, BLACK, WHITE
    }

    /**
     * Fields are final, so one Plate instance can be shared by several plate lists.
     */
    private final float mWeight;
    private final Color mColor;

    /**
     * Creates a new plate with the given weight which will have the color
     * black.
     *
     * @param weight Weight
     */
    public Plate(float weight) {
        this(weight, Color.BLACK);
    }

    /**
     * Creates a new plate with the given weight which will have the given
     * color.
     *
     * @param weight Weight
     * @param color  Color
     */
    public Plate(float weight, Color color) {
        mWeight = weight;
        mColor = color;
    }

    /**
     * @return Weight
     */
    public float getWeight() {
        return mWeight;
    }

    /**
     * @return color
     */
    public Color getColor() {
        return mColor;
    }
}
