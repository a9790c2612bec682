// Stand-in for PickImage's PickSetup: which sources the picker offers, their icons, and the largest side in px of
// the delivered bitmap.
package com.vansuita.pickimage.bundle;

import com.vansuita.pickimage.enums.EPickType;

import java.io.Serializable;

/**
 * Only the options the app sets are kept; PickImage's PickSetup also has titles, colours and
 * button texts.
 */
public class PickSetup implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mMaxSize = 300;
    private EPickType[] mPickTypes = {EPickType.CAMERA, EPickType.GALLERY};
    private int mGalleryIcon;
    private int mCameraIcon;

    public PickSetup() {
    }

    public PickSetup setMaxSize(int maxSize) {
        mMaxSize = maxSize;
        return this;
    }

    public PickSetup setPickTypes(EPickType... pickTypes) {
        mPickTypes = pickTypes;
        return this;
    }

    public PickSetup setGalleryIcon(int galleryIcon) {
        mGalleryIcon = galleryIcon;
        return this;
    }

    public PickSetup setCameraIcon(int cameraIcon) {
        mCameraIcon = cameraIcon;
        return this;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public EPickType[] getPickTypes() {
        return mPickTypes;
    }

    public int getGalleryIcon() {
        return mGalleryIcon;
    }

    public int getCameraIcon() {
        return mCameraIcon;
    }
}
