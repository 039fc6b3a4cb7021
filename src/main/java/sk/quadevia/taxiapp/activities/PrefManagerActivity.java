/*
 * Lets the user manage saved configuration files in the app's SD card "data/" folder: list them,
 * apply one, save the current settings under a new name, delete one, or view the values stored in
 * it. The list is rebuilt from the folder in onResume and after every save or delete. checkedItem
 * indexes both listConfigs and the adapter, so the two must keep the same sorted order. Load and
 * delete go through managed dialogs created by showDialog and onCreateDialog, whose yes buttons
 * call loadPreferences or deleteFile. Save-as hides the button row and shows a name entry row;
 * toggleLayouts swaps them, and which row is showing is kept when the activity is recreated.
 */
package sk.quadevia.taxiapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.PreferenceUtils;
import sk.quadevia.taxiapp.R;

public class PrefManagerActivity extends Activity
{
	/**
	 * Ids passed to showDialog and matched in onCreateDialog to choose which dialog to build.
	 */
	private static final int DIALOG_DELETE = 1;
	private static final int DIALOG_LOAD = 2;

	private ArrayAdapter<String> adapter;
	/**
	 * Index of the selected row in listConfigs, or -1 when nothing is selected. It is saved in
	 * onSaveInstanceState and reset to -1 after a save or delete, because the list contents can
	 * change.
	 */
	private int checkedItem = -1;

	// widgety
	private EditText txtFileName;
	private ListView listView; // TODO zmenit nazov - nejde o zoznam log suborov
	private LinearLayout layoutButtons;
	private LinearLayout layoutSaveAs;
	private Button btnOpen;
	private Button btnSave;
	private Button btnDelete;
	private Button btnCancel;
	private Button btnOk;
	private Button btnDetails;

