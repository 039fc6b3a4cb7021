/*
 * Callbacks for a job being accepted, canceled or reserved.
 */
package sk.quadevia.taxiapp.pages;

public interface IPageEvents {

	public void onJobAccepted();

	public void onJobCanceled();

	public void onJobReserved();
	
}
