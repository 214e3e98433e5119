/*
 * Callbacks through which the main screens report user actions to their host: login, logout and
 * EULA outcomes, password change, reset and expiry flows, module selection, language pack choice,
 * and the about, debug-info and version long-press gestures.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.models.ModuleMenuItem;

public interface MainActivityInterface {
     void displayAbout();

     void onChangePasswordRequest();

     void onResetPasswordRequest();

     void onResetPasswordCancelled();

     void onResetPasswordComplete();

     void onPasswordExpired(String username, String newPasswordHash);

     void logout();

     void onShowDebugInfo();

     void onEulaAccepted(int eulaVersion);

     void onEulaRejected();

     void onLoginComplete();

     void onModuleClicked(ModuleMenuItem module);

     void onVersionLongPress();

     void onChangePasswordComplete(String newPasswordHash);

     void onChangePasswordCancelled();

     void onClosePasswordExpired();

     void onLanguagePackSelected(LanguageItem item);
}
