// Stand-in for the permission library's default listener: a denial is told to the user.
package com.fenvolin.lib.wdpermission.vdcommon;

import android.content.Context;
import android.widget.Toast;

public abstract class VDCommonPDefaultListener {

    public abstract void onPermissionGranted();

    public void onPermissionDenied(Context context) {
        Toast.makeText(context, "没有获得所需的权限", Toast.LENGTH_SHORT).show();
    }
}
