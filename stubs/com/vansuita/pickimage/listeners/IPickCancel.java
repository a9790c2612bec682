// Stand-in for PickImage's IPickCancel: told when the picker dialog's Cancel is pressed.
package com.vansuita.pickimage.listeners;

public interface IPickCancel {
    void onCancelClick();
}
