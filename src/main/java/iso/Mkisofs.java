/*
 * Builds the image-from-directory command for an external tool and parses its progress from
 * stderr. The other command builders return null, so extract, mount, DAA and file-list calls make
 * execute return -1, and preExecute accepts every action.
 */
package iso;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

public class Mkisofs extends ISOGeneral {
	@Override
	protected String getCreateDAACommand(String isoName, String inputDir, String outputDir, String pass) { return null; }
	
	@Override
	protected String getExtractISOCommand(String inputISOName, String outputDirName) { return null; }
	
	@Override
	protected InputStream getStream() {
		return exec.getErrorStream();
	}
	
	@Override
	protected boolean preExecute(int action, String... args) {
		return true;
	}

	@Override
	protected String getCreateISOCommand(String isoName, String inputDir,
			String outputDir) {
		return buildCommand("mkisofs.exe", "-L", "-l", "-T", "-r", "-o", quote(outputDir + 
				File.separator + isoName), quote(inputDir));
	}

	/**
	 * Scans each line for text ending in "% done, estimate finish" and parses what comes before
	 * it, so "45.12% done, estimate finish ..." sets 45.12; a number that doesn't parse sets the
	 * last value parsed in this call, or 0.
	 */
	@Override
	protected void readPercent(String output) {
		System.out.println(output);
		Scanner in = new Scanner(output);
		double p = 0;
		while(in.hasNextLine()) {
			String l  = in.nextLine().trim();
			
			int ind = l.indexOf("% done, estimate finish");
			if(ind != -1) {
				try {
					p = Double.parseDouble(l.substring(0, ind));
				} catch(NumberFormatException e) {}
				
				setPercent(p);
			}
		}
		
		in.close();
	}

	@Override
	protected String getMountISOCommand(String inputISOName, File disk) { return null; }

	@Override
	protected String getCreateISOCommand(String isoName, File[] inputFiles,
			String outputDir) {
		return null;
	}
	
	
}
