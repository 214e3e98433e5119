/*
 * Runnable that passes a long press on to the login fragment's host through its fragmentInterface
 * field.
 */
package com.sollaren.customappbuilder.ui.fragment;

class VersionLongPressRunnable
        implements Runnable
{
    final LoginFragment fragment;

    VersionLongPressRunnable(LoginFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void run()
    {
        fragment.fragmentInterface.onVersionLongPress();
    }
}
