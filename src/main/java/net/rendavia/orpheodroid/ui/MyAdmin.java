package net.rendavia.orpheodroid.ui;

import android.app.admin.DeviceAdminReceiver;

/**
 * Administrateur de l'appareil, pour eteindre l'ecran (lockNow).
 */
public class MyAdmin extends DeviceAdminReceiver {
}
