// Stand-in for Firebase Storage's StorageReference: an object path, stored as a file under the folder FirebaseStorage names.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final String mPath;

    StorageReference(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('/');
                }
                normalized.append(segment);
            }
        }
        mPath = normalized.toString();
    }

    /** An object below this one; the path may hold several segments ("a/b.jpg"). */
    public StorageReference child(String pathString) {
        return new StorageReference(mPath + "/" + pathString);
    }

    /** Stores the bytes as this object, replacing what was there; listeners hear on the main thread. */
    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = file();
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** The object's bytes; fails when there is no such object or it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        File file = file();
        if (!file.isFile()) {
            source.setException(new FileNotFoundException("No object stored at " + mPath));
        } else if (file.length() > maxDownloadSizeBytes) {
            source.setException(new IndexOutOfBoundsException("the object is larger than the size asked for"));
        } else {
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                source.setResult(out.toByteArray());
            } catch (IOException e) {
                source.setException(e);
            }
        }
        return source.getTask();
    }

    private File file() {
        return new File(FirebaseStorage.storageDir(), mPath);
    }
}