	/**
	 * Names of the files found in the data folder, sorted by name. Only
	 * refreshConfigListFromSdCard fills this list, and it copies the same order into the adapter.
	 */
	private ArrayList<String> listConfigs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.prefs_manager);

		// prepojenie widgetov
		listView = (ListView) findViewById(R.id.listView);
		btnOpen = (Button) findViewById(R.id.btnOpen);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnDetails = (Button) findViewById(R.id.btnDetails);

		txtFileName = (EditText) findViewById(R.id.txtFleName);
		layoutSaveAs = (LinearLayout) findViewById(R.id.layoutSaveAs);
		layoutButtons = (LinearLayout) findViewById(R.id.layoutButtons);

		// viditelnost widgetov
		layoutSaveAs.setVisibility(View.GONE);

		// event listenery
		listView.setOnItemClickListener(mOnItemClickListener);
		btnOpen.setOnClickListener(mOnClickOpenListener);
		btnSave.setOnClickListener(mOnClickSaveListener);
		btnDelete.setOnClickListener(mOnClickDeleteListener);
		btnCancel.setOnClickListener(mOnClickCancelListener);
		btnOk.setOnClickListener(mOnClickOkListener);
		btnDetails.setOnClickListener(mOnClickDetailsListener);

		// listView adapter
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		listView.setAdapter(adapter);

		// zoznam suborov sa nacita v onResume()

		if (savedInstanceState != null)
		{
			// Restores the selection. If the save-as row was visible, one toggle from the default
			// state (buttons shown, save-as hidden) brings it back.
			checkedItem = savedInstanceState.getInt("checkedItem");
			if (savedInstanceState.getBoolean("saveAs"))
				toggleLayouts();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rescanning on every resume picks up files added or removed while the activity was in the
		// background, and marks the restored checkedItem in the list again.
		refreshConfigListFromSdCard();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes the save-as row and returns to the buttons. Only when that row is
		// hidden does Back leave the activity.
		if (layoutSaveAs.getVisibility() == View.VISIBLE)
			toggleLayouts();
		else
			super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("checkedItem", checkedItem);
		outState.putBoolean("saveAs", layoutSaveAs.getVisibility() == View.VISIBLE);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Log.i("onCreateDialog", "onCreateDialog");
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_DELETE:
			dialog = createDialogDelete();
			break;
		case DIALOG_LOAD:
			dialog = createDialogLoad();
			break;
		default:
			break;
		}
		return dialog;
	}

	private Dialog createDialogDelete()
	{
		// Rescans first so that checkedItem points into the current folder listing before the name
		// is read for the title.
		refreshConfigListFromSdCard();       
		String filename = listConfigs.get(checkedItem);
		String message = getText(R.string.question_delete_record).toString();	
		MyDialog dialog = new MyDialog(this, message, MyDialog.TYPE_WARNING)
		.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// deleteFile reads checkedItem when the button is pressed; it does not use the
				// filename captured for the title.
				deleteFile();
			}
		})
		.setNegativeButton(getText(R.string.no), null);
		dialog.setTitle(filename);
		return dialog;
	}

	private Dialog createDialogLoad()
	{ 
		// Same rescan as for delete, so the title shows the file that checkedItem currently points
		// to.
		refreshConfigListFromSdCard();
		// nastavenie textu dialogu a jeho chovania
		String filename = listConfigs.get(checkedItem);
		String message = getText(R.string.question_load_prefs).toString();	
		MyDialog dialog = new MyDialog(this, message, MyDialog.TYPE_WARNING)
		.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				loadPreferences();
			}
		})
		.setNegativeButton(getText(R.string.no), null);
		dialog.setTitle(filename);
		return dialog;
	}

	// metoda aplikuje zvolenu konfiguraciu
	private void loadPreferences()
	{
		// applyAppConfig reports success as a boolean. On success, the ?1 placeholder in
		// prefs_loaded is replaced by the file name, for example night.cfg.
		if (PreferenceUtils.applyAppConfig(listConfigs.get(checkedItem)))
		{
			String msg = getText(R.string.prefs_loaded).toString();
			msg = msg.replace("?1", listConfigs.get(checkedItem));
			MyToast.makeText(PrefManagerActivity.this, msg).show();
		}
		else
			MyToast.makeText(PrefManagerActivity.this, R.string.error).show();
	}

	private void deleteFile()
	{
		String filename = listConfigs.get(checkedItem);
		// Deletes from the same folder that refreshConfigListFromSdCard lists. The selection is
		// cleared before the rescan because the deleted name no longer has a row.
		File file = new File(MyApp.PATH_SDCARD + "data/" + filename);
		file.delete();
		checkedItem = -1;
		refreshConfigListFromSdCard();
	}

	// listener nastane pri vybrani polozky zo zoznamu
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// position equals the index in listConfigs because the adapter is filled from that
			// list in the same order.
			checkedItem = position;
			// zobrazenie vybraneho suboru v textovej casti
			String fileName = listConfigs.get(checkedItem).replace(".cfg", "");
			txtFileName.setText(fileName);
			txtFileName.setSelection(fileName.length());       
		}
	};

	// listener nastane pri kliknuti tlacidla LOAD
	private View.OnClickListener mOnClickOpenListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Loading requires a selected row; without one the click does nothing.
			if (checkedItem != -1)
				showDialog(DIALOG_LOAD);
		}
	};

	// listener nastane pri kliknuti tlacidla SAVE_AS
	private View.OnClickListener mOnClickSaveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Clears the name field, focuses it, and shows the entry row in place of the buttons.
			txtFileName.setText(""); 
			txtFileName.requestFocus();
			toggleLayouts();
		}
	};

	// listener nastane pri kliknuti tlacidla DELETE
	private View.OnClickListener mOnClickDeleteListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Deleting also requires a selection, and the file named exactly backup.cfg cannot be
			// deleted from this screen.
			if (checkedItem != -1 && listConfigs.get(checkedItem).compareTo("backup.cfg") != 0)
				showDialog(DIALOG_DELETE);
		}
	};

	// listener nastane pri kliknuti tlacidla CANCEL pri operacii SAVE
	private View.OnClickListener mOnClickCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			toggleLayouts();
		}
	};

	// listener nastane pri kliknuti tlacidla OK pri operacii SAVE
	private View.OnClickListener mOnClickOkListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The typed name is trimmed and .cfg is appended, so " day " is saved as "day.cfg".
			String fileName = txtFileName.getText().toString().trim();
			// nazov zlozeny iba z bielych znakov sa povazuje za neplatny vstup
			if (fileName.length() == 0 )
			{
				MyToast.makeText(PrefManagerActivity.this, R.string.invalid_input).show();
			}
			else
			{
				if(PreferenceUtils.saveAppConfig(fileName + ".cfg"))
				{
					String msg = getText(R.string.prefs_saved).toString();
					msg = msg.replace("?1", fileName + ".cfg");  // zobrazenie nazvu suboru namiesto ?1 
					MyToast.makeText(PrefManagerActivity.this, msg).show();
				}
				else
					MyToast.makeText(PrefManagerActivity.this, R.string.error).show();
				// Whatever the outcome, the selection is cleared, the list is rescanned so a new
				// file appears, and the button row comes back.
				checkedItem = -1;
				refreshConfigListFromSdCard();
				toggleLayouts();
			}
		}
	};

	// listener nastane pri kliknuti tlacidla DETAILS
	private View.OnClickListener mOnClickDetailsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{	
			if (checkedItem != -1)
			{
				// zobrazenie hodnot ulozenych vo vybranom konfiguracnom subore
				String filename = listConfigs.get(checkedItem);
				// loadAppConfig returns a TreeMap, so entries are shown in key order. Each known
				// key adds its description, then "key = value unit", as HTML markup.
				TreeMap<String, String> preferences = PreferenceUtils.loadAppConfig(filename);
				String message = "";
				for (Map.Entry<String, String> entry : preferences.entrySet()) 
				{
					// keys with no entry in PreferenceUtils.preferences are skipped
					if (PreferenceUtils.preferences.containsKey(entry.getKey())) {
						message += "<SMALL><FONT COLOR='#ADD8E6'>"; // modra
					message += PreferenceUtils.preferences.get(entry.getKey()).description;
					message += "</FONT><br>";
					message += "<FONT COLOR='black'>";
					message += "<b>";
					message += entry.getKey() + " = ";
					message += "</FONT>";
					message += "<FONT COLOR='white'>";
					message += entry.getValue() + " ";
					message += PreferenceUtils.preferences.get(entry.getKey()).unit;
					message += "</b>";
					message += "</FONT></SMALL><br>";
					}
				}
				// The whole markup string is passed to MyDialog as its message. This dialog is
				// shown directly rather than through showDialog, so it is rebuilt on every click.
				MyDialog dialog = new MyDialog(PrefManagerActivity.this, message, MyDialog.TYPE_INFO);       
				dialog.setTitle(filename);
				dialog.show();
			}
		}
	};

	// metoda nacita zoznam suborov s konfiguraciou zo sd karty do zoznamu
	private void refreshConfigListFromSdCard()
	{
		// The three file buttons are enabled only while isSDCardMounted(false) returns true. The
		// list is rebuilt only when isSDCardMounted(true) returns true; otherwise the previous
		// list stays on screen.
		btnOpen.setEnabled(MyAppUtils.isSDCardMounted(false));
		btnDelete.setEnabled(MyAppUtils.isSDCardMounted(false));
		btnSave.setEnabled(MyAppUtils.isSDCardMounted(false));

		if (MyAppUtils.isSDCardMounted(true))
		{
			final File dir = new File(MyApp.PATH_SDCARD + "data/");
			FilenameFilter filter = new FilenameFilter() 
			{
				public boolean accept(File dir, String name) 
				{
					// Any name containing .cfg is accepted, not only names ending in it; for
					// example, "a.cfg.old" passes.
					return name.contains(".cfg");
				}
			};

			listConfigs.clear();
			// File.list returns null when the folder is missing or cannot be read, and in that
			// case listConfigs stays empty.
			String[] array = dir.list(filter);
			if (array != null)
				listConfigs.addAll(Arrays.asList(dir.list(filter)));
			// Sorting keeps the same order across rescans, so a saved checkedItem still refers to
			// the same position.
			Collections.sort(listConfigs);
			adapter.clear();
			for (String log : listConfigs)
				adapter.add(log);
			// After the adapter is refilled, the row at checkedItem is marked checked so that a
			// selection restored in onCreate shows again.
			adapter.notifyDataSetChanged();
			// oznacenie vybranej polozky v zozname
			listView.setItemChecked(checkedItem, true);
		}   
	}

	// metoda zmeni viditelnost widgetov pri prace s dialogom SaveAs
	private void toggleLayouts()
	{
		// Each row flips on its own, so they stay opposite only because onCreate starts them
		// opposite (buttons visible, save-as gone).
		layoutButtons.setVisibility(layoutButtons.getVisibility() == (View.VISIBLE) ? View.GONE : View.VISIBLE);
		layoutSaveAs.setVisibility(layoutSaveAs.getVisibility() ==  (View.VISIBLE) ? View.GONE : View.VISIBLE);
	}
}
