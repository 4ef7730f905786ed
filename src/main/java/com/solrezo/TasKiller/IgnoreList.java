/*
 * Shows the packages in the stored ignore list and lets the user remove one, either from a
 * quick-action popup on tap or from a context menu on long press. Both paths end in Delete. Delete
 * removes the package through TasKiller, loads the list from storage into the shared
 * TaskListAdapter again, rebuilds its rows and notifies the view. The adapter must be given the
 * ignore list before refreshFromIgnoreList so the rows come from current data.
 */
package com.solrezo.TasKiller;

import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.solrezo.TasKiller.action.ActionItem;
import com.solrezo.TasKiller.action.QuickAction;

public class IgnoreList extends ListActivity {

	/**
	 * Adapter whose rows come from the ignore list; onCreate fills it and Delete refreshes it.
	 */
	private TaskListAdapter _ignored;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PackageManager pm = getPackageManager();
        _ignored = new TaskListAdapter( (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE ), pm );
        
        _ignored.setIgnoreList(TasKiller.GetIgnoreList(this)); //refresh ignorelist
        setListAdapter( _ignored ); //defines list adapter
        _ignored.refreshFromIgnoreList();
        this.registerForContextMenu(this.getListView()); //add context menu to listview
        
        this.getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {
	    	public void onItemClick( AdapterView<?> parent, View v,
	    			final int ID, long id) {
	    		ActionItem ignore = new ActionItem();
	            ignore.setTitle(getResources().getString(R.string.remove));
	            ignore.setIcon(getResources().getDrawable(R.drawable.action_ignore));
	            
	    		
	    		final QuickAction action = new QuickAction(v);
	    		 //add action item into QuickAction
	            ignore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						action.dismiss();
						Delete(ID);
					}
				});

	            action.addActionItem(ignore);
	            
	            //animation style of the dialog
	            action.setAnimStyle(2);
	            
	            //show on dialog
	            action.show();
	    	}
    	});
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	menu.setHeaderTitle(R.string.ignoreMenuTitle);
    	// Item id 0 is the only entry added, and onContextItemSelected treats 0 as delete.
    	menu.add(0, 0, 0, R.string.ignoreMenuDelete);
    }

    public boolean onContextItemSelected(MenuItem item) {
    	int i = item.getItemId();
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	if( i == 0 ) //delete
    	{
    		// The adapter row id is cast to int and passed to Delete, which uses it as a position.
    		Delete( (int)info.id );
    	}
    	return true;
    }
    
    private void Delete( int id )
    {
    	// The id is used as an adapter position to find the task.
    	Task task = (Task)_ignored.getItem( id ); //get task from ID
    	String app = task.getPackage();
    	TasKiller.RemoveFromIgnoreList(this, app);
    	// The stored list must be read again after the removal; otherwise the adapter keeps
    	// showing the removed package.
    	_ignored.setIgnoreList( TasKiller.GetIgnoreList(this)); //refresh ignorelist
        _ignored.refreshFromIgnoreList();
        _ignored.notifyDataSetChanged();
    }
}
