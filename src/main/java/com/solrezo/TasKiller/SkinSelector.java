/*
 * Lists a fixed set of bundled skins, each shown with its widgetX.png preview read from assets.
 * Tapping a skin opens a confirmation dialog through select. On confirmation, copy creates
 * /sdcard/TasKiller and a "theme" file there, copies eight images with xcopy, then closes the
 * activity. The list position doubles as the index into mSkins throughout.
 */
package com.solrezo.TasKiller;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SkinSelector extends ListActivity 
{
	/**
	 * Pairs a skin's asset folder name with its preview; bitmap stays null if the preview failed
	 * to load.
	 */
	private class Skin
	{
		public String name;
		public Bitmap bitmap;
	}
	/**
	 * Filled once in onCreate in the order of the names array, so list positions index it
	 * directly.
	 */
	private List<Skin> mSkins = new ArrayList<Skin>(); 
	
	private BaseAdapter mAdapter = new BaseAdapter()
	{
		@Override
		public int getCount() 
		{
			return mSkins.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mSkins.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position serves as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			// A recycled row is reused; a new one is inflated only when none is supplied.
			if( v == null)
			{
				v = View.inflate( SkinSelector.this, R.layout.skin_item, null );
			}
			
			TextView name = (TextView)v.findViewById(R.id.SkinName);
			name.setText( mSkins.get(position).name );
			
			ImageView image = (ImageView)v.findViewById(R.id.SkinImage);
			image.setImageBitmap( mSkins.get(position).bitmap);
			
			return v;
		}
	};

	@Override
	public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		
		String[] names = new String[] {
				"hero", "eclair", "translucent", "halloween", "thanksgiving"
		};
		
		for( String s : names)
		{
			Skin sk = new Skin();
			sk.name = s;
			// Each name must match a folder under skins in the assets.
			try (InputStream is = getResources().getAssets().open("skins/"+s+"/widgetX.png")) {
				sk.bitmap = BitmapFactory.decodeStream( is );
			} catch (IOException e) 
			{
				// On failure the skin is still added, but with a null bitmap, so its row shows no
				// image.
				e.printStackTrace();
			}
			mSkins.add( sk );
		}
		
		setListAdapter(mAdapter);
		
		this.getListView().setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int ID, long arg3)
			{
				select( mSkins.get(ID).name );
			}
		});
			
	}
	
	public void select( final String path )
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder( this );
		dlg.setTitle("Skin");
		dlg.setMessage(R.string.processSkin);
		
		dlg.setPositiveButton( R.string.processSkinOk, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				// path is the skin's folder name, used by xcopy to build each asset path.
				copy(path);
			}
		});
		dlg.setNegativeButton(R.string.processSkinCancel, null);
		dlg.create().show();
	}
	
	protected void copy( String path )
	{
		File f = new File("/sdcard/TasKiller/");
		// mkdir creates only the last directory, so the parent folder must already exist.
		if( !f.exists() )
			f.mkdir();
		
		File f1 = new File("/sdcard/TasKiller/theme");
		if( !f1.exists() )
			try {
				// Creates an empty "theme" file only if it does not already exist.
				f1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		// Each xcopy catches its own errors, so one missing image does not stop the rest from
		// being copied.
		xcopy( path, "widget.png");
		xcopy( path, "widget1.png");
		xcopy( path, "widget2.png");
		xcopy( path, "widget3.png");
		xcopy( path, "widget4.png");
		xcopy( path, "widget5.png");
		xcopy( path, "widgetX.png");
		
		xcopy( path, "taskbar.png");
		
		// The activity closes after all copy attempts, whether or not they succeeded.
		finish();
	}
	
	/**
	 * Copies one asset to the same file name in /sdcard/TasKiller; an IOException is logged and
	 * only this file is skipped.
	 */
	private void xcopy(String path, String file) 
	{
		try (InputStream is = getResources().getAssets().open("skins/"+path+"/"+file);
				FileOutputStream fos = new FileOutputStream("/sdcard/TasKiller/"+file)) {
			// read fills up to 100000 bytes per pass and returns -1 at end of stream, which ends
			// the loop.
			byte[] bt = new byte[100000];
			int size;
			while( (size = is.read(bt)) > 0 )
			{
				// Only the size bytes actually read are written, so a short final read adds no
				// stale bytes.
				fos.write(bt, 0, size );
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
