/*
 * A FrameLayout cell that inflates its own content and exposes the thumbnail and check view to the
 * adapter. bindMedia names both views for transitions from the grid position and shows the gif tag
 * and the video duration as the item needs. It loads the thumbnail through ImageHunter at a fixed
 * square size with centre crop.
 */
package com.qualator.lib.piston.internal.ui.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualator.lib.imagehunter.ImageHunter;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Item;

/**
 * A square cell of the media grid: thumbnail, check view, gif tag and video duration.
 */
public class MediaGrid extends FrameLayout {

    public final CheckView checkView;
    private final ImageView mThumbnail;
    private final TextView mGifTag;
    private final TextView mVideoDuration;

    public MediaGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.media_grid_content, this, true);
        mThumbnail = findViewById(R.id.media_thumbnail);
        checkView = findViewById(R.id.check_view);
        mGifTag = findViewById(R.id.img_grid_gif);
        mVideoDuration = findViewById(R.id.video_duration);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions makes the cell as tall as it is wide,
        // whatever height the parent offers.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public ImageView getThumbnail() {
        return mThumbnail;
    }

    /** Shows the item; names the thumbnail and check view for the shared element transition. */
    public void bindMedia(Item item, int position, boolean gifTag, int resize) {
        // The preview's getSharedElementName builds the same position string, which pairs a page
        // with this thumbnail.
        mThumbnail.setTransitionName(String.valueOf(position));
        checkView.setTransitionName(position + "C");
        mGifTag.setVisibility(gifTag && item.isGif() ? View.VISIBLE : View.GONE);
        mVideoDuration.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
        // duration is divided by 1000 before formatting, so 65000 shows as 01:05.
        mVideoDuration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        // The decode is requested at resize by resize with centre crop, so it fills the square
        // cell.
        ImageHunter.with(getContext()).placeholder(R.color.jalbelor_item_placeholder)
                .size(resize, resize).centerCrop().load(item.uri).into(mThumbnail);
    }
}
