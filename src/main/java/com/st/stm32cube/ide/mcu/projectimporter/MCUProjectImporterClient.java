/*
 * Hands a .cproject file to an already running IDE instance over Java RMI, or starts a new IDE
 * with that file when no instance accepts it. main parses the options into static fields (debug,
 * application, staticPort, cproject) and checks the project path. getProjectImporters then probes
 * local ports for RMI registries that expose both "ProjectImporter" and "InstanceDescription", and
 * asks the user to choose when several answer. If no importer accepts the request, main finds a
 * launcher and spawns it with the project path. Messages go to the console and, with --debug, to a
 * log file in the temp directory, which exit closes before the process ends.
 */
package com.st.stm32cube.ide.mcu.projectimporter;

import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MCUProjectImporterClient {

	/**
	 * Bundle identifier for MAC OSX application
	 */
	private static final String OSX_BUNDLE_IDENTIFIER = "com.st.stm32cube.ide.mcu.rcp.product"; //$NON-NLS-1$

	
	/**
	 * Command line option STM32CubeIDE executable filename
	 */
	private static final String STM32CUBEIDE_BIN = "stm32cubeide"; //$NON-NLS-1$

	/**
	 * Windows executable filename
	 */
	private static final String STM32CUBEIDE_EXE = STM32CUBEIDE_BIN + ".exe"; //$NON-NLS-1$

	/**
	 * Command line option debug
	 */
	private static final String DEBUG_OPTION = "--debug"; //$NON-NLS-1$

	/**
	 * Command line option help
	 */
	private static final String HELP_OPTION = "--help"; //$NON-NLS-1$

	/**
	 * Command line option application
	 */
	private static final String APP_OPTION = "--application"; //$NON-NLS-1$
	
	/**
	 * Command line option fixing the RMI port
	 */
	private static final String PORT_OPTION = "--port"; //$NON-NLS-1$
	
	
	/**
	 * STANDARD OUT message.
	 *
	 * @see MCUProjectImporterClient#log(int, String)
	 */
	private static final int STDOUT = 0x01;

	/**
	 * STANDARD ERROR message.
	 *
	 * @see MCUProjectImporterClient#log(int, String)
	 */
	private static final int STDERR = 0x02;

	/**
	 * Debug flag.
	 */
	private static boolean debug = false;

	/**
	 * Debug logging stream
	 */
	private static PrintStream debugLog = null;

	/**
	 * Application file path
	 */
	private static File application;
	
	/**
	 * .cproject file path
	 */
	private static File cproject;
	
	/**
	 * File log
	 */
	private static File logFile;
	
	/**
	 * Static port user defined
	 */
	private static Integer staticPort;
	
	/**
	 * Debug content logger DateFormat.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"[dd/MM/yyyy HH:mm:ss] " ); //$NON-NLS-1$

	/**
	 * Print application usage.
	 * @param unrecognizedOption : optional array of unrecognized options
	 */
	private static void printUsage(String... unrecognizedOption) {

		// With no arguments the varargs array is empty, so only the usage lines print; each option
		// passed in gets an error line first.
		if( unrecognizedOption == null || unrecognizedOption.length > 0 )
		{
			for (String opt : unrecognizedOption)
			{
				log( STDERR, "[ERROR] " + opt + " is not a valid option" );
			}
		}
		
		log( STDOUT, String.format("  %s\t: Print this help",HELP_OPTION) );
		log( STDOUT, String.format("  %s\t: Print all messages and exceptions",DEBUG_OPTION) );
		log( STDOUT, String.format("  %s\t: Launch this application instead of searching from parent jar path",APP_OPTION) );
		log( STDOUT, String.format("  %s\t: Hard link the port in use by RMI server",PORT_OPTION) );
		
		// printUsage never returns normally, which lets main go on after its calls as if the
		// arguments were valid.
		exit(1);
	}

	private static void exit(int code) {
		
		closeDebugLog();
		System.exit(code);
	}

	/**
	 * Application main entry point.
	 *
	 * @param args
	 *            : arguments
	 */
	public static void main(String[] args) {

		cproject = null;
		// The lower-cased name is matched again below: any name containing "mac" takes the macOS
		// "open" path instead of a direct launcher exec.
		String OS = System.getProperty("os.name").toLowerCase();

		// A substring match on the lower-cased os.name.
		if( OS.indexOf("win") < 0 &&
			OS.indexOf("nix") < 0 &&
			OS.indexOf("nux") < 0 &&
			OS.indexOf("aix") < 0 &&
			OS.indexOf("mac") < 0 )
		{
			log( STDERR, "[ERROR] This application is only compliant with Windows, Linux and Mac OSs" );
			exit(1);
		}
		
		if(args == null || args.length <= 0)
		{
			log( STDERR, "[ERROR] This program requires a .cproject path as argument" );
			printUsage();
		}
		else
		{
			// Options are handled in order, so --debug only captures messages logged after it is
			// seen. A later bare argument replaces an earlier one, so the last non-option argument
			// is the project.
			for (int i = 0; i < args.length; i++)
			{
				if (args[i].equals(DEBUG_OPTION))
				{
					debug = true;
					initDebugLog();
				}
				else if (args[i].equals(HELP_OPTION))
				{
					printUsage();
				}
				else if (args[i].equals(APP_OPTION))
				{
					// --application or --port given as the last argument has no value after it and
					// is ignored.
					if (i + 1 < args.length)
					{
						application = new File( args[++i] );
					}
				}
				else if (args[i].equals(PORT_OPTION))
				{
					try {
						if (i + 1 < args.length)
						{
							// A non-numeric value is logged and leaves staticPort null, so the
							// whole port range is scanned instead.
							staticPort = Integer.parseInt(args[++i]);
						}
					} catch (NumberFormatException e) {
						log(e);
					}
				}
				else if (args[i].startsWith("-"))
				{
					printUsage(args[i]);
				}
				else
				{
					cproject = new File( args[i] );
				}
			}
		}
		
		// On macOS the application may be a .app bundle directory, so the isFile check is skipped
		// there.
		if( application != null &&
			!OS.contains("mac") && ! application.isFile() )
		{
			log( STDERR, "[ERROR] The path '" + application.getAbsolutePath() + "' does not refert to a valid application" );
			exit(1);
		}
		
		if(cproject == null)
		{
			log( STDERR, "[ERROR] This program requires a .cproject path as argument" );
			printUsage();
		}
		
		// A directory is accepted when it directly contains a .cproject file; otherwise the
		// directory itself fails the isFile check below.
		if( cproject.isDirectory() )
		{
			File tmpFile = new File( cproject, ".cproject" );
			if( tmpFile.isFile() )
			{
				cproject = tmpFile;
			}
		}

		if( ! cproject.isFile() )
		{
			log( STDERR, "[ERROR] The path '" + cproject.getAbsolutePath() + "' does not refert to a valid .cproject file" );
			exit(1);
		}

		boolean newInstance = true;
		
		ArrayList<IMCURmiProjectImporter> importers = getProjectImporters( cproject.getAbsolutePath() );
		if( importers != null && importers.size() > 0 )
		{
			for (IMCURmiProjectImporter importer : importers)
			{
				try {
					importer.importProject( cproject.getAbsolutePath() );
					log(STDOUT, "[INFO] Import request sent for " + cproject.getAbsolutePath());
					// Every returned importer is tried, so several selected instances can each
					// receive the same request; one success is enough to skip starting a new IDE.
					newInstance = false;
				} catch (Exception e) {
					if (debug)
					{
						log(e);
					}
				}
			}
		}

		// With --port at most one importer can be found, so this exits only when none answered on
		// that port; if one answered but its import call threw, the code falls through and starts
		// a new IDE.
		if( newInstance && staticPort != null && (importers == null || importers.size() != 1) )
		{
			log( STDERR, "No RMI server listening on defined port (" + staticPort + "), or remote invocation failed...");
			exit(1);
		}
		
		if( newInstance )
		{
			log( STDOUT, "[INFO] Starting STM32CubeIDE...");
			
			if (! OS.contains("mac"))
			{
				try {
					// The jar or class directory holding this class is where the upward launcher
					// search starts.
					File thisAppPath = new File( MCUProjectImporterClient.class.getProtectionDomain()
							.getCodeSource().getLocation().toURI().getPath() );
	
					File launcher = application;
					if( launcher == null )
					{
						launcher = getSTM32CubeIDELauncher(thisAppPath);
					}
					
					if( launcher == null )
					{
						log( STDERR, "[ERROR] Unable to find any STM32CubeIDE launcher...");
						exit(1);
					}
					else
					{				
						String[] cmd = new String[] { launcher.getAbsolutePath(),
								"--launcher.defaultAction", "\"\"",
								cproject.getAbsolutePath() };
		
						if (debug)
							log( STDOUT, "[INFO] running " + Arrays.toString(cmd));
						// The spawned process is not waited on; the client finishes as soon as it
						// is started.
						Runtime.getRuntime().exec(cmd);
					}
				} catch (URISyntaxException e) {
					if (debug)
					{
						log(e);
					}
					log( STDERR, "[ERROR] Unable to start the IDE: " + e.getMessage());
					exit(1);
				} catch (Exception e) {
					if (debug)
					{
						log(e);
					}
					log( STDERR, "[ERROR] Unable to start the IDE: " + e.getMessage());
					exit(1);
				}
			}
			else
			{
				File launcher = application;
				
				if( launcher != null )
				{
					// Walks up from the given path to the first component named like
					// STM32CubeIDE*.app, e.g. /Applications/STM32CubeIDE.app/Contents/MacOS/x
					// stops at /Applications/STM32CubeIDE.app; if none matches, launcher ends
					// null.
					while( launcher != null )
					{
						if (debug)
							log( STDOUT, "[INFO] Looking for STM32CubeIDE*.app from " + launcher.getAbsolutePath());
						if( launcher.getName().matches("STM32CubeIDE.*\\.app") )
						{
							if (debug)
								log( STDOUT, "[INFO] Found STM32CubeIDE*.app : " + launcher.getAbsolutePath());
							break;
						}
						launcher = launcher.getParentFile();
					}
				}
				
				String appOption;
				String appOptionValue;
				
				if( launcher == null )
				{
					// macOS "open -b" picks the application by bundle identifier and "-a" by path;
					// everything after "--args" is passed to the application.
					appOption = "-b";
					appOptionValue = OSX_BUNDLE_IDENTIFIER;
				}
				else
				{
					appOption = "-a";
					appOptionValue = launcher.getAbsolutePath();
				}
				
				String[] cmd = new String[] { "open", appOption, appOptionValue,
						"--args", "--launcher.defaultAction", "\"\"",
						cproject.getAbsolutePath() };
						
				if (debug)
					log( STDOUT, "[INFO] running " + Arrays.toString(cmd));
				try {
					Runtime.getRuntime().exec(cmd);
				} catch (IOException e) {
					if (debug)
						log(e);
					log( STDERR, "[ERROR] Unable to start the IDE: " + e.getMessage());
					exit(1);
				}
			}
		}
		
		closeDebugLog();
		
	}
	
	/**
	 * Returns null when no instance answers, the single importer when exactly one does, and
	 * otherwise what the user picks in the dialog; an empty list means start a new instance.
	 */
	private static ArrayList<IMCURmiProjectImporter> getProjectImporters(String path)
	{
		
		Map<IMCURmiIntanceDescription,IMCURmiProjectImporter> map = new HashMap<>();
		
		// Scans the inclusive range from PROJECT_IMPORTER_RANGE; with staticPort set, the loop
		// variable is overwritten and the break below ends the loop after one pass.
		for(int port = IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[0]; port <= IMCURmiProjectImporter.PROJECT_IMPORTER_RANGE[1]; port++ )
		{
			if( staticPort != null )
			{
				port = staticPort;
			}
			
			ServerSocket ss = null;
	        
			if( debug )
				log( STDOUT, "checking port " + port );
			
		        try {
		                // A port that can be bound has no listener and is skipped; only a bind
		                // failure leads to the RMI lookup. The probe socket is closed in finally
		                // either way.
		                ss = new ServerSocket(port);
		                ss.setReuseAddress(true);
		        } catch (Exception e) {
		        	if( debug )
		        		log( STDOUT, "port in use, looking for RMI");
		        	try {
						Registry registry = LocateRegistry.getRegistry(port);
						IMCURmiProjectImporter importer = (IMCURmiProjectImporter) registry.lookup("ProjectImporter");
						IMCURmiIntanceDescription description = (IMCURmiIntanceDescription) registry.lookup("InstanceDescription");
						// Entries are keyed by description, so two ports returning equal
						// descriptions keep only the later importer.
						map.put(description,importer);
						if( debug )
							log( STDOUT, "RMI reachable, and responds to our protocol");
					} catch (Exception e1) {
						if( debug )
							log( STDOUT, "port not use, or not STM32CubeIDE RMI instance");
					}
		        } finally {
		                if (ss != null) {
		                        try {
		                                ss.close();
		                        } catch (IOException e) {
									if (debug)
										log(e);
		                        }
		                }
		        }
		        
		        if( staticPort != null )
		        {
		        	break;
		        }
		}
		
		for (IMCURmiProjectImporter importer : map.values())
		{
			// logFile is only set once debug logging has been started, so instances are told the
			// client log path only under --debug.
			if( logFile != null )
			{
				try {
					importer.report( 0, String.format("ProjectImporter client log file is '%s'", logFile.getAbsolutePath() ) , null );
				} catch (Exception e) {
					if (debug)
					{
						log(e);
					}
				}
			}
		}
		
		// Applying heuristic
		
		if( map.size() == 0 )
		{
			return null;
		}
		else if( map.size() == 1 )
		{	
			// A single instance is used without asking the user.
			return new ArrayList<>(map.values());
		}
		else
		{
			MCUInstanceSelectorJDailog d = new MCUInstanceSelectorJDailog( map, path );
			d.setDefaultCloseOperation(MCUInstanceSelectorJDailog.DISPOSE_ON_CLOSE);
			d.setVisible( true );
			ArrayList<IMCURmiProjectImporter> list = new ArrayList<>();
			// IMPORT returns the importers for the selected descriptions; NEW_INSTANCE returns an
			// empty list so main starts a new IDE; any other close action ends the process with
			// status 0.
			if( d.getCloseAction() == MCUInstanceSelectorJDailog.IMPORT )
			{
				for (IMCURmiIntanceDescription desc : d.getSelections())
				{
					list.add(map.get(desc));
				}
				return list;
			}
			else if( d.getCloseAction() == MCUInstanceSelectorJDailog.NEW_INSTANCE )
			{
				return list;
			}
			else
			{
				log(STDOUT, "[INFO] Canceled by user" );
				exit(0);
				// Never reached, as exit ends the process; the return satisfies the compiler.
				return null;
			}
		}
		
	}
	
	private static void initDebugLog() {
		try {

			// The same fixed file name is reused across runs and opened for appending.
			logFile = new File(System.getProperty("java.io.tmpdir"), "STM32CubeIDE (project importer).log"); //$NON-NLS-1$ //$NON-NLS-2$
			if (logFile.exists()) {
				// Files over 1 MiB are removed before appending.
				if (logFile.length()/1024 > 1024) {
					// Integer division makes the threshold 1025 KiB: 1,049,600 bytes gives 1025
					// and is deleted, while 1,049,599 gives 1024 and is kept.
					logFile.delete();
				}
			}
			debugLog = new PrintStream(new FileOutputStream(logFile, true));
			// debug is set before this call, so this message also reaches the new file.
			log(STDOUT, "dumping output to " + logFile.getAbsolutePath()); //$NON-NLS-1$
		} catch (Exception e) {
			// If opening fails, debugLog stays null and log writes to the console only.
			if (debug)
			{
				log(e);
			}
		}
	}

	private static void closeDebugLog() {
		if (debugLog != null) {
			debugLog.close();
		}
	}
	
	/**
	 * Searches upward: a file restarts at its parent, and each directory is checked for a file
	 * named exactly stm32cubeide.exe or stm32cubeide. Null is returned once getParentFile runs out
	 * at the filesystem root, or for a null or missing path.
	 */
	public static File getSTM32CubeIDELauncher( File path )
	{
		if( path != null && path.exists() )
		{
			if ( path.isFile() )
			{
				return getSTM32CubeIDELauncher( path.getParentFile() );
			}
			
			if (debug)
				log( STDOUT, "[INFO] Looking for stm32cubeide launcher into " + path.getAbsolutePath());
			
			File[] files = path.listFiles( new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile()  && ( pathname.getName().equals( STM32CUBEIDE_EXE ) || pathname.getName().equals( STM32CUBEIDE_BIN ) );
				}
			});
			
			if ( files != null && files.length > 0 )
			{
				if (debug)
					log( STDOUT, "[INFO] Found stm32cubeide launcher : " + files[0].getAbsolutePath());
				// If both names exist, the one returned depends on the listing order, which
				// listFiles does not specify.
				return files[0];
			}
			
			return getSTM32CubeIDELauncher( path.getParentFile() );
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Prints incoming message to the stdout or stderr, and in the debug log file.
	 *
	 * @param type : STDOUT or STDERR
	 * @param message :  message
	 */
	private static void log(int type, String message) {
		// Any type other than STDERR, including unknown values, goes to standard output.
		switch (type) {
		case STDERR:
			System.err.println(message);
			break;
		case STDOUT:
		default:
			System.out.println(message);
			break;
		}
		// Each file line is timestamped and flushed at once, so the log stays complete even if the
		// process is ended by System.exit.
		if (debug && debugLog != null) {
			debugLog.println(dateFormat.format(new Date())+message);
			debugLog.flush();
		}
	}
	
	public static void log(Throwable e) {
		// Stack traces always go to standard error; the file copy is written only under --debug.
		e.printStackTrace();
		if (debug && debugLog != null) {
			e.printStackTrace(debugLog);
		}
	}
	
}
