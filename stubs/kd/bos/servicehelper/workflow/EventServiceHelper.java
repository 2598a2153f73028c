/*
 * Stand-in for the host platform's event service: a triggered event is printed (event number and
 * its variables) instead of being sent to subscribers.
 */
package kd.bos.servicehelper.workflow;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        System.out.println("event " + eventNumber + " " + variables);
    }
}
