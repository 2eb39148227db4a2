/*
 * Static geometry helpers that turn a layer's animated size and position into preview pixel
 * bounds, and fit a source size into a container by fill mode and alignment. computeRectAt
 * converts units and delegates to computeAlignedRect, while alignInside chains fitSize into
 * alignAt.
 */
package app.gadget;

import geometry.Alignment;
import geometry.Bounds;
import geometry.Dimension;
import api.FillMode;
import geometry.PlacedElement;
import geometry.Units;
import geometry.Vector2;
import geometry.VerticalAlignment;

public abstract class GadgetLayout {

    /**
     * Returns a size with the placement's aspect ratio scaled against the source: COVER grows one
     * source side so the result encloses the source, and CONTAIN shrinks one so it fits inside.
     * Example: placement 100x50 and source 200x200 give fitVert 2 and fitHor 4, so COVER yields
     * 400x200 and CONTAIN 200x100. Any other mode keeps the source size.
     */
    public static Vector2 fitSize(Vector2 placement, Vector2 source, FillMode fillMode) {

        float scaledWidth = source.x;
        float scaledHeight = source.y;

        if (fillMode == FillMode.FILL) {
            return source;
        }

        float fitVert = scaledWidth / placement.x;
        float fitHor = scaledHeight / placement.y;

        switch (fillMode) {
            case COVER: {
                if (fitVert > fitHor) {
                    scaledHeight = placement.y * fitVert;
                } else {
                    scaledWidth = placement.x * fitHor;
                }
                break;
            }
            case CONTAIN: {
                if (fitVert < fitHor) {
                    scaledHeight = placement.y * fitVert;
                } else {
                    scaledWidth = placement.x * fitHor;
                }
                break;
            }
        }
        return new Vector2(scaledWidth, scaledHeight);

    }

    /**
     * Fits placementSize's aspect ratio to the container's size, then aligns the result with zero
     * offset inside the container.
     */
    public static Bounds alignInside(Vector2 placementSize, Alignment alignment, VerticalAlignment verticalAlignment, FillMode fillMode, Bounds containerBounds) {

        Vector2 fitSize = fitSize(placementSize, containerBounds.getSize(), fillMode);
        return alignAt(fitSize, Dimension.ZERO, alignment, verticalAlignment, containerBounds);

    }

    /**
     * Each axis is centred unless aligned to an edge, and then the offset is the gap from that
     * edge. Example: atBounds at (10,20) sized 200x100, with size 200x50, centred horizontally and
     * TOP, gives centre (110,45).
     */
    public static Bounds alignAt(Vector2 size, Dimension offset, Alignment alignment, VerticalAlignment verticalAlignment, Bounds atBounds) {

        float x = atBounds.width / 2;
        float y = atBounds.height / 2;

        if (alignment == Alignment.LEFT) {

            x = offset.x + size.x / 2;

        } else if (alignment == Alignment.RIGHT) {

            x = atBounds.width - (offset.x + size.x / 2);

        }

        if (verticalAlignment == VerticalAlignment.TOP) {

            y = offset.y + size.y / 2;

        } else if (verticalAlignment == VerticalAlignment.BOTTOM) {

            y = atBounds.height - (offset.y + size.y / 2);

        }

        return Bounds.fromCenter(new Dimension(atBounds.x + x, atBounds.y + y), size);
    }


    /**
     * Same placement as alignAt but measured from the preview's origin; on a centred axis the
     * offset is not used.
     */
    public static Bounds computeAlignedRect(Vector2 size, Dimension offset, Alignment alignment, VerticalAlignment verticalAlignment,  Vector2 preview) {

        float x = preview.x / 2;
        float y = preview.y / 2;

        if (alignment == Alignment.LEFT) {

            x = offset.x + size.x / 2;

        } else if (alignment == Alignment.RIGHT) {

            x = preview.x - (offset.x + size.x / 2);

        }

        if (verticalAlignment == VerticalAlignment.TOP) {

            y = offset.y + size.y / 2;

        } else if (verticalAlignment == VerticalAlignment.BOTTOM) {

            y = preview.y - (offset.y + size.y / 2);

        }

        return Bounds.fromCenter(new Dimension(x, y), size);
    }


    public static Bounds computeRectAt(PlacedElement layerState, Vector2 preview, long timeMs) {

        // The size and position keyframes are sampled at timeMs and converted from their own units
        // to preview pixels; the position then serves as the offset from the aligned edges.
        Vector2 size = Units.toPixels(layerState.getSize().getUnit(), (Vector2) layerState.getSize().valueAt(timeMs), preview);

        Dimension center = Units.toPixelPoint(layerState.getPosition().getUnit(), layerState.getPosition().valueAt(timeMs), preview);

        Alignment horizontalAlignment = layerState.getAlign();
        VerticalAlignment verticalAlignment = layerState.getVerticalAlignment();

        Bounds bounds1 = computeAlignedRect(size, center, horizontalAlignment, verticalAlignment, preview);

        return bounds1;
    }

}
