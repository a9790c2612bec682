// Stand-in for Firebase Storage (not served here): objects are files under a local folder, named by the System property am4aib.storage.dir (default <java.io.tmpdir>/am4aib-storage).
package com.google.firebase.storage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FirebaseStorage {

    /** The setting that names the folder holding the stored objects. */
    public static final String STORAGE_DIR_PROPERTY = "am4aib.storage.dir";

    private static final FirebaseStorage sInstance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference("");
    }

    /**
     * The object a download URL names: https://firebasestorage.googleapis.com/v0/b/<bucket>/o/<url-encoded path>?alt=media.
     * Any bucket name resolves to the one local folder.
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        int start = fullUrl.indexOf("/o/");
        if (start < 0) {
            throw new IllegalArgumentException("Not a storage download URL: " + fullUrl);
        }
        String encoded = fullUrl.substring(start + 3);
        int query = encoded.indexOf('?');
        if (query >= 0) {
            encoded = encoded.substring(0, query);
        }
        try {
            return new StorageReference(URLDecoder.decode(encoded, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static File storageDir() {
        String dir = System.getProperty(STORAGE_DIR_PROPERTY);
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "am4aib-storage");
        }
        return new File(dir);
    }
}
