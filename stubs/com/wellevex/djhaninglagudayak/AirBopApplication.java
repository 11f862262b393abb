package com.wellevex.djhaninglagudayak;

import android.app.Application;

/**
 * Stand-in for the push-notification service's Application base class, which no registry serves.
 * It registers for no pushes and adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
