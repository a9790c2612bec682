// Stand-in for Google Play services vision's Barcode (no camera scanning here): the value a scan read.
package com.google.android.gms.vision.barcode;

public class Barcode {

    /** The scanned value as text. */
    public String displayValue;

    public Barcode() {
    }
}
