/*
 * Runs a scripted sequence on each device letter SMILink reports: it partitions the disk by LBA
 * counts, sets a password, changes it and changes it back with logins in between, then writes a
 * reserved area and serial number. Each password step runs only after the previous step succeeds.
 */
package test;

import link.DiskStatus;
import link.SMILink;

public class SMITest {
	
    public static void main(String[] args) {
    	SMILink link = new SMILink();
    	testFormatAll(link);
    }
    
    private static char[] testFormatAll(SMILink link) {
    	char[] devs = link.getSysInfo(null, null);
    	for(int i=0; i<devs.length; i++) {
    		char letter = devs[i];
    		System.out.println(letter);
    		DiskStatus mode = link.getDiskCurrentMode(letter);
    		// The disk is split 80/10 with the remainder reserved; for 1005 LBAs the casts give
    		// 804 and 100, leaving 101, so the three parts sum to totalLBA.
    		long publicLBA = (long) (mode.totalLBA * 0.8);
    		long securityLBA = (long) (mode.totalLBA * 0.1); 
    		long reservAreaLBA = mode.totalLBA - (publicLBA+securityLBA);
    		int doLBAFormat = link.doLBAFormat(publicLBA, securityLBA, 0L,
    				reservAreaLBA, DiskStatus.Status.PUBLIC_SECURITY.ordinal(), letter, "HSM-SMI", "HSM-SMI-SECURE", "");    		
    		// Only a return of 1 continues with this device.
    		if(doLBAFormat == 1) {
    			boolean forceChangePassword = link.forceChangePassword("1234", "test", letter);
    			if(forceChangePassword) {
    				String hint = link.getHint(letter);
    				System.out.println(hint);
    				boolean login = link.login("1234", letter);
    				if(login) {
    					boolean logout = link.logout(letter);
    					if(logout) {
    						boolean changePassword = link.changePassword("1234", "1212", "test2", letter);
    						if(changePassword) {
    							hint = link.getHint(letter);
    							System.out.println(hint);
    							login = link.login("1212", letter);
    							if(login) {
    								logout = link.logout(letter);
    								changePassword = link.changePassword("1212", "1234", "hint", letter);
    								if(changePassword) {
    									System.out.println("login y logout OK");
    								}
    		    				}	
    						}
    		    		}
    				}			
    				// Runs whenever the forced change succeeded, whatever the login chain above
    				// returned.
    				boolean initReserv = link.initReserv(letter, 100L);
    				if(initReserv) {
    					System.out.println("zona reservada inicializada");
    				}
    				link.setSerialNumber(letter, "1235540000001");
    			}
    		}    		
    	}
    	return devs;
    }
}
