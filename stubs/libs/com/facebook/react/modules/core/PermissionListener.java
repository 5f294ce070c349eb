// Stand-in for com.facebook.react.modules.core.PermissionListener (React Native, not built here):
// the app only passes it through JitsiMeetActivityInterface.requestPermissions.
package com.facebook.react.modules.core;

public interface PermissionListener {
}
