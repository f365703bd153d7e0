/*
 * Marks a sign change in a sampled signal, ordered by position.
 */
package app.woo.generation;

public class Crossing implements Comparable {
    public final double position;
    public final boolean descending;

    @Override
    public int compareTo(Object o) {
        // Ignores descending; casting fails on other argument types.
        return Double.compare(position, ((Crossing) o).position);
    }

    public Crossing(double position, boolean descending) {
        this.position = position;
        this.descending = descending;
    }
}
