/*
 * Packs a licence expiry date and a permission number into a base-36 key tied to an IMEI, and
 * reverses that key to check a licence. encrypt joins an 8-digit date (yyyyMMdd or
 * UNLIMITED_DATE), the decimal permissions and a 3-digit digit-sum checksum, then XORs that number
 * with encryptionKey and with the IMEI. decrypt undoes both XORs and stores the decimal result in
 * decryptedNumber. The validity, permission and date methods all read that field, so decrypt must
 * succeed on the same instance first. Expiry is measured against actualDate, which is set by the
 * constructor or setActualDate.
 */
package sk.quadevio.encryption;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Zasifrovanie licencie pomocou cisla IMEI tak, aby obsahovala prava pouzivatela
 * a datum, do ktoreho licencia plati.
 * 
 * Struktura desifrovaneho cisla: 8 znakov datum (yyyyMMdd alebo UNLIMITED_DATE),
 * potom prava a na konci 3 znaky kontrolneho suctu.
 */
public final class Encryption {

	/**
	 * It has eight digits like a formatted date, so parseDate can read it from the same first
	 * eight characters, and its month digits are 00, which yyyyMMdd never produces.
	 */
	public static final int UNLIMITED_DATE = 10000000;	
	// hodnota datumu pre neobmedzenu platnost
	
	public Encryption(long actualDate) {
		this.actualDate = actualDate;
	}
	
