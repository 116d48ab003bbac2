// Stands in for GalleryPick's com.yancy.gallerypick.inter.IHandlerCallBack: what the picker
// reports to its caller.
package com.yancy.gallerypick.inter;

import java.util.List;

public interface IHandlerCallBack {
    /** The picker opened. */
    void a();

    /** The chosen picture paths. */
    void a(List<String> photoList);

    /** Closed without a choice. */
    void b();

    /** The picker is done, after success, cancel or error. */
    void c();

    /** Nothing could be handed back. */
    void d();
}
