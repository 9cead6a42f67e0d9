package test;

import link.DiskStatus;
import link.SMILink;

public class SMITest {
	
    public static void main(String[] args) {
    	SMILink link1 = new SMILink();
    	testFormatAll(link1);
    }
    
    private static char[] testFormatAll(SMILink link1) {
    	char[] devs = link1.getSysInfo(null, null);
    	for(int i=0; i<devs.length; i++) {
    		char letter = devs[i];
    		System.out.println(letter);
    		DiskStatus mode = link1.getDiskCurrentMode(letter);
    		// 80% goes to public, 10% to security and the rest to reserved, so truncated fractions
    		// end up reserved: totalLBA 1005 gives 804, 100 and 101.
    		long publicLBA = (long) (mode.totalLBA * 0.8);
    		long securityLBA = (long) (mode.totalLBA * 0.1); 
    		long reservAreaLBA = mode.totalLBA - (publicLBA+securityLBA);
    		int doLBAFormat = link1.doLBAFormat(publicLBA, securityLBA, 0L,
    				reservAreaLBA, DiskStatus.Status.PUBLIC_SECURITY.ordinal(), letter, "HSM-SMI", "HSM-SMI-SECURE", "");    		
    		if(doLBAFormat == 1) {
    			boolean forceChangePassword = link1.forceChangePassword("1234", "test", letter);
    			if(forceChangePassword) {
    				String hint = link1.getHint(letter);
    				System.out.println(hint);
    				boolean login = link1.login("1234", letter);
    				if(login) {
    					boolean logout = link1.logout(letter);
    					if(logout) {
    						boolean changePassword = link1.changePassword("1234", "1212", "test2", letter);
    						if(changePassword) {
    							hint = link1.getHint(letter);
    							System.out.println(hint);
    							login = link1.login("1212", letter);
    							if(login) {
    								logout = link1.logout(letter);
    								// Restores "1234", the password set by the forced change.
    								changePassword = link1.changePassword("1212", "1234", "hint", letter);
    								if(changePassword) {
    									System.out.println("login y logout OK");
    								}
    		    				}	
    						}
    		    		}
    				}			
    				// This runs whenever the forced password change succeeded, whatever the login
    				// and logout chain above returned.
    				boolean initReserv = link1.initReserv(letter, 100L);
    				if(initReserv) {
    					System.out.println("zona reservada inicializada");
    				}
    				link1.setSerialNumber(letter, "1235540000001");
    			}
    		}    		
    	}
    	return devs;
    }
}
