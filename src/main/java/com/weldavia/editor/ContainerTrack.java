/*
 * Lays out a timeline track of TimelineItemView clips that can be dragged, edge-trimmed, tapped
 * and deleted, and reports each gesture to an AssetCallback. Inserting a clip with placeAsset
 * pushes neighbors along in time until no overlap remains, then either commits every child to its
 * asset or reloads them all. While a selected clip is dragged, passing a neighbor swaps it across
 * with an animation. On drop, any remaining overlap is resolved by snapping beside the overlapped
 * clip or by returning to the start recorded by setDragData. Optional masks are painted over both
 * ends, and the left mask width also serves as the left drag bound.
 */
package com.weldavia.editor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import app.builder.TimelineItemView;
import app.log.Log2;

import com.feelmatic.trial.R;
import com.weldavia.ui.DraggableContainerLayout;

import timeline.AssetCallback;

public class ContainerTrack extends DraggableContainerLayout
{
	// STATIC

	private static boolean debug = false;

	// INSTANCE
	
	private int leftMaskWidth = 0;
	private int rightMaskWidth = 0;
	/**
	 * Fill for the end masks, set up in initDrag.
	 */
	private Paint maskPaint;
	private float radius;
	/**
	 * Corner radii in Path.addRoundRect order (x and y for top-left, top-right, bottom-right,
	 * bottom-left), so each mask rounds only the corners at the track's outer edge.
	 */
	private float[] leftRadii;
	private float[] rightRadii;
	/**
	 * Animator of the clip or neighbor currently sliding; kept so placeAsset can cancel it, and
	 * cleared when it ends.
	 */
	private ViewPropertyAnimator animator;
	private AssetCallback assetCallback;
	
	/**
	 * Built in initDrag and handed to every TimelineItemView passed to addView.
	 */
	private View.OnClickListener deleteClickListener;
	
