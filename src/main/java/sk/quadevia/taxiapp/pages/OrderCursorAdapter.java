/*
 * Feeds order rows from a database cursor into a list. newView inflates row_order once per row
 * view and caches its widgets in an OrderRowHolder stored as the view's tag. bindView then refills
 * that holder's reusable Order from the current cursor row and writes the dispatcher, order text,
 * pickup address, dates and an activation countdown. getItem builds a separate Order for callers.
 */
package sk.quadevia.taxiapp.pages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Adress;
import sk.quadevia.taxiapp.domain.Order;
import sk.quadevia.taxiapp.messages.MyDateUtils;
import sk.quadevia.taxiapp.service.MyLog;
import sk.quadevia.taxiapp.widgets.ITimeoutListener;
import sk.quadevia.taxiapp.widgets.TextProgressBar;

public class OrderCursorAdapter extends CursorAdapter {

	public OrderCursorAdapter(Context context, Cursor c) {
		// Passes autoRequery as false, so the cursor is not re-queried automatically when its
		// content changes.
		super(context, c, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The tag is set in newView, so each recycled row keeps one holder and one Order instance
		// across bindings.
		final OrderRowHolder holder = (OrderRowHolder) view.getTag();

		try {
			// If filling fails, the order keeps whatever values it held before or got partially,
			// and the row is still drawn from them.
			holder.order.fillAttributes(cursor);
		} catch (Exception ex) {
			MyApp.mLog.writeln("OrderCursorAdapter.bindView: "
					+ ex.getMessage(), MyLog.WARNING);
		}

		holder.txtDispatcher.setText(holder.order.getDispatcherName());
		holder.txtPage.setText(holder.order.getOrder());
		
		holder.txtArea.setText(holder.order.getAdressFrom().getAdress(Adress.ADRESS_AREA, Adress.ADRESS_STREET, Adress.ADRESS_NUMBER));
		
		// dátum odoslania zákazky
		holder.txtDateSent.setText(MyDateUtils.dateFormatMessage
				.format(holder.order.getDateSent()));

		// A job date of zero or less is shown as "-" instead of a formatted date.
		if (holder.order.getDateJob() > 0) {
			holder.txtDateJob.setText(MyDateUtils.dateFormatMessage
					.format(holder.order.getDateJob()));
		} else {
			holder.txtDateJob.setText("-");
		}

		// Inactive orders show a white countdown of their activation timeout that hides itself
		// when it expires; a fresh listener is set on every bind so it refers to this row's
		// holder.
		if (!holder.order.isActive()) {
			holder.txtTimeout.setVisibility(View.VISIBLE);
			holder.txtTimeout.setTextColor(Color.WHITE);

			holder.txtTimeout
					.setTimeoutListener(new ITimeoutListener() {
						
						@Override
						public void timeout() {
							
							holder.txtTimeout
									.setVisibility(View.GONE);
						}
						
					});
			
		    holder.txtTimeout.start(holder.order.getActivationTimeout());
		}
		else {
			holder.txtTimeout.setVisibility(View.GONE);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = View.inflate(context, R.layout.row_order, null);
		OrderRowHolder holder = new OrderRowHolder();

		holder.txtDateSent = (TextView) view.findViewById(R.id.txtDateSent);
		holder.txtDateJob = (TextView) view.findViewById(R.id.txtDateJob);
		holder.txtArea = (TextView) view.findViewById(R.id.txtPlaceFrom);
		holder.txtDispatcher = (TextView) view.findViewById(R.id.txtDispatcher);
		holder.txtPage = (TextView) view.findViewById(R.id.txtPage);
		holder.txtTimeout = (TextProgressBar) view
				.findViewById(R.id.txtTimeout);

		view.setTag(holder);

		return view;
	}
	
	/**
	 * Returns a new Order built from the cursor positioned at position, or null when filling it
	 * throws, so callers must check for null.
	 */
	public Order getItem(int position) {		
		
		Order order = new Order();
		
		try {
			order.fillAttributes((Cursor)super.getItem(position));
		} catch (Exception ex) {
			MyApp.mLog.writeln("OrderCursorAdapter.getItem: "
					+ ex.getMessage(), MyLog.WARNING);
			order = null;
		}		
		
		return order;		
	}
}
