/*
 * Runs an external disc-image tool as a child process, builds its command lines through abstract
 * methods that subclasses fill in, and reports progress through shared percent and message fields.
 * Each operation calls preExecute to check or prepare paths and then execute, which starts the
 * process and starts run on a new thread to poll the tool's output, while the caller blocks until
 * the process exits and gets its exit code or -1. Higher-level methods combine these with an
 * SMILink, which logs in or out of a drive letter, copies data through a temporary directory or
 * writes an image to a CD-ROM letter. updateCDROM brackets its work with the endProccess flag.
 */
package iso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import link.SMILink;

import utils.Utilities;

public abstract class ISOGeneral implements Runnable {
	/**
	 * Action codes passed to preExecute so a subclass can tell which check to run; createDAA
	 * reuses CREATE_ISO.
	 */
	protected static final int CREATE_ISO = 0;
	protected static final int EXTRACT_ISO = 1;
	protected static final int MOUNT_ISO = 2;
	
	/**
	 * Child process of the latest execute call; the polling thread started from execute reads it,
	 * so each execute replaces what later polls see.
	 */
	protected Process exec;
	protected double percent;
	protected String message;
	
	/**
	 * Cleared at the start of updateCDROM and set again on each of its return paths; the setter
	 * and getter are synchronized and the setter wakes waiting threads.
	 */
	protected volatile boolean endProccess = false;