	public ContainerTrack( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0, 0 );
	}

	public ContainerTrack( Context context, AttributeSet attrs, int defStyle, int defInt )
	{
		super( context, attrs, defStyle, defInt );
	}

	/**
	 * Moves a clip earlier by a negative overlap and cascades through childViews from its end,
	 * consuming the list: each shifted view is removed, and the last remaining view is shifted if
	 * its end now passes the moved start. A moved start of 100 against a neighbor ending at 120
	 * gives overlap -20, so that neighbor moves by -20. Once the list is empty, the move is valid
	 * only if the earliest shifted clip still starts at or after leftLimit.
	 */
	private boolean shiftLeft( TimelineItemView lastView, long overlap, long leftLimit )
	{
		childViews.remove( lastView );
		
		if ( debug ) Log2.debug( "ContainerTrack", "shiftLeft " + lastView.getAsset() + " by " + overlap );

		lastView.shift( overlap );
		
		int childCount = childViews.size();
		
		if ( childCount > 0 ) // INTERIOR MOVE
		{
			TimelineItemView nextView = ( TimelineItemView ) childViews.get( childCount - 1 );
			
			overlap = lastView.getStartTime() - nextView.getEndTime();
			
			if ( overlap < 0 )
			{
				return shiftLeft( nextView, overlap, leftLimit );
			}

		}
		else // LEFT MOVE
		{
			if ( lastView.getStartTime() < leftLimit )
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Records the pixel left and the time range as a baseline that onMove compares against and
	 * that onDrop restores when a drop lands out of bounds.
	 */
	private void setDragData( TimelineItemView view )
	{
		view.setTag( R.id.TAG_OFFSET_LEFT, view.getLeft() );
		view.setTag( R.id.TAG_OFFSET_FROM, view.getStartTime() );
		view.setTag( R.id.TAG_OFFSET_TO, view.getEndTime() );
	}

	private void animateTranslation( final TimelineItemView view, float offset )
	{
		// Stored in the field so a new placeAsset can cancel it; when it ends, the view is laid
		// out from its times and the selection is cleared.
		animator = view.animate();
		animator.translationX( offset ).setListener( new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd( Animator animation )
			{
				animator = null;
				view.updateLayout();
				deselectView();
			}
		} ).start();
	}

	/**
	 * Mirror of shiftLeft for a positive overlap that consumes childViews from the front. A clip
	 * ending at 500 against a neighbor starting at 480 pushes that neighbor by 20, and the chain
	 * fails if the last shifted clip ends past rightLimit.
	 */
	private boolean shiftRight( TimelineItemView asset, long overlap, long rightLimit )
	{
		childViews.remove( asset );

		if ( debug ) Log2.debug( "ContainerTrack", "shiftRight " + asset.getAsset() + " by " + overlap );
	
		asset.shift( overlap );

		if ( childViews.size() > 0 )
		{
			TimelineItemView nextAsset = ( TimelineItemView ) childViews.get( 0 );
			
			overlap = asset.getEndTime() - nextAsset.getStartTime();
			
			if ( overlap > 0 )
			{
				return shiftRight( nextAsset, overlap, rightLimit );
			}
		}
		else
		{
			if ( asset.getEndTime() > rightLimit )
			{
				return false;
			}
		}

		return true;
	}

	public boolean placeAsset( TimelineItemView newAsset, long overlap, long leftLimit, long rightLimit )
	{
		// A running slide is stopped first so its end callback cannot relayout or deselect in the
		// middle of the new placement.
		if ( animator != null )
		{
			animator.cancel();
			animator = null;
		}
		
		deselectView();
		
		boolean valid;
		
		// An overlap of exactly zero takes the left path.
		if ( overlap > 0 )
		{
			valid = shiftRight( newAsset, overlap, rightLimit );
		}
		else
		{
			valid = shiftLeft( newAsset, overlap, leftLimit );
		}
		
		// Both outcomes touch every child, either committing the shifted times to their assets or
		// reloading the stored values to undo the shifts.
		if ( valid )
		{
			setChildrenValid( true );
		}
		else
		{
			setChildrenInvalid( true );
		}

		return valid;
	}

	@Override
	public void addView( View child )
	{
		super.addView( child );
		
		if ( child instanceof TimelineItemView )
		{
			( ( TimelineItemView ) child ).setDeleteClickListener( deleteClickListener );
		}
	}

	@Override
	protected boolean canStartDrag( View child, int x )
	{
		// Edge drags and body drags both record drag data here; a child that is not a
		// TimelineItemView never starts a drag.
		if ( super.canStartDrag( child, x ) )
		{
			if ( child instanceof TimelineItemView )
			{
				setDragData( ( TimelineItemView ) child );
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected int clampPosition( View child, int left )
	{
		// Edge drags use their own limits, and a body drag falls back to the base class.
		if ( dragState == DraggableContainerLayout.EDGE_LEFT || dragState == DraggableContainerLayout.EDGE_RIGHT )
		{
			if ( dragState == DraggableContainerLayout.EDGE_LEFT ) // CLIP START
			{
				// Dragging the start keeps the clip at least minWidth wide and one pixel past the
				// previous clip's right edge, or at the left mask for the first clip. With a
				// previous right of 100, a right of 300 and minWidth 40, left ends up within 101
				// to 260.
				int maxOffset = child.getRight() - minWidth;
				int minLeft;
				int position = childViews.indexOf( child );
				
				if ( position != 0 )
				{
					minLeft = ( ( View ) childViews.get( position -1 ) ).getRight() + 1;
				}
				else
				{
					minLeft = getLeftBound( child );
				}
				
				left = Math.min( Math.max( left, minLeft ), maxOffset );			
			}
			else if ( dragState == DraggableContainerLayout.EDGE_RIGHT ) // CLIP END
			{
				int position = childViews.indexOf( child );
				int maxRight;
				int leftSlot = -child.getWidth() + minWidth;
				int rightSlot = -1 - child.getWidth();
				
				if ( position > 0 )
				{
					left = Math.max( left, left + leftSlot );
				}
				
				if ( position != childViews.size() - 1 )
				{
					maxRight = ( ( View ) childViews.get( position + 1 ) ).getLeft();
				}
				else
				{
					maxRight = getWidth() - getPaddingRight();
				}
				
				// Keeps left at most maxRight - 1 - width: with the next clip at 500 and a width
				// of 120, left stops at 379, so the right edge stops at 499, one pixel short of
				// the neighbor or of the right padding.
				left = Math.min( left, maxRight + rightSlot );
			}
		}
		else
		{
			left = super.clampPosition( child, left );
		}
		
		return left;
	}

	@Override
	protected int limitPosition( View child, int left )
	{
		if ( dragState == DraggableContainerLayout.EDGE_LEFT || dragState == DraggableContainerLayout.EDGE_RIGHT )
		{
			// During edge drags the result is pinned to the child's current right edge.
			left = child.getRight();
		}
		else
		{
			left = super.limitPosition( child, left );
		}
		
		return left;
	}

	@Override
	protected int getLeftBound( View child ) // OVERRIDE
	{
		// Body drags cannot pass under the left mask.
		return leftMaskWidth;
	}

	@Override
	protected int getRightBound( View child ) // OVERRIDE
	{
		return getWidth() - child.getWidth();
	}

	@Override
	protected void initDrag( Context context ) // OVERRIDE
	{
		super.initDrag( context );

		maskPaint = new Paint();
		
		Resources res = getResources();
		maskPaint.setColor( res.getColor( R.color.color_track_mask ) );

		radius = res.getDimension( R.dimen.timeline_asset_background_radius );
		leftRadii = new float[ ] { radius, radius, 0, 0, 0, 0, radius, radius };
		rightRadii = new float[ ] { 0, 0, radius, radius, radius, radius, 0, 0 };
		
		deleteClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				if ( view instanceof TimelineItemView )
				{
					// assetCallback must be set through setViewAssetCallback before any delete,
					// tap, double tap, drag, drop or edit reaches this class.
					assetCallback.onAssetDelete( ( TimelineItemView ) view );
				}
			}
		};
	}

	@Override
	protected void onTap( View child, MotionEvent event ) // OVERRIDE
	{
		super.onTap( child, event );
		
		if ( child != null )
		{
			TimelineItemView itemView = ( TimelineItemView ) child;
			assetCallback.onAssetTap( itemView, event );
		}
	}

	@Override
	protected void onDoubleTapView( View child, MotionEvent event ) // OVERRIDE
	{
		super.onDoubleTapView( child, event );
		
		if ( child != null )
		{
			TimelineItemView itemView = ( TimelineItemView ) child;
			assetCallback.onAssetDoubleTap( itemView, event );
		}
	}

	@Override
	protected void onMove( View child, int left, int dx ) // OVERRIDE
	{
		if ( debug ) Log2.debug( "ContainerTrack", "onDrag " + left + " " + dx + " " + dragState );
		
		// A zero step changes nothing, so trimming, alignment and the swap checks are skipped.
		if ( dx != 0 )
		{
			TimelineItemView clipView = ( TimelineItemView ) child;
			
			if ( dragState == DraggableContainerLayout.EDGE_LEFT ) // ALIGN LEFT
			{
				clipView.trimStartToLeft();
			}
			else if ( dragState == DraggableContainerLayout.EDGE_RIGHT ) // ALIGN RIGHT
			{
				clipView.trimEndToRight();
			}
			else if ( dragState == DraggableContainerLayout.STATE_SELECTED ) // PUSH NEIGHBOR 
			{
				if ( dx > 0 )
				{
					clipView.alignToRight();
				}
				else
				{
					clipView.alignToLeft();
				}
				
				if ( lastEvent != null )
				{
					assetCallback.onAssetDrag( clipView, lastEvent, dx < 0 );
				}
				
				// The baseline from setDragData gives the drag direction since the last swap, not
				// since the last step.
				int currentLeft = child.getLeft();
				int previousLeft = ( Integer ) child.getTag( R.id.TAG_OFFSET_LEFT );
				
				int position = childViews.indexOf( child );
				int neighborIndex = -1 ;
				int count = childViews.size();
				int clipSize = clipView.getWidth();
				long clipRange = clipView.getRange();
				TimelineItemView neighborView = null;
				
				if ( currentLeft < previousLeft ) // FROM RIGHT 
				{
					if ( position > 0 )
					{
						neighborIndex = position - 1;
						neighborView = ( TimelineItemView ) childViews.get( neighborIndex );

						// Moving left past the previous clip's left swaps the two when that clip,
						// moved one clip width to the right, still fits before the following clip
						// or the track end. The neighbor is shifted later by this clip's range and
						// slid over. It is then dropped from childViews, and the baseline is reset
						// so the next swap is measured from here.
						if ( left <= neighborView.getLeft() )
						{
							int rightBounds = getWidth();
							
							if ( position < count - 1 )
							{
								rightBounds = ( ( View ) childViews.get( position + 1 ) ).getLeft();
							}
							
							if ( debug ) Log2.debug( "ContainerTrack", "onDragLeft moving previous right" );
							
							if ( neighborView.getRight() + clipSize < rightBounds )
							{
								neighborView.shift( clipRange );
								animateTranslation( neighborView, clipSize );
								childViews.remove( neighborIndex );
								setDragData( clipView );
							}
						}
					}
				}
				else if ( currentLeft > previousLeft ) // FROM LEFT
				{
					if ( position < count - 1 )
					{
						neighborIndex = position + 1;
						neighborView = ( TimelineItemView ) childViews.get( neighborIndex );

						// The mirror case also needs this clip's end to reach the neighbor's end,
						// and the neighbor moved one clip width left must stay right of the
						// earlier clip's left edge, or of 0.
						if ( left >= neighborView.getLeft() )
						{
							if ( clipView.getEndTime() >= neighborView.getEndTime() )
							{
								int leftBounds = 0;
								
								if ( position > 0 )
								{
									leftBounds = ( ( View ) childViews.get( position - 1 ) ).getLeft();
								}
								
								if ( neighborView.getLeft() - clipSize > leftBounds )
								{
									if ( debug ) Log2.debug( "ContainerTrack", "onDragRight moving next left" );
									
									neighborView.shift( -clipRange );
									animateTranslation( neighborView, -clipSize );									
									childViews.remove( neighborIndex );
									setDragData( clipView );
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDrawForeground( Canvas canvas )
	{
		super.onDrawForeground( canvas );
		
		// Nothing is drawn until setMasks gives a nonzero width; setMasks only stores the widths,
		// so they show on the next draw.
		if ( leftMaskWidth == 0 && rightMaskWidth == 0 )
		{
			return;
		}
		
		int height = getHeight();
		
		if ( leftMaskWidth != 0 )
		{
			Path pathL = new Path();
			pathL.addRoundRect( 0, 0, leftMaskWidth, height, leftRadii, Path.Direction.CW );
			
			canvas.drawPath( pathL, maskPaint );
		}
		
		if ( rightMaskWidth != 0 )
		{
			int width = getWidth();
			Path pathR = new Path();
			pathR.addRoundRect( width - rightMaskWidth, 0, width, height, rightRadii, Path.Direction.CW );
			
			canvas.drawPath( pathR, maskPaint );
		}
	}

	@Override
	protected void onDrop( View child ) // OVERRIDE
	{
		TimelineItemView clipView = ( TimelineItemView ) child;
		
		if ( dragState == DraggableContainerLayout.STATE_SELECTED ) // VALIDATE
		{
			long startTime = clipView.getStartTime();
			long endTime = clipView.getEndTime();

			for ( View view : childViews )
			{
				// Only the first overlapping neighbor is resolved before the loop breaks, whether
				// it holds the start, holds the end or lies wholly inside the clip.
				if ( view == clipView ) continue; // SKIP MYSELF
				TimelineItemView neighborView = ( TimelineItemView ) view;
				
				if ( neighborView.containsTime( startTime ) || neighborView.containsTime( endTime ) || ( neighborView.getStartTime() >= startTime && neighborView.getEndTime() <= endTime ) )
				{
					int previousLeft = ( Integer ) clipView.getTag( R.id.TAG_OFFSET_LEFT );
					int currentLeft = clipView.getLeft();
					int dragLeft = previousLeft - currentLeft;
					long reversedEnd = clipView.getRange();
					
					long startDrag;
					long endDrag;
					int lastLeft;
					
					// Moving right snaps the clip to end where the neighbor starts, so a neighbor
					// at 5000 and a range of 2000 give 3000 to 5000. Moving left snaps it to start
					// one unit after the neighbor's end. lastLeft is the pixel offset to the
					// matching position.
					if ( dragLeft < 0 ) // MOVED RIGHT
					{
						startDrag = neighborView.getStartTime() - reversedEnd;
						endDrag = reversedEnd + startDrag;
						lastLeft = view.getLeft() - currentLeft - clipView.getWidth();							
					}
					else // MOVED LEFT
					{
						startDrag = neighborView.getEndTime() + 1;
						endDrag = startDrag + reversedEnd;
						lastLeft = view.getRight() - currentLeft;
					}
					
					// If that position leaves the track, the times recorded at drag start are
					// restored and dragLeft, the distance back to the original left, is used
					// instead.
					if ( currentLeft + lastLeft < 0 || currentLeft + lastLeft > getWidth() - clipView.getWidth() )
					{
						// out of bounds: restore the original times and slide back
						startDrag = ( Long ) clipView.getTag( R.id.TAG_OFFSET_FROM );
						endDrag = ( Long ) clipView.getTag( R.id.TAG_OFFSET_TO );
					}
					else
					{
						dragLeft = lastLeft;
					}

					clipView.setStartTime( startDrag );
					clipView.setEndTime( endDrag );
					animateTranslation( clipView, dragLeft );
					
					break; // FOR
				}
			}		
		}
		else // ENFORCE MINIMUM WIDTH
		{
			if ( child.getWidth() < minWidth )
			{
				int pixels = minWidth;
				// Converts minWidth pixels to time with the clip's scaling, so 40 pixels at a
				// scaling of 0.1 give 400. The start or end is then moved so the trimmed side
				// spans that range.
				long reversedEnd = ( long ) ( pixels / clipView.getScaling() );
				
				if ( dragState == DraggableContainerLayout.EDGE_LEFT ) // MOVE START
				{
					clipView.setStartTime( clipView.getEndTime() - reversedEnd );
				}
				else if ( dragState == DraggableContainerLayout.EDGE_RIGHT ) // MOVE END
				{
					clipView.setEndTime( clipView.getStartTime() + reversedEnd );
				}
				
				clipView.updateLayout();
			}
		}
		
		// The callback runs before the base class finishes the drop.
		assetCallback.onAssetDrop( clipView );
		
		super.onDrop( child );
	}

	@Override
	protected void onEdit( View child, boolean save, MotionEvent event ) // OVERRIDE
	{
		super.onEdit( child, save, event );
		
		if ( child != null )
		{
			TimelineItemView view = ( TimelineItemView ) child;
			assetCallback.onAssetEdit( view, event );
		}
	}

	public void setPixelForMs( float pixelForMs )
	{
		// Walks all layout children rather than childViews, then requests a layout so clip widths
		// follow the new scale.
		int childCount = getChildCount();
		
		for ( int i = 0; i < childCount; i++ )
		{
			TimelineItemView itemView = ( TimelineItemView ) getChildAt( i );
			itemView.setPixelForMs( pixelForMs );
		}
		
		requestLayout();
	}

	public void setViewAssetCallback( AssetCallback callback )
	{
		assetCallback = callback;
	}

	/**
	 * Every child must be a TimelineItemView, or the cast fails; placeAsset passes true here and
	 * to setChildrenInvalid.
	 */
	public void setChildrenValid( boolean deleted )
	{
		int childCount = getChildCount();
		
		for ( int i = 0; i < childCount; i++ )
		{
			TimelineItemView item = ( TimelineItemView ) getChildAt( i );
			item.commitToAsset( deleted );
		}
	}

	public void setChildrenInvalid( boolean committed )
	{
		int childCount = getChildCount();
		
		for ( int i = 0; i < childCount; i++ )
		{
			TimelineItemView item = ( TimelineItemView ) getChildAt( i );
			item.reloadFromAsset( committed );
		}
	}

	public void setMasks( int leftWidth, int rightWidth )
	{
		leftMaskWidth = leftWidth;
		rightMaskWidth = rightWidth;
	}
}
