// Stand-in for the app's patched copy of the sticky-headers library's StickyHeaderLayoutManager
// (org.zakariya.stickyheaders), which cannot be had here. A plain vertical list: section headers
// scroll with their rows and do not stick.
package org.zakariya.stickyheaders;

import androidx.recyclerview.widget.LinearLayoutManager;

public class PatchedStickyHeaderLayoutManager extends LinearLayoutManager {
    public PatchedStickyHeaderLayoutManager() {
        // LinearLayoutManager does not use the context.
        super(null);
    }
}