	/**
	 * Joins the arguments with single spaces and none after the last, so ("a","b","c") gives "a b
	 * c"; arguments containing spaces must already be wrapped by quote, since nothing is escaped
	 * here.
	 */
	protected String buildCommand(String... args) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0;i < args.length;i++) {
			sb.append(args[i] + (i < args.length - 1 ? " " : ""));
		}
		
		return sb.toString();
	}

	/**
	 * Both setters hold this object's monitor and call notifyAll, so a thread waiting on this
	 * object wakes on each message or progress change.
	 */
	public synchronized void setMessage(String message) {
		this.message = message;
		notifyAll();
	}

	public synchronized void setPercent(double p) {
		percent = p;
		notifyAll();
	}
	
	protected void sleep(long i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Waits until execute has assigned exec. Then it polls every 100 ms, parsing progress
		// until the process it started with has exited, and closes that process's streams.
		while(exec == null) {
			sleep(100);
		}
		Process p = exec;
		
		while(true) {
			sleep(100);
			try {
				try {
					// exitValue throws while the process is still running
					p.exitValue();
					break;
				} catch (Exception e) {
				}
				// Reached only while the process still runs; an IOException while reading output
				// is printed and polling goes on.
				updatePercent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		try {
			p.getInputStream().close();
			p.getErrorStream().close();
			p.getOutputStream().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected abstract String getCreateISOCommand(String isoName, String inputDir,
												  String outputDir);
	
	protected abstract String getCreateDAACommand(String daaName, String inputDir,
			String outputDir, String pass);

	protected abstract String getCreateISOCommand(String isoName, File[] inputFiles,
												  String outputDir);
	protected abstract String getExtractISOCommand(String inputISOName,
				String outputDirName);
	protected abstract String getMountISOCommand(String inputISOName, File disk);

	/**
	 * Called by the polling thread; subclasses choose the stream through getStream and the parsing
	 * through readPercent.
	 */
	protected void updatePercent() throws IOException {
		String output = readStream();
		readPercent(output);
	}
	
	protected abstract void readPercent(String output);

	/**
	 * Stream the tool writes progress to; each subclass picks the stdout or stderr of exec.
	 */
	protected abstract InputStream getStream();

	/**
	 * Reads at most the bytes reported available, without blocking, so an empty string comes back
	 * when the tool has printed nothing new; bytes are decoded with the platform charset.
	 */
	protected String readStream() throws IOException {
		InputStream stream = getStream();
		int available = stream.available();
		byte[] arr = new byte[available];
		stream.read(arr, 0, available);
		return new String(arr);
	}
	
	

	public double getPercent() {
		return percent;
	}
	
	/**
	 * Builds an image of inputDirPath, backs up the current CD-ROM contents to backupISO when
	 * given, then writes the new image to the drive through link. Returns false if the input
	 * directory is missing, link is null or an image step fails, and also when cdLetter is 0,
	 * since writeToCDROM stays false when the write step is skipped.
	 */
	public boolean updateCDROM(char cdLetter, String inputDirPath, String isoPath, String backupISO, SMILink link) {
		setEndProccess(false);
		/*
		 * 1 - create ISO from input dir
		 * 2 - create ISO from CD-ROM if exists
		 * 3 - extract iso to CD-ROM
		 * 4 - delete temp iso
		 */
		
		File inputDir = new File(inputDirPath);
		
		if(!inputDir.exists()) {
			setEndProccess(true);
			return false;
		}
		
		if(link == null) {
			setEndProccess(true);
			return false;
		}
		
		File isoFile = null;
		// Without isoPath the image goes to a free temp file in the user's home and is deleted in
		// step 4; a given path is kept.
		if(isoPath == null) {
			isoFile = getTempISOFile();
		} else {
			isoFile = new File(isoPath).getAbsoluteFile();
		}
		
		//Step 1
		setPercent(0);
		setMessage("Creando imagen ISO del directorio origen");
		int createISO = createISO(inputDir, isoFile.getParentFile(), isoFile.getName());
		setPercent(0);
		if(createISO != 0) {
			setEndProccess(true);
			return false;
		}
		
		boolean writeToCDROM = false;
		
		if(cdLetter != 0) {//if 0 then skip step 2 and 3
			//Step 2
			if(backupISO != null) {
				// Drive root such as "E:"; the backup is only made if that root exists.
				File cd = new File(cdLetter + ":");
				if(cd.exists()) {
					File backupFile = new File(backupISO).getAbsoluteFile();
					setPercent(0);
					setMessage("Creando imagen ISO del CD-ROM");
					int createCDISO = createISO(cd.listFiles(), backupFile.getParentFile(), 
							backupFile.getName());
					setPercent(0);
					if(createCDISO != 0) {
						setEndProccess(true);
						return false;
					}
				}
			}
			
			//Step 3
			setMessage("Extrayendo imagen ISO en el CD-ROM");
			writeToCDROM = link.writeToCDROM(isoFile.getAbsolutePath(), true, cdLetter);
			setPercent(100);
		}
		
		if(isoPath == null)//Step 4
			isoFile.delete();
		
		setEndProccess(true);
		return writeToCDROM;
	}

	/**
	 * Tries home/temp.iso, then temp1.iso, temp2.iso and so on, returning the first name not on
	 * disk; the file itself is not created.
	 */
	private File getTempISOFile() {
		File isoFile = null;
		String isoPath = System.getProperty("user.home") + File.separator + "temp";
		String code = "";
		int c = 0;
		do {
			isoFile = new File(isoPath + code + ".iso");
			c++;
			code = "" + c;
		} while(isoFile.exists());
		return isoFile;
	}
	
	/**
	 * Both extract methods switch the drive through link first, logout for public and login with
	 * the password for private, and return -1 if that fails.
	 */
	public int extractISOToPublic(char letter, File inputISO, SMILink link) {
		if(!link.logout(letter))
			return -1;
		
		return extractToDisk(letter, inputISO);
	}
	
	public int extractISOToPrivate(char letter, String password, File inputISO, SMILink link) {
		if(!link.login(password, letter))
			return -1;
		
		return extractToDisk(letter, inputISO);
	}
	
	/**
	 * Extracts into a new subdirectory of the drive root, moves its content up to the root only
	 * when extraction returned 0, and removes the subdirectory either way. For "data.iso" on E it
	 * tries E:\data, then E:\data0, E:\data1 until one is free, so the exists check below passes
	 * and mkdir decides.
	 */
	private int extractToDisk(char letter, File inputISO) {
		File disk = new File(letter + ":");
		String isoName = inputISO.getName();
		if(isoName.endsWith(".iso")) {
			isoName = isoName.substring(0, isoName.length() - 4);
		}
		File dir = new File(disk.getAbsoluteFile() + File.separator + isoName);
		int x = 0;
		while(dir.exists()) {
			dir = new File(disk.getAbsoluteFile() + File.separator + isoName + x);
			x++;
		}
		
		if(disk.exists()) {
			if(!dir.exists() || Utilities.deleteDir(dir)) {
				if(dir.mkdir()) {
					int extractISO = extractISO(inputISO, dir);
					if(extractISO == 0)
						Utilities.moveDirContentToDir(dir, disk);
					Utilities.deleteDir(dir);
					return extractISO;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Extracts into a temp directory (a free home/reserv-temp name when tempDir is null), has link
	 * copy it into dir on the drive, then deletes the temp directory. Returns the extract code
	 * only when link reports at least one written entry, otherwise -1.
	 */
	public int extractISOToReserv(char letter, String dir, String tempDir, File inputISO, SMILink link) {
		File temp = null;
		if(tempDir == null) {
			temp = getTempDir();
		} else {
			temp = new File(tempDir);
		}
		
		int extractISO = extractISO(inputISO, temp);
		
		String[] r = link.writeReservFromDir(letter, temp.getAbsolutePath(), dir);
		Utilities.deleteDir(temp);
		
		if(r.length > 0)
			return extractISO;
		
		return -1;
	}

	public int createISOFromPrivate(char letter, String password, File outputDir, String isoName, SMILink link) {
		if(!link.login(password, letter))
			return -1;
		return createISOFromDisk(letter, outputDir, isoName);
	}
	
	public int createISOFromPublic(char letter, File outputDir, String isoName, SMILink link) {
		if(!link.logout(letter))
			return -1;
		
		return createISOFromDisk(letter, outputDir, isoName);
	}
	
	private int createISOFromDisk(char letter, File outputDir, String isoName) {
		File disk = new File(letter + ":");
		int createISO = -1;
		if(disk.exists()) {
			File[] listFiles = disk.listFiles();
			createISO = createISO(listFiles, outputDir, isoName);
		}
		return createISO;
	}
	
	/**
	 * Mirror of extractISOToReserv: link reads dir into the temp directory, an image is built from
	 * it only if that returned files, and the temp directory is deleted afterwards.
	 */
	public int createISOFromReserv(char letter, String dir, String tempDir, File outputDir, String isoName, SMILink link) {
		File temp = null;
		if(tempDir == null) {
			temp = getTempDir();
		} else {
			temp = new File(tempDir);
		}
		
		File[] lf = link.readReservToDir(letter, dir, temp.getAbsolutePath());
		
		int createISO = -1;
		if(lf.length > 0)
			createISO = createISO(temp, outputDir, isoName);
		Utilities.deleteDir(temp);
		return createISO;
	}

	/**
	 * Same free-name search as getTempISOFile, e.g. reserv-temp then reserv-temp1, but the
	 * directory is created.
	 */
	private File getTempDir() {
		File tempDir = null;
		String tempPath = System.getProperty("user.home") + File.separator + "reserv-temp";
		String code = "";
		int c = 0;
		do {
			tempDir = new File(tempPath + code);
			c++;
			code = "" + c;
		} while(tempDir.exists());
		tempDir.mkdir();
		return tempDir;
	}
	
	public int mountISO(File inputISO, File disk) {
		String inputISOName = inputISO.getAbsolutePath();
		String command = getMountISOCommand(inputISOName, disk);
		
		if(preExecute(MOUNT_ISO, inputISOName, disk.getAbsolutePath()))
			return execute(command);
		
		return -1;
	}
	
	public int extractISO(File inputISO, File outputDir) {
		String outputDirName = outputDir.getAbsolutePath();
		String inputISOName = inputISO.getAbsolutePath();
		String command = getExtractISOCommand(inputISOName, outputDirName);
		
		if(preExecute(EXTRACT_ISO, inputISOName, outputDirName))
			return execute(command);
		
		return -1;
	}
	
	public int createISO(File inputDir, File outputDir, String isoName) {
		String outputDirName = outputDir.getAbsolutePath();
		// Appends ".iso" only when missing, so "backup" and "backup.iso" both give "backup.iso".
		String isoFile = isoName + (isoName.endsWith(".iso") ? "" : ".iso");
		String inputDirName = inputDir.getAbsolutePath();
		String command = getCreateISOCommand(isoFile, inputDirName, outputDirName);
		
		// Three args tell preExecute to skip the first, the input directory, and use the last two
		// as the output location.
		if(preExecute(CREATE_ISO, inputDirName, outputDirName, isoFile))
			return execute(command);
		
		return -1;
	}
	
	public int createDAA(File inputDir, File outputDir, String isoName, String pass) {
		String outputDirName = outputDir.getAbsolutePath();
		String isoFile = isoName + (isoName.endsWith(".daa") ? "" : ".daa");
		String inputDirName = inputDir.getAbsolutePath();
		String command = getCreateDAACommand(isoFile, inputDirName, outputDirName, pass);
		
		if(preExecute(CREATE_ISO, inputDirName, outputDirName, isoFile))
		{
			int execute = execute(command);
			if(execute == 0) {
				// After a successful DAA build, a second process converts it to test.iso in the
				// same output directory; the returned code is the conversion's, or the DAA build's
				// if that failed.
				command = buildCommand("piso.exe","convert", quote(outputDirName + File.separator + isoFile), "-o", quote(outputDirName + File.separator + "test.iso"), "-ot", "iso");
				execute = execute(command);
			}
			return execute;
		}
		return -1;
		
	}
	
	public int createISO(File[] inputFiles, File outputDir, String isoName) {
		String outputDirName = outputDir.getAbsolutePath();
		String isoFile = isoName + (isoName.endsWith(".iso") ? "" : ".iso");
		// Files that don't exist leave null at their index, so the array keeps the input length.
		File[] list = new File[inputFiles.length];
		for(int i = 0;i < inputFiles.length;i++) {
			if(inputFiles[i].exists())
				list[i] = inputFiles[i];
		}
		String command = getCreateISOCommand(isoFile, list, outputDirName);
		
		// Only two args here, as there is no single input directory.
		if(preExecute(CREATE_ISO, outputDirName, isoFile))
			return execute(command);
		
		return -1;
	}
	
	protected abstract boolean preExecute(int action, String... args);
	
	/**
	 * Returns -1 for a null command, which subclasses return for actions they don't build, and on
	 * IO or interrupt errors. Otherwise starts the process, reads and drops whatever stdout is
	 * already available, starts run on a new thread to poll progress, blocks until exit, sets
	 * percent to 100 and returns the exit code.
	 */
	private int execute(String command) {
		if(command != null) {
			try {
				exec = Runtime.getRuntime().exec(command);

				InputStream stream = exec.getInputStream();
				int available = stream.available();

				byte[] arr = new byte[available];
				stream.read(arr, 0, available);
				
				new Thread(this).start();
				exec.waitFor();
				setPercent(100);
				
				return exec.exitValue();
				
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Wraps arg in double quotes: backslashes are counted and written as they are unless a quote
	 * follows, where they are doubled and one more is added before it, and trailing backslashes
	 * are doubled before the closing quote. For example C:\dir\ becomes "C:\dir\\" and a\"b
	 * becomes "a\\\"b".
	 */
	protected String quote(String arg) {
		StringBuilder sb = new StringBuilder("\"");
		int backslashes = 0;
		for(int i = 0;i < arg.length();i++) {
			char c = arg.charAt(i);
			if(c == '\\') {
				backslashes++;
				continue;
			}
			int count = c == '"' ? 2 * backslashes + 1 : backslashes;
			for(int j = 0;j < count;j++)
				sb.append('\\');
			sb.append(c);
			backslashes = 0;
		}
		for(int j = 0;j < 2 * backslashes;j++)
			sb.append('\\');
		sb.append('"');
		return sb.toString();
	}

	public String getMessage() {
		return message;
	}
	
	public synchronized boolean endProccess() {
		return endProccess;
	}
	
	public synchronized void setEndProccess(boolean f) {
		endProccess = f;
		notifyAll();
	}
}
