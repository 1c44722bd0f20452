// STAND-IN for the push-notification service's application base class, which is not available
// here. It is a plain Application: no push registration takes place.
package com.priteren.panduaniduladha;

import android.app.Application;

public class AirBopApplication extends Application {
}
