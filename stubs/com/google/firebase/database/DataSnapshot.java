// Stand-in for Firebase Realtime Database's DataSnapshot: the data at a path as it was when the event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference mRef;
    private final Object mNode;

    DataSnapshot(DatabaseReference ref, Object node) {
        mRef = ref;
        mNode = node;
    }

    public String getKey() {
        return mRef.getKey();
    }

    /** HashMap, List, Long, Double, String or Boolean; null when there is no data here. */
    public Object getValue() {
        return ClassMapper.toPlain(mNode);
    }

    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(mNode, valueType);
    }

    /** The data at a path below this one ("a" or "a/b"); its value is null when there is none. */
    public DataSnapshot child(String path) {
        DatabaseReference childRef = mRef.child(path);
        return new DataSnapshot(childRef, JsonTree.nodeAt(mNode, childRef.mPath.subList(mRef.mPath.size(), childRef.mPath.size())));
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mNode instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) mNode).entrySet()) {
                children.add(new DataSnapshot(mRef.child((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public boolean hasChildren() {
        return mNode instanceof Map && !((Map<?, ?>) mNode).isEmpty();
    }
}
