// Stand-in for the host app's start: sets up the framework, registers the services the screens ask
// for and initialises the image loader.
package com.qualator.framework;

import android.app.Application;

import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.image.api.IImageService;
import com.qualator.lib.imagehunter.ImageHunter;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Framework.init(this);
        ImageHunter.init(this);
        Framework.register("image_service", new IImageService() {
        });
        Framework.register("boostbus_service", new IBoostbusService() {
        });
    }
}
