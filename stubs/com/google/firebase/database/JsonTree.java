// Stand-in for Firebase Realtime Database (not served here): the in-process JSON tree behind it, one per process, with its listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * Nodes are immutable once in the tree: a leaf is a String, Long, Double or Boolean, a branch is a
 * non-empty TreeMap in {@link #KEY_ORDER}. A write copies the branches on its path, so a snapshot
 * only keeps a reference to the node it shows. All state sits behind one lock, since the app
 * registers listeners from background threads; every callback is posted to the main looper.
 */
final class JsonTree {

    /** Keys that read as 32-bit integers first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static final Object LOCK = new Object();
    private static Object sRoot;
    private static final List<Registration> sRegistrations = new ArrayList<>();

    private static final Random sRandom = new Random();
    private static long sLastPushTime = Long.MIN_VALUE;
    private static final int[] sLastPushRandom = new int[12];

    private JsonTree() {
    }

    static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean once;
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener listener, boolean once) {
            this.path = path;
            this.listener = listener;
            this.once = once;
        }
    }

    static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return (int) value;
    }

    static TreeMap<String, Object> newBranch() {
        return new TreeMap<>(KEY_ORDER);
    }

    /** Splits a path on "/", dropping empty segments, and rejects the characters Firebase rejects. */
    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<>();
        if (path == null) {
            return segments;
        }
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (!isValidKey(segment)) {
                throw new DatabaseException("Path " + path + " holds one of . # $ [ ]");
            }
            segments.add(segment);
        }
        return segments;
    }

    static boolean isValidKey(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 0x20 || c == 0x7f) {
                return false;
            }
        }
        return !key.isEmpty();
    }

    static List<String> append(List<String> path, List<String> more) {
        List<String> result = new ArrayList<>(path);
        result.addAll(more);
        return Collections.unmodifiableList(result);
    }

    /**
     * A new key of 20 characters: 8 for the time in ms and 12 random ones, from an alphabet in
     * ASCII order, so keys sort in the order they were made. Within one millisecond the random
     * part counts up by one.
     */
    static String nextPushKey() {
        synchronized (LOCK) {
            // Only the device clock is read here, whereas Firebase's push() adds its estimated
            // offset to the server clock, so the time part of the keys can differ.
            long now = System.currentTimeMillis();
            if (now == sLastPushTime) {
                int i = sLastPushRandom.length - 1;
                while (i >= 0 && sLastPushRandom[i] == 63) {
                    sLastPushRandom[i] = 0;
                    i--;
                }
                if (i >= 0) {
                    sLastPushRandom[i]++;
                }
            } else {
                for (int i = 0; i < sLastPushRandom.length; i++) {
                    sLastPushRandom[i] = sRandom.nextInt(64);
                }
                sLastPushTime = now;
            }
            char[] key = new char[20];
            long time = now;
            for (int i = 7; i >= 0; i--) {
                key[i] = PUSH_CHARS.charAt((int) (time % 64));
                time /= 64;
            }
            for (int i = 0; i < 12; i++) {
                key[8 + i] = PUSH_CHARS.charAt(sLastPushRandom[i]);
            }
            return new String(key);
        }
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object withNode(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> branch = node instanceof TreeMap
                ? new TreeMap<>((TreeMap<String, Object>) node) : newBranch();
        String key = path.get(index);
        Object child = withNode(branch.get(key), path, index + 1, value);
        if (child == null) {
            branch.remove(key);
        } else {
            branch.put(key, child);
        }
        return branch.isEmpty() ? null : branch;
    }

    /** Writes each node at its path (null deletes), then tells the listeners whose data changed. */
    static void write(List<List<String>> paths, List<Object> nodes, Runnable afterEvents) {
        synchronized (LOCK) {
            Object oldRoot = sRoot;
            Object newRoot = oldRoot;
            for (int i = 0; i < paths.size(); i++) {
                newRoot = withNode(newRoot, paths.get(i), 0, nodes.get(i));
            }
            sRoot = newRoot;
            raiseEvents(oldRoot, newRoot);
            if (afterEvents != null) {
                // afterEvents is posted right behind the change events, because there is no server
                // to confirm the write; in Firebase, a completion callback waits until the server
                // has committed the write, and it can also report a failure.
                post(afterEvents);
            }
        }
    }

    static void replaceRoot(Object root) {
        synchronized (LOCK) {
            Object oldRoot = sRoot;
            sRoot = root;
            raiseEvents(oldRoot, root);
        }
    }

    static void clear() {
        synchronized (LOCK) {
            for (Registration registration : sRegistrations) {
                registration.active = false;
            }
            sRegistrations.clear();
            sRoot = null;
        }
    }

    static Object root() {
        synchronized (LOCK) {
            return sRoot;
        }
    }

    private static void raiseEvents(Object oldRoot, Object newRoot) {
        for (Registration registration : new ArrayList<>(sRegistrations)) {
            if (registration.once) {
                continue;
            }
            Object before = nodeAt(oldRoot, registration.path);
            Object after = nodeAt(newRoot, registration.path);
            if (!Objects.equals(before, after)) {
                deliver(registration, after);
            }
        }
    }

    static void addListener(List<String> path, ValueEventListener listener, boolean once) {
        synchronized (LOCK) {
            Registration registration = new Registration(path, listener, once);
            sRegistrations.add(registration);
            deliver(registration, nodeAt(sRoot, path));
        }
    }

    static void removeListener(List<String> path, ValueEventListener listener) {
        synchronized (LOCK) {
            Iterator<Registration> it = sRegistrations.iterator();
            while (it.hasNext()) {
                Registration registration = it.next();
                if (registration.listener == listener && registration.path.equals(path)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    private static void deliver(final Registration registration, final Object node) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                if (registration.once) {
                    synchronized (LOCK) {
                        registration.active = false;
                        sRegistrations.remove(registration);
                    }
                }
                // This stub only ever calls onDataChange, because no server can refuse a read; in
                // Firebase, a denied or failed read reaches onCancelled and ends the listener.
                registration.listener.onDataChange(new DataSnapshot(new DatabaseReference(registration.path), node));
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
