/*
 * Callbacks for order list changes: new orders, deletion, and acceptance, cancellation or
 * reservation of an order.
 */
package sk.quadevia.taxiapp.pages;

public interface IOrderEvents {
	
	public void onNewOrders();

	public void onOrdersDeleted();
	
	public void onNewOrder();

	public void onOrderAccepted();

	public void onOrderCanceled();

	public void onOrderReserved();
}
