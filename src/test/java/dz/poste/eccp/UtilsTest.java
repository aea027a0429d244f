/*
 * Checks the Utils helpers: preferences land in the private SharedPreferences file "prefs", cookie
 * lookup matches whole names, and string lookup works with a null second argument.
 */
package dz.poste.eccp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void prefsCookiesAndStringsForCallers() {
        Context context = RuntimeEnvironment.getApplication();
        Utils.savePref(context, "token", "abc");
        assertEquals("abc", Utils.getPref(context, "token"));
        assertEquals("abc", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", null));

        String site = "https://portal.example/";
        assertNull(Utils.getCookie(site, "locale"));
        // "applocale" ends in "locale", so a suffix or substring match would return en instead of
        // ar.
        CookieManager.getInstance().setCookie(site, "applocale=en");
        CookieManager.getInstance().setCookie(site, "locale=ar");
        assertEquals("ar", Utils.getCookie(site, "locale"));
        // An empty value comes back as "", unlike a missing cookie, which gives null.
        CookieManager.getInstance().setCookie(site, "locale=");
        assertEquals("", Utils.getCookie(site, "locale"));
        assertNull(Utils.getCookie(site, "theme"));

        // With null as the second argument, the default resource text is returned.
        assertEquals("Cancel", Utils.getString(context, null, R.string.cancel));
    }
}
