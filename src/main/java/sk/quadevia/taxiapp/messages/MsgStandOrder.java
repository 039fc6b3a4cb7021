package sk.quadevia.taxiapp.messages;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.domain.StandOrder;
import sk.quadevia.taxiapp.service.LocalService;

/**
 * Poradie vozidiel na stanovisku
 */
public class MsgStandOrder implements ISocketMessage {
//Atributy
	public static final String EXTRA_ORDER = "sk.quadevio.nca.messages.StandOrder";
	private ArrayList<StandOrder> orderList;
	private String notification;
//Konstruktor
	public MsgStandOrder() { } //main constructor
//Konstanty
	public static final String PREFIX = "stand";
	
//Public a Private methody
	@Override
	public synchronized boolean parse(String str_message) {
		boolean ok = false;
		
		notification = IncomingMessageUtils.parseSuffix(str_message);
		if (notification != null) {
			ok = true;
			orderList = new ArrayList<StandOrder>();
			
			String[] str = str_message.split(";");
			// Fields 2..length-2 hold the car ids, numbered on across the fields.
			for (int i = 1; i < str.length -1 ; i++) { //prvy je PREFIX
				if (i > 1) {
					//ID vozidiel v poradi na stanovisku
					String[] data = str[i].split(",");
					for (int j=0; j < data.length; j++) {
						try {
							// Positions start at 1, for example "7,3" gives car 7 at position 1
							// and car 3 at position 2.
							StandOrder ord =  new StandOrder(orderList.size()+1, Integer.parseInt(data[j]));
							orderList.add(ord);
						} catch (NumberFormatException ex) {Log.e("MsgGetStands.parse()", "Problem pri parsovani cisla: "+ex.getMessage());}
					}
				}
			}
		}
		
		return ok;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		//Doplnam nazvy vozidiel podla carId
		for (StandOrder ord : orderList) ord.setCarName(MyApp.mDbHelper.getCarName(ord.getCarId()));
		
		//notify ACTIVITY 
		Intent intent = new Intent("sk.quadevio.nca.messages.OrderOnStand");
		// The list is put as a Serializable extra, so StandOrder must be serializable.
		intent.putExtra(EXTRA_ORDER, orderList); 
		LocalBroadcastManager.getInstance(MyApp.mContext).sendBroadcast(intent);
		
		return true; //Ulozit spravu
	}

	@Override
	public synchronized String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification); 
	}


	@Override
	public boolean doActionInTask() {
		return true;
	}

}
