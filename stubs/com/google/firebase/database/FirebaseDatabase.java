// Stand-in for Firebase Realtime Database (not served here): an in-process JSON tree with real paths, push keys and listeners on the main looper; seeded from JSON by the start command and tests.
package com.google.firebase.database;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    /** "" or "/" is the root; empty segments are dropped. */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(JsonTree.parsePath(path));
    }

    // ---- hooks for the start command and tests (not part of Firebase) --------------------------

    /** Replaces the whole tree with this JSON text; listeners whose data changes are called. */
    public static void seedFromJson(String json) {
        JsonTree.replaceRoot(fromJson(JsonParser.parseString(json)));
    }

    /** Replaces the whole tree with the JSON in this file (UTF-8). */
    public static void seedFromFile(String path) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            JsonTree.replaceRoot(fromJson(JsonParser.parseReader(reader)));
        }
    }

    /** Empties the tree and drops every listener, so a test starts from nothing. */
    public static void reset() {
        JsonTree.clear();
    }

    /** The whole tree as indented JSON ("null" when empty). */
    public static String toJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(JsonTree.root());
    }

    /** JSON as tree nodes: whole numbers become Long, other numbers Double, arrays children "0".."n". */
    private static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException notWhole) {
                return ClassMapper.toNode(number.doubleValue());
            }
        }
        TreeMap<String, Object> branch = JsonTree.newBranch();
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                putChild(branch, String.valueOf(i), fromJson(array.get(i)));
            }
        } else {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                putChild(branch, entry.getKey(), fromJson(entry.getValue()));
            }
        }
        return branch.isEmpty() ? null : branch;
    }

    private static void putChild(TreeMap<String, Object> branch, String key, Object node) {
        if (node != null) {
            branch.put(key, node);
        }
    }
}
