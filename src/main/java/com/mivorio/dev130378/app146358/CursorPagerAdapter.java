/*
 * Turns each row of a cursor into a pager page: getItem moves the cursor to the page's row and
 * passes it to createFragment, which must read that row before anything moves the cursor again.
 */
package com.mivorio.dev130378.app146358;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row; createFragment builds the page of the row the cursor is moved to.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter
{
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager)
    {
        super(fragmentManager);
    }

    public abstract Fragment createFragment(Cursor cursor);

    /** Pages the rows of newCursor (null pages none); the old cursor is left to its loader. */
    public void changeCursor(Cursor newCursor)
    {
        cursor = newCursor;
        // Makes the pager ask getCount again and rebuild its pages from the new cursor.
        notifyDataSetChanged();
    }

    public Cursor getCursor()
    {
        return cursor;
    }

    @Override
    public Fragment getItem(int position)
    {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount()
    {
        return cursor == null ? 0 : cursor.getCount();
    }
}
