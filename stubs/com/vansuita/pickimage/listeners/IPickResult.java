// Stand-in for PickImage's IPickResult: receives the picked image (or the error) from PickImageDialog.
package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

public interface IPickResult {
    void onPickResult(PickResult r);
}
