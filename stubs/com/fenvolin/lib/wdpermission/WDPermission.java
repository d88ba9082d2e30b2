// Stand-in for the permission library: asks Android for the permissions that are not granted yet and
// calls the listener back with the answer.
package com.fenvolin.lib.wdpermission;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener;

import java.util.ArrayList;
import java.util.List;

public class WDPermission {

    private static final String TAG = "wd_permission";
    private final FragmentActivity activity;

    public WDPermission(FragmentActivity activity) {
        this.activity = activity;
    }

    public void request(VDCommonPDefaultListener listener, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.listener = listener;
        fragment.permissions = missing.toArray(new String[0]);
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /** A fragment without a view that carries one request and its answer. */
    public static class RequestFragment extends Fragment {
        VDCommonPDefaultListener listener;
        String[] permissions;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            boolean granted = results.length > 0;
            for (int result : results) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(requireContext());
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
