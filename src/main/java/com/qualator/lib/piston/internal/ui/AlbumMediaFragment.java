/*
 * Shows one album's media as a grid fed by a loader, with the host activity supplying the shared
 * selection collection and optionally receiving update and click callbacks. newInstance packs
 * every setting into the arguments. onAttach captures the host and onViewCreated finds the
 * RecyclerView. onActivityCreated needs both: it builds the adapter, grid and spacing, then starts
 * the loader, whose cursors are swapped into the adapter. Adapter callbacks come back here and are
 * relayed to the host when it listens, and the host can also query visibility, scroll, and fetch a
 * cell's thumbnail views.
 */
package com.qualator.lib.piston.internal.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Album;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.model.SelectedItemCollection;
import com.qualator.lib.piston.internal.model.SelectionLoader;
import com.qualator.lib.piston.internal.ui.adapter.AlbumMediaAdapter;
import com.qualator.lib.piston.internal.ui.widget.GridSpacingItemDecoration;

import java.util.HashMap;
import java.util.Map;

public class AlbumMediaFragment extends Fragment implements SelectionLoader.LoaderCallbacks
        , AlbumMediaAdapter.UpdateListener, AlbumMediaAdapter.MediaClickListener {

    /**
     * Created with the fragment, but init and load run only in onActivityCreated and destroy in
     * onDestroyView, so each view gets one loading cycle.
     */
    private final SelectionLoader mediaLoader = new SelectionLoader();
    private RecyclerView recyclerView;
    private AlbumMediaAdapter adapter;
    private GridLayoutManager layoutManager;

    private SelectionProvider selectionProvider;
    private AlbumMediaAdapter.UpdateListener updateListener;
    private AlbumMediaAdapter.MediaClickListener mediaClickListener;

    /**
     * Settings travel in the arguments bundle so they survive fragment recreation; these keys must
     * match the ones read in onActivityCreated and onMediaClick.
     */
    public static AlbumMediaFragment newInstance(Album album, boolean capture,
                                                 int gridSpanCount, boolean enableCount, boolean isAvatarMode
                                                 , boolean enableGifTag, int gifLimit,
                                                 String selectTip, boolean imgMode, boolean videoMode) {
        AlbumMediaFragment fragment = new AlbumMediaFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_album", album);
        args.putBoolean("extra_capture_mode", capture);
        args.putInt("extra_span_count", gridSpanCount);
        args.putBoolean("state_countable", enableCount);
        args.putBoolean("state_avatar_mode", isAvatarMode);
        args.putBoolean("state_gif_tag", enableGifTag);
        args.putInt("state_gif_limit", gifLimit);
        args.putString("state_select_tip", selectTip);
        args.putBoolean("state_img_mode", imgMode);
        args.putBoolean("state_video_capture", videoMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without a selection provider fails at attach time; the other two interfaces are
        // optional and their fields stay null when absent.
        if (!(context instanceof SelectionProvider)) {
            throw new IllegalStateException("Context must implement SelectionProvider.");
        }
        selectionProvider = (SelectionProvider) context;
        if (context instanceof AlbumMediaAdapter.UpdateListener) {
            updateListener = (AlbumMediaAdapter.UpdateListener) context;
        }

        if (context instanceof AlbumMediaAdapter.MediaClickListener) {
            mediaClickListener = (AlbumMediaAdapter.MediaClickListener) context;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rv_media_exhibition);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The defaults apply only when a key is missing, which newInstance never leaves;
        // state_img_mode defaults to true while the other flags default to false.
        Album album = getArguments().getParcelable("extra_album");
        final int gridSpanCount = getArguments().getInt("extra_span_count", 3);
        final boolean capture = getArguments().getBoolean("extra_capture_mode", false);
        final boolean isEnableCount = getArguments().getBoolean("state_countable", false);
        final boolean isAvatarMode = getArguments().getBoolean("state_avatar_mode", false);
        final boolean enableGifTag = getArguments().getBoolean("state_gif_tag", false);
        final int gifLimit = getArguments().getInt("state_gif_limit", 0);

        final String selectTip = getArguments().getString("state_select_tip", "");

        // The adapter shares the host's selection collection, so grid selections are visible to
        // the host directly, while adapter callbacks come to this fragment first.
        adapter = new AlbumMediaAdapter(getContext(), selectionProvider.provideSelectedItemCollection()
                , recyclerView, capture, isEnableCount, isAvatarMode, enableGifTag, gifLimit, selectTip);
        adapter.setUpdateListener(this);
        adapter.setMediaClickListener(this);
        recyclerView.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(getContext(), gridSpanCount);

        recyclerView.setLayoutManager(layoutManager);
        int spacing = getResources().getDimensionPixelSize(R.dimen.media_grid_spacing);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(gridSpanCount, spacing, false));
        recyclerView.setAdapter(adapter);
        // init must come before load; results arrive in onMediaLoaded for this album, shaped by
        // the capture, image and video flags.
        mediaLoader.init(getActivity(), this);

        boolean useImageMode = getArguments().getBoolean("state_img_mode", true);
        boolean useVideoMode = getArguments().getBoolean("state_video_capture", false);
        mediaLoader.load(album, capture, useImageMode, useVideoMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A rebuilt view runs onActivityCreated again, which re-initialises and reloads the
        // loader.
        mediaLoader.destroy();
    }

    /**
     * True when the cell lies outside the visible range: with first visible 4 and last visible 15,
     * positions 3 and 16 are hidden and 4 through 15 are not. When nothing is laid out both
     * finders return RecyclerView.NO_POSITION (-1), so any position of 0 or more counts as hidden.
     */
    public boolean isPositionHidden(int position) {
        return position > layoutManager.findLastVisibleItemPosition()
                || position < layoutManager.findFirstVisibleItemPosition();
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Keys are the position as text for the thumbnail and that text plus C for the check view, so
     * position 7 yields "7" and "7C". The map is empty when the RecyclerView is gone or no holder
     * is bound at that position.
     */
    public Map<String, View> getThumbnailViews(int position) {
        Map<String, View> views = new HashMap<>(2);
        if (recyclerView != null) {
            AlbumMediaAdapter.MediaViewHolder vh =
                    (AlbumMediaAdapter.MediaViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
            if (vh != null) {
                views.put(String.format("%s", position)
                        , vh.mMediaGrid.getThumbnail());
                views.put(String.format("%sC", position)
                        , vh.mMediaGrid.checkView);
            }
        }

        return views;
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onMediaLoaded(Cursor data) {
        // Each cursor from the loader replaces the adapter's data wholesale.
        adapter.swapCursor(data);
    }

    @Override
    public void onMediaReset() {
        // Null empties the grid when the loader resets.
        adapter.swapCursor((Cursor) null);
    }

    @Override
    public void onUpdate() {
        if (updateListener != null) {
            updateListener.onUpdate();
        }
    }

    @Override
    public void onMediaClick(Album album, Item item, ImageView anchorView, int position) {
        if (mediaClickListener != null) {
            // The album forwarded is the one from this fragment's arguments, not the album the
            // adapter passed in.
            mediaClickListener.onMediaClick((Album) getArguments().getParcelable("extra_album"), item, anchorView, position);
        }
    }

    /**
     * Implemented by the host context and checked in onAttach; supplies the selection collection
     * the grid reads and writes.
     */
    public interface SelectionProvider {
        SelectedItemCollection provideSelectedItemCollection();
    }
}
