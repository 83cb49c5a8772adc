/*
 * Holds one text label, set once at construction.
 */
package app.http;

public class Label {
    private String label;

    public Label(String lbl) {
        this.label = lbl;
    }
}
