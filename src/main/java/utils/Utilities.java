package utils;

import java.io.File;
import java.io.RandomAccessFile;

public class Utilities {
	
	public static void main(String[] args) {
		readFile("test.txt");
	}
	
	/**
	 * Returns null both when the file does not exist and when opening or reading throws.
	 */
	public static byte[] readFile(String filePath) {
		File f = new File(filePath);
		if(f.exists()) {
			try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
				byte [] arr = new byte[(int) r.length()];
				r.read(arr);
				return arr;
			}catch(Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Children are deleted first because a directory can only be removed once empty; the result
	 * reflects only deleting fdir itself. A plain file is deleted as is, and a missing path gives
	 * false.
	 */
	public static boolean deleteDir(File fdir) {
		File [] lf = fdir.listFiles();
		for(int i=0; lf != null && i<lf.length; i++) {
			if(lf[i].isDirectory()) deleteDir(lf[i]);
			else lf[i].delete();
		}
		return fdir.delete();
	}
	
	public static void moveDirContentToDir(File src, File dest) {
		File [] lf = src.listFiles();
		for(int i=0; i<lf.length; i++) {
			lf[i].renameTo(new File(dest.getAbsolutePath()+File.separator+lf[i].getName()));
		}
	}
	
	public static void moveFilesToDir(File [] files, File dest) {
		for(File f : files) {
			f.renameTo(new File(dest.getAbsolutePath()+File.separator+f.getName()));
		}
	}
}
