/*
 * Builds command lines for an external tool that creates an image from a directory or a file list,
 * creates a password-protected DAA, extracts and mounts, and reads progress from the tool's
 * stdout. preExecute removes an old output image before creation and checks that both paths exist
 * for extract and mount.
 */
package iso;

import java.io.File;
import java.io.InputStream;

public class PowerISO extends ISOGeneral {

	@Override
	protected String getCreateDAACommand(String daaName, String inputDir, String outputDir, String pass) {
		return buildCommand("piso.exe", "create", "-ot", "daa", "-setpassword", quote(pass), "-o", quote(outputDir + 
				File.separator + daaName), "-add", quote(inputDir), "/");
		
		
	}
	
	@Override
	protected String getCreateISOCommand(String isoName, File[] inputFiles, String outputDir) {
		// Four fixed slots plus three per file ("-add", path, target folder); two files give 10
		// entries.
		String[] arr = new String[4 + 3*inputFiles.length];
		arr[0] = "piso.exe";
		arr[1] = "create";
		arr[2] = "-o";
		arr[3] = quote(outputDir + File.separator + isoName);
		for(int i = 0;i < inputFiles.length;i++) {
			arr[4 + 3*i] = "-add";
			arr[4 + 3*i + 1] = quote(inputFiles[i].getAbsolutePath());
			// Directories go under a folder of the same name at the image root, plain files
			// straight into the root.
			arr[4 + 3*i + 2] = inputFiles[i].isDirectory() ? quote("/" + inputFiles[i].getName()) : "/";
		}
		
		return buildCommand(arr);
	}
	
	@Override
	protected String getCreateISOCommand(String isoName, String inputDir,
			String outputDir) {
		return buildCommand("piso.exe", "create", "-o", quote(outputDir + 
					File.separator + isoName), "-add", quote(inputDir), "/");
	}

	@Override
	protected String getMountISOCommand(String inputISOName, File disk) {
		return buildCommand("piso.exe", "mount", quote(inputISOName), quote(disk.getAbsolutePath()));
	}
	
	@Override
	protected String getExtractISOCommand(String inputISOName, String outputDirName) {
		return buildCommand("piso.exe", "extract", quote(inputISOName), "/", "-od", quote(outputDirName));
	}
	
	@Override
	protected InputStream getStream() {
		return exec.getInputStream();
	}
	
	/**
	 * CREATE_ISO args are either (outputDir, isoFile) or (inputDir, outputDir, isoFile), and start
	 * skips the input dir. An existing output file is deleted first, retried every 10 ms, and
	 * false is returned after 100 failed deletes. Extract and mount need exactly two existing
	 * paths. Any other action gives false.
	 */
	@Override
	protected boolean preExecute(int action, String... args) {
		if(action == CREATE_ISO) {
			if(args.length < 2)
				return false;
			int start = 0;
			if(args.length == 3)
				start = 1;
			String outputDirName = args[start];
			String isoFile = args[start + 1];
			
			File file = new File(outputDirName + File.separator + isoFile);
			int n = 0;
			while(file.exists()) {
				file.delete();
				n++;
				if(n == 100)
				{
					
					return false;
				}
				sleep(10);
			}
			return true;
		}
		
		if(action == EXTRACT_ISO) {
			if(args.length == 2) {
				for(int i = 0;i < args.length;i++) {
					if(!new File(args[i]).exists())
						return false;
				}
				return true;
			}
		} else if(action == MOUNT_ISO) {
			if(args.length == 2) {
				for(int i = 0;i < args.length;i++) {
					if(!new File(args[i]).exists())
						return false;
				}
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Takes the last '%' in the output and the text between it and the nearest space before it,
	 * e.g. "Progress 37%" gives " 37", which parseDouble trims to 37. Nothing is set when '%' is
	 * the first character, has no space before it, or the number doesn't parse.
	 */
	@Override
	protected void readPercent(String output) {
		System.out.println(output);
		String l  = output.trim();
		
		int ind = l.lastIndexOf("%");
		double p = 0;
		if(ind > 0) {
			int i = ind;
			while(--i >= 0 && l.charAt(i) != ' ');
			
			if(i >= 0) {
				try {
					p = Double.parseDouble(l.substring(i, ind));
					setPercent(p);
				} catch(NumberFormatException e) {}
			}
		}
	}
	
	
}