	public static void main(String[] args) {
		
	    Encryption licenceTokens = new Encryption(new Date().getTime());
	    
	    try {
	    	
	    	String imei ="3585240453343200";
	    	String key = licenceTokens.encrypt(imei, new Date(), 0x000200);
	    	
	    	
	        System.out.println("Kluc: "+key);
	        	
	        String decrypt = licenceTokens.decrypt(imei, key);
	       
	        System.out.println("Povod: "+decrypt);

	        if (licenceTokens.isLicenseValid()) {
	            System.out.println("Prava: "+licenceTokens.parsePermissions());
	        
	            DateFormat df1 = new SimpleDateFormat("dd.MM.yyyy");
	            System.out.println("Platnost: "+ df1.format(licenceTokens.parseDate()));
	              
	        }
	        
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    
	    
	}

	
	 /**
	  * Returns true only if decrypt succeeds, the checksum matches and the date has not run out at
	  * serverDate; any exception from decrypt yields false.
	  */
	 public boolean checkLicense(String imei, String key, long serverDate)  {
		 
		 boolean licenceValid = false;
			
			try {			 
				setActualDate(serverDate);
				decrypt(imei, key);
			} catch (Exception e) {
				return licenceValid;
			}
	    	 
		 licenceValid = (isLicenseValid() && !isDateExpired());
		 return licenceValid;
	  }
	  
		public String encrypt(final String imei, Date atDate, long permissions) throws Exception {
		    // validacia IMEI
		    if (imei.trim().length()==0)
		      throw new Exception("Mus\u00c3\u00adte zadat IMEI \u00c4\ufffd\u00c3\u00adslo");
		    
		    String date = "";
		    BigInteger imeiHex = null;
		    
		    try {
		         imeiHex = new BigInteger(imei);
		    } catch (NumberFormatException e) {
		        throw new Exception("Neplatn\u00c3\u00bd form\u00c3\u00a1t \u00c4\ufffd\u00c3\u00adsla IMEI: " + imei);
		    }
		    
		    
		          
		    DateFormat df = new SimpleDateFormat("yyyyMMdd");
		    if (atDate==null) 
		      date = String.valueOf(UNLIMITED_DATE);    // neobmedzeny datum
		    else  
		      date = df.format(atDate); 
		    
		    // Example with no date: "10000000" plus permissions 512 gives "10000000512", whose
		    // digits sum to 9, so "009" is appended. Permissions are not padded, so the key length
		    // varies with them.
		    String permissionString = date + permissions;
		    BigInteger numToDecrypt = new BigInteger(permissionString);
		           
		    //pridam tam kontrolny sucet
		    int sum = 0;
		    // Every character must be a digit; a negative permissions value puts '-' here and
		    // parseInt throws NumberFormatException.
		    for (char c : permissionString.toCharArray()) 
		      sum = sum + Integer.parseInt( String.valueOf(c) );
		    
		        
		    DecimalFormat digitsFormat = new DecimalFormat("000");
		    
		    String checksum = digitsFormat.format(sum);
		    numToDecrypt = new BigInteger(permissionString + checksum);
		    
		    // XOR is its own inverse, so decrypt applying the same two XORs in either order
		    // restores this number.
		    BigInteger encBigInteger = numToDecrypt.xor( new BigInteger(encryptionKey) );
		    
		    
		    String encString = imeiHex.xor( encBigInteger ).toString(36);	    
		    
		    // Case does not matter to decrypt, because BigInteger parses base-36 digits in either
		    // case.
		    return encString.toUpperCase();
		}
		
		
		public String decrypt(final String imei, final String key) throws Exception {
			decryptedNumber = null;
			// validacia IMEI a kluca
			if (imei.trim().length() == 0)
				throw new Exception("POZOR: Neplatn\u00c3\u00a9 IMEI \u00c4\ufffd\u00c3\u00adslo");
			if ((key == null) || key.trim().length() == 0)
				throw new Exception("POZOR: Neplatn\u00c3\u00bd licen\u00c4\ufffdn\u00c3\u00bd k\u00c4\u00be\u00c3\u00ba\u00c4\ufffd");
			
			BigInteger imeiHex;
			try {
				imeiHex = new BigInteger(imei);
			} catch (NumberFormatException e) {
				throw new Exception("POZOR: Neplatn\u00c3\u00bd form\u00c3\u00a1t \u00c4\ufffd\u00c3\u00adsla IMEI: " + imei);	
			}

			BigInteger numToDecrypt;
			try {
				numToDecrypt = new BigInteger(key, 36);
			} catch (NumberFormatException e) {
				throw new Exception("POZOR: Neplatn\u00c3\u00bd form\u00c3\u00a1t k\u00c4\u00be\u00c3\u00ba\u00c4\ufffda: "+ key);
			}
			
			
			// opacny postup ako pri sifrovani: IMEI xor kluc xor sifrovaci kluc
			BigInteger  ii = imeiHex.xor( numToDecrypt ).xor( new BigInteger(encryptionKey) );
			// The leading date digit is never zero (a year or the 1 of UNLIMITED_DATE), so
			// toString drops no digit and the 8-character date prefix stays aligned.
			decryptedNumber = ii.toString(); 
			return decryptedNumber;
		}
		
		
		public boolean isLicenseValid() {
		    boolean licensevalid = false;
		    
		    if (decryptedNumber!=null) {
		      String s = decryptedNumber;      
		      // The last three characters are the checksum, recomputed here over all the digits
		      // before them. A result shorter than three characters makes substring throw, and a
		      // non-digit makes parseInt throw.
		      String sSuma = s.substring(  s.length()-3 );
		      int iSuma = Integer.parseInt(sSuma);
		      s = s.substring(0, s.length()-3);
		      int suma = 0;
		      for (char c : s.toCharArray()) 
		        suma = suma + Integer.parseInt( String.valueOf(c) );
		        
		      if (iSuma == suma)
		        licensevalid = true;
		    }
		    
		    return licensevalid;
		  }
		
		
		
		
		/**
		 * Exceptions from parsePermissions (no decrypt yet, bad checksum) leave the result false.
		 * Every requested bit must be set: with permissions 0x202, asking 0x200 is true but 0x201
		 * is false.
		 */
		public boolean hasPermission(long permission) {
		    boolean hasPermission = false;
		    try {    
		      long parsedPermissions = parsePermissions();
		      if (isLicenseValid())
		        hasPermission =  ((parsedPermissions & permission) == permission);
		    } catch (Exception e) {}
		    
		    return hasPermission;
		  }
		
		 public long parsePermissions() throws Exception {
		    
		    if (decryptedNumber==null)
		      throw new Exception("Desifrovane cislo je null. Musite zavolat metodu decrypt()");
		    
		    if (!isLicenseValid())
		      throw new Exception("Neplatny kontrolny sucet");
		    
		    //inak vrat doplnkove znaky
		    String sOutput = decryptedNumber.substring(8, decryptedNumber.length() - 3);
		    // Parsed as an int, so a permission number beyond int range throws here even though
		    // the method returns long.
		    long output = Integer.parseInt(sOutput);
		    return output;
		  }

		  
		  public long parseDate() throws Exception {
		    
		    long expDate;
		    
		    if (decryptedNumber==null)
		      throw new Exception("Desifrovane cislo je null");
		    
		    if (!isLicenseValid())
		      throw new Exception("Neplatny kontrolny sucet");
		    
		    // UNLIMITED_DATE maps to -1, which getTimeRemaining and parseDate(String, String)
		    // treat as no expiry.
		    int neomezeno = Integer.parseInt(decryptedNumber.substring(0, 8));
		    
		    if (neomezeno == UNLIMITED_DATE) {
		      // neobmedzena platnost
		      expDate = -1L;
		    } else {
		      //datum     
		      int iYear = Integer.parseInt(decryptedNumber.substring(0, 4));
		        
		      int iMonth = Integer.parseInt(decryptedNumber.substring(4, 6));
		    
		      int iDay  = Integer.parseInt(decryptedNumber.substring(6, 8));
		     
		      Calendar c = Calendar.getInstance();
		      // Calendar months are zero-based. The licence lasts until 23:59 of the given day in
		      // the default time zone, and seconds and milliseconds keep their current values.
		      c.set(iYear, iMonth-1 , iDay, 23, 59);
		      expDate = c.getTimeInMillis(); 
		    } 
		    
		    return expDate;
		  }
		  
		  
		  public String parseDate(String resultFormat, String unlimitedExpiration) throws Exception {
		    
		    DateFormat df1 = new SimpleDateFormat(resultFormat);
		    // -1 means unlimited, so the caller's placeholder text is returned instead of a
		    // formatted date.
		    if (parseDate()!=-1)
		      return df1.format(parseDate());
		    return unlimitedExpiration;
		  }
		  
		  
		  public boolean isDateExpired() {
			  
			// This is also true when parseDate throws, because getTimeRemaining then returns 0.
			boolean dateExpired = (getTimeRemaining()!=-1) &&
		      (getTimeRemaining()==0);
		    
		    return dateExpired;
		  }
		  
		  
		  public long getTimeRemaining() {
		    
		    try {  
		      long expDate = parseDate();
		      
		      if (expDate==-1)
		        return -1L; // unlimited 
		      
		      // Example: an expiry 1000 ms after actualDate gives 1000, and an expiry already past
		      // gives 0.
		      long remaining =  (expDate - actualDate);
		      return (remaining<=0) ? 0L : remaining;
		    } catch (Exception e) { 
		    	return 0L;
		    }
		  }
		  
		  public void setActualDate(long newActualDate) {
			    this.actualDate = newActualDate;
			  }
		  
		  private long actualDate;
		  private final String encryptionKey  = "ENCRYPTION_KEY_PLACEHOLDER";
		  private String decryptedNumber = null;
}
