/*
 * Keeps a draggable child clear of visible snackbars and top bars, and makes room for any other
 * draggable widgets stacked above or below it. onDependentViewChanged records each dependency's
 * visibility in a per-child DodgeInfo tag. updateLayout then finds the usable band between the
 * lowest top bar and the highest snackbar. It builds two graphs of visible draggables that are
 * stacked above and below the child, and measures the tallest chain in each. If the child crosses
 * a limit, it moves just enough to clear it; if the space is too small, it is placed by how deep
 * each side's stack is. DagNodes come from a static pool and go back to it at the end of every
 * pass.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * {@link CoordinatorLayout.Behavior} for {@link DragHelper.Draggable} classes that will dodge snackbars and fix top bar.
 *
 */

public class DraggableDodgeBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Pixel spacing kept between stacked widgets and between a widget and the bar edges. It is
     * converted from dp once, when the class is initialised.
     */
    private static final float DODGE_MARGIN = Util.dpToPx(5);
    /**
     * Scratch lists that updateLayout fills and then clears at its end. Each call therefore starts
     * with both lists empty.
     */
    private ArrayList<DagNode> nodesAbove = new ArrayList<>();
    private ArrayList<DagNode> nodesBelow = new ArrayList<>();

    public DraggableDodgeBehavior() {
    }

    public DraggableDodgeBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Only draggable children react, and only to snackbars and TopBars.
        return child instanceof DragHelper.Draggable &&
                (dependency instanceof Snackbar.SnackbarLayout || dependency instanceof TopBar);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // A hidden child is not laid out. Returning true still reports the child as changed.
        if (child.getVisibility() != View.VISIBLE) return true;
        // The DodgeInfo lives in the behavior's per-child tag and is created on the first callback
        // for that child.
        DodgeInfo dodgeInfo = (DodgeInfo) getTag(child);
        if (dodgeInfo == null) {
            dodgeInfo = new DodgeInfo();
            setTag(child, dodgeInfo);
        }

        // A dependency counts only while it is VISIBLE. The sets ignore repeated adds, so repeated
        // change events are harmless.
        boolean visible = dependency.getVisibility() == View.VISIBLE;
        if (dependency instanceof Snackbar.SnackbarLayout) {
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) dependency;
            if (visible) {
                dodgeInfo.snackbars.add(snackbarLayout);
            } else {
                dodgeInfo.snackbars.remove(snackbarLayout);
            }
            // Snackbar changes pass moveToTop false and top-bar changes pass true;
            // DragHelper.moveY receives the flag unchanged.
            updateLayout(parent, child, dodgeInfo, false);
        } else if (dependency instanceof TopBar) {
            TopBar topBar = (TopBar) dependency;
            if (visible) {
                dodgeInfo.topbars.add(topBar);
            } else {
                dodgeInfo.topbars.remove(topBar);
            }
            updateLayout(parent, child, dodgeInfo, true);
        }

        return true;
    }

    /**
     * Node in the graph of widgets stacked above or below the child. The first edge is kept in a
     * field, and a list is only allocated once a second edge arrives or the height is computed.
     */
    private static class DagNode {
        /**
         * height is the number of widgets in the tallest chain starting at this node, counting the
         * node itself. pxHeight is that chain's height in pixels. Both stay 0 until calcHeight
         * runs.
         */
        DragHelper  helper;
        DagNode     edge = null;
        ArrayList<DagNode> edges = null;
        int         height = 0;
        float       pxHeight = 0;

        /**
         * Pool shared by all behavior instances; recycle fills it and obtain drains it.
         */
        private static ArrayList<DagNode> pool = new ArrayList<>();

        DagNode(DragHelper helper) {
            this.helper = helper;
        }

        /**
         * First call stores the edge in the single field. The second call moves both edges into a
         * new list, and later calls append to that list.
         */
        void addEdge(DagNode edge) {
            if (edges == null) {
                if (this.edge == null) {
                    this.edge = edge;
                    return;
                } else {
                    edges = new ArrayList<>();
                    edges.add(this.edge);
                    this.edge = null;
                }
            }
            edges.add(edge);
        }

        /**
         * Memoised: after one run height is at least 1, so revisits through other paths return at
         * once. The recursion ends because addEdges links only to nodes strictly further from the
         * child.
         */
        void calcHeight() {
            if (height != 0)
                return;

            // Folds a lone edge into the list so the loop below handles every case.
            if (edges == null && edge != null) {
                edges = new ArrayList<>();
                edges.add(edge);
                edge = null;
            }
            if (edges != null) {
                for (DagNode edge : edges) {
                    edge.calcHeight();
                    float tipPxHeight = edge.pxHeight;
                    // tip heights of overlapping widgets need to be checked against encircling radius
                    if (helper.isOval() && edge.helper.isOval()) {
                        // For two oval widgets, composedR is the distance their centres must keep
                        // apart, and gapX is their horizontal offset.
                        double composedR = 0.5 * helper.getView().getWidth() + 0.5 * edge.helper.getView().getWidth() + DODGE_MARGIN;
                        double gapX = Math.abs(helper.getPositionX() - edge.helper.getPositionX());
                        if (composedR >= gapX) {
                            // When the widgets sit horizontally closer than composedR, the
                            // vertical clearance needed is only sqrt(R²-gapX²), so the chain's tip
                            // drops by the amount saved. Example: widths 40 and 40 with margin 5
                            // give R=45; gapX=27 gives 36. This node's height is 40, so the tip
                            // drops by 40+5-36 = 9 px.
                            double edgeTip = tipPxHeight - (helper.getView().getHeight() + DODGE_MARGIN - Math.sqrt(composedR * composedR - gapX * gapX));
                            tipPxHeight = (float) edgeTip;
                        }
                    }

                    // Keeps the tallest tip, taking that chain's widget count. On a tie the
                    // earlier edge wins.
                    if (tipPxHeight > pxHeight) {
                        pxHeight = tipPxHeight;
                        height = edge.height;
                    }
                }
            } else if (edge != null) {
                edge.calcHeight();
                pxHeight = edge.pxHeight;
                height = edge.height;
            }
            // Adds this node itself, so a node with no edges ends with height 1 and pxHeight equal
            // to its view height.
            ++height;
            pxHeight += helper.getView().getHeight();
        }

        /**
         * A pooled node was already reset by recycle; only its helper needs to be replaced.
         */
        static DagNode  obtain(DragHelper helper) {
            if (pool.isEmpty()) {
                return new DagNode(helper);
            } else {
                DagNode node = pool.remove(pool.size() - 1);
                node.helper = helper;
                return node;
            }
        }

        /**
         * The edge list is emptied but kept, so a reused node appends into it straight away.
         */
        void recycle() {
            height = 0;
            pxHeight = 0;
            edge = null;
            if (edges != null) {
                edges.clear();
            }
            pool.add(this);
        }
    }

    /**
     * The horizontal spans must overlap strictly. Example: a at 0 with width 10 and b at 10 are
     * not stacked, because 10 < 10 fails.
     */
    private static boolean viewsStacked(DragHelper a, DragHelper b) {
        float ax = a.getPositionX();
        float ax2 = ax + a.getView().getWidth();
        float bx = b.getPositionX();
        float bx2 = bx + b.getView().getWidth();
        return ax < bx2 && bx < ax2;
    }

    private static boolean viewsOverlap(DragHelper a, DragHelper b) {
        float ay = a.getPositionY();
        float ay2 = ay + a.getView().getHeight();
        float by = b.getPositionY();
        float by2 = by + b.getView().getHeight();
        return ay < by2 && by < ay2 && viewsStacked(a, b);
    }

    /**
     * Links fromNode to each horizontally stacked node that lies further from the child: a smaller
     * Y above, a larger Y below. The strict comparison keeps a node from linking to itself or to a
     * widget at the same Y.
     */
    private static void addEdges(DagNode fromNode, ArrayList<DagNode> nodes, boolean above) {
        float fromY = fromNode.helper.getPositionY();
        for (DagNode toNode : nodes) {
            if (viewsStacked(fromNode.helper, toNode.helper) &&
                    ((above && fromY > toNode.helper.getPositionY()) ||
                    (!above && fromY < toNode.helper.getPositionY()))) {
                fromNode.addEdge(toNode);
            }
        }
    }

    /**
     * Clamps the child's Y between the bars, leaving room for its stacked neighbours. Every node
     * taken from the pool is returned before the method ends.
     */
    private void updateLayout(CoordinatorLayout parent, View child, DodgeInfo dodgeInfo, boolean moveToTop) {
        DragHelper childPlacing = ((DragHelper.Draggable) child).getDragHelper();
        int count = parent.getChildCount();
        // fix other popups on top and bottom
        float top = Util.getStatusBarHeight() + DODGE_MARGIN;
        float marginUp = top;
        // The lowest bottom edge of any visible top bar, counting its translation, raises the
        // upper limit. marginUp drops the spacing again.
        for (TopBar topBar : dodgeInfo.topbars) {
            float testMargin = topBar.getTop() + topBar.getTranslationY() + topBar.getHeight() + DODGE_MARGIN;
            if (testMargin > top) {
                top = testMargin;
                marginUp = testMargin - DODGE_MARGIN;
            }
        }
        float bottom = Util.getScreenHeight() - DODGE_MARGIN;
        float marginDown = bottom;
        for (Snackbar.SnackbarLayout snackbarLayout : dodgeInfo.snackbars) {
            float testMargin = snackbarLayout.getTop() + snackbarLayout.getTranslationY() - DODGE_MARGIN;
            if (testMargin < bottom) {
                bottom = testMargin;
                // bottom keeps the extra margin for placing widgets. The margin handed to the
                // helper excludes it.
                marginDown = testMargin + DODGE_MARGIN;
            }
        }
        // The helper receives the bar bounds without the spacing that is kept for stacking.
        childPlacing.setMargins(marginUp, marginDown);

        // Widgets are split by Y relative to the child. One at exactly the child's Y joins neither
        // stack.
        float centerY = childPlacing.getPositionY();
        for (int i = 0; i < count; ++i) {
            View view = parent.getChildAt(i);
            if (!view.equals(child) && view instanceof DragHelper.Draggable) {
                if (view.getVisibility() != View.VISIBLE) continue;

                DragHelper placing = ((DragHelper.Draggable) view).getDragHelper();
                float placingY = placing.getPositionY();
                if (placingY < centerY) {
                    nodesAbove.add(DagNode.obtain(placing));
                } else if (placingY > centerY) {
                    nodesBelow.add(DagNode.obtain(placing));
                }
            }
        }

        // Separate roots for the same helper, because each graph keeps its own memoised height.
        DagNode rootUp = DagNode.obtain(childPlacing);
        addEdges(rootUp, nodesAbove, true);
        for (DagNode node : nodesAbove) {
            addEdges(node, nodesAbove, true);
        }

        DagNode rootDown = DagNode.obtain(childPlacing);
        addEdges(rootDown, nodesBelow, false);
        for (DagNode node : nodesBelow) {
            addEdges(node, nodesBelow, false);
        }

        rootUp.calcHeight();
        rootDown.calcHeight();

        // heightUp is the highest allowed top edge for the child and heightDown the lowest allowed
        // bottom edge. With no neighbours, pxHeight equals the child's height, so heightUp = top -
        // DODGE_MARGIN.
        float heightUp = top + (rootUp.pxHeight - DODGE_MARGIN - child.getHeight());
        float heightDown = bottom - (rootDown.pxHeight - DODGE_MARGIN - child.getHeight());

        // The child moves only when it crosses a limit. Otherwise it gets a zero offset below.
        if (heightUp > childPlacing.getPositionY() || heightDown < childPlacing.getPositionY() + child.getHeight()) {
            // Spare room in the band. It is negative when the child and both stacks do not fit.
            float gap = (heightDown - heightUp) - child.getHeight();

            // When everything fits, the child moves the least distance needed to reach the limit
            // it crossed. The upper limit is checked first.
            if (gap >= 0) {
                if (heightUp > childPlacing.getPositionY()) {
                    childPlacing.moveY(heightUp - childPlacing.getPositionY(), moveToTop);
                } else {
                    childPlacing.moveY(heightDown - child.getHeight() - childPlacing.getPositionY(), moveToTop);
                }
            } else {
                // When nothing fits, the overflow is shared. With no neighbours on either side the
                // child is centred; otherwise the side with the deeper stack takes more. Example:
                // heights up 3 and down 2 give (3-1)/(3+2-2) = 2/3, so a gap of -30 puts the top
                // at heightUp-20. The divisor is at least 1 here because both heights are at least
                // 1.
                if (rootUp.height <= 1 && rootDown.height <= 1) {
                    childPlacing.moveY(heightUp + gap * 0.5f - childPlacing.getPositionY(), moveToTop);
                } else {
                    childPlacing.moveY(heightUp + gap * (rootUp.height - 1) / (rootUp.height + rootDown.height - 2) - childPlacing.getPositionY(), moveToTop);
                }
            }

        } else {
            childPlacing.moveY(0, moveToTop);
        }

        // Returns every node, both roots included, to the pool, and empties the scratch lists for
        // the next call.
        for (DagNode node : nodesAbove) {
            node.recycle();
        }
        nodesAbove.clear();
        for (DagNode node : nodesBelow) {
            node.recycle();
        }
        nodesBelow.clear();
        rootUp.recycle();
        rootDown.recycle();
    }

    /**
     * Only snackbar removal is handled here. The snackbar is dropped from the set and the layout
     * is redone with moveToTop true.
     */
    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        if (child.getVisibility() != View.VISIBLE) return;
        DodgeInfo dodgeInfo = (DodgeInfo) getTag(child);

        if (dodgeInfo != null && dependency instanceof Snackbar.SnackbarLayout) {
            dodgeInfo.snackbars.remove(dependency);
            updateLayout(parent, child, dodgeInfo, true);
        }
    }

    /**
     * Stores information about other views animating in or out.
     */
    private static class DodgeInfo {
        /**
         * Snackbars and top bars currently visible for this child; duplicate change events add
         * each one only once.
         */
        private HashSet<Snackbar.SnackbarLayout> snackbars = new HashSet<>();
        private HashSet<TopBar> topbars = new HashSet<>();
    }
}
