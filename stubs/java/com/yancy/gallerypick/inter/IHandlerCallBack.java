// Stands in for GalleryPick's com.yancy.gallerypick.inter.IHandlerCallBack: what the picker
// reports to its caller.
package com.yancy.gallerypick.inter;

import java.util.List;

public interface IHandlerCallBack {
    /** The picker opened. */
    void onStart();

    /** The chosen picture paths. */
    void onSuccess(List<String> photoList);

    /** Closed without a choice. */
    void onCancel();

    /** The picker is done, after success, cancel or error. */
    void onFinish();

    /** Nothing could be handed back. */
    void onError();
}
