/*
 * Sends standard output and error to append-mode files, then loops forever, printing a counter
 * every five seconds. Each time the counter reaches the crash gap, it resets the counter, loads a
 * native library through JNA and calls its crashLibrary function. Any Throwable raised on the Java
 * side is printed and the loop goes on.
 */
package com.common.learn;

import com.sun.jna.Native;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class App 
{
    public static void main( String[] args ) throws InterruptedException, FileNotFoundException {

    	setOutStream(args);

		addShutdownHook();

    	// Defaults to 5, and a third argument overrides it; for example "out err 3" runs execute
    	// every third pass, about every 15 seconds.
    	long crashGap = 5;
		try {
			if(args.length >= 3) {
				// A non-numeric value throws NumberFormatException, a subclass of
				// IllegalArgumentException, so the default stays.
				crashGap = Long.parseLong(args[2]);
			}
		} catch(IllegalArgumentException exp) {
		}

		int counter = 0;
		while(true) {
			System.out.println("Inside infinit loop. Counter : " + ++counter);
			if(counter == crashGap) {
				counter = 0;
				System.out.println("*************** Before execution ***************");
				try {
					execute();
				} catch(Throwable exp) {
					exp.printStackTrace();
				}
				System.out.println("*************** After execution ***************");
			}
			Thread.sleep(5000);
		}
    }
    
    // Loads the native library from <parent of working dir>/lib and calls into it
    private static void execute() throws InterruptedException {
    	
    	System.out.println("Current Directory : " + System.getProperty("user.dir"));
    	// The path is resolved from the parent of the working directory, so a working directory of
    	// /opt/app/bin loads /opt/app/lib/libOrion.so.
    	JNAApiInterface libraryMapping =
				Native.loadLibrary(new File(System.getProperty("user.dir")).getParentFile().getAbsolutePath()+"/lib/libOrion.so",
				JNAApiInterface.class);
        
		System.out.println(libraryMapping);

		libraryMapping.crashLibrary();
    }

	private static PrintStream outputFile(String fileName) throws FileNotFoundException {
		// With append mode, earlier runs' output is kept, and autoflush pushes each println
		// through the buffer.
		return new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName, true)), true);
	}

	private static void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println("*********** Shutdown Hook called by JVM ***********");
			}
		});
    }
    
    private static void setOutStream(String[] args) throws FileNotFoundException {
    	// These lines reach the original stdout because the redirect happens after them.
    	System.out.println("Inside child process 1");
		System.out.println("Inside child process 2");
		System.out.println("Inside child process 3");
		System.out.println("Inside child process 4");
		String outStreamFile = "test-program.out";
		String errStreamFile = "test-program.err";
		if(args.length>0){
			outStreamFile = args[0];
		}

		if(args.length>1){
			errStreamFile = args[1];
		}

		System.setOut(outputFile(outStreamFile));
		// sets the file to System.err
		System.setErr(outputFile(errStreamFile));
	}
}
