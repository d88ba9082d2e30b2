/*
 * Lays out a grid of up to 16 media thumbnails, five per row, over a back layer of placeholder
 * cells whose last cell acts as an add button, and lets the user long-press and drag thumbnails to
 * reorder them. setMediaList drives each rebuild: it copies the input into dataList and takes the
 * shown head into showList. Then updateRowCount sizes the grid, refreshBackFrame rebuilds the
 * placeholder cells and refreshItems places one ImageItemView per shown item at its precomputed
 * cell rect. A long press calls startDrag, after which touch moves seen by onInterceptTouchEvent
 * feed dragTo, which reorders showList as the dragged view crosses cells; a later down or up posts
 * restoreRunnable to snap the view back and report the final index.
 */
package com.fenvolin.jalbelor.album.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvolin.android.lib.wdutils.WDDeviceUtils;
import com.fenvolin.android.lib.wdutils.WDSystemUtils;
import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.model.MediaInfo;
import com.fenvolin.jalbelor.base.model.ImgInfo;
import com.fenvolin.jalbelor.base.util.WDBusinessUtils;
import com.qualator.framework.Framework;

import java.util.ArrayList;
import java.util.List;

public class ImageDragGridView
    extends RelativeLayout
{

    public static interface OnAddImgListener
    {
        public abstract void onAddImg();
    }

    public static interface OnClickImgViewListener
    {
        public abstract void onClickImgView(int imgIndex);
    }

    public static interface OnImgSortChangedListener
    {
        public abstract void onImgSortChanged(int newIndex);
    }

    /**
     * Both constructors set the same initial state and build the same restore task before init
     * computes the cell geometry.
     */
    public ImageDragGridView(Context context)
    {
        super(context);
        showList = new ArrayList();
        dataList = new ArrayList();
        backFrame = null;
        showFrame = null;
        gridWidth = 0;
        viewHeight = 0;
        this.context = null;
        cellRects = new ArrayList();
        backViewCount = 0;
        onAddImgListener = null;
        itemViews = new SparseArray();
        moveLocked = false;
        lastX = 0;
        lastY = 0;
        sortChanged = false;
        lastMovedIndex = -1;
        movingView = null;
        handler = new Handler();
        // Ends a drag: clears moveLocked first so later moves stop dragging, snaps the dragged
        // view to the cell of its current index, swaps its drag layer back for the normal layer,
        // and notifies the listener only if moveItem ran during this drag.
        restoreRunnable = new Runnable() {
			@Override
			public void run() {
					if(moveLocked) {
						moveLocked = false;
						movingView.setImgRect(cellRects.get(movingView.getIndex()));
						movingView.findViewById(R.id.album_img_show_item).setVisibility(View.VISIBLE);
						movingView.findViewById(R.id.album_img_move_item).setVisibility(View.GONE);
						movingView.animateToTarget(800);
						if(sortChanged && onImgSortChangedListener != null)
							onImgSortChangedListener.onImgSortChanged(lastMovedIndex);
						sortChanged = false;
						lastMovedIndex = -1;
					}
			}
        };
        init(context);
    }

    public ImageDragGridView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        showList = new ArrayList();
        dataList = new ArrayList();
        backFrame = null;
        showFrame = null;
        gridWidth = 0;
        viewHeight = 0;
        this.context = null;
        cellRects = new ArrayList();
        backViewCount = 0;
        onAddImgListener = null;
        itemViews = new SparseArray();
        moveLocked = false;
        lastX = 0;
        lastY = 0;
        sortChanged = false;
        lastMovedIndex = -1;
        movingView = null;
        handler = new Handler();
        // Same restore task as in the other constructor; the two must stay in step.
        restoreRunnable = new Runnable() {
			@Override
			public void run() {
					if(moveLocked) {
						moveLocked = false;
						movingView.setImgRect(cellRects.get(movingView.getIndex()));
						movingView.findViewById(R.id.album_img_show_item).setVisibility(View.VISIBLE);
						movingView.findViewById(R.id.album_img_move_item).setVisibility(View.GONE);
						movingView.animateToTarget(800);
						if(sortChanged && onImgSortChangedListener != null)
							onImgSortChangedListener.onImgSortChanged(lastMovedIndex);
						sortChanged = false;
						lastMovedIndex = -1;
					}
			}
        };
        init(context);
    }

    public int getOneItemWidth()
    {
        return itemWidth;
    }

    public int getOneItemHeight()
    {
        return itemHeight;
    }

    private void init(Context context)
    {
        this.context = context;
        Resources resources = context.getResources();
        // Grid width is the screen width minus twice the goods_img_frame_padding_left dimension,
        // and each cell is a square one fifth of it; with a 1080px screen and 15px padding,
        // gridWidth is 1050 and itemWidth 210, with any remainder dropped by integer division.
        gridWidth = (int) (WDDeviceUtils.getScreenWidth(Framework.appContext()) - (resources.getDimension(R.dimen.goods_img_frame_padding_left) + resources.getDimension(R.dimen.goods_img_frame_padding_left)));
        itemWidth = gridWidth / 5;
        // Six column edges for five columns: the loop fills 1 to 4 and the line after it fills
        // index 5, giving 0, 210, ..., 1050 in the example.
        columnOffsets = new int[6];
        columnOffsets[0] = 0;
        int column;
        for(column = 1; column < 5; column++)
            columnOffsets[column] = itemWidth + columnOffsets[column - 1];

        columnOffsets[column] = itemWidth + columnOffsets[column - 1];
        itemHeight = itemWidth;
        // Five row edges for four rows, built the same way; rowOffsets[n] is the height of n rows,
        // which updateRowCount uses as the view height.
        rowOffsets = new int[5];
        rowOffsets[0] = 0;
        int row;
        for(row = 1; row < 4; row++)
            rowOffsets[row] = itemHeight + rowOffsets[row - 1];

        rowOffsets[row] = itemHeight + rowOffsets[row - 1];
        // Rects are stored row by row, so cell index = row * 5 + column across 20 rects; dragTo's
        // search and every index-based lookup rely on this order.
        for(row = 0; row < 4; row++)
        {
            column = 0;
            while(column < 5) 
            {
                Rect rect = new Rect(columnOffsets[column], rowOffsets[row], columnOffsets[column + 1], rowOffsets[row + 1]);
                cellRects.add(rect);
                column++;
            }
        }

        backLayoutParams = new android.widget.LinearLayout.LayoutParams(itemWidth, itemHeight);
        itemLayoutParams = new android.widget.RelativeLayout.LayoutParams(itemWidth, itemHeight);
        // An invisible spacer sized for four rows plus 16dp, so the layout reserves the full grid
        // height whatever the item count.
        View view = new View(this.context);
        view.setVisibility(View.INVISIBLE);
        this.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight * 4 + WDSystemUtils.dip2px(this.context, 16.0F)));
    }

    /**
     * Moves the item at from to to and shifts the items between them by one. Out-of-range indices
     * are ignored.
     */
    private void moveItem(int from, int to)
    {
        if(showList == null)
            return;
        if(from >= 0 && from < showList.size() && (to >= 0 && to < showList.size()))
        {
            // Remove then insert: moving in A, B, C, D from 0 to 2 gives B, C, A, D.
            MediaInfo iteminfo = showList.remove(from);
            showList.add(to, iteminfo);
            updateItemPositions(from, to);
            // Recorded so the restore task knows to notify the listener, with the latest
            // destination.
            sortChanged = true;
            lastMovedIndex = to;
        }
    }

    /**
     * Re-syncs each item view with its position after a reorder; views are found by the item's
     * hashCode, so items without a view are skipped.
     */
    private void updateItemPositions(int from, int to)
    {
        RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(gridWidth, viewHeight);
        for(int index = 0; index < showList.size(); index++)
        {
            int key = showList.get(index).hashCode();
            if(itemViews.indexOfKey(key) >= 0)
            {
                ImageItemView imageitemview = itemViews.get(key);
                imageitemview.setIndex(index);
                imageitemview.setLayoutParams(layoutparams);
                // The dragged view keeps following the finger, so only the others glide to their
                // new cells over 800ms; its index is still updated so the restore task snaps it to
                // the right cell.
                if(!moveLocked || imageitemview != movingView)
                {
                    imageitemview.setImgRect(cellRects.get(index));
                    imageitemview.animateToTarget(800);
                }
            }
        }

    }

    private void updateRowCount()
    {
        // One extra slot is made for the add cell until the list reaches 16, where the grid is
        // full and the count stays at 16.
        int slotCount = showList != null ? showList.size() : 0;
        if(slotCount < 16)
            slotCount++;
        else
            slotCount = 16;
        // Rows round up: 7 items give 8 slots and (8 + 4) / 5 = 2 rows, so viewHeight is two cell
        // heights; 15 or 16 items give 16 slots and 4 rows.
        rowCount = (slotCount + 4) / 5;
        viewHeight = rowOffsets[rowCount];
        maxItemCount = slotCount;
    }

    public void dragTo(int x, int y)
    {
        int dx = x - lastX;
        int dy = y - lastY;
        // Moves under 5px on both axes return before lastX and lastY are updated, so small moves
        // add up until one passes the threshold.
        if(Math.abs(dx) < 5 && Math.abs(dy) < 5)
            return;
        if(movingView == null)
            return;
        // The dragged rect moves by the finger delta, and a 10ms animation keeps the view tracking
        // the finger.
        movingView.offsetRect(dx, dy);
        int centerX = movingView.getCenterX();
        int centerY = movingView.getCenterY();
        movingView.animateToTarget(10);
        int fromIndex = movingView.getIndex();
        int target;
        // Scans cells in row order for the one under the dragged view's center, skipping the
        // view's own cell; it stops at -1 if the center is above a row it reaches, or runs to
        // cellRects.size() if nothing matches, and neither result moves anything.
        for(target = 0; target < cellRects.size(); target++)
        {
            Rect rect = cellRects.get(target);
            if(centerY < rect.top)
            {
                target = -1;
                break;
            }
            // Together with the loop's own increment, the jump below advances five cells, one full
            // row.
            if(centerY > rect.bottom)
            {
                // skip to the same column of the next row
                target += 4;
                continue;
            }
            if(centerX > rect.right || centerX < rect.left || target == fromIndex)
                continue;
            break;
        }

        // An item in cell 0 that is a video is never displaced; targets past the shown items are
        // ignored by moveItem's range check.
        if(target >= 0 && target < cellRects.size() && (target != 0 || !showList.get(target).isVideo))
            moveItem(fromIndex, target);
        lastX = x;
        lastY = y;
    }

    /**
     * Inflates one placeholder cell tagged with its running position, then advances backViewCount;
     * on failure it returns null and callers skip the cell. It uses the inflater set in
     * refreshBackFrame.
     */
    private View createBackView()
    {
        View view;
        try {
	        view = inflater.inflate(R.layout.drag_grid_img_back_layout, null);
	        view.setLayoutParams(backLayoutParams);
	        view.setTag(Integer.valueOf(backViewCount));
	        view.setOnClickListener(new android.view.View.OnClickListener() {
	
				@Override
				public void onClick(View view) {
					try {
                        int cellIndex = ((Integer) view.getTag()).intValue();
                        // Only the latest placeholder created, tagged backViewCount - 1, acts as
                        // the add button, and only while fewer than 16 items are shown.
                        if(cellIndex == backViewCount - 1 && (showList == null || showList.size() < 16) && onAddImgListener != null)
                            onAddImgListener.onAddImg();
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                        WDBusinessUtils.dealWithException(exception);
                    }
				}
	        	
	        });
	        backViewCount++;
        }catch(Exception e) {
        	e.printStackTrace();
        	view = null;
        	WDBusinessUtils.dealWithException(e);
        }
        return view;

    }

    private ImageItemView createItemView(String url, int imgType, boolean isVideo)
    {
        return new ImageItemView(context, url, imgType, isVideo);
    }

    private void refreshBackFrame()
    {
        if(backFrame == null)
            backFrame = (LinearLayout)findViewById(R.id.album_img_back_frame);
        int rows = backFrame.getChildCount();
        int cellCount = 0;
        if(rows > 0)
        {
            int lastRow = rows - 1;
            // Every row but the last holds five cells, so the count is full rows times five plus
            // the last row's cells.
            cellCount = lastRow * 5 + ((ViewGroup)backFrame.getChildAt(lastRow)).getChildCount();
        }
        // With more cells than slots, every row from rowCount - 1 on is removed, so any kept row
        // is full and the missing cells come from new rows below.
        if(cellCount > maxItemCount)
        {
            int firstRemovedRow = rowCount - 1;
            while(backFrame.getChildCount() > firstRemovedRow) 
                backFrame.removeViewAt(firstRemovedRow);
        }
        int keptRows = backFrame.getChildCount();
        // backViewCount restarts at the kept cell count so new tags continue the sequence and the
        // add-button check lands on the final cell.
        backViewCount = 0;
        int cells;
        if(keptRows > 0)
        {
            int lastRow = keptRows - 1;
            ViewGroup viewgroup = (ViewGroup)backFrame.getChildAt(lastRow);
            int rowCells = viewgroup.getChildCount();
            cells = rowCells + lastRow * 5;
            backViewCount = cells;
            // Tops up the last kept row; for example, with 8 slots and one full row of 5 this adds
            // nothing, and the loop below adds a second row of 3.
            while(rowCells < 5 && cells < maxItemCount) 
            {
                View view = createBackView();
                if(view != null)
                    viewgroup.addView(view);
                rowCells++;
                cells++;
            }
        } else
        {
            cells = 0;
        }
        for(int row = keptRows; row < rowCount && cells < maxItemCount; row++)
        {
            LinearLayout linearlayout = new LinearLayout(context);
            // The inflater is assigned here, before createBackView needs it.
            inflater = LayoutInflater.from(context);
            backFrame.addView(linearlayout, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for(int column = 0; column < 5 && cells < maxItemCount; column++)
            {
                View view = createBackView();
                if(view != null)
                    linearlayout.addView(view);
                cells++;
            }

        }

        // Runs after the rebuild because it reads the final row's last cell.
        updateAddButton();
    }

    /**
     * Every placeholder but the final one shows the default image; the final one shows the add
     * image unless exactly 16 items are shown.
     */
    private void updateAddButton()
    {
        try {
            int rows = backFrame.getChildCount();
            if(rows <= 0)
	            return;
	        int row = 0;
	        // Walks every row except the last, which is handled after the loop so its final cell
	        // can be treated apart.
	        do
	        {
	            if(row >= rows - 1)
	                break;
	            ViewGroup viewgroup = (ViewGroup)backFrame.getChildAt(row);
	            int rowCells = viewgroup.getChildCount();
	            for(int column = 0; column < rowCells; column++)
	            {
	                RelativeLayout cell = (RelativeLayout)viewgroup.getChildAt(column);
	                ImageView addPic = (ImageView)cell.findViewById(R.id.album_add_pic);
	                addPic.setBackgroundResource(R.drawable.album_default_img);
	            }
	
	            row++;
	        } while(true);
	        ViewGroup lastRow = (ViewGroup)backFrame.getChildAt(rows - 1);
	        int lastRowCells = lastRow.getChildCount();
	        for(int column = 0; column < lastRowCells - 1; column++)
	        {
	            RelativeLayout cell = (RelativeLayout)lastRow.getChildAt(column);
	            ImageView addPic = (ImageView)cell.findViewById(R.id.album_add_pic);
	            addPic.setBackgroundResource(R.drawable.album_default_img);
	        }
	
	        RelativeLayout lastCell = (RelativeLayout)lastRow.getChildAt(lastRowCells - 1);
	        ImageView addPic = (ImageView)lastCell.findViewById(R.id.album_add_pic);
	        if(showList == null || showList.size() != 16)
	        {
	            addPic.setBackgroundResource(R.drawable.album_add_img_down);
	            return;
	        }
	        addPic.setBackgroundResource(R.drawable.album_default_img);
        }catch(Exception e) {
        	e.printStackTrace();
        	WDBusinessUtils.dealWithException(e);
        }
    }

    /**
     * Rebuilds the thumbnail layer from showList, reusing views for items already shown. When
     * animate is set, reused views glide over 800ms instead of 10ms; new views always jump into
     * place.
     */
    private void refreshItems(boolean animate)
    {
        // once the items are being built, a failure drops the current item and rebuilds the list
        boolean removeOnFailure = false;
        int i = 0;

        try {
	        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(gridWidth, viewHeight);
	        if(showFrame == null)
	            showFrame = (RelativeLayout)findViewById(R.id.album_img_show_frame);
	
	        // All views are detached and re-added in list order, so child order, and with it
	        // drawing order, follows showList.
	        showFrame.removeAllViews();
	        showFrame.removeAllViewsInLayout();
	        // Built fresh and swapped in at the end, so views of items that left showList are
	        // dropped from itemViews.
	        SparseArray<ImageItemView> sparsearray = new SparseArray<>();
	        while (i < showList.size()) {
	            removeOnFailure = true;
	            MediaInfo iteminfo = showList.get(i);
	            ImageItemView imageItemView;
	            int duration;
	            int key = iteminfo.hashCode();
	            if (itemViews.indexOfKey(key) >= 0) {
	                imageItemView = itemViews.get(key);
	                imageItemView.setLayoutParams(layoutparams);
	                sparsearray.put(key, imageItemView);
	                imageItemView.setImgRect(cellRects.get(i));
	                showFrame.addView(imageItemView);
	
	                if (animate)
	                    duration = 800;
	                else
	                    duration = 10;
	            } else {
	                // A new view gets its layer sizes and rect before loadImage, which sizes the
	                // image request from that rect.
	                imageItemView = createItemView(iteminfo.mAddress, iteminfo.mImgType, iteminfo.isVideo);
	                imageItemView.setLayoutParams(layoutparams);
	                imageItemView.findViewById(R.id.album_img_show_item).setLayoutParams(itemLayoutParams);
	                imageItemView.findViewById(R.id.album_img_move_item).setLayoutParams(itemLayoutParams);
	                sparsearray.put(key, imageItemView);
	                imageItemView.setImgRect(cellRects.get(i));
	                imageItemView.loadImage();
	                showFrame.addView(imageItemView);
	                RelativeLayout relativelayout = (RelativeLayout) imageItemView.findViewById(R.id.album_img_show_item);
	                relativelayout.setTag(iteminfo);
	                relativelayout.setOnClickListener(new android.view.View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View view) {
	                        try {
	                            // A click during a drag is ignored; because the long-press handler
	                            // returns false, the click that follows a long press also arrives
	                            // here and stops on moveLocked.
	                            if (moveLocked)
	                                return;
	                            if (onClickImgViewListener != null) {
	                                ImgInfo iteminfo = (ImgInfo) view.getTag();
	                                // The index is read from the view when clicked, so it reflects
	                                // any reorder since the listener was attached.
	                                ImageItemView imageitemview = itemViews.get(iteminfo.hashCode());
	                                if (imageitemview != null)
	                                    onClickImgViewListener.onClickImgView(imageitemview.getIndex());
	                            }
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                            WDBusinessUtils.dealWithException(e);
	                        }
	                    }
	                });
	                relativelayout.setOnLongClickListener(new android.view.View.OnLongClickListener() {
	                    @Override
	                    public boolean onLongClick(View view) {
	                        try {
	                            if(!moveLocked)
	                                startDrag(view);
	                        }catch(Exception e) {
	                            e.printStackTrace();
	                            WDBusinessUtils.dealWithException(e);
	                        }
	                        return false;
	                    }
	
	
	                });
	                duration = 10;
	            }
	
	            imageItemView.setIndex(i);
	            imageItemView.animateToTarget(duration);
	            i++;
	
	        }
	        itemViews = sparsearray;
        }catch(Exception e) {
        	e.printStackTrace();
        	WDBusinessUtils.dealWithException(e);
        	// Drops the item that failed and rebuilds through setMediaList, which also resets
        	// dataList to the remaining shown items; each retry removes one item, so repeated
        	// failures at most empty the list.
        	if(removeOnFailure) {
        		try {
        			showList.remove(i);
	                setMediaList(showList, false);
        		}catch(Exception e1) {
        			e1.printStackTrace();
        			WDBusinessUtils.dealWithException(e1);
        		}
        	}
        }
    }

    public void startDrag(View view)
    {
        MediaInfo iteminfo = (MediaInfo)view.getTag();
        // Videos are never dragged; the view passed in is a normal layer whose tag is its
        // MediaInfo.
        if(iteminfo != null && !iteminfo.isVideo)
        {
            int key = iteminfo.hashCode();
            moveLocked = true;
            movingView = itemViews.get(key);
            movingView.findViewById(R.id.album_img_show_item).setVisibility(View.GONE);
            movingView.findViewById(R.id.album_img_move_item).setVisibility(View.VISIBLE);
            // Removing and re-adding makes the view the last child of showFrame, so it draws above
            // the others while dragged.
            showFrame.removeView(movingView);
            showFrame.addView(movingView);
        }
    }

    /**
     * Returns the items in display order. With more entries than are shown, it replaces the shown
     * head of dataList with showList's items, so dataList itself changes on each such call.
     */
    public ArrayList<MediaInfo> getData()
    {
        ArrayList<MediaInfo> list = new ArrayList();
        int i;
        if(dataList.size() <= showList.size())
        {
            list.addAll(showList);
            return list;
        }

        // With 20 data items and 15 shown, the first loop drops dataList's first 15 and the second
        // inserts showList's 15 in order, leaving 20 items with the reordered head.
        for(i = 0; i < showList.size(); i++)
            dataList.remove(0);

        for(i = 0; i < showList.size(); i++)
            dataList.add(i, showList.get(i));

        list.addAll(dataList);
        return list;
    }

    public int getViewHeight()
    {
        return viewHeight;
    }

    /**
     * Watches touches without taking them over, since the result always comes from the superclass.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch(event.getAction())
        {
        case MotionEvent.ACTION_UP:
            if(moveLocked)
                postRestore();
            break;
        // A new down while locked ends the previous drag, then records the start point that dragTo
        // measures deltas from.
        case MotionEvent.ACTION_DOWN:
            if(moveLocked)
                postRestore();
            lastX = x;
            lastY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            if(moveLocked)
                dragTo(x, y);
            break;

        default:
        	break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Schedules the restore task 20ms later; the task checks moveLocked again, so it does nothing
     * if the drag ended in between.
     */
    public void postRestore()
    {
        if(!moveLocked)
        {
            return;
        } else
        {
            handler.postDelayed(restoreRunnable, 20L);
            return;
        }
    }

    public void setMediaList(List<MediaInfo> list, boolean animate)
    {
        if(dataList == null)
            dataList = new ArrayList();
        else
            dataList.clear();
        if(list != null)
        	dataList.addAll(list);
        showList.clear();
        // Shows at most 15 items so the 16th slot can be the add cell; a video in first place
        // raises the limit to 16.
        int shownCount = 15;
        if(dataList != null && !dataList.isEmpty()) {
            MediaInfo iteminfo = dataList.get(0);
            if(iteminfo != null && iteminfo.isVideo)
                shownCount = 16;
        }
        for(int j = 0; j < dataList.size(); j++)
        {
            if(j >= shownCount)
                break;
            showList.add(dataList.get(j));
        }

        // Order matters: refreshBackFrame reads rowCount and maxItemCount, and refreshItems sizes
        // each view with viewHeight, all set by updateRowCount.
        updateRowCount();
        refreshBackFrame();
        refreshItems(animate);
    }

    public void setOnAddImgListener(OnAddImgListener listener)
    {
        onAddImgListener = listener;
    }

    public void setOnClickImgViewListener(OnClickImgViewListener listener)
    {
        onClickImgViewListener = listener;
    }

    public void setOnImgSortChangedListener(OnImgSortChangedListener listener)
    {
        onImgSortChangedListener = listener;
    }

    /**
     * Highlights the view whose index equals index and clears the rest. An out-of-range index
     * clears them all.
     */
    public void setSelection(int index)
    {
        for(int j = 0; j < itemViews.size(); j++)
        {
            ImageItemView imageitemview = itemViews.valueAt(j);
            View view = imageitemview.findViewById(R.id.album_img_show_item_img);
            if(index == imageitemview.getIndex())
                view.setBackgroundResource(R.drawable.album_bg_drag_grid_selected);
            else
                view.setBackgroundDrawable(null);
        }

    }

    /**
     * Sets the flag directly, without swapping layers or scheduling a restore.
     */
    public void setbMoveLock(boolean b)
    {
        this.moveLocked = b;
    }

    /**
     * Items currently placed in the grid, in display order: a head of dataList of at most 16
     * items.
     */
    public ArrayList<MediaInfo> showList;
    /**
     * Copy of the list last passed to setMediaList.
     */
    public ArrayList<MediaInfo> dataList;
    private LinearLayout backFrame = null;
    private RelativeLayout showFrame = null;
    private int gridWidth = 0;
    private int viewHeight = 0;
    private LayoutInflater inflater;
    private int itemWidth;
    private int itemHeight;
    private LinearLayout.LayoutParams backLayoutParams;
    private RelativeLayout.LayoutParams itemLayoutParams;
    private Context context = null;
    private int rowCount;
    private int[] columnOffsets;
    private int[] rowOffsets;
    /**
     * The 20 cell rects, stored row by row.
     */
    private ArrayList<Rect> cellRects = new ArrayList();
    /**
     * Placeholders created since refreshBackFrame last reset it; also the tag given to the next
     * one.
     */
    private int backViewCount = 0;
    /**
     * Slot count from updateRowCount: shown items plus the add cell, capped at 16.
     */
    private int maxItemCount;
    private OnAddImgListener onAddImgListener = null;
    private OnClickImgViewListener onClickImgViewListener;
    private OnImgSortChangedListener onImgSortChangedListener;
    /**
     * One view per shown item, keyed by the item's hashCode and replaced on each refreshItems.
     */
    private SparseArray<ImageItemView> itemViews = new SparseArray();
    /**
     * True from startDrag until the restore task runs.
     */
    private boolean moveLocked = false;
    private int lastX = 0;
    private int lastY = 0;
    private boolean sortChanged = false;
    /**
     * Destination of the latest moveItem in the current drag, or -1 when none.
     */
    private int lastMovedIndex = -1;
    private ImageItemView movingView = null;
    private Handler handler = new Handler();
    private Runnable restoreRunnable;
}
