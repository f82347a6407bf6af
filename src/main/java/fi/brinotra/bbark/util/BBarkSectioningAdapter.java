/*
 * Supplies the sticky-header library with a plain empty View, full width and content-wrapping in
 * height, as the ghost header used by subclasses.
 */
package fi.brinotra.bbark.util;

import android.view.View;
import android.view.ViewGroup;

import org.zakariya.stickyheaders.SectioningAdapter;

public class BBarkSectioningAdapter extends SectioningAdapter {
    @Override
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(final ViewGroup parent) {
        View view = new View(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new GhostHeaderViewHolder(view);
    }
};
