/*
 * Walks the four-page first-run guide with its next and back buttons. Finishing the guide should
 * store the GuidaCompletata flag and start LastDinnerMainActivity. A later launch, seeing the
 * flag, should finish at once and go straight to the main screen.
 */
package com.dorlevex.easydinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.dorlevex.easydinner.activities.LastDinnerMainActivity;
import com.dorlevex.easydinner.activities.MainActivity;
import com.dorlevex.easydinner.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Settles first so the pager has created the page's fragment, then finds it by the tag
     * FragmentPagerAdapter gives it, the pager id plus the position.
     */
    private static void click(MainActivity guide, int page, int button) {
        Host.settle();
        Fragment fragment = guide.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        fragment.getView().findViewById(button).performClick();
    }

    @Test
    public void nextButtonsLeadThroughTheGuideToTheMainScreenThenLaterLaunchesSkipIt() {
        MainActivity guide = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int page = 0; page < 4; page++) {
            assertEquals(page, guide.getViewPager().getCurrentItem());
            click(guide, page, R.id.button1);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("GuidaCompletata", false));
        assertEquals(LastDinnerMainActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // The flag written by the first launch is still in the same application's default
        // preferences, which is what makes this second launch skip the guide.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(later.isFinishing());
        assertEquals(LastDinnerMainActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backButtonsGoToThePreviousPage() {
        MainActivity guide = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pager is moved straight to the last page, so each back click is checked against one
        // page less.
        guide.getViewPager().setCurrentItem(3);
        for (int page = 3; page > 0; page--) {
            click(guide, page, R.id.button2);
            assertEquals(page - 1, guide.getViewPager().getCurrentItem());
        }
    }
}
