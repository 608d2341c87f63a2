/* Stand-in for a Firebase Authentication account (see FirebaseAuth). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    final String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Only a collision is checked here; Firebase can also refuse a badly formatted address.
     */
    public Task<Void> updateEmail(String newEmail) {
        if (auth.accounts.containsKey(newEmail)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use."));
        }
        auth.accounts.remove(email);
        email = newEmail;
        auth.accounts.put(email, this);
        return Tasks.forResult(null);
    }
}
