package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppsFlyer, Firebase and Facebook app-event analytics services: it records the
 * events it is given, in order, for the tests to read.
 */
public final class Analytics {
    public static final class Event {
        public final String service;
        public final String name;
        public final String method;

        Event(String service, String name, String method) {
            this.service = service;
            this.name = name;
            this.method = method;
        }

        @Override
        public String toString() {
            return service + ":" + name + "(" + method + ")";
        }
    }

    private static final List<Event> EVENTS = new ArrayList<>();

    private Analytics() {
    }

    /** Hands one event with its method to the service. */
    public static void log(String service, String name, String method) {
        synchronized (EVENTS) {
            EVENTS.add(new Event(service, name, method));
        }
    }

    /** A copy of every event so far, in order. */
    public static List<Event> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    public static void clear() {
        synchronized (EVENTS) {
            EVENTS.clear();
        }
    }
}
