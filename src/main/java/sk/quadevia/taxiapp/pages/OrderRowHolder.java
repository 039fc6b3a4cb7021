/*
 * Per-row cache, stored as a list row's tag, of its widgets and one reusable Order.
 */
package sk.quadevia.taxiapp.pages;

import android.widget.TextView;

import sk.quadevia.taxiapp.domain.Order;
import sk.quadevia.taxiapp.widgets.TextProgressBar;

public class OrderRowHolder {
	
	Order order = new Order();
	TextView txtDateSent;
	TextView txtDateJob;
	TextView txtStatus;
	TextView txtPage;
	TextView txtDispatcher;		
	TextView txtArea;
	TextProgressBar txtTimeout;
	
}
