// Stand-in for PickImage's EPickType: the image sources the picker dialog offers.
package com.vansuita.pickimage.enums;

public enum EPickType {
    GALLERY, CAMERA
}
