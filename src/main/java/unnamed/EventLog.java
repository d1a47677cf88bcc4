/*
 * Holds an event id and its JSON data text as two public fields that start out null.
 */
package unnamed;

public class EventLog {
    public String eventId;
    public String jsonData;
}
