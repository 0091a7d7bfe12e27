/*
 * Shows the sections as a list of titles and opens the matching screen when a row is tapped.
 * SECTIONS and SECTION_TITLES are parallel arrays: the entry at index i of one belongs to the
 * entry at index i of the other, so both must list the sections in the same order. The Up target
 * comes from a string array, and analytics see this screen as the app's name with the type "Main".
 */
package net.mivorio.dev710560.app829175;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections by their titles and opens the one tapped. Every section goes
 * Up to this screen, as R.array.activity_000_classes names it.
 */
public class Activity000 extends MivorioActivity
{
    /**
     * The row order on screen is this array's order, and a tapped row's position is used directly
     * as an index here.
     */
    static final Class<?>[] SECTIONS = {
            Audio362171.class,
            Audio362173.class,
            Audio362180.class,
            Audio362182.class,
            Audio362185.class,
            Audio362190.class,
            Audio362424.class,
            Audio362426.class,
            Audio362438.class,
            Audio362441.class,
            Audio362444.class,
            Audio362449.class,
            Audio362452.class,
            Audio362454.class,
            Audio362460.class,
            Audio362464.class,
            Audio362467.class,
            Audio362472.class,
            Website616771.class,
    };
    /**
     * Must have at least as many entries as SECTIONS, since the title loop runs to
     * SECTIONS.length; a shorter array throws ArrayIndexOutOfBoundsException when the screen is
     * built.
     */
    static final int[] SECTION_TITLES = {
            R.string.Audio362171_activity_title,
            R.string.Audio362173_activity_title,
            R.string.Audio362180_activity_title,
            R.string.Audio362182_activity_title,
            R.string.Audio362185_activity_title,
            R.string.Audio362190_activity_title,
            R.string.Audio362424_activity_title,
            R.string.Audio362426_activity_title,
            R.string.Audio362438_activity_title,
            R.string.Audio362441_activity_title,
            R.string.Audio362444_activity_title,
            R.string.Audio362449_activity_title,
            R.string.Audio362452_activity_title,
            R.string.Audio362454_activity_title,
            R.string.Audio362460_activity_title,
            R.string.Audio362464_activity_title,
            R.string.Audio362467_activity_title,
            R.string.Audio362472_activity_title,
            R.string.Website616771_activity_title,
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_000);

        // Titles are resolved once, when the content is set; a string changed later is not picked
        // up until the screen is rebuilt.
        String[] titles = new String[SECTIONS.length];
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = getString(SECTION_TITLES[i]);
        }

        ListView list = (ListView) findViewById(R.id.list);
        // The platform's simple_list_item_1 row shows one line of text per title.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows are built from titles in SECTIONS order, so position is also the index into
                // SECTIONS. For example, tapping the first row opens Audio362171 and the last row
                // opens Website616771.
                startActivity(new Intent(Activity000.this, SECTIONS[position]));
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Main";
    }
}
