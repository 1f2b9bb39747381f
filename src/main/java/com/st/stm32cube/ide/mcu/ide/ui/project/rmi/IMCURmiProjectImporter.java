package com.st.stm32cube.ide.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote entry point of a running IDE instance, bound as "ProjectImporter" in the RMI registry
 * that the instance opens on a port of {@link #PROJECT_IMPORTER_RANGE}.
 */
public interface IMCURmiProjectImporter extends Remote {

	/**
	 * First and last port on which the client looks for a running instance.
	 */
	int[] PROJECT_IMPORTER_RANGE = { 27150, 27159 };

	/**
	 * Imports a project into the instance.
	 *
	 * @param path : absolute path of the project's .cproject file
	 */
	void importProject(String path) throws RemoteException;

	/**
	 * Reports a message of the client to the instance.
	 *
	 * @param severity : severity of the message, 0 for information
	 * @param message : message
	 * @param exception : optional exception, or null
	 */
	void report(int severity, String message, Throwable exception) throws RemoteException;
}
