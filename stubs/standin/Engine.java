package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game engine (libBuild and its C interfaces). It renders nothing: the
 * shadows beside it record every native call, in order, with its arguments, for the tests and the
 * start to read. byte[] arguments are kept as they came.
 */
public final class Engine {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        /** Argument i, with a byte[] read as UTF-8 text. */
        public Object arg(int i) {
            return args[i] instanceof byte[] ? new String((byte[]) args[i], StandardCharsets.UTF_8) : args[i];
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object a = arg(i);
                s.append(i == 0 ? "" : ", ").append(a instanceof Object[] ? Arrays.toString((Object[]) a) : a);
            }
            return s.append(')').toString();
        }
    }

    private static final List<Call> CALLS = new ArrayList<>();

    private Engine() {
    }

    static void record(String name, Object... args) {
        synchronized (CALLS) {
            CALLS.add(new Call(name, args));
        }
    }

    /** A copy of every call so far, in order. */
    public static List<Call> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    /** The calls of one name, in order. */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls()) {
            if (c.name.equals(name)) {
                found.add(c);
            }
        }
        return found;
    }

    public static void clear() {
        synchronized (CALLS) {
            CALLS.clear();
        }
    }
}
