/*
 * Starts the Audio427048 screen under Robolectric and checks its first state. It expects the
 * title, play shown with pause hidden, zero times and no track, then one row per track title. It
 * also checks the long-press menu's five entries in order and the options menu items.
 */
package com.sydario.qoriinter;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio427048Test {
	@Test
	public void startShowsTitleControlsTracksAndMenus() {
		Audio427048 activity = new ScreenHost().start();

		assertEquals(activity.getString(R.string.Audio427048_activity_title), activity.getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(activity.findViewById(R.id.time_current)));
		assertEquals("0:00", text(activity.findViewById(R.id.time_total)));
		assertEquals(activity.getString(R.string.no_track), text(activity.findViewById(R.id.track_title)));

		RecyclerView list = activity.findViewById(R.id.recycler);
		// A RecyclerView makes no child views until it is measured and laid out, and a 480 by 800
		// layout must fit every title row for the count to equal the array length.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		String[] titles = activity.getResources().getStringArray(R.array.Audio427048_track_titles);
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(list.getChildAt(i).findViewById(R.id.item_title)));

		// The second row is long-pressed. performLongClick returns true only when a listener
		// handled it, and the dialog that opens is then read as the latest dialog.
		assertTrue(list.getChildAt(1).performLongClick());
		// The menu is an AlertDialog list, so its entries come from the list view's adapter and
		// are compared as strings.
		ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++)
			names.add(entries.getItem(i).toString());
		assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
				activity.getString(R.string.audio_context_menu_ringtone),
				activity.getString(R.string.audio_context_menu_notification_sound),
				activity.getString(R.string.audio_context_menu_alarm_sound),
				activity.getString(R.string.audio_context_menu_share)), names);

		// Only the presence of each options item is checked, not its order or visibility.
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int id : new int[] { R.id.share, R.id.refresh, R.id.stop, R.id.goto_current_track,
				R.id.shuffle_mode, R.id.repeat_mode })
			assertNotNull(menu.findItem(id));
	}

	/**
	 * The cast means the view passed must be a TextView.
	 */
	static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
