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

/**
 * Drag-sortable grid of up to 16 media thumbnails in 5 columns by 4 rows. It expects children with
 * ids album_img_back_frame, which holds one background cell per slot with the last one acting as
 * the add button, and album_img_show_frame, which stacks the thumbnail views.
 */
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
        /**
         * newIndex is the cell the dragged item last moved into. It is reported at most once, when
         * the drag ends.
         */
        public abstract void onImgSortChanged(int newIndex);
    }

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
        // Ends a drag. It snaps the dragged view into the cell of its current index, swaps back to
        // the normal layer, reports any order change, then resets the drag state.
        restoreRunnable = new Runnable() {
			@Override
			public void run() {
					if(moveLocked) {
						moveLocked = false;
						movingView.setImgRect((Rect)cellRects.get(movingView.getIndex()));
						movingView.findViewById(R.id.album_img_show_item).setVisibility(0);
						movingView.findViewById(R.id.album_img_move_item).setVisibility(8);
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
        // Same end-of-drag handling as in the one-argument constructor.
        restoreRunnable = new Runnable() {
			@Override
			public void run() {
					if(moveLocked) {
						moveLocked = false;
						movingView.setImgRect((Rect)cellRects.get(movingView.getIndex()));
						movingView.findViewById(R.id.album_img_show_item).setVisibility(0);
						movingView.findViewById(R.id.album_img_move_item).setVisibility(8);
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

    private void init(Context context1)
    {
        context = context1;
        Resources resources = context.getResources();
        // The left padding dimension is used for both sides.
        float f = WDDeviceUtils.getScreenWidth(Framework.appContext()) - (resources.getDimension(R.dimen.goods_img_frame_padding_left) + resources.getDimension(R.dimen.goods_img_frame_padding_left));
        gridWidth = (int)f;
        // Five equal columns; the remainder of the division is not used. For example, gridWidth
        // 703 gives itemWidth 140 and columnOffsets 0, 140, 280, 420, 560, 700.
        itemWidth = gridWidth / 5;
        columnOffsets = new int[6];
        columnOffsets[0] = 0;
        int i;
        for(i = 1; i < 5; i++)
            columnOffsets[i] = itemWidth + columnOffsets[i - 1];

        columnOffsets[i] = itemWidth + columnOffsets[i - 1];
        // Cells are square.
        itemHeight = itemWidth;
        rowOffsets = new int[5];
        rowOffsets[0] = 0;
        int j;
        for(j = 1; j < 4; j++)
            rowOffsets[j] = itemHeight + rowOffsets[j - 1];

        rowOffsets[j] = itemHeight + rowOffsets[j - 1];
        int l;
        // Builds 20 cell rects in row-major order, so a list index maps directly to cell row * 5 +
        // column.
        for(int k = 0; k < 4; k++)
        {
            l = 0;
            while(l < 5) 
            {
                Rect rect = new Rect(columnOffsets[l], rowOffsets[k], columnOffsets[l + 1], rowOffsets[k + 1]);
                cellRects.add(rect);
                l++;
            }
        }

        backLayoutParams = new android.widget.LinearLayout.LayoutParams(itemWidth, itemHeight);
        itemLayoutParams = new android.widget.RelativeLayout.LayoutParams(itemWidth, itemHeight);
        View view = new View(this.context);
        view.setVisibility(View.INVISIBLE);
        // An INVISIBLE view, unlike a GONE one, still takes part in layout, so this keeps its
        // four-rows-plus-16dp height.
        this.addView(view, new ViewGroup.LayoutParams(-2, itemHeight * 4 + WDSystemUtils.dip2px(this.context, 16.0F)));
    }

    /**
     * Moves the item at i to j and shifts the items between them by one. Out-of-range indices are
     * ignored.
     */
    private void moveItem(int i, int j)
    {
        if(showList == null)
            return;
        if(i >= 0 && i < showList.size() && (j >= 0 && j < showList.size()))
        {
            MediaInfo iteminfo = (MediaInfo)showList.remove(i);
            showList.add(j, iteminfo);
            updateItemPositions(i, j);
            sortChanged = true;
            lastMovedIndex = j;
        }
    }

    /**
     * Re-indexes every visible view after a reorder and animates each to its new cell. The view
     * under the finger is skipped so it keeps following the touch.
     */
    private void updateItemPositions(int i, int j)
    {
        RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(gridWidth, viewHeight);
        for(int k = 0; k < showList.size(); k++)
        {
            // Views are keyed by MediaInfo.hashCode(), so items with equal hash codes share one
            // entry.
            int l = showList.get(k).hashCode();
            if(itemViews.indexOfKey(l) >= 0)
            {
                ImageItemView imageitemview = (ImageItemView)itemViews.get(l);
                imageitemview.setIndex(k);
                imageitemview.setLayoutParams(layoutparams);
                if(!moveLocked || imageitemview != movingView)
                {
                    imageitemview.setImgRect((Rect)cellRects.get(k));
                    imageitemview.animateToTarget(800);
                }
            }
        }

    }

    /**
     * Slots are the item count plus one for the add cell, capped at 16. For example, 7 items give
     * 8 slots, (8 + 4) / 5 = 2 rows, and viewHeight = 2 * itemHeight.
     */
    private void updateRowCount()
    {
        int j;
        int i = showList != null ? showList.size() : 0;
        if(i < 16)
            i++;
        else
            i = 16;
        j = (i + 5) - 1;
        rowCount = j / 5;
        viewHeight = rowOffsets[rowCount];
        maxItemCount = i;
    }

    /**
     * Moves the dragged view by the pointer delta. When the view's center enters another cell, its
     * item moves there.
     */
    public void dragTo(int i, int j)
    {
        int k = i - lastX;
        int l = j - lastY;
        // Moves under 5px on both axes return before lastX/lastY are updated, so small steps add
        // up until one crosses the threshold.
        if(Math.abs(k) < 5 && Math.abs(l) < 5)
            return;
        if(movingView == null)
            return;
        movingView.offsetRect(k, l);
        int i1 = movingView.getCenterX();
        int j1 = movingView.getCenterY();
        // A 10ms duration makes the view track the finger almost at once.
        movingView.animateToTarget(10);
        int k1 = movingView.getIndex();
        int l1;
        // Scans for the cell holding the view's center. A center above a row's top means no target
        // (-1), and the view's own cell is passed over. Running past the last cell also means no
        // target.
        for(l1 = 0; l1 < cellRects.size(); l1++)
        {
            Rect rect = (Rect)cellRects.get(l1);
            if(j1 < rect.top)
            {
                l1 = -1;
                break;
            }
            if(j1 > rect.bottom)
            {
                // skip to the same column of the next row
                l1 += 4;
                continue;
            }
            // Edges are inclusive, so a center on a shared edge matches the lower-indexed cell.
            if(i1 > rect.right || i1 < rect.left || l1 == k1)
                continue;
            break;
        }

        // Cell 0 refuses a drop while it holds a video. moveItem rejects indices past the last
        // item.
        if(l1 >= 0 && l1 < cellRects.size() && (l1 != 0 || !((MediaInfo)showList.get(l1)).isVideo))
            moveItem(k1, l1);
        lastX = i;
        lastY = j;
    }

    /**
     * Inflates one background cell tagged with its sequence number. It returns null if inflation
     * fails, and relies on refreshBackFrame having set the inflater.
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
                        int k = ((Integer) view.getTag()).intValue();
                        // Only the last background cell adds, and only while fewer than 16 items
                        // are shown.
                        if(k == backViewCount - 1 && (showList == null || showList.size() < 16) && onAddImgListener != null)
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

    private ImageItemView createItemView(String s, int i, boolean isVideo)
    {
        ImageItemView imageitemview = new ImageItemView(context, s, i, isVideo);
        return imageitemview;
    }

    /**
     * Brings background cells in line with maxItemCount. Rows are 5-cell LinearLayouts, so the
     * existing count is full rows * 5 plus the last row's children. With too many cells, rows from
     * rowCount - 1 on are removed and rebuilt. Otherwise the last row is topped up and new rows
     * are added.
     */
    private void refreshBackFrame()
    {
        if(backFrame == null)
            backFrame = (LinearLayout)findViewById(R.id.album_img_back_frame);
        int i = backFrame.getChildCount();
        int j = 0;
        if(i > 0)
        {
            int l = i - 1;
            j = l * 5 + ((ViewGroup)backFrame.getChildAt(l)).getChildCount();
        }
        if(j > maxItemCount)
        {
            int i1 = rowCount - 1;
            while(backFrame.getChildCount() > i1) 
                backFrame.removeViewAt(i1);
        }
        int j1 = backFrame.getChildCount();
        // Tags continue from the existing cell count, so the newest cell's tag is backViewCount -
        // 1, the value the add click tests.
        backViewCount = 0;
        int k1;
        if(j1 > 0)
        {
            int l1 = j1 - 1;
            ViewGroup viewgroup = (ViewGroup)backFrame.getChildAt(l1);
            int i2 = viewgroup.getChildCount();
            k1 = i2 + l1 * 5;
            backViewCount = k1;
            while(i2 < 5 && k1 < maxItemCount) 
            {
                View view = createBackView();
                if(view != null)
                    viewgroup.addView(view);
                i2++;
                k1++;
            }
        } else
        {
            k1 = 0;
        }
        for(int j2 = j1; j2 < rowCount && k1 < maxItemCount; j2++)
        {
            LinearLayout linearlayout = new LinearLayout(context);
            inflater = LayoutInflater.from(context);
            backFrame.addView(linearlayout, new android.widget.LinearLayout.LayoutParams(-1, -2));
            for(int k2 = 0; k2 < 5 && k1 < maxItemCount; k2++)
            {
                View view2 = createBackView();
                if(view2 != null)
                    linearlayout.addView(view2);
                k1++;
            }

        }

        updateAddButton();
    }

    /**
     * Every cell shows the default image except the very last, which shows the add image unless
     * exactly 16 items are shown.
     */
    private void updateAddButton()
    {
        try {
            int i = backFrame.getChildCount();
            if(i <= 0)
	            return;
	        int j = 0;
	        do
	        {
	            if(j >= i - 1)
	                break;
	            ViewGroup viewgroup = (ViewGroup)backFrame.getChildAt(j);
	            int k = viewgroup.getChildCount();
	            for(int l = 0; l < k; l++)
	            {
	                RelativeLayout view4 = (RelativeLayout)viewgroup.getChildAt(l);
	                ImageView imageview2 = (ImageView)view4.findViewById(R.id.album_add_pic);
	                imageview2.setBackgroundResource(R.drawable.album_default_img);
	            }
	
	            j++;
	        } while(true);
	        View view = backFrame.getChildAt(i - 1);
	        ViewGroup viewgroup1 = (ViewGroup)view;
	        int i1 = viewgroup1.getChildCount();
	        for(int j1 = 0; j1 < i1 - 1; j1++)
	        {
	            RelativeLayout view2 = (RelativeLayout)viewgroup1.getChildAt(j1);
	            ImageView imageview = (ImageView)view2.findViewById(R.id.album_add_pic);
	            imageview.setBackgroundResource(R.drawable.album_default_img);
	        }
	
	        RelativeLayout view3 = (RelativeLayout)viewgroup1.getChildAt(i1 - 1);
	        ImageView imageview1 = (ImageView)view3.findViewById(R.id.album_add_pic);
	        if(showList == null || showList.size() != 16)
	        {
	            imageview1.setBackgroundResource(R.drawable.album_add_img_down);
	            return;
	        }
	        imageview1.setBackgroundResource(R.drawable.album_default_img);
        }catch(Exception e) {
        	e.printStackTrace();
        	WDBusinessUtils.dealWithException(e);
        }
    }

    /**
     * Rebuilds the thumbnail layer from showList, reusing views for items already shown. When flag
     * is set, reused views glide over 800ms instead of 10ms; new views always jump into place.
     */
    private void refreshItems(boolean flag)
    {
        // once the items are being built, a failure drops the current item and rebuilds the list
        boolean removeOnFailure = false;
        int i = 0;

        try {
	        android.widget.RelativeLayout.LayoutParams layoutparams = new android.widget.RelativeLayout.LayoutParams(gridWidth, viewHeight);
	        if(showFrame == null)
	            showFrame = (RelativeLayout)findViewById(R.id.album_img_show_frame);
	
	        showFrame.removeAllViews();
	        showFrame.removeAllViewsInLayout();
	        // Replaces itemViews after the loop, so views for items no longer in showList are
	        // dropped.
	        SparseArray<ImageItemView> sparsearray = new SparseArray<>();
	        while (i < showList.size()) {
	            removeOnFailure = true;
	            MediaInfo iteminfo = (MediaInfo) showList.get(i);
	            ImageItemView imageItemView;
	            int j;
	            int k = iteminfo.hashCode();
	            if (itemViews.indexOfKey(k) >= 0) {
	                imageItemView = (ImageItemView) itemViews.get(k);
	                imageItemView.setLayoutParams(layoutparams);
	                sparsearray.put(k, imageItemView);
	                imageItemView.setImgRect((Rect) cellRects.get(i));
	                showFrame.addView(imageItemView);
	
	                if (flag)
	                    j = 800;
	                else
	                    j = 10;
	            } else {
	                imageItemView = createItemView(iteminfo.mAddress, iteminfo.mImgType, iteminfo.isVideo);
	                imageItemView.setLayoutParams(layoutparams);
	                imageItemView.findViewById(R.id.album_img_show_item).setLayoutParams(itemLayoutParams);
	                imageItemView.findViewById(R.id.album_img_move_item).setLayoutParams(itemLayoutParams);
	                sparsearray.put(k, imageItemView);
	                imageItemView.setImgRect((Rect) cellRects.get(i));
	                imageItemView.loadImage();
	                showFrame.addView(imageItemView);
	                RelativeLayout relativelayout = (RelativeLayout) imageItemView.findViewById(R.id.album_img_show_item);
	                relativelayout.setTag(iteminfo);
	                relativelayout.setOnClickListener(new android.view.View.OnClickListener() {
	
	                    @Override
	                    public void onClick(View view) {
	                        try {
	                            // Taps are ignored mid-drag. The index is read from the view at
	                            // tap time because drags change it.
	                            if (moveLocked)
	                                return;
	                            if (onClickImgViewListener != null) {
	                                ImgInfo iteminfo = (ImgInfo) view.getTag();
	                                ImageItemView imageitemview = (ImageItemView) itemViews.get(iteminfo.hashCode());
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
	                        // Returning false leaves the long press unconsumed.
	                        return false;
	                    }
	
	
	                });
	                j = 10;
	            }
	
	            imageItemView.setIndex(i);
	            imageItemView.animateToTarget(j);
	            i++;
	
	        }
	        itemViews = sparsearray;
        }catch(Exception e) {
        	e.printStackTrace();
        	WDBusinessUtils.dealWithException(e);
        	// Drops the item that failed and rebuilds from the shortened showList, repeating until
        	// a build succeeds. dataList is replaced with showList's contents.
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

    /**
     * Starts a drag from a thumbnail's show layer, whose tag is its MediaInfo. Videos cannot be
     * dragged.
     */
    public void startDrag(View view)
    {
        MediaInfo iteminfo = (MediaInfo)view.getTag();
        if(iteminfo != null && !iteminfo.isVideo)
        {
            int i = ((MediaInfo)iteminfo).hashCode();
            moveLocked = true;
            movingView = (ImageItemView)itemViews.get(i);
            movingView.findViewById(R.id.album_img_show_item).setVisibility(8);
            movingView.findViewById(R.id.album_img_move_item).setVisibility(0);
            // Removing and re-adding the view puts it last among showFrame's children, so it draws
            // above the others.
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
     * Observes the gesture and returns the default result, so children still receive the events.
     * While dragging, DOWN or UP ends the drag and MOVE drives it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        int i = (int)event.getX();
        int j = (int)event.getY();
        switch(event.getAction())
        {
        case MotionEvent.ACTION_UP:
            if(moveLocked)
                postRestore();
            break;
        case MotionEvent.ACTION_DOWN:
            if(moveLocked)
                postRestore();
            // DOWN sets the origin for dragTo's deltas.
            lastX = i;
            lastY = j;
            break;
        case MotionEvent.ACTION_MOVE:
            if(moveLocked)
                dragTo(i, j);
            break;

        default:
        	break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Ends the active drag 20ms later; does nothing when no drag is active.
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

    /**
     * Copies list into dataList, with null giving an empty list, and shows the first 15 items, or
     * 16 when the first is a video. Order matters: refreshBackFrame and refreshItems read
     * rowCount, maxItemCount and viewHeight, which updateRowCount sets.
     */
    public void setMediaList(List<MediaInfo> list, boolean flag)
    {
        if(dataList == null)
            dataList = new ArrayList();
        else
            dataList.clear();
        if(list != null)
        	dataList.addAll(list);
        showList.clear();
        int i = 15;
        if(dataList != null && !dataList.isEmpty()) {
            MediaInfo iteminfo = (MediaInfo) dataList.get(0);
            if(iteminfo != null && iteminfo.isVideo)
                i = 16;
        }
        for(int j = 0; j < dataList.size(); j++)
        {
            if(j >= i)
                break;
            showList.add(dataList.get(j));
        }

        updateRowCount();
        refreshBackFrame();
        refreshItems(flag);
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
     * Highlights the view whose index equals i and clears the rest. An out-of-range i clears them
     * all.
     */
    public void setSelection(int i)
    {
        for(int j = 0; j < itemViews.size(); j++)
        {
            ImageItemView imageitemview = (ImageItemView)itemViews.valueAt(j);
            View view = imageitemview.findViewById(R.id.album_img_show_item_img);
            if(i == imageitemview.getIndex())
                view.setBackgroundResource(R.drawable.album_bg_drag_grid_selected);
            else
                view.setBackgroundDrawable(null);
        }

    }

    /**
     * While this flag is true, restoreRunnable dereferences movingView, which only startDrag sets.
     */
    public void setbMoveLock(boolean b)
    {
        this.moveLocked = b;
    }

    /**
     * dataList holds every item; showList holds its visible head in display order.
     */
    public ArrayList<MediaInfo> showList;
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
    private ArrayList<Rect> cellRects = new ArrayList();
    private int backViewCount = 0;
    private int maxItemCount;
    private OnAddImgListener onAddImgListener = null;
    private OnClickImgViewListener onClickImgViewListener;
    private OnImgSortChangedListener onImgSortChangedListener;
    /**
     * Keyed by MediaInfo.hashCode().
     */
    private SparseArray<ImageItemView> itemViews = new SparseArray();
    /**
     * True from startDrag until restoreRunnable runs.
     */
    private boolean moveLocked = false;
    private int lastX = 0;
    private int lastY = 0;
    private boolean sortChanged = false;
    private int lastMovedIndex = -1;
    private ImageItemView movingView = null;
    private Handler handler = new Handler();
    private Runnable restoreRunnable;
}
