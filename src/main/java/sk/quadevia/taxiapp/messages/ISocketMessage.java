package sk.quadevia.taxiapp.messages;

import sk.quadevia.taxiapp.service.LocalService;

/**
 * Handler for one incoming socket message. IncomingMessageUtils creates instances via newInstance,
 * so each implementation needs an accessible no-argument constructor.
 */
public interface ISocketMessage {

	/**
	 * parsuje sa cela sprava, ktora je oddelena znakmi ; a obsahuje prefix spravy
	 * a na konci notifikaciu ukoncenu znakom $
	 * 
	 * @param line
	 * @return true ak sa sprava podarilo sparsovat
	 * @throws Exception
	 */
	public boolean parse(String line) throws Exception;
	
	/**
	 * vykona akciu ako je uprava alebo vlozenie dat do db
	 * 
	 * @param mService
	 * @return
	 */
	public boolean action(LocalService mService);
	
	/**
	 * vytvori spravu, ktora sa posle naspat serveru
	 * 
	 * @return
	 */
	public String getReply();
	
	/**
	 * vznikol preto lebo niektore akcie su dlho trvajuce a OK sa musi hned vratit
	 * tato metoda je urcena len na efektivitu
	 * @return 
	 */
	public boolean doActionInTask();
}
