package com.velbetec.speechtrainer.account;

import com.velbetec.speechtrainer.settings.Session;

/**
 * What the connector knows of the signed-in user: the session (SyncClient.getLoginInfo), under the
 * name its callers use, with its login provider (LoginState.LoginProvider).
 */
public interface LoginState extends Session {
}
