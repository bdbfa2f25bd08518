package net.galrono.client.android;

import java.util.ArrayList;

/**
 * The Java side of the native core (libgalronoclient.so, loaded by MainActivity). Calls made
 * before the library is loaded throw UnsatisfiedLinkError.
 */
public class GalronoClientNative {
    public static native void hangupCall(String callId);

    public static native void syncCallAudioState(int audioState);

    public static native void onCallPushReceived(String callId, String phoneNumber);

    public static native void onHangupPushReceived(String callId);

    public static native void onChatPushReceived();

    public static native void onUnpair();

    public static native void onPushTokenRefresh(String token);

    public static native void onGetContacts(ArrayList<Contact> contacts);

    public static native void onGetContactsByQuery(ArrayList<Contact> contacts);

    public static native void onGetContactById(Contact contact);

    public static native void onUpdateContacts();

    public static native void resetAndroidPermissionToasts();

    public static native void onMissedPermission(String permission);
}
