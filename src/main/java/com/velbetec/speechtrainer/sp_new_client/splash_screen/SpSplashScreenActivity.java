package com.velbetec.speechtrainer.sp_new_client.splash_screen;

/**
 * SP's start, the launcher of the manifest: the splash screen as SplashScreenActivity makes it.
 */
public class SpSplashScreenActivity extends SplashScreenActivity {
}
