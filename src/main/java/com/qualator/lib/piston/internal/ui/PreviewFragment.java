/*
 * Shows one media item full screen inside a pager and lets the user tap it, drag it away, or open
 * a video in another app. newInstance stores the item in the fragment arguments, and onViewCreated
 * reads it back to set up the play button and start loading the image. On API 22 and later, a
 * vertical drag shrinks the image, moves its parent and reports progress to the DragCallback, then
 * either springs back or dismisses on release. The load listener hides the spinner and tells the
 * host activity its enter transition may run, whether the load succeeded or failed.
 */
package com.qualator.lib.piston.internal.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.qualator.lib.imagehunter.ImageHunter;
import com.qualator.lib.imagehunter.Origin;
import com.qualator.lib.imagehunter.interfaces.IListener;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.ui.widget.elastic.ElasticImageView;
import com.qualator.lib.piston.internal.ui.widget.elastic.SingleVerticalDragListener;

public class PreviewFragment extends Fragment {

    private ElasticImageView imageView;
    private ImageView loadingView;
    /**
     * Set from outside through setTapListener and may be null, so the click handler checks it
     * first.
     */
    private TapListener tapListener;
    /**
     * Set through setDragCallback; while it is null, drags leave the image untouched.
     */
    private DragCallback dragCallback;

    interface TapListener {
        void onTap();
    }

    /**
     * Progress runs from 0 to 1 over the first 240 px of vertical drag. Releasing below 240 px
     * gives a cancel; releasing at or past it gives a dismiss.
     */
    interface DragCallback {

        void onDragProgress(float dragProgress);

        void onDragCancel();

        void onDragDismiss();
    }

    /**
     * The item is kept in the arguments Bundle, so it survives when the framework recreates the
     * fragment. onViewCreated reads it back under the same "args_item" key.
     */
    public static PreviewFragment newInstance(Item item) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("args_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview_item, container, false);

        imageView = (ElasticImageView) view.findViewById(R.id.image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tapListener != null) {
                    tapListener.onTap();
                }
            }
        });

        // Drag-to-dismiss is only wired on API 22 and later; on older versions the image only
        // reacts to taps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            imageView.setSingleVerticalDragListener(new SingleVerticalDragListener() {


                @Override
                public void onDrag(MotionEvent event, float distanceY, float rawX, float rawY) {
                    if (dragCallback == null) {
                        return;
                    }

                    // Zoom is switched off for the length of the drag so pinch zoom does not fight
                    // the manual scaling below. onDragEnd switches it back on.
                    if (imageView.isZoomable()) {
                        imageView.setZoomable(false);
                    }

                    // shrink the image by up to 20% while it is dragged within the first 240 px
                    if (distanceY < 240) {
                        // For example, distanceY 120 gives fraction 0.5 and scale 0.9, and the
                        // callback gets 0.5. At 240 px or more the scale stays at its last value
                        // and the progress is pinned to 1.
                        float fraction = distanceY / 240;
                        float scale = 1 - 0.2F * fraction;
                        // Pivoting on the touch point makes the image shrink toward the finger
                        // rather than toward its centre.
                        imageView.setPivotX(event.getX());
                        imageView.setPivotY(event.getY());
                        imageView.setScaleX(scale);
                        imageView.setScaleY(scale);
                        dragCallback.onDragProgress(fraction);
                    } else {
                        dragCallback.onDragProgress(1f);
                    }

                    ViewGroup parent = (ViewGroup) imageView.getParent();
                    if (parent != null) {
                        // scrollBy moves content opposite to its arguments, so passing the negated
                        // rawX and rawY shifts the image the same way as those values.
                        parent.scrollBy((int) -rawX, (int) -rawY);
                    }
                }

                @Override
                public void onDragEnd(float distanceY) {
                    // The view may already be destroyed when the drag ends, because onDestroyView
                    // clears imageView.
                    if (imageView == null) {
                        return;
                    }
                    imageView.setZoomable(true);
                    // Below the dismiss threshold, the scale is restored over 20 ms and the parent
                    // scroll is reset, so the image snaps back into place. Zoom was re-enabled
                    // just above in both branches.
                    if (distanceY < 240) {
                        ObjectAnimator scaleX = ObjectAnimator.ofFloat(PreviewFragment.this.imageView, "scaleX", 1F)
                                .setDuration(20);
                        ObjectAnimator scaleY = ObjectAnimator.ofFloat(PreviewFragment.this.imageView, "scaleY", 1F)
                                .setDuration(20);
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(scaleX, scaleY);
                        set.start();
                        ((ViewGroup) imageView.getParent()).scrollTo(0, 0);
                        dragCallback.onDragCancel();
                    } else {
                        dragCallback.onDragDismiss();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on newInstance having set the arguments; the null check only covers a missing
        // item, not missing arguments.
        final Item item = getArguments().getParcelable("args_item");
        if (item != null) {
            View videoPlayButton = view.findViewById(R.id.video_play_button);
            if (item.isVideo()) {
                videoPlayButton.setVisibility(View.VISIBLE);
                videoPlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(item.uri, "video/*");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getContext(), R.string.error_no_video_activity,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                videoPlayButton.setVisibility(View.GONE);
            }

            loadingView = (ImageView) view.findViewById(R.id.iv_preview_loading);
            // The spinner stays visible until the load listener reports success or failure.
            loadingView.setVisibility(View.VISIBLE);

            // The load only starts if ImageHunter has been initialized. Any exception thrown while
            // starting it is caught and ignored.
            try {
                if (ImageHunter.isInitialized()) {
                    if (item.isGif()) {
                        ImageHunter.with(getContext()).listener(createLoadListener()).load(item.uri).priority(2).into(imageView);
                    } else {
                        ImageHunter.with(getContext()).listener(createLoadListener()).load(item.uri).priority(2).into(imageView);
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view references lets late load callbacks and drag ends detect that the view
        // is gone, since both check for null.
        if (imageView != null) {
            imageView = null;
        }
        if (loadingView != null) {
            loadingView = null;
        }
    }

    /**
     * Does nothing until the fragment has a view, because imageView is only set in onCreateView.
     */
    public void resetScale() {
        if (getView() != null) {
            imageView.setScale(1f);
        }
    }

    /**
     * Loads another image into the existing view, such as a different resolution, and shows the
     * spinner again until the listener hides it.
     */
    public void loadImage(String p) {
        if (getView() != null) {
            loadingView.setVisibility(View.VISIBLE);
            ImageHunter.with(getContext()).listener(createLoadListener()).load(p).priority(2).into(imageView);
        }
    }

    public ElasticImageView getImageView() {
        return imageView;
    }

    /**
     * Success and failure are handled the same way, so a postponed activity transition is released
     * even when the image cannot be loaded.
     */
    private IListener createLoadListener() {
        return new IListener() {
            @Override
            public void onLoadSucceed(Object key, Object value, Origin origin) {
                if (getActivity() != null && getActivity() instanceof EnterTransitionListener) {
                    ((EnterTransitionListener) getActivity()).onTransitionReady();
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(Object key, Exception exception) {
                if (getActivity() != null && getActivity() instanceof EnterTransitionListener) {
                    ((EnterTransitionListener) getActivity()).onTransitionReady();
                }
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        };
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    public void setDragCallback(DragCallback dragCallback) {
        this.dragCallback = dragCallback;
    }
}
