/*
 * Compose page for a message to a dispatcher chosen in a spinner backed by a dispatcher cursor.
 * Sending checks the target and the text and replaces separator characters. It then stores the
 * message in the sent table, sends it through the bound service with its local id, and switches to
 * the sent part of the messages page. A dispatcher can also be picked on the dispatcher page,
 * which returns the id through onActivityResult. A dialog built from a localized template file can
 * fill in the text.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;

/**
 * Nova sprava dispecerovi (spinnerTarget) so sablonami sprav. Sprava sa ulozi medzi odoslane
 * a odosle ako msg.
 */
public class PageComposeMessage extends MyPage {

	private Spinner spinnerTarget;
	private EditText editMessage;
	private Cursor mCursorDispatchers;
	private String[] templates;
	/**
	 * Created at the end of onCreatePage and dismissed in onDestroyPage; the templates button uses
	 * it only after it has been created.
	 */
	private Dialog dialogTemplates;

	public PageComposeMessage(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_COMPOSE_MESSAGE;
	}

	@Override
	public void onCreatePage() {
		// When initialiseLayout returns false, nothing below runs and the fields stay null, which
		// is why onDestroyPage checks for null.
		if (!initialiseLayout(R.layout.page_messages_compose)) return;

		spinnerTarget = (Spinner) mLayout.findViewById(R.id.spinnerTarget);
		editMessage = (EditText) mLayout.findViewById(R.id.editMessage);

		mCursorDispatchers = MyApp.mDbHelper.getTableDispatcher().getCursorDispatchers();
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(mActivity, R.layout.spinner_item, mCursorDispatchers,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerTarget.setAdapter(adapter);

		Button btnDispatchers = (Button) mLayout.findViewById(R.id.btnDispatchers);
		btnDispatchers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// vyber dispecera zo zoznamu (aj online)
				openPage(PAGE_DISPATCHERS, null);
			}
		});

		Button btnTemplates = (Button) mLayout.findViewById(R.id.btnTemplates);
		btnTemplates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogTemplates.show();
			}
		});

		Button btnSend = (Button) mLayout.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// Templates are read once for each page creation, so changes to the file show only after
		// the page is built again.
		dialogTemplates = createTemplatesDialog();
	}

	@Override
	public void onDestroyPage() {
		if (dialogTemplates != null) {
			dialogTemplates.dismiss();
		}
		if (mCursorDispatchers != null) {
			mCursorDispatchers.close();
		}

		super.onDestroyPage();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MainActivity.REQUEST_GET_DISPATCHERS && resultCode == Activity.RESULT_OK && data != null) {
			// The default -1 matches no row, so a missing extra leaves the current selection
			// unchanged.
			selectDispatcher(data.getLongExtra(PageDispatchers.EXTRA_DISPATCHER_ID, -1));
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mActivity.getMenuInflater().inflate(R.menu.compose_message, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Bundle args = new Bundle();
		if (id == R.id.inbox) {
			args.putInt(PageMessages.DATA_ACTUAL_PAGE, PageMessages.PART_INBOX);
			openPage(PAGE_MESSAGES, args);
		} else if (id == R.id.sent) {
			args.putInt(PageMessages.DATA_ACTUAL_PAGE, PageMessages.PART_SENT);
			openPage(PAGE_MESSAGES, args);
		}
		// Returns false for every item, including the two it handles.
		return false;
	}

	private void selectDispatcher(long dispatcherId) {
		// Searches the spinner by cursor row id; an unknown id changes nothing.
		for (int i = 0; i < spinnerTarget.getCount(); i++) {
			if (spinnerTarget.getItemIdAtPosition(i) == dispatcherId) {
				spinnerTarget.setSelection(i);
				break;
			}
		}
	}

	private void sendMessage() {
		String message = editMessage.getText().toString().trim();

		// INVALID_POSITION means nothing is selected, as happens with an empty dispatcher list.
		if (spinnerTarget.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
			MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_17).show();
			return;
		}
		if (message.length() == 0) {
			MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_18).show();
			return;
		}

		// bodkociarky a apostrofy by rozbili spravu
		message = message.replace(";", ",");
		// Example: a;b'c is sent as a,b"c.
		message = message.replace("'", "\"");

		long dispatcherId = spinnerTarget.getSelectedItemId();

		// najprv ulozim spravu lokalne, jej id posle server spat v msgid
		long id = MyApp.mDbHelper.getTableSent().saveMessage(dispatcherId, null, message);
		// The row id from saveMessage goes into the outgoing msg, so the row must be saved before
		// sending.
		mBoundService.sendMessage(OutgoingMessageUtils.getMessageMsg(dispatcherId, id, message), true);

		MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_25).show();
		editMessage.setText("");
		MyAppUtils.hideKeyboard(mActivity);

		// zobrazim odoslane spravy
		Bundle args = new Bundle();
		args.putInt(PageMessages.DATA_ACTUAL_PAGE, PageMessages.PART_SENT);
		openPage(PAGE_MESSAGES, args);
	}

	private Dialog createTemplatesDialog() {
		String fileName = MyAppUtils.getLocalizedFileName(MyApp.FILE_TEMPLATES, "txt");

		// polozka 0 vymaze text spravy
		ArrayList<String> lst = MyAppUtils.loadListFromSdCard(fileName, false);
		lst.add(0, mActivity.getText(R.string.delete_message).toString());
		// Example: a file with two lines gives three entries, with index 0 as the clear-text item
		// and indexes 1 and 2 as the templates.
		templates = lst.toArray(new String[lst.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
			.setTitle(mActivity.getText(R.string.templates) + " (" + fileName + ")")
			.setSingleChoiceItems(templates, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Choosing index 0 clears the text; setSelection then puts the caret at the
					// end of whatever was set.
					String message = which > 0 ? templates[which] : "";
					editMessage.setText(message);
					editMessage.setSelection(message.length());
					dialog.dismiss();
				}
			});

		return builder.create();
	}
}
