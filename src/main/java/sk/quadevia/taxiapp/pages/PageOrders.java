/*
 * Lists the orders stored in the local database's orders table and lets the driver take one. A tap
 * on an active row opens a yes/no dialog, and its yes sends an acceptance through the bound
 * service. Every IOrderEvents callback rebuilds the cursor and adapter through refreshOrders. Some
 * callbacks also show a toast, and an accepted order switches to the jobs page. The page owns its
 * cursor and its dialog and releases both in onDestroyPage.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyDialog;
import sk.quadevia.taxiapp.MyToast;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Adress;
import sk.quadevia.taxiapp.domain.Order;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;

/**
 * Zoznam objednavok prihlaseneho auta. Objednavku mozno prevziat az po jej aktivacii (timeout),
 * server odpovie orda (objednavka sa stane zakazkou) alebo ordr (dostal ju iny vodic).
 */
public class PageOrders extends MyPage implements IOrderEvents {

	/**
	 * Stays null when initialiseLayout fails, and refreshOrders checks it, so event callbacks that
	 * arrive then change nothing.
	 */
	private ListView listView;
	private TextView txtInfo;
	/**
	 * Owned by this page: refreshOrders closes the previous cursor after swapping it out, and
	 * onDestroyPage closes the last one.
	 */
	private Cursor mCursorOrders;
	private OrderCursorAdapter mAdapter;
	private MyDialog dialogAccept;

	public PageOrders(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_ORDERS;
	}

	@Override
	public void onCreatePage() {
		if (!initialiseLayout(R.layout.page_orders)) return;

		txtInfo = (TextView) mLayout.findViewById(R.id.txtInfo);
		listView = (ListView) mLayout.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Order order = mAdapter.getItem(position);
				// objednavku mozno prevziat az po aktivacii
				if (order != null && order.isActive()) {
					showAcceptDialog(order);
				}
			}
		});

		refreshOrders();
	}

	@Override
	public void onRefreshPage() {
		super.onRefreshPage();
		refreshOrders();
	}

	@Override
	public void onDestroyPage() {
		if (dialogAccept != null) {
			dialogAccept.dismiss();
		}
		if (mCursorOrders != null) {
			mCursorOrders.close();
		}
		mAdapter = null;

		super.onDestroyPage();
	}

	private void showAcceptDialog(final Order order) {
		// Closes any dialog still open from an earlier tap, so at most one acceptance question is
		// showing.
		if (dialogAccept != null) dialogAccept.dismiss();

		dialogAccept = new MyDialog(mActivity, MyDialog.TYPE_QUESTION)
			.setPositiveButton(mActivity.getText(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// While no service is bound, yes only closes the dialog and no acceptance is
					// sent.
					if (mBoundService != null) {
						OutgoingMessageUtils.sendAcceptanceOfJob(mBoundService, order.getDispatcherId(),
								order.getMessageServerId(), order.getJobServerId());
					}
				}
			})
			.setNegativeButton(mActivity.getText(R.string.no), null);
		// The title carries the order label, and the message adds the pickup address built from
		// area, street and number.
		dialogAccept.setTitle(mActivity.getText(R.string.order) + " " + order.getOrder());
		dialogAccept.setMessage(mActivity.getText(R.string.question_accept_order) + "<br>"
				+ order.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
		dialogAccept.show();
	}

	private void refreshOrders() {
		if (listView == null) return;

		// The old cursor is closed only after the list holds the new adapter, so the ListView
		// never reads from a closed cursor.
		Cursor old = mCursorOrders;
		mCursorOrders = MyApp.mDbHelper.getTableOrders().getCursorOrders();
		// novy adapter, aby sa riadky (a ich timeouty) vytvorili nanovo
		mAdapter = new OrderCursorAdapter(mActivity, mCursorOrders);
		listView.setAdapter(mAdapter);
		if (old != null) old.close();

		// The empty-list hint shows only when the query returned zero rows.
		txtInfo.setVisibility(mCursorOrders.getCount() == 0 ? View.VISIBLE : View.GONE);
	}


	/*
	 * interface IOrderEvents
	 */

	@Override
	public void onNewOrders() {
		refreshOrders();
	}

	@Override
	public void onOrdersDeleted() {
		refreshOrders();
	}

	@Override
	public void onNewOrder() {
		refreshOrders();
	}

	@Override
	public void onOrderAccepted() {
		// The reload runs before the page switch, so the list matches the database as it stands
		// after acceptance.
		refreshOrders();
		MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_7).show();
		// objednavka je teraz zakazkou
		openPage(PAGE_JOBS, null);
	}

	@Override
	public void onOrderCanceled() {
		refreshOrders();
		MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_9).show();
	}

	@Override
	public void onOrderReserved() {
		refreshOrders();
		MyToast.makeText(mActivity, MyApp.MyMessage.MESSAGE_8).show();
	}
}
