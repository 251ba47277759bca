// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): an in-memory sign-in service
// for e-mail accounts. An account is made by its first sign-in (in the app the server hands out
// the e-mail and password); later sign-ins must give the same password. A user's uid is derived
// from the e-mail, so it is the same on every sign-in. Listeners are told on the main looper when
// they are added and whenever the signed-in user changes.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            String known = passwords.get(email);
            if (known != null && !known.equals(password)) {
                // A plain Exception, not the FirebaseAuthInvalidCredentialsException the SDK fails
                // with.
                return Tasks.forException(new Exception("The password is invalid."));
            }
            passwords.put(email, password);
            user = currentUser = new FirebaseUser(uidOf(email));
        }
        notifyListeners();
        // Already complete when returned, while the SDK's task completes after the server answers.
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private synchronized void notifyListeners() {
        Handler main = new Handler(Looper.getMainLooper());
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            main.post(() -> listener.onAuthStateChanged(this));
        }
    }

    /** 28 characters from a SHA-256 of the e-mail, the length of a Firebase uid. */
    private static String uidOf(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(email.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; uid.length() < 28; i++) {
                uid.append(Character.forDigit((hash[i] >> 4) & 15, 16)).append(Character.forDigit(hash[i] & 15, 16));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
