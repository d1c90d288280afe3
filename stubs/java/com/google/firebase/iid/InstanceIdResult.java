// Stand-in for firebase-iid's InstanceIdResult (com.google.firebase:firebase-iid). The real
// library needs Google services and a FirebaseApp on a device, which this app's runs do not have.
package com.google.firebase.iid;

/** The result of FirebaseInstanceId.getInstanceId(): the install's token. */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
