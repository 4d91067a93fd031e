/*
 * Reports whether biometric authentication is available for a given context by asking the AndroidX
 * BiometricManager.
 */
package com.zenlavan.utils;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BiometricHelper {
    private BiometricManager biometricManager;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;

    public BiometricHelper(){
        executor =  Executors.newSingleThreadExecutor();
    }

    public boolean checkAndAuthenticate(Context c)
    {
        // Only BIOMETRIC_SUCCESS gives true; any other status, such as no enrolled biometrics or
        // no hardware, gives false.
        switch (BiometricManager.from(c).canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            default:
                return false;
        }

    }
}
