/*
 * Declares three callback interfaces, one for each account operation; each lists the outcomes its
 * caller can be told, and every one of them includes onError.
 */
package com.ralrorio.baseproject.app;

/**
 * The answers that the user account calls give.
 */
public class UserManager {

    public interface SignupListener {
        void onAccountCreated();
        void onEmailExists();
        void onWeakPassword();
        void onError();
    }

    public interface SigninListener {
        void onLoggedIn();
        void onError();
    }

    public interface ForgotPasswordListener {
        void onEmailSent();
        void onError();
    }
}
