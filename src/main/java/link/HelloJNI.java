package link;

import java.util.List;

public class HelloJNI {
	  static {
		  // Runs once at class initialization, before any native method of this class can be
		  // called.
		  System.loadLibrary("TestMFC"); // Load native library at runtime
	  }
	
class X
{
	String n;
	
}
	  // Declare a native method sayHello() that receives no arguments and returns void
	  private native void sayHello();
	  private native char sayHello(int i, long l, String s, String [] o, char[] c, byte[] b , X x, List<Integer> v1);
	
	  // Test Driver
	  public static void main(String[] args) {
	      new HelloJNI().sayHello();  // invoke the native method
	   
	  }
	}
