/*
 * Starts MainActivity through Robolectric's full setup and checks the first screen: a
 * RadioFragment in the fragment container, with the toolbar, drawer, play button and volume bar
 * present.
 */
package ru.aldenix.radio05;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.aldenix.radio05.activity.MainActivity;
import ru.aldenix.radio05.fragment.RadioFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheRadioScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // findFragmentById returns null for an empty container, and instanceof is false for null,
        // so an empty container also fails here.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RadioFragment);
        assertNotNull(activity.getToolbar());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.playBtn));
        assertNotNull(activity.findViewById(R.id.volumeBar));
    }
}
