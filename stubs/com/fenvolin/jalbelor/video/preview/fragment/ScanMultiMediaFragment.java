// Stand-in for the video module's preview page (the video player is not part of this project): it
// shows the video's cover from "faceUrl".
package com.fenvolin.jalbelor.video.preview.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.qualator.lib.imagehunter.ImageHunter;

public class ScanMultiMediaFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView cover = new ImageView(getContext());
        cover.setBackgroundColor(Color.BLACK);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bundle args = getArguments();
        ImageHunter.with(getContext()).load(args == null ? "" : args.getString("faceUrl")).into(cover);
        return cover;
    }
}
