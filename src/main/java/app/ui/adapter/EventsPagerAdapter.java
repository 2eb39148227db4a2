/*
 * Supplies a two-page view pager with a diary calendar page and an invites page. Titles are read
 * from string resources once in the constructor, and getItem builds a new fragment for each
 * position, so the titles array and the switch must list the pages in the same order.
 */
package app.ui.adapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.feelmatic.trial.R;

import app.event.DiaryCalendarFragment;
import app.event.InvitesFragment;

public class EventsPagerAdapter extends FragmentPagerAdapter
{
	private static int TAB_COUNT = 2;
	private String[] titles;
	
	public EventsPagerAdapter(AppCompatActivity v)
	{
		// Only the page on screen is resumed; the other page stays at most started.
		super(v.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		titles = new String[TAB_COUNT];
		titles[0] = v.getString(R.string.title_tab_events_calendar);
		titles[1] = v.getString(R.string.title_tab_events_invites);
	}

	@Override
	public int getCount ()
	{
		return TAB_COUNT;
	}
	
	@Override
	public CharSequence getPageTitle (int position)
	{
		return titles[position];
	}

	@Override
	public Fragment getItem (int position)
	{
		Fragment f;
		switch (position)
		{
			case 0:
				f = DiaryCalendarFragment.newInstance();
				break;
			
			case 1:
				f = InvitesFragment.newInstance();
				break;
			
			default:
				f = null;
				break;
		}
		return f;
	}

}
