package com.sollaren.customappbuilder.start;

import static org.junit.Assert.assertNotNull;

import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class LoginTest
{
    @Test
    public void logInReachesTheMenu()
    {
        MainActivity menu = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        System.out.println("Screen: " + AppStart.firstScreen(menu));
        assertNotNull(AppStart.firstScreen(menu));
    }
}
