package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import com.att.workforcemanager.sec.R;
import com.sollaren.customappbuilder.host.AppStart;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.fragment.LanguagePacksDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Locale;

/** Choosing a language downloads its packs and restarts the app in it. */
@RunWith(HostRunner.class)
public class LanguageTest
{
    @Test
    public void chosenLanguageIsDownloadedAndTheAppRestartsInIt()
    {
        MainActivity main = Session.logIn(Session.ALICE, Session.ALICE_PASSWORD);
        Session.pressMenuItem(main, R.id.main_menu_select_language);
        Dialog languages = Host.shownDialog(main, LanguagePacksDialogFragment.class.getName());

        ListView list = languages.findViewById(R.id.language_packs_list);
        int spanish = Arrays.asList(main.getResources().getStringArray(R.array.supported_languages)).indexOf("Español");
        list.performItemClick(list.getAdapter().getView(spanish, null, list), spanish, spanish);
        languages.findViewById(R.id.language_packs_list_button_save).performClick();

        MainActivity restarted = Host.follow(main, MainActivity.class);
        // The server's es-MX pack names the form module in Spanish.
        Host.waitFor("the menu in Spanish", () -> AppStart.firstScreen(restarted) != null && AppStart.firstScreen(restarted).getView() != null
                && Host.texts(AppStart.firstScreen(restarted).getView()).contains("Inspección del sitio"));
        assertEquals(new Locale("es", "MX"), restarted.getResources().getConfiguration().getLocales().get(0));
    }
}
