// Stand-in for PickImage's PickResult: the picked bitmap, or the error that stopped the pick.
package com.vansuita.pickimage.bean;

import android.graphics.Bitmap;

public class PickResult {

    private Bitmap mBitmap;
    private Exception mError;

    public PickResult() {
    }

    public PickResult setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        return this;
    }

    public PickResult setError(Exception error) {
        mError = error;
        return this;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Null when the pick succeeded. */
    public Exception getError() {
        return mError;
    }
}
