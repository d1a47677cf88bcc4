/*
 * Holds a label and its JSON data text as two public fields that start out null.
 */
package unnamed;

public class LabelLog {
    public String label;
    public String jsonData;
}
