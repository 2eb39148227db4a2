/*
 * Builds the home screen pager, whose pages depend on feature flags that are read once at
 * construction. The constructor appends a title and a HomeTab marker in lockstep to two parallel
 * lists. getItem maps a position through the tab list to a new fragment, so the page count and
 * order are fixed for this adapter's life.
 */
package app.ui.adapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.feelmatic.trial.R;

import app.archive.ArchiveFragment;
import app.archive.ExportFragment;
import app.archive.HomeProjectsFragment;
import app.archive.TransitionModel;
import app.audio.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class HomePagerAdapter extends FragmentPagerAdapter
{
	private final String logTag = "PageAdapterTabHome";
	private List titles;
	private List tabs;

	/**
	 * Marks which fragment each position holds, so getItem doesn't depend on which optional pages
	 * were added.
	 */
	private enum HomeTab
	{
		Archive, Projects, Exports, Wall;
	}

	public HomePagerAdapter(AppCompatActivity activity)
	{
		super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		titles = new ArrayList();
		tabs = new ArrayList();
		titles.add(activity.getString(R.string.title_tab_home_archive));
		tabs.add(HomeTab.Archive);

		// Projects and Exports are added or left out together. Archive is always first, so Wall
		// lands at position 1 without them or at position 3 with them.
		if (FeatureFlags.TimingFlags.projectsEnabled)
		{
			titles.add(activity.getString(R.string.title_tab_home_projects));
			tabs.add(HomeTab.Projects);

			titles.add(activity.getString(R.string.title_tab_home_video));
			tabs.add(HomeTab.Exports);
		}

		if (!FeatureFlags.wallHidden)
		{
			titles.add(activity.getString(R.string.title_tab_home_wall));
			tabs.add(HomeTab.Wall);
		}
	}
	
	@Override
	public int getCount ()
	{
		return titles.size();
	}

	@Override
	public CharSequence getPageTitle (int position)
	{
		return (CharSequence) titles.get(position);
	}

	@Override
	public Fragment getItem (int position)
	{
		Fragment f;
		HomeTab tab = (HomeTab) tabs.get(position);
		switch (tab)
		{
			case Archive:
				f = ArchiveFragment.newInstance();
				break;

			case Projects:
				f = HomeProjectsFragment.newInstance();
				break;

			case Exports:
				f = ExportFragment.newInstance();
				break;

			case Wall:
				f = TransitionModel.newInstance();
				break;

			default:
				f = null;
				break;
		}
		return f;
	}

}
